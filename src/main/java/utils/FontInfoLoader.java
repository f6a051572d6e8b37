/*
 * Loads the font catalogue from a JSON asset into a static list that other code reads through
 * getTmpDataList; App calls loadFontInfo on its startup thread.
 */
package utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import model.TmpData;

public class FontInfoLoader {

    public static List<TmpData> tmpDataList = new ArrayList<>();

    public static List<TmpData> getTmpDataList() {
        return tmpDataList;
    }

    public static void loadFontInfo(Context context) {

        try {
            // The list is refilled in place, so a reference taken earlier from getTmpDataList
            // (FontManagementActivity keeps one) sees the loaded entries.
            tmpDataList.clear();

            InputStream is = context.getAssets().open("fontInformation.txt");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String result = new String(buffer, "utf-8");
            Gson gson = new Gson();
            // The anonymous TypeToken keeps the element type, so Gson builds TmpData objects
            // rather than generic maps.
            tmpDataList.addAll(gson.<List<TmpData>>fromJson(result, new TypeToken<List<TmpData>>() {
            }.getType()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
