package com.brilator.backseat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() throws Exception {
		ActivityController<SlideshowActivity> c = Robolectric.buildActivity(SlideshowActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("MAC " + SlideshowActivity.getMacAddress());
		assertEquals("Swipe As You Go", ((Button) c.get().findViewById(R.id.btnSwipeAsYouGo)).getText().toString());
		ActivityController<FareActivity> f = Robolectric.buildActivity(FareActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
	}
}
