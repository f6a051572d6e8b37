/*
 * Checks FtpManager against a real FTP server on the loopback address, started by
 * ModelActivityTest.startFtp. The server serves a temporary home folder holding one template in
 * /label: a plist and its png. The folder is written and the server started before each test, and
 * the server is stopped after, so every test sees a fresh server. The tests reach it on
 * App.FTP_SERVICE_PORT with the password given to startFtp.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import ui.ModelActivityTest;
import utils.App;
import utils.StoragePaths;

/** FtpManager against a real FTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FtpManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer server;
    private int port;

    @Before
    public void startServer() throws Exception {
        File home = tmp.newFolder("home");
        File dir = new File(home, "label");
        dir.mkdirs();
        // The plist and png share the stem a@1, and the second test relies on that to get the
        // picture along with the plist.
        Files.write(new File(dir, "a@1.plist").toPath(), "<plist/>".getBytes("UTF-8"));
        Files.write(new File(dir, "a@1.png").toPath(), new byte[]{1, 2, 3});
        // Serves home as the FTP root, so the files appear on the server under /label.
        server = ModelActivityTest.startFtp(home, "secret");
        // The port is read from App after the server starts; getInstance must be given this port
        // to reach the server.
        port = App.FTP_SERVICE_PORT;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void countsAndDownloadsTemplateFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FtpManager ftp = FtpManager.getInstance("tester", "secret", "127.0.0.1", port);
        // The two files in /label are the plist and the png.
        assertEquals(2, ftp.countFilesInDir("/label"));

        // The Template folder under the app's files dir is made before download, which writes the
        // file there under its server name.
        new File(context.getFilesDir(), "Template").mkdirs();
        assertTrue(ftp.download(context, "/label/a@1.plist"));
        File local = new File(context.getFilesDir(), "Template/a@1.plist");
        assertEquals("<plist/>", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }

    @Test
    public void downloadsATemplateOfFewerThanAHundredBytesWithItsPicture() throws Exception {
        FtpManager ftp = FtpManager.getInstance("tester", "secret", "127.0.0.1", port);
        File plist = new File(StoragePaths.DEDICATED_DIR, "a@1.plist"), png = new File(StoragePaths.DEDICATED_DIR, "a@1.png");
        plist.delete();
        // Removes files left in DEDICATED_DIR by an earlier run, so the assertions below see only
        // what this download writes.
        png.delete();
        // The return value counts templates, so the png fetched along with the plist doesn't add
        // to it. The plist is only 8 bytes long.
        assertEquals(1, ftp.downloadResources(RuntimeEnvironment.getApplication(), "/label/a@1.plist"));
        assertEquals("<plist/>", new String(Files.readAllBytes(plist.toPath()), "UTF-8"));
        // All 3 bytes of the png arrive.
        assertEquals(3, png.length());
    }
}
