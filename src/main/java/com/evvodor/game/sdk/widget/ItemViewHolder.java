/*
 * A RecyclerView holder that looks up child views of its item by id once, then serves them from a
 * per-holder SparseArray cache. The typed getters cast the cached view. The setters return the
 * holder, so calls can be chained, as in holder.setText(a, "x").setOnClickListener(b, l).
 */
package com.evvodor.game.sdk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder  {

    /**
     * Maps a view id to the child found under itemView. An entry stays valid only while that
     * layout's children are not replaced.
     */
    private SparseArray<View> views;
    private Context context;

    public ItemViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        views = new SparseArray<>();
    }

    @SuppressWarnings("unchecked")
    private  <T extends View> T findCachedView(int id) {
        View view = views.get(id);
        // A failed lookup stores null, which reads back as a miss, so a missing id is searched
        // again on every call instead of being remembered.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // This cast is unchecked. A wrong view type shows up as a ClassCastException where the
        // caller assigns the result, for example in setText when the id is not a TextView.
        return (T) view;
    }

    /**
     * Each typed getter goes through the same cache, so repeated calls for one id cost a single
     * findViewById.
     */
    public Button getButton(int id) {
        return (Button) getView(id);
    }

    public EditText getEditText(int id) {
        return (EditText) getView(id);
    }

    public ImageButton getImageButton(int id) {
        return (ImageButton) getView(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) getView(id);
    }

    public TextView getTextView(int id) {
        return (TextView) getView(id);
    }

    public View getView(int viewId) {
        return findCachedView(viewId);
    }

    public ItemViewHolder setText(int viewId, String value) {
        TextView view = findCachedView(viewId);
        view.setText(value);
        return this;
    }

    public ItemViewHolder setBackgroundResource(int viewId, int resId) {
        findCachedView(viewId).setBackgroundResource(resId);
        return this;
    }

    public ItemViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        findCachedView(viewId).setOnClickListener(listener);
        return this;
    }

    public ItemViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = findCachedView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }
}
