// Stand-in for the printer maker's device-info reporter (not served by any registry): the app only
// switches it on, and nothing is reported.
package com.gprinter.service;

public class SendDeviceInfoThread {

    public static void isChecked(boolean checked) {
    }
}
