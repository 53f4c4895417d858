/*
 * Builds the explicit DownloadService intent carrying the model's URL and path under the keys
 * parseIntent reads; it needs Utils.init first for its context.
 */
package com.dalvatra.lib.update;

import android.content.Intent;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.model.UpdateModel;

public final class UpdateAgent {
    public static Intent getDownloadIntent(UpdateModel updateModel) {
        return new Intent(Utils.getApp(), DownloadService.class)
                .putExtra(DownloadService.EXTRA_URL, updateModel.getUrl())
                .putExtra(DownloadService.EXTRA_PATH, updateModel.getPath());
    }
}
