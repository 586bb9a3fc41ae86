/*
 * Helpers for finding downloaded video files by name, parsing video ids from file names,
 * formatting ISO 8601 durations, copying files, comma-joining id lists, clearing the API wrapper
 * caches and stripping sort prefixes. The only shared state is defaultDirectory, which
 * fileIsDownloaded fills once from the system temporary directory and reuses on later calls that
 * pass no directory.
 */
package solrelio.youtube;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.Period;

import sagex.api.Configuration;

public class Util {
	
	/**
	 * Set on the first fileIsDownloaded call without a directory and shared by all later calls.
	 */
	public static String defaultDirectory = null;
	
	/**
	 * Matches case-insensitively on any part of the name and returns the full path of the first
	 * match in dir.list order, which is not sorted; returns null when nothing matches.
	 */
	public static String fileIsDownloaded(String directory, String fileContains) {
		if ((fileContains == null) || fileContains.isEmpty()) return null;
		if ((directory == null) || directory.isEmpty()) {
			if (defaultDirectory != null) {
				directory = defaultDirectory;
			} else {
				File f = null;
				try {
					// A temporary file is created only to learn the temporary directory's path,
					// and it is deleted once that path is saved.
					f = File.createTempFile("deleteme", null);
				} catch (Exception e) {
					Log.getInstance().write(75, "Util.fileIsDownloaded: Exception from createTempFile: " + e.getMessage());
					return null;
				}
				if (f == null) {
					Log.getInstance().write(75, "Util.fileIsDownloaded: null File from createTempFile: " + directory);
					return null;
				}
				directory = f.getParent();
				defaultDirectory = directory;
				Log.getInstance().write(10, "Util.fileIsDownloaded: Looking in default directory: " + directory);
				f.delete();
			}
		}
		File dir = new File(directory);
		if (!dir.isDirectory()) {
			Log.getInstance().write(25, "Util.fileIsDownloaded: Directory does not exist: " + directory);
			return null;
		}
		String[] files = dir.list();
		if ((files == null) || (files.length == 0)) {
			Log.getInstance().write(25, "Util.fileIsDownloaded: No files in directory: " + directory);
			return null;
		}
		for (String f : files) {
			if (f.toLowerCase().contains(fileContains.toLowerCase())) {
				Log.getInstance().write(10, "Util.fileIsDownloaded: Found file: " + f);
				return directory + File.separator + f;
			}
		}
		Log.getInstance().write(10, "Util.fileIsDownloaded: No files in directory contains: " + directory + ":" + fileContains);
		return null;
	}
	
	public static String fileIsDownloaded(File directory, String fileContains) {
		if ((fileContains == null) || fileContains.isEmpty()) return null;
		// A null directory is passed on as null, so the default directory is searched.
		return fileIsDownloaded((directory == null) ? null : directory.getAbsolutePath(), fileContains);		
	}
	
	/* 
	 * Return a list of video ids by looking at the files stored in the directory.
	 * The id is the part of the file name between the first and the last '-'.
	 * 
	 * The prefix is used to limit the search to just those files. 
	 */
	public static List<String> getAllDownloadedVideos(String directory, String prefix) {
		// A missing directory or prefix yields null rather than an empty list.
		if ((directory == null) || directory.isEmpty()) return null;
		if ((prefix == null) || prefix.isEmpty()) return null;
		return getAllDownloadedVideos(new File(directory), prefix);		
	}
	public static List<String> getAllDownloadedVideos(File directory, String prefix) {
		if (directory == null) return null;
		if (!directory.isDirectory()) return null;
		if ((prefix == null) || prefix.isEmpty()) return null;
		String[] files = directory.list();
		// An empty directory returns null, while a directory with no matching files returns an
		// empty list.
		if ((files == null) || (files.length == 0)) return null;
		List<String> ids = new ArrayList<String>();
		for (String f : files) {
			if (f.startsWith(prefix)) {
				// For the name "yt-abc-123-720p.mp4" with prefix "yt", the first dash is at 2 and
				// the last at 10, giving the id "abc-123", so dashes inside an id are kept.
				int first = f.indexOf("-");
				int second = f.lastIndexOf("-");
				// Names with one dash or none have no id and are skipped.
				if ((first != -1) && (second != -1) && (first < second)) {
					String id = f.substring(first + 1, second);
					ids.add(id);
				}
			}
		}
		Log.getInstance().write(25, "Util.getAllDownloadedVideos: Found " + ids.size());		
		return ids;
	}

	/**
	 * Unlike fileIsDownloaded, the match here is case-sensitive and bare file names are returned,
	 * not full paths.
	 */
	public static List<String> getAllDownloadedFiles(String directory, String videoId) {
		if ((directory == null) || directory.isEmpty()) {
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: null parameter " + directory + ":" + videoId);		
			return null;
		}
		if ((videoId == null) || videoId.isEmpty()) {
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: null parameter " + directory + ":" + videoId);		
			return null;
		}	
		return getAllDownloadedFiles(new File(directory), videoId);	
	}
	
	public static List<String> getAllDownloadedFiles(File directory, String videoId) {
		if (directory == null) {
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: null parameter " + directory + ":" + videoId);		
			return null;
		}
		if (!directory.isDirectory()) {
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: null parameter " + directory + ":" + videoId);		
			return null;
		}
		if ((videoId == null) || videoId.isEmpty()) {
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: null parameter " + directory + ":" + videoId);		
			return null;
		}
		String[] files = directory.list();
		if ((files == null) || (files.length == 0)) {			
			Log.getInstance().write(25, "Util.getAllDownloadedFiles: No files in directory <" + directory.getAbsolutePath() + ">");
			return null;
		}
		
		List<String> downloadedFiles = new ArrayList<String>();
		for (String f : files) {
			if (f.contains(videoId)) {
				downloadedFiles.add(f);
			}
		}
		Log.getInstance().write(25, "Util.getAllDownloadedFiles: Found " + downloadedFiles.size());		
		return downloadedFiles;
	}
	
	// Format an ISO 8601 duration as readable text, e.g. "1 hour 0 minutes 5 seconds".
	public static String formatISO8601Duration(String duration) {
		if ((duration == null) || duration.isEmpty()) return null;
		
		// Joda-Time parses the ISO 8601 text and throws on malformed input. Fields are not
		// normalized, so "PT90M" gives "90 minutes" and weeks stay separate from days.
		Period jodaTime = new Period(duration);
		Integer years = jodaTime.getYears();
		Integer months = jodaTime.getMonths();
		Integer weeks = jodaTime.getWeeks();
		Integer days = jodaTime.getDays();
		Integer hours = jodaTime.getHours();
		Integer minutes = jodaTime.getMinutes();
		Integer seconds = jodaTime.getSeconds();
		
		String f = null;
		// Once a unit is written, every smaller unit is written too, even when zero, until all
		// remaining units are zero; "PT2M" gives "2 minutes", and an all-zero duration such as
		// "PT0S" returns null.
		if (years > 0) {
			f = addTo(f, years.toString() + pleuralize(years, " year"));
			if ((months + weeks + days + hours + minutes + seconds) == 0) return f;
		}
		if ((f != null) || (months > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, months.toString() + pleuralize(months, " month"));
			if (( weeks + days + hours + minutes + seconds) == 0) return f;
		}
		if ((f != null) || (weeks > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, weeks.toString() + pleuralize(weeks, " week"));
			if (( days + hours + minutes + seconds) == 0) return f;
		}
		if ((f != null) || (days > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, days.toString() + pleuralize(days, " day"));
			if (( hours + minutes + seconds) == 0) return f;
		}
		if ((f != null) || (hours > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, hours.toString() + pleuralize(hours, " hour"));
			if (( minutes + seconds) == 0) return f;
		}
		if ((f != null) || (minutes > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, minutes.toString() + pleuralize(minutes, " minute"));
			if (( seconds) == 0) return f;
		}
		if ((f != null) || (seconds > 0)) {
			if (f != null) f = f + " ";
			f = addTo(f, seconds.toString() + pleuralize(seconds, " second"));
		}
		return f;
	}
	/**
	 * A null first part returns the second unchanged, so the first unit written needs no leading
	 * space.
	 */
	private static String addTo(String s1, String s2) {
		if (s2 == null) return s1;
		if (s1 == null) return s2;
		return s1 + s2;
	}
	static String pleuralize(int number, String s) {
		// 0 and anything above 1 take the plural; 1 and negative numbers stay singular.
		return (number > 1 || number == 0) ? s + "s" : s;
	}
	
	/**
	 * Returns false when either file is null, when a stream cannot be opened or when copying
	 * fails; an existing destination is overwritten.
	 */
	public static boolean copyFile(File source, File destination) {
		if ((source == null) || (destination == null)) return false;
		InputStream is = null;
		OutputStream os = null;
		try {
		    is = new FileInputStream(source);
		    os = new FileOutputStream(destination);
		} catch (FileNotFoundException e) {
			Log.getInstance().write(75, "Util.copyFile: FileNotFoundException: " + e.getMessage());
			// If the source failed to open, is is still null, which closeQuietly accepts.
			IOUtils.closeQuietly(is);
			return false;
		}
		int bytes = 0;
		try {
		    // IOUtils.copy returns -1 for more than Integer.MAX_VALUE bytes; the count is only
		    // logged, so success is still reported.
		    bytes = IOUtils.copy(is, os);
		} catch (IOException e) {
			Log.getInstance().write(75, "Util.copyFile: IOException: " + e.getMessage());
			// The finally block still closes both streams before this return takes effect.
			return false;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		Log.getInstance().write(25, "Util.copyFile: Completed. " + bytes);
		return true;
	}
	
	/**
	 * Joins with commas and no spaces, so ["a", "b"] becomes "a,b"; a null or empty list gives
	 * null.
	 */
	public static String listToString(List<String> ids) {
		if ((ids == null) || ids.isEmpty()) return null;
		String s = null;
		for (String id : ids) {
			s = s == null ? id : s + "," + id;    		
		}
		return s;
	}
	
	static String arrayToString(String[] ids) {
		if ((ids == null) || (ids.length == 0)) return null;
		String s = null;
		for (String id : ids) {
			s = s == null ? id : s + "," + id;    		
		}
		return s;
	}
	

	/**
	 * Clears the caches of eight wrapper classes; the static subscribedChannels list in
	 * Subscriptions is not touched.
	 */
	public static void clearAllCache() {
		Search.clearCache();
		Videos.clearCache();
		VideoCategories.clearCache();
		Playlists.clearCache();
		PlaylistItems.clearCache();
		GuideCategories.clearCache();
		Channels.clearCache();
		ChannelSections.clearCache();
	}
	
	public static String stripLeadingArticles(String input) {
		if ((input == null) || input.isEmpty()) return input;
		// The SageTV property defaults to "a,an,the". Entries are not trimmed or lowercased, so
		// they must be lower case with no spaces to match the lowercased input.
		String article = Configuration.GetProperty("ui/prefixes_to_ignore_on_sort", "a,an,the");
		String[] articles = article.split(",");
		if ((articles == null) || (articles.length == 0)) return input;
		for (String word : articles) {
			// Only strip whole words, so "Avatar" keeps its leading "A".
			if (input.toLowerCase().startsWith(word + " ")) {
				// Only the first matching article in property order is removed, so "The Matrix"
				// becomes "Matrix".
				return input.substring(word.length()).trim();
			}
		}
		return input;
	}

}
