/**
 * Plain data holder; frames stays null until assigned, counters start at zero.
 */
public final class World {

    public int frameCount;
    public int width;
    public int height;
    public Level frames[];


}
