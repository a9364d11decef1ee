/*
 * Checks that launching MainActivity under Robolectric leaves a working Capacitor bridge, and that
 * every generated resource id resolves back to its own name. The first test inspects the bridge's
 * plug-in registry, the JavaScript interface on its WebView and the last URL that WebView loaded.
 * The second walks R's nested classes by reflection and checks each static int field against
 * Resources.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher starts MainActivity; Capacitor's bridge loads the plug-in and the start page. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startRegistersThePluginAndLoadsTheStartPage() {
        // setup() runs the activity through create, start and resume, so the bridge exists before
        // getBridge is called.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();
        // A non-null instance means the plug-in was created, not only registered by name.
        assertNotNull(bridge.getPlugin("RestroBridge").getInstance());
        WebView webView = bridge.getWebView();
        assertTrue(shadowOf(webView).getJavascriptInterface("RestroAndroid") instanceof MainActivity.RestroBridge);
        // The start page has to be the last load, so no later load may replace the bridge's local
        // URL.
        assertEquals(bridge.getLocalUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachCommittedIdNamesItsResource() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each nested class of R is one resource type, and its simple name must equal that type's
        // name.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // R fields are static, so the field is read with a null receiver.
                int id = field.getInt(null);
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                // R writes dots in entry names as underscores, so an entry "Theme.App" shows up as
                // field Theme_App; the dots are mapped back before the names are compared.
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
