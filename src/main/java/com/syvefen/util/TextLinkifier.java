/*
 * Turns hashtags, mentions and web or email addresses in a TextView into tappable spans. Each pass
 * copies the current text with its spans into a SpannableString, adds its own spans and sets the
 * result back, so the three passes in linkifyAll build on one another. Hashtags open TagActivity
 * with the tag as JSON, mentions search for the user through ApiRequests and open the first
 * result's profile, and addresses get a ClickableUrlSpan in place of Linkify's URLSpan.
 */
package com.syvefen.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import api.model.Media;
import api.model.Tag;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.activity.TagActivity;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ResultCallback;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides method for linkifying text views. Encountered text like @user will be linkified
 * and when clicked a new activity (profile) will be opened.
 *
 */
public class TextLinkifier {
    /**
     * One or more # followed by word characters: ##cat and #tag2_x both match in full.
     */
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("[#]+\\w+\\b");
    private static final Pattern MENTION_PATTERN = Pattern.compile("[@]+[a-zA-Z0-9_.]+\\b");

    public static void linkifyAll(TextView textView) {
        linkifyHashtags(textView);
        linkifyMentions(textView);
        linkifyUrls(textView);
    }

    public static void linkifyUrls(TextView textView) {
        // One call for both kinds: each call removes the URL spans an earlier one added.
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
        Spannable spannable = new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        int start, end;
        for (URLSpan urlSpan : spans) {
            // The range is read before the span is removed, because a removed span no longer
            // reports a start or end.
            start = spannable.getSpanStart(urlSpan);
            end = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);

            spannable.setSpan(new ClickableUrlSpan(urlSpan.getURL()), start, end, 0);
            spannable.setSpan(new TypefaceSpan("sans-serif"), start, end, 0);
        }
        textView.setText(spannable);
    }

    public static void linkifyHashtags(final TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());
        Matcher matcher = HASHTAG_PATTERN.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new UserLinkSpan() {
                @Override
                public void onClick(View widget) {
                    // The span finds its own range in the displayed text at click time instead of
                    // keeping the matcher's positions.
                    Spanned text = (Spanned) ((TextView) widget).getText();
                    Intent intent = new Intent(textView.getContext(), TagActivity.class);
                    CharSequence sub = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this));
                    Tag tag = new Tag();
                    // Every # is stripped, so ##cat and #cat both open the tag cat.
                    tag.name = sub.toString().replace("#", "");
                    intent.putExtra("TAG", new Gson().toJson(tag));
                    textView.getContext().startActivity(intent);
                }
            }, matcher.start(), matcher.end(), 0);

            spannable.setSpan(new TypefaceSpan("sans-serif"), matcher.start(), matcher.end(), 0);
        }

        textView.setText(spannable);
    }

    public static void linkifyMentions(final TextView textView) {
        final Context context = textView.getContext();
        Spannable spannable = new SpannableString(textView.getText());
        Matcher matcher = MENTION_PATTERN.matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(new UserLinkSpan() {
                @Override
                public void onClick(View widget) {
                    Spanned text = (Spanned) ((TextView) widget).getText();
                    CharSequence sub = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString();
                    // The @ is dropped and the bare name is used for the user search.
                    sub = sub.toString().replace("@", "");

                    openUserProfile(context, sub.toString());
                }
            }, matcher.start(), matcher.end(), 0);

            spannable.setSpan(new TypefaceSpan("sans-serif"), matcher.start(), matcher.end(), 0);
        }

        textView.setText(spannable);
    }

    public static void openUserProfile(final Context context, String username) {
        // The profile opens in the search callback with the first result, whatever its name; a
        // null or empty list shows a not-found message instead.
        ApiRequests.searchUsers(username, new ResultCallback.EmptyCallback<List<User>> () {
            @Override
            public void onResult(List<User> results) {
                // Open the profile of the first user found
                if (results == null || results.size() == 0) {
                    Toast.makeText(context, context.getString(R.string.error_user_not_found), Toast.LENGTH_LONG).show();
                } else {
                    ProfileActivity.start(context, results.get(0));
                }
            }
        });
    }

    public static void openMediaDetail(final Context context, String mediaId) {
        // Fetches the media by id and opens the detail screen with whatever the callback delivers.
        ApiRequests.getMedia(mediaId, new ResultCallback.EmptyCallback<Media>() {
            @Override
            public void onResult(Media media) {

                MediumDetailActivity.start(context, media);
            }
        });
    }
}
