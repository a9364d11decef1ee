/*
 * Tests voice input from the page: startVoice asks for RECORD_AUDIO, the permission result starts
 * a SpeechRecognizer, and recognizer callbacks fired through Robolectric's shadow reach the page
 * as melvivio-voice CustomEvents with JSON detail. Helpers register a recognition service with the
 * package manager, grant the microphone and build result bundles, so each test can choose which of
 * these conditions holds.
 */
package com.melvivio.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Job 11: `RestroAndroid.startVoice` / `stopVoice` through the permission prompt and the system recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends StartedApp {
    /**
     * A ResolveInfo for RecognitionService.SERVICE_INTERFACE makes a recognizer look installed;
     * without one, the app reports "unavailable".
     */
    private void installRecognizer() {
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.example.speech";
        info.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * With no texts, the RESULTS_RECOGNITION list is empty, which the app treats as no speech.
     */
    private static Bundle results(String... texts) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return b;
    }

    private void assertVoiceEvent(String detail) {
        assertEquals("dispatchEvent(new CustomEvent('melvivio-voice',{detail:" + detail + "}))", lastScript());
    }

    private ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private String recognizerLanguage() {
        // Reads the language tag the app put into the recognizer intent's EXTRA_LANGUAGE.
        return recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
    }

    @Test
    public void voiceAsksForTheMicrophoneThenReportsWhatWasSaid() {
        installRecognizer();
        page.startVoice("en-IN");
        // Without the permission, startVoice asks for it under the VOICE_PERMISSION request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.VOICE_PERMISSION, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        // Granted before the result is delivered, so the app sees the permission when the callback
        // checks for it.
        grantMicrophone();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        // The recognizer starts only after the grant, and it uses the tag the page asked for.
        assertEquals("en-IN", recognizerLanguage());

        recognizer().triggerOnPartialResults(results("two masala"));
        assertVoiceEvent("{\"type\":\"partial\",\"text\":\"two masala\"}");
        // stopVoice does not drop the result still to come: the final text is delivered, and then
        // the recognizer is destroyed.
        page.stopVoice();
        recognizer().triggerOnResults(results("two masala dosa"));
        assertVoiceEvent("{\"type\":\"final\",\"text\":\"two masala dosa\"}");
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void refusedMicrophoneAndMissingRecognizerAreReported() {
        page.startVoice("en-IN");
        // A denied prompt reaches the page as the "permission" error.
        activity.onRequestPermissionsResult(MainActivity.VOICE_PERMISSION,
            new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        assertVoiceEvent("{\"type\":\"error\",\"error\":\"permission\"}");
        grantMicrophone();
        // With the microphone granted but no recognition service registered, the page gets
        // "unavailable".
        page.startVoice("en-IN");
        assertVoiceEvent("{\"type\":\"error\",\"error\":\"unavailable\"}");
    }

    @Test
    public void invalidLanguageFallsBackToHindiAndErrorsReachThePageInItsWords() {
        installRecognizer();
        grantMicrophone();
        // "english" is not a valid tag, so hi-IN is used.
        page.startVoice("english");
        assertEquals("hi-IN", recognizerLanguage());
        recognizer().triggerOnResults(results());
        assertVoiceEvent("{\"type\":\"error\",\"error\":\"no-speech\"}");
        // Each code maps to the word at the same index; ERROR_NO_MATCH and an empty result both
        // give "no-speech", and ERROR_CLIENT gives "unknown".
        int[] codes = { SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_AUDIO,
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_CLIENT };
        String[] words = { "network", "no-speech", "audio-capture", "permission", "busy", "unknown" };
        for (int i = 0; i < codes.length; i++) {
            // Each round starts a new recognizer, and recognizer() reads the latest one.
            page.startVoice("hi-IN");
            recognizer().triggerOnError(codes[i]);
            assertVoiceEvent("{\"type\":\"error\",\"error\":\"" + words[i] + "\"}");
        }
    }
}
