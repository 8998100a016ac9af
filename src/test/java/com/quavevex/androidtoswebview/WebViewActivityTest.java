/*
 * Robolectric tests of WebViewActivity, driven as a host app would drive it. Each test has a
 * throwaway host activity call one form of StartWebViewActivity, captures the intent that call
 * starts, and builds the activity from that intent. The tests reach the WebView through the
 * window's decor view and call its WebViewClient callbacks by hand to imitate loads, errors and
 * link taps. They then read the outcome from ShadowWebView. The fallback tests sleep in real time
 * before idling the main looper, so the timeout test alone runs for over fifteen seconds.
 */
package com.quavevex.androidtoswebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * TERMS is the remote page. LOCAL is the asset page the activity loads instead when the remote
     * one errors or does not finish in time.
     */
    private static final String TERMS = "https://terms.example.test/tos.html";
    private static final String LOCAL = "file:///android_asset/tos.html";

    /** Starts the activity from a host activity through the given form, as a host app does. */
    private interface Form {
        void start(Activity host);
    }

    private Intent started(Form form) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        form.start(host);
        // getNextStartedActivity takes the intent off the application shadow's queue, so each call
        // of started returns only what its own form started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ActivityController<WebViewActivity> open(Form form) {
        // setup runs create, start and resume, so onCreate has built the web view and issued the
        // first load before any test looks at it.
        return Robolectric.buildActivity(WebViewActivity.class, started(form)).setup();
    }

    /** The web view stands in the layout that onCreate adds last to the window's decor view. */
    private static WebView webViewOf(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // This depends on onCreate adding its layout as the decor's last child with the WebView
        // first inside it. Adding another view to the decor afterwards would make this cast fail.
        return (WebView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
    }

    private static ShadowWebView shadowWeb(Activity activity) {
        return shadowOf(webViewOf(activity));
    }

    private static WebViewClient client(Activity activity) {
        return shadowWeb(activity).getWebViewClient();
    }

    /** Waits past the fallback timer's delay, then runs what it posted back. */
    private static void waitFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
        // The sleep lets the timer's delay pass in real time. Idling the main looper then runs
        // whatever the timer posted to it, which would otherwise stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startedActivityLoadsTheUrlAndShowsItOnceFinished() {
        Intent intent = started(host -> WebViewActivity.StartWebViewActivity(host, TERMS, LOCAL, true));
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TERMS, intent.getStringExtra("URLPath"));
        assertEquals(LOCAL, intent.getStringExtra("LocalPath"));
        assertTrue(intent.getBooleanExtra("UseLandscape", false));
        // REORDER_TO_FRONT brings a running instance forward rather than stacking a second copy of
        // the activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // the layout fills the content frame
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals(LOCAL, activity.GetLocalPath());
        WebView web = webViewOf(activity);
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());
        // The page stays hidden after the first load is issued and is shown only once a load
        // finishes.
        assertEquals(View.INVISIBLE, web.getVisibility());

        client(activity).onPageStarted(web, TERMS, null);
        client(activity).onPageFinished(web, TERMS);
        // onPageFinished after a clean onPageStarted, with no error between them, is what reveals
        // the page.
        assertEquals(View.VISIBLE, web.getVisibility());

        activity.onWindowFocusChanged(true);
        // Gaining focus sets SYSTEM_UI_FLAG_FULLSCREEN on the decor view; no other system UI flag
        // is checked here.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // The activity's pause, resume and destroy are each passed on to the web view.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void shorterFormsFillInPortraitAndNoFallback() {
        Intent intent = started(host -> WebViewActivity.StartWebViewActivity(host, TERMS));
        // The one-argument form sends an empty LocalPath rather than leaving the extra out. With
        // UseLandscape false, the orientation becomes SENSOR_PORTRAIT.
        assertEquals("", intent.getStringExtra("LocalPath"));
        assertFalse(intent.getBooleanExtra("UseLandscape", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().getRequestedOrientation());

        intent = started(host -> WebViewActivity.StartWebViewActivity(host, TERMS, LOCAL));
        assertEquals(LOCAL, intent.getStringExtra("LocalPath"));
        assertFalse(intent.getBooleanExtra("UseLandscape", true));

        // the offline form loads its one path with no fallback
        intent = started(host -> WebViewActivity.StartWebViewActivity(host, LOCAL, true));
        // With the (String, boolean) form, the single path goes into URLPath, LocalPath is empty
        // and the boolean chooses landscape. Two strings, by contrast, fill URLPath and LocalPath.
        assertEquals(LOCAL, intent.getStringExtra("URLPath"));
        assertEquals("", intent.getStringExtra("LocalPath"));
        assertTrue(intent.getBooleanExtra("UseLandscape", false));
    }

    @Test
    public void anErrorFallsBackToTheLocalPageWhichIsShownEvenIfItFails() throws InterruptedException {
        WebViewActivity activity = open(host -> WebViewActivity.StartWebViewActivity(host, TERMS, LOCAL)).get();
        WebView web = webViewOf(activity);
        client(activity).onPageStarted(web, TERMS, null);
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", TERMS);
        client(activity).onPageFinished(web, TERMS);
        // A finish that follows an error does not reveal the page, so the failed remote page stays
        // hidden.
        assertEquals(View.INVISIBLE, web.getVisibility());
        // The fallback load of LOCAL arrives within 300 ms of the error, through the main looper.
        waitFor(300);
        assertEquals(LOCAL, shadowOf(web).getLastLoadedUrl());

        client(activity).onPageStarted(web, LOCAL, null);
        client(activity).onReceivedError(web, WebViewClient.ERROR_FILE_NOT_FOUND, "missing", LOCAL);
        // An error while loading the local page still reveals the web view; a failing fallback
        // leads to no further load.
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void withoutALocalPathAnErrorLoadsNothing() throws InterruptedException {
        WebViewActivity activity = open(host -> WebViewActivity.StartWebViewActivity(host, TERMS)).get();
        WebView web = webViewOf(activity);
        client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", TERMS);
        waitFor(300);
        // With LocalPath empty, the error loads nothing new: the last URL is still TERMS, and the
        // page stays hidden.
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    @Test
    public void aPageUnfinishedAfterFifteenSecondsFallsBack() throws InterruptedException {
        WebViewActivity activity = open(host -> WebViewActivity.StartWebViewActivity(host, TERMS, LOCAL)).get();
        WebView web = webViewOf(activity);
        client(activity).onPageStarted(web, TERMS, null);
        // At 14 s the timer has not fired, and by 15.5 s in total it has. Those two checks bracket
        // the fifteen-second timeout that loads LOCAL.
        waitFor(14000);
        assertEquals(TERMS, shadowOf(web).getLastLoadedUrl());
        waitFor(1500);
        assertEquals(LOCAL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webAndMailLinksOpenOutsideOthersLoadInside() {
        WebViewActivity activity = open(host -> WebViewActivity.StartWebViewActivity(host, TERMS)).get();
        WebView web = webViewOf(activity);
        for (String link : new String[] {"http://a.test/x", "https://a.test/y", "mailto:help@a.test"}) {
            // http, https and mailto links open outside: the client returns true and starts an
            // ACTION_VIEW intent with the link as its data.
            assertTrue(client(activity).shouldOverrideUrlLoading(web, link));
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(link), view.getData());
        }
        // Any other scheme, such as a file asset, returns false so the WebView loads it itself,
        // and no activity is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(web, "file:///android_asset/next.html"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
