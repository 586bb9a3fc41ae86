/*
 * Finds the container type of a video by running youtube-dl with --get-format on a background
 * thread, then mapping the first space-separated token of its output through formatMap. A caller
 * builds an instance for a video id, calls startFetch, polls isReady until it is true, and then
 * reads getFormat or getRawFormat. stop destroys the child process from any thread. Results go
 * into the static formatCache, which every instance shares and which getFormat fills. While
 * skipCacheCheck is false, a cached id makes the constructors, isReady and startFetch report ready
 * without launching a process. rawFormat and isReady are volatile because run writes them on the
 * worker thread while callers read them on their own.
 */
package solrelio.youtube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sagex.api.Global;

public class GetFormat implements Runnable
{
	/**
	 * Whole stdout of youtube-dl joined into one string, or DEFAULT_RAW_FORMAT when it printed
	 * nothing; stays null until run finishes, and also when the process could not start.
	 */
	private volatile String rawFormat = null;
	private String videoId = null;
	/**
	 * Child process of the latest fetch, kept so stop can destroy it from another thread; null
	 * until executeGetFormat launches one.
	 */
	private Process process = null;
	/**
	 * Set true at the end of run even when rawFormat stays null; with a null id run returns early,
	 * so this stays false.
	 */
	private volatile boolean isReady = false;
	/**
	 * When true, every cache lookup below is bypassed, so each startFetch runs youtube-dl again;
	 * getFormat still writes new results into the cache.
	 */
	private boolean skipCacheCheck = false;
	/**
	 * Used as rawFormat when youtube-dl prints nothing; its first token, 22, maps to mp4 in
	 * formatMap.
	 */
	private static final String DEFAULT_RAW_FORMAT = "22 - 1280x720 (hd720)";
	
	// videoId -> container format, shared by all instances
	private static Map<String,String> formatCache = Collections.synchronizedMap(new HashMap<String, String>());
	// youtube-dl format code -> container format
	private static final Map<String, String> formatMap = new HashMap<String, String>();
    /**
     * Keys are matched against the first token of the --get-format output; a code with no entry
     * makes getFormat return null and leaves the cache untouched.
     */
    static
    {
    	formatMap.put("5", "flv");
		formatMap.put("6", "flv");
		formatMap.put("13", "3gp");
		formatMap.put("17", "3gp");
		formatMap.put("18", "mp4");
		formatMap.put("22", "mp4");
		formatMap.put("34", "flv");
		formatMap.put("35", "flv");
		formatMap.put("36", "3gp");
		formatMap.put("37", "mp4");
		formatMap.put("38", "mp4");
		formatMap.put("43", "webm");
		formatMap.put("44", "webm");
		formatMap.put("45", "webm");
		formatMap.put("46", "webm");
		formatMap.put("59", "mp4");
		formatMap.put("78", "mp4");
		formatMap.put("82", "mp4");
		formatMap.put("83", "mp4");
		formatMap.put("84", "mp4");
		formatMap.put("85", "mp4");
		formatMap.put("100", "webm");
		formatMap.put("101", "webm");
		formatMap.put("102", "webm");
		formatMap.put("92", "mp4");
		formatMap.put("93", "mp4");
		formatMap.put("94", "mp4");
		formatMap.put("95", "mp4");
		formatMap.put("96", "mp4");
		formatMap.put("132", "mp4");
		formatMap.put("151", "mp4");
		formatMap.put("133", "mp4");
		formatMap.put("134", "mp4");
		formatMap.put("135", "mp4");
		formatMap.put("136", "mp4");
		formatMap.put("137", "mp4");
		formatMap.put("138", "mp4");
		formatMap.put("160", "mp4"); 
		formatMap.put("264", "mp4");
		formatMap.put("298", "mp4");
		formatMap.put("299", "mp4");
		formatMap.put("266", "mp4");
		formatMap.put("139", "m4a");
		formatMap.put("140", "m4a");
		formatMap.put("141", "m4a");
		formatMap.put("167", "webm");
		formatMap.put("168", "webm");
		formatMap.put("169", "webm");
		formatMap.put("170", "webm");
		formatMap.put("218", "webm");
		formatMap.put("219", "webm");
		formatMap.put("278", "webm");
		formatMap.put("242", "webm");
		formatMap.put("243", "webm");
		formatMap.put("244", "webm");
		formatMap.put("245", "webm");
		formatMap.put("246", "webm");
		formatMap.put("247", "webm");
		formatMap.put("248", "webm");
		formatMap.put("271", "webm");
		formatMap.put("272", "webm");
		formatMap.put("302", "webm");
		formatMap.put("303", "webm");
		formatMap.put("308", "webm");
		formatMap.put("313", "webm");
		formatMap.put("315", "webm");
		formatMap.put("171", "webm");
		formatMap.put("172", "webm");
		formatMap.put("249", "webm");
		formatMap.put("250", "webm");
		formatMap.put("251", "webm");
		formatMap.put("_rtmp", "rtmp");
    }

    /**
     * Only consults the cache and starts no process, so startFetch must still be called when the
     * id is not cached.
     */
    public GetFormat(String Id)
    {
    	videoId = Id;
    	isReady = false;
    	rawFormat = null;
    	skipCacheCheck = false;
    	if (Id == null)
    	{
    		Log.getInstance().write(25, "GetFormat: null videoId in constructor.");
    	}
   	
    	// skipCacheCheck was just set false, so a cache hit alone marks the instance ready.
    	if (skipCacheCheck == false && formatCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetFormat: Returning results from cache.");
    		isReady = true;
    	}    	
    }
    
    /**
     * With skipCheck true the cache is ignored here, and the instance starts not ready even if the
     * id is cached.
     */
    public GetFormat(String Id, boolean skipCheck)
    {
    	videoId = Id;
    	isReady = false;
    	rawFormat = null;
    	skipCacheCheck = skipCheck;
    	if (Id == null)
    	{
    		Log.getInstance().write(25, "GetFormat: null videoId in constructor.");
    	}
    	
	   	if (skipCacheCheck == false && formatCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetFormat: Returning results from cache.");
    		isReady = true;
    	}    		
    }
    
    public void setSkipCacheCheck(boolean value)
    {
    	skipCacheCheck = value;
    }
    
    public boolean getSkipCacheCheck()
    {
    	return skipCacheCheck;
    }
    
    /**
     * Example: rawFormat '22 - 1280x720 (hd720)' splits to a first token '22', formatMap yields
     * 'mp4', which is cached under videoId and returned. Returns null before the worker has set
     * rawFormat, or when the first token has no entry.
     */
    public String getFormat()
    {
    	if (skipCacheCheck == false && formatCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetUrl.startFetch: In cache.");
    		return formatCache.get(videoId);
    	}

   		if (rawFormat == null)
    	{
    		Log.getInstance().write(50, "GetFormat.getFormat: getFormat was called before fetch.");
    		return null;
    	}
    	else
    	{
    		Log.getInstance().write(25, "GetFormat.getFormat: rawFormat = '" + rawFormat + "'");
    		// Splits on single spaces; output with a leading space gives an empty parts[0], whose
    		// lookup yields null.
    		String[] parts = rawFormat.split(" ");
    		if (parts[0] == null)
    		{
    			Log.getInstance().write(50, "GetFormat.getFormat: Unexpected result after split. Returning default.");
    			return "22";
    		}
    		String fmt = formatMap.get(parts[0]);
        	// Only non-empty hits are cached, so for an unknown code later calls repeat the lookup
        	// on rawFormat.
        	if (fmt != null && !fmt.isEmpty())
    		{
    			formatCache.put(videoId, fmt);
    		}
    		return fmt;    		
    	}
    }
 
    public String getRawFormat()
    {
    	return rawFormat;
    }
    
    /**
     * A cache hit counts as ready even before any fetch, as long as skipCacheCheck is false.
     */
    public boolean isReady()
    {
    	if (skipCacheCheck == false && formatCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetFormat.isReady: In cache.");
    		return true;
    	}
    	else
    	{
    		return isReady;
    	}
    }
    
    /**
     * Returns at once; each call without a cache hit starts a new thread running run, and callers
     * poll isReady for the result.
     */
    public void startFetch()
    {
    	if (skipCacheCheck == false && formatCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetFormat.startFetch: In cache.");
    	}
    	else
    	{
    		new Thread(this).start();
    	}
    }
        
    /**
     * rawFormat is written before isReady, and both are volatile, so a caller that sees isReady
     * true also sees the result.
     */
    @Override
    public void run() 
    {
    	Log.getInstance().write(25, "GetFormat: Getting format for " + videoId);
    	if (videoId == null)
    	{
    		Log.getInstance().write(25, "GetFormat: null videoId.");
    		return;
    	}
    	rawFormat = executeGetFormat();
    	isReady = true;
    }
    
    /**
     * Runs youtube-dl.exe on Windows or ./youtube-dl elsewhere, with the format selector from
     * DownloadVideo.getDownloadFormat. Returns null only when the process cannot start; otherwise
     * it returns stdout or the default.
     */
    private String executeGetFormat()
    {
		String output = null;    	
    	List<String> commandList = new ArrayList<String>();

    	// Create youtube-dl command
    	if (Global.IsWindowsOS())
    	{
    		commandList.add("youtube-dl.exe");
    	}
    	else
    	{
    		commandList.add("./youtube-dl");
    	}
    	
    	commandList.add("--get-format");
    	commandList.add("-f");
    	commandList.add(DownloadVideo.getDownloadFormat());
    	
		// Keep ids starting with '-' from being read as options.
		if (videoId.startsWith("-"))
		{
			commandList.add("--");
		}
    	commandList.add(videoId);
    	
    	// No shell is involved; each list entry is passed to exec as its own argument.
    	String[] command = commandList.toArray(new String[commandList.size()]);
    	
    	Log.getInstance().write(25, "GetFormat.execute: Command " + commandList);
    	int status = 0;
    	try 
    	{
			process = Runtime.getRuntime().exec(command);
		} 
    	catch (IOException e1)
    	{
			Log.getInstance().write(75, "GetFormat.executeGetFormat: Exception starting youtube-dl " + e1.getMessage());
			return null;
		} 
    	Log.getInstance().write(25, "GetFormat.execute: Starting stderror stream getter.");
    	// StreamGetter takes stderr on its own thread while this thread reads stdout, so neither
    	// pipe has to wait for the other.
    	StreamGetter errorStream = new StreamGetter(process.getErrorStream(), "ERROR");				
    	errorStream.start();
    	
    	Log.getInstance().write(25, "GetFormat.execute: Starting stdout stream getter.");
        InputStreamReader isr = null;
        BufferedReader br = null;

        try
        {
            isr = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(isr);
            String line=null;
            // Lines are joined with no separator, so output lines 'x' and 'y' become 'xy'.
            while ( (line = br.readLine()) != null)
            {
            	// This should actually only capture one line.
            	if (output == null)
            	{
            		output = line;
            	}
            	else
            	{
            		output = output + line;
            	}
            	Log.getInstance().write(25, "GetFormat.execute: stdout: " + line);
            }   
        }
        catch (IOException ioe)
        {
            Log.getInstance().write(75, "GetFormat.executeGetFormat: Error-Exception " + ioe.getMessage());
            ioe.printStackTrace();
        }
        finally
        {
        	// The reader is closed before the process is awaited; stdout has already hit end of
        	// stream or failed at this point.
        	try 
        	{ 
        		if (br != null) br.close(); 
        		if (isr != null) isr.close(); 
        	} 
        	catch (IOException e) 
           	{ 
        		Log.getInstance().write(75, "GetFormat.executeGetFormat: Exception closing " + e.getMessage()); 
        	}
       	}
    	try 
    	{
    		// Awaited once stdout has been read to its end, so youtube-dl cannot be blocked on a
    		// full pipe.
    		status = process.waitFor();
		} 
    	catch (InterruptedException e)
   		{
    		Log.getInstance().write(50, "GetFormat.executeGetFormat: youtube-dl was interrupted " + e.getMessage());
			// After an interrupt the process is destroyed.
			stop();
		}
    	// An empty stdout and a read error before the first line both end here, so getFormat later
    	// reports mp4 through the default's first token.
    	if (output == null)
    	{
    		Log.getInstance().write(50, "GetFormat.execute: youtube-dl returned null. Returning default value: " + DEFAULT_RAW_FORMAT);
    		output = DEFAULT_RAW_FORMAT;
    	}
    	Log.getInstance().write(25, "GetFormat.execute: Returning " + output);
    	return output;
    }
    
    /**
     * Builds one command string that Runtime.exec splits on whitespace, and passes no -f selector.
     * Unlike executeGetFormat it returns null, not the default, on empty output.
     */
    private String executeGetFormatLinux()
    {
    	String output = null;
    	
    	// The id is appended to one command line, so no '--' guard separates it from the options.
    	String commandLine = "./youtube-dl --get-format " + videoId;
    	
    	Log.getInstance().write(25, "GetFormat.executeGetFormatLinux: Command " + commandLine);
    	try 
    	{
    		process = Runtime.getRuntime().exec(commandLine);
		}
    	catch (IOException e1)
    	{
			Log.getInstance().write(75, "GetFormat.executeGetFormatLinux: Exception starting youtube-dl " + e1.getMessage());
			return null;
		} 
    	StreamGetter errorStream = new StreamGetter(process.getErrorStream(), "ERROR");				
    	errorStream.start();
    	
        InputStreamReader isr = null;
        BufferedReader br = null;
        try
        {
            isr = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(isr);
            String line=null;
            while ( (line = br.readLine()) != null)
            {
            	if (output == null)
            	{
            		output = line;
            	}
            	else
            	{
            		output = output + line;
            	}
            	Log.getInstance().write(25, "GetFormat.executeGetFormatLinux: stdout: " + line);
            }   
        }
        catch (IOException ioe)
        {
            Log.getInstance().write(75, "GetFormat.executeGetFormatLinux: Error-Exception " + ioe.getMessage());
            ioe.printStackTrace();
        }
        finally
        {
        	try 
        	{ 
        		if (br != null) br.close(); 
        		if (isr != null) isr.close(); 
        	} 
        	catch (IOException e) 
           	{ 
        		Log.getInstance().write(75, "GetFormat.executeGetFormatLinux: Exception closing " + e.getMessage()); 
        	}
       	}
    	
    	int status = 0;
    	try 
    	{
			status = process.waitFor();
		} 
    	catch (InterruptedException e) 
    	{
    		Log.getInstance().write(50, "GetFormat.executeGetFormatLinux: youtube-dl was interrupted " + e.getMessage());
			stop();
		}
    	
    	return output;
    }
    
    /**
     * Can be called from any thread. It destroys the child of the latest fetch, which ends the
     * worker's read of stdout so run can finish. It does nothing before a process exists.
     */
    public void stop()
    {
    	Log.getInstance().write(50, "GetFormat.stop: Stopping.");
    	if (process != null)
    	{
    		process.destroy();
    	}
    }    
}
