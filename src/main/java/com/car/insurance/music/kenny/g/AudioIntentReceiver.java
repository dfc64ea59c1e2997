/*
 * Broadcast receiver that accepts any broadcast delivered to it and takes no action on it.
 */
package com.car.insurance.music.kenny.g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
