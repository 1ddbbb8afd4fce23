package com.synora.media;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The player's media controls. The key listener set on it sees Back and Escape before the
 * controller's own handling, which would otherwise only hide the controls.
 */
public final class PlayerController extends MediaController {
    private OnKeyListener keyListener;

    public PlayerController(Context context) {
        super(context);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        keyListener = listener;
        super.setOnKeyListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && keyListener != null
                && keyListener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
