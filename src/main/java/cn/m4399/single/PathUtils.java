package cn.m4399.single;

import java.io.File;

final class PathUtils {

    /**
     * Returns the file's text, or "" when it can't be read.
     */
    static String read(String dir, String fileName) {
        String text = FileUtil.readString(new File(dir, fileName).getPath());
        return text == null ? "" : text;
    }
}
