// Stand-in for Nokia's UI API FullCanvas (not served by any registry): a Canvas that takes the
// whole screen, on MIDP's own full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
