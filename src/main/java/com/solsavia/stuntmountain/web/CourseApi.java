/*
 * Talks to the course hub over HTTP for catalog sync, per-course comments and podiums,
 * play/clear/vote/comment/delete events, name claims and editor uploads. Every request builds its
 * URL from baseUrl(), which prefers the stored preference over the bundled phone.json, and gets
 * the optional bypass header from applyAuth(). Requests go out through Gdx.net. On a response or a
 * network failure, the outcome reaches the caller's Callback or BoardCallback through
 * Gdx.app.postRunnable, so those handlers run on the application thread, and catalog and comment
 * data is merged into CourseCatalog there. All JSON goes through one lazily built Json instance
 * shared by the whole class.
 */
package com.solsavia.stuntmountain.web;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseComment;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.community.DisplayNames;
import com.solsavia.stuntmountain.community.LocalPodium;
import com.solsavia.stuntmountain.community.PodiumBoard;
import com.solsavia.stuntmountain.community.PodiumEntry;
import com.solsavia.stuntmountain.editor.EditorDocument;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Community course hub client.
 *
 * The same backend is used for catalog reads, play/vote events, comments, and
 * editor uploads. Every request carries the hub key, when one is set, as the
 * Vercel deployment-protection bypass header.
 */
public class CourseApi {
    /**
     * Tag passed to Gdx.app.error for every failure this class logs.
     */
    private static final String LOG = "CourseApi";
    /**
     * Preference key under which a user-entered hub URL is stored; a non-blank value wins over
     * phone.json in baseUrl().
     */
    public static final String PREF_KEY = "apiBase";

    /**
     * Created on first use by json() and reused by every later call; never reset.
     */
    private static Json json;

    /** Resolve the build secret used when Vercel deployment protection is on. */
    public static String hubKey() {
        // The stored key is read first; a null or blank value after trimming falls through to the
        // bundled secrets file.
        Preferences prefs = Gdx.app.getPreferences("user-preferences");
        String key = prefs.getString("hubKey", "");
        if (key != null) key = key.trim();
        if (key == null || key.length() == 0) {
            try {
                // Reuses the PhoneSettings shape and reads only its hubKey field; a missing file
                // leaves the key empty.
                FileHandle file = Gdx.files.internal("assets/settings/secrets.json");
                if (file.exists()) {
                    PhoneSettings ps = json().fromJson(PhoneSettings.class, file);
                    if (ps != null && ps.hubKey != null) key = ps.hubKey.trim();
                }
            } catch (Exception e) {
                // A read or parse error is logged and treated as no key, so requests still go out,
                // just without the header.
                Gdx.app.error(LOG, "hubKey", e);
            }
        }
        // Never returns null, so callers can test length() directly.
        return key == null ? "" : key;
    }

    /** Attach the deployment-protection bypass header when a key is present. */
    public static void applyAuth(Net.HttpRequest req) {
        String key = hubKey();
        // An empty key adds no header at all.
        if (key.length() > 0) {
            req.setHeader("x-vercel-protection-bypass", key);
        }
    }

    /** Resolve the hub base URL: prefs override, then phone.json, no slash. */
    public static String baseUrl() {
        Preferences prefs = Gdx.app.getPreferences("user-preferences");
        String url = prefs.getString(PREF_KEY, "");
        if (url != null) url = url.trim();
        // A blank preference such as "  " trims to empty and falls back to the bundled file.
        if (url == null || url.length() == 0) url = bundledBaseUrl();
        // Strips every trailing slash so paths like "/api/courses" can be appended directly, e.g.
        // "hub//" becomes "hub".
        return url == null ? "" : url.trim().replaceAll("/+$", "");
    }

    /**
     * Reads apiBase from the bundled phone.json, trimmed and with trailing slashes stripped.
     * Returns an empty string when the file or field is missing or parsing throws; only the
     * exception case is logged.
     */
    public static String bundledBaseUrl() {
        try {
            FileHandle file = Gdx.files.internal("assets/settings/phone.json");
            if (!file.exists()) return "";
            PhoneSettings ps = json().fromJson(PhoneSettings.class, file);
            if (ps == null || ps.apiBase == null) return "";
            return ps.apiBase.trim().replaceAll("/+$", "");
        } catch (Exception e) {
            Gdx.app.error(LOG, "phone.json", e);
            return "";
        }
    }

    /**
     * True when either source gives a non-empty URL; each network method checks this first and
     * reports a local failure instead of sending.
     */
    public static boolean isConfigured() {
        return baseUrl().length() > 0;
    }

    /** Upload a single course package to the shared hub. */
    public static void upload(EditorDocument document, final Callback callback) {
        // Without a URL the callback fires synchronously on the caller's thread, not via
        // postRunnable.
        if (!isConfigured()) {
            if (callback != null) callback.done(false, "Set Phone API URL in Settings.");
            return;
        }
        CoursePayload payload = new CoursePayload();
        payload.editor = document;
        // Sends the catalog's existing record for this id when there is one, so its stored
        // metadata travels with the upload.
        payload.record = CourseCatalog.get().find(document.id);
        // Otherwise a minimal record is built from the document's id, name and author.
        if (payload.record == null) {
            payload.record = new CourseRecord();
            payload.record.id = document.id;
            payload.record.name = document.name;
            payload.record.author = document.author;
        }

        // Comments and podium lists stay null in an upload payload.
        String body = json().toJson(payload);
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.POST);
        req.setUrl(baseUrl() + "/api/courses");
        req.setHeader("Content-Type", "application/json");
        req.setHeader("Accept", "application/json");
        req.setContent(body);
        // Uploads get 20 seconds, against the 8 seconds every other request here uses.
        req.setTimeOut(20000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                // Only a 2xx status counts as success; the response body is not read.
                final boolean ok = status >= 200 && status < 300;
                final String message = ok ? "Posted to Course World." : ("Upload failed: " + status);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(ok, message);
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "upload failed", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, "Could not reach phone backend.");
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, "Upload cancelled.");
            }
        });
    }

    /** Pull the shared catalog and merge it into the local catalog model. */
    public static void pullCatalog(final Callback callback) {
        if (!isConfigured()) {
            if (callback != null) callback.done(false, "Set Phone API URL in Settings.");
            return;
        }
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
        req.setUrl(baseUrl() + "/api/courses");
        req.setHeader("Accept", "application/json");
        req.setTimeOut(8000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                // The body is read on the network thread; parsing and merging happen later on the
                // application thread.
                final String body = httpResponse.getResultAsString();
                if (status < 200 || status >= 300) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override public void run() {
                            if (callback != null) callback.done(false, "Pull failed: " + status);
                        }
                    });
                    return;
                }
                // importCatalog runs inside the posted runnable so CourseCatalog is touched only
                // from the application thread; any parse exception becomes a "Bad catalog JSON."
                // failure.
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        try {
                            int count = importCatalog(body);
                            if (callback != null) callback.done(true, "Pulled " + count + " cloud courses.");
                        } catch (Exception e) {
                            Gdx.app.error(LOG, "parse catalog", e);
                            if (callback != null) callback.done(false, "Bad catalog JSON.");
                        }
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "pull failed", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, "Could not reach phone backend.");
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, "Pull cancelled.");
            }
        });
    }

    /**
     * Parses the GET /api/courses body and hands each usable entry to CourseCatalog.importCloud
     * with its record and comments. Entries that are null or lack an editor document are skipped
     * and not counted, so a list of three with one editor-less entry returns 2. A null result or
     * missing courses array returns 0.
     */
    private static int importCatalog(String body) {
        CatalogPayload catalog = json().fromJson(CatalogPayload.class, body);
        if (catalog == null || catalog.courses == null) return 0;
        int count = 0;
        for (CoursePayload payload : catalog.courses) {
            if (payload == null || payload.editor == null) continue;
            CourseCatalog.get().importCloud(payload.editor, payload.record, payload.comments);
            count++;
        }
        return count;
    }

    /** Pull one station's fresh comments and write them into the catalog. */
    public static void fetchComments(String courseId, final Callback callback) {
        // A missing id and an unconfigured hub both answer "offline" synchronously.
        if (courseId == null || courseId.length() == 0 || !isConfigured()) {
            if (callback != null) callback.done(false, "offline");
            return;
        }
        String enc;
        try {
            // The id is URL-encoded for the query string; if encoding throws, the raw id is used.
            enc = URLEncoder.encode(courseId, "UTF-8");
        } catch (Exception e) {
            enc = courseId;
        }
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
        req.setUrl(baseUrl() + "/api/course?id=" + enc);
        req.setHeader("Accept", "application/json");
        req.setTimeOut(8000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                final String body = httpResponse.getResultAsString();
                ArrayList<CourseComment> parsed = null;
                // Parsing happens on the network thread; a non-2xx status, empty body or parse
                // error leaves parsed null.
                if (status >= 200 && status < 300 && body != null && body.length() > 0) {
                    try {
                        CoursePayload payload = json().fromJson(CoursePayload.class, body);
                        if (payload != null) parsed = payload.comments;
                    } catch (Exception e) {
                        Gdx.app.error(LOG, "comments fetch parse", e);
                    }
                }
                final ArrayList<CourseComment> comments = parsed;
                // ok reflects only the HTTP status, so a 2xx with an unparsable body or no
                // comments field still reports ok while leaving the catalog's comments untouched.
                final boolean ok = status >= 200 && status < 300;
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (ok && comments != null) {
                            // Replaces rather than merges the stored comments for this course.
                            CourseCatalog.get().replaceComments(courseId, comments);
                        }
                        if (callback != null) callback.done(ok, ok ? "ok" : "missing");
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "fetchComments", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, "fail");
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, "cancel");
            }
        });
    }

    /** Pull the full podium (first/time/score) for one level. */
    public static void fetchPodium(String courseId, final String you, final BoardCallback callback) {
        // Offline or without an id, the locally stored board for this course is returned instead,
        // with ok true only when one exists; a null id yields no board.
        if (courseId == null || courseId.length() == 0 || !isConfigured()) {
            final PodiumBoard board = courseId == null ? null
                    : LocalPodium.get().boards.get(courseId);
            if (callback != null) callback.done(board != null, board);
            return;
        }
        String enc;
        try {
            enc = URLEncoder.encode(courseId, "UTF-8");
        } catch (Exception e) {
            enc = courseId;
        }
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.GET);
        // Same endpoint as fetchComments; only the podium fields of the payload are used here.
        req.setUrl(baseUrl() + "/api/course?id=" + enc);
        req.setHeader("Accept", "application/json");
        req.setTimeOut(8000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                final String body = httpResponse.getResultAsString();
                PodiumBoard parsed = null;
                if (status >= 200 && status < 300 && body != null && body.length() > 0) {
                    try {
                        CoursePayload payload = json().fromJson(CoursePayload.class, body);
                        parsed = boardFromPayload(payload, you);
                    } catch (Exception e) {
                        Gdx.app.error(LOG, "podium fetch parse", e);
                    }
                }
                final PodiumBoard board = parsed;
                // As with comments, ok follows the status alone, so the board can be null even
                // when ok is true.
                final boolean ok = status >= 200 && status < 300;
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(ok, board);
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "fetchPodium", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, null);
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, null);
            }
        });
    }

    /**
     * Copies the three podium lists from the payload and derives counts and the 1-based ranks of
     * the named player. When scores are absent the times list is reused, so both ranks then come
     * from the same list. A rank of 0 means not listed: with you = "Ana" at index 2 of times,
     * timeRank becomes 3. firstRank is always 0 here, and a null payload yields an empty board.
     */
    private static PodiumBoard boardFromPayload(CoursePayload payload, String you) {
        PodiumBoard board = new PodiumBoard();
        if (payload == null) return board;
        if (payload.firstClears != null) board.firstClears = payload.firstClears;
        if (payload.times != null) board.times = payload.times;
        if (payload.scores != null) board.scores = payload.scores;
        else if (board.times != null) board.scores = board.times;
        board.timeCount = board.times == null ? 0 : board.times.size();
        board.scoreCount = board.scores == null ? 0 : board.scores.size();
        board.timeRank = indexOfAuthor(board.times, you) + 1;
        board.scoreRank = indexOfAuthor(board.scores, you) + 1;
        board.firstRank = 0;
        return board;
    }

    /**
     * Returns the first index whose author matches the name after trimming both sides and ignoring
     * case. Returns -1 when the list or name is null or nothing matches; null entries and entries
     * without an author are skipped.
     */
    private static int indexOfAuthor(ArrayList<PodiumEntry> list, String you) {
        if (list == null || you == null) return -1;
        String name = you.trim();
        for (int i = 0; i < list.size(); i++) {
            PodiumEntry e = list.get(i);
            if (e != null && e.author != null && name.equalsIgnoreCase(e.author.trim())) return i;
        }
        return -1;
    }

    /** Report that a course was played. */
    public static void reportPlay(String courseId) {
        CourseEvent event = new CourseEvent();
        event.id = courseId;
        event.action = "play";
        // No callback, so a failure here is only logged.
        report(event, null);
    }

    /** Report a clear; the event carries the optional time and score. */
    public static void reportClear(String courseId) {
        // Defaults: author "Skier", zero time and points, no callback.
        reportClear(courseId, "Skier", 0, 0, null);
    }

    /**
     * A clear with a finish time but no points.
     */
    public static void reportClear(String courseId, String author, int timeMs, BoardCallback callback) {
        reportClear(courseId, author, timeMs, 0, callback);
    }

    /**
     * Sends a clear event and returns the server's updated podium. Unlike fetchPodium, the
     * response body is parsed straight into a PodiumBoard rather than a CoursePayload, so no ranks
     * are derived locally.
     */
    public static void reportClear(String courseId, String author, int timeMs, int points, BoardCallback callback) {
        CourseEvent event = new CourseEvent();
        event.id = courseId;
        event.action = "clear";
        event.author = author;
        event.timeMs = timeMs;
        event.points = points;

        // When the id is blank or no hub is set, the event is discarded and the callback fires
        // synchronously with no board.
        if (event.id == null || event.id.length() == 0 || !isConfigured()) {
            if (callback != null) callback.done(false, null);
            return;
        }

        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.POST);
        req.setUrl(baseUrl() + "/api/course");
        req.setHeader("Content-Type", "application/json");
        req.setHeader("Accept", "application/json");
        req.setContent(json().toJson(event));
        req.setTimeOut(8000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                final String body = httpResponse.getResultAsString();
                PodiumBoard parsed = null;
                if (status >= 200 && status < 300 && body != null && body.length() > 0) {
                    try {
                        parsed = json().fromJson(PodiumBoard.class, body);
                    } catch (Exception e) {
                        Gdx.app.error(LOG, "podium parse", e);
                    }
                }
                final PodiumBoard board = parsed;
                // ok follows the status alone; a 2xx with an empty or unparsable body gives ok
                // with a null board.
                final boolean ok = status >= 200 && status < 300;
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(ok, board);
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "reportClear", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, null);
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, null);
            }
        });
    }

    /** Submit a local vote to the hub. */
    public static void reportVote(String courseId, float stars, float previous) {
        CourseEvent event = new CourseEvent();
        event.id = courseId;
        event.action = "vote";
        event.stars = stars;
        // previous is sent as given; every other event keeps the field's default of -1.
        event.previous = previous;
        report(event, null);
    }

    /** Store a comment on the shared hub. */
    public static void reportComment(String courseId, String author, String text) {
        CourseEvent event = new CourseEvent();
        event.id = courseId;
        event.action = "comment";
        event.author = author;
        event.text = text;
        report(event, null);
    }

    /** Ask the hub to delete a course. */
    public static void reportDelete(String courseId) {
        CourseEvent event = new CourseEvent();
        event.id = courseId;
        event.action = "delete";
        report(event, null);
    }

    /** Reserve a player's public name server-side. */
    public static void claimName(String name, String previous, final Callback callback) {
        // Names rejected by DisplayNames.isPublic fail before any network check.
        if (!DisplayNames.isPublic(name)) {
            if (callback != null) callback.done(false, "Pick a name.");
            return;
        }
        // With no hub configured, the claim is accepted locally with an empty message.
        if (!isConfigured()) {
            if (callback != null) callback.done(true, "");
            return;
        }
        CourseEvent event = new CourseEvent();
        // A fixed non-empty id is needed because report() refuses events with a blank id.
        event.id = "nameclaim";
        event.action = "claimName";
        event.author = name;
        // A null previous name is sent as an empty string.
        event.previousName = previous == null ? "" : previous.trim();
        report(event, new Callback() {
            @Override public void done(boolean ok, String message) {
                if (callback == null) return;
                // report() formats a failing status as "Course update failed: 409", so a 409
                // conflict becomes "Name is taken.". Any other failure passes report's message
                // through, and success reports an empty message.
                if (!ok && message != null && message.contains("409")) {
                    callback.done(false, "Name is taken.");
                    return;
                }
                callback.done(ok, ok ? "" : (message != null ? message : "Name is taken."));
            }
        });
    }

    /** Generic course-event POST (play / vote / comment / delete / …). */
    public static void report(CourseEvent event, final Callback callback) {
        // A blank id and an unconfigured hub both produce the same "not configured" message,
        // synchronously on the caller's thread.
        if (event == null || event.id == null || event.id.length() == 0 || !isConfigured()) {
            if (callback != null) callback.done(false, "Course API is not configured.");
            return;
        }
        Net.HttpRequest req = new Net.HttpRequest(Net.HttpMethods.POST);
        req.setUrl(baseUrl() + "/api/course");
        req.setHeader("Content-Type", "application/json");
        req.setHeader("Accept", "application/json");
        req.setContent(json().toJson(event));
        req.setTimeOut(8000);
        applyAuth(req);

        Gdx.net.sendHttpRequest(req, new Net.HttpResponseListener() {
            @Override public void handleHttpResponse(Net.HttpResponse httpResponse) {
                int status = httpResponse.getStatus().getStatusCode();
                // The response body is ignored; only the status decides ok.
                final boolean ok = status >= 200 && status < 300;
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) {
                            callback.done(ok, ok ? "Saved." : ("Course update failed: " + status));
                        }
                    }
                });
            }

            @Override public void failed(Throwable t) {
                Gdx.app.error(LOG, "report failed", t);
                Gdx.app.postRunnable(new Runnable() {
                    @Override public void run() {
                        if (callback != null) callback.done(false, "Could not reach course hub.");
                    }
                });
            }

            @Override public void cancelled() {
                if (callback != null) callback.done(false, "Cancelled.");
            }
        });
    }

    /**
     * Receives a success flag and a user-facing message whose wording differs per method.
     */
    public interface Callback {
        void done(boolean ok, String message);
    }

    /**
     * Receives a success flag and a podium board that may be null even when ok is true.
     */
    public interface BoardCallback {
        void done(boolean ok, PodiumBoard board);
    }

    /**
     * Builds the shared Json on first call. Unknown fields from the server are ignored instead of
     * throwing. Prototypes are off, so fields still at their default values, such as a zero timeMs
     * or previous = -1, are written out rather than omitted.
     */
    private static Json json() {
        if (json == null) {
            json = new Json(JsonWriter.OutputType.json);
            json.setIgnoreUnknownFields(true);
            json.setUsePrototypes(false);
        }
        return json;
    }

    /** Server contract: one catalog entry or upload. */
    public static class CoursePayload {
        /**
         * Full course document; importCatalog skips entries where this is null.
         */
        public EditorDocument editor;
        /**
         * Passed to importCloud as received, even when null.
         */
        public CourseRecord record;
        /** Discussion for one course. */
        public ArrayList<CourseComment> comments;
        /** Podium by finish time. */
        public ArrayList<PodiumEntry> times;
        /** Podium by run points. */
        public ArrayList<PodiumEntry> scores;
        /**
         * Copied into the board by boardFromPayload; no rank is computed for it.
         */
        public ArrayList<PodiumEntry> firstClears;
    }

    /** GET /api/courses response contract. */
    public static class CatalogPayload {
        /**
         * When null, importCatalog imports nothing and returns 0.
         */
        public ArrayList<CoursePayload> courses;
    }

    /** Course interaction event envelope. */
    public static class CourseEvent {
        /**
         * Course id; report() and reportClear send nothing when it is null or empty, and a name
         * claim uses the fixed value "nameclaim".
         */
        public String id;
        /** "play" | "clear" | "vote" | "comment" | "delete" | "claimName" */
        public String action;
        public float stars;   // vote: rating
        public float previous = -1f; // vote: prior rating
        public String author; // comment: poster; clear/claimName: display name
        public String text;   // comment: body
        public int timeMs;    // clear: finish time
        public int points;    // clear: run score
        public boolean sick;
        public String previousName; // claimName: old name, empty when none
    }

    /**
     * Shape of both bundled settings files: baseUrl reads apiBase from phone.json and hubKey reads
     * hubKey from secrets.json, and unknown fields in either file are ignored.
     */
    public static class PhoneSettings {
        public String apiBase;
        public String hubKey;
    }
}
