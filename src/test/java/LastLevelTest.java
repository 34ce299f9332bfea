/*
 * Tests the flying stage at level index 3 and the boss stage that follows it at index 4. Helpers
 * hold keys down through the display thread, move layer 0 near its end so that gameLevel turns 4,
 * and read the game world's boolean flags by reflection. The win and game-over tests differ in the
 * kill count at the boss's end: 60 wins, 59 does not.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LastLevelTest {

    /** Holds a key down as the host does: pressed, repeated while held, then released. */
    private static void hold(final int code, int state) throws Exception {
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.canvas.keyPressed(code);
            }
        });
        assertTrue(Emu.canvas.gameWorld.fireHeld);
        // Eight repeats 80 ms apart keep the key down for about 640 ms before the hero's state is
        // compared with the one passed in.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(80);
            Emu.ui(new Emu.Task() {
                public void run() {
                    Emu.canvas.keyRepeated(code);
                }
            });
        }
        assertEquals(state, Emu.hero().state);
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.canvas.keyReleased(code);
            }
        });
        assertFalse(Emu.canvas.gameWorld.fireHeld);
    }

    /** Takes the flying stage to the end of layer 0, where the boss stage begins. */
    private static void toBossStage(boolean byMenu) throws Exception {
        if (byMenu) {
            Emu.toGameByMenu(3, false);
        } else {
            Emu.toGame(3, false);
        }
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                // Puts layer 0's left edge at 256 minus its image width. That is 16 px right of
                // the resting value, 240 minus that width, which the boss test waits for. The wait
                // below allows 3 s for gameLevel to become 4.
                Emu.layer(0).bgLeft.x = 256 - Emu.layer(0).image.getWidth();
            }
        });
        Emu.waitFor("the boss stage", 3000, new Emu.Condition() {
            public boolean holds() {
                return GameMidlet.gameLevel == 4;
            }
        });
    }

    private static Emu.Condition flag(final String name) {
        return new Emu.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emu.get(Emu.canvas.gameWorld, name)).booleanValue();
            }
        };
    }

    @Test
    public void flyingStageMovesWhileAKeyIsHeld() throws Exception {
        GameScreen g = Emu.toGame(3, false);
        assertEquals(1, Emu.layer(0).scrollSpeed);
        assertEquals(5, Emu.layer(0).scrollInterval);
        int y = Emu.hero().posY;
        // The 2 key (50) held gives hero state 2 and lifts the hero more than 20 px. The down key
        // (-2) held gives state 3 and lowers it by more than 20 px.
        hold(50, 2);
        assertTrue(Emu.hero().posY < y - 20);
        y = Emu.hero().posY;
        hold(-2, 3);
        assertTrue(Emu.hero().posY > y + 20);
        Emu.waitFor("flight", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().state == 1;
            }
        });
        // full power at the start: 3 is the special, which uses the power up
        Emu.key(51);
        assertEquals(13, Emu.hero().state);
        Emu.waitFor("power to refill", 5000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().power == 5;
            }
        });
        // 9, held, moves the timer near the end
        Emu.ui(new Emu.Task() {
            public void run() {
                Emu.canvas.keyPressed(57);
                Emu.canvas.keyRepeated(57);
                Emu.canvas.keyReleased(57);
            }
        });
        assertEquals(240 - 10, Emu.get(g, "elapsedTime"));
    }

    @Test
    public void bossStageSendsMinionsAndStopsScrolling() throws Exception {
        toBossStage(false);
        Runner boss = Emu.enemies()[0];
        assertTrue(boss.active);
        assertEquals(0, boss.type);
        assertEquals(3, boss.health);
        assertEquals(150, SpriteLoader.frameBounds(3, (byte) 0, (short) 0).height);
        Emu.waitFor("a minion", 20000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // Scans enemy slots 1 to 24 and decides on the first active one of type 1 to 3, so
                // a minion with other damage leaves the wait to the next poll.
                for (int i = 1; i < 25; i++) {
                    Runner r = Emu.enemies()[i];
                    if (r.active && r.type >= 1 && r.type <= 3) {
                        return r.damage == 40;
                    }
                }
                return false;
            }
        });
        Emu.waitFor("the end of layer 0", 20000, new Emu.Condition() {
            public boolean holds() throws Exception {
                // Each poll puts the hero's health back to 1000 so the hero outlives the wait. The
                // stage ends when layer 0 rests at 240 minus its width and layer 2 no longer
                // scrolls.
                Emu.hero().health = 1000;
                return Emu.layer(0).bgLeft.x == 240 - Emu.layer(0).image.getWidth() && Emu.layer(2).scrollSpeed == 0;
            }
        });
    }

    @Test
    public void bossBeatenWithTheTargetMetIsTheWin() throws Exception {
        toBossStage(true);
        GameScreen g = Emu.canvas.gameWorld;
        Emu.hero().kills = 60;
        // Sends up to ten specials (the 3 key) 800 ms apart, refilling power and health before
        // each, for as long as the boss in slot 0 stays active.
        for (int i = 0; i < 10 && Emu.enemies()[0].active; i++) {
            Emu.ui(new Emu.Task() {
                public void run() throws Exception {
                    Emu.hero().power = 100;
                    Emu.hero().health = 1000;
                }
            });
            Emu.key(51);
            Thread.sleep(800);
        }
        Emu.waitFor("the win", 3000, flag("gameWon"));
        LevelEndTest.toPoster();
        assertTrue(g.finalCutsceneSeen);
        assertTrue(new String(Emu.canvas.textChars).startsWith("Victory!"));
        Emu.key(-6);
        Emu.waitState(10);
    }

    @Test
    public void bossGoneShortOfTheTargetIsGameOver() throws Exception {
        toBossStage(false);
        // Kills and the boss's removal are set in one task, so no frame sees one without the
        // other. With 59 kills, the boss gone gives game over and not the win.
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Emu.hero().kills = 59;
                Emu.enemies()[0].active = false;
            }
        });
        Emu.waitFor("game over", 3000, flag("gameOver"));
        assertFalse(((Boolean) Emu.get(Emu.canvas.gameWorld, "gameWon")).booleanValue());
    }
}
