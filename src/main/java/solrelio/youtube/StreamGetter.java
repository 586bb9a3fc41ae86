/*
 * Drains one process output stream on its own thread and logs each line. When a DownloadVideo is
 * attached, it also turns lines into progress updates for it. Each line first goes raw to the
 * caller. Its second space-separated field is then read as a percentage, and anything that does
 * not parse is forwarded as an "Info: " message. Consecutive repeats, compared case-insensitively,
 * are counted instead of logged, and the count is written when the stream ends.
 */
package solrelio.youtube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamGetter extends Thread
{
	InputStream is = null;
	String type = null;
	String lastLine = null;
	DownloadVideo caller = null;

	StreamGetter (InputStream is, String type)
	{
		this.is = is;
		this.type = type;
	}

	StreamGetter (InputStream is, String type, DownloadVideo calledBy)
	{
		this.is = is;
		this.type = type;
		caller = calledBy;
	}

	public String getLastLine()
	{
		return lastLine;
	}

	public void run() 
	{
		InputStreamReader isr = null;
		BufferedReader br = null;
		int duplicateLines = 0;
		try
		{
			isr = new InputStreamReader (is);
			br = new BufferedReader (isr);
			String line = null;
			while ( (line = br.readLine()) != null) 
			{
				if (caller != null) 
				{
					caller.setMessage(line);

					// compress multiple spaces into 1 so we can split by single spaces
					line = line.replaceAll("   ", " ");
					// Three spaces and then two collapse to one, so runs of up to four spaces
					// become one: "[download]  45.2% of" splits into "[download]", "45.2%", "of".
					line = line.replaceAll("  ", " ");
					String[] parts = line.split(" ");
					if (parts == null || parts.length < 2) 
					{
						caller.setProgress("Info: " + line);
					}
					else
					{
						// Field[1] is a number like "45.2%" or "100%".  
						// Trim the trailing percent char to leave just the number;
						// change the 100 number to decimal format so caller can automatically conver it to Float 
						String progress = parts[1];
						if (progress.length() < 2) 
						{
							caller.setProgress("Info: " + line);
						}
						else
						{
							// Dropping the last character turns "45.2%" into "45.2" and "100%"
							// into "100", which then becomes "100.0".
							progress = progress.substring (0, progress.length()-1);
							if (progress.equals("100")) 
								progress = "100.0";
							
							try
							{
								// The Float is built only to test the text; a field such as "of"
								// sends the whole line as info.
								new Float (progress);
							}
							catch (NumberFormatException ex)
							{
								progress = "Info: " + line;
							}
							
							caller.setProgress (progress);
						}
					}
				}

				// eliminate any duplicate lines from log file entirely
				if (lastLine != null && line.equalsIgnoreCase(lastLine))
				{
					// With a caller attached, repeats are compared after space compaction, and the
					// caller still receives every repeat before this check.
					duplicateLines++;
					continue;
				}

				// lastLine holds the last distinct line, which getLastLine exposes and the final
				// duplicate report prints.
				lastLine = line;

				// Streams typed "error", in any case, log at level 10; others log at 25.
				if (type.equalsIgnoreCase("error"))
				{
					Log.getInstance().write (10, "StreamGetter: stderr: " + line);
				}
				else
				{
					Log.getInstance().write (25, "StreamGetter: stdout: " + line);
				}
			}
		} 
		catch (IOException ioe) 
		{
			Log.getInstance().write (75, "StreamGetter: Error-Exception " + type + ":" + ioe.getMessage());
			ioe.printStackTrace();  
		}
		finally
		{
			try { br.close(); isr.close(); } catch (IOException e) { 
				Log.getInstance().write (75, "StreamGetter: Exception closing " + e.getMessage());
			}
			if (duplicateLines != 0)
				Log.getInstance().write (50, "StreamGetter: Duplicate lines = " + duplicateLines + ":" + lastLine);
		}
	}
}
