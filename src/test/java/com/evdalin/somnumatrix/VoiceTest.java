/*
 * Checks the SomnuTTS bridge that Main exposes to the page: readiness, speaking, voice listing,
 * parameter limits and the events sent back as JavaScript. Each test launches Main, takes the
 * interface object from the WebView and drives the shadowed TextToSpeech engine by firing its init
 * and progress listeners by hand. Events reach the page through scripts that run on the main
 * looper, so lastEvent() idles the looper before reading the last evaluated script.
 */
package com.evdalin.somnumatrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    Main main;
    com.evdalin.somnumatrix.Voice tts;

    void launch() {
        main = MainTest.launch().get();
        tts = (com.evdalin.somnumatrix.Voice) shadowOf(main.web).getJavascriptInterface("SomnuTTS");
    }

    String lastEvent() {
        ShadowLooper.idleMainLooper();
        return shadowOf(main.web).getLastEvaluatedJavascript();
    }

    ShadowTextToSpeech engine() { return shadowOf(tts.tts); }

    /**
     * Builds a platform Voice with normal quality and latency; passing the not-installed feature
     * key keeps it out of voices().
     */
    static Voice voice(String name, Locale l, String... features) {
        return new Voice(name, l, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false,
                         new java.util.HashSet<>(java.util.Arrays.asList(features)));
    }

    @Test
    public void pageSpeaksThroughSomnuTTS() {
        launch();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(tts.ready());
        // A successful init reaches the page as a ready event, guarded so nothing runs if the page
        // defines no handler.
        assertEquals("window.__smTtsEv&&window.__smTtsEv('ready','')", lastEvent());
        // With an empty voice name, the language tag picks the locale.
        tts.speak("u1", "Hello dreamer", "", "fr-FR", 1f, 1f, 1f);
        assertEquals("Hello dreamer", engine().getLastSpokenText());
        assertEquals(Locale.FRANCE, engine().getCurrentLanguage());
        engine().getUtteranceProgressListener().onDone("u1");
        assertEquals("window.__smTtsEv&&window.__smTtsEv('end','u1')", lastEvent());
        tts.stop();
        assertTrue(engine().isStopped());
    }

    @Test
    public void beforeTheEngineIsReadyNothingSpeaks() {
        launch();
        // Before init, voices() is an empty JSON array and speak reports an error for its id
        // straight away; a failed init leaves the bridge not ready.
        assertFalse(tts.ready());
        assertEquals("[]", tts.voices());
        tts.speak("u1", "Hello", null, null, 1f, 1f, 1f);
        assertNull(engine().getLastSpokenText());
        assertEquals("window.__smTtsEv&&window.__smTtsEv('error','u1')", lastEvent());
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(tts.ready());
    }

    @Test
    public void voicesListsOnlyInstalledOnes() {
        ShadowTextToSpeech.addVoice(voice("en-gb-x \"a\"", Locale.UK));
        ShadowTextToSpeech.addVoice(voice("de-de-x-b", Locale.GERMANY, TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
        launch();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The not-installed voice is left out, and quotes inside a name are escaped in the JSON.
        assertEquals("[{\"name\":\"en-gb-x \\\"a\\\"\",\"lang\":\"en-GB\",\"local\":true}]", tts.voices());
    }

    @Test
    public void speakPicksNamedVoiceClampsAndCuts() {
        Voice named = voice("en-gb-x-a", Locale.UK);
        ShadowTextToSpeech.addVoice(named);
        launch();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String text = String.join("", Collections.nCopies(4000, "z"));
        // The named voice wins over the language, and the 4000-character text is cut to 3900.
        // Volume 2 is capped at 1, and the engine keeps rate and pitch in hundredths, so 400 and
        // 10 mean rate 10 became 4 and pitch 0 became 0.1.
        tts.speak("u2", text, "en-gb-x-a", "fr-FR", 10f, 0f, 2f);
        assertEquals(named, engine().getCurrentVoice());
        assertEquals(3900, engine().getLastSpokenText().length());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);
        android.os.Bundle p = ReflectionHelpers.getField(tts.tts, "mParams");
        assertEquals(400, p.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(10, p.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void eventIdsAreStrippedBeforeTheyReachThePage() {
        launch();
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine().getUtteranceProgressListener().onError("a');alert(1)//", TextToSpeech.ERROR_SYNTHESIS);
        // The quote, brackets, semicolon and slashes are removed from the id, so a');alert(1)//
        // arrives as aalert1 and cannot leave the quoted argument.
        assertEquals("window.__smTtsEv&&window.__smTtsEv('error','aalert1')", lastEvent());
    }
}
