/*
 * Parses a two-item inbox page, with a like at timestamp 1000 listed first and a follow at
 * timestamp 2000 listed second. The items must come back newest first, so the follow is read
 * before the like. The test checks the follow's timestamp, id, link, thumbnail URL and text, and
 * the like's id and text. The ids are 2 for the follow and 0 for the like.
 */
package com.syvefen.notification.inbox;

import android.os.Environment;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NotificationParserTest {

    @Test
    public void inboxItemsComeNewestFirstWithTheirParts() {
        String html = "<html><body><ul>"
                + "<li class=\"like-activity\"><a class=\"thumbnail\" href=\"http://h/p/abc/\"><img src=\"http://h/m1.png\"></a>"
                + "<div class=\"content-wrapper\"><a href=\"http://h/bob/\">bob</a> liked your photo."
                + "<p class=\"timestamp\" data-timestamp=\"1000\">1000</p></div></li>"
                + "<li class=\"follow-activity\"><a class=\"thumbnail\" href=\"http://h/carol/\"><img src=\"http://h/u3.png\"></a>"
                + "<div class=\"content-wrapper\"><a href=\"http://h/carol/\">carol</a> started following you."
                + "<p class=\"timestamp\" data-timestamp=\"2000\">2000</p></div></li>"
                + "</ul></body></html>";

        // Jsoup.parse builds the Document from the string alone, so no network or server is
        // involved.
        List<NotificationItem> items = NotificationParser.parseNotifications(Jsoup.parse(html));

        assertEquals(2, items.size());
        NotificationItem follow = items.get(0);
        assertEquals(2000L, follow.getTimestamp());
        assertEquals(2, follow.getId());
        assertEquals("http://h/carol/", follow.getLink());
        assertEquals("http://h/u3.png", follow.getImageUrl());
        // getText returns a CharSequence, so it is turned into a String, and trim keeps the check
        // free of leading and trailing whitespace.
        assertEquals("carol started following you.", follow.getText().toString().trim());
        NotificationItem like = items.get(1);
        assertEquals(0, like.getId());
        assertEquals("bob liked your photo.", like.getText().toString().trim());
        // The page stays out of shared storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "document.txt").exists());
    }
}
