/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: the image
 * manipulation constants and the one drawing call the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the image, first flipped when asked, then turned counter-clockwise by the rotation. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
