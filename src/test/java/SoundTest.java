import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    private static Player player() throws Exception {
        return (Player) Emu.get(Emu.canvas.soundPlayer, "player");
    }

    /** The track's player is started, at the given volume. */
    static void assertPlaying(int volume) throws Exception {
        assertEquals(Player.STARTED, player().getState());
        assertEquals(volume, Emu.get(Emu.canvas.soundPlayer, "volume"));
    }

    @Test
    public void menuSoundItemSetsTheLevelAndRestartsTheTrack() throws Exception {
        GameScreenCanvas c = Emu.toMenu(true);
        assertEquals(0, c.soundLevel);
        Emu.menuStep(-2, 2);
        Emu.key(-4);
        assertTrue(MusicPlayer.enabled);
        assertEquals(1, c.soundLevel);
        assertPlaying(33);
        Emu.keys(54, 54, 54);
        assertEquals(3, c.soundLevel);
        assertPlaying(99);
        Emu.key(-3);
        assertPlaying(66);
        Emu.keys(52, 52);
        assertEquals(0, c.soundLevel);
        assertFalse(MusicPlayer.enabled);
        assertNotEquals(Player.STARTED, player().getState());
    }

    @Test
    public void pauseMenuSoundItemTogglesAndSetsTheLevel() throws Exception {
        GameScreen g = Emu.toGameByMenu(0, false);
        Emu.waitPlay();
        Emu.key(-6);
        Emu.key(-2);
        Emu.key(-5);
        assertTrue(MusicPlayer.enabled);
        Emu.key(-5);
        assertFalse(MusicPlayer.enabled);
        Emu.key(-4);
        assertTrue(MusicPlayer.enabled);
        assertEquals(1, Emu.canvas.soundLevel);
        assertPlaying(33);
        Emu.keys(-3);
        assertFalse(MusicPlayer.enabled);
        assertEquals(0, Emu.canvas.soundLevel);
        Emu.keys(-4, -4);
        // Resume goes on with the track
        Emu.keys(-1, -5);
        assertFalse(g.paused);
        assertPlaying(66);
    }
}
