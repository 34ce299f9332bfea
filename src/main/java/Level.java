/**
 * Plain data holder; tiles stays null until assigned, counters start at zero.
 */
public final class Level {

    public int columns;
    public int rows;
    public int startX;
    public int startY;
    public int levelNumber;
    public Tile tiles[];

    public Level() {
    }
}
