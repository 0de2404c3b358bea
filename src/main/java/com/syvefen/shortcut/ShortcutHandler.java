/*
 * Routes a launch shortcut, passed as the string extra "shortcut" on the activity's intent, to the
 * matching AddMediaListener callback on that activity.
 */
package com.syvefen.shortcut;

import android.app.Activity;
import android.content.Intent;

import com.syvefen.listener.AddMediaListener;

public class ShortcutHandler {
    public void handle(Activity activity) {
        if (hasShortcut(activity.getIntent())) {
            dispatch(activity);
        }
    }

    private void dispatch(Activity activity) {
        // Any activity whose intent carries the extra must implement AddMediaListener, or this
        // throws.
        if (!(activity instanceof AddMediaListener)) {
            throw new IllegalArgumentException("activity must implement AddMediaListener");
        }

        AddMediaListener listener = (AddMediaListener) activity;
        String shortcut = activity.getIntent().getStringExtra("shortcut");
        // The extra is removed before dispatch, so a later handle call on the same intent does
        // nothing. A value that matches none of the four cases is dropped silently.
        activity.getIntent().removeExtra("shortcut");

        switch (shortcut) {
            case "new_photo":
                listener.onNewPhoto();
                break;

            case "new_video":
                listener.onNewVideo();
                break;

            case "pick_photo":
                listener.onPickPhoto();
                break;

            case "pick_video":
                listener.onPickVideo();
                break;
        }
    }

    private boolean hasShortcut(Intent intent) {
        return intent.hasExtra("shortcut");
    }
}
