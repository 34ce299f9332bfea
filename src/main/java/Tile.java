/**
 * Plain data holder for one tile: position, size and kind.
 */
public final class Tile {

    public int x;
    public int y;
    public int width;
    public int height;
    public int kind;

    public Tile() {
    }
}
