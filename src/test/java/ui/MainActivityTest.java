/*
 * Exercises the label editor end to end under Robolectric. Each test starts the app, takes the
 * editor activity and drives it through option clicks, dialogs, simulated touches and results
 * handed back for the editors it starts. It then checks both the canvas views and the static
 * MainActivity.printerParameter label model that mirrors them. The helper add runs a click, checks
 * which activity was started for a result and feeds back RESULT_OK with a prepared intent. The
 * helper sure confirms a dialog and idles the main looper so posted work runs. Tests that write or
 * decode pictures switch to native graphics so bitmaps hold real pixels.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.Spinner;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.handset.normal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import run.StartApp;
import ui.view.ScalableImageView;
import utils.StoragePaths;

/** The label editor's jobs, on the MainActivity the launcher leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    private MainActivity main;
    private ViewGroup canvas;

    @Before
    public void startTheApp() throws Exception {
        // Camera permission is granted up front so the scan and camera paths do not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The label model is static and outlives a single test; clearing it keeps units from an
        // earlier test out of the counts below.
        MainActivity.printerParameter = null; // as in a new process
        // Element 1 of what StartApp.start(2) returns is used as the editor. The canvas view holds
        // one child per label unit, in unit order.
        main = (MainActivity) StartApp.start(2)[1];
        canvas = (ViewGroup) main.findViewById(R.id.layout);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks what opens an editor, checks which one opens, and hands back the editor's result. */
    private void add(Runnable click, Class<? extends Activity> editor, Intent result) {
        click.run();
        // The started intent is also what receiveResult matches on, so the result reaches the same
        // request code the editor used.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(editor.getName(), started.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    private Runnable click(final int id) {
        return new Runnable() {
            public void run() {
                main.findViewById(id).performClick();
            }
        };
    }

    private Runnable option(final int id) {
        return new Runnable() {
            public void run() {
                main.onOptionClick(id);
            }
        };
    }

    /**
     * The extras mirror what EditTextActivity hands back: the text, a size of 24, style 0 and a
     * font type name.
     */
    private void addText(String text) {
        add(option(R.id.main_option_text_button), EditTextActivity.class, new Intent().putExtra("text", text)
                .putExtra("size", 24).putExtra("style", 0).putExtra("type", "Default"));
    }

    private AlertDialog dialog() {
        // Every dialog check reads the most recently shown dialog, so the dialog under test must
        // be the last one opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void sure(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Both events share one timestamp and the point (5, 5) inside the view. Two calls in a row
     * make a double tap, which opens an editor, while a single call is a tap that selects.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void addsEditsAndChangesElements() throws Exception {
        addText("Hello");
        main.onOptionClick(R.id.main_option_code_button);
        add(click(R.id.bar_code), EditBarCodeActivity.class, new Intent().putExtra("type", 5).putExtra("qr_text", "AB-123"));
        add(click(R.id.qr_code), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "QR text"));
        add(click(R.id.pdf_417), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "PDF417 text"));
        // Uses whatever asset is listed first under Washing as the icon, so the test does not
        // depend on a particular file name.
        String icon = "Washing/" + main.getAssets().list("Washing")[0];
        add(click(R.id.buildPictures), ImageActivity.class, new Intent().putExtra("imageId", icon));
        // Each shape button opens a confirmation dialog, and accepting it with its defaults adds
        // one GRAPH element.
        for (int shape : new int[]{R.id.line, R.id.square, R.id.circular}) {
            main.findViewById(shape).performClick();
            sure(dialog());
        }
        main.findViewById(R.id.tablerow).performClick();
        AlertDialog table = dialog();
        ((EditText) table.findViewById(R.id.table_row)).setText("2");
        ((EditText) table.findViewById(R.id.table_col)).setText("3");
        sure(table);

        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < canvas.getChildCount(); i++) {
            tags.append(canvas.getChildAt(i).getTag()).append(' ');
        }
        // The tags give the canvas order. Unit 2 is the QR code because the text and the bar code
        // were added before it.
        assertEquals("TEXT BARCODE QRCODE BARCODE RESIMAGE GRAPH GRAPH GRAPH TABLE ", tags.toString());
        assertEquals(9, MainActivity.printerParameter.getUnit().size());
        assertEquals("QR text", MainActivity.printerParameter.getUnit().get(2).getContent());

        // a double tap on the text opens its editor
        TextView text = (TextView) canvas.getChildAt(0);
        tap(text);
        tap(text);
        AlertDialog edit = dialog();
        edit.findViewById(R.id.font_size).performClick();
        // An emptied size field must keep the old size, so the scale checks below start from a
        // known size.
        AlertDialog fontSize = dialog();
        ((EditText) fontSize.findViewById(R.id.size)).setText(""); // a cleared size keeps the old one
        sure(fontSize);
        ((EditText) edit.findViewById(R.id.edit)).setText("Edited");
        edit.findViewById(R.id.sure).performClick();
        assertEquals("Edited", text.getText().toString());
        assertEquals("Edited", MainActivity.printerParameter.getUnit().get(0).getContent());

        // the tapped text is the one selection: rotate, enlarge, shrink, delete
        main.onOptionClick(R.id.main_option_rotation_button);
        // Rotation applies to the selected view and its unit alike, turning both from 0 to 90
        // degrees here.
        assertEquals(90f, text.getRotation(), 0);
        assertEquals(90f, MainActivity.printerParameter.getUnit().get(0).getDegree(), 0);
        float size = text.getTextSize();
        main.findViewById(R.id.scale_plus).performClick();
        // One enlarge step adds 3 to the text size and one shrink step takes 3 away, so after both
        // the size is back where it started.
        assertEquals(size + 3, text.getTextSize(), 0);
        main.findViewById(R.id.scale_de).performClick();
        assertEquals(size, text.getTextSize(), 0);
        main.onOptionClick(R.id.main_option_delete_button);
        // Deleting removes both the view and its unit, going from nine to eight, and the bar code
        // moves to index 0.
        assertEquals(8, canvas.getChildCount());
        assertEquals(8, MainActivity.printerParameter.getUnit().size());
        assertEquals("BARCODE", canvas.getChildAt(0).getTag());

        // After the delete, index 1 is the QR code. One tap selects it and gives it a background,
        // and a click on the empty canvas clears that background.
        ScalableImageView qr = (ScalableImageView) canvas.getChildAt(1);
        tap(qr);
        assertTrue(qr.isBackgroundResourceSet());
        canvas.performClick(); // deselects
        assertFalse(qr.isBackgroundResourceSet());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savesTheLabelRestoresAndOpensIt() throws Exception {
        addText("Saved");
        addGalleryPicture();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Item 0 of the save/read menu is saving. It asks for a name, here "mine", and writes a
        // plist with a PNG preview of the same name beside it.
        main.onOptionClick(R.id.main_option_save_read_button);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        AlertDialog name = dialog();
        ((TextInputLayout) name.findViewById(R.id.til_input_save_name)).getEditText().setText("mine");
        sure(name);
        File plist = new File(StoragePaths.DEDICATED_DIR, "mine.plist");
        assertTrue(plist.exists());
        assertTrue(new File(StoragePaths.DEDICATED_DIR, "mine.png").exists());

        // Recovery empties the canvas, so the reload below cannot pass on leftover views.
        main.onOptionClick(R.id.main_option_recovery_button);
        assertEquals(0, canvas.getChildCount());

        // what TemplateActivity sends when the template is picked
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("fileName", plist.getPath())
                .putExtra("type", "TSC").putExtra("from_model", true).putExtra("NAME", "mine"));
        idle();
        assertEquals(2, canvas.getChildCount());
        assertEquals("Saved", ((TextView) canvas.getChildAt(0)).getText().toString());
        assertNotNull(((ScalableImageView) canvas.getChildAt(1)).getImageBitmap());

        // the template list shows the saved label's picture
        final ImageView row = (ImageView) Robolectric.buildActivity(TemplateActivity.class).setup().get().findViewById(R.id.temp_image);
        // The template list loads its pictures off the main thread, so the test idles until the
        // row has a drawable.
        PrinterStandIn.idleUntil(() -> row.getDrawable() != null);
        assertNotNull(row.getDrawable());
    }

    @Test
    public void opensAPlistHandedInByAnotherApp() throws Exception {
        // The .tea.plist name in the public Downloads folder makes the file look like one shared
        // by another app.
        File shared = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shared.tea.plist");
        // copyAsset uses Files.copy without replacement, so the target must not exist yet.
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.plist", shared);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(shared));
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Intent typed = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "*/*"); // as file managers send it
        assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        main.onNewIntent(view); // the editor is singleTask
        idle();
        assertTrue(canvas.getChildCount() > 0);
    }

    @Test
    public void aCancelledRequestABluetoothDropAndAScannedUpcEAreBorne() {
        // Empty permission and grant arrays are what a cancelled request delivers. Request 100 may
        // still start something, so the loop drains those starts first, and only request 101 is
        // checked to start nothing.
        main.onRequestPermissionsResult(100, new String[0], new int[0]);
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.onRequestPermissionsResult(101, new String[0], new int[0]);
        assertNull(shadowOf(main).getNextStartedActivity()); // a cancelled camera request starts no scan
        // With no print service, the disconnect broadcast must be handled without touching the
        // service.
        MainActivity.printerService = null; // the print service is gone
        main.bluetoothReceiver.onReceive(main, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        int children = canvas.getChildCount();
        // The UPC-E result is passed as its format ordinal under request code 1006. The editor
        // cannot make that format, so the child count must stay the same.
        main.onActivityResult(1006, Activity.RESULT_OK, new Intent().putExtra("result", "01234565").putExtra("type", BarcodeFormat.UPC_E.ordinal()));
        assertEquals(children, canvas.getChildCount()); // a format the editor cannot make is not added
    }

    @Test
    public void guidePreviewAndPageDots() {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int layers = decor.getChildCount();
        // On a first run the first dialog is the notice. Accepting it adds exactly one view on top
        // of the decor view, which is the guide.
        sure(dialog()); // the first-run notice: "show me"
        assertEquals(layers + 1, decor.getChildCount()); // the guide over the connect button

        addText("Preview");
        main.findViewById(R.id.preview).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_preview).getVisibility());
        assertNotNull(((ImageView) main.findViewById(R.id.pre_image)).getDrawable());
        // A volume key returns false, leaving the key to the system, and the preview stays on
        // screen.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_preview).getVisibility()); // only back leaves it
        main.findViewById(R.id.preview_back).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.activity_preview).getVisibility());
        assertEquals(View.VISIBLE, canvas.getVisibility());

        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.dot);
        // After turning to page 1, the second dot uses the current-page drawable and the first dot
        // the plain one.
        assertEquals(R.drawable.main_page_dot, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.main_page_dot_now, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
    }

    /** Picks a grey picture from the gallery, as the crop app hands it back. */
    private ScalableImageView addGalleryPicture() throws Exception {
        // The image option picks from the gallery with ACTION_PICK, then asks a crop app to crop
        // that URI into the file named by EXTRA_OUTPUT.
        main.onOptionClick(R.id.main_option_image_button);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // where the crop app writes
        // A plain 20 × 20 grey bitmap, written as PNG to the crop output, gives the editor a file
        // to load once the crop result comes back.
        Bitmap grey = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        try (FileOutputStream png = new FileOutputStream(out.getPath())) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The new picture is taken to be the last child on the canvas.
        return (ScalableImageView) canvas.getChildAt(canvas.getChildCount() - 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsAGalleryPictureCroppedAndDithered() throws Exception {
        // The test expects algorithm 2 to render grey as black and white dots. The from_setting
        // intent makes the editor reread its settings, and a second of idling lets that finish.
        main.getSharedPreferences("gprinter_sharedprf", 0).edit().putInt("algorithm", 2).commit();
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("from_setting", true)); // back from settings
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ScalableImageView picture = addGalleryPicture();
        assertEquals("PICTURE", picture.getTag());
        Set<Integer> dots = new HashSet<>();
        // The 400 reads cover the 20 × 20 picture: i % 20 is the column and i / 20 the row, so for
        // example i = 21 reads pixel (1, 1).
        for (int i = 0; i < 400; i++) {
            dots.add(picture.getImageBitmap().getPixel(i % 20, i / 20));
        }
        // Only black and white remain, so the grey was turned into a dot pattern and not into one
        // flat tone.
        assertEquals(new HashSet<>(Arrays.asList(Color.BLACK, Color.WHITE)), dots); // grey dithered
        assertEquals(canvas.getChildCount(), MainActivity.printerParameter.getUnit().size());
    }

    @Test
    public void editsTheCodesOnTheCanvas() throws Exception {
        main.onOptionClick(R.id.main_option_code_button);
        add(click(R.id.bar_code), EditBarCodeActivity.class, new Intent().putExtra("type", 5).putExtra("qr_text", "AB-123"));
        add(click(R.id.qr_code), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "QR text"));
        add(click(R.id.pdf_417), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "PDF417 text"));
        String[] edited = {"CD-456", "New QR", "New PDF417"};
        // Index 0 is the bar code, edited in the bar code dialog. The QR and PDF417 codes share
        // the QR dialog, so their field and button ids differ from those used at index 0.
        for (int i = 0; i < 3; i++) {
            ScalableImageView code = (ScalableImageView) canvas.getChildAt(i);
            tap(code);
            tap(code);
            AlertDialog dialog = dialog();
            ((EditText) dialog.findViewById(i == 0 ? R.id.etBarcode : R.id.dialogQrEdit)).setText(edited[i]);
            dialog.findViewById(i == 0 ? R.id.dialogBarSure : R.id.dialogQrSure).performClick();
            assertEquals(edited[i], code.getBarcodeNumber());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onOptionClick(R.id.main_option_save_read_button);
        // Saving copies the canvas into the label before the name dialog appears, so the units can
        // be checked without naming a file.
        shadowOf(dialog()).clickOnItem(0); // saving takes the canvas into the label
        // Linear and PDF417 codes keep their value in getCode, while the QR code keeps it in
        // getContent.
        assertEquals("CD-456", MainActivity.printerParameter.getUnit().get(0).getCode());
        assertEquals("New QR", MainActivity.printerParameter.getUnit().get(1).getContent());
        assertEquals("New PDF417", MainActivity.printerParameter.getUnit().get(2).getCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopensCodesAtTheirOwnTypeAndSize() throws Exception {
        main.onOptionClick(R.id.main_option_code_button);
        add(click(R.id.bar_code), EditBarCodeActivity.class, new Intent().putExtra("type", 5).putExtra("qr_text", "AB-123"));
        add(click(R.id.pdf_417), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "PDF417 text"));
        add(click(R.id.qr_code), EditBarCodeActivity.class, new Intent().putExtra("qr_text", "QR text"));
        // The bar code's size is recorded before saving. After the reload it must match and not
        // take the size of the QR code loaded next to it.
        Bitmap bar = ((ScalableImageView) canvas.getChildAt(0)).getImageBitmap();
        int width = bar.getWidth(), height = bar.getHeight();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onOptionClick(R.id.main_option_save_read_button);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        AlertDialog name = dialog();
        ((TextInputLayout) name.findViewById(R.id.til_input_save_name)).getEditText().setText("codes");
        sure(name);
        // Uses the same extras as a template picked from the list, pointing at the codes.plist
        // just saved.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("fileName", new File(StoragePaths.DEDICATED_DIR, "codes.plist").getPath())
                .putExtra("type", "TSC").putExtra("from_model", true).putExtra("NAME", "codes"));
        idle();
        bar = ((ScalableImageView) canvas.getChildAt(0)).getImageBitmap(); // not sized as the QR code before it
        assertEquals(width + "x" + height, bar.getWidth() + "x" + bar.getHeight());
        ScalableImageView pdf = (ScalableImageView) canvas.getChildAt(1);
        // The PDF417 unit must come back as its own type, not as the QR code beside it.
        assertEquals("PDF_417", pdf.getBarcodeType());
        assertNotNull(pdf.getImageBitmap());

        // a code the encoder refuses makes no blank picture
        add(click(R.id.bar_code), EditBarCodeActivity.class, new Intent().putExtra("type", 5).putExtra("qr_text", "条码"));
        // A value made of characters the bar code type cannot encode leaves the new view with no
        // bitmap rather than a blank one.
        assertNull(((ScalableImageView) canvas.getChildAt(canvas.getChildCount() - 1)).getImageBitmap());
    }

    @Test
    public void editsTableCells() {
        // Makes a table of 2 rows by 3 columns, which is then the only child on the canvas.
        main.findViewById(R.id.tablerow).performClick();
        AlertDialog table = dialog();
        ((EditText) table.findViewById(R.id.table_row)).setText("2");
        ((EditText) table.findViewById(R.id.table_col)).setText("3");
        sure(table);
        ViewGroup drawn = (ViewGroup) canvas.getChildAt(0);
        tap(drawn);
        tap(drawn);
        // In the change dialog, spinner index 1 picks the second row and list item 2 its third
        // cell. The cell dialog's content view is itself the text field.
        AlertDialog change = dialog();
        ((Spinner) change.findViewById(R.id.tableRow)).setSelection(1); // the second row
        idle();
        ListView cells = (ListView) change.findViewById(R.id.tableData);
        shadowOf(cells).performItemClick(2);
        AlertDialog cell = dialog();
        ((EditText) shadowOf(cell).getView()).setText("Price");
        sure(cell);
        // Confirming the cell dialog and then the table dialog carries the edit onto the drawn
        // table.
        sure(change);
        // Row views hold cell views, so child 1, cell 2 is the edited cell. Untouched cells keep
        // labels such as (1,1), counted from 1.
        assertEquals("Price", ((TextView) ((ViewGroup) drawn.getChildAt(1)).getChildAt(2)).getText().toString());
        assertEquals("(1,1)", ((TextView) ((ViewGroup) drawn.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
