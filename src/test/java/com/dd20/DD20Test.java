/*
 * Robolectric tests covering how the app is launched and how DateWorker handles update replies.
 * The check helper serves one fixed reply from a local HTTP server and routes the worker's static
 * request queue to it. The later tests then read the stored "lastupdate" preference and the
 * notification with id 999.
 */
package com.dd20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DD20Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notices = context.getSystemService(NotificationManager.class);

    @Test
    public void launchMakesChannelAndSchedulesOneDateCheck() throws Exception {
        // The test WorkManager must be set up before the activity enqueues work, or the enqueue
        // has nowhere to go.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);

        // The second launch enqueues again, so a count of one at the end shows that KEEP took
        // effect.
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertNotNull(notices.getNotificationChannel("DD20"));
        // WorkManager tags each request with its worker's class name, so this lists every
        // scheduled DateWorker.
        assertEquals(1, WorkManager.getInstance(context)
                .getWorkInfosByTag(DateWorker.class.getName()).get().size());
    }

    /** Runs a DateWorker against a local update server until the server's reply is handled. */
    private Result check(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is given in chars but the body is sent as UTF-8 bytes; the two match only
            // for ASCII bodies, as all bodies here are.
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        try {
            String local = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            DateWorker worker = TestWorkerBuilder.from(context, DateWorker.class,
                    Executors.newSingleThreadExecutor()).build();
            // The URL rewriter sends every request to the local server, whatever URL the worker
            // builds, and NoCache keeps one test's reply out of the next.
            DateWorker.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(url -> local)));
            DateWorker.mRequestQueue.start();
            AtomicBoolean finished = new AtomicBoolean();
            // The listener fires for both successful and failed replies, so the error case also
            // ends the wait.
            DateWorker.mRequestQueue.addRequestFinishedListener(request -> finished.set(true));
            Result result = worker.doWork();
            // The next periodic run reuses this queue rather than starting new threads.
            assertSame(DateWorker.mRequestQueue, TestWorkerBuilder.from(context, DateWorker.class,
                    Executors.newSingleThreadExecutor()).build().getRequestQueue());
            // Waits at most 500 rounds of 10 ms, about 5 s. Each round idles the main looper,
            // because Volley hands responses to that looper and they are not handled until it
            // runs.
            for (int i = 0; i < 500 && !finished.get(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Stops the queue's threads so they do not outlive this test.
            DateWorker.mRequestQueue.stop();
            assertTrue(finished.get());
            return result;
        } finally {
            // Runs even when an assertion fails, so the port is always freed.
            server.stop(0);
        }
    }

    /**
     * Returns null when no date has been stored.
     */
    private String lastUpdate() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("lastupdate", null);
    }

    @Test
    public void laterDateIsStoredAndPostsNoticeThatOpensTheApp() throws Exception {
        assertEquals(Result.success(), check(200, "07/02/2020 10:58"));

        assertEquals("07/02/2020 10:58", lastUpdate());
        Notification notice = shadowOf(notices).getNotification(999);
        assertEquals(context.getString(R.string.nuevas_aventuras),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_stat_dd20, notice.getSmallIcon().getResId());
        assertEquals("DD20", notice.getChannelId());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The flags must equal exactly this pair, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());
    }

    @Test
    public void equalDateBadReplyOrServerErrorStoreAndPostNothing() throws Exception {
        // Each of these replies still counts as success: one dated 06/02/2020 10:58, one that is
        // not a date, and a 500 status whose body holds the later date.
        assertEquals(Result.success(), check(200, "06/02/2020 10:58"));
        assertEquals(Result.success(), check(200, "pronto"));
        assertEquals(Result.success(), check(500, "07/02/2020 10:58"));

        assertNull(lastUpdate());
        assertEquals(0, shadowOf(notices).size());
    }
}
