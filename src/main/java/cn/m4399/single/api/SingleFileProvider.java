package cn.m4399.single.api;

import android.support.v4.content.FileProvider;

/**
 * Declared in the manifest with the authority "<package>.single.FileProvider".
 */
public class SingleFileProvider extends FileProvider {
}
