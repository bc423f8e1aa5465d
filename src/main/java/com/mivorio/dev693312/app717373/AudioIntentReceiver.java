/*
 * A broadcast receiver whose onReceive is empty, so any intent delivered to it is ignored.
 */
package com.mivorio.dev693312.app717373;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
