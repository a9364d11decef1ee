/*
 * Tests staging a web bundle from a local HTTP server into files/web/<build>, then pointing
 * Capacitor's server base path at it. A JDK HttpServer on a loopback port serves the `served` map,
 * logs every requested path in `requests`, and can hold replies behind `requestGate`. updateApp
 * downloads on its own thread, so the tests take a snapshot of live threads before the call and
 * join the new ones afterwards. The persisted choice is read from the serverBasePath key of the
 * CapWebViewSettings preferences.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9 and 10: a web bundle staged from the POS server, then applied, and taken up by the next start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends StartedApp {
    /**
     * The script the page should receive only once a bundle is fully staged.
     */
    private static final String READY = "dispatchEvent(new Event('melvivio-update-ready'))";
    /**
     * Maps a request path to its body; any path not in the map gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * A count of 0 lets await return at once; volatile because server threads read it after a test
     * swaps in a closed gate.
     */
    private volatile CountDownLatch requestGate = new CountDownLatch(0);
    /**
     * Synchronized because server threads add to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private String base;
    private File web;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so base is built from getAddress after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // Holds each reply until the gate opens or 10 s pass; an interrupt is ignored and the
            // reply is still sent.
            try { requestGate.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
            byte[] body = served.get(path);
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        web = new File(activity.getFilesDir(), "web");
    }

    @After
    public void stopServer() { server.stop(0); }

    /**
     * Serves a manifest {"build":..,"files":[..]} listing only the given paths, plus the three
     * fixed files that are served but never listed; serveBundle("b2", "/assets/app.js") serves
     * {"build":"b2","files":["/assets/app.js"]} and four bodies of the form "file <path>".
     */
    private void serveBundle(String build, String... files) {
        StringBuilder list = new StringBuilder();
        for (String f : files) {
            list.append(list.length() > 0 ? "," : "").append('"').append(f).append('"');
            served.put(f, ("file " + f).getBytes(StandardCharsets.UTF_8));
        }
        for (String f : new String[] { "/index.html", "/favicon.svg", "/manifest.webmanifest" })
            served.put(f, ("file " + f).getBytes(StandardCharsets.UTF_8));
        served.put("/asset-manifest.json",
            ("{\"build\":\"" + build + "\",\"files\":[" + list + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static Set<Thread> threads() { return new HashSet<>(Thread.getAllStackTraces().keySet()); }

    /** Waits for the threads started since `before` (updateApp's download thread). */
    private static void joinThreadsSince(Set<Thread> before) throws InterruptedException {
        // Each thread missing from the snapshot is joined for up to 10 s, so the assertions run
        // after the download thread ends or times out.
        for (Thread t : threads()) if (!before.contains(t)) t.join(10000);
    }

    /** Calls updateApp as the page does, then waits for the download thread it starts, if any. */
    private void update(String baseUrl, String build) throws InterruptedException {
        Set<Thread> before = threads();
        page.updateApp(baseUrl, build);
        joinThreadsSince(before);
    }

    private SharedPreferences webViewSettings() {
        return activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private String stagedPath() { return webViewSettings().getString("serverBasePath", null); }

    @Test
    public void updateIsStagedAppliedAndKeptForTheNextStart() throws Exception {
        String bundled = activity.getBridge().getServerBasePath();
        // With nothing staged, applyUpdate must leave the bundled path in place.
        page.applyUpdate(); // nothing staged yet
        assertEquals(bundled, activity.getBridge().getServerBasePath());
        serveBundle("b2", "/assets/app.js");
        update(base, "b2");
        File staged = new File(web, "b2");
        assertEquals("file /assets/app.js", new String(Files.readAllBytes(new File(staged, "assets/app.js").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(staged, "index.html").exists());
        assertEquals(staged.getAbsolutePath(), stagedPath());
        // lastScript drains the main looper first, so READY has been posted by the time it is
        // read.
        assertEquals(READY, lastScript());

        page.applyUpdate();
        assertEquals(staged.getAbsolutePath(), activity.getBridge().getServerBasePath());
        // A fresh activity reads the persisted path, which shows the choice survives a restart.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(staged.getAbsolutePath(), next.getBridge().getServerBasePath());
    }

    @Test
    public void stagingKeepsThePreviousBuildAndDropsOlderOnes() throws Exception {
        File previous = new File(web, "b1");
        File older = new File(web, "b0");
        assertTrue(previous.mkdirs() && older.mkdirs());
        // b1 is recorded as the current base path before staging, while b0 is just another old
        // directory.
        webViewSettings().edit().putString("serverBasePath", previous.getAbsolutePath()).commit();
        serveBundle("b2");
        update(base, "b2");
        assertTrue(new File(web, "b2/index.html").exists());
        assertTrue(previous.exists());
        // Staging b2 keeps the build in use (b1) and deletes any other old one (b0).
        assertFalse(older.exists());
    }

    @Test
    public void unsafeOrMismatchedUpdatesAreRefused() throws Exception {
        // The manifest lists a path that climbs out with "..", and the first update stops after
        // /assets/app.js with no b2.part left behind.
        serveBundle("b2", "/assets/app.js", "/../escape.js");
        update(base, "b2");
        assertFalse(new File(web, "b2.part").exists());
        // b3 does not match the manifest's "b2" and costs one manifest fetch; the next three calls
        // (a build name with "..", a non-http scheme, a base with a path) make no request at all,
        // as the request list shows.
        update(base, "b3");
        update(base, "../b2");
        update("ftp://127.0.0.1", "b2");
        update(base + "/pos", "b2");
        assertFalse(new File(web, "b2").exists());
        assertFalse(new File(web, "b3").exists());
        assertEquals(Arrays.asList("/asset-manifest.json", "/assets/app.js", "/asset-manifest.json"), requests);
        assertEquals("", stagedPath());
        // READY is never dispatched for any of the refused updates.
        assertFalse(READY.equals(lastScript()));
    }

    @Test
    public void secondUpdateWhileOneRunsIsRefused() throws Exception {
        serveBundle("b2");
        // The gate holds the first request open, so the first download is still running when the
        // second call arrives.
        requestGate = new CountDownLatch(1);
        Set<Thread> before = threads();
        // Not joined here: the first download thread stays blocked, and update() below only joins
        // threads started after it.
        page.updateApp(base, "b2");
        update(base, "b2");
        requestGate.countDown();
        joinThreadsSince(before);
        // The three fixed files appear only once, so only one staging ran, and READY is sent for
        // it.
        assertEquals(Arrays.asList("/asset-manifest.json", "/index.html", "/favicon.svg", "/manifest.webmanifest",
            "/asset-manifest.json"), requests);
        assertEquals(READY, lastScript());
    }
}
