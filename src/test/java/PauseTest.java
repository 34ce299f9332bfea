/*
 * Tests the pause menu opened by -6 in play. Its three items wrap both ways, and layer 2 stays put
 * while paused. Main Menu asks first at selection 4, where -7 returns to item 2. Item 0 resumes
 * play, and confirming with 5 opens the main menu at selectionOffset 1 on item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    private static int selection() throws Exception {
        return ((Integer) Emu.get(Emu.canvas.gameWorld, "pauseSelection")).intValue();
    }

    @Test
    public void pauseMenuMovesResumesAndLeavesForTheMenu() throws Exception {
        GameScreen g = Emu.toGameByMenu(0, false);
        Emu.waitPlay();
        Emu.key(-6);
        assertTrue(g.paused);
        int x = Emu.layer(2).bgLeft.x;
        Emu.keys(-2, 56);
        assertEquals(2, selection());
        Emu.key(-2);
        assertEquals(0, selection());
        Emu.key(-1);
        assertEquals(2, selection());
        assertEquals(x, Emu.layer(2).bgLeft.x);
        // Main Menu asks first; NO goes back to the pause menu
        Emu.key(-5);
        assertEquals(4, selection());
        Emu.key(-7);
        assertEquals(2, selection());
        assertTrue(g.paused);
        Emu.keys(50, 50);
        assertEquals(0, selection());
        Emu.key(-5);
        assertFalse(g.paused);
        Emu.key(-6);
        Emu.keys(-1, -5, 53);
        Emu.waitState(5);
        assertEquals(1, Emu.canvas.selectionOffset);
        assertEquals(0, Emu.canvas.menuSelection[0]);
    }
}
