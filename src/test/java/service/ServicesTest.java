/*
 * Tests ExceptionCollectService, the crash handler that writes a log and uploads it over FTP,
 * against a local FTP server. It also tests NetworkService's connectivity receiver. Before each
 * test it waits for the app's start-up, clears EXCEPTION_DIR, starts the server and points App's
 * crash-log login at it; the server stops after the test. crash drives the handler up to its
 * System.exit and blocks that exit, so the JVM lives on. The tests then look where the log ended
 * up: on the server when online, and on the device when not.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import broadcast.ConnectionChangeReceiver;
import ui.ModelActivityTest;
import utils.App;
import utils.AppStartTest;
import utils.StoragePaths;

/** The crash-log service (with a local FTP server) and the network service. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FtpServer ftp;
    private File home;

    @Before
    public void setUp() throws Exception {
        AppStartTest.awaitInit(); // App's own FTP values are in place before the test's
        File[] earlier = new File(StoragePaths.EXCEPTION_DIR).listFiles(); // the folder outlives a test
        // Deletes only the files directly in the folder; the folder itself stays.
        for (int i = 0; earlier != null && i < earlier.length; i++) earlier[i].delete();
        home = tmp.newFolder("ftp");
        // Serves the temporary folder, so an uploaded log appears under home.
        ftp = ModelActivityTest.startFtp(home, "secret");
        App.FTP_ERROR_LOG_USERNAME = "tester";
        App.FTP_ERROR_LOG_PASSWORD = "secret";
    }

    @After
    public void tearDown() {
        ftp.stop();
    }

    /** Lets the service handle a crash; its System.exit is stopped (after the log is done) so the test JVM lives on. */
    private static void crash(ExceptionCollectService service) throws Exception {
        // Counted down when the service calls System.exit, which shows the handler reached its
        // end.
        final CountDownLatch exited = new CountDownLatch(1);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Clears the default handler so that the SecurityException thrown next can't reach
                // the service as a new crash.
                Thread.setDefaultUncaughtExceptionHandler(null);
                exited.countDown();
                throw new SecurityException("the test keeps its JVM");
            }
        });
        try {
            service.uncaughtException(Thread.currentThread(), new IllegalStateException("label too wide"));
            // Allows up to 30 seconds for the log and upload to finish before the exit.
            assertTrue(exited.await(30, TimeUnit.SECONDS));
        } finally {
            // Restored in finally, so a failed wait can't leave exits blocked for later tests.
            System.setSecurityManager(null);
        }
        // The service kills its own process before it exits; ShadowProcess only records that kill.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static String read(File dir) throws Exception {
        File[] logs = dir.listFiles();
        // Exactly one log must be in the folder.
        assertEquals(1, logs.length);
        return new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
    }

    @Test
    public void crashIsLoggedAndUploadedThenTheProcessEnds() throws Exception {
        ExceptionCollectService service = Robolectric.setupService(ExceptionCollectService.class);
        assertSame(service, Thread.getDefaultUncaughtExceptionHandler());
        crash(service);
        // The server stores uploads under a gprinter folder in its home.
        String log = read(new File(home, "gprinter"));
        // The log opens with device facts, and this line holds the phone model.
        assertTrue(log, log.contains("手机型号：" + android.os.Build.MODEL));
        assertTrue(log, log.contains("java.lang.IllegalStateException: label too wide"));
        // The exception was created in crash, so the stack trace names that method.
        assertTrue(log, log.contains("at service.ServicesTest.crash"));
        assertEquals(0, new File(StoragePaths.EXCEPTION_DIR).list().length); // uploaded, so removed here
    }

    @Test
    public void withoutNetworkTheLogStaysOnTheDevice() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtil reports offline, so the log is not uploaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        crash(Robolectric.setupService(ExceptionCollectService.class));
        assertTrue(read(new File(StoragePaths.EXCEPTION_DIR)).contains("label too wide"));
        // Nothing reached the server, so the upload folder was never made.
        assertFalse(new File(home, "gprinter").exists());
    }

    @Test
    public void networkServiceWatchesConnectivityWhileStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The arguments are the flags and the start id.
        ServiceController<NetworkService> network = Robolectric.buildService(NetworkService.class).create().startCommand(0, 1);
        network.startCommand(0, 2); // the editor starts it again: still one receiver
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        assertTrue(shadowOf(app).getReceiversForIntent(change).get(0) instanceof ConnectionChangeReceiver);
        // The change is delivered to the registered receiver.
        app.sendBroadcast(change);
        network.destroy();
        // destroy unregisters the receiver, so none is left.
        assertFalse(shadowOf(app).hasReceiverForIntent(change));
    }
}
