package solrelio.youtube;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sagex.api.Configuration;
import sagex.api.UserRecordAPI;

/**
 * The download queue and its one running download. The queue is kept in a user record, so it
 * survives a restart; the video being downloaded is named in the "recording now" user record.
 */
public class JobManager {
	/**
	 * Each record lives in this store. JobManager holds the queue, and RecordingNow holds the
	 * video ids being downloaded.
	 */
	final static String store = "solrelio.youtube";
	final static String key = "JobManager";
	final static String queueName = "Queue";
	final static String recordingNowKey = "RecordingNow";

	private static JobManager instance = null;

	private DownloadVideo runningJob = null;

	static void start() {
		instance = new JobManager();
	}

	/** Null until start has run. */
	static JobManager getInstance() {
		return instance;
	}

	static void destroy() {
		if (instance != null) {
			instance.stopAll();
		}
		instance = null;
	}

	/**
	 * This creates the record when it is missing. It returns null only when creation fails, and
	 * every caller then does nothing.
	 */
	private static Object getUserRecord(String recordKey) {
		Object userRecord = UserRecordAPI.GetUserRecord(store, recordKey);
		if (userRecord == null) {
			userRecord = UserRecordAPI.AddUserRecord(store, recordKey);
			if (userRecord == null) {
				Log.getInstance().write(75, "JobManager: Failed to create UserRecord.");
			}
		}
		return userRecord;
	}

	/** Deletes the queue. */
	static boolean deleteUserRecord() {
		// A missing record is created first and then deleted, so the result is false only when
		// creation or deletion fails.
		Object userRecord = getUserRecord(key);
		return userRecord != null && UserRecordAPI.DeleteUserRecord(userRecord);
	}

	static boolean deleteAllRecordingNowUserRecords() {
		Object userRecord = getUserRecord(recordingNowKey);
		return userRecord != null && UserRecordAPI.DeleteUserRecord(userRecord);
	}

	private static void setRecordingNow(String videoId, boolean recording) {
		Object userRecord = getUserRecord(recordingNowKey);
		if (userRecord != null) {
			// The data name is the video id, with "true" while it downloads and null once it ends.
			UserRecordAPI.SetUserRecordData(userRecord, videoId, recording ? "true" : null);
		}
	}

	/** The queued ids, the head first. */
	synchronized List<String> getQueue() {
		Object userRecord = getUserRecord(key);
		String ids = (userRecord == null) ? null : UserRecordAPI.GetUserRecordData(userRecord, queueName);
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<String>();
		}
		// The list is a fresh copy. Changes reach the user record only through setQueue.
		return new ArrayList<String>(Arrays.asList(ids.split(",")));
	}

	private void setQueue(List<String> queue) {
		Object userRecord = getUserRecord(key);
		if (userRecord != null) {
			UserRecordAPI.SetUserRecordData(userRecord, queueName, Util.listToString(queue));
		}
	}

	synchronized boolean isQueueEmpty() {
		return getQueue().isEmpty();
	}

	/** Adds the id to the end of the queue once, and starts it when nothing runs. */
	synchronized void startDownload(String videoId) {
		// An id already queued is not added twice, but startFirstInQueue still runs, so asking
		// again can start a paused or idle queue.
		List<String> queue = getQueue();
		if (!queue.contains(videoId)) {
			queue.add(videoId);
			setQueue(queue);
			Log.getInstance().write(25, "JobManager.startDownload: Queued " + videoId);
		}
		startFirstInQueue();
	}

	/** Starts the head of the queue unless downloads are paused, one is running or the queue is empty. */
	synchronized void startFirstInQueue() {
		if (Configuration.GetServerProperty(Plugin.PROPERTY_PAUSE_DOWNLOAD, "false").equals("true")) {
			Log.getInstance().write(25, "JobManager.startFirstInQueue: Downloads are paused.");
			return;
		}
		List<String> queue = getQueue();
		// Only one download runs at a time. The head stays queued while it runs and leaves only
		// through removeFirst or removeFromQueue.
		if (runningJob != null || queue.isEmpty()) {
			return;
		}
		Log.getInstance().write(25, "JobManager.startFirstInQueue: Starting " + queue.get(0));
		runningJob = new DownloadVideo(queue.get(0));
		// The recording-now entry is written before the download thread starts.
		setRecordingNow(queue.get(0), true);
		runningJob.start();
	}

	synchronized DownloadVideo getRunningJob() {
		return runningJob;
	}

	synchronized void clearRunningJob() {
		if (runningJob != null) {
			setRecordingNow(runningJob.getVideoId(), false);
		}
		runningJob = null;
		// The next job's first check must not be compared with this job's progress.
		MonitorJob.lastProgress = "";
	}

	/** Drops the head of the queue and returns it, or null when the queue is empty. */
	synchronized String removeFirst() {
		List<String> queue = getQueue();
		if (queue.isEmpty()) {
			return null;
		}
		String first = queue.remove(0);
		setQueue(queue);
		return first;
	}

	/** Removes the id from the queue; a running download of it is stopped and the next one started. */
	synchronized void removeFromQueue(String videoId) {
		List<String> queue = getQueue();
		boolean wasRunning = runningJob != null && runningJob.getVideoId().equals(videoId);
		if (wasRunning) {
			// stopAll clears runningJob, so startFirstInQueue below can start the new head.
			stopAll();
		}
		queue.remove(videoId);
		setQueue(queue);
		if (wasRunning) {
			startFirstInQueue();
		}
	}

	/**
	 * A running download keeps running; only the stored queue is emptied.
	 */
	synchronized void removeAll() {
		setQueue(new ArrayList<String>());
	}

	/** Stops the running download; the queue stays. */
	synchronized void stopAll() {
		if (runningJob != null) {
			runningJob.stop();
		}
		clearRunningJob();
	}
}
