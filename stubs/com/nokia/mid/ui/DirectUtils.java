/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * The returned DirectGraphics draws through MIDP 2.0 Graphics.drawRegion with the
 * javax.microedition.lcdui.game.Sprite transform that matches each Nokia manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }

    static int toTransform(int manipulation) {
        switch (manipulation) {
            case 8192: return Sprite.TRANS_MIRROR;
            case 90: return Sprite.TRANS_ROT270;
            case 180: return Sprite.TRANS_ROT180;
            case 270: return Sprite.TRANS_ROT90;
            case 8282: return Sprite.TRANS_MIRROR_ROT90;
            case 8372: return Sprite.TRANS_MIRROR_ROT180;
            case 8462: return Sprite.TRANS_MIRROR_ROT270;
            default: return Sprite.TRANS_NONE;
        }
    }
}
