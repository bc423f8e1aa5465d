/*
 * Reads a URL from a string resource through the application context. If the string is not empty,
 * it opens the URL with WebsiteLauncher.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.content.res.Resources;

public class Website445537 {
public void runIntent(Context context) {
String url = null;
Resources res = context.getApplicationContext().getResources();
url = res.getString(R.string.Website445537_webview_content);
if (url != null && !url.equals(""))
{
    WebsiteLauncher.open(context, url);
}
}
}
