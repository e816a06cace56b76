/*
 * Checks how FareBean splits a pipe-separated charge record into fare, tip and MDT MAC address,
 * and how it adds charges into a total with or without the tip.
 */
package com.brilator.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FareBeanTest {
	@Test
	public void parseSumsTheChargesIntoTheFare() {
		FareBean bean = new FareBean();
		bean.setTolls("4");
		// The expected fare 13.75 is the sum of the first five fields, 10+2+1+0.5+0.25. The sixth
		// field becomes the tip and the seventh the MAC address, and the tolls set before parsing
		// are expected to be cleared.
		bean.parseAndLoad("10|2|1|0.5|0.25|3|ab-cd");
		assertEquals("13.75", bean.getFare());
		assertEquals("3", bean.getTip());
		assertEquals("ab-cd", bean.getMdtMacAddress());
		assertNull(bean.getTolls());
		// The 16.75 is the 13.75 fare plus the 3 tip, and calculateTotal(true) is expected to
		// leave the tip out.
		assertEquals(16.75, bean.calculateTotal(), 1e-9);
		assertEquals(13.75, bean.calculateTotal(true), 1e-9);
	}

	@Test
	public void parseCountsBadAndMissingFieldsAsZero() {
		FareBean bean = new FareBean();
		bean.parseAndLoad("10|x||||");
		// Only the 10 among the charge fields is a number, so the fare is 10 written with two
		// decimals, and the empty tip field leaves the tip null.
		assertEquals("10.00", bean.getFare());
		assertNull(bean.getTip());
		bean.parseAndLoad("  ");
		assertNull(bean.getFare());
		assertEquals(0, bean.calculateTotal(), 0);
	}

	@Test
	public void totalAddsEveryChargeThatIsANumber() {
		FareBean bean = new FareBean();
		bean.setFare("10");
		bean.setTolls("1.5");
		bean.setFuelSurcharge("0.5");
		bean.setExtras("abc");
		bean.setAirportExitTax("4");
		bean.setTip("2");
		// The total is 10+1.5+0.5+4+2 = 18 because the non-numeric extras add nothing, and without
		// the 2 tip it is 16.
		assertEquals(18, bean.calculateTotal(), 1e-9);
		assertEquals(16, bean.calculateTotal(true), 1e-9);
	}
}
