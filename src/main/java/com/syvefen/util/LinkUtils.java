/*
 * Turns plain text in a TextView into tappable links: hashtags open a tag screen, @-mentions
 * search for the user and open their profile, and web or email addresses get the app's own URL
 * span. Each pass copies the current text into a new SpannableString, so spans from earlier passes
 * carry over, adds its spans and sets the text back. Each pass also installs LinkMovementMethod so
 * the spans receive clicks.
 */
package com.syvefen.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.activity.MediumDetailActivity;
import com.syvefen.activity.ProfileActivity;
import com.syvefen.activity.TagActivity;
import com.syvefen.api.APIService;
import com.syvefen.api.ServiceCallback;
import com.syvefen.model.Media;
import com.syvefen.model.ServiceResponse;
import com.syvefen.model.Tag;
import com.syvefen.model.User;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.client.Response;

public class LinkUtils {
    /**
     * Matches one or more '#' followed by word characters. For example, in "love #cat!" the match
     * is "#cat", and "##cat" is matched whole, with every '#' stripped later.
     */
    private static final Pattern PATTERN_TAG = Pattern.compile("[#]+\\w+\\b");
    private static final Pattern PATTERN_USER = Pattern.compile("(?<!\\w)[@]+[a-zA-Z0-9_.]+\\b");

    public static void linkAll(TextView textView) {
        // URLs are linked last, so Linkify runs on text that already holds the tag and user spans.
        // A mention inside an email address is already excluded by the lookbehind.
        linkTags(textView);
        linkUsers(textView);
        linkUrls(textView);
    }

    public static void linkUrls(TextView textView) {
        // Linkify attaches standard URLSpans to the TextView's text, and these are then swapped
        // out below.
        Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);

        Spannable text = new SpannableString(textView.getText());

        // Replace the default URL spans with the app's own clickable spans
        URLSpan[] old_spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan old_span : old_spans) {
            // The old span's range is read before it is removed, because removal discards its
            // position.
            int start = text.getSpanStart(old_span);
            int end = text.getSpanEnd(old_span);
            text.removeSpan(old_span);
            URLSpan clickableSpan = new ClickableUrlSpan(old_span.getURL());
            text.setSpan(clickableSpan, start, end, 0);
        }

        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void linkTags(final TextView textView) {
        Spannable text = new SpannableString(textView.getText());
        Matcher matcher = PATTERN_TAG.matcher(text);
        while (matcher.find()) {
            text.setSpan(new ClickableTagSpan() {
                @Override
                public void onClick(View widget) {
                    // The span reads its own range from the clicked widget's text, so the tag
                    // comes from the text actually tapped.
                    Spanned spanned = (Spanned) (((TextView) widget).getText());
                    Intent intent = new Intent(textView.getContext(), TagActivity.class);
                    CharSequence clickablePart = spanned.subSequence(spanned.getSpanStart(this), spanned.getSpanEnd(this));
                    Tag tag = new Tag(clickablePart.toString().replace("#", ""));
                    // The tag is passed to TagActivity as a Gson JSON string under the "TAG"
                    // extra, so the receiver must parse it back into a Tag.
                    intent.putExtra("TAG", new Gson().toJson(tag));
                    textView.getContext().startActivity(intent);
                }
            }, matcher.start(), matcher.end(), 0);
        }

        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void linkUsers(TextView textView) {
        // The context is captured once so the click handler can start the search even though the
        // TextView itself is not captured.
        final Context context = textView.getContext();
        Spannable text = new SpannableString(textView.getText());
        Matcher matcher = PATTERN_USER.matcher(text);
        while (matcher.find()) {
            text.setSpan(new ClickableTagSpan() {
                @Override
                public void onClick(View widget) {
                    Spanned spanned = (Spanned) (((TextView) widget).getText());
                    CharSequence clickablePart = spanned.subSequence(spanned.getSpanStart(this), spanned.getSpanEnd(this));
                    String username = clickablePart.toString().replace("@", "");

                    searchAndOpenProfile(context, username);
                }
            }, matcher.start(), matcher.end(), 0);
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void searchAndOpenProfile(final Context context, String username) {
        // The lookup is asynchronous, and only the first user in the result is opened. That is not
        // necessarily an exact username match.
        APIService.getInstance(context).getService().searchUsers(username, 1, new ServiceCallback<ServiceResponse<List<User>>>(context) {
            @Override
            public void success(ServiceResponse<List<User>> listServiceResponse, Response response) {
                super.success(listServiceResponse, response);

                if (listServiceResponse.data.isEmpty()) {
                    // An empty result shows a long toast instead of opening a profile.
                    Toast.makeText(context, context.getString(R.string.error_user_not_found), Toast.LENGTH_LONG).show();
                } else {
                    final User user = listServiceResponse.data.get(0);
                    ProfileActivity.start(context, user);
                }
            }
        });
    }

    public static void searchAndOpenMedia(final Context context, String mediaId) {
        APIService.getInstance(context).getService().mediaInfo(mediaId, new ServiceCallback<ServiceResponse<Media>>(context) {
            @Override
            public void success(ServiceResponse<Media> serviceResponse, Response response) {
                // The detail screen opens with whatever media object the service returned.
                MediumDetailActivity.start(context, serviceResponse.data);
            }
        });
    }
}
