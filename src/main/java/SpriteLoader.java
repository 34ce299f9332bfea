import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds four sprite groups (0..3), each with one image, sheet offsets and animations. In each
 * frame, width and height give the size, and dx and dy the per-frame movement.
 */
public final class SpriteLoader
{

    public static int groupCounts[] = new int[4];
    private static Image images[][] = new Image[4][2];
    private static Offset sheetOffsets[][] = new Offset[4][];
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
            short recordCount = DataReader.readShort(lvlinput);
            // The header count is divided by 8 in total, e.g. 64 gives 8 offset records of four
            // shorts each.
            recordCount >>= 1;
            recordCount = (short) (recordCount >> 2);
            sheetOffsets[i] = new Offset[recordCount];
            short bounds[] = new short[4];
            for (int record = 0; record < recordCount; record++)
            {
                for (int j = 0; j < 4; j++)
                {
                    bounds[j] = DataReader.readShort(lvlinput);
                }

                // Only the first two of the four shorts are kept.
                sheetOffsets[i][record] = new Offset(bounds[0], bounds[1]);
            }

            short levels = DataReader.readShort(lvlinput);
            groupCounts[i] = levels;
            groups[i] = new World[levels];


            for (int lvl = 0; lvl < levels; lvl++)
            {
                short frames = DataReader.readShort(lvlinput);
                short animHeight = DataReader.readShort(lvlinput);
                short animWidth = DataReader.readShort(lvlinput);
                groups[i][lvl] = new World();
                groups[i][lvl].frameCount = frames;
                groups[i][lvl].height = animHeight;
                groups[i][lvl].width = animWidth;
                groups[i][lvl].frames = new Level[frames];

                // Each frame is five shorts and then its tiles; each tile is five shorts and a
                // boolean.
                for (int frame = 0; frame < frames; frame++)
                {
                    short tileCount = DataReader.readShort(lvlinput);
                    short width = DataReader.readShort(lvlinput);
                    short height = DataReader.readShort(lvlinput);
                    short dx = DataReader.readShort(lvlinput);
                    short dy = DataReader.readShort(lvlinput);
                    groups[i][lvl].frames[frame] = new Level();
                    groups[i][lvl].frames[frame].tileCount = tileCount;
                    groups[i][lvl].frames[frame].width = width;
                    groups[i][lvl].frames[frame].height = height;
                    groups[i][lvl].frames[frame].dx = dx;
                    groups[i][lvl].frames[frame].dy = dy;
                    groups[i][lvl].frames[frame].tiles = new Tile[tileCount];

                    for (int tile = 0; tile < tileCount; tile++)
                    {
                        groups[i][lvl].frames[frame].tiles[tile] = new Tile();
                        groups[i][lvl].frames[frame].tiles[tile].x = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[frame].tiles[tile].y = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[frame].tiles[tile].width = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[frame].tiles[tile].height = DataReader.readShort(lvlinput);
                        groups[i][lvl].frames[frame].tiles[tile].kind = DataReader.readShort(lvlinput);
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
        int tileCount = groups[type][lvl].frames[frame].tileCount;

        for (int i = 0; i < tileCount; i++)
        {
            int currX = groups[type][lvl].frames[frame].tiles[i].x;
            int currY = groups[type][lvl].frames[frame].tiles[i].y;
            int currW = groups[type][lvl].frames[frame].tiles[i].width;
            int currH = groups[type][lvl].frames[frame].tiles[i].height;
            int currPos = groups[type][lvl].frames[frame].tiles[i].kind;
            int offY = sheetOffsets[type][currPos].offsetY;
            int offX = sheetOffsets[type][currPos].offsetX;
            // Each tile is clipped to its own rectangle, and the sheet is shifted left by offsetX
            // and up by offsetY so the tile's region of the sheet lands there.
            graphics.setClip(currX + x, currY + y, currW, currH);
            graphics.drawImage(images[type][0], currX + x - offX, currY + y - offY, Graphics.TOP | Graphics.LEFT);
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
        result.x = groups[type][lvl].frames[frame].dx;
        result.y = groups[type][lvl].frames[frame].dy;
        result.width = groups[type][lvl].frames[frame].width;
        result.height = groups[type][lvl].frames[frame].height;
        return result;
    }
}
