/*
 * Entry point for incoming links. Without a session it only starts login; with one, it turns a
 * viewed link into a media screen, a profile screen or the main screen. Media links go through a
 * shortcode lookup and profile links through a username lookup. Each of these outcomes, including
 * a failed lookup, starts a new task and finishes this activity.
 */
package com.syvefen.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import api.PrivateApi;
import api.model.Media;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.MainActivity;
import com.syvefen.R;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;

public class ReceiverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivateApi api = PrivateApi.with(this);
        if (api.isLoggedIn()) {
            handleIntent();
        } else {
            api.login();
        }
    }

    private void handleIntent() {
        String action = getIntent().getAction();
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            // The query and fragment are dropped: ".../name/?utm_source=x" reads as ".../name/".
            String data = getIntent().getData().toString().split("[?#]")[0];

            // Strip a trailing slash
            if (data.endsWith("/")) {
                data = data.substring(0, data.length() - 1);
            }

            // Example: ".../p/ABC123/more" gives mediaCode "ABC123". ".../p/ABC123" has no later
            // slash, so the code runs to the end of the string.
            if (data.contains("/p/")) {
                int mediaCodeIndex = data.indexOf("/p/") + "/p/".length();
                int mediaCodeEndIndex = data.indexOf('/', mediaCodeIndex);
                if (mediaCodeEndIndex < 0) {
                    mediaCodeEndIndex = data.length();
                }
                final String mediaCode = data.substring(mediaCodeIndex, mediaCodeEndIndex);

                ApiRequests.getMediaByShortcode(mediaCode, new ResultCallback<Media>() {
                    @Override
                    public void onResult(Media result) {
                        openMedia(result);
                    }

                    @Override
                    public void onError(ErrorType errorType) {
                        Toast.makeText(ReceiverActivity.this, getString(R.string.error_media_not_found), Toast.LENGTH_LONG).show();
                        openMain();
                    }
                });
            } else if (data.contains("/_u/") || data.contains("instagram.com/")) {
                // The last path segment is read as the username, so ".../_u/name" and ".../name"
                // both give "name". A bare host link loses its final slash in the strip above, no
                // longer contains the host followed by a slash, and falls through to openMain.
                String[] urlSegments = data.split("/");
                String username = urlSegments[urlSegments.length - 1];
                loadUser(username);
            } else {
                openMain();
            }
        }
    }

    private void loadUser(String username) {
        // An empty name skips the network request and goes straight to the main screen.
        if (TextUtils.isEmpty(username)) {
            openMain();
            return;
        }
        ApiRequests.findUserByUsername(username, new ResultCallback<User>() {
            @Override
            public void onResult(User result) {
                openProfile(result);
            }

            @Override
            public void onError(ErrorType errorType) {
                Toast.makeText(ReceiverActivity.this, getString(R.string.error_user_not_found), Toast.LENGTH_LONG).show();
                openMain();
            }
        });
    }

    /**
     * Uses the same extras as ProfileActivity's direct path plus FLAG_ACTIVITY_NEW_TASK. Finishing
     * here keeps this pass-through screen off the back stack, as in openMain and openMedia.
     */
    private void openProfile(User user) {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        profileIntent.putExtra("user", new Gson().toJson(user));
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        profileIntent.putExtra("direct", true);
        startActivity(profileIntent);
        finish();
    }

    private void openMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
        finish();
    }

    private void openMedia(Media media) {
        MediumDetailActivity.startDirect(this, media);
        finish();
    }
}
