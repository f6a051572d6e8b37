/*
 * Drives the printer connection screens under Robolectric. The chooser PrinterConActivity opens
 * the Wi-Fi, Bluetooth or USB screen, which waits for its gpService to be bound. It then opens a
 * link through PrinterStandIn, whose opened list records each open as one string. setUp installs a
 * fresh PrinterStandIn as MainActivity.printerService and clears the static
 * BluetoothActivity.gpService, since static fields outlive a single test. Each test checks what an
 * accepted or refused open leaves behind: saved preferences, App fields, toasts, whether the
 * screen finishes, and which activity the chooser starts next.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.PrinterStandIn.idle;
import static ui.PrinterStandIn.idleUntil;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handset.normal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import utils.App;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {
    private PrinterStandIn printer;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        printer = new PrinterStandIn();
        // The screens read and write this preferences file, so tests seed it (the saved Wi-Fi
        // address) and read back what a connection stored.
        prefs = printer.app.getSharedPreferences("gprinter_sharedprf", 0);
        // gpService is static on BluetoothActivity, so a value bound in an earlier test would
        // survive. Clearing it makes the idleUntil calls wait for this test's own binding.
        BluetoothActivity.gpService = null;
        MainActivity.printerService = printer; // the editor, which opens the chooser, has bound the service
    }

    /** The chooser opens a screen, which is then set up as the app would start it. */
    private <T extends android.app.Activity> ActivityController<T> open(PrinterConActivity chooser, int row, Class<T> screen) {
        // The click must make the chooser call startActivity. The shadow only records that intent,
        // so the test builds the screen itself from that very intent, keeping its extras.
        chooser.findViewById(row).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup();
    }

    @Test
    public void wifiOpensTheSavedAddressAndTheChooserReturnsToTheEditor() throws Exception {
        // commit, not apply, so the values are on disk before the chooser and the Wi-Fi screen
        // read them during setup.
        prefs.edit().putString("wifi_addr", "127.0.0.1").putString("wifi_port", "9100").commit();
        PrinterConActivity chooser = Robolectric.buildActivity(PrinterConActivity.class).setup().get();
        final WifiActivity wifi = open(chooser, R.id.wifi, WifiActivity.class).get();
        assertEquals("127.0.0.1", ((EditText) wifi.findViewById(R.id.ip_addr)).getText().toString());
        // Taps made before the service is bound change nothing (see
        // screensWithoutThePrintServiceIgnoreTapsAndDrops), so the test waits for gpService first.
        PrinterStandIn.idleUntil(() -> wifi.gpService != null);
        wifi.findViewById(R.id.link_state).performClick();
        idle();
        // One entry means exactly one open, made with the saved address and port. PRINT_MODE,
        // linkState and connect_type_position below are what a Wi-Fi open leaves in static and
        // saved state.
        assertEquals(Arrays.asList("3 127.0.0.1 9100"), printer.opened);
        assertTrue(wifi.isFinishing());
        assertEquals(2, ((App) printer.app).linkState);
        assertEquals("TSC", App.PRINT_MODE);
        assertEquals(1, prefs.getInt("connect_type_position", 0));
        // After the Wi-Fi screen finishes, the chooser itself starts MainActivity and finishes, so
        // the user lands back in the editor rather than on the chooser.
        assertEquals(MainActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void bluetoothListsPrintersAndOpensTheTappedOne() throws Exception {
        // Granting location up front skips the permission request covered by
        // bluetoothAsksForLocationFirst, so discovery can start right away.
        shadowOf(printer.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice paired = device(adapter, "00:11:22:33:44:55", "ZH-380A-1");
        // One bonded printer and one bonded headset; only the printer is expected in the list.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired, device(adapter, "00:11:22:33:44:66", "Headset"))));
        ActivityController<PrinterConActivity> chooser = Robolectric.buildActivity(PrinterConActivity.class).setup();
        ActivityController<BluetoothActivity> screen = open(chooser.get(), R.id.bluetooth, BluetoothActivity.class);
        BluetoothActivity bt = screen.get();
        PrinterStandIn.idleUntil(() -> BluetoothActivity.gpService != null);
        assertTrue(adapter.isDiscovering());
        ListView list = (ListView) bt.findViewById(R.id.connectedAndDisConn);
        // Found devices arrive as ACTION_FOUND broadcasts, delivered by the idle call below. Again
        // there is one printer and one other device.
        printer.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, "00:11:22:33:44:77", "ZH-280A-2")));
        printer.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(adapter, "00:11:22:33:44:88", "Phone")));
        idle();
        // Positions 0 and 2 are headers, 1 is the paired printer and 3 is the found one; the
        // headset and the phone are left out.
        assertEquals(4, list.getAdapter().getCount()); // two headers, one paired printer, one found printer
        // Position 3 is therefore the found ZH-280A-2, whose address must appear in the opened
        // entry and in the saved preferences.
        list.performItemClick(null, 3, 3);
        idle();
        assertEquals(Arrays.asList("4 00:11:22:33:44:77 1"), printer.opened);
        assertEquals("ZH-280A-2", prefs.getString("blu_name", ""));
        assertEquals("00:11:22:33:44:77", prefs.getString("twoInch_blu_address", ""));
        assertEquals("ZH-280A-2", App.CONN_BLUETOOTH_NAME);
        assertTrue(bt.isFinishing());
        // Both activities are destroyed so that the next Bluetooth screen is the only one alive,
        // as after returning to the editor.
        screen.destroy();
        chooser.destroy(); // it went back to the editor

        BluetoothActivity again = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // With the link still open in the shared PrinterStandIn, link_state on a new screen closes
        // it. linkState drops to 0 and the disconn toast is shown.
        again.findViewById(R.id.link_state).performClick();
        idle();
        assertEquals(0, ((App) printer.app).linkState);
        assertEquals(again.getString(R.string.disconn), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothAsksForLocationFirst() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        final BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        // Without the permission granted, the screen requests it. The request may come after
        // setup, hence the wait.
        PrinterStandIn.idleUntil(() -> shadowOf(bt).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(bt).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED; after the denial a dialog is expected to be
        // showing.
        bt.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {-1});
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bluetoothOffAsksOnceToTurnItOn() throws Exception {
        shadowOf(printer.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        PrinterStandIn.idleUntil(() -> BluetoothActivity.gpService != null);
        // Sleeping in real time before draining the looper gives a delayed enable request time to
        // be posted, so the checks below see every request that would come.
        Thread.sleep(200);
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(bt).getNextStartedActivityForResult().intent.getAction());
        // A second poll returning null shows that the enable request was started only once.
        assertEquals(null, shadowOf(bt).getNextStartedActivityForResult());
    }

    /** A tap or a dropped link while the print service is not bound (here: it died) changes nothing. */
    @Test
    public void screensWithoutThePrintServiceIgnoreTapsAndDrops() throws Exception {
        shadowOf(printer.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(adapter, "00:11:22:33:44:55", "ZH-380A-1"))));
        BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        PrinterStandIn.idleUntil(() -> BluetoothActivity.gpService != null);
        // Clearing gpService after it was bound makes the screen behave as if the service died.
        // The tap and the ACL broadcast below must then open nothing and leave the list enabled.
        BluetoothActivity.gpService = null;
        ListView list = (ListView) bt.findViewById(R.id.connectedAndDisConn);
        // Position 1 is the bonded printer under the first header.
        list.performItemClick(null, 1, 1);
        printer.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertTrue(list.isEnabled());

        UsbManager usb = (UsbManager) printer.app.getSystemService(Context.USB_SERVICE);
        // One USB device is added so that row 0 exists for the click below.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 26728, 512), true);
        final UsbActivity usbScreen = Robolectric.buildActivity(UsbActivity.class).setup().get();
        PrinterStandIn.idleUntil(() -> usbScreen.gpService != null);
        // The same loss of the service, here on the USB screen's own field.
        usbScreen.gpService = null;
        ((ListView) usbScreen.findViewById(R.id.connected)).performItemClick(null, 0, 0);

        final WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class).setup().get();
        PrinterStandIn.idleUntil(() -> wifi.gpService != null);
        wifi.gpService = null;
        ((EditText) wifi.findViewById(R.id.ip_addr)).setText("127.0.0.1");
        ((EditText) wifi.findViewById(R.id.port)).setText("9100");
        wifi.findViewById(R.id.link_wifi).performClick();
        // No screen opened anything, and the Wi-Fi screen stays open.
        assertEquals(Arrays.asList(), printer.opened);
        assertFalse(wifi.isFinishing());
    }

    @Test
    public void wifiWithoutAPortNumberOpensNothing() throws Exception {
        final WifiActivity wifi = Robolectric.buildActivity(WifiActivity.class).setup().get();
        PrinterStandIn.idleUntil(() -> wifi.gpService != null);
        ((EditText) wifi.findViewById(R.id.ip_addr)).setText("127.0.0.1");
        ((EditText) wifi.findViewById(R.id.port)).setText("");
        // An empty port is refused through link_wifi, then the non-numeric "p" through link_state;
        // neither opens a link.
        wifi.findViewById(R.id.link_wifi).performClick();
        ((EditText) wifi.findViewById(R.id.port)).setText("p");
        wifi.findViewById(R.id.link_state).performClick();
        idle();
        assertEquals(Arrays.asList(), printer.opened);
        assertFalse(wifi.isFinishing());
    }

    @Test
    public void usbListsKnownPrintersOpensTheTappedOneAndRescans() throws Exception {
        UsbManager usb = (UsbManager) printer.app.getSystemService(Context.USB_SERVICE);
        // Two devices are attached, but only one is expected in the list; the other is not shown.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 26728, 512), true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 1234, 5678), true);
        PrinterConActivity chooser = Robolectric.buildActivity(PrinterConActivity.class).setup().get();
        final UsbActivity screen = open(chooser, R.id.usb, UsbActivity.class).get();
        ListView list = (ListView) screen.findViewById(R.id.connected);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 0x8866, 0x0100), true);
        // The screen scans again when it receives ACTION_USB_DEVICE_ATTACHED. After the idle, the
        // newly added device makes a second row.
        printer.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        idle();
        assertEquals(2, list.getAdapter().getCount());
        PrinterStandIn.idleUntil(() -> screen.gpService != null);
        list.performItemClick(null, 0, 0);
        idle();
        // The expected entry is built from row 0's device name, since the test does not fix which
        // device comes first.
        assertEquals(Arrays.asList("2 " + ((UsbDevice) list.getAdapter().getItem(0)).getDeviceName() + " 1"), printer.opened);
        assertTrue(screen.isFinishing());
        assertEquals(2, ((App) printer.app).linkState);
    }

    private static UsbDevice usbDevice(String name, int vendor, int product) {
        // Builds a UsbDevice through the framework builder with null manufacturer and product
        // strings, no configurations and serial "1". The serial reader answers "1" for any
        // package.
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, null, null, "1.0", new UsbConfiguration[0], "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        // The screens read this name, so it decides how the device is listed.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }
}
