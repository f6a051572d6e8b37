/*
 * Shows short toasts, including the printer library's text for an error code, and declares the two
 * printer command languages.
 */
package utils;

import android.content.Context;
import android.widget.Toast;

import com.gprinter.command.GpCom;

/**
 * Short messages to the user, and the printer command language.
 */
public class MessageUtils {

    /**
     * Ordered ESC, TSC: BarcodeUtils.isOrdinal compares the ordinal with the printer's command
     * type (0 receipt/ESC, 1 label/TSC).
     */
    public enum CommandType {
        ESC, TSC
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showError(Context context, GpCom.ERROR_CODE code) {
        // GpCom turns the error code into readable text, so callers pass the code rather than a
        // string.
        showMessage(context, GpCom.getErrorText(code));
    }
}
