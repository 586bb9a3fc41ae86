package solrelio.youtube;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sagex.api.Configuration;
import sagex.api.Global;

/**
 * Downloads one video with youtube-dl on its own thread into youtube_downloads, named by the video
 * id. The StreamGetter of youtube-dl's output keeps the last line and the last progress here.
 */
public class DownloadVideo implements Runnable {
	private final String videoId;
	private Process process = null;
	private boolean stopped = false;
	private volatile boolean isReady = false;
	private volatile String message = null;
	private volatile String progress = null;

	public DownloadVideo(String id) {
		videoId = id;
	}

	/**
	 * The youtube-dl -f format selector, "best" when none is set.
	 */
	static String getDownloadFormat() {
		return Configuration.GetServerProperty(Plugin.PROPERTY_DOWNLOAD_FORMAT, "best");
	}

	void start() {
		new Thread(this, "DownloadVideo " + videoId).start();
	}

	@Override
	public void run() {
		List<String> commandList = new ArrayList<String>();
		// Elsewhere youtube-dl is run from the working directory, which MakeExecutable marks
		// executable.
		commandList.add(Global.IsWindowsOS() ? "youtube-dl.exe" : "./youtube-dl");
		commandList.add("-f");
		commandList.add(getDownloadFormat());
		commandList.add("-o");
		// youtube-dl fills in the id and the extension, so a video lands as
		// youtube_downloads/ID.EXT.
		commandList.add("youtube_downloads/%(id)s.%(ext)s");
		// Keep ids starting with '-' from being read as options.
		if (videoId.startsWith("-")) {
			commandList.add("--");
		}
		commandList.add(videoId);
		Log.getInstance().write(25, "DownloadVideo: Command " + commandList);
		try {
			// stop() sets stopped under the same lock, so it either finds the process here or has
			// already set the flag. Either way youtube-dl is ended, even when stop runs before
			// exec returns.
			synchronized (this) {
				process = Runtime.getRuntime().exec(commandList.toArray(new String[commandList.size()]));
				if (stopped) {
					process.destroy();
				}
			}
			StreamGetter outputStream = new StreamGetter(process.getInputStream(), "OUTPUT", this);
			// Both streams are drained, so youtube-dl cannot block on a full pipe. Only the output
			// reader gets this instance, so only it updates progress and message.
			StreamGetter errorStream = new StreamGetter(process.getErrorStream(), "ERROR");
			outputStream.start();
			errorStream.start();
			int status = process.waitFor();
			// Joining the readers makes the last line and progress final before isReady turns
			// true.
			outputStream.join();
			errorStream.join();
			Log.getInstance().write(25, "DownloadVideo: youtube-dl ended with " + status + " for " + videoId);
		} catch (IOException e) {
			Log.getInstance().write(75, "DownloadVideo: Exception starting youtube-dl " + e.getMessage());
		} catch (InterruptedException e) {
			Log.getInstance().write(50, "DownloadVideo: Interrupted " + e.getMessage());
		}
		// This is reached after either catch too, so a start that failed or was interrupted still
		// counts as ready.
		isReady = true;
	}

	/** Ends youtube-dl; the download then becomes ready. */
	synchronized void stop() {
		Log.getInstance().write(50, "DownloadVideo.stop: Stopping " + videoId);
		stopped = true;
		if (process != null) {
			process.destroy();
		}
	}

	String getVideoId() {
		return videoId;
	}

	/** True once youtube-dl has ended, or could not start. */
	boolean isReady() {
		return isReady;
	}

	String getProgress() {
		return progress;
	}

	void setProgress(String progress) {
		this.progress = progress;
	}

	void setMessage(String message) {
		this.message = message;
	}
}
