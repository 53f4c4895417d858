/*
 * Download callbacks: may an existing file be reused, then start, cancel, failure, success with
 * the file, and byte progress.
 */
package com.dalvatra.lib.net.callback;

import java.io.File;

public interface FileDownloadListener {
    boolean isAutoCacheFile();

    void onFileDownLoadStart();

    void onFileDownLoadCancel();

    void onFileDownLoadFailed(Throwable throwable);

    void onFileDownLoadSuccess(File file);

    void onProgress(long current, long total, boolean done);
}
