/**
 * Plain data holder: a tile array with count, size and dx, dy.
 */
public final class Level {

    public int tileCount;
    public int width;
    public int height;
    public int dx;
    public int dy;
    public Tile tiles[];

    public Level() {
    }
}
