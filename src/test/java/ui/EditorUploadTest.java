/*
 * Exercises MainActivity.uploadTimeData end to end. A template and its picture go to an FTP server
 * rooted at a temporary folder. Two HTTP uploads follow, caught by a MockWebServer that the JVM's
 * http proxy properties route plain HTTP to. The editor's private fields are set by reflection to
 * what the save dialog would leave, and the test waits for both HTTP requests before checking
 * files and request lines.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.apache.ftpserver.FtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import model.PrinterParameter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import utils.StoragePaths;
import utils.TemplateRoundTripTest;

/** The editor uploads a saved template with its picture over FTP, then the picture and the background over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class EditorUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void templatePictureAndBackgroundAreUploaded() throws Exception {
        TemplateRoundTripTest.awaitSettings(app);
        File home = tmp.newFolder();
        // The target folder must already exist on the FTP side; the uploaded files are expected
        // inside it.
        new File(home, "Retail labels").mkdirs();
        FtpServer ftp = ModelActivityTest.startFtp(home, "secret");
        MockWebServer web = new MockWebServer();
        // One queued response for each expected HTTP request: the picture and the background.
        web.enqueue(new MockResponse());
        web.enqueue(new MockResponse());
        web.start();
        // With these properties set, HTTP clients that honor them send every request to the mock
        // server but keep the original Host header. That is why the Host check below names the
        // real upload host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.plist", new File(StoragePaths.DEDICATED_DIR, "tea.plist"));
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.png", new File(StoragePaths.DEDICATED_DIR, "tea.png"));
        ModelActivityTest.copyAsset("DefaultTem/20mmx10mm默认标签@1.png", new File(StoragePaths.CROP_DIR, "bg.png"));
        try {
            ModelActivityTest.connectPrinter(app);
            MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
            PrinterParameter parameter = ReflectionHelpers.getField(editor, "printerParameter");
            parameter.setBackground("bg.png");
            ReflectionHelpers.setField(editor, "fileNames", Arrays.asList("Retail labels"));
            ReflectionHelpers.setField(editor, "uploading", true); // as the save dialog of a chosen upload folder leaves them
            ReflectionHelpers.setField(editor, "dataManager", utils.ThreadPool.getInstance());
            // With fileNames holding only "Retail labels", both FTP files are expected under that
            // folder.
            editor.uploadTimeData(0, "tea");
            PrinterStandIn.idleUntil(() -> web.getRequestCount() == 2);
            assertTrue(new File(home, "Retail labels/tea.plist").exists() && new File(home, "Retail labels/tea.png").exists());
            // takeRequest returns requests in arrival order: the picture upload first, then the
            // background.
            RecordedRequest picture = web.takeRequest();
            assertEquals("upload.example", picture.getHeader("Host"));
            assertTrue(picture.getRequestLine(), picture.getRequestLine().contains("/php/uploadImage.php"));
            assertTrue(web.takeRequest().getRequestLine().contains("/labelapi/uploadTwoInch.php"));
        } finally {
            // Clearing the proxy in finally keeps later tests in the same JVM from sending HTTP to
            // a server that has been shut down.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            web.shutdown();
            ftp.stop();
        }
    }
}
