/*
 * Static display helpers. They cover colour tints and brightness tests, bitmap loading scaled to a
 * size limit and turned upright from EXIF orientation, keyboard display, and dp-to-pixel and
 * screen-size lookups. scaleBitmap reads the image twice through the content resolver: first only
 * its bounds, then its pixels at a power-of-two sample size. A final exact scale follows when the
 * result is still too large.
 */
package com.zenmebex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UI {
    /**
     * Moves each channel of the colour the given fraction of the way to black (darken) or to white.
     */
    public static int offsetColor(int color, float amount, boolean darken) {
        // Example: a red of 200 with amount 0.5 becomes 100 when darkened, and 200 + 55 × 0.5 =
        // 227.5, rounded to 228, when lightened. Alpha is kept.
        int target = darken ? 0 : 255;
        return Color.argb(Color.alpha(color),
            Math.round(Color.red(color) + (target - Color.red(color)) * amount),
            Math.round(Color.green(color) + (target - Color.green(color)) * amount),
            Math.round(Color.blue(color) + (target - Color.blue(color)) * amount));
    }

    /** True when the colour's perceived brightness is over half. */
    public static boolean isLightColor(int color) {
        // Pure green gives 0.587 × 255 ≈ 149.7, which counts as light. Pure red gives about 76.2,
        // which counts as dark.
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 127.5;
    }

    /**
     * Decodes the image behind the URI so that its longer side is at most maxSize pixels; null when
     * it can't be decoded.
     */
    public static Bitmap scaleBitmap(Context context, Uri uri, int maxSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        decodeStream(context, uri, options);
        int longerSide = Math.max(options.outWidth, options.outHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Halving stays at or above maxSize. For a longer side of 4000 and maxSize 1000, the
        // sample goes 1 → 2 → 4 and stops, since 4000/8 = 500 < 1000. The decode is then 1000
        // pixels on its longer side.
        while (longerSide / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decodeStream(context, uri, options);
        if (bitmap == null) {
            return null;
        }
        // For a longer side of 3000 and maxSize 1000, the sample is 2, giving 1500, so the scale
        // is 1000/1500 ≈ 0.67 and the bitmap is resized to 1000. A scale of 1 returns the decoded
        // bitmap as it is.
        float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale == 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
            Math.round(bitmap.getHeight() * scale), true);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws FileNotFoundException {
        // Each call opens a new stream, because the first decode consumes the one it reads.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            // Other I/O errors, such as a failed close, are rethrown as FileNotFoundException so
            // callers handle only the one declared type.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /** Turns the bitmap upright for an EXIF orientation; other orientations leave it as it is. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        // Makes a rotated copy with filtering; width and height swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void activateKeyboardOnEditText(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is focused first, since the input method shows the keyboard for the focused
        // view.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int dpToPx(Context context, int dp) {
        // At density 2.0, 16 dp gives 32 px; at 1.5, 15 dp gives 22.5, which rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }
}
