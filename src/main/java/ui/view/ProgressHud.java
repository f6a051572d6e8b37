/*
 * Shows a centred, modal progress dialog with an animated spinner and an optional message. The
 * static show method builds, configures and displays the dialog in one call and returns it so the
 * caller can dismiss it, while the spinner animation is started from onWindowFocusChanged once the
 * window has focus.
 */
package ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.handset.normal.R;

public class ProgressHud extends Dialog {
    private static Boolean visible = true;

    public ProgressHud(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Every setting is applied before dialog.show() near the end, so the dialog that comes back is
     * already visible and configured.
     */
    public static ProgressHud show(Context context, CharSequence message,
                                   boolean indeterminate, boolean cancelable,
                                   OnCancelListener cancelListener) {
        ProgressHud dialog = new ProgressHud(context, R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.dialog_progress_hud);
        // 提示信息
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            // 如果有提示信息就显示，没有就不显示
            TextView txt = (TextView) dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // 居中
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        // 背景暗度
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        return dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The spinner frames are the image view's background drawable; starting them here, after
        // the window has gained focus, means the view is already on screen when the frame
        // animation begins.
        ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView
                .getBackground();
        spinner.start();
    }

}
