// Stand-in for utilcode's Utils (com.blankj:utilcode), with only the members this library calls.
package com.blankj.utilcode.util;

import android.content.Context;

public final class Utils {
    private static Context app;

    public static void init(Context context) {
        app = context.getApplicationContext();
    }

    public static Context getApp() {
        return app;
    }
}
