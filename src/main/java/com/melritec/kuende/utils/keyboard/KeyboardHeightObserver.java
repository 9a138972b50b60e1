package com.melritec.kuende.utils.keyboard;

import android.graphics.Rect;

/**
 * Implementers receive the height, the screen orientation and a Rect whenever the keyboard height
 * changes.
 */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation, Rect rect);
}
