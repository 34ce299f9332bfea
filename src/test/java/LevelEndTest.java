/*
 * Tests how a level ends on the clock or on lost health, through the score summary and poster to
 * the next screen. endLevel sets the kill count and moves elapsedTime to levelDuration. toPoster
 * waits for the summary, presses 5, then waits until the panels close and the info strip has
 * height 0. Each test checks the poster's opening words in textChars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {

    static boolean flag(String name) throws Exception {
        return ((Boolean) Emu.get(Emu.canvas.gameWorld, name)).booleanValue();
    }

    static Emu.Condition flagSet(final String name) {
        return new Emu.Condition() {
            public boolean holds() throws Exception {
                return flag(name);
            }
        };
    }

    /** Runs the level's clock to its end with the given number of kills. */
    static void endLevel(final int kills) throws Exception {
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                // Both fields change in one display-thread task, so the next frame sees the
                // finished clock together with the new kill count.
                Emu.hero().kills = kills;
                Emu.set(Emu.canvas.gameWorld, "elapsedTime", Emu.get(Emu.canvas.gameWorld, "levelDuration"));
            }
        });
    }

    /** Waits through the closing panels and the hero's move to the score summary, then shows the poster. */
    static void toPoster() throws Exception {
        Emu.waitFor("the score summary", 20000, flagSet("scoreSummaryShown"));
        Emu.key(53);
        Emu.waitFor("the poster", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return flag("panelsClosed") && ((Bounds) Emu.get(Emu.canvas.gameWorld, "infoPanel")).height == 0;
            }
        });
    }

    @Test
    public void targetMetLevelsUpAndTheNextPressStartsTheNextLevel() throws Exception {
        Emu.toGame(1, false);
        Emu.waitPlay();
        GameMidlet.score = 500;
        // Exactly killTarget kills counts as met: unlockedLevel goes to 2 and the 500 points move
        // into totalScore.
        endLevel(GameMidlet.killTarget);
        Emu.waitFor("level up", 3000, flagSet("levelEnded"));
        assertEquals(2, GameMidlet.unlockedLevel);
        assertEquals(500, GameMidlet.totalScore);
        toPoster();
        assertTrue(new String(Emu.canvas.textChars).startsWith("The fireballs are gone."));
        Emu.key(-6);
        // -6 on the poster starts gameLevel 2, with the hero back in its walk-in state 0 and
        // levelEnded cleared.
        Emu.waitFor("level 3", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameMidlet.gameLevel == 2 && !flag("levelEnded") && Emu.hero().state == 0;
            }
        });
        // After the level-up, the first int of record 1 in Ramayan_region1_levels reads 1.
        RecordStore rs = RecordStore.openRecordStore("Ramayan_region1_levels", false);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
        rs.closeRecordStore();
    }

    @Test
    public void targetMissedEndsTheGameAndNextLeadsToNameEntry() throws Exception {
        Emu.toGame(0, false);
        Emu.waitPlay();
        // One kill short of the target ends in game over and not in a level-up, and -6 on that
        // poster leads to state 10.
        endLevel(GameMidlet.killTarget - 1);
        Emu.waitFor("game over", 3000, flagSet("gameOver"));
        assertFalse(flag("levelEnded"));
        toPoster();
        assertTrue(new String(Emu.canvas.textChars).startsWith("Time is up"));
        Emu.key(-6);
        Emu.waitState(10);
    }

    @Test
    public void noHealthEndsTheGameAndMenuWhenTheScoreDoesNotQualify() throws Exception {
        Emu.toGameByMenu(0, false);
        Emu.waitPlay();
        // Five scores from 1000 to 1004 fill the table before health runs out. The 5 key on the
        // poster then returns to the main menu (state 5) on item 1.
        for (int i = 0; i < 5; i++) {
            Emu.midlet.store.addScore("P" + i, 1000 + i);
        }
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Emu.hero().health = 0;
            }
        });
        Emu.waitFor("game over", 3000, flagSet("gameOver"));
        toPoster();
        assertTrue(new String(Emu.canvas.textChars).startsWith("You were defeated"));
        Emu.key(53);
        Emu.waitState(5);
        assertEquals(1, Emu.canvas.menuSelection[0]);
    }
}
