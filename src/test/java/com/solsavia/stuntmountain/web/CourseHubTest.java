/*
 * Launches a Python hub script on a free loopback port once for the class, points the game's
 * preferences at it and drives CourseApi and CourseCatalog as the game would. Asynchronous calls
 * are posted to the app thread by call(), which blocks on a latch that the callbacks count down
 * after filling a two-element result; sends that give no callback are checked by polling with
 * eventually(). The hub process, its base URL and the CourseCatalog singleton are shared by every
 * test, so each test publishes its own course under a fresh id.
 */
package com.solsavia.stuntmountain.web;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.solsavia.stuntmountain.HeadlessGdx;
import com.solsavia.stuntmountain.StuntMountain;
import com.solsavia.stuntmountain.community.CourseCatalog;
import com.solsavia.stuntmountain.community.CourseComment;
import com.solsavia.stuntmountain.community.CourseRecord;
import com.solsavia.stuntmountain.community.PodiumBoard;
import com.solsavia.stuntmountain.editor.EditorDocument;
import com.solsavia.stuntmountain.level.Point;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** CourseApi and CourseCatalog as the screens call them, against the stand-in hub on loopback. */
public class CourseHubTest {
    /**
     * Passed to the hub script, stored as the hubKey preference and sent as a request header when
     * reading the hub directly.
     */
    private static final String PASSWORD = "hub-secret";
    private static Process hub;
    private static String base;

    @BeforeClass
    public static void startHub() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket closes before the hub binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        hub = new ProcessBuilder("python3", System.getProperty("hub.script"), String.valueOf(port), PASSWORD).start();
        // Blocks until the script prints its first line, so no test starts before the hub writes
        // output.
        new BufferedReader(new InputStreamReader(hub.getInputStream())).readLine();
        HeadlessGdx.start();
        base = "http://127.0.0.1:" + port;
        Gdx.app.getPreferences("user-preferences").putString(CourseApi.PREF_KEY, base).putString("hubKey", PASSWORD).flush();
    }

    @AfterClass
    public static void stopHub() {
        hub.destroy();
    }

    /** Runs the call on the app's thread; returns what its callback hands back. */
    private static Object[] call(java.util.function.Consumer<Object[]> start) throws Exception {
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        // slot[0] is the result array, slot[1] the latch; runnables that use no callback count the
        // latch down themselves.
        Object[] slot = {result, done};
        Gdx.app.postRunnable(() -> start.accept(slot));
        // A missing countdown fails the test after 10 seconds instead of hanging.
        assertTrue("the hub answered", done.await(10, TimeUnit.SECONDS));
        return result;
    }

    private static CourseApi.Callback callback(Object[] slot) {
        return (ok, message) -> {
            ((Object[]) slot[0])[0] = ok;
            ((Object[]) slot[0])[1] = message;
            ((CountDownLatch) slot[1]).countDown();
        };
    }

    private static CourseApi.BoardCallback boardCallback(Object[] slot) {
        return (ok, board) -> {
            ((Object[]) slot[0])[0] = ok;
            ((Object[]) slot[0])[1] = board;
            ((CountDownLatch) slot[1]).countDown();
        };
    }

    /** Polls until the condition holds, for what the game sends without waiting. */
    private static void eventually(Callable<Boolean> check) throws Exception {
        // 50 tries 100 ms apart give about five seconds.
        for (int i = 0; i < 50; i++) {
            if (check.call()) return;
            Thread.sleep(100);
        }
        fail("never happened");
    }

    private static AppUpdate.Ui status(Object[] slot) {
        return message -> {
            // Progress messages starting with "Checking" are skipped so the latch waits for the
            // final status.
            if (message.startsWith("Checking")) return;
            ((Object[]) slot[0])[1] = message;
            ((CountDownLatch) slot[1]).countDown();
        };
    }

    /** The hub's own list of courses. */
    private static String hubCourses() throws Exception {
        URLConnection connection = new URL(base + "/api/courses").openConnection();
        connection.setRequestProperty("x-vercel-protection-bypass", PASSWORD);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The start-of-input delimiter makes the whole body a single token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** A cleared draft, published and uploaded as the editor's Publish does. */
    private static String published(String name) throws Exception {
        EditorDocument doc = CourseCatalog.get().newDraft("Tester");
        doc.name = name;
        EditorDocument.EditorPolyLine line = new EditorDocument.EditorPolyLine();
        line.points.add(new Point(0f, 0f));
        line.points.add(new Point(30f, -5f));
        doc.polyLines.add(line);
        doc.endX = 20f;
        doc.creatorCleared = true;
        // Saving, publishing and uploading run in one posted runnable, in that order; the
        // assertion expects publish to return null on success.
        Object[] result = call(slot -> {
            CourseCatalog.get().saveDraft(doc);
            assertNull(CourseCatalog.get().publish(doc.id));
            CourseApi.upload(doc, callback(slot));
        });
        assertEquals(true, result[0]);
        return doc.id;
    }

    @Test
    public void refreshImportsAnUploadedCourseIntoAnEmptyCatalog() throws Exception {
        String id = published("Uploaded Hill");
        call(slot -> {
            // Emptying the local catalog first means the record found afterwards can only have
            // come from the pull.
            CourseCatalog.get().courses.clear();
            CourseApi.pullCatalog(callback(slot));
        });
        CourseRecord record = CourseCatalog.get().find(id);
        assertNotNull(record);
        assertTrue(record.published);
        assertEquals("Uploaded Hill", record.name);
        assertNotNull(CourseCatalog.get().loadPlayable(id));
    }

    @Test
    public void aPostedCommentComesBack() throws Exception {
        String id = published("Talk Hill");
        call(slot -> {
            CourseCatalog.get().addComment(id, "Ann", "Nice line");
            ((CountDownLatch) slot[1]).countDown();
        });
        eventually(() -> {
            call(slot -> {
                // Clearing the local comments before each fetch makes the count of one come from
                // the hub.
                CourseCatalog.get().replaceComments(id, new java.util.ArrayList<CourseComment>());
                CourseApi.fetchComments(id, callback(slot));
            });
            return CourseCatalog.get().getComments(id).size() == 1
                && "Nice line".equals(CourseCatalog.get().getComments(id).get(0).text);
        });
    }

    @Test
    public void aNameHeldByAnotherPlayerIsTaken() throws Exception {
        assertEquals(true, call(slot -> CourseApi.claimName("Zed", "", callback(slot)))[0]);
        assertEquals(true, call(slot -> CourseApi.claimName("Zed", "Zed", callback(slot)))[0]);
        // The lowercase "zed" is refused for "Other", so the hub matches the name regardless of
        // case.
        Object[] result = call(slot -> CourseApi.claimName("zed", "Other", callback(slot)));
        assertEquals(false, result[0]);
        assertEquals("Name is taken.", result[1]);
    }

    @Test
    public void aReportedClearRanksThePlayerOnTheBoard() throws Exception {
        String id = published("Race Hill");
        Object[] result = call(slot -> CourseCatalog.get().recordClear(id, false, "Ann", 12340, 1500, boardCallback(slot)));
        PodiumBoard board = (PodiumBoard) result[1];
        assertEquals(1, board.timeRank);
        assertEquals("Ann", board.times.get(0).author);
        // Bob's 9000 beats Ann's 12340 on time while Ann's 1500 beats his 200 on score, so Ann
        // ranks second on time and first on score.
        call(slot -> CourseApi.reportClear(id, "Bob", 9000, 200, boardCallback(slot)));
        PodiumBoard fetched = (PodiumBoard) call(slot -> CourseApi.fetchPodium(id, "Ann", boardCallback(slot)))[1];
        assertEquals(2, fetched.times.size());
        assertEquals(2, fetched.timeRank);
        assertEquals(1, fetched.scoreRank);
    }

    @Test
    public void aVoteMovesTheCourseStars() throws Exception {
        String id = published("Star Hill");
        call(slot -> {
            // Two votes by the same player must leave one star of value 2, so the later vote
            // replaces the earlier.
            CourseCatalog.get().vote(id, 4f);
            CourseCatalog.get().vote(id, 2f);
            ((CountDownLatch) slot[1]).countDown();
        });
        eventually(() -> {
            call(slot -> CourseApi.pullCatalog(callback(slot)));
            CourseRecord record = CourseCatalog.get().find(id);
            return record.starCount == 1 && Math.abs(record.starSum - 2f) < 0.01f;
        });
    }

    @Test
    public void updateAsksForTheHubPasswordThenHandsTheHubsDownloadToTheUpdater() throws Exception {
        final String[] opened = new String[1];
        // The updater records the URL it is asked to open instead of opening it.
        StuntMountain game = new StuntMountain(new NoopAppUpdater() {
            @Override
            public void openUrl(String url) {
                opened[0] = url;
            }
        });
        Preferences prefs = Gdx.app.getPreferences("user-preferences");
        prefs.putString("hubKey", "").flush();
        Object[] result = call(slot -> AppUpdate.run(game, status(slot)));
        // Restored before the assertions, so later tests keep the key even if one fails.
        prefs.putString("hubKey", PASSWORD).flush();
        assertEquals("Hub password required. Set it in Settings.", result[1]);
        assertNull(opened[0]);
        call(slot -> AppUpdate.run(game, status(slot)));
        assertTrue(opened[0], opened[0].startsWith(base + "/sss-fork.apk?t="));
    }

    @Test
    public void aDeletedCourseLeavesTheHubAndTheCatalog() throws Exception {
        String id = published("Gone Hill");
        assertTrue(hubCourses().contains(id));
        call(slot -> {
            // Local removal is checked at once below; removal from the hub is polled.
            CourseApi.reportDelete(id);
            CourseCatalog.get().deleteCourse(id);
            ((CountDownLatch) slot[1]).countDown();
        });
        assertNull(CourseCatalog.get().find(id));
        eventually(() -> !hubCourses().contains(id));
    }
}
