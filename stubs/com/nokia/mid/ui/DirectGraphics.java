/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only the call the game makes: drawing a whole image flipped and/or rotated.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** manipulation: 8192 flips horizontally, 90/180/270 rotate counter-clockwise, sums combine them. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
