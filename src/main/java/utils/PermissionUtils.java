/*
 * Reports whether the app currently holds a permission by comparing ContextCompat's check against
 * PERMISSION_GRANTED.
 */
package utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {
	/**
	 * 判断是否有指定的权限
	 * @param perm 权限名称
	 * @return 是否已授权
	 */
	public static boolean hasPermission(Context context, String perm){
		int res = ContextCompat.checkSelfPermission(context,perm);
		if(res == PackageManager.PERMISSION_GRANTED){
			return true;
		}else{
			return false;
		}
	}
}
