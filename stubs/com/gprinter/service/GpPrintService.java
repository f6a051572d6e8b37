// Stand-in for the printer maker's print service (not served by any registry). There is no printer:
// an opened port is only recorded, and every command sent to it is appended to
// getFilesDir()/printer/port<N>.bin, so a run can read what would have been printed. It sends the
// broadcasts the app's receivers read.
package com.gprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

public class GpPrintService extends Service {
    /** Connection states sent as "connect.status". */
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_VALID_PRINTER = 5;
    /** What LabelCommand.addQueryPrinterStatus(RESPONSE_MODE.ON) puts in a job. */
    private static final byte[] LABEL_RESPONSE_ON = "SET RESPONSE ON".getBytes(Charset.forName("US-ASCII"));

    /** What a status query on an open port answers (bits: 2 no paper, 4 cover open, 8 overheated); a test may set it. */
    public static int status = 0;

    /** The printer's command type: 0 a receipt (ESC) printer, 1 a label (TSC) printer; a test may set it. */
    public static int commandType = 1;

    private final Set<Integer> openPorts = new HashSet<>();

    private final GpService.Stub binder = new GpService.Stub() {

        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            synchronized (openPorts) {
                if (openPorts.contains(printerId)) {
                    return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN.ordinal();
                }
                if (TextUtils.isEmpty(deviceName) || (portType == 3 && portNumber == 0)) {
                    return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS.ordinal();
                }
                openPorts.add(printerId);
            }
            sendConnectStatus(STATE_CONNECTING);
            sendConnectStatus(STATE_VALID_PRINTER);
            return GpCom.ERROR_CODE.SUCCESS.ordinal();
        }

        @Override
        public void closePort(int printerId) {
            synchronized (openPorts) {
                if (!openPorts.remove(printerId)) {
                    return;
                }
            }
            sendConnectStatus(STATE_NONE);
        }

        @Override
        public int sendEscCommand(int printerId, String base64) {
            return send(printerId, base64, 0, null);
        }

        @Override
        public int sendLabelCommand(int printerId, String base64) {
            return send(printerId, base64, 1, "action.device.label.response");
        }

        @Override
        public int getPrinterCommandType(int printerId) {
            return commandType;
        }

        /** Status 0 is a ready printer; a port that is not open answers 1 (offline). */
        @Override
        public void queryPrinterStatus(int printerId, int timeout, int requestCode) {
            Intent intent = new Intent("action.device.real.status");
            intent.putExtra("printer.request_code", requestCode);
            intent.putExtra("action.printer.real.status", isOpen(printerId) ? status : 1);
            sendBroadcast(intent);
        }

        @Override
        public void isUserExperience(boolean join) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A job in a command set (jobType) the printer does not speak fails and is not written.
     *  No ESC/POS command the app builds asks for an answer, so only label jobs get one. */
    private int send(int printerId, String base64, int jobType, String responseAction) {
        if (!isOpen(printerId)) {
            return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN.ordinal();
        }
        if (jobType != commandType) {
            return GpCom.ERROR_CODE.FAILED.ordinal();
        }
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        File dir = new File(getFilesDir(), "printer");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "port" + printerId + ".bin"), true)) {
            out.write(data);
        } catch (IOException e) {
            return GpCom.ERROR_CODE.FAILED.ordinal();
        }
        if (responseAction != null && indexOf(data, LABEL_RESPONSE_ON) >= 0) {
            // A printer answers once the label is out, not while the job is being sent.
            final Intent answer = new Intent(responseAction);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(answer);
                }
            }, 100);
        }
        return GpCom.ERROR_CODE.SUCCESS.ordinal();
    }

    private boolean isOpen(int printerId) {
        synchronized (openPorts) {
            return openPorts.contains(printerId);
        }
    }

    private void sendConnectStatus(int state) {
        Intent intent = new Intent("action.connect.status");
        intent.putExtra("connect.status", state);
        sendBroadcast(intent);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }
}
