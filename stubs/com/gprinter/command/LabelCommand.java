// Stand-in for the printer maker's label command builder (not served by any registry): builds TSPL
// text for the members the app calls.
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    private static final Charset CHARSET = Charset.forName("GBK");

    private final Vector<Byte> command = new Vector<>();

    public enum ROTATION {
        ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

        private final int value;

        ROTATION(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** TSPL font names: the printer's built-in fonts 1 to 8 and the Chinese and Korean fonts. */
    public enum FONTTYPE {
        FONT_1("1"), FONT_2("2"), FONT_3("3"), FONT_4("4"), FONT_5("5"), FONT_6("6"), FONT_7("7"), FONT_8("8"),
        SIMPLIFIED_CHINESE("TSS24.BF2"), TRADITIONAL_CHINESE("TST24.BF2"), KOREAN("K");

        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum FONTMUL {
        MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10;

        int getValue() {
            return ordinal() + 1;
        }
    }

    /** TSPL barcode type names. */
    public enum BARCODETYPE {
        CODE128("128"), CODE39("39"), CODE93("93"), EAN8("EAN8"), EAN13("EAN13"), UPCA("UPCA"), UPCE("UPCE"),
        ITF("ITF"), ITF14("ITF14"), CODABAR("CODA");

        private final String value;

        BARCODETYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Human readable line under a barcode: 0 none, 1 shown. */
    public enum READABEL {
        DISABLE, EANBEL
    }

    public enum EEC {
        LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H
    }

    /** Print darkness 0 to 15; the spelling is the one the app uses. */
    public enum DENSITY {
        DNESITY0, DNESITY1, DNESITY2, DNESITY3, DNESITY4, DNESITY5, DNESITY6, DNESITY7,
        DNESITY8, DNESITY9, DNESITY10, DNESITY11, DNESITY12, DNESITY13, DNESITY14, DNESITY15
    }

    /** Print speed in inches per second: values()[n - 1] is speed n. */
    public enum SPEED {
        SPEED1, SPEED2, SPEED3, SPEED4, SPEED5, SPEED6
    }

    /** Cash drawer pin: F2 is m 0, F5 is m 1. */
    public enum FOOT {
        F2, F5
    }

    public enum DIRECTION {
        FORWARD, BACKWARD
    }

    public enum MIRROR {
        NORMAL, MIRROR
    }

    public enum BITMAP_MODE {
        OVERWRITE, OR, XOR
    }

    public enum RESPONSE_MODE {
        ON, OFF
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    public void clrCommand() {
        command.clear();
    }

    public void addUserCommand(String text) {
        addBytes(text.getBytes(CHARSET));
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addDensity(DENSITY density) {
        addLine("DENSITY " + density.ordinal());
    }

    public void addSpeed(SPEED speed) {
        addLine("SPEED " + (speed.ordinal() + 1));
    }

    public void addShif(int shift) {
        addLine("SHIFT " + shift);
    }

    public void addTear(EscCommand.ENABLE enable) {
        addLine("SET TEAR " + enable);
    }

    public void addPeel(EscCommand.ENABLE enable) {
        addLine("SET PEEL " + enable);
    }

    public void addCutter(EscCommand.ENABLE enable) {
        addLine("SET CUTTER " + (enable == EscCommand.ENABLE.ON ? "BATCH" : "OFF"));
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        addLine("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }

    /** Asks the printer to answer when the job is done (the print service reports it). */
    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        addLine("SET RESPONSE " + mode);
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul, String text) {
        addLine("TEXT " + x + "," + y + ",\"" + font.getValue() + "\"," + rotation.getValue() + ","
                + xMul.getValue() + "," + yMul.getValue() + ",\"" + text + "\"");
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation,
                             int narrow, int wide, String content) {
        addLine("BARCODE " + x + "," + y + ",\"" + type.getValue() + "\"," + height + "," + readable.ordinal() + ","
                + rotation.getValue() + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        addLine("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A,"
                + rotation.getValue() + ",\"" + content + "\"");
    }

    public void addBitmap(int x, int y, int width, Bitmap bitmap) {
        addBitmap(x, y, BITMAP_MODE.OVERWRITE, width, bitmap);
    }

    /**
     * The bitmap is scaled to width dots, keeping its aspect. TSPL prints a 0 bit and leaves a 1 bit
     * white; a pixel is dark when its luminance is below half and it is not transparent.
     */
    public void addBitmap(int x, int y, BITMAP_MODE mode, int width, Bitmap bitmap) {
        if (bitmap == null || width <= 0) {
            return;
        }
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int widthBytes = (width + 7) / 8;
        addBytes(("BITMAP " + x + "," + y + "," + widthBytes + "," + height + "," + mode.ordinal() + ",")
                .getBytes(CHARSET));
        for (int row = 0; row < height; row++) {
            for (int b = 0; b < widthBytes; b++) {
                int bits = 0xFF;
                for (int i = 0; i < 8; i++) {
                    int col = b * 8 + i;
                    if (col < width && isDark(scaled.getPixel(col, row))) {
                        bits &= ~(0x80 >> i);
                    }
                }
                command.add((byte) bits);
            }
        }
        addLine("");
    }

    public void addBox(int xStart, int yStart, int xEnd, int yEnd, int thickness) {
        addLine("BOX " + xStart + "," + yStart + "," + xEnd + "," + yEnd + "," + thickness);
    }

    public void addBar(int x, int y, int width, int height) {
        addLine("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addReverse(int x, int y, int width, int height) {
        addLine("REVERSE " + x + "," + y + "," + width + "," + height);
    }

    public void addPrint(int sets) {
        addLine("PRINT " + sets);
    }

    public void addPrint(int sets, int copies) {
        addLine("PRINT " + sets + "," + copies);
    }

    static boolean isDark(int pixel) {
        int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && luminance < 128;
    }

    private void addLine(String line) {
        addBytes((line + "\r\n").getBytes(CHARSET));
    }

    private void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }
}
