// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It draws the
// DirectGraphics calls with the MIDP Graphics and leaves the Graphics' own colour as it was.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            // This drawPixels ignores manipulation and reads every pixel as ARGB 4444 whatever
            // format says, unlike the Nokia API, where manipulation flips or rotates the image and
            // format selects among several pixel layouts.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Each 4-bit channel is widened to 8 bits: 0xA -> 0xAA.
                        int a = (p >> 12 & 15) * 17;
                        if (!transparency) {
                            a = 255;
                        }
                        rgb[row * width + col] = a << 24 | (p >> 8 & 15) * 17 << 16
                                | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
            }

            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                int old = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(old);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                if (nPoints < 3) {
                    return;
                }
                int old = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                top = Math.max(top, g.getClipY());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int[] crossings = new int[nPoints];
                // Even-odd scanline fill through pixel centres, so concave outlines fill right.
                for (int y = top; y < bottom; y++) {
                    int count = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int yi = yPoints[yOffset + i];
                        int yj = yPoints[yOffset + j];
                        if ((yi <= y) != (yj <= y)) {
                            int xi = xPoints[xOffset + i];
                            int xj = xPoints[xOffset + j];
                            crossings[count++] = xi + (int) ((long) (xj - xi) * (2 * (y - yi) + 1) / (2 * (yj - yi)));
                        }
                    }
                    java.util.Arrays.sort(crossings, 0, count);
                    for (int k = 0; k + 1 < count; k += 2) {
                        g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k], 1);
                    }
                }
                g.setColor(old);
            }

            public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
                    int argbColor) {
                int old = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    g.drawLine(xPoints[xOffset + j], yPoints[yOffset + j], xPoints[xOffset + i], yPoints[yOffset + i]);
                }
                g.setColor(old);
            }
        };
    }
}
