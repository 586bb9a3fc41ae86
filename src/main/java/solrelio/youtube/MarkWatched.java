/*
 * Runs youtube-dl with --mark-watched for one video id on its own thread. markWatched creates an
 * instance and starts a thread whose run builds the command and launches the process. stderr is
 * drained through a StreamGetter while stdout is read on the same thread; the code then waits for
 * the process to exit and stores the joined stdout in result. stop destroys the launched process,
 * if there is one.
 */
package solrelio.youtube;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import sagex.api.Global;

public class MarkWatched implements Runnable {
    private String videoId = null;
    private Process process = null;
    private String result = null;
    
    /**
     * The caller gets no handle to the thread or the instance, so the output stored in result
     * cannot be reached through this path.
     */
    public static void markWatched(String videoId) {
        Log.getInstance().write(25, "markWatched: Starting thread for "+videoId);
        new Thread(new MarkWatched(videoId)).start();
    }
    
    public MarkWatched(String id) {
        this.videoId = id;
    }
    
    String getVideoId() {
        return this.videoId;
    }
    
    /**
     * Null until run finishes. It is still null if the id was null, the process failed to start or
     * stdout was empty.
     */
    String getResult() {
        return this.result;
    }
    
    @Override
    public void run() {
        Log.getInstance().write(25, "MarkWatched: Marking watched "+videoId);
        // Checked before executeMarkWatched, which calls videoId.startsWith and would otherwise
        // throw.
        if (videoId == null) {
            Log.getInstance().write(25, "MarkWatched: null videoId.");
            return;
        }
        result = executeMarkWatched();
    }

    
    private String executeMarkWatched() {
        String output = null;
        List<String> commandList = new ArrayList<String>();
        
        // The program is named without an absolute path: a bare name on Windows, and elsewhere a
        // path relative to the working directory.
        if (Global.IsWindowsOS()) {
            commandList.add("youtube-dl.exe");
        } else {
            commandList.add("./youtube-dl");
        }
        
        commandList.add("--mark-watched");

        // Keep an id starting with '-' from being read as an option
        if (videoId.startsWith("-")) {
            commandList.add("--");
        }

        commandList.add(videoId);
        
        // Passing an array rather than one command string keeps the id a single argument, with no
        // splitting on spaces.
        String[] command = commandList.toArray(new String[commandList.size()]);
        
        Log.getInstance().write(25, "executeMarkWatched: Command "+commandList);
        
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            Log.getInstance().write(75, "executeMarkWatched: Exception starting youtube-dl "+e.getMessage());
            System.out.println("executeMarkWatched:: EXCEPTION 1");

            return null;
        }
        System.out.println("executeMarkWatched:: Running");
        Log.getInstance().write(25, "executeMarkWatched: Starting stderror stream getter.");
        // stderr is read on its own thread while stdout is read here, so the process does not
        // stall writing to either pipe.
        StreamGetter errorStream = new StreamGetter(process.getErrorStream(), "ERROR");
        errorStream.start();
        
        Log.getInstance().write(25, "executeMarkWatched: Starting stdout stream getter.");
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            isr = new InputStreamReader(process.getInputStream());
            br = new BufferedReader(isr);
            String line = null;
            
            // Lines are joined with no separator, so stdout lines "a" and "b" give "ab".
            while ((line = br.readLine()) != null) {
                if (output == null) {
                    output = line;
                } else {
                    output += line;
                }
                Log.getInstance().write(25, "executeMarkWatched: stdout: "+line);
            }
        
        } catch (IOException ioe) {
            Log.getInstance().write(75, "GetFormat.executeMarkWatched: Error-Exception "+ioe.getMessage());
            ioe.printStackTrace();
            
        } finally {
            try {
                br.close();
                isr.close();
            } catch (IOException e) {
                Log.getInstance().write(75, "executeMarkWatched: Exception closing "+e.getMessage());
            }
        }
        int status = 0;
        try {
            // The output has been read to its end, so youtube-dl cannot be blocked on a full pipe.
            status = process.waitFor();
        } catch (InterruptedException e) {
            Log.getInstance().write(50, "executeMarkWatched: youtube-dl was interrupted "+e.getMessage());
            System.out.println("executeMarkWatched:: EXCEPTION 2");
            // After an interrupt the process is destroyed.
            this.stop();
        }
        System.out.println("executeMarkWatched:: Done");
        Log.getInstance().write(25, "executeMarkWatched: Returning "+output);
        return output;
    }
    
    /**
     * Does nothing until exec has set process. After that, destroy ends the youtube-dl process,
     * and waitFor then returns.
     */
    public void stop() {
        Log.getInstance().write(50, "executeMarkWatched: Stopping.");
        if (process != null) {
            process.destroy();
        }
    }
}
