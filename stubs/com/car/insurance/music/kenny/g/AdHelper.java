package com.car.insurance.music.kenny.g;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app. It shows no ad: the ad container
 * is hidden, so the screens lay out as they would without a fill.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
