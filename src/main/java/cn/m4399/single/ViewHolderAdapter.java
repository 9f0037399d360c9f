/*
 * Adapter that builds item views from one layout and lets a holder class fill them. A view is
 * inflated and its holder is created by reflection only when the list has no recycled view to
 * offer. The holder is kept in the view's tag, and every bind passes the item along with whether
 * the list has that position checked.
 */
package cn.m4399.single;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * A list adapter that inflates one layout per item and binds it through a BaseViewHolder; an
 * item is selected when its list has it checked.
 */
public class ViewHolderAdapter<T> extends BaseAdapter {
    private final List<T> models;
    private final Class<? extends BaseViewHolder<T>> holderClass;
    private final int layoutRes;

    public ViewHolderAdapter(List<T> models, Class<? extends BaseViewHolder<T>> holderClass, int layoutRes) {
        this.models = models;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public T getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids only stay stable while the list's order
        // does.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder<T> holder;
        // A recycled view already carries its holder in its tag, so views are looked up once per
        // inflated view and not on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            holder = newHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder<T>) convertView.getTag();
        }
        // Computed on every bind because the checked state changes independently of the data; a
        // parent that is not an AbsListView always gets false.
        boolean selected = parent instanceof AbsListView && ((AbsListView) parent).isItemChecked(position);
        holder.bindItem(getItem(position), selected);
        return convertView;
    }

    /**
     * The holder class needs a no-argument constructor; if it has none, or creating it fails, the
     * adapter throws IllegalStateException with the class name.
     */
    private BaseViewHolder<T> newHolder() {
        try {
            // Holders may be package-private nested classes of their pages.
            Constructor<? extends BaseViewHolder<T>> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(holderClass.getName(), e);
        }
    }
}
