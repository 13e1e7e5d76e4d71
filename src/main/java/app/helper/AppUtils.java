/*
 * Stateless static helpers that each stand alone and share nothing between calls. They derive a
 * device id from Build fields, walk and delete files, write and scale bitmaps, and render QR codes
 * with ZXing, optionally drawing a centred logo. Most failures are printed and turned into a
 * fallback value or null rather than thrown; only an unknown error level in encodeQrCode throws.
 */
package app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Device, file, bitmap and QR-code helpers. Request signing and random strings are NetUtils'.
 */
public class AppUtils {

    /** A stable id of this device: the MD5 hex of its build fields. */
    public static String deviceId() {
        // The fields are joined without separators, so the id changes whenever any one of them
        // changes, for example when a system update alters FINGERPRINT.
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        try {
            return UpdateDialog.md5(fields.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: String.hashCode in hex gives at most 8 hex digits,
            // so an id from this path never matches one from the MD5 path.
            return Integer.toHexString(fields.hashCode());
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        // A null view throws NullPointerException here, so callers such as the show-button
        // runnables need their buttons already inflated.
        view.setVisibility(visibility);
    }

    /** The names of the files in dir; empty for a missing dir. */
    public static ArrayList<String> listFileNames(String dir) {
        String[] names = new File(dir).list();
        // File.list returns null for a missing path, a plain file or an I/O error, and all of
        // these map to an empty list; copying into a new ArrayList lets callers add and remove,
        // which the fixed-size Arrays.asList view would not allow.
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    /** Deletes path with everything in it. */
    public static void deleteDir(String path) {
        // Children are deleted depth first so that each directory is already empty when delete()
        // reaches it; listFiles is null for a plain file, which ends the recursion.
        File[] children = new File(path).listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteDir(children[i].getPath());
        }
        // The result of delete is ignored; a child that cannot be deleted also leaves every parent
        // above it in place, because a non-empty directory is not removed.
        new File(path).delete();
    }

    /** Saves as PNG for a ".png" path, else as JPEG. */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90 only affects JPEG, since PNG is lossless. The suffix test is
            // case-sensitive, so "a.PNG" is written as JPEG.
            bitmap.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // Errors are printed and swallowed, and try-with-resources closes the stream either
            // way, so the caller gets no sign of failure.
            e.printStackTrace();
        }
    }

    /** A drawable resource scaled to width x height. */
    public static Bitmap loadLogo(Context context, int resId, int width, int height, boolean filter) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // decodeResource returns null for a resource it cannot decode; that null is passed back
        // instead of being scaled.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * A QR code of text (ZXing), width x height, with the given character set, error correction
     * level ("L", "M", "Q", "H") and margin; logo, if any, drawn in the middle at logoRatio of the
     * width.
     */
    public static Bitmap encodeQrCode(String text, int width, int height, String charset, String errorLevel,
                                      String margin, int colorBlack, int colorWhite, Bitmap logo, float logoRatio) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, charset);
        // valueOf throws IllegalArgumentException for anything but "L", "M", "Q" or "H", and it
        // does so before any encoding starts.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(errorLevel));
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            // The matrix is requested at exactly width x height, so the loop below can read it
            // pixel for pixel.
            matrix = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are stored row by row: pixel (x, y) lands at y*width+x, so with width 300
                // the pixel (5, 2) goes to index 605.
                pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        if (logo != null) {
            // The logo is square and sized from the width alone: width 400 with logoRatio 0.2
            // gives an 80-pixel logo drawn at (160, 160).
            int size = (int) (width * logoRatio);
            Bitmap scaled = Bitmap.createScaledBitmap(logo, size, size, true);
            // A bitmap created from an int array is immutable, so a mutable copy is needed before
            // a Canvas can draw on it.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(bitmap).drawBitmap(scaled, (width - size) / 2f, (height - size) / 2f, null);
        }
        return bitmap;
    }
}
