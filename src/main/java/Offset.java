/**
 * A sheet offset pair; offsetX holds the first value read.
 */
public final class Offset
{

    public short offsetX;
    public short offsetY;

    public Offset(short ix, short iy)
    {
        offsetX = ix;
        offsetY = iy;
    }
}
