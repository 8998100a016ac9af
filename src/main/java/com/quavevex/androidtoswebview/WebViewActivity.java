package com.quavevex.androidtoswebview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Activity that shows a web view and then a webpage from a download URL
 */
public class WebViewActivity extends Activity {

    private String urlPath;
    private String localPath;
    private WebView webView;
    private String errorURL;
    private int progress;
    private ScrollView scrollView;
    private ViewGroup rootLayout;
    private boolean offlineOnly;
    private boolean canTimeout = true;
    private Thread timerThread;

    public String GetLocalPath() {
        return this.localPath;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        rootLayout = (ViewGroup) getWindow().getDecorView();

        //Lock screen into landscape or portrait mode, as requested by the intent.
        if (getIntent().getBooleanExtra("UseLandscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }


        setContentView(R.layout.activity_web_view);

        RelativeLayout mainLayout = new RelativeLayout( this );
        ViewGroup.LayoutParams mainLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.addView( mainLayout, mainLayoutParams );


        InitializeScrollView();
        // Must run before SetURL; LoadURL skips the load while webView is null.
        InitializeWebView();

        offlineOnly = getIntent().getBooleanExtra( "OfflineOnly", false );
        localPath = getIntent().getStringExtra( "LocalPath");

        // A missing or empty URLPath extra leaves the view blank, since LoadURL ignores null and
        // empty URLs.
        SetURL( getIntent().getStringExtra( "URLPath" ) );

        mainLayout.addView( webView );
        // Stays hidden until onPageFinished or a failed fallback load shows it.
        webView.setVisibility( View.INVISIBLE );

        webView.setFocusable(true);
        webView.setFocusableInTouchMode( true );

        webView.setBackgroundColor(Color.WHITE);

        webView.invalidate();
    }

    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent );
        // A start that brings this instance forward loads the URL it asks for.
        setIntent( intent );
        localPath = intent.getStringExtra( "LocalPath" );
        SetURL( intent.getStringExtra( "URLPath" ) );
    }

    protected void onPause() {
        if( webView != null ) {
            webView.onPause();
        }

        super.onPause();
    }

    protected void onResume() {
        if( webView != null ) {
            webView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if( webView != null ) {
            // Nulled after destroy so later LoadURL runnables and lifecycle calls skip the
            // destroyed view.
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    /**
     * Create the web view, initializing proper sizes for it and setting the callbacks for it
     */
    private void InitializeWebView() {
        webView = new WebView( WebViewActivity.this );
        // Lets a file-based localPath load in this view.
        webView.getSettings().setAllowFileAccess( true );
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewParams.setMargins( 0,0,0,0 );
        webView.setLayoutParams(viewParams);
        webView.setVerticalScrollBarEnabled( true );

        InitializeWebViewCallbacks();
    }

    /**
     * Load the local path after the given delay unless the page finished loading first
     */
    private void SetFallbackTimer( final long time ) {
        // Only the latest timer may fire. The earlier thread is interrupted, its sleep throws and
        // it returns.
        if( timerThread != null ) {
            timerThread.interrupt();
        }

        // Runs off the UI thread. SetURL posts the load back through runOnUiThread, so calling it
        // from here is allowed.
        timerThread = new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep( time );
                }
                catch( InterruptedException e ) {
                    e.printStackTrace();
                    return;
                }

                if( timerThread.isInterrupted() ) {
                    return;
                }

                // The fallback fires only if no page has finished since the timer started;
                // onPageFinished clears canTimeout. With an empty localPath, SetURL stores it but
                // LoadURL skips it, so the current page stays.
                if( canTimeout ) {
                    SetURL( localPath );
                }
            }
        });

        timerThread.start();
    }

    /**
     * Setup the callbacks for the web view
     */
    private void InitializeWebViewCallbacks() {
        if( webView == null ) {
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(
                new WebViewClient() {
                        private int onPageStartedCount = 0;
                        private int onPageFinishedCount = 0;
                        private int onReceivedErrorCount = 0;

                    public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                        onPageStartedCount++;
                        super.onPageStarted( view, url, favicon );
                        // Starting any page other than localPath arms a 15000 ms fallback. Loading
                        // localPath arms none, so the fallback cannot loop on itself.
                        if( ! url.equals( localPath )){
                            canTimeout = true;
                            progress = 0;
                            SetFallbackTimer(15000);
                        }
                    }
                    public void onPageFinished(WebView view, String url) {
                        onPageFinishedCount++;
                        super.onPageFinished( view, url );

                        Log.i( "AndroidTOSWebView", "Finished loading page at url: " + url );

                        // Shows the view when no error has been recorded, or when the fallback
                        // page finishes. Clearing canTimeout stops a pending timer from replacing
                        // the shown page.
                        if( errorURL == null || errorURL.isEmpty() || url.equals(localPath) ) {
                            canTimeout = false;
                            webView.setVisibility( View.VISIBLE );
                        }

                    }
                    public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                        onReceivedErrorCount++;
                        super.onReceivedError( view, errorCode, description, failingUrl );
                        // Once set, onPageFinished shows the view only for localPath, so a failing
                        // remote page is not revealed.
                        errorURL = failingUrl;
                        // An empty localPath means no fallback: the error is recorded and the view
                        // stays hidden.
                        if( !localPath.equals( "" ) ) {
                            // A failed remote page switches to localPath after 100 ms through the
                            // timer. A failed localPath is shown as it is, since nothing further
                            // can be loaded.
                            if( !urlPath.equals( localPath ) ) {
                                canTimeout = true;
                                progress = 0;
                                Log.e( "AndroidTOSWebView", "Received error: " + description + " Setting URL to local path: " + localPath + " Failing URL: " + failingUrl  );
                                SetFallbackTimer( 100 );
                            }
                            else {
                                webView.setVisibility( View.VISIBLE );
                            }
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Web and mail links open in another app via ACTION_VIEW; returning true
                        // keeps them out of this view. Other schemes return false and load here.
                        if( url != null && ( url.startsWith("http://") || url.startsWith("https://") || url.startsWith( "mailto:" ) ) ) {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else {
                            return false;
                        }
                    }
                }
        );

        webView.setWebChromeClient( new WebChromeClient() {
            public void onProgressChanged( WebView view, int newProgress ) {
                progress = newProgress;
            }
        });
    }

    /**
     * Create the web view wrapper (scroll view) and initialize its various properties
     */
    private void InitializeScrollView() {
        scrollView = new ScrollView( this );
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewParams.setMargins( 0,0,0,0 );
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setLayoutParams(viewParams);
    }

    /**
     * Start a web view activity on a path
     * @param activity Activity starting the web view
     * @param urlPath Path to start the web view on
     */
    public static void StartWebViewActivity( Activity activity, String urlPath ) {
        // Log WebView path
        Log.i( "AndroidTOSWebView", "Starting web view activity" );
        if ( urlPath != null ) {
            Log.i( "AndroidTOSWebView", "web view url path: " + urlPath );
        } else {
            Log.i( "AndroidTOSWebView", "url path is null!" );
        }

        // An empty local path means no fallback is used.
        StartWebViewActivity(activity, urlPath, "");
    }

    /**
     * Start a web view on a download path but with a fallback local path
     * @param activity Activity starting the web view
     * @param urlPath Path of the webpage
     * @param localPath Path for the fallback local html page
     */
    public static void StartWebViewActivity( Activity activity, String urlPath, String localPath ) {
        // Defaults to portrait.
        StartWebViewActivity( activity, urlPath, localPath, false );
    }

    /**
     * Offline-only web view
     * @param activity Activity starting the web view
     * @param localPath Path for the local file
     */
    public static void StartWebViewActivity( Activity activity, String localPath, boolean useLandscape ) {
        Intent intent = new Intent( activity, WebViewActivity.class );
        intent.putExtra( "OfflineOnly", true );

        StartWebViewActivity( activity, localPath, "", useLandscape );

    }

    /**
     * Start a web view on a download path but with a fallback local path
     * @param activity Activity starting the web view
     * @param urlPath Path of the webpage
     * @param localPath Path for the fallback html page
     * @param useLandscape Whether or not the app should be portrait or landscape
     */
    public static void StartWebViewActivity( Activity activity, String urlPath, String localPath, boolean useLandscape ) {

        // Create intent to start the web view
        Intent intent = new Intent(activity, WebViewActivity.class);
        // An existing instance is brought to the front, and onNewIntent loads the new URL.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Put in the URL
        intent.putExtra("URLPath", urlPath);
        intent.putExtra("LocalPath", localPath);
        intent.putExtra("UseLandscape", useLandscape);

        // Start the activity
        activity.startActivity(intent);
    }

    /**
     * Set the URL for the web view and start loading the page
     * @param url URL to load
     */
    public void SetURL( String url ) {
        // Set before the load is posted so onReceivedError compares against the URL now loading.
        urlPath = url;
        LoadURL();
    }

    /**
     * Internal method to start loading the URL on the UI thread
     */
    private void LoadURL() {
        // WebView calls must run on the UI thread, and SetURL is also called from the fallback
        // timer thread.
        runOnUiThread( new Runnable() {
            public void run() {
                if( webView != null  &&  urlPath != null  &&  ! urlPath.isEmpty() ) {
                    // Cancels the load in progress, such as a stalled remote page when the
                    // fallback fires.
                    webView.stopLoading();
                    webView.loadUrl( urlPath );
                    webView.invalidate();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // rootLayout is set in onCreate; full screen is reapplied each time the window regains
        // focus.
        if (hasFocus && rootLayout != null) {
            rootLayout = (ViewGroup) getWindow().getDecorView();
            // Immersive sticky full screen
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }
}
