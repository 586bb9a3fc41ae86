package solrelio.youtube;

import com.google.api.services.youtube.model.Video;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;

import sagex.api.Configuration;
import standin.YouTubeStandIn;

/**
 * Starts each test class on a fresh stand-in SageTV server in target/work with the YouTube
 * stand-in. Every test class runs in a JVM of its own (surefire reuseForks=false), so deleting the
 * host's files before any sagex class is used gives it an empty configuration and database.
 */
public abstract class HostFixture {
    static final String COOKING = "UCRTSG54Ksp8foinpyAFIXvd";
    static final String SCIENCE = "UCOv2f60YSlGgbjxfbqR2VTk";
    static final String MUSIC = "UCGFy7qjxuvpLEVYo7I6J0nl";
    static final String DAILY = "UC5PAG6AGQHKabnxxQs6gh9p";
    static final String USER = "UCx4iCWIWPRsaZcqyMNW11vF";
    static final String OMELETTE = "Kugjj-i6vc5", BREAD = "WQoLrap-qxx", KNIFE = "fGnbQec-ifi", PASTA = "moDk1tfv_hA";
    static final String BLACK_HOLES = "lffEcXDunbp", MAGNETS = "la9yZ7k9p_w", GUITAR = "pNqv7VH9IM7";
    static final String DASH_ID = "-0rqC2zeLmM";
    /**
     * Absolute, because this path is stored in server properties and compared with paths in the
     * tests.
     */
    static final File LIBRARY = new File("library").getAbsoluteFile();

    @BeforeClass
    public static void startHost() throws Exception {
        new File("Sage.properties").delete();
        new File("Wiz.properties").delete();
        FileUtils.deleteDirectory(new File("youtube_downloads"));
        FileUtils.deleteDirectory(LIBRARY);
        LIBRARY.mkdir();
        // Makes LIBRARY an import path, where downloaded and moved files are placed.
        Configuration.SetServerProperty("video_library_import_paths", LIBRARY.getPath());
        Log.start();
        YouTubeStandIn.start(System.getenv("YT_STANDIN_DATA"));
    }

    static List<String> titles(List<Video> videos) {
        List<String> titles = new ArrayList<String>();
        for (Video video : videos)
            titles.add(Videos.getTitle(video));
        return titles;
    }

    /** Signs in with the device flow, approving the code as the user would. */
    static void signIn() throws Exception {
        // The result of startNewToken is not checked here; a failed start shows up as no response
        // after approval.
        DeviceAuth.startNewToken();
        approve(DeviceAuth.getCode());
        if (!DeviceAuth.userHasResponded())
            throw new IllegalStateException("sign-in failed");
    }

    static void approve(String userCode) throws Exception {
        // Opening the verification URL with the code approves it as the user would. The body is
        // read to the end so the request completes before the caller checks for a response.
        try (InputStream in = new URL(DeviceAuth.getUrl() + "?user_code=" + userCode).openStream()) {
            while (in.read() >= 0) {
            }
        }
    }
}
