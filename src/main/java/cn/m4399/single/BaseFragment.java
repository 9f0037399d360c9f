/*
 * Each page is made through newInstance with a Bundle and checks that Bundle in readArguments
 * during onCreate; a failed check closes the host activity. onCreateView inflates layoutId and
 * runs setupViews only when the arguments passed, so subclasses can rely on their fields there.
 * The find and set helpers tolerate a missing view or a page with no view yet. The config and user
 * getters read the shared DeviceInfo singleton.
 */
package cn.m4399.single;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.single.basic.AppConfig;
import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.basic.UserModel;

/**
 * Base of the pages shown in HostActivity. The arguments are read once when the page is created;
 * setupViews runs each time its view is made, after the arguments have been read.
 */
public abstract class BaseFragment extends Fragment {
    protected View rootView;
    protected View contentView;
    private boolean argumentsRead;

    public static BaseFragment newInstance(Class<? extends BaseFragment> clazz, Bundle arguments) {
        try {
            // clazz.newInstance needs a public no-argument constructor. Any failure, such as an
            // abstract class or a throwing constructor, is rethrown with the class name as the
            // message.
            BaseFragment fragment = clazz.newInstance();
            fragment.setArguments(arguments);
            return fragment;
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    protected abstract int layoutId();

    protected boolean readArguments() {
        return true;
    }

    protected void setupViews() {
    }

    /**
     * Called before the host closes this page.
     */
    public void onExit() {
    }

    /**
     * Returns true when the page took the back key itself.
     */
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        argumentsRead = readArguments();
        if (!argumentsRead) {
            // finish does not stop the fragment at once, and it may still reach onCreateView;
            // argumentsRead keeps setupViews from running on bad arguments there.
            close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(layoutId(), container, false);
        // contentView starts out equal to rootView, and subclasses can point it at an inner view.
        contentView = rootView;
        if (argumentsRead) {
            setupViews();
        }
        return rootView;
    }

    protected View findView(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    protected void setClickListener(int id, View.OnClickListener listener) {
        View view = findView(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected void setText(int id, CharSequence text) {
        TextView view = (TextView) findView(id);
        if (view != null) {
            view.setText(text);
        }
    }

    protected void setOptionalText(int id, String text, boolean visible) {
        TextView view = (TextView) findView(id);
        if (view != null) {
            // Visibility is set before the text, so with visible false the view is GONE but still
            // holds the text.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            view.setText(text);
        }
    }

    /**
     * Returns to the previous page, or closes the host when there is none.
     */
    protected void goBack() {
        // getFragmentManager is null once the page is detached; in that case, as with an empty
        // back stack, the host is closed.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            close();
        }
    }

    public void close() {
        // onExit runs even when the page is detached and getActivity is null, so a subclass's
        // cleanup does not depend on an activity.
        onExit();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    protected AppConfig.GameConfig operateConfig() {
        return DeviceInfo.getInstance().getGameConfig();
    }

    protected AppConfig.PayConfig payConfig() {
        return DeviceInfo.getInstance().getPayConfig();
    }

    protected UserModel user() {
        return DeviceInfo.getInstance().getUser();
    }
}
