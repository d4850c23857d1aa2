/*
 * Wraps the platform TextToSpeech engine for page scripts. The constructor starts the engine
 * asynchronously; until onInit succeeds, ready is false, so speak reports an error, voices returns
 * an empty list, and stop and speaking do nothing. The page-facing methods run on the WebView's
 * bridge thread, while progress callbacks come from engine threads, and all of them report back
 * through tell.
 */
package com.evdalin.somnumatrix;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Set;

/**
 * Text-to-speech bridge for the page.
 *
 * The page calls SomnuTTS.speak/stop and receives start/end/error/stop
 * events through window.__smTtsEv. Events are always posted to the UI
 * thread before they reach the page.
 */
public class Voice {

    final WebView web;
    /**
     * Assigned in the constructor, but the engine is usable only after onInit sets ready.
     */
    TextToSpeech tts;
    volatile boolean ready;   // @JavascriptInterface threads read this

    Voice(Context c, WebView web) {
        this.web = web;
        tts = new TextToSpeech(c.getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // On failure ready stays false for the object's lifetime and no "ready" event is
                // sent.
                if (status != TextToSpeech.SUCCESS) return;
                try { tts.setLanguage(Locale.UK); } catch (Exception ignored) {}
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) { tell("start", id); }
                    public void onDone(String id) { tell("end", id); }
                    public void onError(String id) { tell("error", id); }
                    // Both onError overloads report the same "error" event.
                    public void onError(String id, int code) { tell("error", id); }
                    public void onStop(String id, boolean interrupted) { tell("stop", id); }
                });
                // Set and sent after the progress listener is attached, so events for any later
                // speech reach the page.
                ready = true;
                tell("ready", "");
            }
        });
    }

    void tell(final String ev, final String id) {
        // The id is stripped to safe characters before it enters the script.
        final String js = "window.__smTtsEv&&window.__smTtsEv('" + ev + "','" +
            id.replaceAll("[^A-Za-z0-9_-]", "") + "')";
        // evaluateJavascript runs on the UI thread, so the script is posted to the WebView's
        // thread first.
        web.post(new Runnable() {
            public void run() {
                try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Builds a JSON string literal in which quotes and backslashes are escaped and characters
     * below 0x20 become spaces; for example, a"b becomes "a\"b".
     */
    static String jsString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(' ');
            else b.append(c);
        return b.append('"').toString();
    }

    @JavascriptInterface
    public boolean ready() { return ready; }

    @JavascriptInterface
    public String voices() {
        if (!ready) return "[]";
        StringBuilder b = new StringBuilder("[");
        try {
            Set<android.speech.tts.Voice> vs = tts.getVoices();
            if (vs != null) for (android.speech.tts.Voice v : vs) {
                Set<String> f = v.getFeatures();
                // Voices flagged as not installed are skipped. Each remaining voice adds an entry
                // such as {"name":"x","lang":"en-GB","local":true}; on an exception, whatever was
                // built so far is closed with ].
                if (f != null && f.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                if (b.length() > 1) b.append(',');
                b.append("{\"name\":").append(jsString(v.getName()))
                 .append(",\"lang\":").append(jsString(v.getLocale().toLanguageTag()))
                 .append(",\"local\":").append(!v.isNetworkConnectionRequired())
                 .append('}');
            }
        } catch (Exception ignored) {}
        return b.append(']').toString();
    }

    /**
     * synchronized keeps one call's voice, language, rate and pitch from mixing with another's
     * before its speak call.
     */
    @JavascriptInterface
    public synchronized void speak(String id, String text, String voice,
                                   String lang, float rate, float pitch, float volume) {
        if (!ready || text == null) { tell("error", id); return; }
        try {
            boolean named = false;
            // Needs an exact name match; when no voice matches, the language is set instead.
            if (voice != null && voice.length() > 0) {
                Set<android.speech.tts.Voice> vs = tts.getVoices();
                if (vs != null) for (android.speech.tts.Voice v : vs)
                    if (v.getName().equals(voice)) { tts.setVoice(v); named = true; break; }
            }
            if (!named)
                tts.setLanguage(lang != null && lang.length() > 0
                    ? Locale.forLanguageTag(lang) : Locale.UK);
            // Rate and pitch are limited to 0.1–4, so a rate of 10 becomes 4; volume is limited to
            // 0–1.
            tts.setSpeechRate(clamp(rate, 0.1f, 4f));
            tts.setPitch(clamp(pitch, 0.1f, 4f));
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, clamp(volume, 0f, 1f));
            // Text longer than 3900 characters is cut to its first 3900. QUEUE_ADD places it after
            // any current speech, and id becomes the utterance id carried by later events.
            int r = tts.speak(text.length() > 3900 ? text.substring(0, 3900) : text,
                              TextToSpeech.QUEUE_ADD, params, id);
            if (r != TextToSpeech.SUCCESS) tell("error", id);
        } catch (Exception e) { tell("error", id); }
    }

    @JavascriptInterface
    public void stop() { try { if (ready) tts.stop(); } catch (Exception ignored) {} }

    @JavascriptInterface
    public boolean speaking() {
        try { return ready && tts.isSpeaking(); } catch (Exception e) { return false; }
    }

    /**
     * Called from Main.onDestroy; after shutdown the engine is not used again.
     */
    void close() { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {} }

    /**
     * Keeps v within lo..hi.
     */
    static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
}
