/*
 * Checks the update hub for a newer build and then either installs it, opens it in a browser, or
 * reports why it stopped. run builds the base URL and sends a GET for version.json. The HTTP
 * callback parses the reply into a VersionInfo and hands it to finishCheck. finishCheck reposts to
 * the app thread and compares versions through the platform AppUpdater. Every message goes through
 * setStatus, which accepts a null Ui and always logs; one shared Json parser is built on first
 * use.
 */
package com.solsavia.stuntmountain.web;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.solsavia.stuntmountain.StuntMountain;

/**
 * Reads version.json from the update hub, checks whether a newer APK exists,
 * and downloads + installs it, or opens it in the browser where sideloading is unavailable.
 */
public class AppUpdate {

    /** Hub used when no plain-http Phone API URL is configured. */
    private static final String PUBLIC_APK_HUB = "https://apk-hub.example";

    private static final String LOG = "AppUpdate";

    /**
     * Created on first use by json() and reused for every later parse.
     */
    private static Json json;

    /**
     * Callers may pass null, in which case status messages are only logged.
     */
    public interface Ui {
        void setStatus(String msg);
    }

    /**
     * Filled from version.json by field name; keys missing from the file leave 0 or null, and a
     * versionCode of 0 is treated as unknown.
     */
    public static class VersionInfo {
        public int versionCode;
        public String versionName;
        public String apk;
        public long apkBytes;
        public String builtAt;
    }

    public static void run(final StuntMountain game, final Ui ui) {
        final String base = updateBaseUrl();
        if (base.length() == 0) {
            setStatus(ui, "Set Phone API URL in Settings.");
            return;
        }
        final AppUpdater updater = game.appUpdater();
        setStatus(ui, "Checking for update…");

        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
        // The timestamp query makes each request URL unique, so caches cannot return an old
        // version.json.
        req.setUrl(base + "/version.json?t=" + System.currentTimeMillis());
        req.setHeader("Accept", "application/json");
        req.setHeader("Cache-Control", "no-cache");
        req.setHeader("Pragma", "no-cache");
        req.setTimeOut(8000);
        // Credentials are attached only when the base is the configured plain-http Phone API,
        // never for the public hub.
        if (base.startsWith("http://")) {
            CourseApi.applyAuth(req);
        }

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int code = httpResponse.getStatus().getStatusCode();
                String text = httpResponse.getResultAsString();
                // Handled here because a 401 needs its own message rather than the fallback path
                // in finishCheck.
                if (code == 401) {
                    postStatus(ui, "Hub password required. Set it in Settings.");
                    return;
                }
                VersionInfo info = null;
                // Parsing is tried only for a 2xx reply with a body; any other case leaves info
                // null.
                if (code >= 200 && code < 300 && text != null && text.length() > 0) {
                    try {
                        info = json().fromJson(VersionInfo.class, text);
                    } catch (Exception e) {
                        Gdx.app.error(LOG, "parse version.json", e);
                    }
                }
                finishCheck(game, updater, ui, base, info, code);
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.error(LOG, "version check failed", t);
                // A transport failure takes the same route as an unusable reply: null info and
                // code 0.
                finishCheck(game, updater, ui, base, null, 0);
            }

            @Override
            public void cancelled() {
                postStatus(ui, "Update cancelled.");
            }
        });
    }

    private static void finishCheck(final StuntMountain game, final AppUpdater updater, final Ui ui,
                                    final String base, final VersionInfo info, final int code) {
        // The decision runs on the app thread, so the Ui is only touched there.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                String apkPath = "/sss-fork.apk";
                if (info != null && info.apk != null && info.apk.length() > 0) {
                    // A path without a leading slash is normalised, for example "builds/x.apk"
                    // becomes "/builds/x.apk".
                    apkPath = info.apk.startsWith("/") ? info.apk : ("/" + info.apk);
                }
                // A known versionCode such as 42 gives "?t=42", so one build keeps one URL;
                // otherwise the current time is used.
                String bust = info != null && info.versionCode > 0
                        ? String.valueOf(info.versionCode) : String.valueOf(System.currentTimeMillis());
                String apkUrl = base + apkPath + "?t=" + bust;
                String shownBuild = "latest APK";
                if (info != null && info.versionName != null && info.versionName.length() > 0) {
                    shownBuild = info.versionName;
                    // The check ignores case: "1.3" becomes "Build 1.3", while "build 7" is left
                    // unchanged.
                    if (!shownBuild.toLowerCase().startsWith("build")) {
                        shownBuild = "Build " + shownBuild;
                    }
                }

                // Versions are compared only when install is possible and the hub version is
                // known; an equal or lower hub version stops here.
                if (info != null && info.versionCode > 0 && updater.canSideload()) {
                    int installed = updater.installedVersionCode();
                    if (info.versionCode == installed) {
                        setStatus(ui, "Already latest (" + shownBuild + ").");
                        return;
                    }
                    if (info.versionCode < installed) {
                        setStatus(ui, "Hub is older than this phone ("
                            + shownBuild + "). Refresh the hub.");
                        return;
                    }
                }

                // Without sideloading, the browser is opened even when no version.json was read,
                // using the default APK path.
                if (!updater.canSideload()) {
                    updater.openUrl(apkUrl);
                    setStatus(ui, "Opened the APK download in your browser.");
                    return;
                }

                // With sideloading but no known hub version, no install is attempted.
                if (info == null || info.versionCode <= 0) {
                    setStatus(ui, "No version.json on " + base + ". Set Phone API URL to "
                        + PUBLIC_APK_HUB);
                    return;
                }

                setStatus(ui, "Downloading " + shownBuild + "…");
                // The listener may be called off the app thread, so each message is reposted; the
                // progress fraction is not shown, only the label.
                updater.downloadAndInstall(apkUrl, new AppUpdater.Listener() {
                    @Override
                    public void progress(final float pct, final String label) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                setStatus(ui, label);
                            }
                        });
                    }

                    @Override
                    public void finished(final boolean ok, final String msg) {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                setStatus(ui, msg);
                            }
                        });
                    }
                });
            }
        });
    }

    static String updateBaseUrl() {
        String api = CourseApi.baseUrl();
        // Only a plain-http API URL is used as the hub; an https or empty URL falls back to
        // PUBLIC_APK_HUB.
        if (api.startsWith("http://")) {
            return api;
        }
        return PUBLIC_APK_HUB;
    }

    /**
     * Used from network callbacks; code already on the app thread calls setStatus directly.
     */
    private static void postStatus(final Ui ui, final String msg) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                setStatus(ui, msg);
            }
        });
    }

    private static void setStatus(Ui ui, String msg) {
        if (ui != null) {
            ui.setStatus(msg);
        }
        Gdx.app.log(LOG, msg);
    }

    private static Json json() {
        if (json == null) {
            json = new Json(JsonWriter.OutputType.json);
            // Unknown fields are ignored, so extra keys in version.json do not make the parse
            // fail.
            json.setIgnoreUnknownFields(true);
            json.setUsePrototypes(false);
        }
        return json;
    }
}
