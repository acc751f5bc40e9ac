// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: the called members only.
// The DirectGraphics it gives draws through MIDP 2.0's Graphics.drawRegion with a Sprite transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        transform(manipulation), x, y, anchor);
            }
        };
    }

    // Sprite rotates clockwise, DirectGraphics counter-clockwise; both flips make a half turn.
    static int transform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
