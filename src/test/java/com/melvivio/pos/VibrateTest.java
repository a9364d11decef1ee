/*
 * Checks the waveform that the page's vibrate call gives the default vibrator, read back through
 * Robolectric's ShadowVibrator, including how odd input is clamped or rejected.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.VibratorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/** Job 7: `RestroAndroid.vibrate(pattern)` plays the waveform once, within its limits. */
@RunWith(RobolectricTestRunner.class)
public class VibrateTest extends StartedApp {
    /**
     * The shadow keeps the last pattern and repeat index handed to the default vibrator.
     */
    private ShadowVibrator vibrator() {
        return shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    @Test
    public void vibratePlaysThePatternOnce() {
        page.vibrate("200,100,200");
        // The leading 0 is the delay before the first pulse, and a repeat index of -1 plays the
        // waveform once.
        assertArrayEquals(new long[] { 0, 200, 100, 200 }, vibrator().getPattern());
        assertEquals(-1, vibrator().getRepeat());
    }

    @Test
    public void patternIsKeptWithinItsLimits() {
        page.vibrate(null);
        // A null pattern gives one 400 ms pulse.
        assertArrayEquals(new long[] { 0, 400 }, vibrator().getPattern());
        page.vibrate("1,2,3,4,5,6,7,8,9,10,11,12,13,14");
        // Fourteen values are cut to the first twelve.
        assertArrayEquals(new long[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 }, vibrator().getPattern());
        page.vibrate(" 5000, -20 ");
        // Spaces are trimmed, 5000 is capped at 3000 and -20 is raised to 0.
        assertArrayEquals(new long[] { 0, 3000, 0 }, vibrator().getPattern());
        page.vibrate("100,loud");
        // One bad entry rejects the whole string, so the vibrator still holds the previous
        // pattern.
        assertArrayEquals(new long[] { 0, 3000, 0 }, vibrator().getPattern());
    }
}
