/*
 * Gathers helpers for activities: permission checks that either pass or start a request or a
 * settings screen, dialog building, turning pictures into pure black-and-white pixels, hex
 * decoding, and device and package facts for logs. checkPermission runs getDeniedPermissions first
 * and checks the app-op only when every permission is granted. A request's answer comes back
 * through the activity's permission callback with requestCode, where isAllGranted can read the
 * results, while the settings screen returns through onActivityResult with settingsCode. binarize
 * and dither share luminance, and nothing here keeps state.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
/**
 * Runtime permissions, device and app facts for crash reports, black-and-white image filters,
 * and the hex form of the stored FTP values.
 */
public class PermissionUtils2 {

    /**
     * True when every permission is granted and the app-op is not ignored. Otherwise it asks for
     * the missing permissions with requestCode, or, when only the app-op is ignored, names the
     * permission (message) and opens the settings screen with settingsCode, and returns false.
     */
    public static boolean checkPermission(Activity activity, String message, int requestCode, int settingsCode,
                                          String appOp, String[] permissions) {
        // Granted permissions are left out, so the request asks only for what is missing. An empty
        // permissions array goes straight on to the app-op check.
        List<String> denied = getDeniedPermissions(activity, permissions);
        if (!denied.isEmpty()) {
            requestPermissions(activity, requestCode, denied.toArray(new String[denied.size()]));
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_IGNORED counts as refused. Any other mode, including default or errored, lets
        // the check pass to true.
        if (appOps.checkOpNoThrow(appOp, Process.myUid(), activity.getPackageName()) == AppOpsManager.MODE_IGNORED) {
            MessageUtils.showMessage(activity, message);
            // A runtime request can't lift an ignored app-op, so the user is sent to the app's
            // settings; the outcome returns through onActivityResult with settingsCode.
            openSettings(activity, settingsCode);
            return false;
        }
        return true;
    }

    /**
     * Keeps the caller's order, so the request lists missing permissions as they were given. A
     * permission listed twice stays listed twice.
     */
    public static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!PermissionUtils.hasPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean isAllGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // A cancelled request has no results, and grants nothing.
        return grantResults.length > 0;
    }

    /**
     * Opens this app's settings screen; the result comes back with requestCode.
     */
    public static void openSettings(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A dialog builder with the given texts, optional content view and icon; the caller shows it.
     */
    public static AlertDialog.Builder showDialog(Activity activity, String title, String message, String positive,
                                                 String negative, View view, Drawable icon,
                                                 DialogInterface.OnClickListener onPositive,
                                                 DialogInterface.OnClickListener onNegative) {
        // A null view leaves just the message. A null listener still gives a button that closes
        // the dialog.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(view).setIcon(icon)
                .setPositiveButton(positive, onPositive).setNegativeButton(negative, onNegative);
    }

    /**
     * Black where the luminance is below half, white elsewhere.
     */
    public static Bitmap binarize(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        // getPixels copies the picture row by row into a flat array with stride width, so pixel
        // (x, y) sits at y * width + x.
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // The cut is at 128: a grey of 127 turns black and 128 turns white.
            pixels[i] = luminance(pixels[i]) < 128 ? Color.BLACK : Color.WHITE;
        }
        // The result is a new ARGB_8888 bitmap; the source bitmap is not modified.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Black and white by Floyd-Steinberg error diffusion, so grey areas keep their tone.
     */
    public static Bitmap dither(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // Luminance goes into a separate int array because diffused errors can push values below 0
        // or above 255 before a pixel is decided.
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = luminance(pixels[i]);
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Each pixel is rounded to black or white only after the error from the pixels
                // already visited has been added to it.
                int value = grey[i] < 128 ? 0 : 255;
                // A grey of 100 becomes black with error 100. Of that, 100 * 7 / 16 = 43 goes to
                // the right neighbour, and integer division drops the remainder.
                int error = grey[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                // The error is spread in sixteenths: 7 to the right, 3 below left, 5 below and 1
                // below right. Only pixels not yet visited receive a share, so a pixel is final
                // once passed.
                if (x + 1 < width) grey[i + 1] += error * 7 / 16;
                if (y + 1 < height) {
                    // The bounds checks drop any share that would fall off an edge. Without them,
                    // the share would wrap onto the start or end of another row.
                    if (x > 0) grey[i + width - 1] += error * 3 / 16;
                    grey[i + width] += error * 5 / 16;
                    if (x + 1 < width) grey[i + width + 1] += error / 16;
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int luminance(int color) {
        // Transparent pixels count as white paper.
        if (Color.alpha(color) == 0) {
            return 255;
        }
        // The weights 299, 587 and 114 per thousand sum to 1000, so white gives 255 and black
        // gives 0. Alpha is otherwise ignored, so half-transparent black still counts as black.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * The stored values stay as they are: no key is applied here.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        return data;
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}; two hex digits a byte.
     */
    public static byte[] hexToBytes(String hex) {
        // Each byte needs two digits, so an odd count is refused up front rather than silently
        // losing the last digit.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Radix 16 accepts either letter case, and a pair that isn't hex throws
            // NumberFormatException. Pairs above 7F wrap negative in the cast: "FF" is 255 but is
            // stored as -1. An empty string gives an empty array.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Crash logs are uploaded only over a working network.
     */
    public static boolean canUpload(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getDeviceLabel() {
        return Build.DEVICE;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Gives 0 when getPackageInfo finds no package, and getVersionName gives an empty string
        // in the same case.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package facts only. NameNotFoundException is a checked
            // exception, so it is turned into null for the two getters above.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
