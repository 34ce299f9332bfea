/*
 * Scrolls a two-segment background: bgLeft and bgRight sit side by side, and each moving update
 * shifts both left by scrollSpeed, applies pendingScroll vertically within the level height, and
 * moves a segment that has left the screen behind the other. With a whole image loaded through
 * loadImage, the two segments repeat that image. Otherwise each returning segment gets a random
 * frame from sprite group 0 and, on levels up to 2, collision anchors that placeObjects rebuilds
 * from the lines loadTileData read. The anchors are then moved with their segment on every move,
 * and drawScrolling and drawSprites draw the two modes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScroller {
    /**
     * The two segments; bgRight starts flush against bgLeft's right edge so together they span
     * twice the view width.
     */
    public Bounds bgLeft;
    public Bounds bgRight;
    /**
     * Draw offsets added to each segment's position; offsetY and secondOffsetY also bottom-align a
     * random sprite inside its segment.
     */
    public int offsetX;
    public int offsetY;
    public int secondOffsetX;
    public int secondOffsetY;
    public int scrollSpeed;
    /**
     * Vertical shift added to bgLeft.y on the next moving update, then cleared.
     */
    public int pendingScroll;
    /**
     * Updates counted since the last move; the scroller moves only once this reaches
     * scrollInterval.
     */
    private int scrollDelay;
    public int scrollInterval;
    /**
     * Set once slowDown takes the speed below zero; update does nothing while it is true.
     */
    public boolean stopped;
    public boolean autoScroll;
    /**
     * Collision anchors for each segment, held relative to it; they start null and must hold
     * objects before placeObjects or the per-move repositioning runs.
     */
    public Anchor[] leftTiles;
    public Anchor[] rightTiles;
    /**
     * Raw lines of the tile data file, four per segment sprite, indexed by placeObjects.
     */
    private String[] tileNames;
    public Image image;
    /**
     * Becomes 1 once loadImage succeeds, which makes update wrap the image instead of picking
     * random segments.
     */
    private int imageLoaded;
    public SpriteLoader sprites;
    /**
     * Frame index in sprite group 0 that each segment currently shows.
     */
    public int leftSprite;
    public int rightSprite;

    /**
     * Defaults to a 240 by 320 view, the same size as the screen clip used when drawing; no tile
     * data is read here.
     */
    public LevelScroller() {
        this.tileNames = new String[35];
        this.imageLoaded = 0;
        this.bgLeft = new Bounds();
        this.bgRight = new Bounds();
        this.bgLeft.x = 0;
        this.bgLeft.y = 0;
        this.bgLeft.width = 240;
        this.bgLeft.height = 320;
        this.leftTiles = new Anchor[25];
        this.rightTiles = new Anchor[25];
        this.bgRight.x = this.bgLeft.x + 240;
        this.bgRight.y = this.bgLeft.y;
        this.bgRight.width = this.bgLeft.width;
        this.bgRight.height = this.bgLeft.height;
        this.offsetX = 0;
        this.offsetY = 0;
        this.secondOffsetX = 0;
        this.secondOffsetY = 0;
        this.scrollSpeed = 0;
        this.pendingScroll = 0;
        this.scrollDelay = 0;
        this.scrollInterval = 0;
        this.stopped = false;
        this.autoScroll = false;

        for(int i = 0; i < 25; ++i) {
            this.leftTiles[i] = null;
            this.rightTiles[i] = null;
        }

        this.sprites = new SpriteLoader((byte)0);
    }

    /**
     * Any exception during setup is swallowed, so a failure partway leaves the later fields at
     * their defaults.
     */
    public LevelScroller(Bounds bounds, int offsetX, int offsetY, int secondOffsetX, int secondOffsetY, int speed, int delay, int interval, boolean stopped, boolean autoScroll) {
        this.tileNames = new String[35];
        this.imageLoaded = 0;
        this.bgLeft = new Bounds();
        this.bgRight = new Bounds();

        try {
            this.setPosition(bounds, offsetX, offsetY, secondOffsetX, secondOffsetY);
            this.leftTiles = new Anchor[25];
            this.rightTiles = new Anchor[25];
            this.scrollSpeed = speed;
            this.pendingScroll = 0;
            this.scrollDelay = delay;
            this.scrollInterval = interval;
            this.stopped = stopped;
            this.autoScroll = autoScroll;

            for(int i = 0; i < 25; ++i) {
                this.leftTiles[i] = null;
                this.rightTiles[i] = null;
            }

            this.loadTileData("platform_collision_number_x_y_w_level1.txt");
            this.sprites = new SpriteLoader((byte)0);
        } catch (Exception e) {
        }
    }

    /**
     * The dx and dy arguments are relative to the new segment origins while the stored offsets are
     * absolute: for bounds at x 0 with width 240, rightDx 10 gives secondOffsetX 250.
     */
    public final void setPosition(Bounds bounds, int leftDx, int leftDy, int rightDx, int rightDy) {
        this.bgLeft.x = bounds.x;
        this.bgLeft.y = bounds.y;
        this.bgLeft.width = bounds.width;
        this.bgLeft.height = bounds.height;
        this.bgRight.x = this.bgLeft.x + this.bgLeft.width;
        this.bgRight.y = this.bgLeft.y;
        this.bgRight.width = this.bgLeft.width;
        this.bgRight.height = this.bgLeft.height;
        this.offsetX = this.bgLeft.x + leftDx;
        this.offsetY = this.bgLeft.y + leftDy;
        this.secondOffsetX = this.bgRight.x + rightDx;
        this.secondOffsetY = this.bgRight.y + rightDy;
    }

    public final void update() {
        if(!this.stopped) {
            // With scrollInterval 2, the first two calls only count up and the third moves and
            // resets the counter, so the view moves every third call; with 0 it moves on every
            // call.
            if(this.scrollDelay >= this.scrollInterval) {
                if(this.autoScroll) {
                    // Auto-scroll brakes by one on every move until slowDown stops the scroller.
                    this.slowDown(1);
                }

                this.bgLeft.x -= this.scrollSpeed;
                this.bgRight.x -= this.scrollSpeed;
                this.bgLeft.y += this.pendingScroll;
                this.bgRight.y = this.bgLeft.y;
                this.pendingScroll = 0;
                // Keeps bgLeft.y between -(height - 320) and 0 so the 320-pixel view stays inside
                // the level: with height 480, y -200 becomes -160 and y 10 becomes 0.
                if(this.bgLeft.y + this.bgLeft.height - 320 <= 0) {
                    this.bgLeft.y = -(this.bgLeft.height - 320);
                } else if(this.bgLeft.y > 0) {
                    this.bgLeft.y = 0;
                }

                // The right segment is resynced after the clamp so both share one vertical
                // position.
                this.bgRight.y = this.bgLeft.y;
                this.scrollDelay = 0;
                if(this.imageLoaded == 1) {
                    // A segment whose right edge has passed x 0 jumps to the right end of the
                    // other: with width 240, bgLeft at -240 moves to bgRight.x + 240.
                    if(this.bgLeft.x + this.bgLeft.width <= 0) {
                        this.bgLeft.x = this.bgRight.x + this.bgRight.width;
                    }

                    if(this.bgRight.x + this.bgRight.width <= 0) {
                        this.bgRight.x = this.bgLeft.x + this.bgLeft.width;
                    }
                } else {
                    // a segment that left the screen is replaced by a random one behind the other
                    if(this.bgLeft.x + this.bgLeft.width <= 0) {
                        this.leftSprite = GameMidlet.randomBelow(7);
                        if(this.leftSprite > 6) {
                            this.leftSprite = 6;
                        }

                        // The segment takes the new sprite's width, and offsetY puts the sprite's
                        // bottom on the segment's bottom; the move behind bgRight comes after and
                        // uses bgRight's current width.
                        this.bgLeft.width = SpriteLoader.groups[0][this.leftSprite].width;
                        this.offsetY = this.bgLeft.height - SpriteLoader.groups[0][this.leftSprite].height;
                        this.bgLeft.x = this.bgRight.x + this.bgRight.width;
                        if(GameMidlet.gameLevel <= 2) {
                            this.placeObjects(this.leftSprite, this.leftTiles, this.bgLeft, this.offsetX, this.offsetY);
                        }
                    }

                    if(this.bgRight.x + this.bgRight.width <= 0) {
                        this.rightSprite = GameMidlet.randomBelow(7);
                        if(this.rightSprite > 6) {
                            this.rightSprite = 6;
                        }

                        // Here the width is set before the segment is moved behind bgLeft, and
                        // secondOffsetY bottom-aligns the new sprite.
                        this.bgRight.width = SpriteLoader.groups[0][this.rightSprite].width;
                        this.bgRight.x = this.bgLeft.x + this.bgLeft.width;
                        this.secondOffsetY = this.bgRight.height - SpriteLoader.groups[0][this.rightSprite].height;
                        if(GameMidlet.gameLevel <= 2) {
                            this.placeObjects(this.rightSprite, this.rightTiles, this.bgRight, this.secondOffsetX, this.secondOffsetY);
                        }
                    }
                }

                // Anchors keep segment-relative positions, so each move re-adds the segment
                // origin; slots with width 0 are empty and skipped. Only index 0 is tested, so
                // once it is set all 25 entries of both arrays must hold anchors.
                if(this.leftTiles[0] != null && this.rightTiles[0] != null && GameMidlet.gameLevel <= 2) {
                    for(int i = 0; i < 25; ++i) {
                        if(this.leftTiles[i].bounds.width != 0) {
                            this.leftTiles[i].bounds.x = this.bgLeft.x + this.leftTiles[i].x;
                            this.leftTiles[i].bounds.y = this.bgLeft.y + this.leftTiles[i].y;
                        }

                        if(this.rightTiles[i].bounds.width != 0) {
                            this.rightTiles[i].bounds.x = this.bgRight.x + this.rightTiles[i].x;
                            this.rightTiles[i].bounds.y = this.bgRight.y + this.rightTiles[i].y;
                        }
                    }
                }
            } else {
                ++this.scrollDelay;
            }
        }

    }

    /**
     * Speed never goes negative: from 1 it drops to 0 and still moves at 0, and the next call goes
     * below zero, clamps to 0 and sets stopped.
     */
    public final void slowDown(int amount) {
        this.scrollSpeed -= amount;
        if(this.scrollSpeed < 0) {
            this.scrollSpeed = 0;
            this.stopped = true;
        }

    }

    /**
     * Speed is capped at 50 pixels per move.
     */
    public final void speedUp(int amount) {
        this.scrollSpeed += amount;
        if(this.scrollSpeed > 50) {
            this.scrollSpeed = 50;
        }

    }

    public final void placeObjects(int sprite, Anchor[] tiles, Bounds area, int baseX, int baseY) {
        if(SpriteLoader.groupCounts[0] != 0 && this.tileNames != null) {
            int[] xs = new int[25];
            int[] ys = new int[25];
            int[] widths = new int[25];
            // four lines per segment: count, then x, y and width lists
            int row = 0 + (sprite << 2);
            // The count must be at most 25, the size of the anchor and value arrays.
            int count = Integer.parseInt(this.tileNames[row].trim());

            // Every anchor is zeroed first so slots beyond count end with width 0 and are skipped
            // by update instead of keeping the previous sprite's values.
            for(int i = 0; i < 25; ++i) {
                tiles[i].place(0, 0, 0, 0, 0, 0);
                xs[i] = 0;
                ys[i] = 0;
                widths[i] = 0;
            }

            try {
                for(int i = 0; i < 3; ++i) {
                    if(i == 0) {
                        parseValues(this.tileNames[row + 1].toCharArray(), xs, count);
                    } else if(i == 1) {
                        parseValues(this.tileNames[row + 2].toCharArray(), ys, count);
                    } else {
                        parseValues(this.tileNames[row + 3].toCharArray(), widths, count);
                    }
                }
            } catch (Exception e) {
                // A malformed line is only printed; values not yet parsed stay 0.
                e.printStackTrace();
            }

            for(int i = 0; i < count; ++i) {
                // place receives the base offset plus the file value for x and y, the file width,
                // a height of 5 and the segment origin.
                tiles[i].place(baseX + xs[i], baseY + ys[i], widths[i], 5, area.x, area.y);
            }

        }
    }

    /**
     * Reads count comma-terminated fields of at most four characters each: "12,340,7," with count
     * 3 gives 12, 340 and 7. The last field also needs its comma, and a field of five or more
     * characters overruns the buffer and throws.
     */
    private static void parseValues(char[] chars, int[] values, int count) {
        int offset = 0;
        char[] digits = new char[4];

        for(int n = 0; n < count; ++n) {
            int length = 0;
            // Clearing the buffer keeps digits of a longer earlier field out of a shorter one;
            // trim then strips the leftover zero characters.
            digits[0] = 0;
            digits[1] = 0;
            digits[2] = 0;
            digits[3] = 0;

            for(; chars[offset + length] != ','; ++length) {
                digits[length] = chars[offset + length];
            }

            values[n] = Integer.parseInt((new String(digits)).trim());
            offset += length + 1;
        }

    }

    /**
     * Draws the loaded image at both segment positions so the pair covers the view while
     * scrolling; exceptions, such as a null image, are swallowed.
     */
    public final void drawScrolling(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.image, this.bgLeft.x + this.offsetX, this.bgLeft.y + this.offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.image, this.bgRight.x + this.offsetX, this.bgRight.y + this.offsetY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    public final void drawSprites(Graphics g) {
        // Both segments draw frame 0 of their chosen group 0 sprite; the right one uses offsetX
        // with secondOffsetY.
        SpriteLoader.drawFrame(0, g, (byte)this.leftSprite, (byte)0, (short)(this.bgLeft.x + this.offsetX), (short)(this.bgLeft.y + this.offsetY));
        SpriteLoader.drawFrame(0, g, (byte)this.rightSprite, (byte)0, (short)(this.bgRight.x + this.offsetX), (short)(this.bgRight.y + this.secondOffsetY));
    }

    /**
     * On failure imageLoaded stays 0, so update keeps using random segments.
     */
    public final void loadImage(String path) {
        try {
            this.image = Image.createImage(path);
            this.imageLoaded = 1;
        } catch (Exception e) {
        }
    }

    /**
     * Splits the resource into lines without their newline, one tileNames entry each, and stops at
     * a line starting with '#', so the file must end with such a line. A missing resource or more
     * than 35 lines throws, which is caught and keeps whatever lines were already stored.
     */
    public final void loadTileData(String name) {
        int line = 0;
        InputStream in = this.getClass().getResourceAsStream("/" + name);

        try {
            int read = in.read();
            // one entry per line until a line starting with '#'
            while((char)read != '#') {
                this.tileNames[line] = "";

                // A carriage return before the newline stays in the entry; trim on the count line
                // and the field limit in parseValues never reach it.
                for(; (char)read != '\n'; read = in.read()) {
                    this.tileNames[line] = this.tileNames[line] + (char)read;
                }

                read = in.read();
                ++line;
            }

            in.close();
        } catch (Exception e) {
        }

        System.gc();
    }
}
