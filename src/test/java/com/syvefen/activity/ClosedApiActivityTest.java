/*
 * Checks that ClosedApiActivity's notice carries exactly two URL spans. The first must cover the
 * closed_its_api phrase and the second the alpha_testing_program phrase.
 */
package com.syvefen.activity;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.syvefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ClosedApiActivityTest {

    @Test
    public void noticeLinksItsTwoPhrases() {
        ClosedApiActivity activity = Robolectric.buildActivity(ClosedApiActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.text)).getText();

        // The test expects getSpans to return the spans in the order the phrases appear. Each
        // span's start and end must select the whole phrase and nothing more.
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, spans.length);
        assertEquals(activity.getString(R.string.closed_its_api),
                text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        assertEquals(activity.getString(R.string.alpha_testing_program),
                text.subSequence(text.getSpanStart(spans[1]), text.getSpanEnd(spans[1])).toString());
    }
}
