/*
 * Drives speak, stopSpeaking and canSpeak through Robolectric's TextToSpeech shadow. Each test
 * fires the engine's init callback by hand, so it can show the behaviour both before and after the
 * engine is ready. Results reach the page as melvivio-tts CustomEvents, read through lastScript.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 12: `RestroAndroid.speak`, `stopSpeaking` and `canSpeak` through the system TTS engine. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends StartedApp {
    /**
     * The most recent TextToSpeech is the one the activity created; firing its OnInitListener with
     * the given status plays the engine's startup report.
     */
    private ShadowTextToSpeech engineUp(int status) {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(status);
        return shadowOf(tts);
    }

    @Test
    public void speechWaitsForTheEngineThenReportsDone() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
        // speak is called before init, and the text is spoken only once SUCCESS arrives, so the
        // request has to wait for the engine.
        page.speak("Order 12 is ready", "hi-IN");
        ShadowTextToSpeech engine = engineUp(TextToSpeech.SUCCESS);
        assertEquals("Order 12 is ready", engine.getLastSpokenText());
        assertEquals(new Locale("hi", "IN"), engine.getCurrentLanguage());
        assertEquals("dispatchEvent(new CustomEvent('melvivio-tts',{detail:{type:'done'}}))", lastScript());
        page.stopSpeaking();
        assertTrue(engine.isStopped());
    }

    @Test
    public void missingVoiceFallsBackToEnglishAndLongTextIsCut() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
        // No ta-IN voice is available, only en-IN, so the language falls back; the 700 characters
        // are cut to 600.
        page.speak("x".repeat(700), "ta-IN");
        ShadowTextToSpeech engine = engineUp(TextToSpeech.SUCCESS);
        assertEquals(600, engine.getLastSpokenText().length());
        assertEquals(new Locale("en", "IN"), engine.getCurrentLanguage());
    }

    @Test
    public void engineFailureReachesThePageAsAnError() {
        page.speak("hello", "en-IN");
        ShadowTextToSpeech engine = engineUp(TextToSpeech.ERROR);
        // With ERROR, nothing is spoken and the page receives only the error event.
        assertNull(engine.getLastSpokenText());
        assertEquals("dispatchEvent(new CustomEvent('melvivio-tts',{detail:{type:'error'}}))", lastScript());
    }

    @Test
    public void canSpeakIsOptimisticUntilTheEngineIsUp() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("mr", "IN"));
        // Before init, any tag is accepted; afterwards only available locales are: ta-IN is
        // refused, mr-IN is accepted, and "marathi", which is not a language tag, is refused.
        assertTrue(page.canSpeak("ta-IN"));
        engineUp(TextToSpeech.SUCCESS);
        assertFalse(page.canSpeak("ta-IN"));
        assertTrue(page.canSpeak("mr-IN"));
        assertFalse(page.canSpeak("marathi"));
    }
}
