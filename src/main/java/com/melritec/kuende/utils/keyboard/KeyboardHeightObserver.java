package com.melritec.kuende.utils.keyboard;

import android.graphics.Rect;

/**
 * Implementers receive the width, height and a Rect whenever the keyboard height changes.
 */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int width, int height, Rect rect);
}
