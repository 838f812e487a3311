package com.dorrenix.minifc.miniawt;

import com.dorrenix.minifc.miniawt.timing.Ticker;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Graphics;

/** Simulated window. Corresponding to given rectangle area on the screen. */
public class Window {
    // Constants.
    public static final int KEY_RELEASED = 0;
    /**
     * Passed to Desktop.dispatchKey by VirtualTPad for button presses.
     */
    public static final int KEY_PRESSED = 1;
    /**
     * Mouse status values are compared directly by VirtualTPad.handlePointer.
     */
    public static final int MOUSE_STATUS_UP = 0;
    public static final int MOUSE_STATUS_DOWN = 1;
    public static final int MOUSE_STATUS_MOVE = 2;
    public static final int MOUSE_STATUS_DRAG = 3;
    
    protected boolean _isRendering = false;
    public Ticker _ticker = new Ticker();
    
    public StrBuf name;
    
    /** Position and size of this window. */
    public int x, y, width, height;
    public boolean visible = true;
    
    public boolean userInputEnabled = true;
    
    public Window() {
        name = StrBuf.newInstance();
    }
    
    public void defaultCreateProc() {}
    
    public Graphics getGraphics() {
        return Application.desktop.getGraphics();
    }

    public Graphics getDirectGraphics() {
        return Application.desktop.getDirectGraphics();
    }
    
    /** Sets the clipped area by the bounds of its window. */
    public void enableGraphicsClipping() {
        // Clips to this window's bounds, shifted by the buffer's current translation.
        Graphics g = Application.desktop.graphicBuffer.graphics;
        g.setClip(g.getTranslateX() + x, g.getTranslateY() + y, width, height);
    }

    /** Disable graphics clipping by the bounds of this window. */
    public void disableGraphicsClipping() {
        // Resets the clip to the whole application area, not to any other window.
        Application.desktop.graphicBuffer.graphics.setClip(0, 0
                , Application.width, Application.height);
    }
    
    /**
     * Creates a new window.
     */
    public void create() {
        // Uses an empty title and the full desktop area.
        create("");
    }
    
    /**
     * Creates a new window.
     */
    public void create(int inX, int inY, int inWidth, int inHeight) {
        create(inX, inY, inWidth, inHeight, "");
    }
    
    /**
     * Creates a new window.
     */
    public void create(int inX, int inY, int inWidth, int inHeight, String title) {
        Desktop desktop = Application.desktop;
        // If the desktop is not ready, nothing happens: the bounds are left unchanged and the
        // window is not added.
        if (desktop.ready) {
            x = inX;
            y = inY;
            width = inWidth;
            height = inHeight;
            desktop.addWindow(this, title);
        }
    }
    
    /**
     * Covers the whole desktop.
     */
    public void create(String title) {
        create(0, 0, Desktop.width, Desktop.height, title);
    }
    
    /** This is a virtual method. Called when window activation. */
    public void defaultActivationProc(boolean activeWindow) {
    }
    
    public void onDestroy() {
    }

    public void defaultDestroyProc() {
    }
    
    public void onCreate() {
    }

    /** Destroys this window. */
    public void destroy() {
        Application.desktop.removeWindow(this);
    }

    /**
     * This is a virtual method. It should be override to process user's
     * keyboard click event.
     */
    public void defaultKeyboardProc(int keyStatus, int keyCode) {

    }

    /**
     * This is a virtual method. It should be override to process user's mouse
     * click event.
     */
    public void defaultMouseProcBeforeEventListener(int mouseStatus, int mouseX, int mouseY) {
    }

    /**
     * This is a virtual method. It should be override to process user's mouse
     * click event.
     */
    public void defaultMouseProcAfterEventListener(int mouseStatus, int mouseX, int mouseY) {
    }

    /** This is a virtual method. */
    public void onPaint() {
    }
    
    /** This is a virtual method. It should be override to process accelerometer events. */
    public void defaultAccelerometerProc(int x, int y, int z) {
    }
    
    public void paint() {
    }

    /** Causes this to be repainted. */
    public void repaint() {
        int currentWindowIndex = Application.desktop.windowIndex(this);
        // Nothing is posted when windowIndex returns -1.
        if (currentWindowIndex != -1) {
            Application.eventQueue.postEvent(EventQueue.createEvent(3, 0, currentWindowIndex));
        }
    }
    
    /** Updates the graphics buffers to screen.*/
    public void update() {
        Desktop desktop = Application.desktop;
        // Does nothing when no desktop exists, unlike the other methods here, which use it
        // directly.
        if (desktop != null) {
            desktop.refresh(true);
        }
    }
    
    public void setFocus() {
        Application.desktop.setFocusedWindow(this);
    }
    
    /** Starts rendering and resets the ticker. */
    public void startRender() {
        // Resets the ticker so timing counts from the start of rendering.
        _isRendering = true;
        _ticker.reset();
    }
    
    public void stopRender() {
        _isRendering = false;
    }
    
    public boolean isRendering() {
        return _isRendering;
    }
    
    public Ticker getTicker() {
        return _ticker;
    }
    
    public void render() {
    }
    
    public void animate() {
    }
    
    public void destruct() {
    }
    
    /** Keyboard event listener.*/
    public KeyboardListener pKeyboardListener;
    
    /** Mouse event listener.*/
    public MouseListener pMouseListener;
    
    /** Accelerometer event listener.*/
    public AccelerometerListener pAccelerometerListener;
    
    public interface KeyboardListener {
        /** keyStatus is Window.KEY_PRESSED or KEY_RELEASED. */
        public void handleKeyboardEvent(Window sender, int keyStatus, int keyCode);
    }
    
    public interface MouseListener {
        /** mouseStatus is a Window.MOUSE_STATUS_* value; x and y are desktop-relative. */
        public void handleMouseEvent(Window sender, int mouseStatus, int keyMask, int x, int y);
    }
    
    public interface AccelerometerListener {
        public void handleAccelerometerEvent(Window sender, int x, int y, int z);
    }
}
