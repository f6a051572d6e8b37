package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

/** FtpManager against a real FTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // utils.App joins the build with its gaps filled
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
        Files.write(new File(dir, "a@1.plist").toPath(), "<plist/>".getBytes("UTF-8"));
        Files.write(new File(dir, "a@1.png").toPath(), new byte[]{1, 2, 3});
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void countsAndDownloadsTemplateFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FtpManager ftp = FtpManager.getInstance("tester", "secret", "127.0.0.1", port);
        assertEquals(2, ftp.countFilesInDir("/label"));

        new File(context.getFilesDir(), "Template").mkdirs();
        assertTrue(ftp.download(context, "/label/a@1.plist"));
        File local = new File(context.getFilesDir(), "Template/a@1.plist");
        assertEquals("<plist/>", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
    }
}
