/*
 * Stand-in for SageTV's sage.SageTVPluginRegistry (SageTV is the host program; it is not served by
 * any registry). postEvent is how the host hands an event to its subscribers.
 */
package sage;

import java.util.Map;

public interface SageTVPluginRegistry {
    void eventSubscribe(SageTVEventListener listener, String eventName);
    void eventUnsubscribe(SageTVEventListener listener, String eventName);
    void postEvent(String eventName, Map eventVars);
}
