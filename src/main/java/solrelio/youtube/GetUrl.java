/*
 * Looks up a direct download URL for a video by running youtube-dl --get-url on a background
 * thread. A caller constructs it with an id, calls startFetch, polls isReady and then reads
 * getDownloadUrl; stop destroys the child process. Unlike GetFormat, run itself stores each
 * non-empty result in the static urlCache, and the constructors copy a cached URL straight into
 * downloadUrl. While skipCacheCheck is false, a cached id makes startFetch launch nothing and
 * makes isReady answer true.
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

public class GetUrl implements Runnable
{
	/**
	 * Concatenated stdout of youtube-dl; null if the process could not start or printed nothing.
	 * The worker thread writes it and callers read it, hence volatile.
	 */
	private volatile String downloadUrl = null;
	private String videoId = null;
	private Process process = null;
	/**
	 * Set true once run ends, whatever the result, but never for a null id.
	 */
	private volatile boolean isReady = false;
	/**
	 * When true, every urlCache lookup is bypassed; run still stores what it fetches.
	 */
	private boolean skipCacheCheck = false;
	
	// videoId -> download URL, shared by all instances
	private static Map<String,String> urlCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Only consults the cache; a miss leaves downloadUrl null until startFetch and run fill it.
     */
    public GetUrl(String Id)
    {
    	videoId = Id;
    	isReady = false;
    	skipCacheCheck = false;
    	if (Id == null)
    	{
    		Log.getInstance().write(25, "GetUrl: null videoId in constructor.");
    	}
    	if (skipCacheCheck == false && urlCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetUrl: Returning results from cache.");
    		downloadUrl = urlCache.get(videoId);
    		isReady = true;
    	}
    	
    }
    
    /**
     * With skipCheck true the cache is ignored here, so downloadUrl stays null until a fetch
     * completes.
     */
    public GetUrl(String Id, boolean skipCheck)
    {
    	videoId = Id;
    	isReady = false;
    	skipCacheCheck = skipCheck;
    	if (Id == null)
    	{
    		Log.getInstance().write(25, "GetUrl: null videoId in constructor.");
    	}
    	if (skipCacheCheck == false && urlCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetUrl: Returning results from cache.");
    		downloadUrl = urlCache.get(videoId);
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
     * The cache is read first, so the latest URL any instance cached for this id wins over this
     * instance's own field.
     */
    public String getDownloadUrl()
    {
    	if (skipCacheCheck == false && urlCache.containsKey(videoId))
    	{
    		return urlCache.get(videoId);
    	}
    	else
    	{
    		return downloadUrl;
    	}
    }
    
    /**
     * A cached id answers true without any fetch, unless skipCacheCheck is set.
     */
    public boolean isReady()
    {
    	if (skipCacheCheck == false && urlCache.containsKey(videoId))
    	{
    		return true;
    	}
    	else
    	{
    		return isReady;
    	}
    }
    
    /**
     * Returns at once; each call without a cache hit spawns a new worker thread.
     */
    public void startFetch()
    {
    	if (skipCacheCheck == false && urlCache.containsKey(videoId))
    	{
    		Log.getInstance().write(25, "GetUrl.startFetch: In cache.");
    	}
    	else
    	{
    		new Thread(this).start();
    	}
    }
    
    /**
     * The URL is cached before isReady is set, so a caller that sees ready can also find it in
     * urlCache.
     */
    @Override
    public void run()
    {
    	Log.getInstance().write(25, "GetUrl: Getting URL for " + videoId);
    	
    	if (videoId == null)
    	{
    		Log.getInstance().write(25, "GetUrl: null videoId.");
    		return;
    	}
    	
    	downloadUrl = executeGetUrl();
    	
    	// Null or empty output is not cached, so a failed lookup runs youtube-dl again on the next
    	// startFetch.
    	if (downloadUrl != null && !downloadUrl.isEmpty())
    	{
    		urlCache.put(videoId, downloadUrl);
    	}
    	isReady = true;

    }

    /**
     * Builds the same kind of argument list as GetFormat, but with --get-url. Several stdout lines
     * come back joined with no separator, and the method returns null when nothing was printed.
     */
    private String executeGetUrl()
    {
    	String output = null;
    	
    	List<String> commandList = new ArrayList<String>();

    	// Create youtube-dl command
    	
    	// Use standard youtube-dl
    	if (Global.IsWindowsOS())
    	{
    		commandList.add("youtube-dl.exe");
    	}
    	else
    	{
    		commandList.add("./youtube-dl");
    	}
    	
		commandList.add("--get-url");
        
		commandList.add("-f");
		commandList.add(DownloadVideo.getDownloadFormat());
		
		// Keep ids starting with '-' from being read as options.
		if (videoId.startsWith("-"))
		{
			commandList.add("--");
		}
    	commandList.add(videoId);
    	
    	String[] command = commandList.toArray(new String[commandList.size()]);

    	Log.getInstance().write(25, "GetUrl.executeGetUrl: Command " + commandList);
		try 
		{
			process = Runtime.getRuntime().exec(command);
		} 
		catch (IOException e1)
		{
			Log.getInstance().write(75, "GetUrl.executeGetUrl: Exception starting youtube-dl " + e1.getMessage());
			return null;
		} 

		// Stderr is drained while stdout is read, so a large stderr cannot stall youtube-dl.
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
            	Log.getInstance().write(25, "GetUrl.executeGetUrl: stdout: " + line);
            }   
        }
        catch (IOException ioe)
        {
            Log.getInstance().write(75, "GetUrl.executeGetUrl: Exception " + ioe.getMessage());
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
        		Log.getInstance().write(75, "GetUrl,executeGetUrl: Exception closing " + e.getMessage()); 
        	}
       	}

    	// waitFor runs only after stdout has reached end of stream, so the child is not left
    	// blocked on a full output pipe.
    	int status = 0;
    	try 
    	{ 
    		status = process.waitFor(); 
    	}
    	catch (InterruptedException e)
		{
    		Log.getInstance().write(50, "GetUrl.executeGetUrl: youtube-dl was interrupted " + e.getMessage());
			stop();
		}

		return output;
    }
    
    /**
     * Single-string form: Runtime.exec splits commandLine on whitespace, and neither a -f selector
     * nor a '--' guard is passed.
     */
    private String executeGetUrlLinux()
    {
    	String output = null;
    	
    	String commandLine = "./youtube-dl --get-url " + videoId;
    	Log.getInstance().write(25, "GetUrl.executeGetUrlLinux: Command " + commandLine);
    	try 
    	{
			process = Runtime.getRuntime().exec(commandLine);
		} 
    	catch (IOException e1)
    	{
			Log.getInstance().write(75, "GetUrl.executeGetUrlLinux: Exception starting youtube-dl " + e1.getMessage());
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
            	Log.getInstance().write(25, "GetUrl.executeGetUrlLinux: stdout: " + line);
            }
        }
        catch (IOException ioe)
        {
            Log.getInstance().write(75, "GetUrl.executeGetUrlLinux: Exception " + ioe.getMessage());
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
        		Log.getInstance().write(75, "GetUrl.executeGetUrlLinux: Exception closing " + e.getMessage()); 
        	}
       	}
        
    	int status = 0;
    	try 
    	{ 
    		status = process.waitFor(); 
    	}
   		catch (InterruptedException e) 
   		{
   			Log.getInstance().write(50, "GetUrl.executeGetUrlLinux: youtube-dl was interrupted " + e.getMessage());
			stop();
		}
    	
		return output;
    }
    
    /**
     * Safe to call before a fetch, since it skips a null process; otherwise it destroys the child
     * so the worker's stdout read ends.
     */
    public void stop()
    {
    	Log.getInstance().write(50, "GetUrl.stop: Stopping.");
    	if (process != null)
    	{
    		process.destroy();
    	}
    }    
}
