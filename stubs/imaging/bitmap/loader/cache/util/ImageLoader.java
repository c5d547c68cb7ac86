// Stand-in for the bitmap loader: shows installed packages' icons, scaled to imageSize, through a
// memory cache. Loads synchronously on the calling thread.
package imaging.bitmap.loader.cache.util;

import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageLoader {

    private Context context;
    private int imageSize;
    private int loadingImageResId = 0;
    private ImageCache imageCache;

    public ImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        loadingImageResId = resId;
    }

    /**
     * Creates the memory cache. The fragment manager is not used.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams params) {
        imageCache = new ImageCache(params);
    }

    /**
     * Shows the package's icon, from the cache if it is there. Otherwise the loading image is
     * shown, then replaced by the icon; it stays if the package is not installed.
     */
    public void loadImage(PackageIconRequest request, ImageView imageView) {
        String key = request.packageName;

        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.getBitmapFromMemCache(key);
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }

        if (loadingImageResId != 0) {
            imageView.setImageResource(loadingImageResId);
        }

        bitmap = loadIcon(key);
        if (bitmap != null) {
            if (imageCache != null) {
                imageCache.addBitmapToMemoryCache(key, bitmap);
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The package's icon drawn into an imageSize x imageSize bitmap, or null if the package is not
     * found.
     */
    private Bitmap loadIcon(String packageName) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, imageSize, imageSize);
        icon.draw(canvas);
        return bitmap;
    }
}
