/*
 * Hosts the game in a full-screen WebView, keeps navigation on the game's own hosts, and hands
 * every other link to an outside app. GET requests for /assets/ are answered from a copy packed in
 * the APK, both for the page and for its service worker, but only when the packed hash agrees with
 * the site's manifest. A background thread fills the shared static maps packed and live and then
 * releases liveReady, which request threads wait on for up to five seconds. The activity also
 * handles microphone permission, file picking, back navigation and saved state, opens the old host
 * once when its storage still exists, and wires a Voice speech bridge into the page.
 */
package com.evdalin.somnumatrix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main extends Activity {

    /**
     * HOME is loaded by openHome and by the offline page's retry link; SITE is both the origin the
     * manifest is fetched from and the base URL of the offline page.
     */
    static final String HOME = "https://dreamsite.example/?play";
    static final String SITE = "https://dreamsite.example";
    /**
     * OLD_SITE is opened at most once, by openHome; OLD_HOST is also accepted by fromApp, so pack
     * serving works on either host.
     */
    static final String OLD_SITE = "https://play.moonstudio.example";
    static final String OLD_HOST = "play.moonstudio.example";
    /**
     * Appended to the default user agent in onCreate.
     */
    static final String UA_TAG = " SomnuMatrixApp/5.0";

    // Game assets packed into the APK (assets/site/). They are served only
    // when their hash matches the live manifest, if one is known.
    static AssetManager am;
    /**
     * Set once by the manifest thread and null before that. If the packed manifest can't be read
     * it becomes an empty map, and then every asset request goes to the network.
     */
    static Map<String, String> packed;            // path -> hash, what the packed copy holds
    /**
     * Stays null when neither the network nor the saved copy yields a manifest. It is written on
     * the manifest thread and read on WebView request threads.
     */
    static volatile Map<String, String> live;     // path -> hash, from the site's manifest
    /**
     * Counted down exactly once, after packed is set and live has been tried. Later awaits return
     * at once because the count never rises again.
     */
    static final CountDownLatch liveReady = new CountDownLatch(1);

    WebView web;
    Voice voice;
    PermissionRequest waiting;
    ValueCallback<Uri[]> pick;
    /**
     * offlineShown keeps error callbacks from stacking offline pages; opened ensures only one of
     * openHome's paths loads a page.
     */
    boolean offlineShown, opened;

    /**
     * Returns true only when the reported installer package is com.android.vending. API 30+ asks
     * getInstallSourceInfo and older releases ask getInstallerPackageName; any exception gives
     * false.
     */
    boolean fromPlay() {
        try {
            String inst = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                : getPackageManager().getInstallerPackageName(getPackageName());
            return "com.android.vending".equals(inst);
        } catch (Exception e) { return false; }
    }

    // Only local test hosts and the game's own domains stay in the WebView;
    // anything else is handed to the real browser.
    static boolean ours(Uri u) {
        if (u == null) return false;
        String host = u.getHost();
        if ("http".equals(u.getScheme()) && ("localhost".equals(host) || "10.0.2.2".equals(host))) return true;
        return "https".equals(u.getScheme()) && host != null && (
            host.equals("dreamsite.example") || host.equals("www.dreamsite.example") ||
            host.equals("play.moonstudio.example") || host.equals("moonstudio.example") ||
            host.equals("www.moonstudio.example"));
    }

    // path -> hash out of an asset manifest document.
    static Map<String, String> readManifest(String json) {
        Map<String, String> out = new HashMap<>();
        if (json == null) return out;
        // Finds every "string": "hex" pair anywhere in the text, whatever the nesting, and accepts
        // only 6 to 40 lowercase hex digits as the value. For example, "assets\/a.png":"3f9c2e"
        // becomes assets/a.png -> 3f9c2e, and keys whose values are objects or other strings are
        // skipped. When a key repeats, the last pair wins.
        Matcher mt = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"([0-9a-f]{6,40})\"").matcher(json);
        while (mt.find())
            out.put(mt.group(1).replace("\\/", "/").replace("\\\"", "\""), mt.group(2));
        return out;
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        // Reads until read returns 0 or -1, then closes the stream itself, so callers never close
        // it.
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        in.close();
        return o.toString("UTF-8");
    }

    // Open the asset pack now and revalidate the manifest in the background,
    // falling back to the last saved copy when the site can't be reached.
    void openPack() {
        // The static am doubles as a started flag, so only the first activity in a process starts
        // the thread and recreated activities reuse its results.
        if (am != null) return;
        am = getApplicationContext().getAssets();
        final File keep = new File(getFilesDir(), "live-manifest.json");
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread because it does asset and network I/O.
                try { packed = readManifest(readAll(am.open("site/assets-manifest.json"))); }
                catch (Exception e) { packed = new HashMap<>(); }
                String doc = null;
                try {
                    HttpURLConnection c = (HttpURLConnection)
                        new URL(SITE + "/assets-manifest.json?app=" + System.currentTimeMillis()).openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(10000);
                    c.setUseCaches(false);
                    if (c.getResponseCode() == 200) doc = readAll(c.getInputStream());
                    c.disconnect();
                    // Only a body containing a "files" key is treated as a manifest and saved over
                    // live-manifest.json. A non-200 reply or any other body is dropped, so it
                    // never replaces a good saved copy.
                    if (doc != null && doc.indexOf("\"files\"") >= 0) {
                        FileOutputStream o = new FileOutputStream(keep);
                        o.write(doc.getBytes("UTF-8"));
                        o.close();
                    } else doc = null;
                } catch (Exception e) { doc = null; }
                // Falls back to the last saved manifest; if there is none, live stays null and
                // fromApp trusts the pack.
                if (doc == null) try { doc = readAll(new FileInputStream(keep)); } catch (Exception e) {}
                if (doc != null) live = readManifest(doc);
                // Reached on every path, including total failure, so waiters in fromApp are
                // released as soon as the outcome is known.
                liveReady.countDown();
            }
        }, "somnu-manifest").start();
    }

    static String mime(String p) {
        // Takes the text after the last dot, lower-cased. A path with no dot uses the whole path
        // as the extension, which normally ends in application/octet-stream.
        String e = p.substring(p.lastIndexOf('.') + 1).toLowerCase();
        if (e.equals("js") || e.equals("mjs")) return "text/javascript";
        if (e.equals("json")) return "application/json";
        if (e.equals("png")) return "image/png";
        if (e.equals("jpg") || e.equals("jpeg")) return "image/jpeg";
        if (e.equals("webp")) return "image/webp";
        if (e.equals("gif")) return "image/gif";
        if (e.equals("svg")) return "image/svg+xml";
        if (e.equals("ktx2")) return "image/ktx2";
        if (e.equals("glb")) return "model/gltf-binary";
        if (e.equals("gltf")) return "model/gltf+json";
        if (e.equals("mp3")) return "audio/mpeg";
        if (e.equals("ogg") || e.equals("oga")) return "audio/ogg";
        if (e.equals("wav")) return "audio/wav";
        if (e.equals("m4a")) return "audio/mp4";
        if (e.equals("mp4")) return "video/mp4";
        if (e.equals("webm")) return "video/webm";
        if (e.equals("css")) return "text/css";
        if (e.equals("html") || e.equals("htm")) return "text/html";
        if (e.equals("txt")) return "text/plain";
        if (e.equals("wasm")) return "application/wasm";
        if (e.equals("gz")) return "application/gzip";
        if (e.equals("woff2")) return "font/woff2";
        if (e.equals("woff")) return "font/woff";
        if (e.equals("ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    // Serves GET requests for /assets/ from the pack. Range requests and
    // files not in the pack go to the network.
    static WebResourceResponse fromApp(WebResourceRequest req) {
        try {
            // Returning null lets the WebView load from the network; every early exit below and
            // any exception do that.
            if (am == null || req == null || !"GET".equalsIgnoreCase(req.getMethod())) return null;
            Uri u = req.getUrl();
            // Only https on the main host and OLD_HOST is intercepted, even though ours accepts
            // more hosts.
            if (!"https".equals(u.getScheme()) || (!"dreamsite.example".equals(u.getHost()) && !OLD_HOST.equals(u.getHost()))) return null;
            String p = u.getPath();
            if (p == null || !p.startsWith("/assets/")) return null;
            Map<String, String> hdr = req.getRequestHeaders();
            // A Range header in any letter case sends the request to the network, because this
            // method always returns the whole file with status 200.
            if (hdr != null) for (String k : hdr.keySet())
                if ("range".equalsIgnoreCase(k)) return null;

            // Drops the leading slash so the path matches the manifest keys; for example,
            // /assets/x.png becomes assets/x.png.
            String path = p.substring(1);
            // Runs on a WebView request thread. After five seconds it goes on with whatever is
            // set; if packed is still null, the request goes to the network.
            liveReady.await(5, TimeUnit.SECONDS);
            if (packed == null) return null;
            String pinned = packed.get(path);
            if (pinned == null) return null;
            // A known live manifest must agree with the packed hash; without
            // one the packed copy is used.
            if (live != null && !pinned.equals(live.get(path))) return null;

            // The asset is read from site/ plus the same path. A listed file missing from the APK
            // throws and falls through to the network.
            InputStream in = am.open("site/" + path, AssetManager.ACCESS_STREAMING);
            Map<String, String> h = new HashMap<>();
            // The wildcard CORS header lets other origins read the response, no-cache requires
            // revalidation before any reuse, and x-somnu-from marks responses that came from the
            // pack.
            h.put("Access-Control-Allow-Origin", "*");
            h.put("Cache-Control", "no-cache");
            h.put("x-somnu-from", "app");
            String mt = mime(path);
            return new WebResourceResponse(mt, (mt.startsWith("text/") || mt.endsWith("json")) ? "utf-8" : null, 200, "OK", h, in);
        } catch (Exception e) { return null; }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        Window w = getWindow();
        // Keeps the screen on while playing and forces hardware acceleration for the window.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                   WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // On API 30+ the content draws under the system bars and into cutouts on every edge; API
        // 28-29 allows only short-edge cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            w.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            w.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Called before the WebView exists, so the manifest fetch overlaps WebView startup and is
        // already running when the first asset request arrives.
        openPack();

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(5, 4, 10));
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Removes the "; wv" WebView marker from the default agent, then adds UA_TAG and, for
        // store installs, " GooglePlay".
        s.setUserAgentString(s.getUserAgentString().replace("; wv)", ")") + UA_TAG +
                             (fromPlay() ? " GooglePlay" : ""));

        // Native text-to-speech bridge, exposed to the page as SomnuTTS.
        voice = new Voice(this, web);
        // The speech engine in Voice starts asynchronously, so the page can't speak until Voice
        // reports ready.
        web.addJavascriptInterface(voice, "SomnuTTS");

        // Service worker fetches are offered the pack too.
        try {
            // Service worker fetches don't pass through the WebViewClient, so the same fromApp
            // filter is installed here. If this setup throws, service worker requests simply use
            // the network.
            ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new ServiceWorkerClient() {
                    public WebResourceResponse shouldInterceptRequest(WebResourceRequest req) {
                        return fromApp(req);
                    }
                });
        } catch (Exception e) {}

        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning false lets the WebView load the URL; returning true cancels it here.
                if (ours(u)) return false;
                // Anything else opens in the real browser.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (Exception ignored) {}
                return true;
            }
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return fromApp(req);
            }
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Only main-frame failures count, so failed subresources never replace the page;
                // offlineShown stops a burst of errors from loading the offline page repeatedly.
                if (req.isForMainFrame() && !offlineShown) {
                    offlineShown = true;
                    showOffline();
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            public void onPermissionRequest(final PermissionRequest req) {
                // The handling is moved to the UI thread, where requestPermissions runs and
                // waiting is read back in onRequestPermissionsResult.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Requests from origins outside ours are denied outright.
                        if (!ours(req.getOrigin())) { req.deny(); return; }
                        // Only RECORD_AUDIO is checked, whatever resources the page asked for;
                        // once it is held, every requested resource is granted.
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    != PackageManager.PERMISSION_GRANTED) {
                            waiting = req;
                            // Request code 7 is matched in onRequestPermissionsResult.
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 7);
                        } else {
                            req.grant(req.getResources());
                        }
                    }
                });
            }
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams p) {
                // A chooser still pending is answered with null first, so its callback isn't left
                // unanswered when a new one replaces it.
                if (pick != null) pick.onReceiveValue(null);
                pick = cb;
                try {
                    // Request code 8 is matched in onActivityResult. If no picker app can start,
                    // the callback is dropped and false tells the WebView that no chooser opened.
                    startActivityForResult(p.createIntent(), 8);
                } catch (Exception e) { pick = null; return false; }
                return true;
            }
        });

        setContentView(web);
        hideBars();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ back gestures arrive here; older releases use onBackPressed. Both call
            // goBack.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                new OnBackInvokedCallback() { public void onBackInvoked() { goBack(); } });
        }

        // After a configuration change or process recreation, the saved WebView state is restored
        // instead of reloading the page.
        if (saved != null) {
            // Restore the page after recreation instead of reloading it.
            web.restoreState(saved);
        } else {
            openHome();
        }
    }

    void openHome() {
        // Until the move is recorded: if the WebView still holds storage for
        // the old host, open the game there once; otherwise open the home page.
        final SharedPreferences pr = getSharedPreferences("somnu", MODE_PRIVATE);
        // Once the flag is set, every later launch goes straight to HOME.
        if (pr.getBoolean("movedHome", false)) { web.loadUrl(HOME); return; }

        // Serves as both the error fallback and the timeout. The opened check makes it do nothing
        // once any path has loaded a page, and the web check once onDestroy has released the view.
        final Runnable plain = new Runnable() {
            public void run() {
                if (opened || web == null) return;
                opened = true;
                pr.edit().putBoolean("movedHome", true).apply();
                web.loadUrl(HOME);
            }
        };
        try {
            // The callback's keys are origin strings, and a substring test is enough to spot
            // OLD_HOST among them.
            WebStorage.getInstance().getOrigins(new ValueCallback<Map>() {
                public void onReceiveValue(Map origins) {
                    boolean old = false;
                    if (origins != null)
                        for (Object o : origins.keySet())
                            if (String.valueOf(o).indexOf(OLD_HOST) >= 0) old = true;
                    // With no old-host storage, after the timeout has already fired or after
                    // onDestroy, the plain path runs and, because of opened or web, loads nothing
                    // a second time.
                    if (!old || opened || web == null) { plain.run(); return; }
                    opened = true;
                    // The flag is saved before loading, so the old host is used on this launch
                    // only.
                    pr.edit().putBoolean("movedHome", true).apply();
                    web.loadUrl(OLD_SITE + "/?play");
                }
            });
        } catch (Exception e) { plain.run(); return; }
        // If the storage query never answers, don't hold the player on a blank page.
        web.postDelayed(plain, 2500);
    }

    void showOffline() {
        // Fixed markup whose only link is HOME, so Try again goes through shouldOverrideUrlLoading
        // and stays in the WebView.
        String msg = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
            "</head><body style='margin:0;background:#05040a;color:#e8e0ff;" +
            "font:18px sans-serif;display:flex;align-items:center;justify-content:center;" +
            "height:100vh;text-align:center'><div><p style='font-size:24px'>Somnivael</p>" +
            "<p>No connection to the dream right now.</p>" +
            "<p><a href='" + HOME + "' style='color:#05040a;background:#b9a4ff;" +
            "padding:12px 22px;border-radius:8px;text-decoration:none'>Try again</a>" +
            "</p></div></body></html>";
        // The base URL gives the offline page the game's origin.
        web.loadDataWithBaseURL(SITE + "/offline", msg, "text/html", "utf-8", null);
        // Re-arm once this page settles, so a fresh failure shows a fresh page.
        web.postDelayed(new Runnable() { public void run() { offlineShown = false; } }, 1500);
    }

    void goBack() {
        // Walks back through the WebView history and closes the activity only when there is none.
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    void hideBars() {
        // On API 30+ the insets controller hides the bars and lets a swipe show them briefly;
        // older releases use sticky immersive flags on the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Bars can reappear after dialogs or swipes, so they are hidden again whenever focus
        // returns.
        if (has) hideBars();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Ignores other request codes and any result that arrives when no page request is waiting.
        if (code != 7 || waiting == null) return;
        // An empty result array, as after an interrupted dialog, counts as a denial.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            waiting.grant(waiting.getResources());
        else
            waiting.deny();
        waiting = null;
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code == 8 && pick != null) {
            // parseResult turns a cancelled pick into null, so the page sees no files.
            pick.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            pick = null;
        } else {
            super.onActivityResult(code, result, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView's history goes into the same bundle that onCreate passes to restoreState.
        if (web != null) web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speech stops whenever the activity leaves the foreground, and the WebView is paused too.
        if (voice != null) voice.stop();
        if (web != null) web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) { web.onResume(); hideBars(); }
    }

    @Override
    public void onBackPressed() { goBack(); }

    @Override
    protected void onDestroy() {
        // Both fields are nulled after release, so later lifecycle calls skip them.
        if (voice != null) { voice.close(); voice = null; }
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
