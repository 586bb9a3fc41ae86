/*
 * Stand-in for SageTV's sage.SageTVEventListener (SageTV is the host program; it is not served by
 * any registry).
 */
package sage;

import java.util.Map;

public interface SageTVEventListener {
    void sageEvent(String eventName, Map eventVars);
}
