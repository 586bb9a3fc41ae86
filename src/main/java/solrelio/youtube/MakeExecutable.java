package solrelio.youtube;

import java.io.File;

import sagex.api.Global;

/**
 * Makes ./youtube-dl in the server's working directory executable. Windows runs youtube-dl.exe as
 * it is.
 */
public class MakeExecutable {

    static void init() {
        if (Global.IsWindowsOS()) {
            return;
        }
        File youtubeDl = new File("youtube-dl");
        if (!youtubeDl.isFile()) {
            Log.getInstance().write(75, "MakeExecutable.init: youtube-dl not found in " + youtubeDl.getAbsoluteFile().getParent());
            return;
        }
        // Passing false as the second argument grants execute to every user, not only the owner. A
        // failure is logged, not thrown.
        if (!youtubeDl.setExecutable(true, false)) {
            Log.getInstance().write(75, "MakeExecutable.init: Could not make youtube-dl executable.");
        }
    }
}
