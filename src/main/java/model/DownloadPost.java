/*
 * Carries one download progress value together with a ProgressBar, a Button, a TextView and an
 * index. It is built through the nested Builder and read back through getters. The object holds
 * references to those views rather than copies, so whoever receives it works on the live views.
 */
package model;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * @Description: 圖片下載資訊傳遞
 */

public class DownloadPost {

	/**
	 * 顯示下載進度的控件
	 */
	private final ProgressBar progressBar;

	/**
	 * 封面 Button
	 */
	private final Button button;

	/**
	 * 進度數字
	 */
	private final TextView text;

	/**
	 * 下載進度
     */
	private final int progress;

	/**
	 * 佈局陣列中的控件編號
     */
	private final int which;


	/**
	 * Only reachable from Builder.build(); unset views come through as null and unset ints as 0.
	 */
	private DownloadPost(Builder builder){
		progressBar = builder.progressBar;
		button = builder.button;
		text = builder.text;
		progress = builder.progress;
		which = builder.which;
	}

	public Button getButton() {
		return button;
	}

	public int getProgress() {
		return progress;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public TextView getText() {
		return text;
	}

	public int getWhich() {
		return which;
	}

	public static final class Builder{

		private ProgressBar progressBar;
		private Button button;
		private TextView text;
		private int progress;
		private int which;

		public Builder(){

		}

		/**
		 * 生成DownloadPost
         */
		public DownloadPost build(){
			return new DownloadPost(this);
		}

		public Builder button(Button button) {
			this.button = button;
			return this;
		}

		public Builder progress(int progress) {
			this.progress = progress;
			return this;
		}

		public Builder progressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
			return this;
		}

		public Builder text(TextView text) {
			this.text = text;
			return this;
		}

		/**
		 * which is stored as given, with no range check against any layout.
		 */
		public Builder which(int which) {
			this.which = which;
			return this;
		}
	}
}
