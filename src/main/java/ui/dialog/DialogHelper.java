/*
 * Static builders for the app's AlertDialogs. Each dialog lists items, and the tapped row index or
 * its text goes to shared preferences, a field of a settings object, a TextView, or a combination
 * of these. The type argument picks the case inside each click handler, and a type with no
 * matching case stores nothing. The single-choice dialogs pre-check the row whose text matches the
 * given TextView. Two of them also dismiss FirstRunState.currentGuide when they close at
 * particular first-run steps.
 */
package ui.dialog;

import model.PrintSettings;
import model.TextSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handset.normal.R;

import ui.MainActivity;

import ui.helper.FirstRunState;

import utils.App;
import utils.PermissionUtils2;

public class DialogHelper {

    public static void showPermissionDialog(final Activity activity, String message, final int requestCode) {
        // The positive button is labelled cancel and only closes the dialog. The negative button,
        // labelled settings, passes requestCode on to PermissionUtils2.openSettings. message is
        // inserted into the warning text through String.format.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.str_warning))
                .setMessage(String.format(activity.getString(R.string.str_permission_warn_message), message))
                .setPositiveButton(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(activity.getString(R.string.str_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils2.openSettings(activity, requestCode);
                    }
                })
                .show();
    }

    /**
     * connect type choice
     */
    public static void showConnectTypeDialog(Context context, int type,
                                             final CharSequence[] items, String title, String negativeButton, String positiveButton) {
        // Stores the tapped row index under a key chosen by type: "connect_type_position" for 0,
        // "print_direction" for 110 and "algorithm" for 9.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                switch (type) {
                    case 0:
                        try {
                            // With no printer connected, the new position is saved at once without
                            // asking for confirmation.
                            if (!App.CONNECTED) {
                                context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                        .putInt("connect_type_position", which).apply();
                                return;
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                // When a printer is connected, a prompt is prepared only for rows
                                // that move away from the current command type. That means command
                                // type 1 with row 0, or command type 0 with row 1.
                                if (MainActivity.getPrinterCommandType() == 1) {
                                    if (which == 0) {
                                        builder.setTitle(context.getString(R.string.prompt));
                                        builder.setMessage(context.getString(R.string.str_label_to_receipt));
                                    }
                                } else if (MainActivity.getPrinterCommandType() == 0) {
                                    if (which == 1) {
                                        builder.setTitle(context.getString(R.string.prompt));
                                        builder.setMessage(context.getString(R.string.str_receipt_to_label));
                                    }
                                }

                                // Saves which from the outer list handler, not which1, so the
                                // stored value is the row tapped in the list rather than the
                                // button index.
                                builder.setPositiveButton(context.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which1) {
                                                context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                                        .putInt("connect_type_position", which).apply();
                                            }
                                        })
                                        .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                // Rows that need no confirmation are saved directly. If the
                                // command type is neither 0 nor 1, nothing is saved and no prompt
                                // appears.
                                if (MainActivity.getPrinterCommandType() == 1) {
                                    if (which == 0) {
                                        builder.show();
                                    } else {
                                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                                .putInt("connect_type_position", which).apply();
                                    }
                                } else if (MainActivity.getPrinterCommandType() == 0) {

                                    if (which == 1) {
                                        builder.show();
                                    } else {
                                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                                .putInt("connect_type_position", which).apply();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 110: {
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                .putInt("print_direction", which).apply();
                    }
                    break;
                    case 9:
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit().putInt("algorithm", which).apply();
                        break;
                }
                // The early return on the not-connected path skips this call.
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(negativeButton, null);
        builder.show();
    }

    /**
     * settings choice
     */
    public static void showTextChoiceDialog(Context context, int type,
                                            final CharSequence[] items, String title, String negativeButton, String positiveButton, final TextSettings settings, final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // The pre-checked row is the last item whose text equals the TextView's text. It stays 0
        // when nothing matches or when items or textView is null.
        int selected = 0;
        if (items != null && textView != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(textView.getText())) {
                    selected = i;
                }
            }
        }
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Type 1 sets widthChooser and type 8 sets heightChooser on the TextSettings, each
                // from the item's text, and mirrors the value in textView. Both need settings and
                // textView to be non-null.
                switch (type) {
                    case 1: {
                        settings.widthChooser = String.valueOf(items[which]);
                        textView.setText(settings.widthChooser);
                        break;
                    }

                    case 8:
                        settings.heightChooser = String.valueOf(items[which]);
                        textView.setText(settings.heightChooser);
                        break;

                }
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(negativeButton, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Added after show(), and runs on every dismissal, including the negative button. The
        // guide closes only when all seven earlier first-run flags are unchecked and
        // first_setting_receipt_width is checked.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!FirstRunState.isChecked("first_click_bluetooth")
                        && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && FirstRunState.isChecked("first_setting_receipt_width")) {
                    FirstRunState.currentGuide.dismiss();
                }
            }
        });
    }

    /**
     * index choice
     */
    public static void showIndexChoiceDialog(final Context context, final int type,
                                             final CharSequence[] items, String title, String negativeButton, String positiveButton, final PrintSettings settings, final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (items != null && textView != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(textView.getText())) {
                }
            }
        }
        // Plain list with no pre-checked row. A tap stores the row index rather than the item
        // text.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Types 5, 6 and 7 put the index into PrintSettings cutter, beep and cashBox.
                // Types 10 and 12 save it under "direction" and "is_open_continuity", and type 0
                // saves it under "connect_type_position". Every type except 0 also writes the item
                // text into textView, so those types need a non-null textView.
                switch (type) {
                    case 0: {
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit().putInt("connect_type_position", which).apply();
                        break;
                    }
                    case 5: {
                        settings.cutter = which;
                        textView.setText(items[which]);
                        break;
                    }

                    case 6: {
                        settings.beep = which;
                        textView.setText(items[which]);
                        break;
                    }

                    case 7: {
                        settings.cashBox = which;
                        textView.setText(items[which]);
                        break;
                    }

                    case 10: {
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit().putInt("direction", which).apply();
                        textView.setText(items[which]);
                        break;
                    }

                    case 12: {
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit().putInt("is_open_continuity", which).apply();
                        textView.setText(items[which]);
                        break;
                    }

                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(negativeButton, null);
        builder.show();
    }

    /**
     * size choice
     */
    public static void showSizeChoiceDialog(final Context context, final int type,
                                            final CharSequence[] items, String title, String negativeButton, String positiveButton, final PrintSettings settings, final TextView textView,
                                            final EditText widthEdit, final EditText lengthEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // Picks the pre-checked row the same way as showTextChoiceDialog: the last match, or 0.
        int selected = 0;
        if (items != null && textView != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(textView.getText())) {
                    selected = i;
                }
            }
        }
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Types 1, 3 and 4 store the item text as a string. Type 2 parses it with
                // Integer.valueOf, so its items must be plain decimal numbers or a
                // NumberFormatException is thrown.
                switch (type) {
                    case 1: {
                        settings.widthChooser = String.valueOf(items[which]);
                        textView.setText(settings.widthChooser);
                        break;
                    }

                    case 2: {
                        settings.speedChooser = Integer.valueOf(String.valueOf(items[which]));
                        textView.setText(String.valueOf(items[which]));
                        break;
                    }

                    case 3: {
                        settings.densityChooser = String.valueOf(items[which]);
                        textView.setText(String.valueOf(items[which]));
                        break;
                    }

                    case 4: {
                        settings.sizeChooser = String.valueOf(items[which]);
                        textView.setText(String.valueOf(items[which]));

                        // Splits the chosen size on "x". For example, an item "40x30" puts "40"
                        // into widthEdit and "30" into lengthEdit, but only when both edit fields
                        // were passed in.
                        String s = textView.getText().toString();
                        String[] wh = s.split("x");
                        if (wh.length != 0 && widthEdit != null && lengthEdit != null) {
                            widthEdit.setText(wh[0]);
                            lengthEdit.setText(wh[1]);
                        }
                        break;
                    }
                }
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(negativeButton, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Two separate checks share the same seven leading unchecked flags. The first closes the
        // guide at first_setting_label_gap, and only when the label size, width and height flags
        // are also unchecked. The second closes it at first_setting_label_size. The two cannot
        // both fire, because one needs first_setting_label_size unchecked and the other needs it
        // checked.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!FirstRunState.isChecked("first_click_bluetooth")
                        && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && !FirstRunState.isChecked("first_setting_label_size")
                        && !FirstRunState.isChecked("first_setting_label_width")
                        && !FirstRunState.isChecked("first_setting_label_height")
                        && FirstRunState.isChecked("first_setting_label_gap")) {
                    FirstRunState.currentGuide.dismiss();
                }

                if (!FirstRunState.isChecked("first_click_bluetooth")
                        && !FirstRunState.isChecked("first_in")
                        && !FirstRunState.isChecked("first_con_bluetooth")
                        && !FirstRunState.isChecked("first_bluetooth_connected")
                        && !FirstRunState.isChecked("first_connected_back")
                        && !FirstRunState.isChecked("first_setting")
                        && !FirstRunState.isChecked("first_setting_printType")
                        && FirstRunState.isChecked("first_setting_label_size")) {
                    FirstRunState.currentGuide.dismiss();
                }

            }
        });
    }

    /**
     * Wraps a caller-built view with a title and a single positive button, passing
     * positiveListener straight to that button.
     */
    public static void showViewDialog(Context context, View view, String title, String positiveButton, DialogInterface.OnClickListener positiveListener) {
        new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton(positiveButton, positiveListener).show();
    }

    public static void showAlgorithmDialog(final Context context, final int type,
                                           final CharSequence[] items, String title, String negativeButton, String positiveButton, final TextSettings settings, final TextView textView) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (items != null && textView != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(textView.getText())) {
                }
            }
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                // Types 5, 6 and 7 set TextSettings align, verticalAlign and textRotate to the row
                // index. Type 9 saves it under "algorithm" and type 0 under
                // "connect_type_position". Only type 0 leaves textView untouched.
                switch (type) {
                    case 0:
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit()
                                .putInt("connect_type_position", which).apply();
                        break;
                    case 5:
                        settings.align = which;
                        textView.setText(items[which]);
                        break;
                    case 6:
                        settings.verticalAlign = which;
                        textView.setText(items[which]);
                        break;
                    case 7:
                        settings.textRotate = which;
                        textView.setText(items[which]);
                        break;

                    case 9:
                        context.getSharedPreferences("gprinter_sharedprf", Activity.MODE_PRIVATE).edit().putInt("algorithm", which).apply();
                        textView.setText(items[which]);
                        break;
                }
                dialog.dismiss();
            }

        });
        builder.setNegativeButton(negativeButton, null);
        builder.show();
    }
}
