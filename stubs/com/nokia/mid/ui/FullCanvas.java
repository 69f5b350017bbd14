/*
 * Stand-in for the phone maker's FullCanvas (com.nokia.mid.ui), which no registry serves:
 * a canvas that covers the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
