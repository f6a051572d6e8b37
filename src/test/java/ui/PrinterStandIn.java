/*
 * Routes every print-service binding the screens make to this wrapper, so tests can see which
 * ports the app opens and read back what reached the printer. The constructor sets the service's
 * static printer state first, then starts a real GpPrintService and wraps its binder. After that,
 * any bindService with the same intent receives this object. Each AIDL call is passed to that
 * binder, and openPort also records its arguments. The static idle helpers advance the main looper
 * so that work posted from the screens' other threads can finish.
 */
package ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ui.helper.FirstRunState;

/** Binds the stand-in print service for every screen, noting each port the app opens. */
class PrinterStandIn extends GpService.Stub {
    /**
     * One entry per openPort call, as "portType deviceName portNumber", kept in call order. Calls
     * the test makes itself are recorded too.
     */
    final List<String> opened = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    private final GpService real;

    PrinterStandIn() {
        Intent intent = new Intent(app, GpPrintService.class);
        // These statics are set before the service is created, so the first screen bound in the
        // test already sees a returning user and this printer state.
        FirstRunState.resetChecks(); // a returning user: no first-run guides
        GpPrintService.status = 0; // a ready label printer
        GpPrintService.commandType = 1;
        // Robolectric builds and starts the service, and asInterface turns the binder from onBind
        // into a callable GpService. This is the delegate for every override below.
        real = GpService.Stub.asInterface(Robolectric.setupService(GpPrintService.class).onBind(intent));
        // Registers this wrapper, not the real binder, as the result of binding with this intent.
        // Only calls that go through the wrapper are recorded in opened.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, GpPrintService.class), this);
    }

    /** What the printer received on port 1. */
    String received() throws Exception {
        File file = new File(app.getFilesDir(), "printer/port1.bin");
        // ISO-8859-1 maps each byte to exactly one char, so binary bitmap data survives the decode
        // and can be searched as text. A port that never wrote anything gives "".
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    /** Runs the main looper until done (the screens bind and print on other threads). */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 400 rounds, each advancing the looper clock by 20 ms and sleeping 20 ms of
        // real time. That caps the wait at about 8 s of both. A timeout does not fail here; the
        // caller's assertion that follows does.
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One last idle runs whatever the final check set off before control returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        // Runs only tasks already due. It does not advance the clock, so delayed posts stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException {
        // Recorded before delegating, so a call the service rejects still shows up in opened.
        opened.add(portType + " " + deviceName + " " + portNumber);
        return real.openPort(printerId, portType, deviceName, portNumber);
    }

    @Override
    public void closePort(int printerId) throws RemoteException {
        real.closePort(printerId);
    }

    @Override
    public int sendEscCommand(int printerId, String base64) throws RemoteException {
        return real.sendEscCommand(printerId, base64);
    }

    @Override
    public int sendLabelCommand(int printerId, String base64) throws RemoteException {
        return real.sendLabelCommand(printerId, base64);
    }

    @Override
    public int getPrinterCommandType(int printerId) throws RemoteException {
        return real.getPrinterCommandType(printerId);
    }

    @Override
    public void queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException {
        real.queryPrinterStatus(printerId, timeout, requestCode);
    }

    @Override
    public void isUserExperience(boolean join) throws RemoteException {
        real.isUserExperience(join);
    }
}
