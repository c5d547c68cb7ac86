/*
 * Turns drawables into bitmaps, scales them to a square icon size chosen from the maximum heap,
 * and for trusted icons flattens them onto an opaque light background. The four icon getters share
 * one pipeline: fetch a drawable from an installed package through PackageUtils or from a
 * resource, rasterize it with drawableToBitmap, and scale it with scaleBitmap. Trusted icons then
 * pass through withBackground. The Small and plain variants follow the same steps and sizes. Each
 * getter returns null when no drawable is found.
 */
package com.calletor.tmgr.phoneusagetime.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class BitmapUtils {

    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        // Drawables without an intrinsic size report zero or a negative value, such as -1 for a
        // color drawable, and createBitmap rejects those sizes, so they are drawn into a 1x1
        // bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 &&
                drawable.getIntrinsicHeight() > 0 ) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable is stretched to fill the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Scales each axis on its own to the limits, so the aspect ratio is not kept. A 96x72 source
     * with limits 64x64 gets factors 0.667 and 0.889.
     */
    public static Bitmap scaleBitmap(Bitmap src, int widthLimit, int heightLimit, boolean recycleSrc) {

        int width = src.getWidth();
        int height = src.getHeight();

        float scaleWidth = ((float) widthLimit) / width;
        float scaleHeight = ((float) heightLimit) / height;
        // create matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bitmap
        matrix.postScale(scaleWidth, scaleHeight);
        // With filtering off, pixels are sampled without smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(
                src, 0, 0, width, height, matrix, false);


        // Every caller in this class passes false, so the source bitmap is left for the garbage
        // collector.
        if (recycleSrc){
            src.recycle();
        }

        return resizedBitmap;
    }

    /**
     * Returns null when the package is not installed or has no icon, since getAppIcon then returns
     * null.
     */
    public static Bitmap getPackageIconSmall(Context context, String packageName, boolean trusted) {
        Bitmap iconBitmap=null;

        Drawable drawable = PackageUtils.getAppIcon(context, packageName);
        if (drawable !=null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            if (bitmap != null) {

                // Heaps of 127 MB or less get 48x48 icons, and larger heaps get 64x64.
                boolean isLowOnMem = (MemoryUtils.getMaxHeapMb() <= 127);
                if (isLowOnMem){
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 48, 48, false);
                }
                else {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 64, 64, false);
                }

                if (trusted) {

                    // Trusted icons are flattened onto an opaque near-white fill; RGB_565 has no
                    // alpha, so transparent areas take that color. Untrusted icons keep their
                    // ARGB_8888 transparency.
                    Bitmap bitmapWithBg = BitmapUtils.withBackground(bitmap, Bitmap.Config.RGB_565, 0xffFAFAFA);
                    if (bitmapWithBg != null) {
                        iconBitmap = bitmapWithBg;
                    }
                } else {
                    if (bitmap != null) {
                        iconBitmap =  bitmap;
                    }
                }
            }
        }
        return  iconBitmap;
    }

    public static Bitmap getResourceIconSmall(Context context, int resId, boolean trusted) {

        Bitmap iconBitmap=null;

        Drawable drawable = ContextCompat.getDrawable(context, resId);

        if (drawable !=null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            if (bitmap != null) {

                boolean isLowOnMem = (MemoryUtils.getMaxHeapMb() <= 127);
                if (isLowOnMem){
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 48, 48, false);
                }
                else {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 64, 64, false);
                }

                if (trusted) {

                    Bitmap bitmapWithBg = BitmapUtils.withBackground(bitmap, Bitmap.Config.RGB_565, 0xffFAFAFA);
                    if (bitmapWithBg != null) {
                        iconBitmap = bitmapWithBg;
                    }
                } else {
                    if (bitmap != null) {
                        iconBitmap =  bitmap;
                    }
                }
            }
        }
        return  iconBitmap;
    }


    /**
     * Returns a new bitmap the size of src, filled with color first and then overlaid with src at
     * the origin.
     */
    public static Bitmap withBackground(Bitmap src, Bitmap.Config config, int color) {

        Bitmap newBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), config);
        newBitmap.eraseColor(color);

        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        // drawBitmap uses only the paint's alpha here, which is opaque, so src keeps its own
        // colors at full opacity.
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(src, 0, 0, paint);

        return newBitmap;
    }

    /**
     * Same steps and sizes as getPackageIconSmall, so both return icons of equal size.
     */
    public static Bitmap getPackageIcon(Context context, String packageName, boolean trusted) {
        Bitmap iconBitmap=null;

        Drawable drawable = PackageUtils.getAppIcon(context, packageName);
        if (drawable !=null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            if (bitmap != null) {

                boolean isLowOnMem = (MemoryUtils.getMaxHeapMb() <= 127);
                if (isLowOnMem){
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 48, 48, false);
                }
                else {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 64, 64, false);
                }

                if (trusted) {

                    Bitmap bitmapWithBg = BitmapUtils.withBackground(bitmap, Bitmap.Config.RGB_565, 0xffFAFAFA);
                    if (bitmapWithBg != null) {
                        iconBitmap = bitmapWithBg;
                    }
                } else {
                    if (bitmap != null) {
                        iconBitmap =  bitmap;
                    }
                }
            }
        }
        return  iconBitmap;
    }

    /**
     * Resource counterpart of getPackageIcon, with the same steps as getResourceIconSmall.
     */
    public static Bitmap getResourceIcon(Context context, int resId, boolean trusted) {

        Bitmap iconBitmap=null;

        Drawable drawable = ContextCompat.getDrawable(context, resId);

        if (drawable !=null) {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            if (bitmap != null) {

                boolean isLowOnMem = (MemoryUtils.getMaxHeapMb() <= 127);
                if (isLowOnMem){
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 48, 48, false);
                }
                else {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, 64, 64, false);
                }

                if (trusted) {

                    Bitmap bitmapWithBg = BitmapUtils.withBackground(bitmap, Bitmap.Config.RGB_565, 0xffFAFAFA);
                    if (bitmapWithBg != null) {
                        iconBitmap = bitmapWithBg;
                    }
                } else {
                    if (bitmap != null) {
                        iconBitmap =  bitmap;
                    }
                }
            }
        }
        return  iconBitmap;
    }

}
