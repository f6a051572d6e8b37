/*
 * Tests the small editor activities the label editor opens, by driving their widgets and reading
 * the result Intent each one sets. Barcode tests build EditBarCodeActivity through barcodeEditor,
 * where the bar_string extra picks the mode (1001 for barcodes, 1002 for QR codes in these tests),
 * and change the code type with selectType. idle drains the main looper after steps that post
 * work, such as spinner selections and dialog buttons. Further tests cover the movable element
 * views' click handling, the rounded-corner transformation id, the ITF check digit helper and the
 * icon picker.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handset.normal.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import model.FontModel;
import ui.helper.RoundedCornerTransformation;
import ui.view.DragTable;
import ui.view.DragTextView;
import ui.view.DrawView;
import ui.view.ScalableImageView;

/** The editors the label editor opens for a text, a barcode or QR code, and an icon. */
@RunWith(RobolectricTestRunner.class)
public class ElementEditorsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void clearFonts() {
        // MainActivity.fontList is static, so fonts added in one test would otherwise show up in
        // the font picker of later tests.
        MainActivity.fontList.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private EditBarCodeActivity barcodeEditor(int mode) {
        EditBarCodeActivity editor = Robolectric.buildActivity(EditBarCodeActivity.class,
                new Intent(app, EditBarCodeActivity.class).putExtra("bar_string", mode)).setup().get();
        // Setup work may be posted to the main looper; draining it here lets the tests type at
        // once.
        idle();
        return editor;
    }

    private static void selectType(EditBarCodeActivity editor, int position) {
        ((Spinner) editor.findViewById(R.id.sp_type)).setSelection(position);
        // setSelection delivers onItemSelected through the looper, so the new type takes effect
        // only after the drain.
        idle();
    }

    @Test
    public void textEditorReturnsTextFontSizeBoldAndSerial() {
        EditTextActivity editor = Robolectric.setupActivity(EditTextActivity.class);
        type(editor, R.id.edit, "A01");
        // Typing into the edit field updates the preview text live.
        assertEquals("A01", ((TextView) editor.findViewById(R.id.text)).getText().toString());
        editor.findViewById(R.id.text_recursion).performClick();
        type(editor, R.id.recur_num, "5");
        editor.findViewById(R.id.font_bold).performClick();
        editor.findViewById(R.id.font_size).performClick();
        AlertDialog sizeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) sizeDialog.findViewById(R.id.size)).setText("30");
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity shadow = shadowOf(editor);
        editor.findViewById(R.id.font_family).performClick();
        // The font family row starts FontFamilyActivity for a result. receiveResult hands back
        // "Serif" as if the picker had returned it.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FontFamilyActivity.class.getName(), picker.getComponent().getClassName());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("font_type", "Serif"));
        editor.findViewById(R.id.sure).performClick();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("A01", result.getStringExtra("text"));
        assertEquals(30, result.getIntExtra("size", 0));
        // Style 1 is Typeface.BOLD, set by the font_bold tap.
        assertEquals(1, result.getIntExtra("style", 0));
        assertEquals("Serif", result.getStringExtra("type"));
        assertTrue(result.getBooleanExtra("Recursion", false));
        assertEquals(5, result.getIntExtra("recursion_edit", 0));
        // The chosen family is also stored in preferences, not only returned.
        assertEquals("Serif", app.getSharedPreferences("gprinter_sharedprf", 0).getString("font_type", ""));
    }

    @Test
    public void fontFamilyListReturnsTheTappedFont() {
        MainActivity.fontList.add(new FontModel.Builder().fontName("Default").showName("Kaiti").build());
        MainActivity.fontList.add(new FontModel.Builder().fontName("Serif").showName("Serif").build());
        FontFamilyActivity picker = Robolectric.setupActivity(FontFamilyActivity.class);
        // Row 1 is the second font. The result carries its fontName, not its showName, and for the
        // first font these differ (Default versus Kaiti).
        assertTrue(shadowOf((ListView) picker.findViewById(R.id.list)).performItemClick(1));
        assertEquals("Serif", shadowOf(picker).getResultIntent().getStringExtra("font_type"));
    }

    @Test
    public void serialNumberOnlyForIncrementableText() {
        EditTextActivity editor = Robolectric.setupActivity(EditTextActivity.class);
        type(editor, R.id.edit, "中文");
        editor.findViewById(R.id.text_recursion).performClick();
        assertFalse(checked(editor, R.id.text_recursion));
        // Text in Chinese characters cannot count up as a serial, so checking the box is refused
        // with a toast and the box stays unchecked.
        assertEquals(editor.getString(R.string.str_is_not_chinese), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edit, "No.9");
        editor.findViewById(R.id.text_recursion).performClick();
        assertTrue(checked(editor, R.id.text_recursion));
        type(editor, R.id.edit, "--");
        // Changing the text to "--" clears the box that "No.9" allowed to be checked.
        assertFalse(checked(editor, R.id.text_recursion));
    }

    @Test
    public void barcodeEditorPreviewsAndReturnsCodeOfSpinnerType() {
        EditBarCodeActivity editor = barcodeEditor(1001);
        selectType(editor, 1); // EAN-13
        type(editor, R.id.edit, "123456789012");
        AbsoluteLayout preview = (AbsoluteLayout) editor.findViewById(R.id.layout);
        // One child means the preview holds just the rendered code, tagged BARCODE.
        assertEquals(1, preview.getChildCount());
        assertEquals("BARCODE", preview.getChildAt(0).getTag());
        editor.findViewById(R.id.sure).performClick();
        Intent result = shadowOf(editor).getResultIntent();
        // The returned type is the spinner position.
        assertEquals(1, result.getIntExtra("type", -1));
        assertEquals("123456789012", result.getStringExtra("qr_text"));
        assertFalse(result.getBooleanExtra("Recursion", true));
        // With the serial box unchecked, Recursion is false and recursion_num is -1.
        assertEquals(-1, result.getIntExtra("recursion_num", 0));
    }

    @Test
    public void typeListPicksTypeAndItsDialogFeedsPreviewAndResult() {
        EditBarCodeActivity editor = barcodeEditor(1001);
        editor.findViewById(R.id.type).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The type list is opened with the current type, position 0 in a fresh editor.
        assertEquals(0, request.getIntExtra("type", -1));
        BarTypeActivity list = Robolectric.buildActivity(BarTypeActivity.class, request).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.list);
        // The check view in row 5 both picks CODE128 and finishes the list, so no separate confirm
        // is needed.
        rows.getAdapter().getView(5, null, rows).findViewById(R.id.check).performClick(); // CODE128
        assertTrue(list.isFinishing());
        // Feeding the list's result back to the editor makes it open the code input dialog.
        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();

        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etBarcode)).setText("AB-12");
        input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // labelled "sure"
        idle();
        // The dialog's text is rendered as a single code view in the preview.
        assertEquals(1, ((AbsoluteLayout) editor.findViewById(R.id.layout)).getChildCount());
        editor.findViewById(R.id.sure2).performClick();
        Intent result = shadowOf(editor).getResultIntent();
        // sure2 is the confirm button in this state. It returns the type picked in the list and
        // the text typed in the dialog.
        assertEquals(5, result.getIntExtra("type", -1));
        assertEquals("AB-12", result.getStringExtra("qr_text"));
    }

    @Test
    public void tappedCodeTakesTheDialogTextAndEmptyTextIsRefused() {
        EditBarCodeActivity editor = barcodeEditor(1001);
        selectType(editor, 5); // CODE128: letters, shown as typed
        EditText edit = (EditText) editor.findViewById(R.id.edit);
        // CODE128 takes letters, so the field uses the plain text input class and shows the
        // characters instead of masking them.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        assertFalse(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        type(editor, R.id.edit, "AB-12");
        ScalableImageView code = (ScalableImageView) ((AbsoluteLayout) editor.findViewById(R.id.layout)).getChildAt(0);
        // Tapping the rendered code opens the etBarcode dialog for that code.
        code.performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText dialogText = (EditText) input.findViewById(R.id.etBarcode);
        assertEquals(InputType.TYPE_CLASS_TEXT, dialogText.getInputType() & InputType.TYPE_MASK_CLASS);
        dialogText.setText("CD-34");
        input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("CD-34", code.getBarcodeNumber());
        code.performClick();
        input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etBarcode)).setText("");
        input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(editor.getString(R.string.none_code), ShadowToast.getTextOfLatestToast());
        // An empty entry is refused with the none_code toast, and the code keeps its last value.
        assertEquals("CD-34", code.getBarcodeNumber());
    }

    @Test
    public void itfPreviewsAnOddDigitCountAndGetsAFullCheckDigit() {
        EditBarCodeActivity editor = barcodeEditor(1001);
        selectType(editor, 3); // ITF
        type(editor, R.id.edit, "123");
        type(editor, R.id.edit, "1234");
        // The odd 3-digit and the even 4-digit entries are both previewed. The count stays at 1,
        // so each new text replaces the previous preview.
        assertEquals(1, ((AbsoluteLayout) editor.findViewById(R.id.layout)).getChildCount());
        // The expected digits match a mod-10 check digit weighted 3, 1, 3 and so on from the
        // right. For 1234567 the sum is 7·3+6+5·3+4+3·3+2+1·3 = 60, so 0 is appended. For
        // 1540014128876 the sum is 97, so 3 is appended.
        assertEquals("12345670", utils.BarcodeUtils.appendCheckDigitIfOdd("1234567"));
        assertEquals("15400141288763", utils.BarcodeUtils.appendCheckDigitIfOdd("1540014128876"));
    }

    @Test
    public void quickTapsOnMovableElementsStayClicks() {
        Activity host = Robolectric.setupActivity(Activity.class);
        AbsoluteLayout canvas = new AbsoluteLayout(host);
        host.setContentView(canvas);
        ScalableImageView picture = new ScalableImageView(host, 1, "1", canvas);
        picture.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // DragTable, DrawView, DragTextView and a ScalableImageView holding a bitmap cover the
        // movable element types.
        View[] views = {new DragTable(host), new DrawView(host, 50, 2), new DragTextView(host), picture};
        final int[] clicks = {0};
        for (View view : views) {
            canvas.addView(view, new AbsoluteLayout.LayoutParams(100, 40, 0, 0));
            // A lambda can only capture an effectively final variable, so the click count lives in
            // a one-slot array that all four listeners share.
            view.setOnClickListener(v -> clicks[0]++);
            for (int tap = 0; tap < 2; tap++) { // each lifted before the long-press delay
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
                // Advancing 300 ms after each lift lets any pending click or long-press runnable
                // run before the next tap.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        }
        // Four views with two taps each must give 8 clicks. A tap taken as a drag or a long press
        // would lower the count.
        assertEquals(8, clicks[0]);
    }

    @Test
    public void roundedCornersKeepEachTransformationsRadius() {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        RoundedCornerTransformation small = new RoundedCornerTransformation(app, 8);
        // A second transformation with another radius is built only to check that it does not
        // change the first one's id.
        new RoundedCornerTransformation(app, 20);
        // The id ends in 8 scaled by the system density and rounded; at a density of 2.0 it ends
        // in 16.
        assertEquals(RoundedCornerTransformation.class.getName() + Math.round(8 * density), small.getId());
    }

    @Test
    public void barcodeLengthRulesAndMessages() {
        EditBarCodeActivity editor = barcodeEditor(1001); // EAN-8: 7 digits, check digit added
        // Confirming with no text shows none_code.
        editor.findViewById(R.id.sure).performClick();
        assertEquals(editor.getString(R.string.none_code), ShadowToast.getTextOfLatestToast());
        type(editor, R.id.edit, "123456789");
        // The field keeps at most 7 digits for EAN-8, so the 9 typed digits are cut to 1234567.
        assertEquals("1234567", ((EditText) editor.findViewById(R.id.edit)).getText().toString());
        type(editor, R.id.edit, "123456");
        editor.findViewById(R.id.sure).performClick();
        // Six digits are one short, which gives the length error.
        assertEquals(editor.getString(R.string.str_barcode_number_error), ShadowToast.getTextOfLatestToast());
        selectType(editor, 2); // UPC-A: 11 digits
        type(editor, R.id.edit, "12345678901");
        ((CheckBox) editor.findViewById(R.id.bar_recursion)).setChecked(true);
        type(editor, R.id.bar_recursion_edit, "3");
        // With the serial box checked and 3 typed, recursion_num carries 3. Type 2 is the UPC-A
        // spinner position.
        editor.findViewById(R.id.sure).performClick();
        assertEquals(2, shadowOf(editor).getResultIntent().getIntExtra("type", -1));
        assertEquals(3, shadowOf(editor).getResultIntent().getIntExtra("recursion_num", -1));

        EditBarCodeActivity qr = barcodeEditor(1002);
        qr.findViewById(R.id.sure).performClick();
        // The QR editor reports an empty confirm with text_is_empty, not with the barcode's
        // none_code.
        assertEquals(qr.getString(R.string.text_is_empty), ShadowToast.getTextOfLatestToast());
        type(qr, R.id.edit, "https://a.example/x");
        assertEquals("QRCODE", ((AbsoluteLayout) qr.findViewById(R.id.layout)).getChildAt(0).getTag());
        qr.findViewById(R.id.sure).performClick();
        assertEquals("https://a.example/x", shadowOf(qr).getResultIntent().getStringExtra("qr_text"));
    }

    @Test
    public void iconTabsFillTheGridAndATapReturnsTheAssetPath() {
        ImageActivity icons = Robolectric.setupActivity(ImageActivity.class);
        RecyclerView grid = (RecyclerView) icons.findViewById(R.id.rv_icons);
        assertEquals(3, grid.getAdapter().getItemCount());
        icons.findViewById(R.id.unit).performClick();
        idle();
        // The unit tab also yields 3 icons once the tap's work has been drained.
        assertEquals(3, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping row 1 returns that icon's asset path as imageId: a .bmp file under Unit/.
        String path = shadowOf(icons).getResultIntent().getStringExtra("imageId");
        assertTrue(path, path.startsWith("Unit/") && path.endsWith(".bmp"));
    }
}
