// Stand-in for the printer maker's receipt command builder (not served by any registry): builds
// ESC/POS bytes for the members the app calls.
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private static final Charset CHARSET = Charset.forName("GBK");

    private final Vector<Byte> command = new Vector<>();

    public enum ENABLE {
        OFF, ON
    }

    /** GS H n: where the human readable line of a barcode goes. */
    public enum HRI_POSITION {
        NO_PRINT, ABOVE, BELOW, ABOVE_AND_BELOW
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte lines) {
        add(0x1B, 0x64, lines);
    }

    public void addText(String text) {
        addBytes(text.getBytes(CHARSET));
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.ordinal());
    }

    public void addEAN8(String content) {
        addBarcode(68, content);
    }

    public void addEAN13(String content) {
        addBarcode(67, content);
    }

    public void addUPCA(String content) {
        addBarcode(65, content);
    }

    public void addITF(String content) {
        addBarcode(70, content);
    }

    public void addCODE39(String content) {
        addBarcode(69, content);
    }

    /** content must start with a code set choice, as genCode128 gives. */
    public void addCODE128(String content) {
        addBarcode(73, content);
    }

    /** Code set B for the whole content; a brace is sent twice, as ESC/POS reads "{{" as one brace. */
    public String genCode128(String content) {
        return "{B" + content.replace("{", "{{");
    }

    /** GS ( k, QR code function 167: module size. */
    public void addSelectSizeOfModuleForQRCode(byte size) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size);
    }

    /** GS ( k, function 169: error correction level 48 (L) to 51 (H). */
    public void addSelectErrorCorrectionLevelForQRCode(byte level) {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, level);
    }

    /** GS ( k, function 180: stores the data to print. */
    public void addStoreQRCodeData(String content) {
        byte[] data = content.getBytes(CHARSET);
        int length = data.length + 3;
        add(0x1D, 0x28, 0x6B, length & 0xFF, (length >> 8) & 0xFF, 0x31, 0x50, 0x30);
        addBytes(data);
    }

    /** GS ( k, function 181: prints the stored QR code. */
    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30);
    }

    /**
     * GS v 0 m: the bitmap scaled to width dots (keeping its aspect) as a raster of 1 bits for dark
     * pixels.
     */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        if (bitmap == null || width <= 0) {
            return;
        }
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int widthBytes = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, mode, widthBytes & 0xFF, (widthBytes >> 8) & 0xFF, height & 0xFF, (height >> 8) & 0xFF);
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int col = b * 8 + i;
                    if (col < width && LabelCommand.isDark(scaled.getPixel(col, row))) {
                        bits |= 0x80 >> i;
                    }
                }
                command.add((byte) bits);
            }
        }
    }

    /** GS k m n d1...dn (function B). */
    private void addBarcode(int type, String content) {
        byte[] data = content.getBytes(CHARSET);
        add(0x1D, 0x6B, type, data.length);
        addBytes(data);
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }
}
