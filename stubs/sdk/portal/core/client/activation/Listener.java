// Stand-in for the game portal activation SDK's listener (the SDK is not served by any
// registry). The SDK calls initGame() once the licence is granted.
package sdk.portal.core.client.activation;

public interface Listener {

    void initGame();
}
