/*
 * Calls each method of the page's RestroAndroid interface directly on the object that StartedApp
 * takes from the WebView. Each test then reads the effect on the Android side: window flags, print
 * jobs recorded by DevicePrintService, the WebView's last URL, the device's network interfaces or
 * the version string. Where the app reacts to a page change on the main thread, the tests advance
 * Robolectric's main looper by hand before they check.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;

import com.melvivio.pos.stubs.DevicePrintService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 6 and 8: the kitchen display's keep-awake, print, setup page, LAN addresses, screen, version. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends StartedApp {
    /**
     * A non-zero bitwise AND means FLAG_KEEP_SCREEN_ON is set on the window.
     */
    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private boolean screenKeptOnAt(String path) {
        webView.loadUrl("https://localhost" + path);
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        return screenKeptOn();
    }

    @Test
    public void kitchenDisplayKeepsTheScreenOnWhileShowing() {
        // "/kds", its sub-paths and its query form count as the kitchen display, while "/kdsx"
        // below does not, so matching on the text prefix "/kds" alone would fail.
        assertTrue(screenKeptOnAt("/kds"));
        assertTrue(screenKeptOnAt("/kds/station/2"));
        assertTrue(screenKeptOnAt("/kds?station=2"));
        assertEquals(false, screenKeptOnAt("/orders"));
        assertEquals(false, screenKeptOnAt("/kdsx"));
        // While paused, even a /kds page must leave the flag clear; after resume, the page already
        // showing gets it back without a new load.
        controller.pause();
        assertEquals(false, screenKeptOnAt("/kds"));
        controller.resume();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertTrue(screenKeptOn());
    }

    @Test
    public void printHandsThePageToThePrintDialog() {
        // A title, an empty title and a null title are sent; the two blank ones must both give the
        // bare "MelviVio" job name.
        page.print("Bill 42");
        page.print("");
        page.print(null);
        // Shadow.extract returns the PrintManager shadow, which keeps every job passed to print().
        DevicePrintService printService = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        List<DevicePrintService.Job> jobs = printService.jobs();
        assertEquals(3, jobs.size());
        assertEquals("MelviVio Bill 42", jobs.get(0).name);
        assertEquals("MelviVio", jobs.get(1).name);
        assertEquals("MelviVio", jobs.get(2).name);
        // The document is the WebView's print adapter, so a null here means the page was never
        // handed over.
        assertTrue(jobs.get(0).document != null);
    }

    @Test
    public void openSetupLoadsTheConnectPage() {
        page.openSetup();
        assertEquals("https://localhost/connect", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void localIpsListsTheSiteLocalAddressesOfUpInterfaces() throws Exception {
        List<String> expected = new ArrayList<>();
        // Builds the expected value on its own terms: IPv4 site-local addresses of up,
        // non-loopback, non-virtual interfaces, joined by commas in enumeration order, so the app
        // must keep that order too.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && a.isSiteLocalAddress()) expected.add(a.getHostAddress());
        }
        assertEquals(String.join(",", expected), page.localIps());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        page.keepScreenOn(true);
        assertTrue(screenKeptOn());
        page.keepScreenOn(false);
        assertEquals(false, screenKeptOn());
    }

    @Test
    public void versionIsTheManifestsVersionName() {
        // Compares against a fixed versionName, so this test must change whenever the manifest's
        // version does.
        assertEquals("1.4.0", page.version());
    }
}
