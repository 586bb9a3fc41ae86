package solrelio.youtube;

import java.util.Timer;
import java.util.TimerTask;

import sagex.api.Configuration;

/**
 * Runs every few seconds and, when a new Favorite Manager interval was requested, stops the
 * Favorite Manager and schedules a new one at the interval now stored, so a change holds without a
 * restart.
 */
public class Kicker extends TimerTask {

	private static boolean requested = false;
	private static Timer favMgrTimer = null;

	static synchronized void addRequest() {
		requested = true;
	}

	private static synchronized boolean takeRequest() {
		boolean request = requested;
		requested = false;
		return request;
	}

	@Override
	public void run() {
		// The flag is read and cleared under the lock, so several requests between runs give one
		// reschedule, and a request made during a run is kept for the next.
		if (!takeRequest()) {
			return;
		}
		long hours;
		try {
			// A value that is not a number falls back to 1 hour.
			hours = Long.parseLong(Configuration.GetServerProperty(Plugin.PROPERTY_FAV_MGR_INTERVAL, "1"));
		} catch (NumberFormatException e) {
			hours = 1;
		}
		FavoriteManager.stop();
		if (favMgrTimer == null) {
			// This is a daemon timer, created once and reused for every new Favorite Manager.
			favMgrTimer = new Timer(true);
		}
		// For example, 2 hours gives 7,200,000 ms. The first check comes one period after
		// scheduling, not at once.
		long period = hours * 60 * 60 * 1000;
		favMgrTimer.scheduleAtFixedRate(new FavoriteManager(), period, period);
		Log.getInstance().write(25, "Kicker: Favorite Manager rescheduled every " + hours + " hours.");
	}
}
