package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MRGSImageUtils {
    /**
     * Create bitmap from file path
     *
     * @param filePath - path of file
     * @return - optional bitmap
     */
    public static Optional<Bitmap> getBitmap(final String filePath) {
        // Gives an empty Optional for a null path, a missing file, or data the decoder cannot
        // read.
        Bitmap bitmap = null;
        if (filePath == null) {
            return Optional.ofNullable(bitmap);
        }

        File imgFile = new File(filePath);

        if (!imgFile.exists()) {
            MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            return Optional.ofNullable(bitmap);
        }

        try (InputStream is = new BufferedInputStream(new FileInputStream(imgFile))) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Optional.ofNullable(bitmap);
    }

    /**
     * Return size of image using filePath.
     *
     * @param filePath - path to file
     * @return - Rect
     */
    public static Rect getBitmapSize(final String filePath) {
        // Gives a zero-size Rect for a null path, a missing file, or any error thrown while
        // decoding.
        Rect size = new Rect(0, 0, 0, 0);
        try {
            if (filePath != null) {
                File imgFile = new File(filePath);
                if (!imgFile.exists()) return size;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is read, so no pixel memory is allocated.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                size = new Rect(0, 0, options.outWidth, options.outHeight);
            }
        } catch (Throwable e) {
        }
        return size;
    }

    /**
     * Create scale factor to make image fit targetWidth and targetHeight.
     *
     * @param sourceWidth  - width of original image
     * @param sourceHeight - height of original image
     * @param targetWidth  - target width of image
     * @param targetHeight - target height of image
     * @return - scale factor
     */
    public static long getScaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {

        // The larger ratio is used so that both dimensions fit. For a 1000x500 source and a
        // 300x300 target: max(500/300, 1000/300) = 3.33.
        float factor = Math.max(((float) sourceHeight / targetHeight),
                ((float) sourceWidth / targetWidth));

        // The factor is floored, so 3.33 becomes 3. A source smaller than the target gives 0.
        return Math.round(Math.floor(factor));

    }


    /**
     * Create scaled copy of original image.
     *
     * @param path            - path
     * @param inSampleSize    - sample size
     * @return - optional bitmap
     */
    public static Optional<Bitmap> getScaledBitmap(final String path, final int inSampleSize) {
        // BitmapFactory can not read image if file isn't exists.
        if (path != null && new File(path).exists()) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // BitmapFactory treats values below 1 as 1 and rounds others down to a power of 2,
                // so 3 decodes at half size.
                options.inSampleSize = inSampleSize;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // This flag is honoured only before Lollipop.
                    options.inPurgeable = true;
                }
                return Optional.ofNullable(BitmapFactory.decodeFile(path, options));
            } catch (Throwable e) {
                MRGSLog.error("getScaledBitmap", e);
            }
        }
        return Optional.empty();
    }

    /**
     * Return scaled copy of original bitmap.
     *
     * @param path         - path of file
     * @param sourceWidth  - source image width
     * @param sourceHeight - source image height
     * @param targetWidth  - target image width
     * @param targetHeight - target image height
     * @return scaled bitmap
     */
    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String path, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        // An OutOfMemoryError is swallowed after a gc hint, and an empty Optional is returned.
        Optional<Bitmap> resultBitmap = Optional.empty();
        try {
            long maxHeap = Runtime.getRuntime().maxMemory();
            // With enough heap and a scale factor below 2, load the original image and scale it to
            // targetWidth, targetHeight. Otherwise decode with inSampleSize.
            int inSampleSize = (int) getScaleFactor(sourceWidth, sourceHeight, targetWidth, targetHeight);
            // The image is decoded at full size only when the max heap is at least 68,000,000
            // bytes and the factor is 0 or 1. For example, 400x400 into 300x300 gives factor 1, so
            // the image is loaded whole and then scaled down.
            if (maxHeap >= 68000000L && inSampleSize < 2) {
                // load original image
                resultBitmap = getBitmap(path);
                if (resultBitmap.isPresent()) {
                    // scaled copy of original image
                    resultBitmap = scaleBitmap(resultBitmap.get(), targetWidth, targetHeight);
                }
            } else {
                resultBitmap = getScaledBitmap(path, inSampleSize);
            }
        } catch (OutOfMemoryError e) {
            System.gc();
        }
        return resultBitmap;
    }

    /**
     * Scales without filtering.
     */
    public static Optional<Bitmap> scaleBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        return scaleBitmap(sourceBitmap, targetWidth, targetHeight, false);
    }

    /**
     * Create scaled copy of bitmap. Scale factor will be float number.
     *
     * @param sourceBitmap - original bitmap
     * @param targetWidth  - width of new scaled image
     * @param targetHeight - height of new scaled image
     * @param filter       - filter (true - scale with filtration)
     * @return - optional bitmap
     */
    public static Optional<Bitmap> scaleBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight, boolean filter) {
        float width = sourceBitmap.getWidth();
        float height = sourceBitmap.getHeight();
        // The smaller ratio keeps the aspect and fits inside the target: 1000x500 into 300x300
        // gives 0.3, which is 300x150. Sizes are truncated by the int cast, and a small source is
        // scaled up.
        float scaleRatio = Math.min(targetHeight / height, targetWidth / width);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int) (scaleRatio * width), (int) (scaleRatio * height), filter);
        return Optional.ofNullable(scaledBitmap);
    }
}
