import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import sdk.portal.core.client.activation.Activator;
import sdk.portal.core.client.activation.Listener;

/**
 * The game's progress is held in static fields, so every screen and sprite reads the same level,
 * lives and score state.
 */
public class GameMidlet extends MIDlet implements Listener, CommandListener
{

    public int savedLevel;
    public static int unlockedLevel;
    private static Random random;
    public static boolean paused;
    public static boolean hintsEnabled;
    public static int gameLevel;
    public static int state;
    public static int kills;
    public static int killTarget;
    public static int levelTime;
    public static int score;
    public static int previousScore;
    public static int totalScore;
    public static Bounds playerBounds;
    public static int maxHealth;
    public static boolean canSave = true;
    public Display display;
    private GameScreenCanvas canvas;
    public ScoreStore store;
    public static int bonus;
    private static boolean started;
    public static int defense;
    public static int jumpHeight;

    public void commandAction(Command command, Displayable displayable)
    {

    }

    /**
     * Returns a value in [0, range); range must be above zero, and initGame must have run first
     * because it creates the Random.
     */
    public static int randomBelow(int range)
    {
        return Math.abs(random.nextInt()) % range;
    }

    public final void initGame()
    {
        try
        {
            display = Display.getDisplay(this);
            canvas = new GameScreenCanvas(this);
            random = new Random();
            canvas.soundPlayer.playTrack(0);
            canvas.loadScreenImages((byte) 1);
            canvas.screenState = 1;
            display.setCurrent(canvas);
            playerBounds = new Bounds();
            hintsEnabled = true;
            kills = 0;
            maxHealth = 1000;
            levelTime = 0;
            score = 0;
            previousScore = 0;
            totalScore = 0;

            // A saved level outside 0..4 falls back to 0, so unlockedLevel always starts within 0..4.
            switch (savedLevel)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    break;

                default:
                    savedLevel = 0;
                    break;
            }
            unlockedLevel = savedLevel;

            gameLevel = 0;
            bonus = 0;
            defense = 0;
            jumpHeight = 0;
            // Any exception above is only printed, so every assignment after the failing step is
            // skipped.
            store = ScoreStore.getInstance(this);
            System.out.println("tester.....22222.........."+gameLevel+"   "+unlockedLevel);
        }
        catch (Exception ex)
        {
            System.out.println("Exception in creating prefs"+ex);
        }

    }

    /**
     * Only the first call creates the Activator; later resumes, or any call after activation,
     * return at once.
     */
    public void startApp()
    {
        if(Activator.activated){
            return;
        }
        if (started)
        {
            return;
        }
        started = true;
        new Activator(this,"0","http://games.example/api/index.php/wrapper/glog","YOUR_APP_ID");
        


    }

    /**
     * Nothing is released before activation; sound is released only when music is enabled.
     */
    public void pauseApp()
    {
         if(!Activator.activated){
            return;
        }
        if (MusicPlayer.enabled)
        {
            canvas.soundPlayer.stop();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Destroyed before activation ran initGame: nothing to stop or save.
        if (canvas == null)
        {
            return;
        }
        canvas.soundPlayer.stop();
        try
        {
            // Screen state 9 clears canSave, and once canSave is false this branch keeps it false.
            if (canvas.screenState != 9 && canSave)
            {
                canSave = true;
            }
            else
            {
                canSave = false;
            }
            if (unlockedLevel < gameLevel)
            {
                unlockedLevel = gameLevel;
            }
            // Level 4 is stored as 3, for both gameLevel and unlockedLevel, so a reload resumes at level 3.
            if (gameLevel == 4)
            {
                gameLevel = 3;
            }
            if (unlockedLevel == 4)
            {
                unlockedLevel = 3;
            }
            // Save errors are swallowed so shutdown still completes.
            store.saveScores();
            
        }
        catch (Exception ex)
        {
        }
    }
}
