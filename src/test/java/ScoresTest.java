import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ScoresTest {

    /** A level-1 game lost with the given score, taken on to the screen after the poster. */
    private static GameScreen loseWith(final int score) throws Exception {
        GameScreen g = Emu.toGameByMenu(0, false);
        Emu.waitPlay();
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                GameMidlet.score = score;
                Emu.hero().health = 0;
            }
        });
        LevelEndTest.toPoster();
        Emu.key(-6);
        return g;
    }

    private static String typed() {
        return new String(Emu.canvas.gameWorld == null ? new char[0] : field().text).trim();
    }

    private static TextField2 field() {
        try {
            return ((TextScreen) Emu.get(Emu.canvas, "scoreScreen")).field;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the field to commit the letter being tapped. */
    private static void pause() throws Exception {
        Thread.sleep(1000);
    }

    @Test
    public void nameEntryTypesEditsAndSubmitsIntoTheTable() throws Exception {
        loseWith(120);
        Emu.waitState(10);
        int total = GameMidlet.totalScore;
        assertTrue(total >= 120);
        // a blank name is refused
        Emu.key(-6);
        assertEquals(10, Emu.canvas.screenState);
        Emu.keys(50, 50);
        pause();
        Emu.key(51);
        pause();
        assertEquals("BD", typed().substring(0, 2));
        Emu.keys(-3, -8);
        assertEquals("D", typed().substring(0, 1));
        Emu.keys(-4, 56);
        pause();
        Emu.key(49);
        pause();
        assertTrue(typed().startsWith("DT1"));
        // right stops at the end of the text
        Emu.keys(-4, -4, 52);
        pause();
        assertTrue(typed().startsWith("DT1G"));
        Emu.key(-5);
        Emu.waitState(5);
        assertEquals(typed(), Emu.midlet.store.names[0]);
        assertEquals(total, Emu.midlet.store.scores[0]);
        // after a game over the menu offers to continue
        assertEquals(1, Emu.canvas.selectionOffset);
        assertEquals(0, Emu.canvas.menuSelection[0]);
        ScoreStore.getInstance(null);
        Emu.set(ScoreStore.class, null, "instance", null);
        assertEquals(typed(), ScoreStore.getInstance(Emu.midlet).names[0]);
        // a name set from a shorter array can still be typed on
        TextField2 f = new TextField2(Emu.canvas);
        f.style.maxLength = 8;
        f.setText("ABC".toCharArray());
        f.handleKey(50);
        assertEquals("ABA", new String(f.text).trim());
    }

    @Test
    public void cancelLeavesWithoutAScoreAndTheEndingDropsContinue() throws Exception {
        GameScreen g = loseWith(90);
        Emu.waitState(10);
        Emu.key(-7);
        Emu.waitState(5);
        assertNull(Emu.midlet.store.names[0]);
        assertEquals(1, Emu.canvas.selectionOffset);

        g = loseWith(90);
        Emu.waitState(10);
        g.finalCutsceneSeen = true;
        Emu.key(-8);
        Emu.waitState(5);
        assertNull(Emu.midlet.store.names[0]);
        assertEquals(0, Emu.canvas.selectionOffset);
        assertEquals(1, Emu.canvas.menuSelection[0]);
        assertEquals(3, GameMidlet.unlockedLevel);
    }

    @Test
    public void highScoresListTheTable() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        Emu.midlet.store.addScore("ANN", 300);
        for (int i = 2; i <= 4; i++) {
            Emu.menuStep(-2, i);
        }
        Emu.key(-5);
        assertTrue(((Boolean) Emu.get(c, "showScores")).booleanValue());
        assertEquals("ANN", c.midlet.store.names[0]);
        assertEquals(300, c.midlet.store.scores[0]);
    }

    @Test
    public void exitSavesProgressThatTheNextStartReadsBack() throws Exception {
        final GameScreen g = Emu.toGameByMenu(2, false);
        Emu.waitPlay();
        Emu.midlet.store.addScore("KIM", 450);
        Emu.key(-6);
        Emu.keys(-1, -5, -5);
        Emu.waitState(5);
        assertFalse(GameMidlet.canSave);
        Emu.menuStep(-1, 7);
        Emu.keys(-5, -6);

        GameScreenCanvas c = Emu.restart();
        assertEquals(2, GameMidlet.unlockedLevel);
        assertFalse(GameMidlet.canSave);
        assertEquals("KIM", c.midlet.store.names[0]);
        Emu.fromStartToMenu();
        assertEquals(1, c.selectionOffset);
        assertEquals(0, c.menuSelection[0]);
    }

    @Test
    public void continueStartsTheGameAgainAtItsLevel() throws Exception {
        GameScreen first = Emu.toGameByMenu(1, false);
        Emu.waitPlay();
        Emu.key(-6);
        Emu.keys(-1, -5, -5);
        Emu.waitState(5);
        assertEquals(0, Emu.canvas.menuSelection[0]);
        // cutscenes opened from level select and left again
        Emu.menuStep(-2, 1);
        Emu.key(-5);
        Emu.waitState(7);
        Emu.keys(-2, -5);
        Emu.waitState(6);
        Emu.keys(-5, -7, -5, -7, -5, -7, -7);
        Emu.waitState(7);
        Emu.key(-7);
        Emu.waitState(5);
        Emu.menuStep(-1, 0);
        Emu.key(-5);
        Emu.waitState(14);
        Emu.waitState(9);
        assertTrue(Emu.canvas.gameWorld != first);
        assertEquals(1, GameMidlet.gameLevel);
        Emu.waitPlay();
    }

    @Test
    public void hiddenInPlayReturnsPausedToTheMenu() throws Exception {
        final GameScreen g = Emu.toGameByMenu(0, false);
        Emu.waitPlay();
        final Form other = new Form("call");
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.midlet.display.setCurrent(other);
            }
        });
        Thread.sleep(500);
        assertTrue(((Boolean) Emu.get(Emu.canvas, "resumeFromPause")).booleanValue());
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.midlet.display.setCurrent(Emu.canvas);
            }
        });
        Emu.waitState(5);
        assertTrue(g.paused);
        assertEquals(0, Emu.canvas.menuSelection[0]);
        // outside play the carousel keeps its place
        Emu.menuStep(-2, 1);
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.midlet.display.setCurrent(other);
            }
        });
        Thread.sleep(300);
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.midlet.display.setCurrent(Emu.canvas);
            }
        });
        Thread.sleep(500);
        assertEquals(5, Emu.canvas.screenState);
        assertEquals(1, Emu.canvas.menuSelection[0]);
    }

    @Test
    public void tableKeepsFiveHighestFirstWithoutDuplicates() throws Exception {
        Emu.fresh();
        ScoreStore s = Emu.midlet.store;
        s.addScore("A", 10);
        s.addScore("B", 30);
        s.addScore("A", 10);
        s.addScore("C", 20);
        assertNull(s.names[3]);
        s.addScore("D", 5);
        // sorted on the next add: 30, 20, 10, 5 then E
        s.addScore("E", 1);
        assertArrayEquals(new int[] {30, 20, 10, 5, 1}, s.scores);
        assertFalse(s.qualifiesForScore(1));
        assertTrue(s.qualifiesForScore(2));
        s.addScore("F", 0);
        assertEquals("E", s.names[4]);
        s.addScore("G", 25);
        assertEquals("G", s.names[1]);
        // a new store reads the record back, sorted
        Emu.set(ScoreStore.class, null, "instance", null);
        ScoreStore again = ScoreStore.getInstance(Emu.midlet);
        assertArrayEquals(new String[] {"B", "G", "C", "A", "D"}, again.names);
        assertArrayEquals(new int[] {30, 25, 20, 10, 5}, again.scores);
    }
}
