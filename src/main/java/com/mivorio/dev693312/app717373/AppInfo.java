/*
 * Maps the app to its name: getNameId always returns the app_name string resource, and getName
 * resolves any given id through the context.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;

public final class AppInfo {
    private AppInfo() {
    }

    public static int getNameId(Context context) {
        return R.string.app_name;
    }

    public static String getName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
