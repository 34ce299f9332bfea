/**
 * Plain data holder; tiles stays null until assigned, counters start at zero.
 */
public final class Level {

    public int columns;
    public int width;
    public int height;
    public int startY;
    public int levelNumber;
    public Tile tiles[];

    public Level() {
    }
}
