/*
 * Starts activities from any kind of context.
 */
package com.mivorio.dev693312.app717373;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity, from any context. An ActivityNotFoundException reaches the caller.
 */
public final class IntentLauncher {
    private IntentLauncher() {
    }

    public static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK. The flag is added to the caller's own intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
