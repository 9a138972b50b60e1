/*
 * Reports the soft keyboard's height to one observer. The constructor builds the full-height popup
 * and listens to its layout passes. start shows it over the activity's content view once that view
 * has a window token. Each layout pass then turns the popup's visible frame into a height, the
 * current orientation and a keyboard rect for the observer. close clears the observer, then
 * dismisses.
 */
package com.melritec.kuende.utils.keyboard;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard with an invisible, zero-width popup window that is resized by the
 * keyboard: the keyboard is the part of the screen below the popup's visible display frame.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity activity;
    private final View popupView;
    private final View parentView;
    private KeyboardHeightObserver observer;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        this.parentView = activity.findViewById(android.R.id.content);
        this.popupView = new View(activity);

        setContentView(popupView);
        // ADJUST_RESIZE makes the popup's window shrink when the keyboard opens, which is what
        // moves the bottom of its visible frame.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handleOnGlobalLayout();
            }
        });
    }

    /**
     * Shows the popup; it needs the parent view attached to a window.
     */
    public void start() {
        if (!isShowing() && parentView != null && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // With the observer cleared before dismiss, no later layout callback reaches it.
        this.observer = null;
        dismiss();
    }

    /**
     * Null stops the notifications.
     */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void handleOnGlobalLayout() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);

        // Example: a screen height of 1920 and a visible bottom of 1200 give a height of 720 and a
        // rect of (0, 1200, screen width, 1920); a visible bottom at or past the screen height
        // gives 0.
        int keyboardHeight = Math.max(screenSize.y - visible.bottom, 0);
        Rect keyboardRect = new Rect(0, screenSize.y - keyboardHeight, screenSize.x, screenSize.y);

        if (observer != null) {
            observer.onKeyboardHeightChanged(keyboardHeight,
                    activity.getResources().getConfiguration().orientation, keyboardRect);
        }
    }
}
