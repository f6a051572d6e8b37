// Stand-in for the printer maker's result codes (not served by any registry). The print service
// answers with ordinal(), which the app turns back with ERROR_CODE.values()[result].
package com.gprinter.command;

public class GpCom {

    public enum ERROR_CODE {
        SUCCESS("Success"),
        FAILED("Failed"),
        DEVICE_ALREADY_OPEN("Device already open"),
        PORT_IS_NOT_OPEN("Port is not open"),
        INVALID_DEVICE_PARAMETERS("Invalid device parameters");

        private final String text;

        ERROR_CODE(String text) {
            this.text = text;
        }
    }

    public static String getErrorText(ERROR_CODE code) {
        return code.text;
    }
}
