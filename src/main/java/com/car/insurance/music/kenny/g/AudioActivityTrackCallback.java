package com.car.insurance.music.kenny.g;

final class AudioActivityTrackCallback implements TrackInfoCallback {
    final Audio570539 activity;

    final AudioItem item;

    AudioActivityTrackCallback(Audio570539 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio570539.access$4500(activity);
        activity.trackInfoTitle = item.title;

        // A null info clears the fields to empty strings, so this path never leaves them null.
        if (info != null) {
            activity.trackInfoName = info.name;
            activity.trackInfoSummary = info.summary;
            activity.trackInfoDetails = info.details;
        } else {
            activity.trackInfoName = "";
            activity.trackInfoSummary = "";
            activity.trackInfoDetails = "";
        }

        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;
        Audio570539.access$4300(activity);
        // The ready flag is set before dialog 2 is shown.
        activity.trackInfoReady = true;
        Audio570539.access$4700(activity);
        activity.showDialog(2);
    }
}
