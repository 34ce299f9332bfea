/*
 * Plays looping background music through the mobile media API. playTrack replaces any previous
 * player with a realized, looping one for the requested track, resume starts it only while the
 * static enabled flag is set, stop releases and halts it, and reset runs these three in order.
 * Every failure is swallowed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private GameScreenCanvas game;
    public static boolean enabled;
    private Player player;
    private InputStream stream;
    private int volume;

    public MusicPlayer(GameScreenCanvas game) {
        this.game = game;
    }

    public final synchronized void playTrack(int track) {
        try {
            String path;
            switch(track) {
                case 0:
                    path = "Sounds/Hanuman_Ingame.mid";
                    break;
                default:
                    // Other track numbers return before the current player is closed, so it keeps
                    // its state.
                    return;
            }

            // The previous track's player is let go before a new one takes its place.
            if(this.player != null) {
                this.player.close();
            }
            this.stream = this.getClass().getResourceAsStream(path);
            String contentType;
            if(path.endsWith("wav")) {
                contentType = "audio/x-wav";
            } else if(path.endsWith("mid")) {
                contentType = "audio/midi";
            } else if(path.endsWith("")) {
                contentType = "audio/x-tone-seq";
            } else if(path.endsWith("")) {
                contentType = "audio/amr";
            } else {
                contentType = null;
            }

            this.player = Manager.createPlayer(this.stream, contentType);
            this.player.realize();
            // soundLevel 3 gives volume 99, near the top of the 0 to 100 range that VolumeControl
            // takes.
            this.volume = 33 * this.game.soundLevel;
            ((VolumeControl)this.player.getControl("VolumeControl")).setLevel(this.volume);
            // A loop count of -1 repeats the track until stopped; playback itself waits for
            // resume.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
        }
    }

    public final void resume(byte unused) {
        try {
            if(enabled) {
                this.player.start();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            this.player.deallocate();
            this.player.stop();
        } catch (Exception e) {
        }
    }

    public final void reset(int unused) {
        this.stop();
        this.playTrack(0);
        this.resume((byte)0);
    }
}
