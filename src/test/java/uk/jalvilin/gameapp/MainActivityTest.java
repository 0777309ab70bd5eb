/*
 * Starts MainActivity under Robolectric from its launcher intent, with a chosen WebView version,
 * and checks three areas: a normal start, the gate that blocks WebView versions below 111, and
 * video fullscreen driven through the page's JavaScript bridge. Every test goes through launch,
 * because the WebView version must be set before the activity is created. The gate tests read the
 * notice HTML and the dialog, click its buttons and inspect the intents that were started. The
 * fullscreen tests call the bridge by reflection, as the page would. They then compare the
 * window's system UI flags and bar colours with values the test set beforehand.
 */
package uk.jalvilin.gameapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name the tests register as the current WebView provider and expect in both store
     * links.
     */
    private static final String WEBVIEW_PACKAGE = "com.google.android.webview";
    /**
     * Decor view flags expected while a video is fullscreen; they are compared with assertEquals,
     * so one extra or missing flag fails the test.
     */
    private static final int FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private final Application application = RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher entry on a WebView package of the given version. */
    private ActivityController<MainActivity> launch(String webViewVersion) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = WEBVIEW_PACKAGE;
        webViewPackage.versionName = webViewVersion;
        // This must run before buildActivity, because the version check happens during setup;
        // changing it afterwards does not affect an activity that already exists.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent intent = application.getPackageManager().getLaunchIntentForPackage("uk.jalvilin.gameapp");
        // Fails if the manifest's launcher entry names another activity; a missing launcher entry
        // gives a null intent and a NullPointerException here.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the whole start sequence through resume, so the page, or the notice and
        // dialog, already exist when it returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static ShadowWebView webViewOf(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView());
    }

    /** Calls the bridge as the page does, through the object the WebView holds. */
    private static void callPage(MainActivity activity, String method) throws Exception {
        // Object registered under the name the page uses; if MainActivity used another name, this
        // is null and the next line throws.
        Object bridge = webViewOf(activity).getJavascriptInterface("GameAppFullscreen");
        java.lang.reflect.Method call = bridge.getClass().getMethod(method);
        // setAccessible lets invoke succeed even if the object's class is not public; the call
        // runs on the test thread, and callers check the bars with no idle in between.
        call.setAccessible(true);
        // Called with no arguments, so the bridge methods must take none; an exception they throw
        // arrives wrapped in InvocationTargetException.
        call.invoke(bridge);
    }

    private static void idle() {
        // Runs work the activity posted to the main looper rather than doing at once, such as
        // click handlers and configuration follow-ups.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromLauncher() {
        // Major version 120 is above the minimum, so the gate stays silent.
        MainActivity activity = launch("120.0.6099.230").get();
        WebView webView = activity.getBridge().getWebView();

        assertEquals("file:///android_asset/public/index.html", shadowOf(webView).getLastLoadedUrl());
        // Text zoom 100 keeps page text at the size the page sets, whatever the system font scale
        // is.
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("GameAppFullscreen"));
        assertTrue(activity.getBridge().getPlugin("GameArchive") instanceof GameArchivePlugin);
        // A supported version shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ─── WebView version gate ────────────────────────────────────────────

    @Test
    public void oldWebViewIsBlockedWithNoticeAndDialog() {
        // Major version 110 is one below the 111 minimum that the dialog message names.
        MainActivity activity = launch("110.0.5481.153").get();

        ShadowWebView.LoadDataWithBaseURL notice = webViewOf(activity).getLastLoadDataWithBaseURL();
        // The notice replaces the page through loadDataWithBaseURL with a null base URL, and it
        // shows the detected version.
        assertNull(notice.baseUrl);
        assertTrue(notice.data.contains("110.0.5481.153"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so Back or a tap outside cannot close it; only the two buttons can.
        assertFalse(shadowOf(dialog).isCancelable());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message.contains("110.0.5481.153"));
        assertTrue(message.contains("111+"));
    }

    @Test
    public void updateButtonOpensStoreAndExitButtonOpensNothing() {
        MainActivity activity = launch("110.0.5481.153").get();
        // The positive button is Update; the market link for the WebView package is the first
        // intent tried.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=" + WEBVIEW_PACKAGE),
            shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());

        // A second launch makes a new activity and dialog, and getLatestAlertDialog now returns
        // that new dialog.
        activity = launch("110.0.5481.153").get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateButtonFallsBackToWebStoreWithoutStoreApp() {
        MainActivity activity = launch("110.0.5481.153").get();
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + WEBVIEW_PACKAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(webIntent, browser);
        shadowOf(application).checkActivities(true);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(webIntent.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Exactly one intent was recorded: the web store link.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyKnownVersionsBelowMinimumAreBlocked() {
        // A bare "110" with no dots still counts as major version 110 and is blocked.
        launch("110");
        assertNotNull(ShadowDialog.getLatestDialog());

        // The minimum version, an empty string, a non-numeric name and null must all start the app
        // normally, so only versions that can be read and are too low get blocked.
        for (String version : new String[] {"111.0.5563.57", "", "beta", null}) {
            // The latest dialog is kept across launches, so it must be cleared or the previous
            // launch's dialog would be found.
            ShadowDialog.reset();
            MainActivity activity = launch(version).get();
            assertNull(version, ShadowDialog.getLatestDialog());
            assertNull(version, webViewOf(activity).getLastLoadDataWithBaseURL());
        }

        // No WebView package at all, and an intent built by Robolectric instead of the launcher
        // intent; this must also show no dialog.
        ShadowWebView.setCurrentWebViewPackage(null);
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionIsEscapedOnceInNotice() {
        MainActivity activity = launch("110.0 <b>&\"'").get();

        String html = webViewOf(activity).getLastLoadDataWithBaseURL().data;
        // Each of < > & " ' is escaped exactly once; for example & becomes &amp;.
        assertTrue(html.contains("110.0 &lt;b&gt;&amp;&quot;&#39;"));
        // Finding &amp;lt; would mean the escaped text was escaped a second time.
        assertFalse(html.contains("&amp;lt;"));
    }

    // ─── Video fullscreen ────────────────────────────────────────────────

    private static void setBars(Window window, int flags, int statusColor, int navigationColor) {
        // Gives the window known values that are not fullscreen, so a restore can be told apart
        // from defaults.
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navigationColor);
    }

    private static void assertBars(Window window, int flags, int statusColor, int navigationColor) {
        assertEquals(flags, window.getDecorView().getSystemUiVisibility());
        assertEquals(statusColor, window.getStatusBarColor());
        assertEquals(navigationColor, window.getNavigationBarColor());
    }

    @Test
    public void enterHidesBarsAndExitRestoresThem() throws Exception {
        MainActivity activity = launch("120.0.6099.230").get();
        Window window = activity.getWindow();
        setBars(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.RED, Color.BLUE);

        callPage(activity, "enterVideoFullscreen");
        // Entering fullscreen replaces the light status bar flag with the six fullscreen flags and
        // turns both bars black.
        assertBars(window, FULLSCREEN_FLAGS, Color.BLACK, Color.BLACK);

        callPage(activity, "exitVideoFullscreen");
        // Exiting restores exactly the values saved when fullscreen began.
        assertBars(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.RED, Color.BLUE);
    }

    @Test
    public void repeatedEnterKeepsFirstOriginalsAndExitAloneChangesNothing() throws Exception {
        MainActivity activity = launch("120.0.6099.230").get();
        Window window = activity.getWindow();
        setBars(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.RED, Color.BLUE);

        // Exit without enter leaves the bars alone, since nothing was saved to restore.
        callPage(activity, "exitVideoFullscreen");
        assertBars(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.RED, Color.BLUE);

        callPage(activity, "enterVideoFullscreen");
        // A second enter must keep the saved originals; if it saved again, exit would restore the
        // black fullscreen bars.
        callPage(activity, "enterVideoFullscreen");
        callPage(activity, "exitVideoFullscreen");
        assertBars(window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, Color.RED, Color.BLUE);
    }

    @Test
    public void focusAndRotationReapplyFullscreenOnlyWhileOn() throws Exception {
        ActivityController<MainActivity> controller = launch("120.0.6099.230");
        MainActivity activity = controller.get();
        Window window = activity.getWindow();
        // Copies of the current configuration that differ only in orientation, fed to
        // configurationChange.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Configuration portrait = new Configuration(landscape);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;

        // Out of fullscreen, gaining focus and rotating must leave the bars the test set.
        setBars(window, 0, Color.RED, Color.BLUE);
        controller.windowFocusChanged(true);
        controller.configurationChange(landscape);
        idle();
        assertBars(window, 0, Color.RED, Color.BLUE);

        callPage(activity, "enterVideoFullscreen");
        // Mimics the system showing the bars again; regaining focus must hide them once more.
        setBars(window, 0, Color.RED, Color.BLUE);
        controller.windowFocusChanged(true);
        idle();
        assertBars(window, FULLSCREEN_FLAGS, Color.BLACK, Color.BLACK);

        setBars(window, 0, Color.RED, Color.BLUE);
        controller.configurationChange(portrait);
        idle();
        // Robolectric recreates the activity on a configuration change that the manifest does not
        // declare, so the same instance shows the activity handles the rotation itself, and the
        // rotation reapplies fullscreen.
        assertSame(activity, controller.get());
        assertBars(window, FULLSCREEN_FLAGS, Color.BLACK, Color.BLACK);
    }
}
