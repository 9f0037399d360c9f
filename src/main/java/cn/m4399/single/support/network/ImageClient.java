/*
 * Gives volley's ImageLoader a memory cache of decoded bitmaps, keyed by the loader's cache key.
 * The loader checks the cache before a network fetch and stores each decoded result in it.
 */
package cn.m4399.single.support.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image loader with a memory cache of decoded bitmaps.
 */
public class ImageClient extends ImageLoader {

    public ImageClient(RequestQueue queue) {
        super(queue, new BitmapCache());
    }

    private static class BitmapCache implements ImageCache {
        // A sixteenth of the heap, counted in bytes.
        private final LruCache<String, Bitmap> cache =
                new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        // Counting each bitmap's bytes matches the limit, which is also in bytes:
                        // a 100x100 ARGB_8888 bitmap counts 40,000.
                        return value.getByteCount();
                    }
                };

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
}
