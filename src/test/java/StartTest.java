import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sdk.portal.core.client.activation.Activator;

public class StartTest {

    @Test
    public void realMidletStopsAtTheActivationCheck() throws Exception {
        GameMidlet m = Emu.boot("GameMidlet");
        Thread.sleep(1500);
        assertEquals(GameMidlet.class, m.getClass());
        assertFalse(Activator.activated);
        // initGame never ran: no display was taken and no canvas shown
        assertNull(m.display);
        assertFalse(javax.microedition.lcdui.Display.getDisplay(m).getCurrent() instanceof GameScreenCanvas);
    }
}
