/*
 * Immutable result holder filled through its nested Builder. Callers chain setters, then build()
 * copies the Builder's four values into a new instance whose fields never change afterwards. Any
 * value not set keeps the Java default: 0 for the ints and null for the Strings.
 */
package model;

/**
 * @Description: 连接返回参数
 */

public class AirResultModel {

	/**
	 * alertView
     */
	private final int which;

    /**
     * 连接成功提示语
     */
    private final String content;

    /**
     * alertView title
     */
	private final String tips;

    private final int whichCommand;
    /**
     * Private, so Builder.build() is the only way to create one.
     */
    private AirResultModel(Builder builder){
		which = builder.which;
		content = builder.content;
		tips = builder.tips;
		whichCommand = builder.whichCommand;
	}

	public String getContent() {
		return content;
	}

	public String getTips() {
		return tips;
	}

	public int getWhich() {
		return which;
	}

	public int getWhichCommand() {
		return whichCommand;
	}

	public static final class Builder {

		private int which;
		private String content;
		private String tips;
		private int whichCommand;
		public Builder(){

		}

		/**
		 * Each call makes a fresh object from the current values, so one Builder can produce
		 * several results.
		 */
		public AirResultModel build(){
			return new AirResultModel(this);
		}

		/**
		 * AlertView which
         */
		public Builder which(int which){
			this.which = which;
			return this;
		}

		/**
		 * AlertView content
         */
		public Builder content(String content){
			this.content = content;
			return this;
		}

		/**
		 * AlertView tips
         */
		public Builder tips(String tips){
			this.tips = tips;
			return this;
		}

		public Builder whichCommand(int whichCommand){
			this.whichCommand = whichCommand;
			return this;
		}
	}
}
