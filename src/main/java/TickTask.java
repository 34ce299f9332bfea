import java.util.TimerTask;

public final class TickTask extends TimerTask
{

    private GameScreenCanvas owner;

    public TickTask(GameScreenCanvas canvas)
    {
        owner = canvas;
    }

    /**
     * Each timer tick calls the canvas run on the timer thread.
     */
    public final void run()
    {
        owner.run();
    }
}
