/*
 * Holds one notification parsed from the inbox page: link, image URL, timestamp, an HTML fragment
 * and a type code. The HTML is turned into styled text only when it is read. The id equals the
 * type, so every item of one kind gets the same id.
 */
package com.syvefen.notification.inbox;

import android.text.Spanned;

import com.syvefen.util.HtmlUtil;

public class NotificationItem {
    private String imageUrl;
    private String content;
    private long timestamp;
    private String link;
    /**
     * Stays -1 until set; NotificationParser assigns 0 to 3.
     */
    private int type = -1;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Items of one type share an id, so they are grouped into one notification.
     */
    public int getId() {
        return type;
    }

    public Spanned getText() {
        return getSpannedContent();
    }

    public Spanned getSpannedContent() {
        return HtmlUtil.toSpanned(content);
    }

    public void setHtmlContent(String html) {
        content = html;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
