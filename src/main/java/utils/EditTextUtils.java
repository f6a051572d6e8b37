/*
 * Sets how many lines an edit field shows, turning off single-line mode first so the minimum and
 * maximum line counts can take effect.
 */
package utils;

import android.content.Context;
import android.widget.EditText;

/**
 * Input bounds of an edit field.
 */
public class EditTextUtils {

    /**
     * Lets the field grow from minLines to maxLines lines as the text wraps; its filters and
     * input type stay as the caller set them.
     */
    public static void applyInputFilter(Context context, EditText editText, int minLines, int maxLines) {
        editText.setSingleLine(false);
        editText.setMinLines(minLines);
        editText.setMaxLines(maxLines);
    }
}
