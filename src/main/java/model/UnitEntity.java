/*
 * Mutable settings for one layout element: position, size, scale, rotation, text style flags,
 * barcode and QR settings, and optional table rows. Each is reached through plain getters and
 * setters with no checks. Unset fields keep Java defaults (0, 0.0f, false or null), except the
 * show-content flag, which starts as "true". Two places do more than copy a value: the
 * show-content flag is kept as a String, and the top-text and up-text accessors share one field.
 */
package model;

import java.util.List;

import ui.MainActivity;

public class UnitEntity {

    /**
     * name
     */
    private String name;

    /**
     * content
     */
    private String content;

    /**
     * is show content
     */
    private String isShowContent = "true";

    /**
     * img path
     */
    private String path;

    /**
     * reference point x
     */
    private int x;

    /**
     * reference point y
     */
    private int y;

    /**
     * Width paired with yHeight; stored as given and not tied to viewWidth, height, the scale
     * floats or the multiplication factors.
     */
    private int xWidth;

    private int yHeight;

    /**
     * scale-x
     */
    private int xMultiplication;

    /**
     * scale-y
     */
    private int yMultiplication;

    /**
     * Float angle kept apart from the int rotation field in the QR section; setting one never
     * changes the other.
     */
    private float degree;

    /**
     * Start and end points are set one by one; nothing orders them, so xEnd may be less than
     * xStart.
     */
    private int xStart;

    private int yStart;

    private int xEnd;

    private int yEnd;

    private String fontType;

    private int fontSize;

    /**
     * The switches from strike through upsizedown are Strings, not booleans, so their meaning
     * depends on the text callers store; any left unset reads as null.
     */
    private String strike;

    private String emphaSized;

    private String doubleHeight;

    private String doubleWidth;

    private String underLine;

    private String reverse;

    private String rotation90;

    private String upsizedown;

    private String font;

    /**
     * Layout ints with no range check; negative values are stored as given.
     */
    private int gravity;

    private int col;

    private int row;

    private int lineWidth;

    private int fontStyle;

    private int barHeight;

    /**
     * 換行
     */
    private int feedlines;

    /**
     * 槽寬因子
     */
    private int cellWidth;

    /**
     * 寬度
     */
    private int barWidth;
    /**
     * 模式？
     */
    private String mode;
    private String code;
    /**
     * 糾錯等級
     */
    private String ecclever;
    /**
     * 窄
     */
    private int narrow;
    /**
     * 寬
     */
    private int wide;
    /**
     * 二位元碼類型
     */
    private String codeType;
    /**
     * 人機條碼
     */
    private int humanReadable;

    private int thickness;

    /**
     * Float scale factors, held separately from the int xMultiplication and yMultiplication; the
     * two pairs never update each other.
     */
    private float scaleX;
    private float scaleY;

    private int height;

    /**
     * View size, kept apart from xWidth, yHeight and height; none of these is worked out from
     * another here.
     */
    private int viewHeight;

    private int viewWidth;

    /**
     * Count paired with the recursion flag; the two are set independently, so a count can stay
     * nonzero while recursion is false.
     */
    private int recursion_num;

    private boolean recursion;

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * The setter keeps the caller's list itself, not a copy, so later changes to that list are
     * seen through getTableText. An unset value returns null.
     */
    private List<MainActivity.DataItem> tableText;

    /**
     * get add table data
     */
    public List<MainActivity.DataItem> getTableText() {
        return tableText;
    }

    public void setTableText(List<MainActivity.DataItem> tableText) {
        this.tableText = tableText;
    }

    /**
     * set add table show
     */
    public void setShowContent(boolean flag) {
        // String.valueOf gives "true" or "false", the same spelling as the field's default, so a
        // caller comparing against "true" sees consistent text.
        isShowContent = String.valueOf(flag);
    }

    /**
     * is show content
     */
    public String isShowContent() {
        // Returns the String, not a boolean; it reads "true" until setShowContent(false) is
        // called.
        return isShowContent;
    }

    /**
     * Returns 0.0f until setDegree is called.
     */
    public float getDegree() {
        return degree;
    }

    public String getFontType() {
        return fontType;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getStrike() {
        return strike;
    }

    public void setStrike(String strike) {
        this.strike = strike;
    }

    public String getEmphaSized() {
        return emphaSized;
    }

    public void setEmphaSized(String emphaSized) {
        this.emphaSized = emphaSized;
    }

    public String getDoubleHeight() {
        return doubleHeight;
    }

    public void setDoubleHeight(String doubleHeight) {
        this.doubleHeight = doubleHeight;
    }

    public String getDoubleWidth() {
        return doubleWidth;
    }

    public void setDoubleWidth(String doubleWidth) {
        this.doubleWidth = doubleWidth;
    }

    public String getUnderLine() {
        return underLine;
    }

    public void setUnderLine(String underLine) {
        this.underLine = underLine;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public String getRotation90() {
        return rotation90;
    }

    public void setRotation90(String rotation90) {
        this.rotation90 = rotation90;
    }

    public String getUpsizedown() {
        return upsizedown;
    }

    public void setUpsizedown(String upsizedown) {
        this.upsizedown = upsizedown;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getFeedlines() {
        return feedlines;
    }

    public void setFeedlines(int feedlines) {
        this.feedlines = feedlines;
    }

    /**
     * 槽寬因子
     */
    public int getCellWidth() {
        return cellWidth;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public String getMode() {
        return mode;
    }

    public String getCode() {
        return code;
    }

    /**
     * 人機條碼
     */
    public int getHumanReadable() {
        return humanReadable;
    }

    public String getEcclever() {
        return ecclever;
    }

    public void setEcclever(String ecclever) {
        this.ecclever = ecclever;
    }

    public int getNarrow() {
        return narrow;
    }

    public void setNarrow(int narrow) {
        this.narrow = narrow;
    }

    public int getWide() {
        return wide;
    }

    public void setWide(int wide) {
        this.wide = wide;
    }

    public boolean isRecursion() {
        return recursion;
    }

    public void setRecursion(boolean recursion) {
        this.recursion = recursion;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    /**
     * get barcode bar width
     */
    public int getBarWidth(){
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public int getxWidth() {
        return xWidth;
    }

    public void setxWidth(int xWidth) {
        this.xWidth = xWidth;
    }

    public int getyHeight() {
        return yHeight;
    }

    public void setyHeight(int yHeight) {
        this.yHeight = yHeight;
    }

    /**
     * A third height value beside yHeight and viewHeight, with its own accessors.
     */
    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setxStart(int xStart) {
        this.xStart = xStart;
    }

    public void setyStart(int yStart) {
        this.yStart = yStart;
    }

    public void setxEnd(int xEnd) {
        this.xEnd = xEnd;
    }

    public void setyEnd(int yEnd) {
        this.yEnd = yEnd;
    }

    public int getxStart() {
        return xStart;
    }

    public int getyStart() {
        return yStart;
    }

    public int getxEnd() {
        return xEnd;
    }

    public int getyEnd() {
        return yEnd;
    }

    public int getRecursion_num() {
        return recursion_num;
    }

    public void setRecursion_num(int recursion_num) {
        this.recursion_num = recursion_num;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public int getxMultiplication() {
        return xMultiplication;
    }

    public void setxMultiplication(int xMultiplication) {
        this.xMultiplication = xMultiplication;
    }

    public int getyMultiplication() {
        return yMultiplication;
    }

    public void setyMultiplication(int yMultiplication) {
        this.yMultiplication = yMultiplication;
    }

    /**
     * Name, content and path are independent; setting one never clears another.
     */
    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getPath() {
        return path;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
    //--------------- barcode related-----------------//

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * 二維碼類型
     */
    public void setCodeType(String codeType) {
        // codeType is stored apart from mode and code; no setter checks that the combination fits.
        this.codeType = codeType;
    }

    public String getCodeType() {
        return codeType;
    }

    /**
     * 人機條碼
     */
    public void setHumanReadable(int humanReadable) {
        this.humanReadable = humanReadable;
    }

    //--------------- qrcode---------------//
    private String bottomText;

    private String upText;

    /**
     * Int rotation, distinct from the float degree; the two may hold different values at once.
     */
    private int rotation;

    /**
     * Thickness is declared with the barcode fields, but its plain accessors sit here.
     */
    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    public String getBottomText() {
        return bottomText;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * setTopText and setUpText both write upText, so whichever runs last wins; getTopText and
     * getUpText therefore return the same value.
     */
    public void setTopText(String upText) {
        this.upText = upText;
    }

    public String getTopText() {
        return upText;
    }

    /**
     * Reads the same field as getTopText.
     */
    public String getUpText() {
        return upText;
    }

    public void setUpText(String upText) {
        this.upText = upText;
    }


}
