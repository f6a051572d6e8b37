/*
 * Bare public fields with no accessors or checks, mixing int flags and String choices; whoever
 * edits a setting writes its field directly.
 */
package model;

/**
 * Label print settings being edited on the settings screen and by its choice dialogs.
 */
public class PrintSettings {
    public int density;
    public String gap;
    public String copies;
    public String labelSize;
    public int cutter;
    public int beep;
    public int cashBox;
    public String widthChooser;
    public int speedChooser;
    public String densityChooser;
    public String sizeChooser;
}
