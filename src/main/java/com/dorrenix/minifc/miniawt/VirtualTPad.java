/*
 * Builds an on-screen directional pad and turns pointer events into key events for the desktop.
 * The constructor sizes the pad from the desktop dimensions and picks one-hand or two-hand
 * placement. It then creates buttons whose positions and sizes are percentages of the pad, which
 * TPadButton converts to pixels. handlePointer hit-tests visible buttons, moves the pad while the
 * iconize button is dragged, toggles between iconized and active states, and dispatches
 * KEY_PRESSED and KEY_RELEASED with each button's game-action key code. _paint draws visible
 * buttons through a listener or through TPadButton.paintButton, which also runs a timed hint next
 * to the iconize button using the package-level static accessors.
 */
package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.MathUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class VirtualTPad {
    /** Represents iconize button on T-Pad.*/
	public static final int BUTTON_ICONIZE = 0x000001;
    /** Represents left arrow button, shows as '<' on the screen.*/
    public static final int BUTTON_LEFT = 0x000002;
    /** Represents right arrow button, shows as '>' on the screen.*/
    public static final int BUTTON_RIGHT = 0x000004;
    /** Represents up arrow button.*/
    public static final int BUTTON_UP = 0x000008;
    /** Represents down arrow button.*/
    public static final int BUTTON_DOWN = 0x000010;
    /** Represents enter button, shows as 'o' on the screen.*/
    public static final int BUTTON_ENTER = 0x000020;
    /** Represents all buttons of T-Pad.*/
    public static final int BUTTON_ALL = 0x00FFFF;
    
    /** Represents T-Pad appears in one hand operation mode.*/
    public static final int ONE_HAND_TPAD = 0;
    /** Represents T-Pad appears in two hands operation mode.*/
    public static final int TWO_HAND_TPAD = 1;
    /** Represents T-Pad appears by device orientation.*/
	public static final int BY_ORIENTATION = -1;

	/**
	 * Pixel shift added to the computed pad position; the two-hand layout subtracts it back out so
	 * its side columns stay anchored to the screen edges.
	 */
	public int offsetX, offsetY;

    // Position (x, y) and size (width, height) of T-Pad.
	public int width, height, x, y;
    
    /**
     * The first iconize-button paint that shows the hint clears this flag and stamps startingTime,
     * so the hint timer counts from that paint.
     */
    private boolean hintPending = true;
    private String hintText = "Virtual T-Pad >> ";
    
	/**
	 * Holds TPadButton objects in creation order; hit testing and getButton scan in this order, so
	 * the first matching entry wins.
	 */
	private ArrayList buttons = new ArrayList(16, 50, "Virtual T-Pad");

    /**
     * Construct a new T-Pad.
     * @parameter
     *      _buttonsMask    Buttons to create.
     *      _layout         ONE_HAND_TPAD, TWO_HAND_TPAD or BY_ORIENTATION.
     */
	VirtualTPad(int _normalColor, int _pressedColor, int _offsetX, int _offsetY, int _buttonsMask, int _layout) {
		offsetX = _offsetX;
		offsetY = _offsetY;

        // The pad is a square three quarters the length of the shorter screen side; e.g. on
        // 240x320, 240*3>>2 = 180 pixels.
        int minToolBoxSquareLength = Math.min(Desktop.width, Desktop.height);

        // Check if need calculate icon layout.
        layout = 
            (_layout == BY_ORIENTATION)
            ? (Desktop.width > Desktop.height
               ? TWO_HAND_TPAD : ONE_HAND_TPAD)
            : _layout;
        
		// The one-hand pad is centred horizontally and rests on the bottom edge, so 240x320 gives
		// x = 30, y = 140 before offsets; the two-hand pad is centred on both axes.
		if (layout == ONE_HAND_TPAD) {
			width = height = (minToolBoxSquareLength * 3) >> 2;
			x = (Desktop.width - width) >> 1;
			y = Desktop.height - height;
		} else {
			width = height = (minToolBoxSquareLength * 3) >> 2;
			x = (Desktop.width - width) >> 1;
			y = (Desktop.height - height) >> 1;
		}
        // The offset is applied after centring, so it shifts the whole pad, including the iconize
        // button, which is painted from x and y.
        x += offsetX;
        y += offsetY;

		// Key codes come from the desktop so pad presses arrive as the device's own FIRE, LEFT,
		// RIGHT, UP and DOWN keys.
		Desktop desktop = Application.desktop;
		// Game action codes: fire, left, right, up, down.
		int enterKeyCode = desktop.getKeyCode(Canvas.FIRE),
            leftKeyCode = desktop.getKeyCode(Canvas.LEFT),
            rightKeyCode = desktop.getKeyCode(Canvas.RIGHT),
            upKeyCode = desktop.getKeyCode(Canvas.UP),
            downKeyCode = desktop.getKeyCode(Canvas.DOWN);

        // Arrow positions depend on whether the enter button exists.
        int noEnterButton = 0;
        // Without an enter button the up arrow moves down to 39 and the side arrows to 50, closing
        // the gap the enter button would leave.
        if ((_buttonsMask & BUTTON_ENTER) == 0) {
            noEnterButton = 1;
        }
        
		// All coordinates below are percent of the pad width and height, so width and height must
		// already be set; e.g. 41 on a 180-pixel pad becomes 180*41/100 = 73 pixels.
		if (layout == ONE_HAND_TPAD) {
			// a lot of magic number........
            int upY = noEnterButton != 0 ? 39 : 14
                ,sideY = noEnterButton != 0 ? 50 : 41;

            // Iconize button.
            addButton(_buttonsMask, 78, 78, 9, 9, BUTTON_ICONIZE, 0);
            // Enter button.
			addButton(_buttonsMask, 41, 41, 18, 18, BUTTON_ENTER, enterKeyCode);
            // Left button.
			addButton(_buttonsMask, 5, sideY, 18, 18, BUTTON_LEFT, leftKeyCode);
            // Right button.
			addButton(_buttonsMask, 77, sideY, 18, 18, BUTTON_RIGHT, rightKeyCode);
            // Up button.
			addButton(_buttonsMask, 41, upY, 18, 18, BUTTON_UP, upKeyCode);
            // Down button.
			addButton(_buttonsMask, 41, 68, 18, 18, BUTTON_DOWN, downKeyCode);
		} else {
			// Measuring from the unshifted pad position lets leftX and rightX place the columns
			// relative to the screen edges. On 320x240 the pad is 180 at x = 70, y = 30, giving
			// leftX = -7000/180 + 10 = -28, rightX = 25000/180 - 30 = 108 and bottomY = 21000/180
			// - 30 = 86. The arrows therefore sit outside the pad, near each side.
			final int relativex = x - offsetX, relativey = y - offsetY;
			// Up and down are each created twice, once per side with the same key code, so either
			// thumb can reach them; getButton returns only the left copy.
			int leftX = (0 - relativex) * 100 / width + 10
                ,rightX = (Desktop.width - relativex) * 100 / width - 30
                ,upDownY = 10,
                bottomY = (Desktop.height - relativey) * 100 / height - 30;
            // Iconize button
			addButton(_buttonsMask, rightX + 10, bottomY + 15, 9, 9, BUTTON_ICONIZE, 0);
            // Enter button.
			addButton(_buttonsMask, 41, bottomY, 18, 18, BUTTON_ENTER, enterKeyCode);
            // Left button.
			addButton(_buttonsMask, leftX, 41, 18, 18, BUTTON_LEFT, leftKeyCode);
            // Right button.
			addButton(_buttonsMask, rightX, 41, 18, 18, BUTTON_RIGHT, rightKeyCode);
            // Up button, left.
			addButton(_buttonsMask, leftX, upDownY, 18, 18, BUTTON_UP, upKeyCode);
            // Up button, right.
			addButton(_buttonsMask, rightX, upDownY, 18, 18, BUTTON_UP, upKeyCode);
            // Down button, left.
			addButton(_buttonsMask, leftX, 72, 18, 18, BUTTON_DOWN, downKeyCode);
            // Down button, right.
			addButton(_buttonsMask, rightX, 72, 18, 18, BUTTON_DOWN, downKeyCode);
		}
		// Graphics and colors are kept for TPadButton painting. setState runs last, once every
		// button exists; since state starts iconized, only the iconize button is left visible.
		graphics = desktop.getGraphics();
		normalColor = _normalColor;
		pressedColor = _pressedColor;
		setState(state);
	}
    
    /**
     * Skips any button whose type bit is absent from the mask; the iconize button gets key code 0
     * because it only toggles or drags the pad.
     */
    private void addButton(int inputMask, int px, int py, int pw, int ph, int pt, int code) {
        if ((inputMask & pt) != 0) {
            buttons.addElement(new TPadButton(this, px, py, pw, ph, pt, code));
        }
    }
    
	/**
	 * Clock time in milliseconds when the hint was first painted; paintButton compares it with the
	 * current time to hide the hint after 6 seconds.
	 */
	private long startingTime = 0;
	public boolean isShowingHintBox() {
		return showingHintBox;
	}

	/** T-Pad iconized state of T-Pad.*/
	public static final int STATE_ICONIZED = 0x000001;
    /** T-Pad in active state of T-Pad.*/
	public static final int STATE_ACTIVE = 0x000000;
    
    private Graphics graphics;
    
	// Graphic colors.
	private int normalColor, pressedColor;
	
    /**
     * Starts iconized; field initializers run before the constructor body, so the setState(state)
     * call there hides every button except iconize.
     */
    private int state = STATE_ICONIZED;
    
    /**
     * Set by setVisible and read by isVisible; _paint and handlePointer do not consult it.
     */
    boolean visible = false;
    
	private boolean showingHintBox = true;

	/**
	 * True from a press on the iconize button until its release; while set, drag events move the
	 * pad instead of hit-testing buttons.
	 */
	private boolean dragging = false;
	private int dragOffsetX, dragOffsetY;

	private int layout;
	/**
	 * Largest per-event move seen while dragging; on release, more than 12 pixels counts as a drag
	 * and suppresses the iconize toggle.
	 */
	private int dragDistance = 0;

	/**
	 * Paints only visible buttons, in list order, at positions relative to the pad's x and y; when
	 * a paint listener is installed it draws each button instead of the built-in shapes.
	 */
	public void _paint() {
		TPadButton b = null;
        
		if (pVirtualTPadPaintListener == null) {
			for (int i = 0; i < buttons.size; ++i) {
				b = (TPadButton) buttons.elementAt(i);
				if (b.visible) {
					TPadButton.paintButton(b);
				}
			}
		} else {
			for (int i = 0; i < buttons.size; ++i) {
				b = (TPadButton) buttons.elementAt(i);
				if (b.visible) {
					pVirtualTPadPaintListener.paintButton(b);
				}
			}
		}
	}

	/**
	 * Returns true when the event lands on a visible button, so the caller can treat it as
	 * consumed; pad drags and misses return false.
	 */
	final boolean handlePointer(int mouseStatus, int mouseX, int mouseY) {
		// Process dragging.
		if (mouseStatus == Window.MOUSE_STATUS_DRAG && dragging) {
			int oldx = x, oldy = y;
			x = mouseX - dragOffsetX;
			y = mouseY - dragOffsetY;
			// Chebyshev distance of this step; e.g. a move of (5, -9) gives 9.
			int dragdist = Math.max(Math.abs(x - oldx), Math.abs(y - oldy));
			if (dragDistance < dragdist) {
				dragDistance = dragdist;
			}
			return false;
		}

		// Process click on buttons.
		int n = buttons.size;
		for (int i = 0; i < n; ++i) {
			TPadButton b = (TPadButton) buttons.elementAt(i);
			if (!b.visible) {
				continue;
			}
			// Button x and y are relative to the pad, so they are added to the pad's current,
			// possibly dragged, position.
			int px = x + b.x, py = y + b.y
               ,pw = b.width ,ph = b.height 
               ,iconizeMargin = (b.type == BUTTON_ICONIZE)
                                     ? (pw >> 1) : 0 
               ,hitMargin = Desktop.virtualToDesktop(5);
            
			// Enlarge the hit area by the same margin on every side.
			int margin = iconizeMargin + hitMargin;
			// e.g. an iconize button 16 pixels wide on a 180-pixel pad gets 8 plus the converted
			// 5-unit margin on each side, so its hit box grows by twice that sum in each
			// dimension.
			px -= margin;
			py -= margin;
			pw += margin << 1;
			ph += margin << 1;

			// Edges are inclusive. A drag over a button marks it pressed, but only a down event
			// dispatches KEY_PRESSED.
			if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
				// Pressed while mouse is down or dragged over the button.
				b.state = (mouseStatus == Window.MOUSE_STATUS_DOWN
                           || mouseStatus == Window.MOUSE_STATUS_DRAG)
                          ? TPadButton.STATE_PRESSED : TPadButton.STATE_NORMAL; 

				if (b.type == BUTTON_ICONIZE) {
					if (mouseStatus == Window.MOUSE_STATUS_UP) {
						dragging = false;
						// A release after a move of more than 12 ends a drag and leaves the state
						// alone; a smaller move counts as a tap and toggles between active and
						// iconized.
						if (dragDistance > 12) {
							dragDistance = 0;
						} else {
							b.state = TPadButton.STATE_NORMAL;
							setState(state == STATE_ACTIVE ? STATE_ICONIZED : STATE_ACTIVE);
						}
					} else if (mouseStatus == Window.MOUSE_STATUS_DOWN) {
						// Remembers where inside the pad the pointer grabbed, so later drags keep
						// that point under the pointer.
						dragOffsetX = mouseX - x;
						dragOffsetY = mouseY - y;
						dragging = true;
					}
				} else {
					if (mouseStatus == Window.MOUSE_STATUS_UP) {
						Application.desktop.dispatchKey(Window.KEY_RELEASED
                                                        , b.keyCode);
					} else if (mouseStatus == Window.MOUSE_STATUS_DOWN) {
						Application.desktop.dispatchKey(Window.KEY_PRESSED
                                                        , b.keyCode);
					}
				}
				// Stops at the first hit, so buttons later in the list are not checked for release
				// on this event.
				return true;
			} else if (b.state == TPadButton.STATE_PRESSED) {
				b.state = TPadButton.STATE_NORMAL;
				if (b.keyCode != 0) {
					Application.desktop.dispatchKey(Window.KEY_RELEASED
                                                    , b.keyCode);
				}
			}
		}
		return false;
	}

	/**
	 * Linear scan by type; returns the first match, or null when the mask left that type out.
	 */
	public TPadButton getButton(int buttonType) {
		int len = buttons.size;
		for (int i = 0; i < len; ++i) {
            TPadButton button = (TPadButton) buttons.elementAt(i);
			if (button.type == buttonType) {
				return button;
			}
		}
		return null;
	}

	public long getStartingTime() {
		return startingTime;
	}
    
	public int getState() {
		return state;
	}
    
	public boolean isVisible() {
		return visible;
	}

    /**
     * Show hint if necessary.
     * @parameter
     */
	public void setShowingHintBox(boolean showing) {
		showingHintBox = showing;
	}

    /**
     * Change T-Pad state to newState.
     * @parameter
     *      newState     New state.
     */
	public void setState(int newState) {
		// Active shows every button and turns off the hint; iconized shows only the iconize
		// button, so the pad shrinks to its toggle.
		state = newState;
		if (state == STATE_ACTIVE) {
			for (int i = 0; i < buttons.size; ++i) {
				((TPadButton) buttons.elementAt(i)).visible = true;
				showingHintBox = false;
			}
		} else {
			for (int i = 0; i < buttons.size; ++i) {
				TPadButton btn = ((TPadButton) buttons.elementAt(i));
				btn.visible = btn.type == BUTTON_ICONIZE;
			}
		}
	}

	/**
	 * Set visible and release all pressed buttons.
	 * @parameter
	 *      show    New visibility.
	 */
	public void setVisible(boolean show) {
		// Each pressed button gets a release dispatched before it is reset, so no key stays held
		// when visibility changes.
		visible = show;
		for (int i = 0; i < buttons.size; ++i) {
			TPadButton childBtn = ((TPadButton) buttons.elementAt(i));
			if (childBtn.state == TPadButton.STATE_PRESSED) {
				Application.desktop.dispatchKey(Window.KEY_RELEASED
                                                , childBtn.keyCode);
			}
			childBtn.state = TPadButton.STATE_NORMAL;
		}
	}
	
    /**
     * These static accessors let TPadButton reach private pad state; hideHintBox and
     * clearHintPending always return false, and setStartingTime returns its argument.
     */
    static Graphics getGraphics(VirtualTPad inTPad) { return inTPad.graphics; }
    static boolean isShowingHint(VirtualTPad inTPad) { return inTPad.showingHintBox; }
    static int getNormalColor(VirtualTPad inTPad) { return inTPad.normalColor; }
    static int getPressedColor(VirtualTPad inTPad) { return inTPad.pressedColor; }
    static boolean hideHintBox(VirtualTPad inTPad) {
        inTPad.showingHintBox = false;
        return false;
    }
    static long setStartingTime(VirtualTPad inTPad, long newStartTime) {
        inTPad.startingTime = newStartTime;
        return newStartTime;
    }
    static boolean clearHintPending(VirtualTPad inTPad) {
        inTPad.hintPending = false;
        return false;
    }
    static int stateOf(VirtualTPad inTPad) { return inTPad.state; }
    static boolean isHintPending(VirtualTPad inTPad) { return inTPad.hintPending; }
    static long getStartTime(VirtualTPad inTPad) { return inTPad.startingTime; }
    static String getHintText(VirtualTPad inTPad) { return inTPad.hintText; }
    
    /**
     * When non-null, _paint hands each visible button to this listener instead of
     * TPadButton.paintButton.
     */
    public VirtualTPadPaintListener pVirtualTPadPaintListener;
    
    public interface VirtualTPadPaintListener {
        /** Paints a visible button instead of the pad's own drawing. */
        public void paintButton(TPadButton button);
    }
    
    /**
     * One pad button; type is a BUTTON_* bit, and x, y, width and height are pixels relative to
     * the pad origin.
     */
    public static class TPadButton {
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
         * Shared by all buttons; the rounded frame is drawn this far outside each arrow and enter
         * button.
         */
        private static final int cornerRadius = Desktop.virtualToDesktop(4);

        /**
         * Converts percent arguments to pixels with truncation, using the pad size at
         * construction; later changes to the pad's width or height do not rescale existing
         * buttons.
         */
        public TPadButton(VirtualTPad inTPad, int px, int py, int pw, int ph, int pt, int kcode) {
            type = pt;
            keyCode = kcode;
            visible = true;
            state = STATE_NORMAL;
            pTPad = inTPad;

            final int tpw = pTPad.width, tph = pTPad.height;

            x = tpw * px / 100;
            y = tph * py / 100;
            width = tpw * pw / 100;
            height = tph * ph / 100;
        }

        private void drawTriangle(int x, int y, int width, int height, int trigType) {
            final Graphics g = VirtualTPad.getGraphics(pTPad);

            // Insets the triangle by a quarter of the size on each side; e.g. width 32 gives wn =
            // 8 and a triangle spanning left = x + 8 to right = x + 24.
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
            // Draws three edges from midx2,midy2 through start and end and back; the last
            // zero-length line plots the closing vertex as a single point.
            g.drawLine(midx2, midy2, startx, starty);
            g.drawLine(startx, starty, endx, endy);
            g.drawLine(endx, endy, midx2, midy2);
            g.drawLine(midx2, midy2, midx2, midy2);
        }

        static void paintButton(TPadButton tpb) {
            final Graphics g = VirtualTPad.getGraphics(tpb.pTPad);
            // Pressed buttons draw in the pressed color and all others in the normal color.
            g.setColor(tpb.state == STATE_NORMAL ? VirtualTPad
                    .getNormalColor(tpb.pTPad) : VirtualTPad.getPressedColor(tpb.pTPad));

            final int offsetx = tpb.pTPad.x, offsety = tpb.pTPad.y;
            final int x = offsetx + tpb.x;
            final int y = offsety + tpb.y;

            if (tpb.type == VirtualTPad.BUTTON_ICONIZE) {
                g.drawRect(x, y, tpb.width, tpb.height);

                final int centerx = tpb.width >> 1, centery = tpb.height >> 1, wn = tpb.width >> 2, hn = tpb.height >> 2;

                // Draw minus status button.
                g.drawLine(x + wn, y + centery, x + tpb.width - wn, y + centery);

                // Draw plus status button.
                if (VirtualTPad.stateOf(tpb.pTPad) == VirtualTPad.STATE_ICONIZED) {
                    // The vertical stroke turns the minus into a plus only while iconized, marking
                    // the button as expand.
                    g.drawLine(x + centerx, y + hn, x + centerx, y + tpb.height - hn);
                }

                // Draw hint box if enabled.

                if (VirtualTPad.isShowingHint(tpb.pTPad)) {
                    // Reset startTime if hint is pending.

                    if (VirtualTPad.isHintPending(tpb.pTPad)) {
                        // The first paint with the hint pending starts its clock; clearing the
                        // flag keeps later paints from restarting it.
                        VirtualTPad.setStartingTime(tpb.pTPad, System.currentTimeMillis());
                        VirtualTPad.clearHintPending(tpb.pTPad);
                    }

                    final long duration = System.currentTimeMillis() - VirtualTPad.getStartTime(tpb.pTPad);
                    // Past 6000 ms the hint flag is cleared and nothing is drawn for it.
                    if (duration > 6000) {
                        VirtualTPad.hideHintBox(tpb.pTPad);
                    } else {
                        int tw = Desktop.font.stringWidth(VirtualTPad.getHintText(tpb.pTPad)) + Desktop.virtualToDesktop(16);
                        final int th = Desktop.font.getHeight();
                        // The box sits left of the button, separated by the converted 5-unit gap,
                        // and is vertically centred on it.
                        final int hintx = x - Desktop.virtualToDesktop(5) - tw;
                        final int hinty = y + centery - (th >> 1);

                        g.setFont(Desktop.font);
                        g.setColor(128, 128, 128);
                        g.drawRect(hintx, hinty, tw, th);

                        // If MathUtil.sin returns values from -1 to 1, mx swings between -8 and 0
                        // pixels, sliding the right-aligned text back and forth inside the box.
                        final int mx = (int) (-4 * (MathUtil.sin(duration * (0.005f)) + 1));
                        final int vn = Desktop.virtualToDesktop(-1);
                        g.drawString(VirtualTPad.getHintText(tpb.pTPad), hintx + tw + mx, hinty + vn, Graphics.RIGHT
                                | Graphics.TOP);
                    }
                }
            } else {
                // The frame extends cornerRadius beyond the button on every side, with corner arcs
                // a quarter of the button size.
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
                    // Enter is drawn as a full ellipse inset by a quarter of the button on each
                    // side.
                    g.drawArc(x + wn, y + hn, tpb.width - (wn << 1), tpb.height - (hn << 1), 0, 360);
                }
                }
            }
        }
    }
}
