/*
 * Drives every screen of the game on one full-screen canvas. A loop thread advances timers and
 * scroll offsets and asks for a repaint each frame. paint draws whatever screenState names, and
 * keyPressed moves screenState between the timed intro images, the sound prompt, the splash, the
 * carousel menu, level select, cutscenes, a transition, play and score entry. Text is drawn from
 * packed font strip images, each decoded after its white palette entry is recoloured, and drawText
 * picks the strip set for the current state. Text files are split into line ranges by layoutText
 * and paged by the arrow keys, while play itself goes to a GameScreen built during the transition.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Every layout in this class uses fixed 240 by 320 pixel coordinates with 120, 160 as the screen
 * centre. The run method is the frame loop, and several state changes happen inside paint, so
 * drawing and state advance together.
 */
public final class GameScreenCanvas extends FullCanvas implements Runnable {

    /**
     * Set once the closing bands of the splash-to-menu animation have met at the screen centre.
     * After that the bands pull back to the edge of the menu background band instead of closing
     * further.
     */
    private boolean menuSlideDone;
    /**
     * Set by the down and up keys on the carousel and cleared by drawMenu when menuScrollOffset
     * lands on a multiple of 28. One press therefore scrolls exactly one item, over seven frames
     * of 4 pixels.
     */
    private boolean scrollForward;
    private boolean scrollBackward;
    private Image cutsceneImage;
    /**
     * Which of the three cutscenes state 6 shows. keyPressed lets it reach -1 when backing out of
     * the first one and 3 after the last one, and handles both values at once. drawMenu sets it
     * back to 0 on every carousel frame.
     */
    private byte cutsceneIndex;
    /**
     * Set true on each carousel frame drawn outside a submenu. keyPressed reads it to tell a key
     * pressed on the carousel from the same key pressed on the exit confirmation page.
     */
    private boolean menuReady;
    /**
     * Set by hideNotify while play is running and cleared by every play frame in paint. While set,
     * showNotify sends the game to the menu, and choosing item 0 goes straight back to state 9
     * with the existing gameWorld instead of building a new one.
     */
    private boolean resumeFromPause;
    /**
     * Carousel item held while the exit confirmation (item 7) is shown, put back into
     * menuSelection[0] when that page is dismissed with key -7.
     */
    private byte savedMenuItem;
    /**
     * Rectangles animated by the state-4 splash. splashTopRect is the sweeping white line,
     * splashMidRect.height is the height of the black bands at the top and bottom, and scrollRect
     * is a band that shrinks to nothing before the prompt and grows again when the menu opens.
     */
    private Bounds splashTopRect;
    private Bounds splashMidRect;
    private Bounds scrollRect;
    private Bounds splashBottomRect;
    private Bounds cursorRect;
    private Bounds cursorTrailRect;
    /**
     * 1 when GameMidlet.canSave is false and 0 otherwise. Menu loops start at 1 - selectionOffset,
     * so item 0 is listed only while canSave is false, and the carousel positions and wrap limits
     * in drawMenu shift by one row of 28 pixels with it.
     */
    public int selectionOffset;
    private boolean showScores;
    /**
     * State that screenState takes when the state-14 transition finishes.
     */
    private byte nextScreen;
    public Alert alertBox;
    public Graphics currentGraphics;
    /**
     * Step counter of the state-14 transition, counted from 0 to 20 by paint. keyPressed resets it
     * to 0 before entering state 14.
     */
    public int fadeStep;
    public GameMidlet midlet;
    public MusicPlayer soundPlayer;
    /**
     * Volume shown as 0 to 3 filled bars on the menu icon. Right and left on item 2 change it, and
     * reaching 0 also turns music off.
     */
    public int soundLevel = 2;
    private InputStream resourceStream;
    public GameScreen gameWorld;
    /**
     * Created together with gameWorld during the transition into play. State 10 draws it and
     * passes it raw key codes.
     */
    private TextScreen scoreScreen;
    private int fontColor;
    /**
     * Selects what paint draws and how keyPressed reacts: 1 and 0 show a centred image for 30
     * ticks each, 2 the sound prompt, 4 the splash, 5 the main menu, 6 a cutscene, 7 level select,
     * 9 play, 10 score entry and 14 the transition into nextScreen.
     */
    public byte screenState;
    private Thread loopThread;
    private boolean inputEnabled = true;
    /**
     * Ticks counted by run. States 0 and 1 count up to 30 before drawScreen moves on, and state 2
     * counts up to 10 once a key with code -6 or -7 has been pressed.
     */
    private int stateTimer;
    /**
     * Answer the sound prompt highlights: 2 means none yet, 1 the left answer and 0 the right one.
     */
    private int soundChoice = 2;
    /**
     * Last key code passed to keyPressed. The starting value 500 matches none of the codes this
     * class tests, so the sound prompt does not start its countdown before a key is pressed.
     */
    private int lastKeyCode = 500;
    private Image logoImage;
    private Image introLogoImage;
    private Image menuBackground;
    private Image leftHandImage;
    private Image rightHandImage;
    private Image earthImage;
    /**
     * Horizontal offsets of two copies of the menu background. run advances both by scrollSpeed
     * each frame in states 5 and 7, and drawBackground draws each copy at minus its offset, so the
     * pair slides left and the wrap rule keeps one copy following the other.
     */
    private short scrollOffsetA = 0;
    private short scrollOffsetB = 239;
    private int scrollSpeed = 1;
    /**
     * Font strips for the sound prompt: index 0 for normal text and index 1 for the chosen answer
     * drawn over it.
     */
    private Image[] fontImages;
    /**
     * Output slot of loadFontImage. Callers copy it out straight away because the next call
     * replaces it.
     */
    public Image loadedImage;
    /**
     * Font strips that drawText uses while screenState is 4, loaded by loadScreenImages(4).
     */
    private Image[] menuFontImages;
    /**
     * Offset table read from the head of an .msr resource. Only entries 0 and 1 are read, and
     * loadFontImage drops the table after each image.
     */
    private int[] resourceOffsets = null;
    /**
     * Position loadFontImage assumes the stream is at. It is compared with the wanted offset to
     * choose between skipping forward and reopening the stream.
     */
    private int resourceCursor = 0;
    private String resourcePath;
    public Font boldFont = Font.getFont(0, 1, 8);
    private Font plainFont = Font.getFont(0, 0, 8);
    private Image splashImage;
    private boolean splashDone = false;
    private int splashTimer = 0;
    private int scrollVelocity = 0;
    private boolean menuActive = false;
    /**
     * Six font strips used in states 5 and 7 and for some text in states 6 and 10.
     * loadScreenImages(5) creates and fills them.
     */
    private Image[] selectFontImages;
    private int blinkTimer;
    private boolean hintsEnabled = true;
    /**
     * Level highlighted in state 7. The up and down keys keep it between 0 and
     * GameMidlet.unlockedLevel, and the select key copies it to GameMidlet.gameLevel.
     */
    private int levelSelection = 0;
    /**
     * Rows of starting values. The cutscene handler reads row 0 when a new game starts.
     */
    private int[][] playerStartTable = {
        {
            3, 3, 4, 2
        },
        {
            4, 4, 1, 4
        },
        {
            4, 3, 3, 3
        },
        {
            3, 4, 4, 3
        }
    };
    /**
     * Filled by loadMenuText: row r holds the comma-separated fields of line r of the file. Row 0
     * becomes menuItems.
     */
    private String[][] menuTextTable = new String[12][13];
    /**
     * Labels of the main menu, indexed by the same numbers as menuSelection[0].
     */
    private String[] menuItems;
    /**
     * Only entry 0 is read, giving 8 main-menu items numbered 0 to 7.
     */
    private byte menuCounts[] = {
        8, 3, 2
    };
    /**
     * Entry 0 is the selected main-menu item. The key handlers treat item 0 as start or resume, 1
     * as level select, 2 as sound level, 3, 5 and 6 as text pages, 4 as the score list and 7 as
     * the exit confirmation.
     */
    public byte menuSelection[] = {
        0, 0, 0
    };
    public int menuPage;
    /**
     * True while a page opened from the main menu replaces the carousel: a text page, the score
     * list or the exit confirmation.
     */
    private boolean inSubmenu;
    /**
     * When helpRequested is set, up and down on the carousel flip helpPage between 0 and 1 instead
     * of scrolling.
     */
    private boolean helpRequested;
    private byte helpPage;
    public Font textFont;
    public Font titleFont;
    /**
     * Layout state shared by layoutText, drawTextBox and the paging keys. resetTextState restores
     * these defaults before each new layout.
     */
    public short headerHeight = 0;
    public int textWidth = 0;
    public int textBoxHeight = 0;
    public int textAreaWidth = 0;
    public int textAreaHeight = 0;
    public int textPadding = 0;
    /**
     * Position of the visible window. Because usePageMultiplier stays false, the first shown line
     * is pageNumber - 1, so each step moves the text by one line.
     */
    public int pageNumber = 1;
    public int firstLineIndex = 0;
    /**
     * Number of lines that fit in the text area, textAreaHeight / lineHeight.
     */
    public int linesPerPage;
    public boolean usePageMultiplier = false;
    public short lineHeight = 0;
    /**
     * One String per wrapped line in the form "start,length", both indexing textChars. drawTextBox
     * parses them back when drawing.
     */
    public Vector lineRanges;
    /**
     * Set when the visible window reaches the end of lineRanges. It stops further downward paging
     * and chooses which arrows drawTextBox shows.
     */
    public boolean lastPage = false;
    public String titleText = "";
    /**
     * Characters of the current text file, up to and including its first '#'.
     */
    public char textChars[];
    /**
     * Arrays taken from midlet.store; insertScore sorts them in place.
     */
    private String highScoreNames[];
    private int highScores[];
    /**
     * Name-entry form, built in the constructor, whose commands go to the midlet's command
     * listener.
     */
    private Form nameForm;
    private Command submitCommand;
    private Command cancelCommand;
    private TextField nameField;
    private StringItem nameInfoItem;
    /**
     * Start time of the current frame, used by run to pace the loop.
     */
    private long frameStartTime;
    private int labelY1 = 0;
    private int labelY2 = 0;
    /**
     * Pixel offset of the carousel, moved 4 per frame while scrolling. A multiple of 28 means the
     * list rests on an item.
     */
    public int menuScrollOffset = 0;
    /**
     * Whether the second copy of the carousel list is drawn below (1) or above (-1) the first
     * copy.
     */
    private int scrollDirection = -1;
    /**
     * Y of the first copy of the carousel list this frame, computed from the band position,
     * menuScrollOffset and selectionOffset.
     */
    private int menuBaseY = 0;
    private int menuSpacing = 28;
    /**
     * Colour swaps that patchPngPalette applies to the next font image. The first paletteCount
     * entries of paletteFrom become the matching paletteTo colours, grayscaleMode averages
     * unmatched entries, and crcTable is the CRC-32 lookup needed to rewrite the chunk checksum.
     */
    private boolean grayscaleMode;
    private int paletteFrom[];
    private int paletteTo[];
    private int paletteCount;
    private int crcTable[];
    /**
     * X position of each glyph inside a font strip image, indexed by the glyph number that
     * drawGlyphs computes from a character.
     */
    private static int glyphOffsets[] = {
        0, 3, 6, 9, 14, 16, 19, 20, 23, 28,
        31, 36, 41, 46, 51, 56, 61, 66, 71, 78,
        84, 91, 98, 104, 109, 116, 123, 124, 129, 136,
        142, 149, 156, 163, 169, 176, 183, 189, 196, 203,
        210, 219, 226, 233, 240, 245, 252, 258, 265, 272,
        278, 283, 290, 297, 298, 303, 310, 316, 323, 330,
        337, 343, 350, 357, 363, 370, 377, 384, 393, 400,
        407, 414, 425, 427, 428, 435, 440, 443,
        444, 447, 453, 460, 461
    };
    /**
     * Pixel width of each glyph at the same index. drawGlyphs clips to this width and advances the
     * pen by width + 1.
     */
    private static int glyphWidths[] = {
        3, 3, 3, 5, 2, 3, 1, 3, 5, 3,
        5, 5, 5, 5, 5, 5, 5, 5, 7, 6,
        7, 7, 6, 5, 7, 7, 1, 5, 7, 6,
        7, 7, 7, 6, 7, 7, 6, 7, 7, 7,
        9, 7, 7, 7, 5, 7, 6, 7, 7, 6,
        5, 7, 7, 1, 5, 7, 6, 7, 7, 7,
        6, 7, 7, 6, 7, 7, 7, 9, 7, 7,
        7, 11, 2, 1, 7, 5,
        1, 1, 3, 7, 7, 1, 9
    };
    /**
     * Clip saved at the start of drawGlyphs and restored before each glyph, because clipRect can
     * only narrow the clip.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;
    /**
     * Menu position saved by hideNotify outside play. drawMenu restores it once and then clears
     * hasSavedMenu.
     */
    private byte savedMenuSelection;
    private int savedScrollOffset;
    private boolean hasSavedMenu;

    /**
     * Builds the alert, the music player and the name-entry form, then starts a thread on a
     * TickTask over this canvas. Any exception ends construction silently, leaving the fields
     * after the failing step unset.
     */
    public GameScreenCanvas(GameMidlet midlet) {
        int valuesA[] = {
            39, 34, 26, 23
        };
        int valuesB[] = {
            52, 50, 63, 51
        };
        int valuesC[] = {
            0, 39, 73, 99
        };
        int valuesD[] = {
            11, 13, 0, 12
        };
        try {
            this.midlet = midlet;
            alertBox = new Alert("exception");
            alertBox.setString("exception check");
            alertBox.setTimeout(2000);
            soundPlayer = new MusicPlayer(this);
            new Bounds(5, 5, 1, 16);
            fontImages = new Image[2];
            menuFontImages = new Image[3];
            nameForm = new Form("");
            // The name field holds at most 5 characters of any kind.
            nameField = new TextField("Enter Your Name", "", 5, TextField.ANY);
            nameInfoItem = new StringItem("", "");
            submitCommand = new Command("Submit", Command.OK, 1);
            cancelCommand = new Command("Cancel", Command.OK, 2);
            nameForm.append(nameField);
            nameForm.append(nameInfoItem);
            nameForm.addCommand(submitCommand);
            nameForm.addCommand(cancelCommand);
            // Submit and Cancel are delivered to the midlet, which is registered as the form's
            // command listener.
            nameForm.setCommandListener(midlet);
            // The thread is started last, so it begins only after every field above has been set.
            loopThread = new Thread(new TickTask(this));
            loopThread.start();
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Adds the name with the current totalScore as its score, then sorts the store's top five by
     * score, highest first. An empty name adds nothing.
     */
    public final void insertScore(String name) {
        if (!name.equals("")) {
            midlet.store.addScore(name, GameMidlet.totalScore);
            highScoreNames = midlet.store.names;
            highScores = midlet.store.scores;
            // Counts the leading non-null names and stops at 5, so at most the first five entries
            // take part in the sort.
            int count = 0;
            while (highScoreNames[count] != null) {
                count++;
                if (count == 5) break;
            }
            // Exchange sort with the highest score first, swapping each name along with its score.
            // Example: scores 10, 30, 20 become 30, 10, 20 after i = 0 and 30, 20, 10 after i = 1.
            for (int i = 0; i < count - 1; i++) {
                for (int j = i + 1; j < count; j++) {
                    if (highScores[j] > highScores[i]) {
                        int scoreCopy = highScores[i];
                        highScores[i] = highScores[j];
                        highScores[j] = scoreCopy;
                        String nameCopy = highScoreNames[i];
                        highScoreNames[i] = highScoreNames[j];
                        highScoreNames[j] = nameCopy;
                    }
                }
            }
        }
    }

    /**
     * Endless frame loop: update the timers or the background scroll for the current state, wait
     * out the frame time, then ask for a repaint. An exception ends the loop for good.
     */
    public final void run() {
        try {
            do {
                frameStartTime = System.currentTimeMillis();

                // States 0 and 1 count stateTimer up to 30 and then fall through into the state-2
                // rule. That rule counts up to 10, but only once the last key pressed had code -6
                // or -7.
                switch (screenState) {
                    case 0:
                    case 1:
                        stateTimer++;
                        if (stateTimer >= 30)
                            stateTimer = 30;
                    case 2:
                        if (lastKeyCode == -6 || lastKeyCode == -7) {
                            stateTimer++;
                            if (stateTimer >= 10)
                                stateTimer = 10;
                        }
                        break;
                }
                // In states 5 and 7 both background offsets advance, and an offset that would pass
                // 239 is placed 239 behind the other. From A = 0, B = 239 at speed 1, the first
                // frame gives A = 1 and B = 1 - 239 = -238, so the copies stay 239 pixels apart.
                if (screenState == 5 || screenState == 7) {
                    if (scrollOffsetA + scrollSpeed > 239)
                        scrollOffsetA = (short) ((scrollOffsetB + scrollSpeed) - 239);
                    else
                        scrollOffsetA += scrollSpeed;
                    if (scrollOffsetB + scrollSpeed > 239)
                        scrollOffsetB = (short) (scrollOffsetA - 239);
                    else
                        scrollOffsetB += scrollSpeed;
                    // Frames last at least 2 ms in the scrolling states and 80 ms everywhere else.
                    // Thread.yield lets other threads run while this one waits.
                    while (System.currentTimeMillis() - frameStartTime < 2L)
                        Thread.yield();
                } else {
                    while (System.currentTimeMillis() - frameStartTime < 80L)
                        Thread.yield();
                }
                // repaint only queues a paint request, and paint then runs on the UI thread.
                repaint();
            } while (true);
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Clears the screen to black, fills the 240-wide band centred on y = 160 and draws both
     * scrolling copies of the background inside it. menuBackground must already be loaded.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(7, 0, 52);
        g.fillRect(0, 160 - menuBackground.getHeight() / 2, 240, menuBackground.getHeight());
        g.drawImage(menuBackground, -scrollOffsetB, 160 - menuBackground.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuBackground, -scrollOffsetA, 160 - menuBackground.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Parses a comma-separated text resource into menuTextTable, one row per line, and stops at a
     * line whose first character is '#'.
     */
    private void loadMenuText(String filename) {
        int index = 0;
        int col = 0;
        int row = 0;
        InputStream stream = getClass().getResourceAsStream("/" + filename);
        try {
            int code = stream.read();
            // The character read before each line is only tested for '#' and is not stored. The
            // inner loop then appends every later character, including the closing newline, to the
            // current field.
            while ((char) code != '#') {
                index = 0;
                menuTextTable[row][index] = "";
                while ((char) code != '\n') {
                    char ch = (char) (code = stream.read());
                    // Each comma starts a new field. There is room for 12 rows of 13 fields, and
                    // going past that throws into the catch below, which keeps the rows read so
                    // far.
                    if (ch == ',') {
                        index++;
                        menuTextTable[row][index] = "";
                        continue;
                    }
                    menuTextTable[row][index] = menuTextTable[row][index] + ch;
                }
                code = stream.read();
                index = 0;
                row++;
            }
            // A missing resource or a read error is swallowed, so the table keeps whatever had
            // been filled in.
            stream.close();
        } catch (Exception _ex) {
        }
        System.gc();
    }

    /**
     * Loads what a stage needs. Stages 0 and 1 load their image only if it is not already held,
     * while stage 5 reloads the hand images and font strips on every call. Errors are swallowed,
     * so a failed load leaves that image unset.
     */
    public final void loadScreenImages(byte stage) {
        try {
            switch (stage) {
                case 0:
                    if (logoImage == null) {
                        logoImage = Image.createImage("/Images/Jumplogo.png");
                        return;
                    }
                    break;
                case 1:
                    if (introLogoImage == null) {
                        introLogoImage = Image.createImage("/Images/percept.png");
                        return;
                    }
                    break;
                case 2:
                    // Stage 2 prepares the sound prompt fonts and resets the splash animation
                    // counters, so it has to run before state 4 starts drawing.
                    loadFontImage("/Images/font", 0, 0);
                    fontImages[0] = loadedImage;
                    loadFontImage("/Images/font", 0, 1);
                    fontImages[1] = loadedImage;
                    splashDone = false;
                    splashTimer = 0;
                    stateTimer = 0;
                    scrollVelocity = 0;
                    menuActive = false;
                    new Bounds();
                    if (splashImage == null)
                        splashImage = Image.createImage("/Images/Splash_Hanuman.png");
                    if (menuBackground == null)
                        menuBackground = Image.createImage("/Images/menubg.png");
                    // Splash geometry from the image height H. The white line starts off-screen at
                    // x = -240, y = H/2, the black bands cover H/2 + 2 pixels at the top and
                    // bottom, and scrollRect runs from H/2 to the centre. With H = 200 the bands
                    // are 102 high and scrollRect is at y 100 with height 160 - 102 = 58.
                    splashTopRect = new Bounds(-240, splashImage.getHeight() / 2, 240, 2);
                    splashMidRect = new Bounds(0, 0, 240, splashTopRect.y + splashTopRect.height);
                    scrollRect = new Bounds(0, splashTopRect.y, 240, 160 - splashMidRect.height);
                    splashBottomRect = new Bounds(0, splashImage.getHeight(), 240, 2);
                    cursorRect = new Bounds(200, 309, 3, 8);
                    return;
                case 4:
                    // Stage 4 loads the three font strips that drawText uses in state 4, each
                    // recoloured by its variant number.
                    loadFontImage("/Images/font", 0, 3);
                    menuFontImages[0] = loadedImage;
                    loadFontImage("/Images/font", 0, 4);
                    menuFontImages[1] = loadedImage;
                    loadFontImage("/Images/font", 0, 13);
                    menuFontImages[2] = loadedImage;
                    return;
                case 5:
                    if (menuBackground == null)
                        menuBackground = Image.createImage("/Images/menubg.png");
                    if (earthImage == null)
                        earthImage = Image.createImage("/Images/earth.png");
                    // Stage 5 loads the menu and level-select art and the six selectFontImages.
                    // The variant number passed for each strip picks the colour that copy is
                    // recoloured to.
                    leftHandImage = Image.createImage("/Images/h_l.png");
                    rightHandImage = Image.createImage("/Images/h_r.png");
                    selectFontImages = new Image[6];
                    loadFontImage("/Images/font", 0, 3);
                    selectFontImages[0] = loadedImage;
                    loadFontImage("/Images/font", 0, 4);
                    selectFontImages[1] = loadedImage;
                    loadFontImage("/Images/font", 0, 5);
                    selectFontImages[2] = loadedImage;
                    loadFontImage("/Images/font", 0, 2);
                    selectFontImages[3] = loadedImage;
                    loadFontImage("/Images/font", 0, 7);
                    selectFontImages[4] = loadedImage;
                    loadFontImage("/Images/font", 0, 8);
                    selectFontImages[5] = loadedImage;
                    return;
                case 6:
                    // Stage 6 frees the splash image and lays out the text of the current
                    // cutscene. For the first two, the box height leaves room for the picture that
                    // paint anchors to the bottom edge. The third has no picture and gets a STORY
                    // title.
                    splashImage = null;
                    if (cutsceneIndex == 0) {
                        cutsceneImage = Image.createImage("/Images/cutscenes/cutscene1.png");
                        layoutText("Text/cutscenes/cutscene1Text.txt", boldFont, 240, 320 - cutsceneImage.getHeight() - 7, 5, " ", false);
                    } else if (cutsceneIndex == 1) {
                        cutsceneImage = Image.createImage("/Images/cutscenes/cutscene2.png");
                        layoutText("Text/cutscenes/cutscene2Text.txt", boldFont, 240, 320 - cutsceneImage.getHeight() - 7, 5, " ", false);
                    } else if (cutsceneIndex == 2) {
                        layoutText("Text/cutscenes/cutscene3Text.txt", boldFont, 240, (320 - boldFont.getHeight()) - 25, 5, "STORY", false);
                    }
                    fadeStep++;
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Stages 0 and 1 reach the shared tail, which drops logoImage and asks for garbage collection.
     * Stage 6 drops only the cutscene image, and any other stage does nothing.
     */
    private void unloadScreenImages(byte stage) {
        try {
            switch (stage) {
                case 0:
                    logoImage = null;
                    break;
                case 1:
                    break;
                case 6:
                    cutsceneImage = null;
                    return;
                default:
                    return;
            }
            logoImage = null;
            System.gc();
        } catch (Exception _ex) {
        }
    }

    /**
     * Restores every layout field to its default, so a new layout starts at page 1 with no title.
     */
    public final void resetTextState() {
        headerHeight = 0;
        textWidth = 0;
        textBoxHeight = 0;
        textAreaWidth = 0;
        textAreaHeight = 0;
        textPadding = 0;
        pageNumber = 1;
        firstLineIndex = 0;
        usePageMultiplier = false;
        lineHeight = 0;
        lastPage = false;
        titleText = "";
    }

    /**
     * Reads a text resource up to its first '#' into textChars and splits it into lines that fit
     * the text area, recording each as "start,length" in lineRanges. A '|' forces a break, and an
     * overflowing line is broken back at the start of the word that overflowed. The box used is
     * 240 wide with padding 5, and the window is reset to the start.
     */
    private void layoutText(String filename, Font font, int width, int height, int padding, String title, boolean usePageMult) {
        resetTextState();
        InputStream stream = getClass().getResourceAsStream("/" + filename);
        int index = 1;
        textChars = new char[1];
        try {
            while (stream.read() != 35) index++;
            stream.close();
            InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/" + filename));
            textChars = new char[index];
            reader.read(textChars, 0, index);
            reader.close();
        } catch (IOException _ioe) {
        }

        textFont = font;
        // Lines are one pixel taller than the font.
        lineHeight = (short) (textFont.getHeight() + 1);
        short h = (short) (titleFont = font).getHeight();
        titleText = title;
        short w = 0;
        headerHeight = 0;
        // A non-empty title reserves its font height plus 2 pixels above the text. w is the
        // title's width plus the padding in effect at this point.
        if (titleText != "") {
            headerHeight = (short) (h + 2);
            w = (short) (titleFont.stringWidth(titleText) + (textPadding << 1));
        } else {
            headerHeight = 0;
        }
        textWidth = 240;
        textBoxHeight = height;
        usePageMultiplier = false;
        textPadding = 5;
        // The box is at least four 'W' widths plus padding wide, and tall enough for one line, the
        // padding and the header.
        if (textWidth < (textFont.charWidth('W') << 2) + (textPadding << 1))
            textWidth = (textFont.charWidth('W') << 2) + (textPadding << 1);
        if (textBoxHeight < lineHeight + (textPadding << 1) + headerHeight)
            textBoxHeight = lineHeight + (textPadding << 1) + headerHeight;
        if (textWidth > w) {
            textWidth = textWidth;
        } else {
            textWidth = w;
        }
        int page = 1;
        int breakPage = 1;
        int charIndex = 0;
        int length = textChars.length;
        // Example: a box 240 by 200 with padding 5, no title and lineHeight 15 gives a text area
        // of 230 by 190 and linesPerPage = 190 / 15 = 12.
        textAreaWidth = textWidth - (textPadding << 1);
        textAreaHeight = (textBoxHeight - (textPadding << 1)) - headerHeight;
        linesPerPage = textAreaHeight / lineHeight;
        int lineStart = 0;
        int lineLen = 0;
        int lineCount = 0;

        lineRanges = new Vector(1);
        // lineLen adds up the pixel width of the current line, leaving out '|' characters.
        for (int i = 0; i < length; i++) {
            if (textChars[i] != '|') lineLen += textFont.charWidth(textChars[i]);

            // A '|' closes the line before it without the bar. i is bumped once more, so the
            // character right after the bar opens the next line but its width is not counted in
            // lineLen.
            if (textChars[i] == '|') {
                if (breakPage == page) {
                    lineRanges.addElement(lineStart + "," + (i - lineStart));
                    lineCount++;
                } else {
                    breakPage++;
                }
                lineStart = i + 1;
                i++;
                lineLen = 0;
            } else if (lineLen > textAreaWidth) {
                if (textChars[i] != ' ' && textChars[i] != '#') {
                    short wordLen = 0;
                    wordLen = (short) (wordLen + textFont.charWidth(textChars[i]));
                    int word = i;
                    // walk back to the start of the word that overflowed
                    while (textChars[i] != ' ' && wordLen < textAreaWidth) {
                        textFont.charWidth(textChars[i - 1]);
                        textFont.charWidth(textChars[i]);
                        if (i > 0) i--;
                        wordLen += textFont.charWidth(textChars[i]);
                    }
                    if (wordLen >= textAreaWidth) {
                        i = word;
                        if (word > 1 && textChars[i - 2] != ' ') {
                            textFont.charWidth(textChars[i - 2]);
                            textFont.charWidth(textChars[i - 1]);
                            textFont.charWidth(textChars[i]);
                            if (i > 1) i -= 2;
                        }
                    }
                }
                // The line ends at i and the next one starts there. i is stepped back once so the
                // loop's increment returns to position i and counts its width for the new line.
                int lineEnd = i - lineStart;
                if (breakPage == page) {
                    lineRanges.addElement(lineStart + "," + lineEnd);
                    lineCount++;
                } else {
                    breakPage++;
                }
                lineStart = i;
                lineLen = 0;
                if (i > 0) i--;
                textFont.charWidth(textChars[i]);
            }
            // page and breakPage advance together each time linesPerPage lines have been recorded.
            // Lines are recorded only while the two are equal.
            if (lineCount == linesPerPage) {
                page++;
                breakPage++;
                lineCount = 0;
            }
        }

        // The text after the last break becomes the final line, with a length that leaves out the
        // closing '#'.
        if (breakPage == page) {
            lineRanges.addElement(lineStart + "," + ((length - lineStart) - 1));
        }
        firstLineIndex = 0;
        // usePageMultiplier is set false above, so the window starts at line pageNumber - 1 and
        // paging moves one line per key press.
        if (usePageMultiplier) {
            firstLineIndex = (pageNumber - 1) * linesPerPage;
        } else {
            firstLineIndex = pageNumber - 1;
        }
        if (firstLineIndex + linesPerPage > lineRanges.size() - 1) {
            lastPage = true;
        } else {
            lastPage = false;
        }
    }

    /**
     * Draws the title, the paging arrows and the window of linesPerPage lines from firstLineIndex,
     * placing them from y and the layout fields.
     */
    public final void drawTextBox(Graphics g, int x, int y, int width, int height, int borderColor) {
        g.setColor(255, 0, 0);
        g.setFont(titleFont);
        // The title is drawn 14 pixels above y (y + 3 - 17), at the left padding.
        drawText(g, titleText, 0 + textPadding, y + 3 - 17, (byte) 0); // title

        g.setFont(textFont);
        // Arrows appear only when there are more lines than fit in the window. A down arrow shows
        // on the first window, both arrows in between, and an up arrow once lastPage is set. Each
        // is a 5-pixel triangle built from rectangles between x 232 and 236.
        if (lineRanges.size() > linesPerPage) {
            if (!lastPage && pageNumber - 1 == 0) {
                // Arrow colour is a fixed value outside play and fontColor in state 9.
                // loadFontImage sets fontColor for some strip variants.
                if (screenState != 9) g.setColor(33459);
                else g.setColor(fontColor);
                int yArrow = (y + textBoxHeight) - 3 - 4;
                g.drawRect(232, yArrow + 1, 5, 1);
                g.drawRect(233, yArrow + 2, 3, 1);
                g.drawRect(234, yArrow + 3, 1, 1);
            } else if (!lastPage && pageNumber - 1 != 0) {
                if (screenState != 9) g.setColor(33459);
                else g.setColor(fontColor);
                g.drawRect(234, y + 1, 1, 1);
                g.drawRect(233, y + 2, 3, 1);
                g.drawRect(232, y + 3, 5, 1);
                int yArrow = (y + textBoxHeight) - 3 - 4;
                g.drawRect(232, yArrow + 1, 5, 1);
                g.drawRect(233, yArrow + 2, 3, 1);
                g.drawRect(234, yArrow + 3, 1, 1);
            } else if (lastPage) {
                if (screenState != 9) g.setColor(33459);
                else g.setColor(fontColor);
                g.drawRect(234, y + 1, 1, 1);
                g.drawRect(233, y + 2, 3, 1);
                g.drawRect(232, y + 3, 5, 1);
            }
        }
        int drawX = 0 + textPadding;
        int drawY = y + textPadding + headerHeight;
        // Each stored "start,length" pair is parsed, cut out of textChars, trimmed and drawn with
        // the strip of the current state: strip 4 in state 5 (5 pixels lower), 0 in state 6 and 3
        // in state 9. In other states the lines are not drawn.
        for (int i = 0; i < linesPerPage; i++) {
            if (firstLineIndex + i < lineRanges.size()) {
                String range;
                int commaIndex = (range = lineRanges.elementAt(firstLineIndex + i).toString()).indexOf(",");
                int lineStart = Integer.parseInt(range.substring(0, commaIndex));
                int lineEnd = Integer.parseInt(range.substring(commaIndex + 1, range.length()));
                StringBuffer line = new StringBuffer(new String(textChars, lineStart, lineEnd).trim());
                g.setColor(8360634);
                if (screenState == 5) drawText(g, line.toString(), drawX, drawY + 5, (byte) 4);
                if (screenState == 6) drawText(g, line.toString(), drawX, drawY, (byte) 0);
                if (screenState == 9) drawText(g, line.toString(), drawX, drawY, (byte) 3);
                drawY += lineHeight;
            }
        }
    }

    /**
     * Draws the current state, sending states 0 to 4 through drawScreen. Several states also
     * change state while drawing, so the state machine only advances as paint runs.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (screenState) {
            case 0:
            case 1:
            case 2:
            case 4:
                drawScreen(g);
                break;

            case 6:
                // A cutscene frame copies the hint setting and zeroes the level time and every
                // score, and it does this again on each cutscene frame.
                GameMidlet.hintsEnabled = hintsEnabled;
                GameMidlet.levelTime = 0;
                GameMidlet.score = 0;
                GameMidlet.previousScore = 0;
                GameMidlet.totalScore = 0;
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Cutscenes 0 and 1 show a picture anchored to the bottom edge, with text from y
                // 2. The third has only text, starting at y 20.
                if (cutsceneIndex != 2)
                    g.drawImage(cutsceneImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                if (cutsceneIndex != 2)
                    drawTextBox(g, 0, 2, 4, 4, 8360634);
                else
                    drawTextBox(g, 0, 20, 4, 4, 8360634);
                // The left label reads NEXT on the first two cutscenes and SKIP on the third.
                if (cutsceneIndex < 2)
                    drawText(g, "NEXT", 3, 307, (byte) 0);
                else
                    drawText(g, "SKIP", 3, 307, (byte) 0);
                drawText(g, "BACK", 208, 307, (byte) 0);
                break;

            case 5:
                drawMenu(g);
                break;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawBackground(g);
                g.drawImage(earthImage, 120 - earthImage.getWidth() / 2, 160 + menuBackground.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(leftHandImage, 0, 160 - leftHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(rightHandImage, 240 - rightHandImage.getWidth(), 160 - rightHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                // Levels up to unlockedLevel use font 0 and later ones font 2; the selected level is
                // then drawn over with font 1.
                for (int i = 0; i < 4; i++) {
                    if (i <= GameMidlet.unlockedLevel)
                        drawText(g, "LEVEL " + (i + 1), 95, 160 - menuBackground.getHeight() / 4 + i * 18, (byte) 0);
                    else
                        drawText(g, "LEVEL " + (i + 1), 95, 160 - menuBackground.getHeight() / 4 + i * 18, (byte) 2);
                    drawText(g, "SELECT", 2, 307, (byte) 0);
                    drawText(g, "BACK", 205, 307, (byte) 0);
                }
                // The chosen row is drawn again with strip 1 over its first drawing. Rows start a
                // quarter of the band height above the centre and are 18 pixels apart, so level 3
                // (index 2) sits 36 pixels below level 1.
                if (levelSelection < 4)
                    drawText(g, "LEVEL " + (levelSelection + 1), 95, 160 - menuBackground.getHeight() / 4 + 18 * levelSelection, (byte) 1);
                break;

            case 9:
                if (gameWorld != null) {
                    try {
                        // Play frames clear canSave, which makes menu item 0 appear when the menu
                        // returns. They also clear resumeFromPause, so a later interruption is
                        // detected afresh.
                        GameMidlet.canSave = false;
                        resumeFromPause = false;
                        gameWorld.paint();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;

            case 10:
                if (scoreScreen != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    TextScreen textScreen = scoreScreen;
                    Graphics gr = g;
                    try {
                        // Score entry draws through the TextScreen's game reference and its field.
                        // The lines are centred by assuming 5 pixels per character.
                        textScreen.game.drawText(gr, "Score- " + GameMidlet.totalScore, (240 - ("Score : " + GameMidlet.totalScore).length() * 5) / 2, 120, (byte) 0);
                        textScreen.game.drawText(gr, "Enter Your Name", (240 - "Enter Your Name".length() * 5) / 2, 135, (byte) 0);
                        textScreen.field.paint(gr, 7960953);
                        textScreen.game.drawText(gr, "Submit", 3, 307, (byte) 0);
                        textScreen.game.drawText(gr, "Cancel", 195, 307, (byte) 0);
                    } catch (Exception ex) {
                    }
                }
                break;

            case 14:
                // Transition: for fadeStep 0 to 9, a white line at y 159 grows by 30 pixels per
                // frame over a black screen. From 10 it flickers through three colours, and at 20
                // the state becomes nextScreen.
                if (fadeStep < 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0xffffff);
                    g.fillRect(0, 159, fadeStep * 30, 2);
                    fadeStep++;
                }
                // When the next state is play, the GameScreen and score screen are created in the
                // frame whose increment brings fadeStep to 6. This happens once per transition and
                // before the transition ends.
                if (fadeStep == 6 && nextScreen == 9) {
                    gameWorld = new GameScreen(this);
                    scoreScreen = new TextScreen(this);
                    gameWorld.startGame();
                    if (MusicPlayer.enabled)
                        soundPlayer.resume((byte) 0);
                }
                // This block runs in the same frame that brings fadeStep to 10 and then once per
                // frame up to 19. The switch to nextScreen therefore comes after ten flicker
                // steps, with the colour chosen by fadeStep % 4.
                if (fadeStep >= 10) {
                    if (fadeStep % 4 == 0)
                        g.setColor(0xffffff);
                    else if (fadeStep % 4 == 2)
                        g.setColor(0xff);
                    else
                        g.setColor(0);
                    g.fillRect(0, 159, 240, 2);
                    fadeStep++;
                    if (fadeStep == 20) {
                        fadeStep = 0;
                        screenState = nextScreen;
                    }
                }
                break;
        }
        // The last Graphics used is kept in currentGraphics for code that draws outside paint.
        currentGraphics = g;
        g.setColor(255);
    }

    /**
     * Handles states 0 to 4. Each timed state moves itself on once its counter is reached.
     */
    private void drawScreen(Graphics g) {
        switch (screenState) {
            case 0:
                int logoX = 120 - (logoImage.getWidth() >> 1);
                int logoY = 160 - (logoImage.getHeight() >> 1);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
                // After 30 ticks the image gives way to the sound prompt. The logo is freed and
                // the prompt fonts and splash geometry are loaded, and stateTimer is zeroed for
                // the prompt's own countdown.
                if (stateTimer >= 30) {
                    screenState = 2;
                    unloadScreenImages((byte) 0);
                    loadScreenImages((byte) 2);
                    stateTimer = 0;
                }
                break;

            case 1:
                int introX = 120 - (introLogoImage.getWidth() >> 1);
                int introY = 160 - (introLogoImage.getHeight() >> 1);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawImage(introLogoImage, introX, introY, Graphics.TOP | Graphics.LEFT);
                // State 1 hands over to state 0 after 30 ticks and loads the image state 0 draws.
                if (stateTimer >= 30) {
                    screenState = 0;
                    unloadScreenImages((byte) 1);
                    loadScreenImages((byte) 0);
                    stateTimer = 0;
                }
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setFont(boldFont);
                boldFont.stringWidth("Activate Sound?");
                boldFont.getHeight();
                g.setColor(2447729);
                drawText(g, "Do You Want", 88, 155, (byte) 0);
                drawText(g, "to Play Sound?", 78, 177, (byte) 0);
                drawText(g, "YES", 3, 307, (byte) 0);
                drawText(g, "NO", 222, 307, (byte) 0);
                g.setColor(255, 255, 255);
                // The chosen answer is drawn again with the second strip over the first one.
                if (soundChoice == 1)
                    drawText(g, "YES", 3, 307, (byte) 1);
                if (soundChoice == 0)
                    drawText(g, "NO", 222, 307, (byte) 1);
                // About ten ticks after a choice, the transition into the splash state starts and
                // the state-4 fonts are loaded.
                if (stateTimer >= 10) {
                    screenState = 14;
                    nextScreen = 4;
                    loadScreenImages((byte) 4);
                }
                break;

            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (!GameMidlet.canSave) selectionOffset = 1;
                else selectionOffset = 0;
                // Once the menu is opening and the bands have met in the middle, the finished menu
                // is drawn under the bands, so it shows as they pull back. The two copies of the
                // list are (menuCounts[0] - 1 + selectionOffset) * 28 pixels apart, as in
                // drawMenu.
                if (menuActive && scrollRect.height >= (320 - splashImage.getHeight()) + 2 && menuSlideDone) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(7, 0, 52);
                    g.fillRect(0, 160 - menuBackground.getHeight() / 2, 240, menuBackground.getHeight());
                    g.drawImage(menuBackground, 120 - menuBackground.getWidth() / 2, 160 - menuBackground.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(earthImage, 120 - earthImage.getWidth() / 2, 160 + menuBackground.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(leftHandImage, 0, 160 - leftHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(rightHandImage, 240 - rightHandImage.getWidth(), 160 - rightHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    int highlightRow;
                    int itemY = highlightRow = 160 - (menuBackground.getHeight() / 2 - 13) + (2 + selectionOffset) * 28;
                    int labelOffset = itemY - (menuCounts[0] - 1 + selectionOffset) * 28;
                    for (int i = 1 - selectionOffset; i < menuCounts[0]; i++) {
                        int label1Y = (highlightRow + ((28 * 320) / 320) * i) - 20 - 9;
                        int label2Y = (labelOffset + ((28 * 320) / 320) * i) - 20 - 9;
                        if (i == menuSelection[0]) drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, label1Y, (byte) 1);
                        else drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, label1Y, (byte) 0);
                        if (i == menuSelection[0]) drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, label2Y, (byte) 1);
                        else drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, label2Y, (byte) 0);
                    }
                    g.setColor(0);
                }
                // Black bands splashMidRect.height tall cover the image from the top and bottom
                // until the opening animation shrinks them.
                g.fillRect(splashMidRect.x, splashMidRect.y, splashMidRect.width, splashMidRect.height);
                g.fillRect(splashMidRect.x, 320 - splashMidRect.height, splashMidRect.width, splashMidRect.height);
                // Opening sequence driven by scrollVelocity, which grows by one each frame and is
                // reset to 0 at each phase end. The white line slides in by 4 * velocity, then the
                // bands shrink by velocity, then scrollRect shrinks by 2 * velocity + 3. Once
                // scrollRect is gone and velocity passes 20, the splash is done.
                if (!splashDone) {
                    if (splashTopRect.y <= splashImage.getHeight() / 2) {
                        g.setColor(16777215);
                        g.fillRect(0, splashTopRect.y, 240, splashTopRect.height);
                        g.fillRect(0, 320 - splashTopRect.y, 240, splashTopRect.height);
                    }
                    if (splashMidRect.height > 0 || scrollRect.height == 0) {
                        if (scrollRect.height == 0 && scrollVelocity > 20) {
                            splashDone = true;
                            scrollVelocity = 0;
                        }
                    } else {
                        scrollRect.y += scrollVelocity + 2;
                        scrollRect.height -= (scrollVelocity << 1) + 3;
                        if (scrollRect.height < 0) {
                            scrollRect.height = 0;
                            scrollVelocity = 0;
                        }
                    }
                    if (splashTopRect.x == 0 && splashMidRect.height != 0) {
                        splashMidRect.height -= scrollVelocity;
                        splashTopRect.y -= scrollVelocity;
                        if (splashMidRect.height < 0) {
                            splashMidRect.height = 0;
                            scrollVelocity = 0;
                        }
                        if (splashTopRect.y + splashTopRect.height < 0)
                            splashTopRect.y = -1 * splashTopRect.height;
                    }
                    if (splashTopRect.x != 0) {
                        splashTopRect.x += scrollVelocity << 2;
                        if (splashTopRect.x > 0) {
                            splashTopRect.x = 0;
                            scrollVelocity = 0;
                        }
                    }
                } else if (splashDone) {
                    // After the opening, "Press 5 to continue" shows on every other frame until a
                    // select key sets menuActive.
                    splashTimer++;
                    if (!menuActive) {
                        g.setColor(0);
                        g.fillRect(55, 247, 132, 10);
                        if (splashTimer % 2 == 0)
                            drawText(g, "Press 5 to continue", 57, 247, (byte) 2);
                    }
                }
                // Closing sequence: scrollRect grows by 16 a frame. When it fills the lower area
                // its top is held at 114, and the bands close by 14 a frame to 160, then reopen to
                // the edge of the menu band. When both settle, the menu is reset and state 5 takes
                // over.
                if (menuActive) {
                    splashBottomRect.height = 0;
                    scrollRect.y -= 8;
                    scrollRect.height += 16;
                    if (scrollRect.height >= (320 - splashImage.getHeight()) + 2) {
                        if (scrollRect.y < 114) {
                            scrollRect.y = 114;
                            scrollRect.height = 320 - scrollRect.y;
                        }
                        g.setColor(16777215);
                        g.fillRect(splashTopRect.x, splashMidRect.height, splashTopRect.width, splashTopRect.height + 1);
                        g.fillRect(splashTopRect.x, 320 - splashMidRect.height, splashTopRect.width, splashTopRect.height + 1);
                        if (!menuSlideDone) splashMidRect.height += 14;
                        if (splashMidRect.height > 160) {
                            splashMidRect.height = 160;
                            menuSlideDone = true;
                        }
                        if (menuSlideDone) splashMidRect.height -= 14;
                        if (menuSlideDone && splashMidRect.height <= 160 - menuBackground.getHeight() / 2)
                            splashMidRect.height = 160 - menuBackground.getHeight() / 2;
                        if (scrollRect.y == 114 && splashMidRect.height == 160 - menuBackground.getHeight() / 2) {
                            resetMenu();
                            screenState = 5;
                            menuActive = false;
                        }
                    }
                }
                // scrollVelocity grows on every state-4 frame, even while idle, and each phase
                // uses it to speed up.
                scrollVelocity++;
                break;
        }
    }

    /**
     * Places the cursor rectangles and recomputes selectionOffset from GameMidlet.canSave.
     * cursorTrailRect must already exist, and the state-4 select key creates it before this is
     * first reached.
     */
    public final void resetMenu() {
        cursorRect.set(178, 0, 4, 8);
        cursorTrailRect.set(cursorRect.x, cursorRect.y - 1, 54, cursorRect.height + 2);
        if (!GameMidlet.canSave) selectionOffset = 1;
        else selectionOffset = 0;
    }

    /**
     * Draws the main menu. On the carousel, a pending scroll moves menuScrollOffset 4 pixels per
     * frame and changes the selection when it lands on a multiple of 28, and two copies of the
     * list are drawn so items wrap around. Inside a submenu it draws a text page, the score list
     * or the exit confirmation instead.
     */
    private void drawMenu(Graphics g) {
        cutsceneIndex = 0;
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(boldFont);
        drawBackground(g);
        g.drawImage(earthImage, 120 - earthImage.getWidth() / 2, 160 + menuBackground.getHeight() / 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(leftHandImage, 0, 160 - leftHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(rightHandImage, 240 - rightHandImage.getWidth(), 160 - rightHandImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        if (!inSubmenu) {
            // A position saved by hideNotify is restored here once, then the flag is cleared.
            if (hasSavedMenu) {
                menuScrollOffset = savedScrollOffset;
                menuSelection[0] = savedMenuSelection;
                hasSavedMenu = false;
            }
            // Example: with selectionOffset 1, offset 0 and a band 200 high, menuBaseY = 160 -
            // (100 - 13) + 0 + 3 * 28 = 157.
            menuBaseY = 160 - (menuBackground.getHeight() / 2 - 13) + menuScrollOffset + (2 + selectionOffset) * 28;
            // scrollDirection puts the second copy above the first when scrolling back with the
            // list low, and below it when scrolling forward with the list high. y 126 is the
            // dividing line.
            if (scrollBackward && menuBaseY > 126)
                scrollDirection = -1;
            if (scrollForward && menuBaseY <= 126)
                scrollDirection = 1;
            // Wrap limits of menuScrollOffset. Reaching -(7 + selectionOffset) * 28 resets it to
            // 0, and reaching (5 + selectionOffset) * 28 sets it to -56, so the offset stays
            // bounded while the two copies make the list look endless.
            if (menuScrollOffset == -((7 + selectionOffset) * 28)) {
                scrollDirection = -1;
                menuScrollOffset = 0;
            }
            if (menuScrollOffset >= (5 + selectionOffset) * 28) {
                scrollDirection = -1;
                menuScrollOffset = -(2 * 28);
            }
            int movement = 0;
            // movement is the y of the second copy, one full list length away. With item 0 shown
            // (selectionOffset 1) that is 8 * 28 = 224 pixels, otherwise 7 * 28 = 196.
            if (selectionOffset == 1)
                movement = menuBaseY + scrollDirection * 28 * menuCounts[0];
            else
                movement = menuBaseY + scrollDirection * 28 * (menuCounts[0] - 1);
            // Example: a forward press from offset 0 takes the offset to -4, -8 and so on. At -28
            // the selection advances one item, wrapping from the last item to the first shown one,
            // and both scroll flags clear.
            if (scrollBackward)
                menuScrollOffset += 4;
            else if (scrollForward)
                menuScrollOffset -= 4;
            if (scrollBackward && menuScrollOffset % 28 == 0)
                if (menuSelection[0] > (byte) (1 - selectionOffset))
                    menuSelection[0]--;
                else
                    menuSelection[0] = (byte) (menuCounts[0] - 1);
            if (scrollForward && menuScrollOffset % 28 == 0)
                if (menuSelection[0] < (byte) (menuCounts[0] - 1))
                    menuSelection[0]++;
                else
                    menuSelection[0] = (byte) (1 - selectionOffset);
            if (menuScrollOffset % 28 == 0)
                scrollBackward = false;
            if (menuScrollOffset % 28 == 0)
                scrollForward = false;
            // Each shown item is drawn twice, once in each copy of the list, with strip 1 for the
            // selected item and strip 0 for the rest.
            for (int i = 1 - selectionOffset; i < menuCounts[0]; i++) {
                labelY1 = (menuBaseY + ((28 * 320) / 320) * i) - 20 - 9;
                labelY2 = (movement + ((28 * 320) / 320) * i) - 20 - 9;
                if (i == menuSelection[0])
                    g.setColor(255, 0, 0);
                else
                    g.setColor(255, 255, 255);
                if (!menuActive) {
                    g.setClip(0, 0, 240, 320);
                    if (i == menuSelection[0])
                        drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, labelY1, (byte) 1);
                    else
                        drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, labelY1, (byte) 0);
                    if (i == menuSelection[0])
                        drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, labelY2, (byte) 1);
                    else
                        drawText(g, menuItems[i], 120 - plainFont.stringWidth(menuItems[i]) / 2, labelY2, (byte) 0);
                    // Sound icon beside the resting row of item 2: three bar outlines, with the
                    // first soundLevel of them filled. The outlines change colour while item 2 is
                    // selected.
                    int iconY = (menuBaseY + ((28 * 320) / 320 << 1)) - 20 - 4;
                    if (menuSelection[0] == 2)
                        g.setColor(255, 255, 255);
                    else
                        g.setColor(2447729);
                    g.drawRect(138, iconY - 1 - 1, 4, 6);
                    g.drawRect(144, iconY - 1 - 2, 4, 7);
                    g.drawRect(150, iconY - 1 - 3, 4, 8);
                    if (soundLevel > 0) {
                        g.setColor(0xff0000);
                        if (soundLevel == 1) {
                            g.fillRect(139, iconY - 1, 3, 5);
                        } else if (soundLevel == 2) {
                            g.fillRect(139, iconY - 1, 3, 5);
                            g.fillRect(145, iconY - 1 - 1, 3, 6);
                        } else if (soundLevel == 3) {
                            g.fillRect(139, iconY - 1, 3, 5);
                            g.fillRect(145, iconY - 1 - 1, 3, 6);
                            g.fillRect(151, iconY - 1 - 2, 3, 7);
                        }
                    }
                    // Black fills above and below the background band cover what lies outside it,
                    // and the soft-key labels are drawn on top.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 160 + menuBackground.getHeight() / 2, 240, 160 - menuBackground.getHeight() / 2);
                    g.fillRect(0, 0, 240, 160 - menuBackground.getHeight() / 2);
                    g.setColor(37, 89, 113);
                    drawText(g, "Select", 3, 307, (byte) 1);
                    drawText(g, "Exit", 213, 307, (byte) 1);
                    // Marks the carousel as showing. keyPressed reads this before acting on key -7
                    // or on a select while item 7 is chosen.
                    menuReady = true;
                }
                // When item 1 was chosen, the menu clears the screen and hands over to level
                // select with the first level highlighted.
                if (menuActive) {
                    if (splashMidRect.height != 0 || scrollRect.height != 0) {
                        splashMidRect.y++;
                        scrollRect.y--;
                    }
                    splashMidRect.height = 0;
                    scrollRect.height = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    screenState = 7;
                    levelSelection = 0;
                }
                // Moves the cursor rectangle one pixel per pass until the trail passes x = 180
                // plus its width, then collapses both rectangles to zero height.
                if (blinkTimer > 0) {
                    if (cursorTrailRect.x < 180 + cursorTrailRect.width) {
                        cursorRect.x++;
                    } else {
                        cursorRect.height = 0;
                        cursorTrailRect.height = 0;
                    }
                    cursorTrailRect.x = cursorRect.x;
                    blinkTimer = 0;
                }
                blinkTimer++;
            }
        }
        // Submenu pages: the loop covers items 2 to menuCounts[0] - 2, redrawing the background.
        // For item 3, 5 or 6 it also draws the laid-out text box 10 pixels below the top of the
        // band.
        if (inSubmenu) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            for (int menuX = 2; menuX < menuCounts[0] - 1; menuX++) {
                if (menuX == menuSelection[0]) g.setColor(0xff0000);
                else g.setColor(0xffffff);
                if (menuSelection[0] != 4)
                    drawText(g, menuItems[menuX], 5, 160 - menuBackground.getHeight() / 2 + 2, (byte) 5);
                drawBackground(g);
                drawText(g, "MENU", 212, 310, (byte) 4);
                menuItems[menuX].length();
                if (hasSavedMenu) menuSelection[0] = savedMenuSelection;
                if (menuSelection[0] == 6) {
                    g.setClip(0, 0, 240, 320);
                    drawTextBox(g, 0, 160 - menuBackground.getHeight() / 2 + 10, 4, 4, 8360634);
                }
                if (menuSelection[0] == 5) {
                    g.setClip(0, 0, 240, 320);
                    drawTextBox(g, 0, 160 - menuBackground.getHeight() / 2 + 10, 4, 4, 8360634);
                }
                if (menuSelection[0] == 3)
                    drawTextBox(g, 0, 160 - menuBackground.getHeight() / 2 + 10, 4, 4, 8360634);
            }

            // Scores are listed only when the first stored score is not zero. Up to five rows are
            // drawn 20 pixels apart, each name at the left and its score at x 211, and rows with a
            // null name are left out.
            if (showScores) {
                Graphics gr = g;
                GameScreenCanvas gs = this;
                int startY = 0;
                if (gs.midlet.store.scores[0] != 0) {
                    for (int scoreIdx = 0; scoreIdx < 5; scoreIdx++)
                        if (gs.midlet.store.names[scoreIdx] != null) {
                            gs.drawText(gr, gs.midlet.store.names[scoreIdx], 5, (160 - gs.menuBackground.getHeight() / 2) + scoreIdx * 20, (byte) 2);
                            gs.drawText(gr, "" + gs.midlet.store.scores[scoreIdx], 211, (160 - gs.menuBackground.getHeight() / 2) + scoreIdx * 20, (byte) 2);
                        }
                }
            }
            // Item 7 inside a submenu is the exit confirmation. The select key ends the midlet and
            // key -7 returns to the carousel.
            if (menuSelection[0] == 7) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawText(g, "DO YOU REALLY WANT", 58, 245, (byte) 1);
                drawText(g, "TO EXIT ?", 90, 260, (byte) 1);
                drawText(g, "YES", 2, 307, (byte) 1);
                drawText(g, "NO", 225, 307, (byte) 1);
            }
        }
    }

    /**
     * Routes a key by screenState. Every key is recorded in lastKeyCode first, because the run
     * loop reads it for the sound prompt countdown.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        System.out.println("screenType  " + screenState);
        if (inputEnabled) {
            switch (screenState) {
                case 2: {
                    // On the sound prompt, key -7 turns music off and -6 turns it on and starts
                    // track 0. Either key also starts the ten-tick countdown in run.
                    switch (keyCode) {
                        case -7:
                            MusicPlayer.enabled = false;
                            soundChoice = 0;
                            soundLevel = 0;
                            break;
                        case -6:
                            MusicPlayer.enabled = true;
                            soundPlayer.playTrack(0);
                            soundPlayer.resume((byte) 0);
                            soundChoice = 1;
                            break;
                    }
                    break;
                }
                case 4:
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // A select key on the splash counts only after the opening has
                            // finished. It loads the menu labels and art, starts the closing
                            // animation and preselects the first shown item.
                            if (splashDone) {
                                menuActive = true;
                                loadMenuText("menu.txt");
                                menuPage = 0;
                                menuItems = menuTextTable[0];
                                loadScreenImages((byte) 5);
                                splashTopRect.set(0, 60, 240, 1);
                                if (GameMidlet.canSave) menuSelection[0] = 1;
                                else menuSelection[0] = 0;
                                cursorTrailRect = new Bounds(0, 0, 0, 0);
                            }
                            break;
                    }
                    break;
                case 5:
                    switch (keyCode) {
                        // Key -7 on the carousel opens the exit confirmation and remembers the
                        // current item. Inside a submenu it closes the page, and restores the
                        // remembered item if the confirmation was the page open.
                        case -7:
                            if (menuReady) {
                                savedMenuItem = menuSelection[0];
                                menuSelection[0] = 7;
                                inSubmenu = !inSubmenu;
                                menuReady = false;
                            } else if (!menuReady) {
                                if (menuSelection[0] != 7) {
                                    inSubmenu = !inSubmenu;
                                } else if (menuSelection[0] == 7 && inSubmenu) {
                                    if (!menuReady) menuSelection[0] = savedMenuItem;
                                    inSubmenu = !inSubmenu;
                                }
                            }
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Select on the carousel opens items 3 to 6 as pages, with
                            // handleMenuAction laying out the text for 3, 5 and 6. Item 1 goes to
                            // level select through drawMenu, and item 0 starts a new game through
                            // the transition or resumes the interrupted one.
                            if (inSubmenu && menuSelection[0] == 4)
                                showScores = true;
                            if (!inSubmenu) {
                                if (menuSelection[0] != 7 && menuSelection[0] != 2)
                                    menuReady = false;
                                if (menuSelection[0] == 3 || menuSelection[0] == 4 || menuSelection[0] == 5 || menuSelection[0] == 6) {
                                    inSubmenu = true;
                                    if (menuSelection[0] != 4)
                                        handleMenuAction(0, menuSelection[0]);
                                    if (menuSelection[0] == 4) showScores = true;
                                    else showScores = false;
                                } else {
                                    if (menuSelection[0] == 1)
                                        menuActive = true;
                                    if (menuSelection[0] == 0) {
                                        if (MusicPlayer.enabled)
                                            soundPlayer.resume((byte) 0);
                                        if (!resumeFromPause) {
                                            fadeStep = 0;
                                            screenState = 14;
                                            nextScreen = 9;
                                        } else {
                                            screenState = 9;
                                        }
                                    }
                                }
                            }
                            // For item 7, the select key opens the confirmation when pressed on
                            // the carousel and ends the midlet when pressed on the confirmation.
                            if (menuSelection[0] == 7)
                                if (menuReady) {
                                    savedMenuItem = menuSelection[0];
                                    menuSelection[0] = 7;
                                    inSubmenu = !inSubmenu;
                                    menuReady = false;
                                } else {
                                    midlet.destroyApp(false);
                                    midlet.notifyDestroyed();
                                }
                            break;
                        case -4:
                        case KEY_NUM6:
                            // Right on item 2 turns music on and raises soundLevel up to 3. Left
                            // lowers it, and at 1 or below it sets the level to 0 and stops the
                            // music.
                            if (!inSubmenu && menuSelection[0] == 2) {
                                if (!MusicPlayer.enabled)
                                    MusicPlayer.enabled = true;
                                if (soundLevel < 3) {
                                    soundLevel++;
                                    soundPlayer.reset(0);
                                }
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            if (!inSubmenu && menuSelection[0] == 2) {
                                if (soundLevel <= 1) {
                                    soundLevel = 0;
                                    MusicPlayer.enabled = false;
                                    soundPlayer.stop();
                                    break;
                                }
                                soundLevel--;
                                soundPlayer.reset(0);
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Down inside a text page advances the window one line unless lastPage
                            // is set. Here lastPage is recomputed against size - 2.
                            if (inSubmenu) {
                                if ((menuSelection[0] == 2 || menuSelection[0] == 3 || menuSelection[0] == 4 || menuSelection[0] == 5 || menuSelection[0] == 6) && menuSelection[0] == 4)
                                    showScores = true;
                                if (menuSelection[0] == 3 || menuSelection[0] == 5 || menuSelection[0] == 6) {
                                    if (!lastPage && pageNumber + 1 < lineRanges.size())
                                        pageNumber++;
                                    else if (lastPage)
                                        break;
                                    if (usePageMultiplier) firstLineIndex = (pageNumber - 1) * linesPerPage;
                                    else firstLineIndex = pageNumber - 1;
                                    if (firstLineIndex + linesPerPage > lineRanges.size()-2) lastPage = true;
                                    else lastPage = false;
                                }
                            }
                            if (!inSubmenu) {
                                if (helpRequested) {
                                    if (helpPage == 0)
                                        helpPage = 1;
                                    else
                                        helpPage = 0;
                                    break;
                                }
                                // On the carousel, down only starts a scroll, and drawMenu
                                // finishes it over the next frames. Presses during a scroll are
                                // absorbed.
                                if (!scrollForward)
                                    scrollForward = true;
                            }
                            break;
                        case -1:
                        case KEY_NUM2:
                            // Up inside a text page moves the window back one line while
                            // pageNumber is above 1, and clears lastPage.
                            if (inSubmenu && (menuSelection[0] == 2 || menuSelection[0] == 3 || menuSelection[0] == 4 || menuSelection[0] == 5 || menuSelection[0] == 6) && (menuSelection[0] == 3 || menuSelection[0] == 5 || menuSelection[0] == 6)) {
                                if (pageNumber > 1) {
                                    pageNumber--;
                                    lastPage = false;
                                    if (usePageMultiplier)
                                        firstLineIndex = (pageNumber - 1) * linesPerPage;
                                    else
                                        firstLineIndex = pageNumber - 1;
                                }
                            }
                            if (!inSubmenu) {
                                if (helpRequested) {
                                    if (helpPage == 0)
                                        helpPage = 1;
                                    else
                                        helpPage = 0;
                                    break;
                                }
                                if (!scrollBackward)
                                    scrollBackward = true;
                            }
                            break;
                    }
                    break;
                case 6:
                    switch (keyCode) {
                        case -7:
                            // Back from a cutscene: from cutscenes 2 and 1 the previous one is
                            // laid out again, and from the first one level select returns with
                            // cutsceneIndex reset to 0.
                            cutsceneIndex--;
                            if (cutsceneIndex == 1 || cutsceneIndex == 0)
                                loadScreenImages((byte) 6);
                            if (cutsceneIndex == -1) {
                                loadScreenImages((byte) 5);
                                screenState = 7;
                                menuActive = false;
                                cutsceneIndex = 0;
                            }
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Forward lays out the next cutscene while there is one.
                            cutsceneIndex++;
                            if (cutsceneIndex == 1 || cutsceneIndex == 2)
                                loadScreenImages((byte) 6);
                            // After the third cutscene the game starts through the transition. The
                            // start values come from row 0 of playerStartTable, so jumpHeight = 65 + 5
                            // * 2 = 75.
                            if (cutsceneIndex == 3) {
                                fadeStep = 0;
                                screenState = 14;
                                unloadScreenImages((byte) 6);
                                nextScreen = 9;
                                menuActive = false;
                                GameMidlet.bonus = playerStartTable[0][0];
                                GameMidlet.defense = playerStartTable[0][1];
                                GameMidlet.jumpHeight = 65 + 5 * playerStartTable[0][3];
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            // Paging keys in a cutscene follow the same one-line window rules as
                            // the menu text pages.
                            if (!lastPage && pageNumber + 1 < lineRanges.size())
                                pageNumber++;
                            else if (lastPage)
                                break;
                            if (usePageMultiplier) firstLineIndex = (pageNumber - 1) * linesPerPage;
                            else firstLineIndex = pageNumber - 1;
                            if (firstLineIndex + linesPerPage > lineRanges.size() - 2) lastPage = true;
                            else lastPage = false;
                            break;
                        case -1:
                        case KEY_NUM2:
                            if (pageNumber > 1) {
                                pageNumber--;
                                lastPage = false;
                                if (usePageMultiplier)
                                    firstLineIndex = (pageNumber - 1) * linesPerPage;
                                else
                                    firstLineIndex = pageNumber - 1;
                            }
                            break;
                    }
                    break;
                case 7:
                    switch (keyCode) {
                        // Back from level select reloads the menu art and returns to the carousel.
                        case -7:
                            menuActive = false;
                            loadScreenImages((byte) 5);
                            screenState = 5;
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            // Choosing a level records it in GameMidlet.gameLevel and lays out a
                            // cutscene for cutsceneIndex. That index was reset by drawMenu or by
                            // backing out of the first cutscene.
                            menuActive = false;
                            loadScreenImages((byte) 6);
                            screenState = 6;
                            GameMidlet.gameLevel = levelSelection;
                            break;
                        case -2:
                        case KEY_NUM8:
                            // The level choice wraps between 0 and unlockedLevel.
                            if (levelSelection < GameMidlet.unlockedLevel) {
                                levelSelection++;
                                break;
                            }
                            levelSelection = 0;
                            break;
                        case -1:
                        case KEY_NUM2:
                            // Up wraps from the first level to the highest unlocked one.
                            if (levelSelection > 0) {
                                levelSelection--;
                                break;
                            }
                            levelSelection = GameMidlet.unlockedLevel;
                            break;
                    }
                    break;
                case 9: {
                    System.out.println("i m here he he he");
                    if (gameWorld != null) {
                        System.out.println("i m here 1111111111");
                        // While fire is held, the key goes to onKeyTap. The second check is
                        // separate, so if onKeyTap clears fireHeld the same key also reaches
                        // onKeyPress.
                        if (gameWorld.fireHeld) {
                            System.out.println("i m here 22222");
                            gameWorld.onKeyTap(keyCode);
                        }
                        if (!gameWorld.fireHeld) {
                            System.out.println("i m here 33333");
                            gameWorld.onKeyPress(keyCode);
                        }
                    }
                    break;
                }
                case 10:
                    // Score entry passes raw key codes to the TextScreen.
                    if (scoreScreen != null)
                        scoreScreen.handleCommand(keyCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Carries out a main-menu item for action type 0. Items 3, 5 and 6 lay out a text file sized
     * to the background band less 12 pixels, item 4 points the score arrays at the store, item 1
     * shows the name form and item 7 sets helpRequested.
     */
    private void handleMenuAction(int actionType, byte itemId) {
        if (itemId != 4) showScores = false;
        switch (actionType) {
            case 0:
                switch (itemId) {
                    case 0:
                        break;

                    case 1:
                        midlet.display.setCurrent(nameForm);
                        repaint();
                        break;

                    case 2:
                        break;

                    case 3:
                        layoutText("instructions.txt", boldFont, 240, menuBackground.getHeight() - 12, 5, "", false);
                        break;

                    case 4:
                        showScores = true;
                        highScoreNames = midlet.store.names;
                        highScores = midlet.store.scores;
                        break;

                    case 5:
                        layoutText("credits.txt", boldFont, 240, menuBackground.getHeight() - 12, 5, "", false);
                        break;

                    case 6:
                        layoutText("about.txt", boldFont, 240, menuBackground.getHeight() - 12, 5, "", false);
                        break;

                    case 7:
                        helpRequested = true;
                        break;
                }
                break;
        }
    }

    /**
     * From level index 3 on, releasing any key ends a held fire. gameWorld has to exist whenever
     * state 9 is current, since it is read without a null check.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 9 && GameMidlet.gameLevel >= 3 &&
                gameWorld.fireHeld == true)
            gameWorld.fireHeld = false;
    }

    /**
     * From level index 3 on, repeats while fire is held are fed back through keyPressed, so they
     * reach onKeyTap just like fresh presses.
     */
    public final void keyRepeated(int keyCode) {
        if (screenState == 9 && GameMidlet.gameLevel >= 3 &&
                this.gameWorld.fireHeld == true)
            this.keyPressed(keyCode);
    }

    // Loads the first image of a packed .msr resource; font images get their palette recoloured.
    public final void loadFontImage(String baseName, int bundleIndex, int variant) {
        loadedImage = null;
        resourcePath = baseName + ".msr";
        try {
            resourceStream = getClass().getResourceAsStream(resourcePath);
            // The header is a little-endian count n followed by n + 1 offsets. Only the first two
            // offsets are used, and their difference is the image size.
            int offsetCount = readInt() + 1;
            resourceOffsets = new int[offsetCount];
            for (int o = 0; o < offsetCount; o++)
                resourceOffsets[o] = readInt();
        } catch (Exception _ex) {
        }

        // Because resourceCursor is set equal to offsets[0], the skip logic below reads the image
        // straight after the offset table.
        resourceCursor = resourceOffsets[0];
        // Font strips get their white palette entry swapped to a colour chosen by variant.
        // initCrcTable clears earlier swaps, so it has to come before addPaletteEntry. Variants 10
        // and above also set fontColor for drawTextBox, and variant 6 takes its colour from
        // GameMidlet.gameLevel.
        if (baseName.equals("/Images/font")) {
            switch (variant) {
                default:
                    break;

                case 0:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 10736104);
                    break;

                case 1:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 165319);
                    break;

                case 2:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 5066319);
                    break;

                case 3:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 165319);
                    break;

                case 4:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 10736104);
                    break;

                case 5:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 7960953);
                    break;

                case 6:
                    initCrcTable(false);
                    int levelColor = 0;
                    switch (GameMidlet.gameLevel) {
                        case 0:
                            levelColor = 13413;
                            break;

                        case 1:
                            levelColor = 3080;
                            break;

                        case 2:
                            levelColor = 16638176;
                            break;

                        case 3:
                            levelColor = 9432063;
                            break;
                    }

                    addPaletteEntry(16777215, levelColor);
                    break;

                case 7:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 10736104);
                    break;

                case 8:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 165319);
                    break;

                case 9:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 4501700);
                    break;

                case 10:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 15920620);
                    fontColor = 15920620;
                    break;

                case 11:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 15330255);
                    fontColor = 15330255;
                    break;

                case 12:
                case 15:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 16777215);
                    fontColor = 16777215;
                    break;

                case 13:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 14652936);
                    fontColor = 15330255;
                    break;

                case 14:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 13541512);
                    fontColor = 13541512;
                    break;

                case 16:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 15385756);
                    fontColor = 15385756;
                    break;

                case 17:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 0);
                    fontColor = 0;
                    break;

                case 18:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 12959657);
                    fontColor = 12959657;
                    break;

                case 19:
                    initCrcTable(false);
                    addPaletteEntry(16777215, 10332013);
                    fontColor = 10332013;
                    break;
            }
        }
        // The buffer holds exactly entry 0, the bytes from offsets[0] to offsets[1].
        byte buffer[] = new byte[resourceOffsets[1] - resourceOffsets[0]];
        int bufferIndex = 0;
        try {
            // If the wanted offset lies ahead, the stream skips to it. If it lies behind, the
            // stream is reopened and skipped from the start.
            if (resourceCursor <= resourceOffsets[bufferIndex]) {
                if (resourceCursor < resourceOffsets[bufferIndex]) {
                    int bytesToSkip = resourceOffsets[bufferIndex] - resourceCursor;
                    skipBytes(bytesToSkip);
                }
            } else {
                resourceStream.close();
                resourceStream = getClass().getResourceAsStream(resourcePath);
                int bytesToSkip2 = resourceOffsets[bufferIndex];
                skipBytes(bytesToSkip2);
            }
            resourceStream.read(buffer);
            resourceCursor = resourceOffsets[bufferIndex + 1];
        } catch (Exception _ex) {
        }
        byte imgBytes[] = buffer;
        // The PNG is patched only when swaps were queued or grayscale was asked for; other files
        // decode as stored.
        if (paletteCount > 0 || grayscaleMode)
            patchPngPalette(imgBytes);
        loadedImage = Image.createImage(imgBytes, 0, imgBytes.length);
        System.gc();
        // Swap state and the offset table are cleared after each image, so every call starts
        // fresh.
        clearPalette();
        resourceOffsets = null;
        try {
            resourceStream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * Queues one swap into toRgb, with white (0xffffff) as the colour replaced. There is room for
     * 30 swaps per image.
     */
    private void addPaletteEntry(int fromRgb, int toRgb) {
        if (paletteFrom == null) {
            paletteFrom = new int[30];
            paletteTo = new int[30];
        }
        paletteFrom[paletteCount] = 0xffffff;
        paletteTo[paletteCount++] = toRgb;
    }

    /**
     * Clears pending swaps and builds the 256-entry table for the CRC-32 that PNG chunks use, with
     * reflected polynomial 0xEDB88320.
     */
    private void initCrcTable(boolean invert) {
        grayscaleMode = false;
        clearPalette();
        crcTable = new int[256];
        for (int tableIdx = 0; tableIdx < 256; tableIdx++) {
            int crc = tableIdx;
            for (int bitIdx = 0; bitIdx < 8; bitIdx++)
                if ((crc & 1) == 1)
                    crc = 0xedb88320 ^ crc >>> 1;
                else
                    crc >>>= 1;
            crcTable[tableIdx] = crc;
        }
    }

    /**
     * Drops the swaps, the CRC table and grayscale mode.
     */
    private void clearPalette() {
        paletteFrom = null;
        paletteTo = null;
        paletteCount = 0;
        crcTable = null;
        grayscaleMode = false;
    }

    // Swaps colours in the PNG's PLTE chunk and rewrites the chunk CRC.
    private void patchPngPalette(byte data[]) {
        String chunkType = "PLTE";
        byte imgBytes[] = data;
        byte typeBytes[] = chunkType.getBytes();
        int chunkPos = 0;
        // Scans for the first occurrence of the bytes "PLTE", leaving chunkPos on the 'P' of the
        // chunk type.
        group2: {
            do {
                if (chunkPos >= imgBytes.length) {
                    chunkPos = -1;
                    break group2;
                }
                int typeIdx = 0;
                do {
                    if (imgBytes[chunkPos + typeIdx] != typeBytes[typeIdx])
                        break;
                    if (++typeIdx == typeBytes.length) {
                        break group2;
                    }
                } while (true);
                chunkPos++;
            } while (true);
        }
        int chunkIndex = chunkPos;
        int dataStart = chunkPos;
        // The four bytes before the type hold the chunk length in bytes. At three bytes per
        // colour, that length divided by 3 gives the number of entries.
        int paletteColors = Follower.readInt(data, chunkIndex - 4) / 3;
        chunkIndex += 4;
        int i = 0;
        do {
            if (i >= paletteColors)
                break;
            int replaced = 0;
            // The value read at each entry, shifted right by 8, is compared with the swap source
            // colours.
            int rgb = Follower.readInt(data, chunkIndex) >>> 8;
            int swapIdx = 0;
            do {
                if (swapIdx >= paletteCount)
                    break;
                // The first matching swap wins and writes the new colour into the entry as red,
                // green and blue bytes.
                if (rgb == paletteFrom[swapIdx]) {
                    data[chunkIndex] = (byte) (paletteTo[swapIdx] >>> 16);
                    data[chunkIndex + 1] = (byte) (paletteTo[swapIdx] >>> 8);
                    data[chunkIndex + 2] = (byte) paletteTo[swapIdx];
                    replaced = 1;
                    break;
                }
                swapIdx++;
            } while (true);
            // In grayscale mode, unmatched entries become the mean of their three channels: 30,
            // 60, 90 gives 60.
            if (replaced == 0 && grayscaleMode) {
                int gray = ((rgb >>> 16 & 0xff) + (rgb >>> 8 & 0xff) + (rgb & 0xff)) / 3;
                data[chunkIndex] = (byte) gray;
                data[chunkIndex + 1] = (byte) gray;
                data[chunkIndex + 2] = (byte) gray;
            }
            i++;
            chunkIndex += 3;
        } while (true);
        // PNG's CRC covers the chunk type and data, 4 + 3n bytes, and is stored big-endian right
        // after the data. Example: 2 colours means 10 bytes are checked and the CRC goes at
        // dataStart + 10.
        int crcLen = paletteColors * 3 + 4;
        int crc = -1;
        for (int index = 0; index < crcLen; index++)
            crc = crc >>> 8 ^ crcTable[(crc ^ data[index + dataStart]) & 0xff];
        int finalCrc = crc ^ 0xffffffff;
        int crcPos = dataStart + paletteColors * 3 + 4;
        byte modifyData[] = data;
        data[crcPos + 3] = (byte) finalCrc;
        modifyData[crcPos + 2] = (byte) (finalCrc >> 8);
        modifyData[crcPos + 1] = (byte) (finalCrc >> 16);
        modifyData[crcPos] = (byte) (finalCrc >>> 24);
    }

    /**
     * Reads four bytes as a little-endian int: 0x10, 0x02, 0, 0 gives 16 + 2 * 256 = 528.
     */
    private int readInt() throws IOException {
        byte bytes[] = new byte[4];
        resourceStream.read(bytes);
        return (bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8) + ((bytes[2] & 0xff) << 16) + ((bytes[3] & 0xff) << 24);
    }

    /**
     * Advances the resource stream by reading and discarding up to 1000 bytes at a time. A read
     * error ends the skip quietly.
     */
    private void skipBytes(int count) {
        byte buffer[] = new byte[1000];
        try {
            do {
                if (count <= 0) break;
                int maxToRead = count > 1000 ? 1000 : count;
                resourceStream.read(buffer, 0, maxToRead);
                count -= maxToRead;
            } while (true);
        } catch (Exception _ex) {
        }
    }

    /**
     * Picks a font strip from the current state and the strip index. An index a state has no strip
     * for draws nothing, and state 10 mixes selectFontImages with the game's own strips.
     */
    public final void drawText(Graphics g, String str, int x, int y, byte fontIdx) {
        if (screenState  == 2) {
            if (fontIdx == 0)
                drawGlyphs(fontImages[0], g, x, y, str);
            else if (fontIdx == 1)
                drawGlyphs(fontImages[1], g, x, y, str);
        }
        if (screenState  == 4) {
            if (fontIdx == 0)
                drawGlyphs(menuFontImages[0], g, x, y, str);
            if (fontIdx == 1)
                drawGlyphs(menuFontImages[1], g, x, y, str);
            if (fontIdx == 2)
                drawGlyphs(menuFontImages[2], g, x, y, str);
        }
        if (screenState  == 5 || screenState  == 7) {
            if (fontIdx == 0)
                drawGlyphs(selectFontImages[0], g, x, y, str);
            if (fontIdx == 1)
                drawGlyphs(selectFontImages[1], g, x, y, str);
            if (fontIdx == 2)
                drawGlyphs(selectFontImages[2], g, x, y, str);
            if (fontIdx == 3)
                drawGlyphs(selectFontImages[3], g, x, y, str);
            if (fontIdx == 4)
                drawGlyphs(selectFontImages[4], g, x, y, str);
            if (fontIdx == 5)
                drawGlyphs(selectFontImages[5], g, x, y, str);
        }
        if (screenState  == 6 && fontIdx == 0)
            drawGlyphs(selectFontImages[4], g, x, y, str);
        if (screenState  == 9 && gameWorld != null) {
            if (fontIdx == 0)
                drawGlyphs(gameWorld.fontImages[0], g, x, y, str);
            if (fontIdx == 1)
                drawGlyphs(gameWorld.fontImages[1], g, x, y, str);
            if (fontIdx == 2)
                drawGlyphs(gameWorld.fontImages[2], g, x, y, str);
            if (fontIdx == 3)
                drawGlyphs(gameWorld.fontImages[3], g, x, y, str);
            if (fontIdx == 4)
                drawGlyphs(gameWorld.fontImages[4], g, x, y, str);
            if (fontIdx == 5)
                drawGlyphs(gameWorld.fontImages[5], g, x, y, str);
        }
        if (screenState  == 10) {
            if (fontIdx == 0)
                drawGlyphs(selectFontImages[5], g, x, y, str);
            if (fontIdx == 1)
                drawGlyphs(gameWorld.fontImages[1], g, x, y, str);
            if (fontIdx == 2)
                drawGlyphs(selectFontImages[3], g, x, y, str);
        }
    }

    // Draws each character by clipping its slice out of the font strip image.
    private void drawGlyphs(Image fontImage, Graphics g, int x, int y, String str) {
        try {
        int goffsetX = x;
        saveClip(g);
        for (int i=0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int glyphIdx = -1;
            // Glyph numbers: '(' to '9' map to 0 to 17, 'a' to 'z' to 18 to 43 and '@' to '[' to
            // 44 to 71, so 'A' is 45 and 'c' is 20. The checks below then override punctuation,
            // the space and '@'. Characters left without a number are skipped.
            if (ch >= '(' && ch <= '9')    glyphIdx = ch - 40;
            else if (ch >= 'a' && ch <= 'z')    glyphIdx = (ch - 97) + 18;
            else if (ch >= '@' && ch <= '[')    glyphIdx = (ch - 64) + 44;
            if (ch == '`') glyphIdx = 4;
            if (ch == ' ') glyphIdx = 75;
            if (ch == '?') glyphIdx = 44;
            if (ch == '@') glyphIdx = 71;
            if (ch == '`') glyphIdx = 72;
            if (ch == ':') glyphIdx = 73;
            if (ch == '#') glyphIdx = 74;
            if (ch == ';') glyphIdx = 76;
            if (ch == '\'') glyphIdx = 77;
            if (ch == '"') glyphIdx = 78;
            if (ch == '_') glyphIdx = 79;
            if (ch == '&') glyphIdx = 80;
            if (ch == '!') glyphIdx = 81;
            if (ch == '%') glyphIdx = 82;

            if (glyphIdx < 0) continue;
            // A space only advances the pen by its width and draws nothing.
            if (glyphIdx == 75) {
                goffsetX += glyphWidths[glyphIdx];
            } else {
                // The clip is restored before each glyph because clipRect intersects with the
                // current clip. Without this, the second glyph would be clipped to the first
                // glyph's slice.
                restoreClip(g);
                if (glyphIdx >= 0) {
                    // Only a 12-pixel-high slice at the pen can be drawn into. The strip is drawn
                    // shifted left by the glyph's offset so that glyph lands under the slice, and
                    // '-' is drawn 2 pixels lower.
                    g.clipRect(goffsetX, y, glyphWidths[glyphIdx], 12);
                    if (ch == '-')
                        g.drawImage(fontImage, goffsetX - glyphOffsets[glyphIdx], y + 2, Graphics.TOP | Graphics.LEFT);
                    else if (ch == '`')
                        g.drawImage(fontImage, goffsetX - glyphOffsets[4], y - 6, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(fontImage, goffsetX - glyphOffsets[glyphIdx], y, Graphics.TOP | Graphics.LEFT);
                    // One pixel of spacing follows each glyph.
                    goffsetX = (goffsetX + glyphWidths[glyphIdx]) + 1;
                }
            }
        }
        restoreClip(g);
        } catch (Exception _ex) {
        }

    }

    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }

    private void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * When the canvas returns after play was interrupted in state 9, 5 or 4, the game is paused
     * and the main menu is shown from its start with item 0 selected and the music stopped.
     * soundPlayer.reset(0) is then called if music is enabled, and in play any visible hint is
     * hidden.
     */
    public final void showNotify() {
        if (screenState  == 9 || screenState  == 5 || screenState  == 4) {
            if (resumeFromPause) if (gameWorld != null) {
                GameScreen gs = gameWorld;
                gs.paused = true;
                gs.canvas.resetMenu();
                gs.canvas.selectionOffset = 1;
                gs.canvas.screenState  = 5;
                gs.canvas.menuScrollOffset = 0;
                gs.canvas.soundPlayer.stop();
                gs.canvas.menuSelection[0] = 0;
            }
            if (MusicPlayer.enabled) soundPlayer.reset(0);
        }
        if (screenState  == 9 && gameWorld.hintVisible)
            gameWorld.hintVisible = false;
    }

    /**
     * Outside play the menu position is saved for drawMenu to restore. During play resumeFromPause
     * is set so that showNotify can send the game to the menu. Music stops in both cases.
     */
    public final void hideNotify() {
        if (screenState  != 9) {
            savedMenuSelection = menuSelection[0];
            savedScrollOffset = menuScrollOffset;
            hasSavedMenu = true;
        } else {
            resumeFromPause = true;
            if (gameWorld.hintVisible) gameWorld.hintVisible = false;
        }
        if (MusicPlayer.enabled)
            soundPlayer.stop();
    }
}
