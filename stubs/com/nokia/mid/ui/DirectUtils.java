/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: wraps a MIDP 2.0
 * Graphics so that DirectGraphics.drawImage draws through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                if (image == null) {
                    return;
                }
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        toTransform(manipulation), x, y, anchor);
            }
        };
    }

    /** MIDP turns clockwise, Nokia counter-clockwise; a vertical flip is a horizontal one turned 180. */
    static int toTransform(int manipulation)
    {
        boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int turn = manipulation & 0xFFF;
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            flip = !flip;
            turn += 180;
        }
        switch (turn % 360) {
            case 90:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case 180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
