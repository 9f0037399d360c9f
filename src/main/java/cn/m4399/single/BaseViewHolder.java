package cn.m4399.single;

import android.view.View;

/**
 * Holds the views of one list item; ViewHolderAdapter creates one per item view.
 */
public abstract class BaseViewHolder<T> {
    protected abstract void bindViews(View root);

    protected abstract void bindItem(T item, boolean selected);
}
