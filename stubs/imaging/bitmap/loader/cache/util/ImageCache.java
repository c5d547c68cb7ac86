// Stand-in for the bitmap loader's cache: a memory cache of bitmaps, sized as a share of the heap.
package imaging.bitmap.loader.cache.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    private LruCache<String, Bitmap> memoryCache;

    public ImageCache(CacheParams params) {
        // Sized in kilobytes.
        int cacheSizeKb = (int) (params.memoryCachePercent * Runtime.getRuntime().maxMemory() / 1024);
        memoryCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int kb = bitmap.getByteCount() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memoryCache.get(key);
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    public static class CacheParams {

        public String uniqueName;
        public float memoryCachePercent = 0.1f;

        public CacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /**
         * The share of the heap the memory cache may use, from 0.01 to 0.8.
         */
        public void setMemoryCachePercent(float percent) {
            memoryCachePercent = percent;
        }
    }
}
