package com.module.similarphoto.g;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class Logger {

    /**
     * Logging calls are no-ops and their messages are discarded.
     */
    public static void log(String message) {
    }

    public static void error(String message) {
    }

    /**
     * Retrieves the device's app version
     *
     * @param context The context from which to retrieve the version number
     * @return The version string
     */
    public static String getVersionName(Context context) {
        String versionName;
        try {
            // Returns an empty string for a null context or any lookup failure instead of
            // throwing.
            if (context != null) {
                String pkg = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(pkg, 0);
                versionName = info.versionName;
            } else {
                versionName = "";
            }
        } catch (Exception e) {
            versionName = "";
        }
        return versionName;
    }

    /**
     * Format the given long that represents file size
     *
     * @param size The size to be formatted
     * @return Formatted size
     */
    public static String format(long size) {
        String unit;
        double newSize;

        // Assuming that the parameter is measured in bytes (this is to avoid
        // casting and rounding up errors that may mislead the size)

        // Less than a kilobyte
        if (size < 1024) {
            newSize = size;
            unit = "byte";
        }
        // Less than a megabyte
        else if (size < 1024 * 1024) {
            newSize = size / 1024.00;
            unit = "KB";
        }
        // Less than a gigabyte
        else if (size < 1024 * 1024 * 1024) {
            newSize = size / (1024.00 * 1024);
            unit = "MB";
        } else {
            newSize = size / (1024.00 * 1024 * 1024);
            if (newSize < 0) {
                newSize = 0;
            }
            unit = "GB";
        }
        // Two decimals with 1024-based units, e.g. 1536 gives "1.50KB" and 5242880 gives "5.00MB".
        // The decimal separator follows the default locale.
        return String.format("%.2f%s", newSize, unit);
    }

    /**
     * create bitmap and scaled to a smaller size
     *
     * @param path      file path
     * @param newWidth  new bitmap width
     * @param newHeight new bitmap height
     * @return bitmap image or null
     */
    public static Bitmap decodeScaledBitmap(String path, int newWidth, int newHeight) {
        Bitmap resizedBitmap = null;
        // Decodes the full-resolution file before scaling, so memory use follows the source image
        // size. The aspect ratio is not kept. Returns null when the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if (bitmap != null) {
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return resizedBitmap;
    }

    /**
     * grayscale bitmap
     *
     * @param bmpToConvert bitmap to be converted to grayscale color
     * @return grayscale bitmap image
     */
    public static Bitmap toGrayscale(Bitmap bmpToConvert) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0F);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // Works on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap grayBitmap = bmpToConvert.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(grayBitmap);
        canvas.drawBitmap(grayBitmap, 0, 0, paint);
        return grayBitmap;
    }

    public static int hammingDistance(String note1, String note2) {
        int distance = 0;
        // Returns -1 when the lengths differ. Both strings must be non-null.
        if (note1.length() == note2.length()) {
            for (int i = 0; i < note1.length(); i++) {
                if (note1.charAt(i) != note2.charAt(i)) {
                    distance++;
                }
            }
            return distance;
        } else {
            return -1;
        }
    }

    /**
     * One '1' or '0' per pixel, depending on whether the pixel is at or above the mean brightness,
     * walking column by column. An 8x8 bitmap yields 64 characters.
     */
    public static String computeHash(final Bitmap mediaBitmap) {
        int width = mediaBitmap.getWidth();
        int height = mediaBitmap.getHeight();
        int mean = 0;

        int totalPixels = 0;
        int totalAverageMean = 0;

        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                // Reads only the lowest (blue) byte. After toGrayscale all three colour channels
                // are equal, so this byte is the gray level.
                totalAverageMean += (mediaBitmap.getPixel(w, h) & 0xFF);
                totalPixels++;
            }
        }

        // The bitmap must have at least one pixel, or this divides by zero. Integer division
        // truncates the mean.
        mean = totalAverageMean / totalPixels;

        StringBuilder binary = new StringBuilder();
        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                int bmpVal = mediaBitmap.getPixel(w, h) & 0xFF;
                if (bmpVal >= mean) {
                    binary.append("1");
                } else {
                    binary.append("0");
                }
            }
        }
        return binary.toString();
    }

}
