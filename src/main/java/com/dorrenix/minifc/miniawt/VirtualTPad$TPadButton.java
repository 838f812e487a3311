package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.lcdui.Graphics;

public class VirtualTPad$TPadButton {
    public static final int TRIANGLE_LEFT = 0;
    public static final int TRIANGLE_RIGHT = 1;
    public static final int TRIANGLE_UP = 2;
    public static final int TRIANGLE_DOWN = 3;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_PRESSED = 1;
    protected int keyCode;
    protected int state;
    public int type;
    public int x, y, width, height;
    public boolean visible;
    public VirtualTPad pTPad;
    /**
     * Computed once, when the class is first initialized.
     */
    private static final int cornerRadius = Desktop.virtualToDesktop(4);

    public VirtualTPad$TPadButton(VirtualTPad inTPad, int px, int py, int pw, int ph, int pt, int kcode) {
        type = pt;
        keyCode = kcode;
        visible = true;
        state = STATE_NORMAL;
        pTPad = inTPad;

        // Converts percentages of the pad size to pixels, so the pad's width and height must be
        // set before any button is built. Example: pad 180, px 41 gives 73 and pw 18 gives 32.
        // Integer division truncates toward zero, including for negative percentages.
        final int tpw = pTPad.width, tph = pTPad.height;

        x = tpw * px / 100;
        y = tph * py / 100;
        width = tpw * pw / 100;
        height = tph * ph / 100;
    }

    private void drawTriangle(int x, int y, int width, int height, int trigType) {
        final Graphics g = VirtualTPad.getGraphics(pTPad);

        // Insets the triangle by a quarter on each side. Example: width 32 gives wn 8, left x + 8
        // and right x + 24.
        final int wn = width >> 2, hn = height >> 2;
        final int left = x + wn, top = y + hn, right = left + width - wn * 2, bottom = top + height - hn * 2,
                  midx = (left + right) >> 1, midy = (top + bottom) >> 1;

        int startx = 0, starty = 0, endx = 0, endy = 0, midx2 = 0, midy2 = 0;

        switch (trigType) {
        case TRIANGLE_RIGHT: {
            startx = left;
            starty = top;
            endx = right;
            endy = midy;
            midx2 = left;
            midy2 = bottom;
            break;
        }
        case TRIANGLE_LEFT: {
            startx = right;
            starty = bottom;
            endx = left;
            endy = midy;
            midx2 = right;
            midy2 = top;
            break;
        }
        case TRIANGLE_UP: {
            startx = midx;
            starty = top;
            endx = right;
            endy = bottom;
            midx2 = left;
            midy2 = bottom;
            break;
        }
        case TRIANGLE_DOWN: {
            startx = right;
            starty = top;
            endx = midx;
            endy = bottom;
            midx2 = left;
            midy2 = top;
            break;
        }
        default: {
            break;
        }
        }
        g.drawLine(midx2, midy2, startx, starty);
        g.drawLine(startx, starty, endx, endy);
        g.drawLine(endx, endy, midx2, midy2);
        g.drawLine(midx2, midy2, midx2, midy2);
    }

    static void paintButton(VirtualTPad$TPadButton tpb) {
        final Graphics g = VirtualTPad.getGraphics(tpb.pTPad);
        g.setColor(tpb.state == STATE_NORMAL ? VirtualTPad
                .getNormalColor(tpb.pTPad) : VirtualTPad.getPressedColor(tpb.pTPad));

        // Buttons store offsets from the pad, so moving the pad moves every button.
        final int offsetx = tpb.pTPad.x, offsety = tpb.pTPad.y;
        final int x = offsetx + tpb.x;
        final int y = offsety + tpb.y;

        if (tpb.type == VirtualTPad.BUTTON_ICONIZE) {
            g.drawRect(x, y, tpb.width, tpb.height);

            // The minus bar is always drawn; the vertical bar added when iconized turns it into a
            // plus.
            final int centerx = tpb.width >> 1, centery = tpb.height >> 1, wn = tpb.width >> 2, hn = tpb.height >> 2;

            // Draw minus status button.
            g.drawLine(x + wn, y + centery, x + tpb.width - wn, y + centery);

            // Draw plus status button.
            if (VirtualTPad.stateOf(tpb.pTPad) == VirtualTPad.STATE_ICONIZED) {
                g.drawLine(x + centerx, y + hn, x + centerx, y + tpb.height - hn);
            }

            // Draw hint box if enabled.

            if (VirtualTPad.isShowingHint(tpb.pTPad)) {
                // Reset startTime if hint is pending.

                if (VirtualTPad.isHintPending(tpb.pTPad)) {
                    VirtualTPad.setStartingTime(tpb.pTPad, System.currentTimeMillis());
                    VirtualTPad.clearHintPending(tpb.pTPad);
                }

                final long duration = System.currentTimeMillis() - VirtualTPad.getStartTime(tpb.pTPad);
                // After 6000 ms the hint is turned off permanently, since nothing shown here turns
                // it back on.
                if (duration > 6000) {
                    VirtualTPad.hideHintBox(tpb.pTPad);
                } else {
                    int tw = Desktop.font.stringWidth(VirtualTPad.getHintText(tpb.pTPad)) + Desktop.virtualToDesktop(16);
                    final int th = Desktop.font.getHeight();
                    // The box sits left of the iconize button, with a scaled 5-pixel gap, and is
                    // vertically centred on it.
                    final int hintx = x - Desktop.virtualToDesktop(5) - tw;
                    final int hinty = y + centery - (th >> 1);

                    g.setFont(Desktop.font);
                    g.setColor(128, 128, 128);
                    g.drawRect(hintx, hinty, tw, th);

                    // Text x is shifted left by 4 * (sin + 1). For sin in [-1, 1] that is 0 to 8
                    // pixels, so the text slides back and forth inside the box.
                    final int mx = (int) (-4 * (MathUtil.sin(duration * (0.005f)) + 1));
                    final int vn = Desktop.virtualToDesktop(-1);
                    g.drawString(VirtualTPad.getHintText(tpb.pTPad), hintx + tw + mx, hinty + vn, Graphics.RIGHT
                            | Graphics.TOP);
                }
            }
        } else {
            // The frame extends cornerRadius beyond the button on every side, with arcs a quarter
            // of the button's size.
            g.drawRoundRect(x - cornerRadius, y - cornerRadius, tpb.width + (cornerRadius << 1), tpb.height
                    + (cornerRadius << 1), tpb.width >> 2, tpb.height >> 2);

            switch (tpb.type) {
            case VirtualTPad.BUTTON_LEFT:
                tpb.drawTriangle(x, y, tpb.width, tpb.height, TRIANGLE_LEFT);
                break;
            case VirtualTPad.BUTTON_RIGHT:
                tpb.drawTriangle(x, y, tpb.width, tpb.height, TRIANGLE_RIGHT);
                break;
            case VirtualTPad.BUTTON_UP:
                tpb.drawTriangle(x, y, tpb.width, tpb.height, TRIANGLE_UP);
                break;
            case VirtualTPad.BUTTON_DOWN:
                tpb.drawTriangle(x, y, tpb.width, tpb.height, TRIANGLE_DOWN);
                break;
            case VirtualTPad.BUTTON_ENTER: {
                int wn = tpb.width >> 2, hn = tpb.height >> 2;
                g.drawArc(x + wn, y + hn, tpb.width - (wn << 1), tpb.height - (hn << 1), 0, 360);
            }
            }
        }
    }
}
