package cn.m4399.single.gamebox;

import cn.m4399.single.basic.DeviceInfo;
import cn.m4399.single.support.Checker;

public class GameBoxUtils {
    /**
     * Sign-in goes through the game box when the config allows it and the box is installed.
     */
    public static boolean isGameBox() {
        DeviceInfo core = DeviceInfo.getInstance();
        return core.isInited() && core.getGameConfig().gameboxAuthLogin
                && Checker.isGameCenterInstalled();
    }
}
