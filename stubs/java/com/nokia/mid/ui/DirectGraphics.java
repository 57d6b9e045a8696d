/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves here:
 * drawing of an image flipped and rotated.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the image flipped as asked, then rotated counter-clockwise by the ROTATE_ value.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
