public final class Anchor
{

    public Bounds bounds;
    public int x;
    public int y;

    public Anchor(int ix, int iy, int ii, int ij)
    {
        bounds = new Bounds();
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = 0;
        bounds.height = 0;
        x = 0;
        y = 0;
    }

    public Anchor()
    {
        bounds = new Bounds();
        bounds.x = 0;
        bounds.y = 0;
        bounds.width = 0;
        bounds.height = 0;
        x = 0;
        y = 0;
    }

    /**
     * Only bounds takes the offset; x and y keep the raw position, e.g. (10,20) with offset (3,4)
     * puts bounds at (13,24).
     */
    public final void place(int ix, int iy, int iwidth, int iheight, int ioffx, int ioffy)
    {
        bounds.set(ioffx + ix, ioffy + iy, iwidth, iheight);
        x = ix;
        y = iy;
    }
}
