// Stand-in for the printer maker's print service interface (not served by any registry), shaped as
// an AIDL-generated class: the service's binder is a Stub, and asInterface gives it back to a
// client in the same process.
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

    /** Returns a GpCom.ERROR_CODE ordinal. */
    int openPort(int printerId, int portType, String deviceName, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    /** base64 holds ESC/POS bytes; returns a GpCom.ERROR_CODE ordinal. */
    int sendEscCommand(int printerId, String base64) throws RemoteException;

    /** base64 holds TSPL bytes; returns a GpCom.ERROR_CODE ordinal. */
    int sendLabelCommand(int printerId, String base64) throws RemoteException;

    /** 0 receipt (ESC), 1 label (TSC). */
    int getPrinterCommandType(int printerId) throws RemoteException;

    void queryPrinterStatus(int printerId, int timeout, int requestCode) throws RemoteException;

    void isUserExperience(boolean join) throws RemoteException;

    abstract class Stub extends Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, and this Stub has no onTransact, whereas
         * generated AIDL code wraps such a binder in a proxy and dispatches incoming calls.
         */
        public static GpService asInterface(IBinder binder) {
            return binder == null ? null : (GpService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
