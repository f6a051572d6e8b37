/*
 * Bare public fields: chooser strings plus int alignment and rotation codes.
 */
package model;

/**
 * Text element settings chosen in the text dialogs.
 */
public class TextSettings {
    public String widthChooser;
    public String heightChooser;
    public int align;
    public int verticalAlign;
    public int textRotate;
}
