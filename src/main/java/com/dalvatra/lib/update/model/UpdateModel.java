/*
 * Immutable download description: source URL, local file path, and update log text.
 */
package com.dalvatra.lib.update.model;

public class UpdateModel {
    private final String url;
    /**
     * DownloadService keys listeners and running downloads by this path.
     */
    private final String path;
    private final String updateLog;

    public UpdateModel(String url, String path, String updateLog) {
        this.url = url;
        this.path = path;
        this.updateLog = updateLog;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public String getUpdateLog() {
        return this.updateLog;
    }
}
