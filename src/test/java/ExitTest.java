/*
 * Drives the exit prompt from the main menu. The right soft key (-7) on a menu item sets
 * menuSelection[0] to 7, and a second -7 returns to that item. At the prompt, -6 writes record 1
 * of Ramayan_score, which was empty, and ends the MIDlet, so the bridge holds no context for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitPromptNoReturnsYesSavesAndEnds() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        Emu.menuStep(-2, 2);
        Emu.key(-7);
        assertEquals(7, c.menuSelection[0]);
        Emu.key(-7);
        assertEquals(2, c.menuSelection[0]);
        Emu.menuStep(-2, 3);
        Emu.key(-7);
        assertEquals(7, c.menuSelection[0]);
        RecordStore rs = RecordStore.openRecordStore("Ramayan_score", false);
        assertNull(rs.getRecord(1));
        rs.closeRecordStore();
        Emu.key(-6);
        rs = RecordStore.openRecordStore("Ramayan_score", false);
        assertTrue(rs.getRecord(1).length > 0);
        rs.closeRecordStore();
        assertNull(MIDletBridge.getMIDletContext(Emu.midlet));
    }
}
