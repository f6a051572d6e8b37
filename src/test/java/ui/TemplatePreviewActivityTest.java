/*
 * Builds templates with PrinterParameterUtils, saves them as plist files in the app's files
 * directory and opens TemplatePreviewActivity on each one. It then counts and inspects the views
 * on the layout canvas. A good template gives one child per unit, tagged TEXT, BARCODE or PICTURE.
 * A template of another printer type, or a cut-off file, gives an empty canvas without setup
 * throwing.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handset.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import model.PrinterParameter;
import model.UnitEntity;
import utils.PrinterParameterUtils;
import utils.TemplateRoundTripTest;

/** TemplatePreviewActivity, started by its Intent, draws a template's units and shows the picture. */
@RunWith(RobolectricTestRunner.class)
public class TemplatePreviewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private TemplatePreviewActivity preview(String path) {
        // URL carries the plist path; ISTEMPLATE is set for every preview here.
        Intent intent = new Intent(app, TemplatePreviewActivity.class).putExtra("URL", path).putExtra("ISTEMPLATE", true);
        TemplatePreviewActivity activity = Robolectric.buildActivity(TemplatePreviewActivity.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper during setup, so the canvas is
        // filled before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void drawsTheUnitsAndShowsThePicture() throws Exception {
        TemplateRoundTripTest.awaitSettings(app);
        // The picture unit needs a real image file, so the bundled png is copied into the cache
        // directory.
        File logo = new File(app.getCacheDir(), "logo.png");
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.png", logo);
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.getOptionalCommand().getSize().setWidth("40");
        label.getOptionalCommand().getSize().setHeight("30");
        label.setUnit(Arrays.asList(
                PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0),
                PrinterParameterUtils.createBarcodeUnit("A-42", "CODE128", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0),
                PrinterParameterUtils.createPictureUnit(logo.getPath(), 70, 80)));
        // The file is written under getFilesDir, which is where the next line looks for it.
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        TemplatePreviewActivity activity = preview(new File(app.getFilesDir(), "label.plist").getPath());
        ViewGroup canvas = (ViewGroup) activity.findViewById(R.id.layout);
        // Three units, one each of text, barcode and picture, must give exactly three children.
        assertEquals(3, canvas.getChildCount());
        assertNotNull(canvas.findViewWithTag("PICTURE"));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_preview)).getDrawable());
    }

    @Test
    public void serifTextAndAnElevenDigitUpcAreDrawnAsStored() throws Exception {
        TemplateRoundTripTest.awaitSettings(app);
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        UnitEntity serif = PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0);
        serif.setFontType("Serif");
        // A UPC-A code has 12 digits including its check digit. This value has 11 digits, stored
        // without one, and must still be drawn as a barcode.
        label.setUnit(Arrays.asList(serif, PrinterParameterUtils.createBarcodeUnit("03600029145", "UPCA", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0)));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        ViewGroup canvas = (ViewGroup) preview(new File(app.getFilesDir(), "label.plist").getPath()).findViewById(R.id.layout);
        // The stored font type Serif must come out as Typeface.SERIF on the drawn TextView.
        assertEquals(Typeface.SERIF, ((TextView) canvas.findViewWithTag("TEXT")).getTypeface());
        assertNotNull(canvas.findViewWithTag("BARCODE"));
    }

    @Test
    public void templateOfAnUnknownPrinterTypeLeavesTheCanvasEmpty() throws Exception {
        TemplateRoundTripTest.awaitSettings(app);
        PrinterParameterUtils.saveTscParameter(app, PrinterParameterUtils.createDefaultTscParameter(app), "label.plist", false);
        File label = new File(app.getFilesDir(), "label.plist");
        String xml = new String(Files.readAllBytes(label.toPath()), "UTF-8");
        // Replaces the stored printer type TSC with CPCL in the raw XML; every matching string
        // element in the file is replaced.
        Files.write(label.toPath(), xml.replace("<string>TSC</string>", "<string>CPCL</string>").getBytes("UTF-8"));
        assertEquals(0, ((ViewGroup) preview(label.getPath()).findViewById(R.id.layout)).getChildCount());
    }

    @Test
    public void malformedTemplateLeavesTheCanvasEmpty() throws Exception {
        // A plist cut off after its opening dict; setup must not throw, and the canvas stays
        // empty.
        File broken = new File(app.getFilesDir(), "broken.plist");
        Files.write(broken.toPath(), "<plist><dict>".getBytes("UTF-8"));
        assertEquals(0, ((ViewGroup) preview(broken.getPath()).findViewById(R.id.layout)).getChildCount());
    }
}
