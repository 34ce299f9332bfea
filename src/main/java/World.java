/**
 * Plain data holder; levels stays null until assigned, counters start at zero.
 */
public final class World {

    public int levelIndex;
    public int lives;
    public int score;
    public Level levels[];


}
