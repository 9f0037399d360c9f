package cn.m4399.single.component.dialog;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

/**
 * A dialog whose buttons come from stubs: subclasses inflate them in setupActions, register
 * their actions and apply them once all are inflated.
 */
public abstract class ActionDialog extends AbsDialog {
    private final SparseArray<Action> actions = new SparseArray<>();

    public ActionDialog(Activity activity, DialogParams params) {
        super(activity, params);
    }

    @Override
    protected void fillContent() {
        setupContent();
        setupActions();
    }

    protected void setupContent() {
    }

    protected void setupActions() {
    }

    protected void setLabel(int viewId, int strRes) {
        setViewText(viewId, strRes);
    }

    protected void setAction(int viewId, int which, OnClickListener listener) {
        actions.put(viewId, new Action(which, listener));
    }

    /**
     * Binds each registered action to its view; a click calls the listener with this dialog.
     */
    protected void applyActions() {
        for (int i = 0; i < actions.size(); i++) {
            final Action action = actions.valueAt(i);
            setOnClick(actions.keyAt(i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.listener.onClick(ActionDialog.this, action.which);
                }
            });
        }
    }

    protected void setOnClick(int viewId, View.OnClickListener listener) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    private static class Action {
        final int which;
        final OnClickListener listener;

        Action(int which, OnClickListener listener) {
            this.which = which;
            this.listener = listener;
        }
    }
}
