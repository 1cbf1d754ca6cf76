/*
 * Converts a bitmap into one ESC/POS raster command, an eight-byte header followed by a packed
 * image at one bit per pixel, built in a single pass over every pixel with getPixel.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into the raster-image command of an ESC/POS receipt printer.
 */
public class BitmapUtils {

    /**
     * GS v 0 (normal size) with the bitmap's width in bytes and its height, then one bit per
     * pixel, row by row, most significant bit first: 1 prints a dot, for a visible pixel darker
     * than mid-grey.
     */
    public static byte[] toPrinterBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each row is padded to whole bytes: a width of 10 gives (10 + 7) / 8 = 2 bytes, and the 6
        // spare bits stay 0, so they print nothing.
        int widthBytes = (width + 7) / 8;
        byte[] command = new byte[8 + widthBytes * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        // Width and height go low byte first: a height of 300 (0x12C) becomes 0x2C then 0x01.
        command[4] = (byte) (widthBytes & 0xFF);
        command[5] = (byte) ((widthBytes >> 8) & 0xFF);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Integer weighted luminance; pure red gives 255 × 299 / 1000 = 76, below 128, so
                // it prints.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Pixel x sets bit 0x80 >> (x % 8) of row byte x / 8: x = 9 sets 0x40 in the row's
                // second byte.
                if (Color.alpha(pixel) >= 128 && luminance < 128)
                    command[8 + y * widthBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return command;
    }
}
