// Stand-in for the Nokia phone API's FullCanvas, which no registry serves:
// a canvas that takes the whole screen, written from this game's calls only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
