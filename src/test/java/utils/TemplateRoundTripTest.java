/*
 * Round-trips a TSC label and an ESC receipt template through PrinterParameterUtils. Each template
 * gets units of every kind its printer uses and is serialised with Gson. It is then saved as a
 * plist in the app's files directory, read back and serialised again. Equal JSON strings mean that
 * every field Gson writes survived the plist, including the header built from settings rows. The
 * activity tests also use awaitSettings to wait for those rows.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import model.PrinterParameter;
import model.UnitEntity;
import ui.MainActivity;

/** A label and a receipt template saved as .plist and loaded back keep their units and header. */
@RunWith(RobolectricTestRunner.class)
public class TemplateRoundTripTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    /** Waits for utils.App's start-up thread to write the settings rows the headers are built from. */
    public static void awaitSettings(Context context) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), and returns even if the settings are
        // still empty; the 100 ms pause after the loop runs in every case.
        for (int i = 0; i < 500 && database.LabelDatabaseUtil.getPrintSettings(context).isEmpty(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
    }

    @Test
    public void labelTemplateKeepsUnitsAndHeader() throws Exception {
        awaitSettings(context);
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(context);
        // The default header takes reference_x from the settings rows, which is why awaitSettings
        // has to run first.
        assertEquals(database.LabelDatabaseUtil.getPrintSettings(context).get("reference_x"), label.getOptionalCommand().getReference().getX());
        label.getOptionalCommand().getSize().setWidth("40");
        label.getOptionalCommand().getSize().setHeight("30");
        // The quoted word checks that quotes in text survive the XML unchanged. The other units
        // give one each of barcode, QR code, picture, graph and table.
        label.setUnit(Arrays.asList(
                PrinterParameterUtils.createTextUnit("Tea \"green\"", 24, 90, "TSS24.BF2", 10, 20, 2, 2, 0, true, 3),
                PrinterParameterUtils.createBarcodeUnit("1234567", "EAN8", 60, 1, 2, 0, 4, 30, 40, "t", "b", false, 0),
                PrinterParameterUtils.createQrcodeUnit("https://q.example/1", 5, "M", "A", 0, 50, 60, "t", "b", MessageUtils.CommandType.TSC),
                PrinterParameterUtils.createPictureUnit("logo.png", 70, 80),
                PrinterParameterUtils.createGraphUnit(2, 100, 50, 3, 5, 6),
                PrinterParameterUtils.createTableUnit(1, 2, 7, 8, Arrays.asList(new MainActivity.DataItem(0, "a"), new MainActivity.DataItem(1, "b")), 20, 1, 1, 0)));
        // The Gson output from before saving is the reference that the loaded object must match,
        // field for field.
        String before = gson.toJson(label);
        PrinterParameterUtils.saveTscParameter(context, label, "label.plist", false);
        String path = new File(context.getFilesDir(), "label.plist").getPath();
        assertEquals("TSC", PrinterParameterUtils.readPrinterType(path));
        assertEquals(before, gson.toJson(PrinterParameterUtils.loadPrinterParameter(context, path)));
    }

    @Test
    public void receiptTemplateKeepsUnitsAndHeader() throws Exception {
        awaitSettings(context);
        PrinterParameter receipt = PrinterParameterUtils.createEscParameter(context);
        File logo = new File(context.getCacheDir(), "logo.png");
        // An empty file is enough: only its path has to round-trip, and the file must still exist
        // after saving.
        logo.createNewFile();
        // A receipt text unit has no position, font or rotation, so those are zero or null, and
        // only its feed lines are set.
        UnitEntity text = PrinterParameterUtils.createTextUnit("Total 9.90", 0, 0, null, 0, 0, 0, 0, 0, false, 0);
        text.setFeedlines(2);
        receipt.setUnit(Arrays.asList(text,
                PrinterParameterUtils.createBarcodeUnit("A-42", "CODE128", 80, 1, 0, 0, 2, 0, 0, "", "", false, 0),
                PrinterParameterUtils.createQrcodeUnit("https://q.example/2", 6, null, null, 0, 0, 0, "", "", MessageUtils.CommandType.ESC),
                PrinterParameterUtils.createPictureUnit(logo.getPath(), 0, 0)));
        String before = gson.toJson(receipt);
        PrinterParameterUtils.saveEscParameter(context, receipt, "receipt.plist", false);
        String path = new File(context.getFilesDir(), "receipt.plist").getPath();
        assertEquals("ESC", PrinterParameterUtils.readPrinterType(path));
        // Receipts load through loadEscParameter, not loadPrinterParameter.
        assertEquals(before, gson.toJson(PrinterParameterUtils.loadEscParameter(context, path)));
        assertTrue(logo.exists());
    }
}
