/*
 * ListView-style adapter that shows comment previews, each row holding the author's profile
 * picture and the username in a styled span followed by the comment text. setComments copies the
 * given comments and refreshes the views. getCount reports a fixed number of rows that cycle
 * through the stored comments, so a flipping container can keep advancing.
 */
package com.syvefen.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import api.model.Comment;

import com.syvefen.R;
import com.syvefen.util.ThemeUtils;
import com.syvefen.view.ProfileImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentPreviewAdapter extends BaseAdapter {
    private Context context;
    /**
     * Owned copy; setComments refills it instead of keeping the caller's list.
     */
    private List<Comment> comments = new ArrayList<>();

    public CommentPreviewAdapter(Context context) {
        this.context = context;
    }

    /**
     * addAll copies the elements, so a subList view passed by the caller is not read again later.
     */
    public void setComments(List<Comment> comments) {
        this.comments.clear();
        this.comments.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A fixed 20 rows, with getView mapping each row onto the stored comments via wrapIndex.
        // With 3 comments, rows 0..19 show comment 0,1,2,0,1,2,... Without comments there is no row.
        return comments.isEmpty() ? 0 : 20;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    /**
     * Requires at least one stored comment, since wrapIndex takes a remainder by the count.
     */
    public Comment getComment(int position) {
        return comments.get(wrapIndex(position, comments.size()));
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentViewHolder holder;
        View view;

        // New rows inflate the layout and keep their view lookups in the tag, so reused rows skip
        // findViewById.
        if (convertView == null){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_preview, parent, false);
            holder = new CommentViewHolder();

            holder.root = view.findViewById(R.id.comment_item_root);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.profileImage = (ProfileImageView) view.findViewById(R.id.profile_image);
            view.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
            view = convertView;
        }

        Comment comment = comments.get(wrapIndex(position, comments.size()));
        // A reused row's image is reset to the themed placeholder before the new URL is applied.
        holder.profileImage.setImageResource(ThemeUtils.resolveThemeAttributeResId(context, R.attr.profileImagePlaceholder));
        holder.profileImage.setImageUrl(comment.user.profilePicUrl);
        bindText(holder.text, comment.user.username, comment.text);

        return view;
    }

    /**
     * Yields 0..n-1 even for negative i: for i=-1, n=3, -1%3 is -1, plus 3 is 2, and 2%3 is 2; for
     * i=7 the result is 1.
     */
    private int wrapIndex(int i, int n){
        return (i % n + n) % n;
    }

    private void bindText(TextView textView, String username, String text){
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(username);
        ssb.append(" ");
        ssb.append(text);
        TextAppearanceSpan usernameSpan = new TextAppearanceSpan(context, R.style.TextAppearance_Instagram_Username);
        // The span covers exactly the username's characters, and EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge unstyled.
        ssb.setSpan(usernameSpan, 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    public static class CommentViewHolder {
        public View root;
        public ProfileImageView profileImage;
        public TextView text;
    }
}
