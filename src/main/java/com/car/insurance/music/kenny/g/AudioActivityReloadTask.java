package com.car.insurance.music.kenny.g;

final class AudioActivityReloadTask implements Runnable {
    final Audio570539 activity;

    final AudioItem item;

    AudioActivityReloadTask(Audio570539 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same dialog switch as the track callback but with no track info: name,
        // summary, details and notes are cleared. The ready flag is set before dialog 2 is shown.
        activity.removeDialog(3);
        Audio570539.access$4500(activity);
        Audio570539.access$4700(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoName = "";
        activity.trackInfoSummary = "";
        activity.trackInfoDetails = "";
        activity.trackInfoNotes = "";
        activity.trackInfoDescription = item.description;
        Audio570539.access$4300(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
