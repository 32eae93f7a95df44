// Stands in for DantSu's ESCPOS-ThermalPrinter-Android library (com.dantsu.escposprinter), which is not
// served by any package registry. Written from the app's calls, with only the members the app uses.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Hexadecimal text of an ESC/POS raster image command (GS v 0) holding the bitmap in black and white,
     * scaled down to the printer width when wider; to be printed between <img> and </img>.
     * A missing bitmap gives an empty image.
     */
    public static String bitmapToHexadecimalString(EscPosPrinter printerSize, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return "";
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        int width = Math.min(srcWidth, printerSize.getPrinterWidthPx());
        int height = Math.max(1, Math.round((float) srcHeight * width / srcWidth));
        int[] pixels = new int[srcWidth * srcHeight];
        bitmap.getPixels(pixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        int bytesPerRow = (width + 7) / 8;
        byte[] image = new byte[8 + bytesPerRow * height];
        image[0] = 0x1D;
        image[1] = 0x76;
        image[2] = 0x30;
        image[3] = 0x00;
        image[4] = (byte) (bytesPerRow & 0xFF);
        image[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        image[6] = (byte) (height & 0xFF);
        image[7] = (byte) ((height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            int srcY = y * srcHeight / height;
            for (int x = 0; x < width; x++) {
                int pixel = pixels[srcY * srcWidth + x * srcWidth / width];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    image[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }

        StringBuilder hex = new StringBuilder(image.length * 2);
        for (byte b : image) {
            hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return hex.toString();
    }
}
