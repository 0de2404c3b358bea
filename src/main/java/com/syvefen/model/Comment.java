/*
 * Holds a comment and converts it to the api model's comment type.
 */
package com.syvefen.model;

public class Comment {
    public String id;
    public User from;
    public String text;
    public long created_time;

    public static api.model.Comment toApiComment(Comment from) {
        api.model.Comment to = new api.model.Comment();
        to.text = from.text;
        // The id must be a decimal number string, or Long.valueOf throws NumberFormatException.
        to.pk = Long.valueOf(from.id);
        to.createdAt = from.created_time;
        to.user = User.toApiUser(from.from);

        return to;
    }
}
