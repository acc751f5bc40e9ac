// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the called members only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL   = 0x4000;
    int ROTATE_90       = 90;      // counter-clockwise
    int ROTATE_270      = 270;

    // draws img flipped and rotated as manipulation asks, placed by anchor
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
