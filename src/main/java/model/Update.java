/*
 * Gson fills the private fields by reflection, so no setters are needed; verCode stays a string
 * and has to be converted before it can be compared as a number.
 */
package model;

import java.util.Map;

/**
 * One entry of the update JSON array, read by Gson. orientation maps a language key to the apk
 * URL for that language.
 */
public class Update {

    private String verCode;
    private String verName;
    private String apkname;
    private Map<String, String> orientation;

    public String getVerCode() {
        return verCode;
    }

    public String getVerName() {
        return verName;
    }

    public String getApkname() {
        return apkname;
    }

    public Map<String, String> getOrientation() {
        return orientation;
    }
}
