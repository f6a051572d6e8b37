package ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import model.PrinterParameter;
import utils.MessageUtils;
import utils.PrinterParameterUtils;
import utils.TemplateRoundTripTest;

/** ModelActivity, started by its Intent, loads a template, lets its texts be edited and prints it. */
@RunWith(RobolectricTestRunner.class)
public class ModelActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void connectStandInPrinter() throws Exception {
        TemplateRoundTripTest.awaitSettings(app);
        Intent intent = new Intent(app, GpPrintService.class);
        IBinder binder = Robolectric.setupService(GpPrintService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, GpPrintService.class), binder);
        GpService.Stub.asInterface(binder).openPort(1, 3, "127.0.0.1", 9100);
    }

    static String labelTemplate(Application app) throws Exception {
        PrinterParameter label = PrinterParameterUtils.createDefaultTscParameter(app);
        label.getOptionalCommand().getSize().setWidth("40");
        label.getOptionalCommand().getSize().setHeight("30");
        label.setUnit(Arrays.asList(
                PrinterParameterUtils.createTextUnit("Tea", 24, 0, "TSS24.BF2", 10, 20, 1, 1, 0, false, 0),
                PrinterParameterUtils.createBarcodeUnit("A-42", "CODE128", 60, 1, 2, 0, 4, 30, 40, "", "", false, 0),
                PrinterParameterUtils.createQrcodeUnit("https://q.example/1", 5, "M", "A", 0, 50, 60, "", "", MessageUtils.CommandType.TSC)));
        PrinterParameterUtils.saveTscParameter(app, label, "label.plist", false);
        return new File(app.getFilesDir(), "label.plist").getPath();
    }

    private String printed() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "printer/port1.bin").toPath()), "GBK");
    }

    @Test
    public void editedLabelPrintsAsTspl() throws Exception {
        Intent intent = new Intent(app, ModelActivity.class).putExtra("type", "TSC").putExtra("fileName", labelTemplate(app));
        ModelActivity activity = Robolectric.buildActivity(ModelActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup units = (ViewGroup) activity.findViewById(R.id.al_label_container);
        ((EditText) units.getChildAt(0)).setText("Coffee");
        activity.findViewById(R.id.btn_print).performClick();
        String tspl = printed();
        assertTrue(tspl, tspl.contains("SIZE 40 mm,30 mm"));
        assertTrue(tspl, tspl.contains(",\"Coffee\""));
        assertTrue(tspl, tspl.contains("BARCODE 30,40,\"128\",60,"));
        assertTrue(tspl, tspl.contains("QRCODE 50,60,M,5,A,0,\"https://q.example/1\""));
        assertTrue(tspl, tspl.contains("PRINT 1"));
    }
}
