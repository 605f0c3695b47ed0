package com.ixdaren.mobileehr.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.app.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap decoding (sampled to the size needed), orientation fixes and Glide loading.
 */
public final class ImageUtil {

    private static final String TAG = LogUtil.makeTag(ImageUtil.class);

    private ImageUtil() {
    }

    //region Decoding

    /** Decodes a whole image file, turned upright by its EXIF orientation. Null if unreadable. */
    public static Bitmap decodeBitmapFromFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : rotateByExif(bitmap, readExifOrientation(file));
    }

    /**
     * Decodes an image file sampled down (by powers of two) to at least reqWidth x reqHeight, so
     * a camera photo is not loaded at full size. Null if unreadable.
     */
    public static Bitmap decodeBitmapFromFile(File file, int reqWidth, int reqHeight) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Decodes the image a content URI (e.g. from the photo picker) points at, turned upright by
     * its EXIF orientation.
     */
    public static Bitmap decodeBitmapFromContentUri(Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream stream = App.AppContext.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IOException("Could not open " + uri);
            }
            bitmap = BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) {
            throw new IOException("Could not decode image " + uri);
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream stream = App.AppContext.getContentResolver().openInputStream(uri)) {
            if (stream != null) {
                orientation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "decodeBitmapFromContentUri(): Warning - no EXIF data read - " + e.getMessage());
        }
        return rotateByExif(bitmap, orientation);
    }

    /**
     * Decodes a drawable resource sampled to the size of the view it fills. A width or height of
     * 0 or less (MATCH_PARENT/WRAP_CONTENT layout values) stands for the screen's size.
     */
    public static Bitmap decodeBitmapFromResource(int resId, int reqWidth, int reqHeight) {
        Resources resources = App.AppContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        if (reqWidth <= 0) {
            reqWidth = metrics.widthPixels;
        }
        if (reqHeight <= 0) {
            reqHeight = metrics.heightPixels;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * A stored image (bare file name in the app's files folder) decoded for a width x height
     * thumbnail. Null when the file is missing.
     */
    public static Bitmap getBitmapFromFile(String filename, int width, int height) {
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        return getBitmapFromFile(FileUtil.getFileByFilename(filename), width, height, false);
    }

    /**
     * An image file decoded at full size (width or height 0) or sampled for width x height, and
     * then turned upright by its EXIF orientation when asked to. Null when the file is missing.
     */
    public static Bitmap getBitmapFromFile(File file, int width, int height, boolean applyExifOrientation) {
        if (file == null || !file.exists()) {
            return null;
        }
        Bitmap bitmap = width > 0 && height > 0 ?
                decodeBitmapFromFile(file, width, height) :
                BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null && applyExifOrientation) {
            bitmap = rotateByExif(bitmap, readExifOrientation(file));
        }
        return bitmap;
    }

    /**
     * Largest power of two that keeps both sides at or above the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    //endregion

    //region Transforms

    /**
     * Re-encodes a bitmap as PNG (lossless, with alpha) and returns the decoded result, which is
     * what the saved .png file holds. The input is recycled when a new bitmap is returned.
     */
    public static Bitmap convertBitmapToPNG(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
            return bitmap;
        }
        byte[] bytes = out.toByteArray();
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (png == null) {
            return bitmap;
        }
        if (png != bitmap) {
            bitmap.recycle();
        }
        return png;
    }

    /**
     * Turns a photo upright according to the EXIF orientation of the camera's source file (the
     * decoded pixels ignore it). A client photo is also cropped to a centred square, the shape it
     * is shown in as the client's picture.
     */
    public static Bitmap transformImageIfNeeded(Bitmap bitmap, File source, boolean isClientPhoto) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = rotateByExif(bitmap, readExifOrientation(source));
        if (isClientPhoto && result.getWidth() != result.getHeight()) {
            int side = Math.min(result.getWidth(), result.getHeight());
            Bitmap square = Bitmap.createBitmap(result, (result.getWidth() - side) / 2, (result.getHeight() - side) / 2, side, side);
            if (square != result) {
                result.recycle();
            }
            result = square;
        }
        return result;
    }

    private static int readExifOrientation(File file) {
        if (file == null || !file.exists()) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        try {
            return new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            LogUtil.logWarning(TAG, "readExifOrientation(): Warning - could not read EXIF of " + file.getName() + " - " + e.getMessage());
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Applies an EXIF orientation to a bitmap; the input is recycled when a new bitmap results.
     */
    private static Bitmap rotateByExif(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    //endregion

    /**
     * Loads an image file into an ImageView with Glide. The file's modification time is part of
     * the cache key, so a file rewritten at the same path (a rotated photo) is loaded again.
     */
    public static void loadImageViewFromFileViaGlide(File file, ImageView imageView) {
        if (file == null || imageView == null) {
            LogUtil.logWarning(TAG, "loadImageViewFromFileViaGlide(): Warning - file or imageView is null - nothing loaded");
            return;
        }
        Glide.with(imageView.getContext())
                .load(file)
                .signature(new ObjectKey(file.lastModified()))
                .into(imageView);
    }
}
