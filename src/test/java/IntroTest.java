/*
 * Follows a fresh start through screen states 1 and 0 to the sound prompt at state 2. There the
 * left soft key (-6) turns music on at soundLevel 2, and the right one (-7) leaves it off at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {

    @Test
    public void logosLeadToTheSoundPrompt() throws Exception {
        GameScreenCanvas c = Emu.fresh();
        assertEquals(1, c.screenState);
        Emu.waitState(0);
        Emu.waitState(2);
    }

    @Test
    public void leftSoftKeyTurnsMusicOnRightOneOff() throws Exception {
        GameScreenCanvas c = Emu.fresh();
        Emu.waitState(2);
        Emu.key(-6);
        assertTrue(MusicPlayer.enabled);
        assertEquals(2, c.soundLevel);
        SoundTest.assertPlaying(66);

        // fresh resets MusicPlayer.enabled to false, so the checks below see only the effect of
        // -7.
        c = Emu.fresh();
        Emu.waitState(2);
        Emu.key(-7);
        assertFalse(MusicPlayer.enabled);
        assertEquals(0, c.soundLevel);
    }
}
