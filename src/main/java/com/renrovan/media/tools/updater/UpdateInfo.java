package com.renrovan.media.tools.updater;

import java.util.Map;

/**
 * The update description sent by the server, as UpdateJsonParser reads it. Absent values keep
 * their defaults (null, false, 0).
 */
public class UpdateInfo {

    private String appName;
    private String appDescription;
    private String packageName;
    private String versionCode;
    private String versionName;
    private boolean forceUpdate;
    private boolean autoUpdate;
    private boolean canDownload;
    private String apkUrl;
    private long apkSize;
    private Map<String, String> updateTips;

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The server's version code as text, e.g. "42".
     */
    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * As the server sent it, e.g. "42"; null when absent.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    /**
     * Whether the server allows the download features.
     */
    public boolean isCanDownload() {
        return canDownload;
    }

    public void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    /**
     * In bytes.
     */
    public void setApkSize(long apkSize) {
        this.apkSize = apkSize;
    }

    public void setUpdateTips(Map<String, String> updateTips) {
        this.updateTips = updateTips;
    }
}
