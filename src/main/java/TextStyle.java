/**
 * Plain style settings for a text field; the constructor creates rect.
 */
public final class TextStyle {
    public Bounds rect;
    public int maxLength;
    public int textColor;
    public int flags;
    public int backgroundColor;

    public TextStyle() {
        rect = new Bounds();
    }
}
