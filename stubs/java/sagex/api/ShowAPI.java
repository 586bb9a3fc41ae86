/*
 * Stand-in for SageTV's sagex.api.ShowAPI (SageTV is the host program; it is not served by any
 * registry). A show's misc entries read back joined by ", ".
 */
package sagex.api;

import sagex.api.Library.Show;

public class ShowAPI {

    public static Object AddShow(String title, boolean isFirstRun, String episode, String description,
            long duration, String category, String subCategory, String[] people, String[] roles,
            String rated, String[] expandedRated, String year, String parentalRating, String[] misc,
            String externalId, String language, long originalAirDate) {
        // Sub-category, roles, ratings and the other arguments are dropped in this stub; SageTV
        // keeps them.
        Show show = new Show();
        show.title = title;
        show.episode = episode;
        show.description = description;
        show.duration = duration;
        show.category = category;
        show.people = people;
        show.year = year;
        show.misc = misc;
        return show;
    }

    /** Takes a show, an airing or a media file. */
    public static String GetShowMisc(Object o) {
        Show show = Library.show(o);
        if (show == null || show.misc == null)
            return null;
        return String.join(", ", show.misc);
    }
}
