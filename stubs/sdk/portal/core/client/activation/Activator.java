// Stand-in for the game portal activation SDK (not served by any registry). Its licence server
// always refuses: activated stays false and the listener is never told to go on.
package sdk.portal.core.client.activation;

public class Activator {

    public static boolean activated;

    public Activator(Listener listener, String channel, String serverUrl, String appId) {
        System.out.println("Activation refused for " + appId + ": the game stays locked");
    }
}
