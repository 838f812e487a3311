package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.ministl.ArrayList;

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
	 * Added to the computed position after the layout is chosen.
	 */
	public int offsetX, offsetY;

    // Position (x, y) and size (width, height) of T-Pad.
	public int width, height, x, y;
    
    /**
     * Stays true until the hint is first painted; that paint stamps startingTime.
     */
    private boolean hintPending = true;
    private String hintText = "Virtual T-Pad >> ";
    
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

        int maxToolBoxSquareLength = Math.max(Desktop.width, Desktop.height),
            minToolBoxSquareLength = Math.min(Desktop.width, Desktop.height);

        // Check if need calculate icon layout.
        layout = 
            (_layout == BY_ORIENTATION)
            ? (Desktop.width > Desktop.height
               ? TWO_HAND_TPAD : ONE_HAND_TPAD)
            : _layout;
        
		if (layout == ONE_HAND_TPAD) {
			// Both layouts make the pad three quarters of the shorter screen side, e.g. 240 * 3 >>
			// 2 = 180. One-hand mode centres it horizontally and places it on the bottom edge.
			width = height = (minToolBoxSquareLength * 3) >> 2;
			x = (Desktop.width - width) >> 1;
			y = Desktop.height - height;
		} else {
			width = height = (minToolBoxSquareLength * 3) >> 2;
			x = (Desktop.width - width) >> 1;
			y = (Desktop.height - height) >> 1;
		}
        x += offsetX;
        y += offsetY;

		Desktop desktop = Application.desktop;
		// Game action codes: fire, left, right, up, down.
		int enterKeyCode = desktop.getKeyCode(8),
            leftKeyCode = desktop.getKeyCode(2),
            rightKeyCode = desktop.getKeyCode(5),
            upKeyCode = desktop.getKeyCode(1),
            downKeyCode = desktop.getKeyCode(6);

        // Arrow positions depend on whether the enter button exists.
        int hnoEnterFactor = 0;
        // With no enter button, the up button moves from 14 to 39 and the side buttons from 41 to
        // 50. This pulls the arrows toward the empty centre.
        if ((_buttonsMask & BUTTON_ENTER) == 0) {
            hnoEnterFactor = 1;
        }
        
		if (layout == ONE_HAND_TPAD) {
			// a lot of magic number........
            int upWireFactor = hnoEnterFactor != 0 ? 39 : 14
                ,sideWireFactor = hnoEnterFactor != 0 ? 50 : 41;

            // Iconize button.
            addButton(_buttonsMask, 78, 78, 9, 9, BUTTON_ICONIZE, 0);
            // Enter button.
			addButton(_buttonsMask, 41, 41, 18, 18, BUTTON_ENTER, enterKeyCode);
            // Left button.
			addButton(_buttonsMask, 5, sideWireFactor, 18, 18, BUTTON_LEFT, leftKeyCode);
            // Right button.
			addButton(_buttonsMask, 77, sideWireFactor, 18, 18, BUTTON_RIGHT, rightKeyCode);
            // Up button.
			addButton(_buttonsMask, 41, upWireFactor, 18, 18, BUTTON_UP, upKeyCode);
            // Down button.
			addButton(_buttonsMask, 41, 68, 18, 18, BUTTON_DOWN, downKeyCode);
		} else {
			// In the two-hand layout, percentages are measured from the pad's position before the
			// offset. That can place side buttons outside the pad, near the screen edges. Example
			// on 320x240: width 180, x 70, y 30, so left = -7000/180 + 10 = -28, right = 25000/180
			// - 30 = 108, vertical = 21000/180 - 30 = 86.
			final int relativex = x - offsetX, relativey = y - offsetY;
			int _leftWireFactor = (0 - relativex) * 100 / width + 10
                ,_rightWireFactor = (Desktop.width - relativex) * 100 / width - 30
                ,_upDownWireFactor = 10,
                _hupd2WireFactor = (Desktop.height - relativey) * 100 / height - 30;
            // Iconize button
			addButton(_buttonsMask, _rightWireFactor + 10, _hupd2WireFactor + 15, 9, 9, BUTTON_ICONIZE, 0);
            // Enter button.
			addButton(_buttonsMask, 41, _hupd2WireFactor, 18, 18, BUTTON_ENTER, enterKeyCode);
            // Left button.
			addButton(_buttonsMask, _leftWireFactor, 41, 18, 18, BUTTON_LEFT, leftKeyCode);
            // Right button.
			addButton(_buttonsMask, _rightWireFactor, 41, 18, 18, BUTTON_RIGHT, rightKeyCode);
            // Up button, left.
			addButton(_buttonsMask, _leftWireFactor, _upDownWireFactor, 18, 18, BUTTON_UP, upKeyCode);
            // Up button, right.
			addButton(_buttonsMask, _rightWireFactor, _upDownWireFactor, 18, 18, BUTTON_UP, upKeyCode);
            // Down button, left.
			addButton(_buttonsMask, _leftWireFactor, 72, 18, 18, BUTTON_DOWN, downKeyCode);
            // Down button, right.
			addButton(_buttonsMask, _rightWireFactor, 72, 18, 18, BUTTON_DOWN, downKeyCode);
		}
		graphics = desktop.getGraphics();
		normalColor = _normalColor;
		pressedColor = _pressedColor;
		// The state field starts iconized, so this leaves only the iconize button visible.
		setState(state);
	}
    
    private void addButton(int inputMask, int px, int py, int pw, int ph, int pt, int code) {
        // A button is created only if its type bit is in the mask; BUTTON_ALL creates every
        // button. The iconize button is added first, so it takes priority on overlapping hits.
        if ((inputMask & pt) != 0) {
            VirtualTPad$TPadButton addButton = new VirtualTPad$TPadButton(this, px, py, pw, ph, pt, code);
            buttons.addElement(addButton);
        }
    }
    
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
	
    private int state = STATE_ICONIZED;
    
    boolean visible = false;
    
	private boolean showingHintBox = true;

	private boolean dragging = false;
	private int dragOffsetX, dragOffsetY;

	private int layout;
	private int dragDistance = 0;

	public void _paint() {
		VirtualTPad$TPadButton b = null;
        
		// A listener, when set, replaces the default drawing. Only visible buttons are painted
		// either way.
		if (pVirtualTPadPaintListener == null) {
			for (int i = 0; i < buttons.size; ++i) {
				b = (VirtualTPad$TPadButton) buttons.elementAt(i);
				if (b.visible) {
					VirtualTPad$TPadButton.paintButton(b);
				}
			}
		} else {
			for (int i = 0; i < buttons.size; ++i) {
				b = (VirtualTPad$TPadButton) buttons.elementAt(i);
				if (b.visible) {
					pVirtualTPadPaintListener.paintButton(b);
				}
			}
		}
	}

	/**
	 * Returns true only when the pointer hits a visible button. Dragging the pad moves it and
	 * returns false. Buttons are tested in the order they were added, so the first hit wins.
	 */
	final boolean handlePointer(int mouseStatus, int mouseX, int mouseY) {
		// Process dragging.
		if (mouseStatus == Window.MOUSE_STATUS_DRAG && dragging) {
			int oldx = x, oldy = y;
			x = mouseX - dragOffsetX;
			y = mouseY - dragOffsetY;
			// Records the largest single move step, not the total path length.
			int dragdist = Math.max(Math.abs(x - oldx), Math.abs(y - oldy));
			if (dragDistance < dragdist) {
				dragDistance = dragdist;
			}
			return false;
		}

		// Process click on buttons.
		int n = buttons.size;
		for (int i = 0; i < n; ++i) {
			VirtualTPad$TPadButton b = (VirtualTPad$TPadButton) buttons.elementAt(i);
			if (!b.visible) {
				continue;
			}
			// The iconize button also gets half its width added to the margin, so its hit area is
			// the largest.
			int px = x + b.x, py = y + b.y
               ,pw = b.width ,ph = b.height 
               ,startxNumbersecond = (b.type == BUTTON_ICONIZE)
                                     ? (pw >> 1) : 0 
               ,lineCriticalLevel = Desktop.virtualToDesktop(5);
            
			// Enlarge the hit area by the same margin on every side.
			int margin = startxNumbersecond + lineCriticalLevel;
			px -= margin;
			py -= margin;
			pw += margin << 1;
			ph += margin << 1;

			// The bounds are inclusive on all four sides.
			if (mouseX >= px && mouseX <= px + pw && mouseY >= py && mouseY <= py + ph) {
				// Pressed while mouse is down or dragged over the button.
				b.state = (mouseStatus == Window.MOUSE_STATUS_DOWN
                           || mouseStatus == Window.MOUSE_STATUS_DRAG)
                          ? VirtualTPad$TPadButton.STATE_PRESSED : VirtualTPad$TPadButton.STATE_NORMAL; 

				if (b.type == BUTTON_ICONIZE) {
					if (mouseStatus == Window.MOUSE_STATUS_UP) {
						dragging = false;
						// A release after any drag step over 12 pixels only ends the drag. Only a
						// release after a smaller move toggles between iconized and active.
						if (dragDistance > 12) {
							dragDistance = 0;
						} else {
							b.state = VirtualTPad$TPadButton.STATE_NORMAL;
							setState(state == STATE_ACTIVE ? STATE_ICONIZED : STATE_ACTIVE);
						}
					} else if (mouseStatus == Window.MOUSE_STATUS_DOWN) {
						// Keeps the grab point fixed relative to the pad while it is dragged.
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
				return true;
			} else if (b.state == VirtualTPad$TPadButton.STATE_PRESSED) {
				b.state = VirtualTPad$TPadButton.STATE_NORMAL;
				if (b.keyCode != 0) {
					Application.desktop.dispatchKey(Window.KEY_RELEASED
                                                    , b.keyCode);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first button of this type, or null if the mask left it out. In the two-hand
	 * layout this is the left one of the paired up and down buttons.
	 */
	public VirtualTPad$TPadButton getButton(int buttonType) {
		int len = buttons.size;
		for (int i = 0; i < len; ++i) {
            VirtualTPad$TPadButton tmpBtn = (VirtualTPad$TPadButton) buttons.elementAt(i);
			if (tmpBtn.type == buttonType) {
				return tmpBtn;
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
	public void setShowingHintBox(boolean sign) {
		showingHintBox = sign;
	}

    /**
     * Change T-Pad state to sign.
     * @parameter
     *      sign     New state.
     */
	public void setState(int sign) {
		state = sign;
		if (state == STATE_ACTIVE) {
			for (int i = 0; i < buttons.size; ++i) {
				((VirtualTPad$TPadButton) buttons.elementAt(i)).visible = true;
				// Activating the pad hides the hint. This clear sits inside the loop, so it
				// happens only when at least one button exists.
				showingHintBox = false;
			}
		} else {
			for (int i = 0; i < buttons.size; ++i) {
				VirtualTPad$TPadButton btn = ((VirtualTPad$TPadButton) buttons.elementAt(i));
				btn.visible = btn.type == BUTTON_ICONIZE;
			}
		}
	}

	/**
	 * Set visible and release all pressed buttons.
	 * @parameter
	 *      sign    New visibility.
	 */
	public void setVisible(boolean sign) {
		// Every pressed button gets a key release, so no key stays held after a visibility change.
		visible = sign;
		for (int i = 0; i < buttons.size; ++i) {
			VirtualTPad$TPadButton childBtn = ((VirtualTPad$TPadButton) buttons.elementAt(i));
			if (childBtn.state == VirtualTPad$TPadButton.STATE_PRESSED) {
				Application.desktop.dispatchKey(Window.KEY_RELEASED
                                                , childBtn.keyCode);
			}
			childBtn.state = VirtualTPad$TPadButton.STATE_NORMAL;
		}
	}
	
    static Graphics getGraphics(VirtualTPad inTPad) { return inTPad.graphics; }
    static boolean isShowingHint(VirtualTPad inTPad) { return inTPad.showingHintBox; }
    static int getNormalColor(VirtualTPad inTPad) { return inTPad.normalColor; }
    static int getPressedColor(VirtualTPad inTPad) { return inTPad.pressedColor; }
    /**
     * Both clearing helpers always return false.
     */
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
    
    public VirtualTPad$VirtualTPadPaintListener pVirtualTPadPaintListener;
}
