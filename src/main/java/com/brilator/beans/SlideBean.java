/*
 * Describes one slideshow step: the resource to show, its kind, how long it stays up and an
 * optional audio track. The constructors cover the common combinations, and any field a
 * constructor does not set keeps the default below.
 */
package com.brilator.beans;

public class SlideBean {

	/**
	 * Used when no interval is given; Slideshow reads intervals as seconds, so this is 20 seconds.
	 */
	private static final int DEFAULT_TIME_INTERVAL = 20;
	
	private int resourceId = -1;

	/**
	 * -1 means no audio; Slideshow plays a track only when this is above 0.
	 */
	private int audioResId = -1;
	
	/**
	 * Passed with the resource id to the activity's showSlide.
	 */
	private SlideType type = SlideType.IMAGE;
	
	private int timeInterval = DEFAULT_TIME_INTERVAL; 
	
	public SlideBean(int resourceId) {
		this.resourceId = resourceId;
	}
	
	public SlideBean(int resourceId, int timeInterval) {
		this.resourceId = resourceId;
		this.timeInterval = timeInterval;
	}

	public SlideBean(int resourceId, int timeInterval, int audioResId) {
		this.resourceId = resourceId;
		this.timeInterval = timeInterval;
		this.audioResId = audioResId;
	}

	public SlideBean(int resourceId, int timeInterval, 
					int audioResId, SlideType type) {
		this.resourceId = resourceId;
		this.timeInterval = timeInterval;
		this.audioResId = audioResId;
		this.type = type;
	}

	public SlideBean(int resourceId, int timeInterval, SlideType type) {
		this.resourceId = resourceId;
		this.timeInterval = timeInterval;
		this.type = type;
	}

	public SlideBean(int resourceId, SlideType type) {
		this.resourceId = resourceId;
		this.type = type;
	}
	
	/**
	 * @return the resourceId
	 */
	public int getResourceId() {
		return resourceId;
	}

	/**
	 * @param resourceId the resourceId to set
	 */
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * @return the type
	 */
	public SlideType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(SlideType type) {
		this.type = type;
	}

	/**
	 * @return the audioResId
	 */
	public int getAudioResId() {
		return audioResId;
	}

	/**
	 * @param audioResId the audioResId to set
	 */
	public void setAudioResId(int audioResId) {
		this.audioResId = audioResId;
	}

	/**
	 * @return the timeInterval
	 */
	public int getTimeInterval() {
		return timeInterval;
	}

	/**
	 * @param timeInterval the timeInterval to set
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}
	
	/**
	 * The kind of slide handed to the display; every constructor without a type argument leaves
	 * IMAGE.
	 */
	public enum SlideType {
		HIDE, IMAGE, VIDEO;
	}
}
