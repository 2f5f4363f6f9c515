// Stand-in for the Nokia UI API's extended drawing interface, which no package registry serves.
// Only the members this game calls; DirectUtils draws them on the MIDP Graphics.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Draws ARGB-4444 pixels (format 4444); with transparency, pixels of alpha 0 are skipped. */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);

    void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
