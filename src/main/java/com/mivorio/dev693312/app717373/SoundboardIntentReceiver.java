/*
 * A broadcast receiver whose onReceive takes no action for any intent delivered to it.
 */
package com.mivorio.dev693312.app717373;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
