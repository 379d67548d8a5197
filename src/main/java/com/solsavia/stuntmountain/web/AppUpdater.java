package com.solsavia.stuntmountain.web;

/**
 * Platform hook for installing a newer APK, or opening its URL where sideloading is unavailable.
 */
public interface AppUpdater {

    /** Whether the APK can be downloaded and installed in-app. */
    boolean canSideload();

    String installedVersionName();

    /**
     * Compared with versionCode from version.json: equal means up to date, and a lower hub value
     * is reported as stale.
     */
    int installedVersionCode();

    /**
     * Download the APK from {@code absoluteApkUrl} and install it, reporting through {@code listener}.
     */
    void downloadAndInstall(String absoluteApkUrl, Listener listener);

    /** Open the URL in a browser / downloader. */
    void openUrl(String absoluteUrl);

    void onResume();

    /**
     * AppUpdate re-posts both callbacks to the render thread.
     */
    interface Listener {
        void progress(float fraction01, String msg);

        void finished(boolean ok, String msg);
    }
}
