/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It holds only what the
 * game calls: drawImage with a manipulation, drawn for real by DirectUtils' implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
