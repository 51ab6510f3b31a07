package com.velriza.app.service;

/**
 * Describes one file download: where to fetch it and where to save it. A Java bean, so Kotlin
 * callers can use both the setter calls and the property form.
 */
public class DownloadRequest {
    private final String url;
    private final String saveAtFilePath;
    private boolean requiresUnzip;
    private boolean deleteZipAfterExtract;
    private String unzipAtFilePath;

    public DownloadRequest(String url, String saveAtFilePath) {
        this.url = url;
        this.saveAtFilePath = saveAtFilePath;
    }

    public String getUrl() {
        return url;
    }

    public String getSaveAtFilePath() {
        return saveAtFilePath;
    }

    public boolean getRequiresUnzip() {
        return requiresUnzip;
    }

    public void setRequiresUnzip(boolean requiresUnzip) {
        this.requiresUnzip = requiresUnzip;
    }

    public boolean getDeleteZipAfterExtract() {
        return deleteZipAfterExtract;
    }

    public void setDeleteZipAfterExtract(boolean deleteZipAfterExtract) {
        this.deleteZipAfterExtract = deleteZipAfterExtract;
    }

    public String getUnzipAtFilePath() {
        return unzipAtFilePath;
    }

    public void setUnzipAtFilePath(String unzipAtFilePath) {
        this.unzipAtFilePath = unzipAtFilePath;
    }
}
