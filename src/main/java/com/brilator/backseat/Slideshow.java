/*
 * Cycles a backseat display through fixed playlists of image and video slides, one per timed step.
 * A caller picks a playlist with setSlidesType, which swaps the shared list under SLIDES_LOCK and
 * interrupts the loop so the change shows at once. run then takes the next slide under the same
 * lock, posts it to the activity on the UI thread and sleeps for that slide's seconds.
 * pauseSlideshow holds the current slide, interruptAndSleep inserts one extra wait, and
 * setRunning(false) ends the loop at its next check.
 */
package com.brilator.backseat;

import com.brilator.beans.SlideBean;
import com.brilator.beans.SlideBean.SlideType;
import com.brilator.util.AudioUtils;

/**
 * Runs the backseat slide loop on its own thread. State is static, so every instance shares one
 * current list, index and pause flag; each instance has its own running flag.
 */
public class Slideshow extends Thread {
	/**
	 * A single slide: after the first step the same resource id comes round again, so the loop
	 * keeps sleeping without reposting it.
	 */
	private static final SlideBean[] acceptedSlides  = new SlideBean[] { 
					new SlideBean(R.drawable.welcome_1) };
	
	/**
	 * Neither entry gives an interval, so each stays up for SlideBean's 20-second default.
	 */
	private static final SlideBean[] onsiteSlides  = new SlideBean[] { 
					new SlideBean(R.drawable.welcome_1),
					new SlideBean(R.drawable.seatbelt_1) };
	
	/**
	 * VIDEO entries carry the clip length as their interval, so the loop waits the clip out before
	 * advancing; 22 entries, after which the index wraps to the first.
	 */
	private static final SlideBean[] loadedSlidesShort  = new SlideBean[] { 
					new SlideBean(R.drawable.welcome_1, 10),
					new SlideBean(R.drawable.seatbelt_please, 1),
					new SlideBean(R.drawable.seatbelt_buckle, 1),
					new SlideBean(R.drawable.seatbelt_save_life, 5),
					new SlideBean(R.raw.fingerprints, 24, SlideType.VIDEO),
					new SlideBean(R.drawable.airport_rides, 15),
					new SlideBean(R.drawable.attention, 15), 
					new SlideBean(R.drawable.extra_cash_3, 15),
					new SlideBean(R.drawable.apo_1, 15),
					new SlideBean(R.drawable.greet_and_meet_1, 15),
					new SlideBean(R.drawable.greet_and_meet_2, 15),
					new SlideBean(R.drawable.app_download_1, 20),
					new SlideBean(R.raw.mobile_pay, 116, SlideType.VIDEO),
					new SlideBean(R.drawable.when_order_van, 15),
					new SlideBean(R.drawable.rates_flat),
					new SlideBean(R.drawable.rates_guaranteed, 15),
					new SlideBean(R.drawable.gift_cards),
					new SlideBean(R.drawable.seniors, 25),
					new SlideBean(R.raw.belongings_skinny, 66, SlideType.VIDEO),
					new SlideBean(R.drawable.belongings, 15),
					new SlideBean(R.drawable.exit_curbside, 10),
					new SlideBean(R.drawable.thankyou, 15) 
	};
	
	/**
	 * The 136-second VIDEO entry is above the 119-second limit checked in run, so the loop moves
	 * on after 15 seconds; the three-argument entry plays its audio track when its image is shown.
	 */
	private static final SlideBean[] loadedSlidesMedium  = new SlideBean[] {
					new SlideBean(R.drawable.welcome_1, 10),
					new SlideBean(R.raw.seatbelt_marian, 136, SlideType.VIDEO),
					new SlideBean(R.drawable.seatbelt_please, 1),
					new SlideBean(R.drawable.seatbelt_buckle, 1),
					new SlideBean(R.drawable.seatbelt_save_life, 5),
					new SlideBean(R.drawable.seatbelt_1, 10, R.raw.seatbelt),
					new SlideBean(R.drawable.apo_1, 15),
					new SlideBean(R.drawable.greet_and_meet_1, 15),
					new SlideBean(R.drawable.greet_and_meet_2, 15),
					new SlideBean(R.drawable.app_download_1, 15),
					new SlideBean(R.raw.mobile_pay, 116, SlideType.VIDEO),
					new SlideBean(R.drawable.rates_flat),
					new SlideBean(R.drawable.rates_guaranteed, 15),
					new SlideBean(R.drawable.gift_cards),
					new SlideBean(R.drawable.exit_curbside, 10),
					new SlideBean(R.drawable.belongings, 15),
					new SlideBean(R.drawable.didyouknow_sundae),
					new SlideBean(R.drawable.thankyou, 15) ,
					
					new SlideBean(R.drawable.didyouknow_railroads, 25),
					new SlideBean(R.raw.fingerprints, 24, SlideType.VIDEO),
					new SlideBean(R.drawable.airport_rides, 15),
					new SlideBean(R.drawable.attention, 15), 
					new SlideBean(R.drawable.extra_cash_3, 20),
					new SlideBean(R.drawable.seniors, 25),
					new SlideBean(R.drawable.american_blue, 20),
					new SlideBean(R.raw.belongings_skinny, 66, SlideType.VIDEO),
					new SlideBean(R.drawable.belongings, 15),
					new SlideBean(R.drawable.exit_curbside, 10),
					new SlideBean(R.drawable.thankyou, 15) 					
	};
	
	/**
	 * Resources that appear twice are shown again when they come round, since only a slide equal
	 * to the one just displayed is skipped.
	 */
	private static final SlideBean[] loadedSlidesLong  = new SlideBean[] {
					new SlideBean(R.drawable.welcome_1, 10),
					new SlideBean(R.raw.seatbelt_marian, 136, SlideType.VIDEO),
					new SlideBean(R.drawable.seatbelt_please, 1),
					new SlideBean(R.drawable.seatbelt_buckle, 1),
					new SlideBean(R.drawable.seatbelt_save_life, 5),
					new SlideBean(R.drawable.seatbelt_1, 10, R.raw.seatbelt),
					new SlideBean(R.drawable.safety, 15),
					new SlideBean(R.drawable.apo_1, 15),
					new SlideBean(R.drawable.greet_and_meet_1, 15),
					new SlideBean(R.drawable.greet_and_meet_2, 15),
					new SlideBean(R.drawable.app_download_1, 15),
					new SlideBean(R.raw.mobile_pay, 116, SlideType.VIDEO),
					new SlideBean(R.drawable.when_order_van, 15),
					new SlideBean(R.drawable.rates_flat),
					new SlideBean(R.drawable.rates_guaranteed, 15),
					new SlideBean(R.drawable.airport_fakes),
					new SlideBean(R.drawable.didyouknow_monoply, 15),
					new SlideBean(R.drawable.didyouknow_mcdonald, 15),
					new SlideBean(R.drawable.gift_cards),
					new SlideBean(R.drawable.exit_curbside, 10),
					new SlideBean(R.drawable.didyouknow_chi_bears, 10),
					new SlideBean(R.drawable.didyouknow_halas, 25),
					new SlideBean(R.drawable.didyouknow_papa_bear),
					new SlideBean(R.drawable.didyouknow_shipwreck, 25) ,
					
					new SlideBean(R.raw.fingerprints, 24, SlideType.VIDEO),
					new SlideBean(R.drawable.airport_rides, 15),
					new SlideBean(R.drawable.attention, 15), 
					new SlideBean(R.drawable.extra_cash_3, 20),
					new SlideBean(R.raw.belongings_skinny, 66, SlideType.VIDEO),
					new SlideBean(R.drawable.belongings, 15),
					new SlideBean(R.drawable.didyouknow_windy_city),
					new SlideBean(R.drawable.didyouknow_illinois, 10),
					new SlideBean(R.drawable.didyouknow_cardinal, 15),
					new SlideBean(R.drawable.didyouknow_sundae),
					new SlideBean(R.drawable.thankyou, 15) ,
					new SlideBean(R.drawable.didyouknow_railroads, 25),
					new SlideBean(R.drawable.didyouknow_nuclear),
					new SlideBean(R.drawable.didyouknow_skyscrapper),
					new SlideBean(R.drawable.didyouknow_route66),
					new SlideBean(R.drawable.didyouknow_ferriswheel),
					new SlideBean(R.drawable.didyouknow_fountain, 25),
										
					new SlideBean(R.drawable.seniors, 25),
					new SlideBean(R.drawable.american_blue, 20),    								
					new SlideBean(R.drawable.belongings, 15),
					new SlideBean(R.drawable.exit_curbside, 10),
					new SlideBean(R.drawable.thankyou, 15) 
					
	};

	/**
	 * Two slides; the second plays its audio track each time it is reached, so the track repeats
	 * every other step.
	 */
	private static final SlideBean[] belongingsSlides  = new SlideBean[] {
					new SlideBean(R.drawable.thankyou, 10),
					new SlideBean(R.drawable.belongings, 20, R.raw.belongings) }; 
	
	/**
	 * Seconds; the sleep used when a slide's interval is outside 1 to 119, and before any slide
	 * has been taken.
	 */
	private static final int DEFAULT_SLEEP_INTERVAL = 15;
	
	/**
	 * Codes mapped to playlists by setSlidesType; any other value keeps the current list but still
	 * restarts it from its first slide.
	 */
	public static final int SHOW_ACCEPTED = 0;
	public static final int SHOW_ONSITE = 1;
	public static final int SHOW_LOADED_SHORT = 2;
	public static final int SHOW_LOADED_MEDIUM = 3;
	public static final int SHOW_LOADED_LONG = 4;
	public static final int SHOW_BELONGINGS = 5;
	
	/**
	 * Next position in currentSlides; read and written only under SLIDES_LOCK, together with the
	 * list, so a swap cannot land between the bounds check and the read.
	 */
	private static int slideIdx = 0;
	private static SlideBean[] currentSlides = acceptedSlides;
	private static int slidesType = SHOW_ACCEPTED;
	
	/**
	 * Static and volatile, so pause or resume through any instance is seen by the running loop.
	 */
	private static volatile boolean pause = false;
	private volatile boolean running = true;
	
	/**
	 * Resource last shown, written on the UI thread; -1 makes the next slide display even if it
	 * equals the previous one.
	 */
	private static int displayedResourceId = -1;
	
	private static final Object SLIDES_LOCK = new Object();
	
	/**
	 * Set by interruptAndSleep and consumed once by run, which then sleeps
	 * interruptedSleepInterval milliseconds.
	 */
	private boolean interruptedToSleepAgain = false;
	private long interruptedSleepInterval = 0; 
	
	private SlideshowActivity activity = null;
	
	public int getSlidesType() {
		return slidesType;
	}

	public void setSlidesType(int slidesType) {
		// Stored even when the code matches no playlist; resumeSlideshow also clears any pause
		// before the switch.
		Slideshow.slidesType = slidesType;
		resumeSlideshow();
		// The index is reset under the lock with the list swap, so the new list starts at its first
		// slide.
		synchronized (SLIDES_LOCK) {
			slideIdx = 0;
			displayedResourceId = -1;
			if (slidesType == SHOW_ACCEPTED)  {
				currentSlides = acceptedSlides;
			} else if (slidesType == SHOW_ONSITE)  {
				currentSlides = onsiteSlides;
			} else if (slidesType == SHOW_BELONGINGS)  {
				currentSlides = belongingsSlides;
			} else if (slidesType == SHOW_LOADED_SHORT)  {
				currentSlides = loadedSlidesShort;
			} else if (slidesType == SHOW_LOADED_MEDIUM)  {
				currentSlides = loadedSlidesMedium;
			} else if (slidesType == SHOW_LOADED_LONG)  {
				currentSlides = loadedSlidesLong;
			} 
			// Wakes this thread from its sleep so run shows slide 0 of the new list immediately
			// instead of finishing the old slide's interval.
			interrupt();
		}	
	}	
	
	/**
	 * The activity receives every showSlide call; with null the loop still advances through slides
	 * but displays nothing.
	 */
	public Slideshow(SlideshowActivity activity) {
		super();
		this.activity = activity;
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * false ends run at its next loop check, which comes after the current sleep unless the thread
	 * is also interrupted.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
	
	public void pauseSlideshow() {
		pause = true;
	}

	/**
	 * Clearing pause lets the next step advance, but the loop may still be sleeping out the
	 * previous interval.
	 */
	public void resumeSlideshow() {
		pause = false;
		if (currentSlides == null) {
			currentSlides = acceptedSlides; 
		}
	}

	@Override
	public void run() {
		// Starts at the default so a first pass taken while paused still sleeps 15 seconds.
		int interval = DEFAULT_SLEEP_INTERVAL;
		while (running) {
			// An interrupt from setSlidesType or interruptAndSleep ends the current sleep early;
			// the exception is swallowed and the loop re-checks running and its flags.
			try {
				// The requested extra wait is in milliseconds, and continue skips both the slide
				// step and the normal sleep.
				if (interruptedToSleepAgain) {
					interruptedToSleepAgain = false;
					Thread.sleep(interruptedSleepInterval);
					continue;
				} else if (pause) {
					// paused: keep the current slide and just wait
				} else {
					final int resourceId;
					final int audioResId;
					final SlideType type;
					SlideBean slide;
					synchronized (SLIDES_LOCK) {
						// Wraps once the end is passed, e.g. after the 22nd of loadedSlidesShort's
						// 22 entries the index is 22 and goes back to 0.
						if (slideIdx >= currentSlides.length) {
							slideIdx = 0;
						} 
						slide = currentSlides[slideIdx++];
					}
					if (slide != null) {
						resourceId = slide.getResourceId();
						audioResId = slide.getAudioResId();
						type = slide.getType();
						interval = slide.getTimeInterval(); 
					
						// Only a change of resource is posted, so a one-slide list is not redrawn
						// every step; the id is recorded on the UI thread after showSlide runs.
						if (displayedResourceId == -1 || displayedResourceId != resourceId) { 
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										activity.showSlide(resourceId, type);
										displayedResourceId = resourceId; 
										// Slides built without an audio track keep -1, so nothing
										// is played for them.
										if (audioResId > 0) {
											AudioUtils.play(activity, audioResId);
										}
									}
								});
							}
						}
					}
				}
				
				// Intervals are seconds and only 1 to 119 are used as given, e.g. 116 sleeps
				// 116000 ms while 0 or 136 falls back to 15 s; while paused, interval still holds
				// the last slide's value.
				if (interval > 0 && interval < 2*60) {
					Thread.sleep(interval * 1000);
				} else {
					Thread.sleep(DEFAULT_SLEEP_INTERVAL * 1000);
				}				
				
			} catch (InterruptedException e) {}
		}
	}
	
	/**
	 * interval is in milliseconds, unlike slide intervals; if the thread is not sleeping when
	 * interrupted, Java keeps the interrupt status and its next sleep throws at once, so the wait
	 * starts on the following pass.
	 */
	public void interruptAndSleep(long interval) {
		interruptedToSleepAgain = true;
		interruptedSleepInterval = interval;
		this.interrupt();
	}
}
