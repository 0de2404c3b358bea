/*
 * Turns a jsoup document of the notification inbox into NotificationItem objects, newest first.
 * Each li with one of four activity classes is read by parseItem, which strips link targets from
 * its content and takes the type from parseType. The whole document is then written to
 * document.txt in the java.io.tmpdir directory, and the list is sorted by descending timestamp.
 */
package com.syvefen.notification.inbox;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NotificationParser {

    /**
     * Parses the notifications contained in an HTML document
     */
    public static List<NotificationItem> parseNotifications(Document document) {
        List<NotificationItem> notifications = new ArrayList<>();

        // Matches come in document order, and the stable sort keeps that order for equal
        // timestamps.
        for (Element li : document.select("li.like-activity, li.mention-activity, li.follow-activity, li.comment-activity")) {
            NotificationItem item = new NotificationItem();
            parseItem(li, item);
            notifications.add(item);
        }

        // save this document to the app's own cache folder, which other apps cannot read
        saveDocument(document);

        sortByTimestamp(notifications);

        return notifications;

    }


    private static void saveDocument(Document document) {
        try {
            // The file name is fixed, so each call replaces the previous copy; a write failure is
            // only logged and parsing carries on.
            File file = new File(System.getProperty("java.io.tmpdir"), "document.txt");
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(document.outerHtml());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.d(NotificationParser.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Sort the notifications by timestamp, most recent notifications first
     */
    private static void sortByTimestamp(List<NotificationItem> notifications) {
        Collections.sort(notifications, new Comparator() {
            @Override
            public int compare(Object item1, Object item2) {
                return compareItems((NotificationItem) item1, (NotificationItem) item2);
            }

            public int compareItems(NotificationItem item1, NotificationItem item2) {
                // Comparing the second item's time with the first reverses the order: timestamps
                // 100 and 200 come out as 200, 100.
                return Long.valueOf(item2.getTimestamp()).compareTo(Long.valueOf(item1.getTimestamp()));
            }
        });
    }

    private static void parseItem(Element li, NotificationItem item) {
        // Each li must contain all four elements; first() gives null for a missing one, and the
        // later calls on it then throw.
        Element aThumb = li.select("a.thumbnail").first();
        Element pTimestamp = li.select("p.timestamp").first();
        Element divContent = li.select("div.content-wrapper").first();
        Element img = li.select("img").first();

        // Done before html() is read, so anchors in the stored content keep their text but lose
        // their targets.
        removeAnchorHref(divContent);

        item.setType(parseType(li));
        item.setLink(aThumb.attr("href"));
        item.setTimestamp(Long.valueOf(pTimestamp.attr("data-timestamp")));
        // Removed after its attribute is read and before the content is serialised, so the
        // timestamp text stays out of the content if the paragraph sits inside the wrapper.
        pTimestamp.remove();
        item.setHtmlContent(divContent.html());
        item.setImageUrl(img.attr("src"));


    }

    /**
     * Parses the notification type from the classname
     */
    private static int parseType(Element li) {
        // Checked in this order, so an li carrying several of these classes gets the first match,
        // with like-activity winning.
        if (li.hasClass("like-activity")) {
            return 0;
        } else if (li.hasClass("mention-activity")) {
            return 1;
        } else if (li.hasClass("follow-activity")) {
            return 2;
        } else if (li.hasClass("comment-activity")) {
            return 3;
        }

        throw new IllegalArgumentException("Notification type not found");
    }

    private static void removeAnchorHref(Element div) {
        div.select("a").removeAttr("href");
    }
}
