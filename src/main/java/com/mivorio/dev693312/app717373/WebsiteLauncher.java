/*
 * Builds an ACTION_VIEW intent from the url and leaves starting it to IntentLauncher.launch.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web address in the browser.
 */
public final class WebsiteLauncher {
    private WebsiteLauncher() {
    }

    public static void open(Context context, String url) {
        IntentLauncher.launch(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
