package netservice;

/**
 * Events of a ServiceSearcher.
 */
public interface SearchListener {

    void onStopped();

    void onLost(String name);

    /**
     * Called once a found service has been resolved, with its host's IP address as text.
     */
    void onResolved(String name, String address, int port);
}
