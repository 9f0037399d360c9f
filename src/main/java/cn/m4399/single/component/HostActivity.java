/*
 * Hosts the SDK's pages in one fragment container. A Builder packs the fragment class name, its
 * arguments and an optional theme into the start intent, and onCreate reads them back to create
 * the first page. Later pages replace it through showFragment. The back key goes first to the
 * current page, then to the back stack, then to the page's close(), and finally finishes the
 * activity.
 */
package cn.m4399.single.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.m4399.single.BaseFragment;
import cn.m4399.single.support.AlResult;
import cn.m4399.single.support.ResourceUtils;
import cn.m4399.single.support.ResultCallback;

import java.io.Serializable;

/**
 * The activity that hosts the SDK's pages. The fragment class and its arguments come in the intent.
 */
public class HostActivity extends FragmentActivity {
    /**
     * These keys are shared by Builder.start(), which writes the extras, and onCreate, which reads
     * them.
     */
    private static final String KEY_FRAGMENT = "HostActivity.KEY_FRAGMENT";
    private static final String KEY_ARGUMENTS = "HostActivity.KEY_ARGUMENTS";
    private static final String KEY_THEME = "HostActivity.KEY_THEME";

    public static Builder with(Context context) {
        return new Builder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is created.
        int theme = getIntent().getIntExtra(KEY_THEME, 0);
        // A theme of 0 is the Builder's default and means the manifest theme is kept.
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.layoutId("m4399single_component_host_activity"));

        // After a restore the fragment manager brings the pages back itself.
        if (savedInstanceState == null) {
            // Builds the fragment from its class name and puts the intent's argument bundle on it.
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(KEY_FRAGMENT),
                    getIntent().getBundleExtra(KEY_ARGUMENTS));
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceUtils.id("m4399single_component_fl_container"), fragment)
                    .commit();
        }
    }

    /**
     * Replaces the current page; with addToBackStack the back key returns to it.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction()
                .replace(ResourceUtils.id("m4399single_component_fl_container"), fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // Commits even after the state has been saved, so a page can still be shown late; a change
        // made then may not survive a restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment current = currentFragment();
        // A BaseFragment that returns true from handleBack() consumes the key, and nothing else
        // runs.
        if (current instanceof BaseFragment && ((BaseFragment) current).handleBack()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Pages added with addToBackStack are popped first; only the first page reaches close() or
        // finish().
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else if (current instanceof BaseFragment) {
            ((BaseFragment) current).close();
        } else {
            finish();
        }
    }

    public ExitHandler exitHandler() {
        return new ExitHandler();
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager()
                .findFragmentById(ResourceUtils.id("m4399single_component_fl_container"));
    }

    /**
     * Lets the current page finish its work before the host goes away; calls back at once.
     */
    public class ExitHandler {
        public void handle(ResultCallback<Void> callback) {
            Fragment current = currentFragment();
            if (current instanceof BaseFragment) {
                ((BaseFragment) current).onExit();
            }
            callback.onFinished(AlResult.OK);
        }
    }

    /**
     * Builds the intent that starts the host with a page and its arguments.
     */
    public static class Builder {
        private final Context context;
        private final Bundle arguments = new Bundle();
        private Class<? extends Fragment> fragment;
        private int theme;

        Builder(Context context) {
            this.context = context;
        }

        public Builder fragment(Class<? extends Fragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder extra(String key, int value) {
            arguments.putInt(key, value);
            return this;
        }

        public Builder extra(String key, String value) {
            arguments.putString(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            return extra(key, value);
        }

        public Builder putSerializable(String key, Serializable value) {
            arguments.putSerializable(key, value);
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public void start() {
            // fragment must be set before start(); its class name is what onCreate instantiates.
            Intent intent = new Intent(context, HostActivity.class)
                    .putExtra(KEY_FRAGMENT, fragment.getName())
                    .putExtra(KEY_ARGUMENTS, arguments)
                    .putExtra(KEY_THEME, theme);
            // Starting an activity from a context that is not an activity requires a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
