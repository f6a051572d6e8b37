package model;

/**
 * Public mutable fields with no checks. fontSize is an int here, unlike the long in FontModel.
 */
public class TmpData {

    /**
     * Font Size
     */
    public int fontSize;

    /**
     * Font Name
     */
    public String fontName;

    /**
     * Show Name
     */
    public String showName;
}
