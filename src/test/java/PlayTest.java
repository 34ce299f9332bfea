/*
 * Tests play on the first levels, each started by Emu.toGame: the walk-in and scrolling, landing,
 * rising and diving, speed keys, kills and scoring, enemies, pickups, the floor, the special,
 * homing enemies and hints. Any setup that no frame may split runs inside Emu.ui. enemyAhead
 * places enemy 0 standing in front of the hero with one health, so one hit ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    private static int getInt(Object o, String f) throws Exception {
        return ((Integer) Emu.get(o, f)).intValue();
    }

    @Test
    public void levelStartsWithTheWalkInAndOpensTheStrips() throws Exception {
        GameScreen g = Emu.toGame(0, false);
        // During the walk-in (hero state 0) the info strip is 36 px tall. Once play starts it
        // closes to 0, layer 2 scrolls at 15 and layer 1 at 5.
        assertTrue(((Boolean) Emu.get(g, "loaded")).booleanValue());
        assertEquals(0, Emu.hero().state);
        assertEquals(36, ((Bounds) Emu.get(g, "infoPanel")).height);
        Emu.waitPlay();
        assertEquals(0, ((Bounds) Emu.get(g, "infoPanel")).height);
        assertEquals(15, Emu.layer(2).scrollSpeed);
        assertEquals(5, Emu.layer(1).scrollSpeed);
        int x = Emu.layer(2).bgLeft.x;
        // Half a second later, layer 2's left edge has a lower x, so the level scrolls toward the
        // left.
        Thread.sleep(500);
        assertTrue(Emu.layer(2).bgLeft.x < x);
    }

    @Test
    public void heroLandsOnThePlatformThenRisesAndDives() throws Exception {
        Emu.toGame(0, false);
        Emu.waitFor("a landing", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().state == 5 || Emu.hero().state == 8;
            }
        });
        // feet on the start platform: layer y 840 - 200 + 142
        PlayerCharacter h = Emu.hero();
        assertEquals(782, h.posY + SpriteLoader.frameBounds(1, (byte) h.state, (short) h.frame).height);
        // The 2 key lifts the hero more than 50 px above the platform within Emu.key's 250 ms
        // wait.
        Emu.key(50);
        assertTrue(h.posY < 782 - 50);
        Emu.waitFor("a landing", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().state == 5 || Emu.hero().state == 8;
            }
        });
        // the dive starts at once; the landing test of the next frame may catch it again
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                // The press and both asserts run in one task, ahead of any frame, so state 3 and
                // diveTimer 150 are seen as the press set them.
                Emu.canvas.keyPressed(-2);
                assertEquals(3, Emu.hero().state);
                assertEquals(150, Emu.hero().diveTimer);
            }
        });
    }

    @Test
    public void speedKeysKeepTheirLimits() throws Exception {
        Emu.toGame(1, false);
        Emu.waitPlay();
        // The 6 key raises layer 2's speed from 15 to 16. -3 and the 4 key each lower it by one,
        // to 14.
        Emu.key(54);
        assertEquals(16, Emu.layer(2).scrollSpeed);
        Emu.key(-3);
        Emu.key(52);
        assertEquals(14, Emu.layer(2).scrollSpeed);
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Emu.layer(2).scrollSpeed = 50;
            }
        });
        // At 50, -4 leaves the speed unchanged, and at 8, -3 does the same.
        Emu.key(-4);
        assertEquals(50, Emu.layer(2).scrollSpeed);
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Emu.layer(2).scrollSpeed = 8;
            }
        });
        Emu.key(-3);
        assertEquals(8, Emu.layer(2).scrollSpeed);
    }

    /** Puts enemy 0 ahead of the hero at the given distance, standing still in the given state. */
    private static Runner enemyAhead(final int dx, final int state) throws Exception {
        final Runner e = Emu.enemies()[0];
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                PlayerCharacter h = Emu.hero();
                // Enemy 0 is spawned on layer 2 at the hero's x plus dx, and at the layer's y plus
                // the hero's y plus 10. Speed 0 keeps it in place and health 1 lets one hit end
                // it.
                e.spawn(Emu.layer(2).bgLeft, 0, h.posX + dx, Emu.layer(2).bgLeft.y + h.posY + 10);
                e.speed = 0;
                e.state = state;
                e.health = 1;
            }
        });
        return e;
    }

    @Test
    public void attackNextToAnEnemyKillsItAndScores() throws Exception {
        Emu.toGame(0, false);
        Emu.waitPlay();
        Runner e = enemyAhead(45, 0);
        // The 5 key against an enemy 45 px ahead kills it, adding 10 to score and nothing to
        // bonus.
        Emu.key(53);
        Emu.waitFor("the kill", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().kills == 1;
            }
        });
        assertEquals(0, e.health);
        assertEquals(10, GameMidlet.score);
        assertEquals(0, GameMidlet.bonus);
        // beyond the level's target a kill scores as bonus
        Emu.hero().kills = GameMidlet.killTarget;
        Thread.sleep(600);
        enemyAhead(45, 0);
        Emu.key(-5);
        Emu.waitFor("the bonus kill", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return GameMidlet.bonus == 15;
            }
        });
        assertEquals(10, GameMidlet.score);
    }

    @Test
    public void enemiesComeFromTheRightAndHurtOnContact() throws Exception {
        Emu.toGame(1, false);
        Emu.waitPlay();
        // Decides on the first active enemy in the array, which must have come in beyond x 150.
        Emu.waitFor("an enemy", 15000, new Emu.Condition() {
            public boolean holds() throws Exception {
                for (Runner r : Emu.enemies()) {
                    if (r.active) {
                        return r.posX > 150;
                    }
                }
                return false;
            }
        });
        final int health = Emu.hero().health;
        // An enemy in state 1 placed 5 px ahead lowers the hero's health on contact.
        enemyAhead(5, 1);
        Emu.waitFor("contact damage", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().health < health;
            }
        });
    }

    @Test
    public void pickupHomesInAndHeals() throws Exception {
        Emu.toGame(0, false);
        Emu.waitPlay();
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                PlayerCharacter h = Emu.hero();
                h.health = 500;
                Follower p = ((Follower[]) Emu.get(Emu.canvas.gameWorld, "projectiles"))[0];
                // with the layer scrolled, a pickup far above the hero is not caught
                int layerY = Emu.layer(2).bgLeft.y;
                Emu.layer(2).bgLeft.y = -400;
                p.active = true;
                p.x = h.posX;
                p.y = h.posY - 200;
                p.update(Emu.layer(2), h);
                assertFalse(p.chasing);
                Emu.layer(2).bgLeft.y = layerY;
                p.active = true;
                p.chasing = false;
                p.x = h.posX + 50;
                p.y = h.posY;
            }
        });
        // Back at the layer's own y and 50 px right of the hero, the pickup is caught. bonus
        // becomes 1 and health rises by at least 100 from 500.
        Emu.waitFor("the pickup", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().bonus == 1;
            }
        });
        assertTrue(Emu.hero().health >= 600);
    }

    @Test
    public void hittingTheFloorCostsHealthAndBounces() throws Exception {
        Emu.toGame(0, false);
        Emu.waitPlay();
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Emu.hero().health = 500;
                // posY 800 is 40 px above 840. The floor costs exactly 15 health, 500 to 485, and
                // 300 ms later the hero is more than 50 px above where it started.
                Emu.hero().posY = 840 - 40;
            }
        });
        Emu.waitFor("the floor", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().health == 485;
            }
        });
        Thread.sleep(300);
        assertTrue(Emu.hero().posY < 840 - 50 - 40);
    }

    @Test
    public void specialOnLevelThreeClearsTheScreenAndHeals() throws Exception {
        Emu.toGame(2, false);
        Emu.waitPlay();
        // Level index 2 starts with power 100. The 3 key then kills an enemy 150 px away and heals
        // the hero by at least 80 from 500.
        assertEquals(100, Emu.hero().power);
        Runner e = enemyAhead(150, 0);
        Emu.hero().health = 500;
        Emu.key(51);
        Emu.waitFor("the special", 3000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.hero().kills == 1;
            }
        });
        assertEquals(0, e.health);
        assertTrue(Emu.hero().health >= 580);
    }

    @Test
    public void enemiesOnLevelThreeHomeInOnBothAxes() throws Exception {
        Emu.toGame(2, false);
        Emu.waitPlay();
        final Runner e = Emu.enemies()[0];
        Emu.ui(new Emu.Task() {
            public void run() throws Exception {
                Bounds hero = GameMidlet.playerBounds;
                Bounds layer = Emu.layer(2).bgLeft;
                int height = SpriteLoader.frameBounds(3, (byte) 0, (short) 0).height;
                // 2 px right of the hero, 60 px below its centre
                e.spawn(layer, 0, hero.x + hero.width + 2, layer.y + hero.y + (hero.height >> 1) - (height >> 1) + 60);
                e.speed = 0;
                // posY is read after spawn and before the single update, both in this task, so no
                // frame moves the enemy between them.
                int y = e.posY;
                e.update(layer, hero, 0);
                // the full step of 7 px up, not the 2 px that were left across
                assertEquals(y - 7 + SpriteLoader.frameBounds(3, (byte) 0, (short) e.frame).y, e.posY);
            }
        });
        // a row out of range, below or above, gives empty bounds
        assertEquals(0, SpriteLoader.frameBounds(3, (byte) -1, (short) 0).height);
        assertEquals(0, SpriteLoader.frameBounds(3, (byte) 16, (short) 0).height);
    }

    @Test
    public void eachHintShowsOnceAndAKeyClosesIt() throws Exception {
        GameScreen g = Emu.toGame(0, true);
        Emu.waitFor("the first hint", 10000, new Emu.Condition() {
            public boolean holds() throws Exception {
                return Emu.canvas.gameWorld.hintVisible;
            }
        });
        // With hints on, hint 0 shows during the first level. After 1.2 s on screen, the 5 key
        // hides it and hint0Shown records it.
        assertEquals(0, Emu.get(g, "hintIndex"));
        Thread.sleep(1200);
        Emu.key(53);
        assertFalse(g.hintVisible);
        assertTrue(((Boolean) Emu.get(g, "hint0Shown")).booleanValue());
    }
}
