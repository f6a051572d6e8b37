/*
 * Holds process-wide first-run guide state in static fields: a list of key/pending pairs that
 * screens query and clear, and display settings (text, resources, gravity, offsets, padding,
 * cancel visibility and the current guide) that a caller fills before building a guide and
 * GuideViewProvider reads back. initChecks marks every key pending and resetChecks marks none
 * pending; isChecked and clearCheck then read and clear single keys. Until one of the two builders
 * runs the list is empty, and every key reads as not pending.
 */
package ui.helper;

import java.util.ArrayList;
import java.util.List;

import model.FirstCheck;

import tool.Guide;

public class FirstRunState {
    /**
     * firstKeys, shownFlags and hiddenFlags are matched by index; both builders read the flag
     * arrays at firstKeys positions, so a new key needs an entry in both arrays.
     */
    public static String[] firstKeys = {
            "first_in",
            "first_click_text", "first_text", "first_click_code","first_click_barcode",
            "first_barcode", "first_click_bluetooth", "first_con_bluetooth",
            "first_bluetooth_connected", "first_connected_back","first_setting",
            "first_setting_printType", "first_setting_label_size",
            "first_setting_label_width", "first_setting_label_height",
            "first_setting_label_gap","first_setting_receipt_width",
            "first_setting_back","first_in_temp","first_temp_back", "first_print" ,
            "first_scan_search" ,"first_enter_search","first_end"};

    /**
     * 是否首次运行向导
     */
    public static boolean[] shownFlags = {
            true,
            true, true, true,true,
            true, true, true,
            true, true, true,
            true, true,
            true, true, true,
            true, true,true, true,
            true,true,true,true};

    public static Guide currentGuide;
    public static int imageRes, layoutRes, gravity, xOffset, yOffset, padding;
    public static boolean cancelVisible;
    public static String guideText = "";
    public static StringBuffer buffer = new StringBuffer();

    /**
     * 隐藏向导
     */
    public static boolean[] hiddenFlags = {
            false,
            false, false, false,false,
            false, false, false,
            false, false, false,
            false, false,
            false, false, false,
            false, false, false,false,
            false,  false,false,false };

    /**
     * 首次检查实体类
     */
    public static List<FirstCheck> checks = new ArrayList<>();


    /**
     * 重置
     */
    public static void resetChecks(){
        if(checks != null){
            checks.clear();
        }
        for (int i = 0; i < firstKeys.length; i++) {
            FirstCheck check = new FirstCheck();
            check.pending = hiddenFlags[i];
            check.key = firstKeys[i];
            checks.add(check);
        }
    }

    /**
     * 首次检查是否已打开过
     *
     * @param firstKey
     */
    public static boolean isChecked(String firstKey) {
        // The first matching key wins; an unknown key, or an empty list, gives false.
        for (FirstCheck check : checks) {
            if (check.key.equals(firstKey))
                return check.pending;
        }
        return false;
    }


    /**
     * 首次检查
     */
    public static List<FirstCheck> initChecks() {
        // Clears the same shared list instead of making a new one, so a list returned earlier
        // shows the rebuilt entries.
        if(checks != null){
            checks.clear();
        }
        for (int i = 0; i < firstKeys.length; i++) {
            FirstCheck check = new FirstCheck();
            check.pending = shownFlags[i];
            check.key = firstKeys[i];
            checks.add(check);
        }
        return checks;
    }

    /**
     * 清除首次检查标志
     *
     * @param firstKey
     */
    public static void clearCheck(String firstKey) {
        for (int i = 0; i < checks.size(); i++) {
            if (checks.get(i).key.equals(firstKey)) {
                // Puts a new FirstCheck in the same slot, so order is kept; an unknown key leaves
                // the list unchanged.
                FirstCheck check = new FirstCheck();
                check.pending = false;
                check.key = firstKey;
                checks.set(i,check);
                break;
            }
        }
    }


}
