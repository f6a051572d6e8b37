/*
 * Immutable description of one font entry: its names, size, preview image id, and whether it is
 * available and downloaded. Instances come only from Builder.build(), which copies the Builder's
 * six values. Any value not set stays at 0, false or null, so a font built without
 * isAvailable(true) reads as unavailable.
 */
package model;

/**
 * @Description: 已經下載完成的字體
 */

public class FontModel {

	/**
	 * 字型名
	 */
	private final String fontName;

	/**
	 * 顯示名
	 */
	private final String showName;

	/**
	 * 字體佔用的空間
	 */
	private final long fontSize;

	/**
	 * 可否使用該字體
	 */
	private final boolean isAvailable;

	/**
	 * 預覽圖
	 */
	private final int imageId;

	/**
	 * 是否已經下載
	 */
	private final boolean isDownload;


	/**
	 * Private, so the Builder is the single creation path; it copies every field once.
	 */
	private FontModel(Builder builder){
		fontName = builder.fontName;
		showName = builder.showName;
		fontSize = builder.fontSize;
		isAvailable = builder.isAvailable;
		imageId = builder.imageId;
		isDownload = builder.isDownload;
	}

	public String getFontName() {
		return fontName;
	}

	public long getFontSize() {
		return fontSize;
	}

	public int getImageId() {
		return imageId;
	}

	public String getShowName() {
		return showName;
	}

	public boolean isAvailable() {
		return isAvailable;
	}

	public boolean isDownload() {
		return isDownload;
	}

	public static final class Builder{
		private String fontName;

		private String showName;

		private long fontSize;

		private boolean isAvailable;

		private boolean isDownload;

		private int imageId;

		public Builder(){

		}

		/**
		 * 生成FontModel
         */
		public FontModel build(){
			return new FontModel(this);
		}

		/**
		 * 字型名
         */
		public Builder fontName(String name){
			this.fontName = name;
			return this;
		}

		/**
		 * 字型大小
         */
		public Builder fontSize(long size){
			// Size is a long, so values above 2,147,483,647 fit without overflow.
			this.fontSize = size;
			return this;
		}

		/**
		 * 預覽圖
         */
		public Builder imageId(int imageId){
			this.imageId = imageId;
			return this;
		}

		/**
		 * 該字型是否可用
         */
		public Builder isAvailable(boolean isAvailable) {
			this.isAvailable = isAvailable;
			return this;
		}

		/**
		 * 是否已經下載
         */
		public Builder isDownload(boolean download) {
			// Writes the Builder field directly; the parameter name differs, so no this qualifier
			// is needed.
			isDownload = download;
			return this;
		}

		/**
		 * 顯示字型名
         */
		public Builder showName(String name) {
			this.showName = name;
			return this;
		}
	}
}
