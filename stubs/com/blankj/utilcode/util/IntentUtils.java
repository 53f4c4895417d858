// Stand-in for utilcode's IntentUtils (com.blankj:utilcode): the served 1.30.7 has no getInstallAppIntent(File, String).
package com.blankj.utilcode.util;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

public final class IntentUtils {
    public static Intent getInstallAppIntent(File file, String authority) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(Utils.getApp(), authority, file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
