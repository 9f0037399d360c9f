package cn.m4399.single.component;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import cn.m4399.single.support.ResourceUtils;

/**
 * Drives the navigation bar of a page: a title, a back icon, and pages pushed onto the host.
 */
public class Navigator {
    private final View contentView;

    public Navigator(View contentView) {
        this.contentView = contentView;
    }

    /**
     * An Integer is the title's string res id; a Fragment is shown in the host, back returning
     * to the current page.
     */
    public Navigator push(Object page) {
        if (page instanceof Integer) {
            TextView title = (TextView) find("m4399single_id_tv_nav_title");
            if (title != null) {
                title.setText((Integer) page);
            }
        } else if (page instanceof Fragment) {
            HostActivity host = contentView == null ? null : host(contentView.getContext());
            if (host != null) {
                host.showFragment((Fragment) page, true);
            }
        }
        return this;
    }

    public Navigator enableBack(View.OnClickListener listener) {
        View back = find("m4399single_id_iv_nav_back");
        if (back != null) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(listener);
        }
        return this;
    }

    public Navigator disableBack() {
        View back = find("m4399single_id_iv_nav_back");
        if (back != null) {
            back.setVisibility(View.GONE);
            back.setOnClickListener(null);
        }
        return this;
    }

    private View find(String id) {
        return contentView == null ? null : contentView.findViewById(ResourceUtils.id(id));
    }

    private static HostActivity host(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof HostActivity) {
                return (HostActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
