/*
 * Tests the main menu from the splash onward: the carousel of items, the text pages, the score
 * table, level select and the New Game cutscenes. Every test starts at the menu through
 * Emu.toMenu. menuStep waits until the carousel has stopped on the expected item before the next
 * key is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MenuTest {

    private static boolean inSubmenu(GameScreenCanvas c) throws Exception {
        return ((Boolean) Emu.get(c, "inSubmenu")).booleanValue();
    }

    @Test
    public void splashKeyOpensTheMainMenuFromTheFile() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        String[] items = (String[]) Emu.get(c, "menuItems");
        assertEquals("New Game", items[1]);
        assertEquals("About", items[6]);
        assertEquals(1, c.menuSelection[0]);
        assertEquals(0, c.selectionOffset);
    }

    @Test
    public void carouselMovesOneItemAPressAndWrapsBothWays() throws Exception {
        Emu.toMenu(true);
        // -2 and the 8 key (56) step forward, and -1 and the 2 key (50) step back, one item a
        // press.
        Emu.menuStep(-2, 2);
        Emu.menuStep(56, 3);
        Emu.menuStep(-1, 2);
        Emu.menuStep(50, 1);
        // item 0 (continue) is not offered while canSave is set
        Emu.menuStep(-1, 7);
        Emu.menuStep(-2, 1);
    }

    @Test
    public void continueItemShowsOnlyWithoutCanSave() throws Exception {
        GameScreenCanvas c = Emu.toMenu(false);
        // Without canSave, selectionOffset is 1 and the menu opens on item 0. The wrap then runs
        // between items 7 and 0.
        assertEquals(1, c.selectionOffset);
        assertEquals(0, c.menuSelection[0]);
        Emu.menuStep(-1, 7);
        Emu.menuStep(-2, 0);
    }

    @Test
    public void textPagesOpenScrollAndReturn() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        Emu.menuStep(-2, 2);
        Emu.menuStep(-2, 3);
        Emu.key(-5);
        assertTrue(inSubmenu(c));
        Vector lines = c.lineRanges;
        // Item 3's text has more lines than fit on a page, so the first page is not the last. -2
        // and -1 each move the first shown line by one.
        assertTrue(lines.size() > c.linesPerPage);
        assertFalse(c.lastPage);
        Emu.key(-2);
        assertEquals(1, c.firstLineIndex);
        Emu.key(-1);
        assertEquals(0, c.firstLineIndex);
        // Pressing once for each line is enough to reach the last page, since each press moves one
        // line.
        for (int i = 0; i < lines.size(); i++) {
            Emu.key(-2);
        }
        assertTrue(c.lastPage);
        Emu.key(-7);
        assertFalse(inSubmenu(c));
        assertEquals(3, c.menuSelection[0]);

        Emu.menuStep(-2, 4);
        Emu.menuStep(-2, 5);
        Emu.key(-5);
        assertTrue(inSubmenu(c));
        assertTrue(new String(c.textChars).startsWith("Game design"));
        Emu.key(-7);
        Emu.menuStep(-2, 6);
        // The 5 key (53) opens item 6, as -5 opened items 3 and 5.
        Emu.key(53);
        assertTrue(new String(c.textChars).startsWith("A side-scrolling"));
    }

    @Test
    public void highScoresOpenOnAnEmptyTable() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        for (int i = 2; i <= 4; i++) {
            Emu.menuStep(-2, i);
        }
        // On item 4 the left soft key (-6) opens the score table. The table is empty because fresh
        // deleted every record store.
        Emu.key(-6);
        assertTrue(inSubmenu(c));
        assertTrue(((Boolean) Emu.get(c, "showScores")).booleanValue());
        assertEquals(0, c.midlet.store.scores[0]);
        assertNull(c.midlet.store.names[0]);
        Emu.key(-7);
        assertFalse(inSubmenu(c));
    }

    @Test
    public void levelSelectOffersOnlyUnlockedLevels() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        Emu.key(-5);
        Emu.waitState(7);
        // With unlockedLevel 0 from a fresh start, -2 stays on level 0. With 2 unlocked, the
        // selection runs 0 to 2 and wraps both ways.
        Emu.key(-2);
        assertEquals(0, Emu.get(c, "levelSelection"));
        Emu.key(-7);
        Emu.waitState(5);
        GameMidlet.unlockedLevel = 2;
        Emu.key(-5);
        Emu.waitState(7);
        Emu.keys(-2, 56);
        assertEquals(2, Emu.get(c, "levelSelection"));
        Emu.key(-2);
        assertEquals(0, Emu.get(c, "levelSelection"));
        Emu.key(-1);
        assertEquals(2, Emu.get(c, "levelSelection"));
    }

    @Test
    public void newGameRunsTheCutscenesIntoTheGame() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        Emu.key(-5);
        Emu.waitState(7);
        // -6 in level select starts the first cutscene (state 6) for gameLevel 0.
        Emu.key(-6);
        Emu.waitState(6);
        assertEquals(0, GameMidlet.gameLevel);
        assertTrue(new String(c.textChars).startsWith("Far above"));
        Emu.key(-2);
        assertEquals(1, c.firstLineIndex);
        Emu.key(-1);
        assertEquals(0, c.firstLineIndex);
        // BACK from the first cutscene returns to level select
        Emu.key(-7);
        Emu.waitState(7);
        Emu.key(53);
        Emu.waitState(6);
        Emu.keys(-5, -6);
        assertEquals("STORY", c.titleText);
        // -7 here moves cutsceneIndex to 1. The 5 key and -6 then lead through state 14 into play
        // at state 9.
        Emu.key(-7);
        assertEquals((byte) 1, Emu.get(c, "cutsceneIndex"));
        Emu.keys(53, -6);
        Emu.waitState(14);
        Emu.waitState(9);
        assertNotNull(c.gameWorld);
    }
}
