package net.quanelix.radarmobilemobile.tools;

import java.util.Date;

/**
 * The radar alert information.
 * This contains all information about a speed limit control.
 *
 */
public class RadarAlertInfo {
	public double latitude;
	public double longitude;
	public Date date;
	/**
	 * Starts at zero, and the flag below starts false.
	 */
	public int merci = 0;
	public boolean dejaMerci = false;
}
