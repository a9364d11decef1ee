/*
 * Hosts the web app in a Capacitor bridge activity and gives the page native Android services
 * through an object exposed as window.RestroAndroid. While the activity is resumed, it polls the
 * WebView URL every 1.5 s and keeps the screen on for the /kds route. It also forwards microphone
 * permission results to the bridge through a static reference that is set when the plugin loads.
 * The bridge offers printing, LAN address lookup, vibration, download of new web builds into app
 * storage, speech recognition and text-to-speech. Calls that arrive off the UI thread are posted
 * to it for WebView and speech work, and outcomes reach the page as dispatched DOM events.
 */
package com.melvivio.pos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the plugin is included in the bridge that
        // super.onCreate builds; its load() then runs and exposes the JavaScript interface.
        registerPlugin(RestroBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }

    // ── Keep the screen awake while the kitchen display (/kds) is showing ──
    private final Handler kdsHandler = new Handler(Looper.getMainLooper());
    /**
     * Last value the watcher applied, so window flags are only touched when the route crosses the
     * /kds boundary; a flag set by keepScreenOn stays until such a crossing.
     */
    private boolean kdsScreenOn = false;
    /**
     * Runs on the main looper, so getWebView and getWindow are called on the UI thread.
     */
    private final Runnable kdsWatch = new Runnable() {
        @Override
        public void run() {
            try {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                String u = wv != null ? wv.getUrl() : null;
                boolean kds = u != null && u.matches("^[a-z]+://[^/]+/kds([/?#].*)?$");
                if (kds != kdsScreenOn) {
                    kdsScreenOn = kds;
                    if (kdsScreenOn) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) { /* ignore */ }
            // Rescheduled outside the try, so an exception in one pass does not end the polling.
            kdsHandler.postDelayed(this, 1500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a repeated onResume from starting a second polling loop.
        kdsHandler.removeCallbacks(kdsWatch);
        kdsHandler.post(kdsWatch);
    }

    @Override
    public void onPause() {
        // Polling stops while paused; whatever flag was last applied stays on the window.
        kdsHandler.removeCallbacks(kdsWatch);
        super.onPause();
    }

    // Forward the RECORD_AUDIO permission result to the voice bridge.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the voice request code is handled. An empty grantResults, which happens when the
        // request is interrupted, counts as denied. Nothing is forwarded if the plugin never
        // loaded.
        if (requestCode == VOICE_PERMISSION && bridgeForPermissions != null) {
            bridgeForPermissions.onVoicePermission(
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
            );
        }
    }

    /**
     * Request code shared by startVoice's permission request and onRequestPermissionsResult.
     */
    static final int VOICE_PERMISSION = 7301;
    /**
     * Static handoff from the plugin to the activity; each load() overwrites it with its own
     * bridge.
     */
    static RestroBridge bridgeForPermissions;

    /**
     * The plugin declares no plugin methods; it exists for its load hook, which has access to the
     * bridge's WebView.
     */
    @CapacitorPlugin(name = "RestroBridge")
    public static class RestroBridgePlugin extends Plugin {
        private RestroBridge rb;

        @Override
        public void load() {
            rb = new RestroBridge(this);
            // Set before the interface is exposed, so a permission result can always find the
            // bridge that requested it.
            MainActivity.bridgeForPermissions = rb;
            // Expose the native bridge to the page as `window.RestroAndroid`.
            this.getBridge().getWebView().addJavascriptInterface(rb, "RestroAndroid");
        }

        // Release the speech engines bound to this activity.
        @Override
        protected void handleOnDestroy() {
            // tts is null if speech was never used; endVoice also releases the recognizer.
            if (rb.tts != null) rb.tts.shutdown();
            rb.endVoice();
        }
    }

    static class RestroBridge {
        private final Plugin plugin;
        RestroBridge(Plugin plugin) { this.plugin = plugin; }

        private BridgeActivity activity() { return (BridgeActivity) plugin.getActivity(); }

        /** Open the Android system print dialog for the current page (prints or Save-as-PDF). */
        @JavascriptInterface
        public void print(String title) {
            activity().runOnUiThread(() -> {
                WebView wv = plugin.getBridge().getWebView();
                PrintManager pm = (PrintManager) activity().getSystemService(Context.PRINT_SERVICE);
                // A title such as "Bill 12" is appended to the fixed app prefix; a null or empty
                // title gives the prefix alone.
                String jobName = (title != null && !title.isEmpty()) ? "MelviVio " + title : "MelviVio";
                // Default attributes; paper, printer or PDF output are chosen in the system
                // dialog.
                PrintAttributes attrs = new PrintAttributes.Builder().build();
                pm.print(jobName, wv.createPrintDocumentAdapter(jobName), attrs);
            });
        }

        /** Open the connection/setup page. */
        @JavascriptInterface
        public void openSetup() {
            activity().runOnUiThread(() ->
                plugin.getBridge().getWebView().loadUrl(plugin.getBridge().getLocalUrl() + "/connect"));
        }

        /** This device's private/LAN IPv4 addresses (comma-separated), e.g. "192.168.1.20". */
        @JavascriptInterface
        public String localIps() {
            StringBuilder out = new StringBuilder();
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Down, loopback and virtual interfaces are skipped so only real network
                    // adapters contribute.
                    if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) continue;
                    for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                        // isSiteLocalAddress keeps 10/8, 172.16/12 and 192.168/16 addresses; IPv6
                        // addresses are skipped.
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                            if (out.length() > 0) out.append(',');
                            out.append(a.getHostAddress());
                        }
                    }
                }
            } catch (Exception e) { /* no interface/permission — return whatever we have */ }
            // After a failure part-way through, the addresses found so far are still returned.
            return out.toString();
        }

        /** Keep the screen on (or allow sleep). */
        @JavascriptInterface
        public void keepScreenOn(boolean on) {
            activity().runOnUiThread(() -> {
                // Shares FLAG_KEEP_SCREEN_ON with the /kds watcher, which sets or clears it when
                // the route crosses /kds.
                if (on) activity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else activity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        // ── Haptics ────────────────────────────────────────────────────
        // `pattern` is a comma-separated list of millisecond durations
        // (on/off alternating, starting with on); at most 12 are used,
        // each capped at 3000 ms.
        @JavascriptInterface
        public void vibrate(String pattern) {
            try {
                // A null pattern becomes a single 400 ms pulse.
                String spec = (pattern == null) ? "400" : pattern;
                String[] parts = spec.split(",");
                // Example: "200,100,200" gives timings {0,200,100,200}. The leading 0 is the
                // initial off delay, so the parsed values alternate on/off starting with on.
                int n = Math.min(parts.length, 12);
                long[] timings = new long[n + 1];
                timings[0] = 0; // start immediately, no delay
                for (int i = 0; i < n; i++) {
                    // Values are clamped to 0..3000 ms. A non-numeric part, including an empty
                    // pattern, throws and is caught, so nothing vibrates.
                    timings[i + 1] = Math.max(0, Math.min(3000, Long.parseLong(parts[i].trim())));
                }
                Vibrator vibrator;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vm = (VibratorManager) activity().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vibrator = vm == null ? null : vm.getDefaultVibrator();
                } else {
                    // VibratorManager is only available from API 31.
                    @SuppressWarnings("deprecation")
                    Vibrator legacy = (Vibrator) activity().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator = legacy;
                }
                // Devices without a vibrator return silently.
                if (vibrator == null || !vibrator.hasVibrator()) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The repeat index -1 plays the waveform once.
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
                } else {
                    vibrator.vibrate(timings, -1);
                }
            } catch (Exception ignored) {}
        }

        // ── Over-the-air app-code updates ──────────────────────────
        // The built web bundle is downloaded from the server and stored
        // on-device, without reinstalling the APK.
        @JavascriptInterface
        public String version() {
            // versionName of the installed APK; "1.0.0" is returned if the lookup throws.
            try { return activity().getPackageManager().getPackageInfo(activity().getPackageName(), 0).versionName; }
            catch (Exception e) { return "1.0.0"; }
        }

        /**
         * Set by the JavaScript call and cleared by the worker's finally, hence volatile.
         */
        private volatile boolean updating = false;
        /**
         * Path of the build last staged by updateApp; written on the worker and read by
         * applyUpdate.
         */
        private volatile String readyPath = null;

        /**
         * 80 MiB (83,886,080 bytes), checked against the running total after each file is
         * downloaded.
         */
        private static final long MAX_TOTAL_BYTES = 80L * 1024 * 1024; // safety cap on an update
        private static final java.util.regex.Pattern SAFE_FILE = java.util.regex.Pattern.compile("^/[A-Za-z0-9._-]+(/[A-Za-z0-9._-]+)*$");
        /**
         * 1 to 40 letters and digits, also used as the build's directory name.
         */
        private static final java.util.regex.Pattern SAFE_BUILD = java.util.regex.Pattern.compile("^[A-Za-z0-9]{1,40}$");
        /**
         * Tags such as "hi-IN" or "en-US"; "hi" or "hi_IN" fail.
         */
        private static final java.util.regex.Pattern SAFE_LANG = java.util.regex.Pattern.compile("^[a-z]{2}-[A-Z]{2}$");

        /** Download a new build from the server and stage it on-device (background thread). */
        @JavascriptInterface
        public void updateApp(String baseUrl, String build) {
            // Rejected or overlapping calls return without any event to the page.
            if (updating || baseUrl == null || build == null) return;
            if (!SAFE_BUILD.matcher(build).matches()) return;
            if (!baseUrl.matches("^https?://[A-Za-z0-9.-]+(:\\d{1,5})?$")) return;
            updating = true;
            new Thread(() -> {
                try {
                    // Layout: files/web/<build> holds a finished build and files/web/<build>.part
                    // is its staging directory.
                    File root = new File(activity().getFilesDir(), "web");
                    File dest = new File(root, build);
                    File tmp = new File(root, build + ".part");
                    // An already staged build skips the download but still updates the preference,
                    // cleans up and fires the ready event.
                    if (!dest.exists()) { // download unless this build is already staged
                        // Cheap guard: only proceed if the server really is serving that build.
                        JSONObject manifest = new JSONObject(new String(get(baseUrl + "/asset-manifest.json"), "UTF-8"));
                        // A mismatch means the server serves another build; nothing is staged and
                        // no event fires.
                        if (!build.equals(manifest.optString("build"))) { updating = false; return; }
                        // Removes leftovers of an earlier interrupted attempt for this build.
                        deleteTree(tmp);
                        JSONArray files = manifest.getJSONArray("files");
                        // Fetched after the manifest's own list; a name present in both is written
                        // twice to the same file.
                        String[] extra = { "/index.html", "/favicon.svg", "/manifest.webmanifest", "/asset-manifest.json" };
                        long total = 0;
                        // One index walks both arrays: with 3 manifest files, i = 3..6 selects
                        // extra[0..3].
                        for (int i = 0, n = files.length() + extra.length; i < n; i++) {
                            String f = i < files.length() ? files.getString(i) : extra[i - files.length()];
                            // Any failure in the loop throws to the catch, which deletes the whole
                            // staging directory.
                            if (!SAFE_FILE.matcher(f).matches() || f.contains("..")) throw new Exception("Unsafe file name " + f);
                            byte[] data = get(baseUrl + f);
                            total += data.length;
                            // The total is checked after each download, so the file that crosses
                            // the limit is fetched in full before the update is abandoned.
                            if (total > MAX_TOTAL_BYTES) throw new Exception("App update too large");
                            File out = new File(tmp, f.substring(1)); // relative to the build root
                            // The canonical path must lie inside tmp, so a name cannot resolve to
                            // a location outside the staging directory.
                            if (!out.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator))
                                throw new Exception("Unsafe path");
                            out.getParentFile().mkdirs();
                            try (OutputStream os = new FileOutputStream(out)) { os.write(data); }
                        }
                        // A build without index.html is not promoted; renameTo returns false
                        // instead of throwing, so failure is turned into an exception here.
                        if (!new File(tmp, "index.html").exists() || !tmp.renameTo(dest))
                            throw new Exception("Could not store the update");
                    }
                    // Keep the current + previously active build; drop anything older.
                    SharedPreferences sp = activity().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
                    String prev = sp.getString("serverBasePath", "");
                    sp.edit().putString("serverBasePath", dest.getAbsolutePath()).apply();
                    readyPath = dest.getAbsolutePath();
                    // Everything else under web is deleted, including other builds' .part
                    // directories. When prev is "" or lies outside web, only dest survives.
                    File[] all = root.listFiles();
                    if (all != null) for (File d : all) {
                        if (!d.equals(dest) && !d.getAbsolutePath().equals(prev)) deleteTree(d);
                    }
                    // This only announces the build; the WebView switches when the page calls
                    // applyUpdate.
                    activity().runOnUiThread(() -> plugin.getBridge().getWebView()
                        .evaluateJavascript("dispatchEvent(new Event('melvivio-update-ready'))", null));
                } catch (Exception e) {
                    // Any failure removes the staging directory; a previously finished dest
                    // directory is left alone.
                    deleteTree(new File(new File(activity().getFilesDir(), "web"), build + ".part"));
                } finally { updating = false; }
            }).start();
        }

        /** Switch the WebView to the staged build. */
        @JavascriptInterface
        public void applyUpdate() {
            // Read once, because the worker may write readyPath concurrently.
            final String p = readyPath;
            if (p == null || !new File(p).exists()) return;
            // setServerBasePath is a bridge call, so it is posted to the UI thread.
            activity().runOnUiThread(() -> plugin.getBridge().setServerBasePath(p));
        }

        // ── Native voice typing (Android speech recognition) ────────────
        // Results and errors reach the page as 'melvivio-voice' events.
        private SpeechRecognizer recognizer;
        /**
         * Cleared by onVoicePermission, so only one permission result is acted on per request.
         */
        private String pendingVoiceLang; // held while the RECORD_AUDIO runtime prompt is shown

        /**
         * JSONObject.toString escapes the recognised text, so it is embedded as an object literal,
         * e.g. detail {"type":"final","text":"two tea"}.
         */
        private void voiceEvent(String type, String text, String error) {
            try {
                JSONObject d = new JSONObject();
                d.put("type", type);
                if (text != null) d.put("text", text);
                if (error != null) d.put("error", error);
                final String js = "dispatchEvent(new CustomEvent('melvivio-voice',{detail:" + d + "}))";
                activity().runOnUiThread(() ->
                    plugin.getBridge().getWebView().evaluateJavascript(js, null));
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void startVoice(String lang) {
            // A missing or malformed tag falls back to "hi-IN".
            final String l = (lang != null && SAFE_LANG.matcher(lang).matches()) ? lang : "hi-IN";
            activity().runOnUiThread(() -> {
                // Without the permission, the runtime prompt is shown and listening resumes from
                // onVoicePermission via the activity's permission callback.
                if (ContextCompat.checkSelfPermission(activity(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingVoiceLang = l;
                    ActivityCompat.requestPermissions(activity(), new String[]{ Manifest.permission.RECORD_AUDIO }, VOICE_PERMISSION);
                    return;
                }
                beginListening(l);
                // Only on the already-granted path; a later speak() or canSpeak() starts TTS
                // otherwise.
                initTts(); // warm TTS now too, so the first speak() isn't slow
            });
        }

        /**
         * Runs from the activity's permission callback. A null pending language means no request
         * from startVoice is outstanding, and the result is ignored.
         */
        void onVoicePermission(boolean granted) {
            String l = pendingVoiceLang;
            pendingVoiceLang = null;
            if (l == null) return;
            if (granted) activity().runOnUiThread(() -> beginListening(l));
            else voiceEvent("error", null, "permission");
        }

        @JavascriptInterface
        public void stopVoice() { activity().runOnUiThread(() -> { if (recognizer != null) recognizer.stopListening(); }); }

        /**
         * Safe to call repeatedly; a null recognizer means no session is active.
         */
        private void endVoice() { if (recognizer != null) { recognizer.destroy(); recognizer = null; } }

        private void beginListening(String l) {
            // Any earlier session is destroyed first, so at most one recognizer exists.
            endVoice();
            if (!SpeechRecognizer.isRecognitionAvailable(activity())) { voiceEvent("error", null, "unavailable"); return; }
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity());
            recognizer.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) {}
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float v) {}
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() {}
                public void onPartialResults(Bundle b) { String t = first(b); if (t != null && !t.isEmpty()) voiceEvent("partial", t, null); }
                // An empty final result is reported as "no-speech"; either way the recognizer is
                // released after its final callback.
                public void onResults(Bundle b) { String t = first(b); if (t != null && !t.isEmpty()) voiceEvent("final", t, null); else voiceEvent("error", null, "no-speech"); endVoice(); }
                public void onError(int code) {
                    String e;
                    // Maps recognizer error codes to the short names the page receives; unlisted
                    // codes become "unknown".
                    switch (code) {
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        case SpeechRecognizer.ERROR_NETWORK: e = "network"; break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        case SpeechRecognizer.ERROR_NO_MATCH: e = "no-speech"; break;
                        case SpeechRecognizer.ERROR_AUDIO: e = "audio-capture"; break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: e = "permission"; break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: e = "busy"; break;
                        default: e = "unknown";
                    }
                    voiceEvent("error", null, e);
                    endVoice();
                }
                public void onEvent(int type, Bundle p) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, l);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, l);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only the top hypothesis is requested, which first() then reads.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            recognizer.startListening(intent);
        }

        /**
         * Returns the first hypothesis, or null for a missing bundle or an empty list.
         */
        private static String first(Bundle b) {
            if (b == null) return null;
            ArrayList<String> res = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            return (res == null || res.isEmpty()) ? null : res.get(0);
        }

        // ── Native text-to-speech (Android system TTS) ──────────────────
        // Falls back to an English (India) voice when the requested language
        // is missing; progress reaches the page as 'melvivio-tts' events.
        private TextToSpeech tts;
        /**
         * Volatile because canSpeak reads it on the JavaScript thread.
         */
        private volatile boolean ttsReady = false;
        /**
         * Lets initTts tell a failed engine, which it replaces, from one still starting, which it
         * reuses.
         */
        private boolean ttsFailed = false; // the engine failed to start; the next call starts a new one
        /**
         * Only the latest utterance requested before the engine is ready is kept; earlier ones are
         * overwritten.
         */
        private String pendingSpeak, pendingSpeakLang;

        private void ttsEvent(String type) {
            // type is always one of the fixed words passed within this class, so it is placed
            // directly inside the quotes.
            final String js = "dispatchEvent(new CustomEvent('melvivio-tts',{detail:{type:'" + type + "'}}))";
            activity().runOnUiThread(() ->
                plugin.getBridge().getWebView().evaluateJavascript(js, null));
        }

        private void initTts() {
            // A live or still-starting engine is reused, so repeated speak() calls before
            // readiness create only one engine.
            if (tts != null && !ttsFailed) return;
            if (tts != null) tts.shutdown();
            ttsFailed = false;
            // On failure, an error event is sent only if an utterance was waiting; ttsFailed makes
            // the next initTts start a fresh engine.
            tts = new TextToSpeech(activity(), status -> {
                ttsReady = (status == TextToSpeech.SUCCESS);
                if (!ttsReady) {
                    if (pendingSpeak != null) ttsEvent("error");
                    pendingSpeak = null;
                    ttsFailed = true;
                    return;
                }
                // Installed once per engine; its callbacks report every utterance spoken by it.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) { ttsEvent("start"); }
                    public void onDone(String id) { ttsEvent("done"); }
                    public void onError(String id) { ttsEvent("error"); }
                });
                // Speaks the utterance queued by speak() while the engine was starting.
                if (pendingSpeak != null) { say(pendingSpeak, pendingSpeakLang); }
                pendingSpeak = null;
            });
        }

        private void say(String text, String lang) {
            // setLanguage returns a status code; negative missing or unsupported results trigger
            // the fallback below.
            int r = tts.setLanguage(Locale.forLanguageTag(lang));
            // Requested language/voice not installed on this device — fall
            // back to English rather than speaking with no voice at all.
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(new Locale("en", "IN"));
            }
            // QUEUE_FLUSH drops anything already speaking or queued, so each call replaces the
            // previous utterance.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "melvivio");
        }

        @JavascriptInterface
        public void speak(String text, String lang) {
            // Empty or null text is ignored without any event.
            if (text == null || text.isEmpty()) return;
            // Cap a single utterance at 600 characters.
            final String clipped = text.length() > 600 ? text.substring(0, 600) : text;
            final String l = (lang != null && SAFE_LANG.matcher(lang).matches()) ? lang : "hi-IN";
            activity().runOnUiThread(() -> {
                // Before readiness the utterance is parked and initTts starts the engine; the init
                // callback then speaks it.
                if (!ttsReady) {
                    pendingSpeak = clipped;
                    pendingSpeakLang = l;
                    initTts();
                    return;
                }
                say(clipped, l);
            });
        }

        /** Stop any speech in progress. */
        @JavascriptInterface
        public void stopSpeaking() {
            // A null tts means nothing was ever spoken.
            activity().runOnUiThread(() -> { if (tts != null) tts.stop(); });
        }

        /** True if the requested language's voice is actually installed.
         *  Kicks off TTS init on first call (fire-and-forget) so a subsequent
         *  call reflects reality rather than defaulting to "supported". */
        @JavascriptInterface
        public boolean canSpeak(String lang) {
            // Before readiness the answer is always true and init is only started, so the page
            // should ask again later.
            if (!ttsReady) {
                activity().runOnUiThread(this::initTts);
                return true; // optimistic until init completes
            }
            if (lang == null || !SAFE_LANG.matcher(lang).matches()) return false;
            // LANG_AVAILABLE is 0 and the country and variant matches are 1 and 2, while missing
            // or unsupported results are negative; >= keeps all three matches.
            return tts.isLanguageAvailable(Locale.forLanguageTag(lang)) >= TextToSpeech.LANG_AVAILABLE;
        }

        /**
         * Blocking GET used only from the update worker; 8 s connect and 20 s read timeouts apply.
         * Any final status other than 200 throws, and the whole body is held in memory.
         */
        private static byte[] get(String url) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(20000);
            c.setRequestProperty("Cache-Control", "no-cache");
            try {
                if (c.getResponseCode() != 200) throw new Exception("HTTP " + c.getResponseCode() + " for " + url);
                try (InputStream is = c.getInputStream(); ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[16384]; int n;
                    while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
                    return bos.toByteArray();
                }
            } finally { c.disconnect(); }
        }

        /**
         * Deletes depth-first so directories are empty before their own delete; individual delete
         * failures are ignored.
         */
        private static void deleteTree(File f) {
            if (f == null || !f.exists()) return;
            if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids != null) for (File k : kids) deleteTree(k); }
            f.delete();
        }
    }
}
