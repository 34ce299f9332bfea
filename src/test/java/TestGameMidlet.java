/**
 * Test-only MIDlet: the way in behind the activation check. Its startApp calls initGame(), the
 * callback that the portal SDK would make once a licence is granted. Never shipped or started by
 * the main code.
 */
public class TestGameMidlet extends GameMidlet {

    public void startApp() {
        if (display == null) {
            initGame();
        }
    }
}
