/*
 * Holds paging tokens. Each has-method is true only when its token is neither null nor empty,
 * since TextUtils.isEmpty treats both alike.
 */
package com.syvefen.model;

import android.text.TextUtils;

public class Pagination {
    public String next_max_id;
    public String next_max_like_id;
    public String next_cursor;

    public boolean hasNextId() {
        return !TextUtils.isEmpty(next_max_id);
    }

    public boolean hasNextLikeId() {
        return !TextUtils.isEmpty(next_max_like_id);
    }

    public boolean hasNextCursor() {
        return !TextUtils.isEmpty(next_cursor);
    }
}
