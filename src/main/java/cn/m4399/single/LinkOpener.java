package cn.m4399.single;

import cn.m4399.single.anti.handler.LinkInfo;
import cn.m4399.single.basic.DeviceInfo;

/**
 * Opens a popup's link in a web page titled with its text.
 */
public class LinkOpener {
    public static void open(LinkInfo link) {
        WebOpener.open(DeviceInfo.getInstance().getActivity(), link.url, link.text);
    }
}
