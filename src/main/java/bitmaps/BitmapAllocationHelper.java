/*
 * Static helpers that create, decode, PNG-encode and recycle Android bitmaps while keeping one
 * shared allocation count, which is logged on every change. Blank creation and a successful decode
 * each add one, recycleBitmap subtracts one, and resetCount zeroes it. compressToPng leaves the
 * count alone. The count only stays balanced if each bitmap obtained here is released through
 * recycleBitmap.
 */
package bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import valdero.log.ValdeRoLogger;

public class BitmapAllocationHelper {
    private static volatile int allocationCount;

    public static byte[] compressToPng(Bitmap bitmap) {
        ValdeRoLogger.logMessage("BitmapAllocationHelper", "compress: compressing ...");
        long timestamp = System.currentTimeMillis();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the platform ignores the quality value 100; the whole encoded stream
        // is returned.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        ValdeRoLogger.logMessage("BitmapAllocationHelper", "compress: compressing finished in %d ms", System.currentTimeMillis() - timestamp);
        return byteArray;
    }

    public static Bitmap createBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Clears the new ARGB_8888 bitmap to fully transparent before it is counted and returned.
        bitmap.eraseColor(0x00000000);
        incrementCount();
        return bitmap;
    }

    public static Bitmap createBitmapLike(Bitmap bitmap) {
        // Takes only the source's width and height, not its pixels or config; the copy is always
        // ARGB_8888 and transparent.
        Bitmap content = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        content.eraseColor(0x00000000);
        incrementCount();
        return content;
    }

    public static Bitmap decodeBytes(byte[] imageData) {
        ValdeRoLogger.logMessage("BitmapAllocationHelper", "decode: started");
        long timestamp = System.currentTimeMillis();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for an editable bitmap so callers can draw into the result.
        options.inMutable = true;
        // decodeByteArray returns null for undecodable data, and a null array fails on its length.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        ValdeRoLogger.logMessage("BitmapAllocationHelper", "decode: finished in %d ms", System.currentTimeMillis() - timestamp);

        // Counts only when decoding succeeds, since a null result is never recycled back out of
        // the count.
        if (bitmap != null) {
            incrementDecodeCount();
        }
        return bitmap;
    }

    private static void incrementCount() {
        allocationCount++;
        ValdeRoLogger.logInfo("BitmapAllocationHelper", "allocation: counter %d", allocationCount);
    }

    private static void incrementDecodeCount() {
        allocationCount++;
        ValdeRoLogger.logInfo("BitmapAllocationHelper", "allocation: (decode) counter %d", allocationCount);
    }

    private static void decrementCount() {
        allocationCount--;
        ValdeRoLogger.logInfo("BitmapAllocationHelper", "recycle: counter %d", allocationCount);
    }

    public static void resetCount() {
        // Zeroes the counter without recycling any bitmap.
        allocationCount = 0;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // Null input is ignored and leaves the count unchanged.
            bitmap.recycle();
            decrementCount();
        }
    }
}
