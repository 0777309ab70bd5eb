/*
 * Hosts the Capacitor web app in a WebView, registers a native plugin, fixes text zoom and exposes
 * a JavaScript object named GameAppFullscreen whose calls move to the UI thread to hide or restore
 * the system bars. On creation it reads the installed WebView package's version name and parses
 * its leading number. If that number is known and below the minimum, it replaces the page with a
 * static notice and a dialog that opens the store page or closes the activity. The first
 * fullscreen enter saves the bar flags and colours, focus and configuration changes reapply the
 * hidden bars, and exit restores the saved values once.
 */
package uk.jalvilin.gameapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Versions whose parsed major number is below this are blocked; an unparsable version gives -1
     * and is never blocked.
     */
    private static final int MIN_SUPPORTED_CHROMIUM_MAJOR = 111;

    /**
     * Snapshot taken on the first enter and written back by exit; it means nothing while
     * videoFullscreenActive is false.
     */
    private int originalSystemUiVisibility = 0;
    private int originalNavigationBarColor = Color.BLACK;
    private int originalStatusBarColor = Color.BLACK;
    /**
     * Guards the snapshot so repeated enter calls don't overwrite the originals with
     * already-hidden values, and makes exit a no-op outside fullscreen.
     */
    private boolean videoFullscreenActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate, so it is in place when the bridge is built there.
        registerPlugin(GameArchivePlugin.class);

        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();
        // Pins text zoom at 100 percent so the system font-size setting doesn't rescale the page.
        webView.getSettings().setTextZoom(100);
        // Page scripts reach this as window.GameAppFullscreen; its methods run on a WebView
        // background thread, hence the hop to the UI thread inside.
        webView.addJavascriptInterface(new VideoFullscreenBridge(), "GameAppFullscreen");

        WebViewVersion version = getCurrentWebViewVersion();
        // For example, "110.0.5481.65" gives 110 and is blocked, "111.0" gives 111 and passes, and
        // -1 from a missing name passes.
        if (version.major > 0 && version.major < MIN_SUPPORTED_CHROMIUM_MAJOR) {
            blockUnsupportedWebView(webView, version);
        }
    }

    // ─── WebView 版本检测 ─────────────────────────────────────────────────

    private WebViewVersion getCurrentWebViewVersion() {
        // When this is null the version is unknown and the package name falls back to the standard
        // system WebView package, which is used only for the store link.
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(this);
        String versionName = packageInfo != null ? packageInfo.versionName : null;
        String packageName = packageInfo != null ? packageInfo.packageName : "com.google.android.webview";
        return new WebViewVersion(packageName, versionName, parseMajorVersion(versionName));
    }

    /**
     * Takes the text before the first dot, or the whole string if it has no dot, so
     * "120.0.6099.43" gives 120; null, empty or non-numeric text such as "dev.1" returns -1.
     */
    private int parseMajorVersion(String versionName) {
        if (versionName == null || versionName.length() == 0) return -1;
        int dotIndex = versionName.indexOf('.');
        String majorText = dotIndex >= 0 ? versionName.substring(0, dotIndex) : versionName;
        try {
            return Integer.parseInt(majorText);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private void blockUnsupportedWebView(WebView webView, WebViewVersion version) {
        // Stops whatever the bridge started loading before the notice page is swapped in.
        webView.stopLoading();
        String html = buildUnsupportedWebViewHtml(version);
        // A null base URL loads the inline HTML with no origin for relative links.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // Non-cancelable, so back or outside taps can't dismiss it; both buttons end in finish().
        new AlertDialog.Builder(this)
            .setTitle("WebView 版本过低")
            .setMessage(
                "当前 WebView：" + version.displayName()
                    + "\n最低要求：Chromium/WebView " + MIN_SUPPORTED_CHROMIUM_MAJOR + "+"
                    + "\n\n请更新 Android System WebView 或 Chrome 后重新打开应用。"
            )
            .setCancelable(false)
            .setPositiveButton("去更新", (dialog, which) -> {
                // The store intent is started before finishing, so the update page is launched
                // from this still-live activity.
                openWebViewUpdatePage(version.packageName);
                finish();
            })
            .setNegativeButton("退出应用", (dialog, which) -> finish())
            .show();
    }

    /**
     * The version text is escaped because it is embedded in markup; the minimum is an int constant
     * and needs no escaping.
     */
    private String buildUnsupportedWebViewHtml(WebViewVersion version) {
        return "<!doctype html>"
            + "<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<style>"
            + "body{margin:0;background:#f7f8fb;color:#111827;font-family:-apple-system,BlinkMacSystemFont,Segoe UI,sans-serif}"
            + ".wrap{box-sizing:border-box;min-height:100vh;padding:48px 24px}"
            + ".card{max-width:420px;margin:0 auto;padding:24px;border:1px solid #e5e7eb;border-radius:18px;background:#fff;box-shadow:0 18px 45px rgba(15,23,42,.08)}"
            + "h1{margin:0;font-size:20px;line-height:1.35}"
            + ".text{margin-top:12px;font-size:14px;line-height:1.75;color:#4b5563}"
            + ".meta{margin-top:18px;padding:12px;border-radius:12px;background:#f3f4f6;font-size:13px;line-height:1.7;color:#374151}"
            + "</style></head><body><div class=\"wrap\"><div class=\"card\">"
            + "<h1>当前 WebView 版本过低</h1>"
            + "<div class=\"text\">为了保证页面样式和功能正常运行，请更新 Android System WebView 或 Chrome 后重新打开应用。</div>"
            + "<div class=\"meta\">当前 WebView：" + escapeHtml(version.displayName()) + "<br>最低要求：Chromium/WebView " + MIN_SUPPORTED_CHROMIUM_MAJOR + "+</div>"
            + "</div></div></body></html>";
    }

    /**
     * Tries the market scheme first and uses the web store URL only when no app handles it.
     */
    private void openWebViewUpdatePage(String packageName) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
            return;
        } catch (ActivityNotFoundException ignored) {
            // Fall back to the browser Play Store URL.
        }

        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        startActivity(webIntent);
    }

    /**
     * The ampersand must be replaced first, or the entities from the later replacements would
     * become &amp;lt; and similar.
     */
    private String escapeHtml(String value) {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    // ─── 视频全屏 ─────────────────────────────────────────────────────────

    private void enterVideoFullscreen() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        // Snapshot only on the first call; otherwise a second enter would save the hidden state
        // and exit would restore that.
        if (!videoFullscreenActive) {
            originalSystemUiVisibility = decorView.getSystemUiVisibility();
            originalNavigationBarColor = window.getNavigationBarColor();
            originalStatusBarColor = window.getStatusBarColor();
            videoFullscreenActive = true;
        }

        applyVideoFullscreenSystemUi();
    }

    private void applyVideoFullscreenSystemUi() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        // Both the compat insets controller and the legacy flags below are set so the bars hide
        // across API levels; a swipe shows them briefly without leaving fullscreen.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());

        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        // The divider colour setter exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(Color.BLACK);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || !videoFullscreenActive) return;
        // Posted so it runs after the focus change completes; regaining focus while fullscreen
        // re-hides bars that may have reappeared.
        getWindow().getDecorView().post(this::applyVideoFullscreenSystemUi);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!videoFullscreenActive) return;
        // When the activity handles a configuration change itself it keeps running, so the
        // hidden-bar state is reapplied after the new layout.
        getWindow().getDecorView().post(this::applyVideoFullscreenSystemUi);
    }

    private void exitVideoFullscreen() {
        if (!videoFullscreenActive) return;

        Window window = getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.show(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT);
        // Restores the exact values saved on enter, then clears the flag so the next enter takes a
        // new snapshot.
        window.getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
        window.setNavigationBarColor(originalNavigationBarColor);
        window.setStatusBarColor(originalStatusBarColor);
        videoFullscreenActive = false;
    }

    /**
     * major is -1 when the version name is missing or unparsable.
     */
    private static class WebViewVersion {
        final String packageName;
        final String versionName;
        final int major;

        WebViewVersion(String packageName, String versionName, int major) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.major = major;
        }

        String displayName() {
            // Falls back to a fixed label when the name is null or empty, so the dialog and page
            // always show some text.
            return versionName != null && versionName.length() > 0 ? versionName : "未知";
        }
    }

    /**
     * Each method only schedules the matching activity method on the UI thread and returns at
     * once, because window changes must run there.
     */
    private class VideoFullscreenBridge {
        @JavascriptInterface
        public void enterVideoFullscreen() {
            runOnUiThread(MainActivity.this::enterVideoFullscreen);
        }

        @JavascriptInterface
        public void exitVideoFullscreen() {
            runOnUiThread(MainActivity.this::exitVideoFullscreen);
        }
    }
}
