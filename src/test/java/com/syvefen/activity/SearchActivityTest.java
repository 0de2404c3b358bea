/*
 * Checks the search screen. The query "b" is typed and the search editor action fired. The user
 * and tag result lists must then show matching rows only. Tapping a tag row starts TagActivity
 * with that tag in its extra. results finds each list through the fragment of the given class.
 * rowWith lays out a list before scanning its rows for a text match.
 */
package com.syvefen.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syvefen.R;
import com.syvefen.TestSupport;
import com.syvefen.search.TagSearchFragment;
import com.syvefen.search.UserSearchFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshServer();
        TestSupport.logIn("alice", "wonderland1");
    }

    @Test
    public void searchShowsMatchingUsersAndTagsAndATagOpensItsFeed() {
        // Built with setup() only; the list rows appear through explicit layout in rowWith.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView users = results(activity, TagSearchFragment.class);
        RecyclerView tags = results(activity, UserSearchFragment.class);

        EditText input = (EditText) activity.findViewById(R.id.search_input);
        input.setText("b");
        // Triggers the search the way the keyboard's search key does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The loop stops only when both expected rows exist, since the two lists fill
        // independently.
        for (int i = 0; i < 500 && (rowWith(users, "bob") == null || rowWith(tags, "#build") == null); i++) {
            TestSupport.idle();
        }

        assertTrue(rowWith(users, "bob") != null);
        assertTrue(rowWith(users, "alice") == null);
        assertTrue(rowWith(tags, "#tea") == null);

        rowWith(tags, "#build").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), intent.getComponent().getClassName());
        // The TAG extra is JSON, so the name appears as the quoted string "\"build\"".
        assertTrue(intent.getStringExtra("TAG").contains("\"build\""));
    }

    /**
     * Returns the result list of the first fragment of the given class. If there is none, it
     * throws an AssertionError that names the class.
     */
    private static RecyclerView results(SearchActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.fragment_search_results);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The list row holding a text view with exactly this text, or null.
     */
    private static View rowWith(RecyclerView list, String text) {
        // A RecyclerView has children only for rows it has laid out, so layout runs before every
        // scan. Only laid-out rows are searched.
        TestSupport.layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestSupport.findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
