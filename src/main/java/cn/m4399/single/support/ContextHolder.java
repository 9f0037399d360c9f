package cn.m4399.single.support;

import android.app.Activity;
import android.content.Context;

import cn.m4399.single.basic.DeviceInfo;

/**
 * The context to start pages from: the sdk's current Activity, or the application context when
 * there is none.
 */
public class ContextHolder {

    public static Context get() {
        Activity activity = DeviceInfo.getInstance().getActivity();
        return activity != null ? activity : Sdk.getAppContext();
    }
}
