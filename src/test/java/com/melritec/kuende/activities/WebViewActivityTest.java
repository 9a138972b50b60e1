/*
 * Robolectric tests for the screen that opens web pages. The first test calls
 * KuendeActivity.openWebView, takes the intent it started and creates WebViewActivity from that
 * intent. The activity is expected to pass the URL on to a browser as an ACTION_VIEW intent and
 * finish. Started without a URL, it must start nothing, show TOAST_ERROR and still finish. The
 * second test inflates activity_web_view and checks each view's type, the progress bar range and
 * the tween animation.
 */
package com.melritec.kuende.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.view.*;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.*;

import com.melritec.kuende.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void openWebViewHandsUrlToBrowserAndFinishes() {
        KuendeActivity kuende = Robolectric.buildActivity(KuendeActivity.class).setup().get();
        // The colour string travels as the KEY_BACKGROUND_COLOR extra, so the same value is read
        // back from the started intent.
        kuende.openWebView("http://127.0.0.1:8080/terms", "#112233");
        Intent started = shadowOf(kuende).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("#112233", started.getStringExtra(WebViewActivity.KEY_BACKGROUND_COLOR));
        // Android takes an activity that finishes in onCreate straight to onDestroy.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, started).create();
        // Only create() has run, so the browser intent checked here was started from onCreate.
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/terms", browser.getDataString());
        assertTrue(controller.get().isFinishing());
        // The first activity is destroyed before a second one is built from a fresh intent.
        controller.destroy();

        // started without a URL: the error toast, and it closes
        controller = Robolectric.buildActivity(WebViewActivity.class, new Intent(kuende, WebViewActivity.class)).create();
        // A null here means the activity started no browser when the URL extra was missing.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals(WebViewActivity.TOAST_ERROR, ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void layoutHasEveryViewTheActivityFinds() {
        KuendeActivity kuende = Robolectric.buildActivity(KuendeActivity.class).setup().get();
        // The layout is inflated with no parent, which checks the layout file by itself, apart
        // from the activity's own setup.
        View root = LayoutInflater.from(kuende).inflate(R.layout.activity_web_view, null);
        ViewGroup header = root.findViewById(R.id.wv_header_container);
        ViewGroup controls = root.findViewById(R.id.wv_web_control_container);
        assertNotNull(root.findViewById(R.id.wv_status_bar));
        assertTrue(header instanceof RelativeLayout);
        assertTrue(header.findViewById(R.id.wv_header_title) instanceof TextView);
        ProgressBar progress = header.findViewById(R.id.wv_progress_bar);
        // The bar is determinate with a maximum of 100, so it expects a page load percentage such
        // as 40 for 40%.
        assertFalse(progress.isIndeterminate());
        assertEquals(100, progress.getMax());
        assertTrue(root.findViewById(R.id.wv_web_view) instanceof WebView);
        FrameLayout custom = root.findViewById(R.id.wv_custom_view);
        // The custom view container starts out GONE.
        assertEquals(View.GONE, custom.getVisibility());
        assertTrue(controls instanceof LinearLayout);
        assertTrue(controls.findViewById(R.id.wv_back_iv) instanceof AppCompatImageView);
        assertTrue(controls.findViewById(R.id.wv_forward_iv) instanceof AppCompatImageView);
        assertTrue(controls.findViewById(R.id.wv_refresh_iv) instanceof ImageView);
        assertTrue(controls.findViewById(R.id.wv_close_iv) instanceof ImageView);
        // The tween resource must load as a RotateAnimation.
        assertTrue(AnimationUtils.loadAnimation(kuende, R.anim.tween) instanceof RotateAnimation);
    }
}
