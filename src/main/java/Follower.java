import javax.microedition.lcdui.Graphics;

public class Follower
{

    public int x;
    public int y;
    public int kind;
    public boolean active;
    public boolean chasing;
    public int frame;

    /**
     * Starts inactive at (0,0) with kind 0 and not chasing.
     */
    public Follower()
    {
        x = 0;
        y = 0;
        active = false;
        kind = 0;
        chasing = false;
        new SpriteLoader();
    }

    public Follower(int ix, int iy, int ikind, boolean iactive)
    {
        x = ix;
        y = iy;
        active = iactive;
        kind = ikind;
        chasing = false;
        new SpriteLoader();
    }

    public final void update(LevelScroller scroller, PlayerCharacter player)
    {
        if (active)
        {
            // Turns inactive once its right edge passes x = 0; the rest of this update still runs
            // for this tick.
            if (x + SpriteLoader.groups[2][kind].frames[frame].width < 0)
            {
                active = false;
            }
            frame++;
            if (frame >= SpriteLoader.groups[2][kind].frameCount)
            {
                frame = 0;
            }
            // The player box is widened by 15 px on each side, e.g. posX 100 and width 20 give
            // 85..135.
            int left = player.posX - 15;
            int i = left + SpriteLoader.groups[1][player.state].frames[player.frame].width + 30;
            int i1 = x + SpriteLoader.groups[2][kind].frames[frame].width;
            int j = (scroller.bgLeft.y + player.posY) - 15;
            int k = scroller.bgLeft.y + y;
            int j1 = j + SpriteLoader.groups[1][player.state].frames[player.frame].height + 30;
            int k1 = k + SpriteLoader.groups[2][kind].frames[frame].height;
            // Once chasing is set it keeps homing each tick, even after the boxes stop
            // overlapping.
            if ((j1 >= k && j <= k1 && i >= x && left <= i1) || chasing)
            {
                chasing = true;
                // k and j are the targets that put this sprite's centre on the player's centre.
                k = player.posX + (SpriteLoader.groups[1][player.state].frames[player.frame].width >> 1) - (SpriteLoader.groups[2][kind].frames[frame].width >> 1);
                j = (scroller.bgLeft.y + player.posY) + (SpriteLoader.groups[1][player.state].frames[player.frame].height >> 1) - (SpriteLoader.groups[2][kind].frames[frame].height >> 1);
                i = Math.abs(k - x);
                int l = Math.abs(j - (scroller.bgLeft.y + y));
                // Each tick closes half the remaining gap, e.g. 40 -> 20 -> 10; at 2 px or less it
                // snaps to the target.
                if (i > 2)
                {
                    if (k < x)
                    {
                        x -= i / 2;
                    } else
                    {
                        x += i / 2;
                    }
                    chasing = true;
                } else
                {
                    x = k;
                }
                if (l > 2)
                {
                    if (j < scroller.bgLeft.y + y)
                    {
                        y -= l / 2;
                    } else
                    {
                        y += l / 2;
                    }
                    chasing = true;
                } else
                {
                    y = player.posY;
                }
                // Collected within 10 px on both axes: a bonus is counted, and kinds 0 and 1 also
                // add health, 160 from level 3 and 120 below that.
                if (i <= 10 && l <= 10)
                {
                    chasing = false;
                    player.bonus++;
                    if (kind == 0 || kind == 1)
                    {
                        if (GameMidlet.gameLevel >= 3)
                        {
                            player.health += 160;
                        } else
                        {
                            player.health += 120;
                        }
                    }
                    active = false;
                    x = k;
                    y = j;
                }
            } else
            {
                // When not chasing it drifts left 2 px per tick.
                x -= 2;
            }
        }
    }

    public final void render(Graphics graphics, Bounds bounds)
    {
        if (active)
        {
            SpriteLoader.drawFrame(2, graphics, (byte) kind, (byte) frame, (short) x, (short) (bounds.y + y));
        }
    }

    /**
     * Big-endian 32-bit read of bytes i..i+3, e.g. 00 00 01 02 gives 258; i+3 must be inside the
     * array.
     */
    public static int readInt(byte data[], int i)
    {
        return ((data[i] & 0xff) << 24) + ((data[i + 1] & 0xff) << 16) + ((data[i + 2] & 0xff) << 8) + (data[i + 3] & 0xff);
    }
}
