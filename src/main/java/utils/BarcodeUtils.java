/*
 * Static helpers for EAN-13 check digits, printer-mode checks and input checks; each fix or append
 * method gets its digit from calcCheckDigit.
 */
package utils;

import android.content.Context;
import android.util.Log;

import com.handset.normal.R;

import java.io.File;

public class BarcodeUtils {

	/**
	 * 计算传入EAN13条形码code的校验码
	 *
	 * @return 校验码
	 */
	public static String calcCheckDigit(String code) {
		int sumj = 0;// 偶数
		int sume = 0;// 奇数

		// Reads characters in pairs: even indexes count once, odd indexes three times, and with 13
		// characters index 12 is never read. Example: 123456789012 gives 26 + 22*3 = 92, so 10 - 2
		// = 8.
		for (int i = 0; i < code.length() - 1; i = i + 2) {
			sumj += code.charAt(i) - 48;
			sume += code.charAt(i + 1) - 48;
			System.out.println("sumj = " + sumj + "\tsume = " + sume);
		}

		int result;
		// A total ending in 0 would give 10, so that case returns 0.
		if ((10 - (sumj + sume * 3) % 10) != 10) {
			result = (10 - (sumj + sume * 3) % 10);
		} else {
			result = 0;
		}
		Log.e("====>  ", "" + result);
		return "" + result;
	}

	public static boolean isReceiptMode(Context context) {
		String mode = PrinterTypeUtils.getPrinterType(context);
		System.out.println("???? mode = " + mode);
		return mode.contains(context.getString(R.string.str_receipt));
	}

	public static boolean containsPathSeparator(Context context, String fileName) {

		boolean result = false;
		if (fileName.contains(File.separator)) {
			MessageUtils.showMessage(context, "输入的文件名不能包含符号" + "/");
			result = true;
		}
		return result;
	}

	public static boolean matchesRegex(String code, String regex) {
		// An empty regex accepts any code; otherwise the whole code must match.
		return ("".equals(regex) || code
				.matches(regex));
	}

	public static boolean isOrdinal(MessageUtils.CommandType commandType, int type) {
		return commandType.ordinal() == type;
	}

	public static String fixCheckDigit(String code) {
		// Only a wrong 13th digit is replaced and a 12-digit code gets one appended; other lengths
		// come back unchanged.
		if (code.length() == 13) {
			String str13 = calcCheckDigit(code);
			if (str13.charAt(0) != code.charAt(12)) {
				code = code.substring(0, 12).concat(str13);
			}
		} else if (code.length() == 12) {
			code = code.concat(calcCheckDigit(code));
		}
		return code;
	}

	public static String fixCheckDigitTrimmed(String code) {
		if (code.length() == 13) {
			String str13 = calcCheckDigit(code);
			if (str13.charAt(0) != code.charAt(12)) {
				code = code.substring(0, 12).concat(str13);
			}
		} else if (code.length() == 12) {
			code = code.concat(calcCheckDigit(code));
		}
		// Drops the first five characters, so a 13-digit result yields its last eight.
		return code.substring(5, code.length());
	}

	public static String appendCheckDigitIfOdd(String code) {
		// A check digit is appended only to odd-length codes. A leading 0 makes the length even,
		// so calcCheckDigit sums every digit and weighs the last one by 3.
		if (code.length() % 2 != 0) {
			// Example: 12345 is checked as 012345, giving 6 + 9*3 = 33, so 7 is appended and the
			// result is 123457.
			code = code.concat(calcCheckDigit("0" + code));
		}
		return code;
	}

	public static boolean fileExists(String path) {
		final File f = new File(path);
		return f.exists();
	}
}
