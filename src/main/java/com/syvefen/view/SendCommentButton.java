/*
 * Sets the send button's text and enabled state from an int state. After the done state it returns
 * to idle by itself once DONE_DURATION, two seconds, has passed.
 */
package com.syvefen.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.syvefen.R;

/**
 * The comment send button. States: 0 idle, 1 done (shown briefly, then idle again), 2 sending
 * (disabled until the reply).
 */
public class SendCommentButton extends AppCompatButton {
    private static final long DONE_DURATION = 2000;
    private int currentState;

    public SendCommentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCurrentState(0);
    }

    public void setCurrentState(int state) {
        currentState = state;
        setEnabled(state != 2);
        if (state == 2) {
            setText(R.string.comment_sending);
        } else if (state == 1) {
            setText(R.string.comment_sent);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delay runs out because the state may have changed in those
                    // two seconds, for example to sending for another comment; only a button still
                    // in done is reset.
                    if (currentState == 1) {
                        setCurrentState(0);
                    }
                }
            }, DONE_DURATION);
        } else {
            setText(R.string.comment_send);
        }
    }
}
