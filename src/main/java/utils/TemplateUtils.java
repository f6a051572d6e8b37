/*
 * Maps template codes to category folder names and picks a code off the start of a string. Passing
 * getCodePrefix's result to getTemplateDirByCode gives the folder for a longer template id. Both
 * methods return an empty string when no code matches.
 */
package utils;

import java.io.File;

public class TemplateUtils {

    /**
     * Exact, case-sensitive match; each result ends with a separator, e.g. YY gives 医药标签模板 and
     * then a slash. A null code throws NullPointerException from the switch.
     */
    public static String getTemplateDirByCode(String code) {
        String dirName = "";
        switch (code) {
            case "ZB":
                dirName = dirName + "珠宝专用模板" + File.separator;
                break;
            case "SC":
                dirName = dirName + "商超标签模板" + File.separator;
                break;
            case "XL":
                dirName = dirName + "线缆标签模板" + File.separator;
                break;
            case "CS":
                dirName = dirName + "彩色标签模板" + File.separator;
                break;
            case "DW":
                dirName = dirName + "国电电网模板" + File.separator;
                break;
            case "ZC":
                dirName = dirName + "固定资产模板" + File.separator;
                break;
            case "YC":
                dirName = dirName + "烟草标签模板" + File.separator;
                break;
            case "YY":
                dirName = dirName + "医药标签模板" + File.separator;
                break;
            case "TX":
                dirName = dirName + "通信标签模板" + File.separator;
                break;
            case "HGZ":
                dirName = dirName + "合格证模板" + File.separator;
                break;
            default:
                break;
        }
        return dirName;
    }

    public static String getCodePrefix(String code) {
        String prefixCode = "";
        // No code is a prefix of another, so the check order does not change the result; e.g.
        // SC0012 gives SC, and HGZ is the only three-letter code.
        if (code.startsWith("ZB")) {
            prefixCode = prefixCode + "ZB";
        } else if (code.startsWith("SC")) {
            prefixCode = prefixCode + "SC";
        } else if (code.startsWith("XL")) {
            prefixCode = prefixCode + "XL";
        } else if (code.startsWith("CS")) {
            prefixCode = prefixCode + "CS";
        } else if (code.startsWith("DW")) {
            prefixCode = prefixCode + "DW";
        } else if (code.startsWith("ZC")) {
            prefixCode = prefixCode + "ZC";
        } else if (code.startsWith("YC")) {
            prefixCode = prefixCode + "YC";
        } else if (code.startsWith("YY")) {
            prefixCode = prefixCode + "YY";
        } else if (code.startsWith("TX")) {
            prefixCode = prefixCode + "TX";
        } else if (code.startsWith("HGZ")) {
            prefixCode = prefixCode + "HGZ";
        }
        return prefixCode;
    }
}
