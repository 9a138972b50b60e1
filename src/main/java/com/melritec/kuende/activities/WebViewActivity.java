/*
 * Shows a web page whose URL comes in the launch intent inside an embedded WebView, framed by a
 * toolbar and a control bar colored from the intent, with title, load progress, refresh, back,
 * forward and close controls; on Android 10 and above the URL is handed to another app instead.
 * onCreate binds the views, installs the two inner clients through setupWebView, starts the load
 * through handleIntent, then colors the bars and wires the buttons. MyWebViewClient and
 * MyWebChromeClient then drive the UI as pages load: progress bar, title, refresh spin and the
 * dimming of the back and forward buttons. The reloading flag is shared: a refresh tap sets it,
 * onPageStarted reads it and onPageFinished clears it. A non-null mCustomView marks fullscreen
 * mode, which swaps every normal view for the page's custom view until onHideCustomView or onStop.
 */
package com.melritec.kuende.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.R;
import com.crashlytics.android.Crashlytics;

public class WebViewActivity extends BaseActivity {

    public static final String TAG = "WebViewActivity";

    public static final String KEY_URL_TO_LOAD = "UrlKeyPassedToLoad";
    /**
     * The value goes through Color.parseColor, so it must be a form that method accepts, such as
     * "#RRGGBB" or "#AARRGGBB"; any other string throws IllegalArgumentException in onCreate.
     */
    public static final String KEY_BACKGROUND_COLOR = "BackgroundColorKeyPassed";
    public static final String BACKGROUND_FALLBACK = "#ed4357";

    public static final String TOAST_ERROR = "Link is broken or site is not reachable";

    /**
     * True from a refresh tap until the next onPageFinished, so repeated taps during a reload do
     * nothing and only reloads make the refresh icon spin.
     */
    boolean reloading = false;

    WebView webView;
    RelativeLayout toolBar;
    FrameLayout customViewContainer;
    LinearLayout webControlsContainer;
    ProgressBar progressBar;
    ImageView refreshIv;
    ImageView closeIv;
    AppCompatImageView backIv;
    AppCompatImageView forwardIv;
    TextView titleTv;
    View statusBar;

    /**
     * The fullscreen view the page asked to show (for example an HTML5 video); null whenever the
     * normal layout is visible.
     */
    View mCustomView;

    MyWebViewClient myWebViewClient;
    MyWebChromeClient myWebChromeClient;
    /**
     * Saved in onShowCustomView so onHideCustomView can tell the WebView its custom view has been
     * dismissed.
     */
    WebChromeClient.CustomViewCallback customViewCallback;

    Animation tweenAnimation;

    final FrameLayout.LayoutParams FULLSCREEN_LAYOUT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 29 and above the URL goes to whichever app handles ACTION_VIEW, and this activity
        // finishes without inflating its layout, so every view field stays null on that path.
        // Without a URL it shows the error toast, as handleIntent does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String url = getIntent().getStringExtra(KEY_URL_TO_LOAD);
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else {
                Toast.makeText(KuendeApplication.getInstance(), TOAST_ERROR, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            setContentView(R.layout.activity_web_view);

            statusBar = findViewById(R.id.wv_status_bar);
            toolBar = findViewById(R.id.wv_header_container);
            titleTv = findViewById(R.id.wv_header_title);
            progressBar = findViewById(R.id.wv_progress_bar);
            webView = findViewById(R.id.wv_web_view);
            customViewContainer = findViewById(R.id.wv_custom_view);
            webControlsContainer = findViewById(R.id.wv_web_control_container);
            refreshIv = findViewById(R.id.wv_refresh_iv);
            closeIv = findViewById(R.id.wv_close_iv);
            backIv = findViewById(R.id.wv_back_iv);
            forwardIv = findViewById(R.id.wv_forward_iv);

            tweenAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);

            // setupWebView must come before handleIntent so both clients are installed before
            // loadUrl starts and the first page events reach them.
            setupWebView();
            handleIntent(getIntent());
            String bgColor;
            if (getIntent().getExtras() != null) {
                // Bundle.getString with a default also returns the fallback when the key maps to
                // null, so only a present, non-null string replaces the fallback.
                bgColor = getIntent().getExtras().getString(KEY_BACKGROUND_COLOR, BACKGROUND_FALLBACK);
            } else {
                bgColor = BACKGROUND_FALLBACK;
            }

            // Set the right Background Color
            toolBar.setBackgroundColor(Color.parseColor(bgColor));
            webControlsContainer.setBackgroundColor(Color.parseColor(bgColor));
            statusBar.setBackgroundColor(Color.parseColor(bgColor));

            setOnClickListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and only closes the activity on the first entry: after
        // loading A and following a link to B the index is 1, so Back returns to A; at index 0 the
        // next Back finishes.
        int currentIndex = webView.copyBackForwardList().getCurrentIndex();
        if (currentIndex > 0) {
            webView.goBack();
        } else {
            exitActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving fullscreen here restores the normal layout and notifies the WebView, so the
        // activity is never stopped while it still holds the custom view.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    private void setOnClickListeners() {
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        refreshIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps arriving before onPageFinished clears the flag are ignored, so the page is
                // not reloaded again mid-load.
                if (!reloading) {
                    reloading = true;
                    webView.reload();
                }
            }
        });
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
    }

    private boolean inCustomView() {
        return mCustomView != null;
    }

    private void hideCustomView() {
        myWebChromeClient.onHideCustomView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        myWebViewClient = new MyWebViewClient();
        myWebChromeClient = new MyWebChromeClient();

        // WebView preferences
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript stays enabled, but pages loaded from file URLs may not read other origins or
        // other file URLs.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works without the on-screen zoom buttons, and overview mode zooms out so wide
        // pages fit the screen width at first.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);

        // Autoplay
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebViewClient(myWebViewClient);
        webView.setWebChromeClient(myWebChromeClient);
    }

    private void handleIntent(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        // The URL extra is required; without it the user sees the error toast and the activity
        // finishes, though onCreate still goes on to color the bars and wire the buttons.
        if (extras != null && extras.containsKey(KEY_URL_TO_LOAD)) {
            String url = extras.getString(KEY_URL_TO_LOAD);
            webView.loadUrl(url);
        } else {
            Toast.makeText(KuendeApplication.getInstance(), TOAST_ERROR, Toast.LENGTH_SHORT).show();
            exitActivity();
        }
    }

    private void exitActivity() {
        finish();
    }

    /**
     * Full alpha marks a usable button and 0.2 a dimmed one; the buttons stay clickable, and their
     * click handlers check canGoBack and canGoForward themselves. Called on page start, page
     * finish and every resource load so the look follows the history.
     */
    private void checkAndApplyNavigationStates(WebView view) {
        if (view.canGoForward()) {
            forwardIv.setAlpha(1.0f);
        } else {
            forwardIv.setAlpha(0.2f);
        }
        if (view.canGoBack()) {
            backIv.setAlpha(1.0f);
        } else {
            backIv.setAlpha(0.2f);
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are skipped, so the URL or earlier title that onPageStarted showed
            // stays in place.
            if (!TextUtils.isEmpty(title)) {
                titleTv.setText(title);
            }
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Without a custom view nothing past the super call runs, which lets onStop call this
            // whenever it finds one.
            if (mCustomView == null) {
                return;
            }
            statusBar.setVisibility(View.VISIBLE);
            toolBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.VISIBLE);
            webControlsContainer.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            // The WebView is told before mCustomView is cleared, and the fullscreen flag is
            // dropped last so the status bar comes back with the restored layout.
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view is shown at a time: a second request is refused at once by
            // reporting it hidden, and the current one stays.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webControlsContainer.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            toolBar.setVisibility(View.GONE);
            statusBar.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view, FULLSCREEN_LAYOUT_PARAMS);

            customViewCallback = callback;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100, matching the default maximum of the ProgressBar.
            progressBar.setProgress(newProgress);
        }
    }

    class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs that URLUtil accepts (http, https, file and similar schemes) stay in this
            // WebView by returning false; anything else, for example a mailto: link, is offered to
            // another app through ACTION_VIEW.
            if (URLUtil.isValidUrl(url)) {
                // returning false if we can handle the url, by this Activity
                return false;
            } else {
                // otherwise try to open by the default App.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    return false;
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            checkAndApplyNavigationStates(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            // While the new page has no title yet, its URL is shown in its place.
            if (!TextUtils.isEmpty(view.getTitle())) {
                titleTv.setText(view.getTitle());
            } else {
                titleTv.setText(url);
            }
            if (reloading) {
                refreshIv.startAnimation(tweenAnimation);
            }
            checkAndApplyNavigationStates(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            titleTv.setText(view.getTitle());
            // Any finished page clears the flag and stops the spin, whether or not a refresh
            // started the load.
            reloading = false;
            refreshIv.clearAnimation();
            checkAndApplyNavigationStates(view);
        }
    }
}
