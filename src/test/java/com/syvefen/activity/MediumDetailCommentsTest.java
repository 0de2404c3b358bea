/*
 * Drives the comments section of a post's detail screen for a logged-in user. setUp opens the
 * "tea" tag grid, starts the detail screen for the grid's third medium, and keeps handles to the
 * comment list, the input and the send button. The tests share those handles. Each wait for a
 * service reply is a loop that calls TestSupport.idle up to 500 (or 50) times and checks the
 * screen or the service after each step. row finds a comment row by its text, fragment reaches the
 * page behind the pager, and serverComments reads the comments back from the service after a
 * delete.
 */
package com.syvefen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import api.model.Comment;
import api.model.CommentsResponse;
import api.model.Media;
import api.model.User;

import com.google.gson.Gson;
import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.adapter.MediaPagerAdapter;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Comments on a post's detail, as bob on alice's tea post (bob's "Lovely roses!" and carol's
 * "Save me a cup #tea").
 */
@RunWith(RobolectricTestRunner.class)
public class MediumDetailCommentsTest {

    /**
     * The medium whose detail is open; serverComments queries the service by its id.
     */
    private Media post;
    private MediumDetailActivity detail;
    private ViewGroup comments;
    private MultiAutoCompleteTextView input;
    private TextView send;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("bob", "builder22");
        TagActivity grid = TestSupport.openTagGrid("tea");
        // Index 2 is the third medium the grid loaded, so the grid must already hold at least
        // three media or get throws.
        post = grid.getCurrentMediaFragment().getMedia().get(2);
        MediumDetailActivity.start(grid, post);
        // The detail screen is built from the intent that start queued on the grid, so it receives
        // the same extras a real tap would pass.
        detail = Robolectric.buildActivity(MediumDetailActivity.class, shadowOf(grid).getNextStartedActivity()).setup().visible().get();
        comments = (ViewGroup) detail.findViewById(R.id.comments);
        input = (MultiAutoCompleteTextView) detail.findViewById(R.id.add_comment_input);
        send = (TextView) detail.findViewById(R.id.add_comment_btn);
    }

    /**
     * Job: an empty comment is refused; reply inserts @name and sends; previous comments load;
     * an own comment is deleted after the confirm.
     */
    @Test
    public void replyLoadPreviousAndDeleteOwnComment() {
        assertEquals(2, comments.getChildCount());
        // With the input still empty, send must be refused with a toast, and no row is added.
        send.performClick();
        assertEquals("The comment cannot be empty", ShadowToast.getTextOfLatestToast());

        View carols = row("Save me a cup #tea");
        carols.findViewById(R.id.reply).performClick();
        // The reply prefill ends in a space, so appended text becomes a separate word: "@carol "
        // plus "thanks" gives "@carol thanks".
        assertEquals("@carol ", input.getText().toString());
        input.append("thanks");
        send.performClick();
        // These checks run before any idle step, so they see the in-flight state of the button.
        assertFalse(send.isEnabled());
        assertEquals("Sending…", send.getText().toString());
        // A third row is the sign that the comment was added. After 500 steps the loop gives up
        // and the assertions below fail instead of hanging.
        for (int i = 0; i < 500 && comments.getChildCount() == 2; i++) {
            TestSupport.idle();
        }
        assertEquals("", input.getText().toString());
        assertEquals("Sent", send.getText().toString());
        // the mention in the new comment links to carol's profile, found by the user search
        TextView reply = (TextView) row("@carol thanks").findViewById(R.id.text);
        ((Spanned) reply.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(reply);
        // getNextStartedActivity returns null until something is started, so it is read again
        // after every idle step.
        Intent profile = shadowOf(detail).getNextStartedActivity();
        for (int i = 0; i < 500 && profile == null; i++) {
            TestSupport.idle();
            profile = shadowOf(detail).getNextStartedActivity();
        }
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The user extra is JSON, decoded with Gson only to compare the username.
        assertEquals("carol", new Gson().fromJson(profile.getStringExtra("user"), User.class).username);

        // pulled to refresh: the post now shows its last two of three comments and offers the rest
        fragment().onRefresh();
        // Visibility of load_more_comments is the signal that the refreshed comments have arrived.
        TextView loadMore = (TextView) detail.findViewById(R.id.load_more_comments);
        for (int i = 0; i < 500 && loadMore.getVisibility() != View.VISIBLE; i++) {
            TestSupport.idle();
        }
        // After the refresh the list shows two rows, even though the service now holds three
        // comments.
        assertEquals(2, comments.getChildCount());
        loadMore.performClick();
        for (int i = 0; i < 500 && comments.getChildCount() == 2; i++) {
            TestSupport.idle();
        }
        assertEquals(3, comments.getChildCount());

        // The viewer's own comment offers remove but no reply.
        View own = row("Lovely roses!");
        assertEquals(View.GONE, own.findViewById(R.id.reply).getVisibility());
        own.findViewById(R.id.remove).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this comment?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The remove happens only after the positive button of the confirmation dialog is clicked.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The row is hidden after a single idle step. The service delete may still be pending,
        // hence the poll that follows.
        assertEquals(View.GONE, own.getVisibility());
        for (int i = 0; i < 50 && serverComments().contains("Lovely roses!"); i++) {
            TestSupport.idle();
        }
        // The remaining comments are expected in this order: the older comment, then the new
        // reply.
        assertEquals("[Save me a cup #tea, @carol thanks]", serverComments().toString());
    }

    /**
     * Typing "@al" in the comment field suggests the users the search finds.
     */
    @Test
    public void mentionIsCompletedFromTheUserSearch() {
        input.requestFocus();
        input.append("hi @al");
        ListAdapter suggestions = input.getAdapter();
        for (int i = 0; i < 500 && suggestions.getCount() == 0; i++) {
            TestSupport.idle();
        }
        assertEquals("alice", ((User) suggestions.getItem(0)).username);
    }

    /**
     * Goes from the pager to its adapter to the current page fragment; calling onRefresh on that
     * fragment acts as a pull-to-refresh.
     */
    private com.syvefen.fragment.MediumDetailFragment fragment() {
        return ((MediaPagerAdapter) ((ViewPager) detail.findViewById(R.id.fragment_pager)).getAdapter()).getCurrentFragment();
    }

    /**
     * Returns the first direct child of the comment list in which TestSupport.findText finds the
     * text, or null. Callers dereference the result, so a missing row fails with a
     * NullPointerException.
     */
    private View row(String text) {
        for (int i = 0; i < comments.getChildCount(); i++) {
            if (TestSupport.findText(comments.getChildAt(i), text) != null) {
                return comments.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The post's comments as the service now holds them.
     */
    private List<String> serverComments() {
        // texts and done are final holders so the anonymous callback can write to them.
        final List<String> texts = new ArrayList<>();
        final boolean[] done = new boolean[1];
        ApiRequests.getComments(post.id, new ResultCallback<CommentsResponse>() {
            @Override public void onResult(CommentsResponse result) {
                for (Comment comment : result.comments) {
                    texts.add(comment.text);
                }
                done[0] = true;
            }
            // An error also ends the wait, so on failure the method returns whatever was
            // collected, possibly an empty list.
            @Override public void onError(ErrorType error) { done[0] = true; }
        });
        // On timeout the list is returned as it stands, which may be empty.
        for (int i = 0; i < 500 && !done[0]; i++) {
            TestSupport.idle();
        }
        return texts;
    }
}
