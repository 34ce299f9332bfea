/*
 * Implements a one-line multi-tap text entry field for a phone keypad. handleKey maps each number
 * key to a letter group and passes it to cycleKey, which inserts or replaces an upper-case letter
 * or digit at the cursor in a zero-terminated 15-char buffer; other keys delete or move the
 * cursor, and keys it does not use return false to the caller. A pending char stays replaceable
 * while editing is true, and paint, called once per frame, commits it after a short pause by
 * moving the cursor right and also toggles the blink flag. style supplies the box, colors and
 * maxLength, and the owning canvas draws the text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextField2 {
    public TextStyle style;
    private GameScreenCanvas game;
    /**
     * Insertion index into text; while editing it points at the pending char.
     */
    private int cursor;
    /**
     * Counts paint calls between blink toggles.
     */
    private int blinkCount;
    private boolean blinkOn;
    /**
     * True while the char at the cursor can still be changed by pressing the same key again.
     */
    private boolean editing;
    /**
     * Index of the next char to use from the current key's group.
     */
    private int charIndex;
    /**
     * Paint calls since the last key press; at the limit the pending char is committed.
     */
    private int frameCounter;
    /**
     * Key code of the last press handled, set at the end of handleKey.
     */
    private int prevKey;
    /**
     * Current key, kept so cycleKey can compare it with prevKey.
     */
    private int keyCode;
    /**
     * Zero-terminated buffer of 15 chars, so at most 14 visible chars plus the terminator.
     */
    public char text[];
    /**
     * Count of chars before the first 0 in text, recomputed after each change.
     */
    private int length;

    public TextField2(GameScreenCanvas input) {
        cursor = 0;
        game = input;
        text = new char[15];
        style = new TextStyle();
        Bounds cursorArea = new Bounds();
    }

    public final boolean handleKey(int keyCode) {
        this.keyCode = keyCode;
        switch (keyCode) {
            // Deletes the char before the cursor; returns false when not editing and the cursor is
            // at 0, so the caller can treat -8 as back. While editing, the key is consumed with no
            // change.
            case -8:
                if (!editing) {
                    if (!deleteChar()) {
                        return false;
                    }
                }
                break;
            case -6:
            case -5:
                // Both paths return false, so these keys always go to the caller, which treats
                // them as confirm.
                if (new String(text).endsWith("")) {
                    return false;
                }
                if (MusicPlayer.enabled) {
                    game.soundPlayer.resume((byte) 0);
                }
                return false;
            case -4:
                // Right moves only within the typed text, and not while a char is pending.
                if (!editing && cursor < length) {
                    cursor++;
                }
                break;
            case -3:
                if (!editing) {
                    moveCursorLeft();
                }
                break;
            // Each group is the key's letters in order, then its own digit; the 1 key offers 1 and
            // then 0.
            case Canvas.KEY_NUM1:
                char[] key1 = {
                    '1', '0'
                };
                cycleKey(key1, key1.length);
                break;
            case Canvas.KEY_NUM2:
                char[] key2 = {
                    'a', 'b', 'c', '2'
                };
                cycleKey(key2, key2.length);
                break;
            case Canvas.KEY_NUM3:
                char[] key3 = {
                    'd', 'e', 'f', '3'
                };
                cycleKey(key3, key3.length);
                break;
            case Canvas.KEY_NUM4:
                char[] key4 = {
                    'g', 'h', 'i', '4'
                };
                cycleKey(key4, key4.length);
                break;
            case Canvas.KEY_NUM5:
                char[] key5 = {
                    'j', 'k', 'l', '5'
                };
                cycleKey(key5, key5.length);
                break;
            case Canvas.KEY_NUM6:
                char[] key6 = {
                    'm', 'n', 'o', '6'
                };
                cycleKey(key6, key6.length);
                break;
            case Canvas.KEY_NUM7:
                char[] key7 = {
                    'p', 'q', 'r', 's', '7'
                };
                cycleKey(key7, key7.length);
                break;
            case Canvas.KEY_NUM8:
                char[] key8 = {
                    't', 'u', 'v', '8'
                };
                cycleKey(key8, key8.length);
                break;
            case Canvas.KEY_NUM9:
                char[] key9 = {
                    'w', 'x', 'y', 'z', '9'
                };
                cycleKey(key9, key9.length);
                break;
            default:
                // Unused keys return false without updating prevKey.
                return false;
        }
        // Recorded after cycleKey has run, so the next press is compared against this one.
        prevKey = keyCode;
        return true;
    }

    /**
     * Inputs of 15 or more chars are ignored. The chars are copied into a new 15-char buffer, so
     * later edits have its room. The input's last element becomes the terminator, and text longer
     * than maxLength is cut at maxLength.
     */
    public final void setText(char in[]) {
        int len;
        if ((len = in.length) >= 15) {
            return;
        }
        text = new char[15];
        for (int k = 0; k < in.length - 1; k++) {
            text[k] = in[k];
        }

        text[in.length - 1] = 0;
        if (len > style.maxLength) {
            text[style.maxLength] = 0;
        }
        int k;
        // length and cursor both end at the terminator, so typing continues at the end.
        for (k = 0; text[k] != 0; k++) ;
        length = k;
        cursor = length;
    }

    /**
     * Bounded by maxLength rather than length, which lets the cursor step past a pending char at
     * the end.
     */
    private boolean moveCursorRight() {
        if (cursor < style.maxLength) {
            cursor++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the char before the cursor by shifting the rest, terminator included, one place
     * left; for example ABC with cursor 2 becomes AC with cursor 1.
     */
    private boolean deleteChar() {
        if (cursor <= 0) {
            return false;
        }
        int textLength;
        for (textLength = 0; text[textLength] != 0; textLength++) ;
        for (int i = cursor - 1; i <= textLength; i++) {
            text[i] = text[i + 1];
        }

        // Clears the final slot, which the shift does not refill.
        text[text.length - 1] = 0;
        for (textLength = 0; text[textLength] != 0; textLength++) ;
        length = textLength;
        moveCursorLeft();
        return true;
    }

    private void moveCursorLeft() {
        if (cursor > 0) {
            cursor--;
        }
    }

    /**
     * Not editing: inserts the group's first char at the cursor. Same key while editing: replaces
     * the pending char with the next in the group. Different key while editing: commits by moving
     * right, then inserts. New chars are added only while length is below maxLength. With the 2
     * key, presses give A, B, C, 2, then one press that only resets charIndex, then A again.
     */
    private void cycleKey(char keys[], int keyLength) {
        char character = 0;
        char temp[] = new char[15];
        if (!editing) {
            if (length < style.maxLength) {
                frameCounter = 0;
                charIndex = 0;
                if (keys[charIndex] >= '0' && keys[charIndex] <= '9') {
                    character = keys[charIndex];
                } else {
                    // Letters are upper-cased by subtracting 32, for example 'a' (97) becomes 'A'
                    // (65); digits pass through unchanged.
                    character = (char) (keys[charIndex] - 32);
                }
                charIndex++;
                editing = true;
                // temp is a snapshot of text, since shiftInsert rebuilds text from it.
                for (int k = 0; k < text.length - 1; k++) {
                    temp[k] = text[k];
                }

                temp[text.length - 1] = 0;
                shiftInsert(temp, text, character, cursor);
                int textLength;
                for (textLength = 0; text[textLength] != 0; textLength++) ;
                length = textLength;
            }
        } else if (keyCode == prevKey) {
            frameCounter = 0;
            if (charIndex < keyLength) {
                try {
                    // Removes the pending char at the cursor by shifting left before the next one
                    // is inserted in its place.
                    int i = cursor > 0 ? cursor : 0;
                    for (int j = i; j < text.length - 1; j++) {
                        text[j] = text[j + 1];
                    }

                    text[text.length - 1] = 0;
                    int textLength;
                    for (textLength = 0; text[textLength] != 0; textLength++) ;
                    length = textLength;
                } catch (Exception exception) { }
                if (keys[charIndex] >= '0' && keys[charIndex] <= '9') {
                    character = keys[charIndex];
                } else {
                    character = (char) (keys[charIndex] - 32);
                }
                charIndex++;
                for (int k = 0; k < text.length - 1; k++) {
                    temp[k] = text[k];
                }

                temp[text.length - 1] = 0;
                shiftInsert(temp, text, character, cursor);
                int textLength;
                for (textLength = 0; text[textLength] != 0; textLength++) ;
                length = textLength;
            } else {
                // Past the group's last char only the index wraps; the next press of the same key
                // brings back the first char.
                charIndex = 0;
            }
        } else if (length < style.maxLength) {
            // Commits the previous pending char by stepping past it before inserting the new one.
            moveCursorRight();
            frameCounter = 0;
            charIndex = 0;
            if (keys[charIndex] >= '0' && keys[charIndex] <= '9') {
                character = keys[charIndex];
            } else {
                character = (char) (keys[charIndex] - 32);
            }
            charIndex++;
            editing = true;
            for (int k = 0; k < text.length - 1; k++) {
                temp[k] = text[k];
            }

            temp[text.length - 1] = 0;
            shiftInsert(temp, text, character, cursor);
            int textLength;
            for (textLength = 0; text[textLength] != 0; textLength++) ;
            length = textLength;
        }
    }

    /**
     * Rebuilds target from source with input placed at index, copying through source's terminator.
     * Example: source AB with index 2 copies A and B, puts input at 2, then the terminator, giving
     * ABX. k is measured on text, which callers pass as target, before it is cleared.
     */
    private void shiftInsert(char source[], char target[], char input, int index) {
        int textLength;
        for (textLength = 0; text[textLength] != 0; textLength++) ;
        int k = textLength;
        try {
            for (int i = 0; i < target.length - 1; i++) {
                target[i] = 0;
            }

            target[target.length - 1] = 0;
            int m = 0;
            int n = 0;
            // Copies k + 1 source chars, terminator included; input takes one extra slot when m
            // reaches index.
            while (n <= k) {
                if (m == index) {
                    target[m] = input;
                } else {
                    target[m] = source[n];
                    n++;
                }
                m++;
            }

            target[k + 1] = 0;
        } catch (Exception exception) { }
    }

    /**
     * Draws border, text and hint, then advances the blink and commit counters; the counters sit
     * outside the try, so a drawing failure does not stop them.
     */
    public final void paint(Graphics g, int window) {
        try {
            char[] temp = new char[15];

            Bounds cursorArea = new Bounds();
            cursorArea.x = style.rect.x;
            cursorArea.y = style.rect.y;
            cursorArea.width = style.rect.width;
            cursorArea.height = style.rect.height;
            // Draw the border
            g.setColor(style.textColor);
            g.drawRect(style.rect.x, style.rect.y, style.rect.width,
                    style.rect.height);

            // Draw text
            g.setColor(0x797979);
            System.out.println("no. of chars in text......." + text.length);
            // The whole 15-char buffer, zero padding included, becomes the string passed, drawn 5
            // right and 7 down inside the box.
            game.drawText(g, new String(text), cursorArea.x + 5, cursorArea.y +7, (byte)1);

            if (blinkOn) {
                int widowLength;
                for (widowLength = 0; widowLength < cursor; widowLength++) {
                    temp[widowLength] = text[widowLength];
                }

                temp[widowLength] = 0;
                Font fonts = Font.getDefaultFont();

            }

            // Draw hint text
            g.setColor(0x797979);
            String hint = new String("ABC");
            // Hint label sits 30 pixels in from the box's right edge and 4 above its top.
            g.drawString(hint, cursorArea.x + cursorArea.width - 30, cursorArea.y - 4, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) { }
        // blinkCount runs 0 to 3, so blinkOn flips on every fourth paint.
        if (blinkCount < 3) {
            blinkCount++;
        } else {
            blinkCount = 0;
            blinkOn = !blinkOn;
        }
        if (editing) {
            // Each key press resets frameCounter to 0, so the pending char is committed on the
            // sixth paint after the last press.
            if (frameCounter < 5) {
                frameCounter++;
            } else {
                frameCounter = 0;
                editing = false;
                moveCursorRight();
            }
        }
    }
}
