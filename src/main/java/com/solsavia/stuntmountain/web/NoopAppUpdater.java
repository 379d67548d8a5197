/*
 * Fallback AppUpdater: it reports no sideloading and an installed version of code 0 named
 * "desktop". Download requests are handed to the system browser through Gdx.net.openURI.
 */
package com.solsavia.stuntmountain.web;

import com.badlogic.gdx.Gdx;

/** Desktop / default — opens the download page in a browser and stays inert elsewhere. */
public class NoopAppUpdater implements AppUpdater {

    @Override
    public boolean canSideload() {
        return false;
    }

    @Override
    public int installedVersionCode() {
        return 0;
    }

    @Override
    public String installedVersionName() {
        return "desktop";
    }

    @Override
    public void openUrl(String pageUrl) {
        if (pageUrl != null && pageUrl.length() > 0) {
            Gdx.net.openURI(pageUrl);
        }
    }

    @Override
    public void downloadAndInstall(String apkUrl, Listener listener) {
        openUrl(apkUrl);
        // Success is reported once the browser is asked to open the URL, and also when a null or
        // empty URL opened nothing; nothing is downloaded or installed here.
        if (listener != null) {
            listener.finished(true, "Opened the APK download in your browser.");
        }
    }

    @Override
    public void onResume() { }
}
