package net.quanelix.radarmobilemobile.tools;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * A location listener that waits for one fix only: the first fix cancels the timeout and removes
 * the updates; without a fix in timeoutMs, the updates are removed and onTimeouted is called.
 */
public abstract class TimeoutableLocationListener implements LocationListener {

	public interface TimeoutLisener {
		void onTimeouted(LocationListener sender);
	}

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout;

	public TimeoutableLocationListener(final LocationManager locationManager, long timeoutMs, final TimeoutLisener timeoutListener) {
		this.locationManager = locationManager;
		this.timeout = new Runnable() {
			@Override
			public void run() {
				locationManager.removeUpdates(TimeoutableLocationListener.this);
				timeoutListener.onTimeouted(TimeoutableLocationListener.this);
			}
		};
		handler.postDelayed(timeout, timeoutMs);
	}

	@Override
	public void onLocationChanged(Location location) {
		handler.removeCallbacks(timeout);
		locationManager.removeUpdates(this);
	}
}
