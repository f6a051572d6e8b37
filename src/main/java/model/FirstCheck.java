package model;

/**
 * @Description: 第一次開啟app去檢查圖片是否存在
 */

public class FirstCheck {

	/**
	 * 第一次開啟app的 flag
     */
	public boolean pending;

	/**
	 * 第一次開啟app的時間
     */
	public String key;

}
