/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.FullCanvas), which Nokia phones
 * supply and no registry serves: only what the game calls. A Canvas in full screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
