import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds four sprite groups (0..3), each with one image, sheet offsets and animations. In each
 * frame, width and height give the size, and startY and levelNumber the per-frame movement.
 */
public final class SpriteLoader
{

    public static int groupCounts[] = new int[4];
    private static Image images[][] = new Image[4][2];
    private static Offset frameSizes[][] = new Offset[4][];
    public static World groups[][] = new World[4][];
    private static int currentGroup;

    public SpriteLoader()
    {
        new DataReader();
    }

    public SpriteLoader(byte byte0)
    {
        new DataReader();
    }

    public SpriteLoader(char c)
    {
        new DataReader();
    }

    public SpriteLoader(short word0)
    {
        new DataReader();
    }

    /**
     * A load failure is swallowed and the image slot keeps its previous value.
     */
    public static void loadImage(int type, String name)
    {
        currentGroup = type;
        try
        {
            images[currentGroup][0] = Image.createImage(name);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Every value is a short from DataReader. A missing resource or a read error ends in the
     * catch, leaving group i partly filled.
     */
    public final void loadLevel(int i, String name)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream(name);
            DataInputStream lvlinput = new DataInputStream(is);
            short numframes = (short) DataReader.readShort(lvlinput);
            // The header count is divided by 8 in total, e.g. 64 gives 8 offset records of four
            // shorts each.
            numframes >>= 1;
            numframes = (short) (numframes >> 2);
            frameSizes[i] = new Offset[numframes];
            short bounds[] = new short[4];
            for (int frame = 0; frame < numframes; frame++)
            {
                for (int j = 0; j < 4; j++)
                {
                    bounds[j] = (short) DataReader.readShort(lvlinput);
                }

                // Only the first two of the four shorts are kept.
                frameSizes[i][frame] = new Offset(bounds[0], bounds[1]);
            }

            short levels = (short) DataReader.readShort(lvlinput);
            groupCounts[i] = levels;
            groups[i] = new World[levels];


            for (int lvl = 0; lvl < levels; lvl++)
            {
                short frames = (short) DataReader.readShort(lvlinput);
                short height = (short) DataReader.readShort(lvlinput);
                short speed = (short) DataReader.readShort(lvlinput);
                groups[i][lvl] = new World();
                groups[i][lvl].frameCount = frames;
                groups[i][lvl].height = height;
                groups[i][lvl].width = speed;
                groups[i][lvl].frames = new Level[frames];

                // Each frame is five shorts and then its tiles; each tile is five shorts and a
                // boolean.
                for (int j1 = 0; j1 < frames; j1++)
                {
                    short positions = (short) DataReader.readShort(lvlinput);
                    short offsetX = (short) DataReader.readShort(lvlinput);
                    short offsetY = (short) DataReader.readShort(lvlinput);
                    short width = (short) DataReader.readShort(lvlinput);
                    short animSpeed = (short) DataReader.readShort(lvlinput);
                    groups[i][lvl].frames[j1] = new Level();
                    groups[i][lvl].frames[j1].columns = positions;
                    groups[i][lvl].frames[j1].width = offsetX;
                    groups[i][lvl].frames[j1].height = offsetY;
                    groups[i][lvl].frames[j1].startY = width;
                    groups[i][lvl].frames[j1].levelNumber = animSpeed;
                    groups[i][lvl].frames[j1].tiles = new Tile[positions];

                    for (int j3 = 0; j3 < positions; j3++)
                    {
                        groups[i][lvl].frames[j1].tiles[j3] = new Tile();
                        groups[i][lvl].frames[j1].tiles[j3].x = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[j1].tiles[j3].y = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[j1].tiles[j3].width = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[j1].tiles[j3].height = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[j1].tiles[j3].kind = DataReader.readShort(lvlinput);
                        // trailing flag of each tile is read and skipped
                        DataReader.readBool(lvlinput);
                    }
                }
            }

            is.close();
        }
        catch (Exception e)
        {
        }
    }

    public static void drawFrame(int type, Graphics graphics, byte lvl, byte frame, short x, short y)
    {
        // A negative row draws nothing.
        if (lvl < 0)
        {
            return;
        }
        int positions = groups[type][lvl].frames[frame].columns;

        for (int i = 0; i < positions; i++)
        {
            int currX = groups[type][lvl].frames[frame].tiles[i].x;
            int currY = groups[type][lvl].frames[frame].tiles[i].y;
            int currW = groups[type][lvl].frames[frame].tiles[i].width;
            int currH = groups[type][lvl].frames[frame].tiles[i].height;
            int currPos = groups[type][lvl].frames[frame].tiles[i].kind;
            int offX = frameSizes[type][currPos].offsetY;
            int offY = frameSizes[type][currPos].offsetX;
            // Each tile is clipped to its own rectangle, and the sheet is shifted left by offsetX
            // and up by offsetY so the tile's region of the sheet lands there.
            graphics.setClip(currX + x, currY + y, currW, currH);
            graphics.drawImage(images[type][0], currX + x - offY, currY + y - offX, Graphics.TOP | Graphics.LEFT);
            // After each tile the clip is reset to a fixed 176x208 area.
            graphics.setClip(0, 0, 176, 208);
        }

    }

    public static Bounds frameBounds(int type, byte lvl, short frame)
    {
        // An out-of-range row or frame yields all zeros.
        Bounds result = new Bounds(0, 0, 0, 0);
        if (lvl >= groupCounts[type] || lvl < 0 || frame < 0 || frame >= groups[type][lvl].frameCount)
        {
            return result;
        }
        result.x = groups[type][lvl].frames[frame].startY;
        result.y = groups[type][lvl].frames[frame].levelNumber;
        result.width = groups[type][lvl].frames[frame].width;
        result.height = groups[type][lvl].frames[frame].height;
        return result;
    }
}
