/*
 * Turns a font name into a Typeface, either returning it or applying it to a TextView in bold or
 * normal style. Three names map to system faces and "Default" maps to the bundled kt.ttf asset.
 * Any other name must appear in the array_font_name resource and is loaded from FONT_DIR, falling
 * back to kt.ttf with a toast when that file is absent.
 */
package ui.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;
import android.widget.Toast;

import com.handset.normal.R;

import java.io.File;

import utils.StoragePaths;

/**
 * 字体操作类
 */
public class FontUtils {

	/**
	 * 根据指定字体名称，返回相应字体
	 * @param context
	 * @param fontName The font name
	 * @return
	 */
	public static Typeface loadTypeface(Context context, String fontName) {
		Typeface face = null;
		// A null fontName throws NullPointerException at this string switch; a name missing from
		// array_font_name leaves face null, so callers can get null back.
		switch (fontName) {
		case "Sans-serif":
			return Typeface.SANS_SERIF;
		case "Serif":
			return Typeface.SERIF;
		case "Monospace":
			return Typeface.MONOSPACE;
		case "Default":
			return Typeface.createFromAsset(context.getAssets(), "kt.ttf");
		default:
			String[] fonts = context.getResources().getStringArray(R.array.array_font_name);
			for(int i=0; i<fonts.length; i++) {
				if (fonts[i].equals(fontName)) {
					// The file is FONT_DIR/<fontName>, so a listed name "X" is read from
					// FONT_DIR/X.
					File file = new File(StoragePaths.FONT_DIR + File.separator + fontName);
					if (file.exists())
						face = Typeface.createFromFile(StoragePaths.FONT_DIR + File.separator + fontName);
					else {
						Toast.makeText(context, context.getString(R.string.str_font_prompt), Toast.LENGTH_SHORT).show();
						face = Typeface.createFromAsset(context.getAssets(), "kt.ttf");
					}
					break;
				}
			}
			break;
		}
		return face;
	}

	/**
	 * 为Textview赋予字体
	 * @param context
	 * @param fontName The font name to be applied
	 * @param isBold Bold or not
	 * @param textView
	 * @return The font name really applied
	 */
	public static String applyTypeface(Context context, String fontName, boolean isBold, TextView textView) {
		// Returns the name actually applied: the input on success, "Default" when a listed font
		// file is missing, and null for a null or unlisted name, in which case the TextView is
		// left unchanged.
		if (fontName == null)
			return null;
		switch (fontName) {
		case "Sans-serif":
			if (isBold)
				textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			else
				textView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			return "Sans-serif";
		case "Serif":
			if (isBold)
				textView.setTypeface(Typeface.SERIF, Typeface.BOLD);
			else
				textView.setTypeface(Typeface.SERIF, Typeface.NORMAL);
			return "Serif";
		case "Monospace":
			if (isBold)
				textView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
			else
				textView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
			return "Monospace";
		case "Default":
			if (isBold)
				textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "kt.ttf"), Typeface.BOLD);
			else
				textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "kt.ttf"), Typeface.NORMAL);
			return "Default";
		default:
			String[] fonts = context.getResources().getStringArray(R.array.array_font_name);
			for(int i=0; i<fonts.length; i++) {
				if (fonts[i].equals(fontName)) {
					File file = new File(StoragePaths.FONT_DIR + File.separator + fontName);
					if (file.exists()) {
						if (isBold)
							textView.setTypeface(Typeface.createFromFile(StoragePaths.FONT_DIR + File.separator + fontName), Typeface.BOLD);
						else
							textView.setTypeface(Typeface.createFromFile(StoragePaths.FONT_DIR + File.separator + fontName), Typeface.NORMAL);
						return fontName;
					} else {
						// A missing file is reported by toast and replaced by the bundled face, so
						// the caller should keep the returned "Default" rather than the requested
						// name.
						Toast.makeText(context, context.getString(R.string.str_font_prompt), Toast.LENGTH_SHORT).show();
						if (isBold)
							textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "kt.ttf"), Typeface.BOLD);
						else
							textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "kt.ttf"), Typeface.NORMAL);
						return "Default";
					}
				}
			}
			return null;
		}
	}
}
