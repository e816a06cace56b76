/*
 * Holds one trip's charges as strings and totals them. parseAndLoad fills it from a pipe-separated
 * record, folding the first five amounts into fare, and calculateTotal adds up whichever fields
 * parse as numbers.
 */
package com.brilator.beans;

import com.brilator.backseat.FareActivity;

public class FareBean {

	private String fare;
	private String tolls;
	private String fuelSurcharge;
	private String extras;
	private String airportExitTax;
	private String tip;
	private String mdtMacAddress;
	
	/**
	 * @return the fare
	 */
	public String getFare() {
		return fare;
	}
	/**
	 * @param fare the fare to set
	 */
	public void setFare(String fare) {
		this.fare = fare;
	}
	/**
	 * @return the tolls
	 */
	public String getTolls() {
		return tolls;
	}
	/**
	 * @param tolls the tolls to set
	 */
	public void setTolls(String tolls) {
		this.tolls = tolls;
	}
	/**
	 * @return the fuelSurcharge
	 */
	public String getFuelSurcharge() {
		return fuelSurcharge;
	}
	/**
	 * @param fuelSurcharge the fuelSurcharge to set
	 */
	public void setFuelSurcharge(String fuelSurcharge) {
		this.fuelSurcharge = fuelSurcharge;
	}
	/**
	 * @return the extras
	 */
	public String getExtras() {
		return extras;
	}
	/**
	 * @param extras the extras to set
	 */
	public void setExtras(String extras) {
		this.extras = extras;
	}
	
	/**
	 * @return the airportExitTax
	 */
	public String getAirportExitTax() {
		return airportExitTax;
	}
	/**
	 * @param airportExitTax the airportExitTax to set
	 */
	public void setAirportExitTax(String airportExitTax) {
		this.airportExitTax = airportExitTax;
	}

	/**
	 * @return the tip
	 */
	public String getTip() {
		return tip;
	}
	/**
	 * @param tip the tip to set
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}
	/**
	 * @return the mdtMacAddress
	 */
	public String getMdtMacAddress() {
		return mdtMacAddress;
	}
	/**
	 * @param mdtMacAddress the mdtMacAddress to set
	 */
	public void setMdtMacAddress(String mdtMacAddress) {
		this.mdtMacAddress = mdtMacAddress;
	}
	
	/**
	 * Resets every field so a parse keeps nothing from an earlier record.
	 */
	public void clear() {
		fare = null;
		tolls = null;
		fuelSurcharge = null;
		extras = null;
		airportExitTax = null;
		tip = null;
		mdtMacAddress = null;
	}
	
	public void parseAndLoad(String value) {
		clear();
		// Null or blank input leaves every field null, so calculateTotal then returns 0.
		if (value != null && !"".equals(value.trim())) {
			// String.split drops trailing empty fields, so "10|2||" yields two components and
			// leaves tip null.
			String[] components = value.split("\\|");
			if (components != null) {
				// The first five components are summed, empty or non-numeric ones counting 0; e.g.
				// "10|2|1.5||0|3" gives fare 13.5 formatted by FareActivity.df and tip "3", while
				// tolls, fuelSurcharge, extras and airportExitTax stay null.
				double totalFare = 0;
				if (components.length > 0) {
					totalFare += getAmount(components[0]); 
				}
				if (components.length > 1) {
					totalFare += getAmount(components[1]);
				}
				if (components.length > 2) {
					totalFare += getAmount(components[2]);
				}
				if (components.length > 3) {
					totalFare += getAmount(components[3]);
				}
				if (components.length > 4) {
					totalFare += getAmount(components[4]);
				}
				if (components.length > 5) {
					tip = components[5];
				}
				fare = FareActivity.df.format(totalFare);				
				if (components.length > 6) {
					mdtMacAddress = components[6];
				}
			}
		}
	}
	
	public double calculateTotal() {
		return calculateTotal(false);
	}
	
	/**
	 * Null or non-numeric fields throw inside Double.valueOf and are skipped; after parseAndLoad
	 * only fare and tip are set, so the example above totals 16.5, or 13.5 with excludeTip,
	 * provided the formatted fare parses back.
	 */
	public double calculateTotal(boolean excludeTip) {
		double total = 0;
		try {
			total += Double.valueOf(fare);
		} catch (Exception ex) {
			
		}
		try {
			total += Double.valueOf(tolls);
		} catch (Exception ex) {
			
		}
		try {
			total += Double.valueOf(fuelSurcharge);
		} catch (Exception ex) {
			
		}
		try {
			total += Double.valueOf(extras);
		} catch (Exception ex) {
			
		} 
		if (!excludeTip) {
			try {
				total += Double.valueOf(tip);
			} catch (Exception ex) {
				
			}
		} 
		try {
			total += Double.valueOf(airportExitTax);
		} catch (Exception ex) {
			
		}
		return total;
	}
	
	/**
	 * Returns 0 for null or non-numeric text instead of throwing.
	 */
	private double getAmount(String value) {
		double amount = 0;
		try {
			amount = Double.valueOf(value).doubleValue();
		} catch (Exception ex) {}
		return amount;
	}
}
