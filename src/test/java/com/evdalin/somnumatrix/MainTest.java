/*
 * Drives the Main activity under Robolectric and checks what it sets up and how it reacts. This
 * covers the window and theme, the user-agent suffix, and which start page loads depending on
 * stored origins. It also covers which links stay in the WebView, requests answered from assets
 * packed in the APK, the offline page, microphone and file-picker requests, back navigation,
 * recreation and teardown. Each test builds the activity through launch() and inspects it through
 * Robolectric shadows, using later() to run work Main posts with a delay. The three nested shadows
 * hand results or captured clients to tests through static fields, which reset() clears after each
 * test along with Main.live.
 */
package com.evdalin.somnumatrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebStorage;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    // Stand-ins for the WebView provider's parts that Robolectric leaves out.
    @Implements(WebStorage.class)
    public static class Storage extends ShadowWebStorage {
        /**
         * Origins the fake getOrigins reports; while null the callback is never invoked, so Main
         * sees no answer at all rather than an empty map.
         */
        static Map<String, Long> origins;
        @Implementation
        protected void getOrigins(ValueCallback<Map> cb) { if (origins != null) cb.onReceiveValue(origins); }
    }

    @Implements(ServiceWorkerController.class)
    public static class Workers {
        /**
         * Holds the client Main registers, so a test can call its shouldInterceptRequest directly;
         * the settings object handed out here is null.
         */
        static ServiceWorkerClient client;
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
            };
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Picked {
        @Implementation
        protected static Uri[] parseResult(int result, Intent data) {
            // An OK result with data yields a one-element array holding its URI; any other result,
            // including a cancel with no data, yields null, which the cancel step of the picker
            // test relies on.
            return result == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * Builds Main from the package's real launch intent and runs it through create, start and
     * resume via setup(), so the activity is in the state a user sees after opening the app.
     */
    static ActivityController<Main> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Main.class, i).setup();
    }

    static ShadowWebView web(Main m) { return shadowOf(m.web); }

    /**
     * Advances the main looper by the given time so delayed posts due within it run, e.g. the 2.5
     * s fallback to HOME or the 1.5 s window of the offline page.
     */
    static void later(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    /**
     * Always reports a main-frame, non-redirect, gesture-free request, so only method, URL and
     * headers vary between cases; several tests pass null headers.
     */
    static WebResourceRequest get(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * A plain GET with no headers through the WebView client's interception hook; a null result
     * means the request is left to the network.
     */
    static WebResourceResponse fetch(Main m, String url) {
        return web(m).getWebViewClient().shouldInterceptRequest(m.web, get("GET", url, Collections.emptyMap()));
    }

    /**
     * Static fields outlive a test in the same JVM, so the shadow's origins and Main's live
     * manifest are cleared to keep one test's setup from leaking into the next.
     */
    @After
    public void reset() { Storage.origins = null; Main.live = null; }

    @Test
    public void startOpensFullScreenGameWithOwnUserAgent() {
        Main m = launch().get();
        assertEquals("Somnivael", m.getTitle().toString());
        assertTrue(m.getPackageManager().getApplicationIcon(m.getApplicationInfo()) instanceof android.graphics.drawable.AdaptiveIconDrawable);
        android.util.TypedValue bg = new android.util.TypedValue();
        m.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, true);
        assertEquals(0xff05040a, bg.data);
        assertSame(m.web, ((android.view.ViewGroup) m.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                     m.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(m.web.getSettings().getUserAgentString().endsWith(" SomnuMatrixApp/5.0"));
        assertNotNull(web(m).getJavascriptInterface("SomnuTTS"));
        // The storage query never answers here, so HOME opens after 2.5 s.
        assertNull(web(m).getLastLoadedUrl());
        later(2500);
        assertEquals(Main.HOME, web(m).getLastLoadedUrl());
        // Loading HOME this way also records movedHome in the somnu preferences.
        assertTrue(m.getSharedPreferences("somnu", 0).getBoolean("movedHome", false));
    }

    @Test
    public void storeInstallTagsUserAgent() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the app as installed by the store's installer package, which makes Main append one
        // more token after the app tag.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        Main m = launch().get();
        assertTrue(m.web.getSettings().getUserAgentString().endsWith(" SomnuMatrixApp/5.0 GooglePlay"));
    }

    @Test
    @Config(shadows = Storage.class)
    public void oldHostStorageOpensOldSiteOnceThenHome() {
        // A stored origin for the old host makes Main open the old site with ?play at once. The
        // 2.5 s timer must not replace it, and a second launch goes straight to HOME, so the
        // old-site visit happens once.
        Storage.origins = Collections.singletonMap("https://" + Main.OLD_HOST, 1L);
        Main m = launch().get();
        assertEquals(Main.OLD_SITE + "/?play", web(m).getLastLoadedUrl());
        later(2500);
        assertEquals(Main.OLD_SITE + "/?play", web(m).getLastLoadedUrl());
        assertEquals(Main.HOME, web(launch().get()).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = Storage.class)
    public void noOldHostStorageOpensHomeAtOnce() {
        // An origin list without the old host answers the query at once, so HOME loads without
        // waiting for the 2.5 s fallback.
        Storage.origins = Collections.singletonMap("https://other.example", 1L);
        assertEquals(Main.HOME, web(launch().get()).getLastLoadedUrl());
    }

    @Test
    public void gameLinksStayAndOthersOpenOutside() {
        Main m = launch().get();
        WebViewClient c = web(m).getWebViewClient();
        // false keeps the navigation inside the WebView and starts nothing; true means Main took
        // it over by firing an ACTION_VIEW intent for the same URL.
        assertFalse(c.shouldOverrideUrlLoading(m.web, get("GET", "https://play.moonstudio.example/x", null)));
        assertNull(shadowOf(m).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(m.web, get("GET", "https://elsewhere.example/", null)));
        Intent out = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://elsewhere.example/", out.getDataString());
    }

    @Test
    public void oursAcceptsOnlyGameHostsAndLocalHttp() {
        // Only https on the game hosts (bare or www) and http on localhost pass; plain http to a
        // game host, a look-alike suffix and null are all rejected.
        assertTrue(Main.ours(Uri.parse("https://www.dreamsite.example/a")));
        assertTrue(Main.ours(Uri.parse("http://localhost:8080/")));
        assertFalse(Main.ours(Uri.parse("http://dreamsite.example/")));
        assertFalse(Main.ours(Uri.parse("https://dreamsite.example.evil/")));
        assertFalse(Main.ours(null));
    }

    @Test
    public void packedAssetIsServedFromTheApk() throws Exception {
        Main m = launch().get();
        // A GET for a packed path is answered from the assets under site/ byte for byte, with
        // status 200, image/png for this file and the x-somnu-from: app marker; the other game
        // host gets the same pack.
        WebResourceResponse r = fetch(m, "https://dreamsite.example/assets/moon.png");
        assertEquals(200, r.getStatusCode());
        assertEquals("image/png", r.getMimeType());
        assertEquals("app", r.getResponseHeaders().get("x-somnu-from"));
        assertEquals(Main.readAll(m.getAssets().open("site/assets/moon.png")), Main.readAll(r.getData()));
        assertNotNull(fetch(m, "https://play.moonstudio.example/assets/moon.png"));
    }

    @Test
    public void otherRequestsGoToTheNetwork() {
        Main m = launch().get();
        WebViewClient c = web(m).getWebViewClient();
        String moon = "https://dreamsite.example/assets/moon.png";
        // Each of these falls through to the network: a POST, a Range header given in capitals,
        // the www host, a path outside assets/, and a file the APK does not hold.
        assertNull(c.shouldInterceptRequest(m.web, get("POST", moon, null)));
        assertNull(c.shouldInterceptRequest(m.web, get("GET", moon, Collections.singletonMap("RANGE", "bytes=0-1"))));
        assertNull(fetch(m, "https://www.dreamsite.example/assets/moon.png"));
        assertNull(fetch(m, "https://dreamsite.example/moon.png"));
        assertNull(fetch(m, "https://dreamsite.example/assets/sun.png"));
        // Once Main.live holds an entry for this path with this value, the packed copy is no
        // longer served.
        Main.live = Collections.singletonMap("assets/moon.png", "0000000000000000");
        assertNull(fetch(m, moon));
    }

    @Test
    public void savedLiveManifestIsUsedWhenTheSiteIsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes a saved manifest into the files dir before launch, and Main.am is cleared before
        // Main is built.
        try (FileOutputStream o = new FileOutputStream(new File(app.getFilesDir(), "live-manifest.json"))) {
            o.write("{\"files\":{\"assets/moon.png\":\"abcdef\"}}".getBytes("UTF-8"));
        }
        Main.am = null;
        Main m = launch().get();
        // Main reads the manifest on a thread named somnu-manifest; joining it makes Main.live
        // visible before the asserts run.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("somnu-manifest")) t.join();
        assertEquals("abcdef", Main.live.get("assets/moon.png"));
        // The saved entry then keeps the pack from serving this path, just as a live entry does.
        assertNull(fetch(m, "https://dreamsite.example/assets/moon.png"));
    }

    @Test
    public void readManifestTakesHexPairsOnly() {
        // Only the lowercase, even-length hex value is kept; the uppercase one and the
        // three-character one are dropped, and the JSON-escaped slash in the key is unescaped.
        // Null input gives an empty map.
        Map<String, String> f = Main.readManifest("{\"files\":{\"assets\\/a.png\":\"3f9c2e\",\"b\":\"3F9C2E\",\"c\":\"abc\"}}");
        assertEquals(Collections.singletonMap("assets/a.png", "3f9c2e"), f);
        assertTrue(Main.readManifest(null).isEmpty());
    }

    @Test
    @Config(shadows = Workers.class)
    public void serviceWorkerFetchesGetThePack() {
        // launch() makes Main register its service-worker client, which the Workers shadow keeps.
        // Worker fetches of packed assets get the same answer as page requests, while the site
        // root is left to the network.
        launch();
        WebResourceResponse r = Workers.client.shouldInterceptRequest(
            get("GET", "https://dreamsite.example/assets/moon.png", null));
        assertEquals(200, r.getStatusCode());
        assertEquals("app", r.getResponseHeaders().get("x-somnu-from"));
        assertNull(Workers.client.shouldInterceptRequest(get("GET", "https://dreamsite.example/", null)));
    }

    @Test
    public void failedMainFrameShowsOfflinePageOncePerBurst() {
        Main m = launch().get();
        WebViewClient c = web(m).getWebViewClient();
        // A main-frame error, even with a null error object, loads an inline page based at
        // SITE/offline that links back to HOME. A second error right after is ignored, and only
        // after 1.5 s does a new error load the page again.
        c.onReceivedError(m.web, get("GET", Main.HOME, null), null);
        ShadowWebView.LoadDataWithBaseURL page = web(m).getLastLoadDataWithBaseURL();
        assertEquals(Main.SITE + "/offline", page.baseUrl);
        assertTrue(page.data.contains("href='" + Main.HOME + "'"));
        c.onReceivedError(m.web, get("GET", Main.HOME, null), null);
        assertSame(page, web(m).getLastLoadDataWithBaseURL());
        later(1500);
        c.onReceivedError(m.web, get("GET", Main.HOME, null), null);
        assertNotSame(page, web(m).getLastLoadDataWithBaseURL());
    }

    /**
     * Permission request from a given origin that asks for audio capture and records what Main
     * grants or whether it denies.
     */
    static class Ask extends PermissionRequest {
        final String origin; String[] granted; boolean denied;
        Ask(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    @Test
    public void microphoneIsGrantedToGameHostsOnceHeld() {
        Main m = launch().get();
        WebChromeClient c = web(m).getWebChromeClient();
        // A foreign origin is denied outright, without asking the user.
        Ask foreign = new Ask("https://elsewhere.example");
        c.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        // A game origin triggers the runtime RECORD_AUDIO request with code 7. The pending request
        // is granted or denied when the result arrives, and an empty result counts as a refusal.
        Ask ours = new Ask(Main.SITE);
        c.onPermissionRequest(ours);
        assertEquals(7, shadowOf(m).getLastRequestedPermission().requestCode);
        m.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
                                     new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, ours.granted);

        Ask refused = new Ask(Main.SITE);
        c.onPermissionRequest(refused);
        m.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO}, new int[0]);
        assertTrue(refused.denied);

        // With the permission already held, the request is granted at once with no runtime dialog.
        shadowOf(m.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ask held = new Ask(Main.SITE);
        c.onPermissionRequest(held);
        assertNotNull(held.granted);
    }

    /**
     * Records whether the page's file callback was called and with what value.
     */
    static class Files implements ValueCallback<Uri[]> {
        Uri[] got; boolean called;
        public void onReceiveValue(Uri[] v) { got = v; called = true; }
    }

    /**
     * Chooser params whose intent is a plain ACTION_GET_CONTENT for any type; the picker test
     * hands this intent back through receiveResult.
     */
    static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }

    @Test
    @Config(shadows = Picked.class)
    public void filePickerHandsThePageTheChosenFileOrNone() {
        Main m = launch().get();
        WebChromeClient c = web(m).getWebChromeClient();
        Files replaced = new Files(), chosen = new Files(), cancelled = new Files();
        // Opening a second chooser while one is pending answers the first callback with null, so
        // that page callback never stays waiting. The picker activity is started with request code
        // 8.
        assertTrue(c.onShowFileChooser(m.web, replaced, chooser()));
        assertTrue(c.onShowFileChooser(m.web, chosen, chooser()));
        assertTrue(replaced.called);
        assertNull(replaced.got);
        ShadowActivity.IntentForResult started = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        Intent pick = started.intent;
        Uri file = Uri.parse("content://files/1");
        // The Picked shadow turns this OK result into a one-URI array for the pending callback.
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen.got);

        // A cancelled pick still calls back, with null.
        c.onShowFileChooser(m.web, cancelled, chooser());
        shadowOf(m).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.called);
        assertNull(cancelled.got);
    }

    @Test
    public void backWalksHistoryThenCloses() {
        Main m = launch().get();
        // Back steps through history while there is any, and finishes the activity only once there
        // is none.
        web(m).setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, web(m).getGoBackInvocations());
        assertFalse(m.isFinishing());
        web(m).setCanGoBack(false);
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void recreationRestoresHistoryInsteadOfHome() {
        ActivityController<Main> ctl = launch();
        // Two history entries are pushed after the first load. Recreation must restore them, so
        // the last entry stays loaded instead of HOME even after the 2.5 s delay.
        later(2500);
        web(ctl.get()).pushEntryToHistory(Main.HOME);
        web(ctl.get()).pushEntryToHistory(Main.SITE + "/?level=2");
        Main m = ctl.recreate().get();
        later(2500);
        assertEquals(Main.SITE + "/?level=2", web(m).getLastLoadedUrl());
        assertEquals(2, m.web.copyBackForwardList().getSize());
    }

    @Test
    public void lifecyclePausesResumesAndReleases() {
        ActivityController<Main> ctl = launch();
        Main m = ctl.get();
        WebView w = m.web;
        // Marks the speech engine ready before pausing. Pause stops speech and pauses the WebView,
        // and destroy shuts the engine down, destroys the WebView and clears Main.web.
        shadowOf(m.voice.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        ctl.pause();
        assertTrue(shadowOf(m.voice.tts).isStopped());
        assertTrue(shadowOf(w).wasOnPauseCalled());
        ctl.resume();
        assertTrue(shadowOf(w).wasOnResumeCalled());
        android.speech.tts.TextToSpeech tts = m.voice.tts;
        ctl.pause().stop().destroy();
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertNull(m.web);
        // Closed before the storage query's 2.5 s ran out: its pending task must find no page.
        later(2500);
    }
}
