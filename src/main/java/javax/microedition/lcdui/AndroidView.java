/*
 * Connects an Android SurfaceView to a MIDP-style Canvas, turning drawing, key and touch events
 * into calls on that Canvas. invalidate paints through onDraw in one of three ways: into an
 * off-screen bitmap that is then copied onto a locked surface, straight onto the locked surface,
 * or with no Android canvas when the surface is bound to OpenGL. When nothing is painted it calls
 * fakePaint instead. onLayout sizes the surface and buffer on the first layout and then sends
 * showNotify, after which onSizeChanged forwards later sizes. Keys go through the static keyMap
 * table, and touch moves are thinned by distance and a sleep.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.midlet.MIDlet;

class AndroidView  extends SurfaceView implements SurfaceHolder.Callback
{
	public AndroidView(Canvas canvas, MIDlet midlet)
	{
		super(midlet);
		mCanvas = canvas;
		mMidlet = midlet;

		mHolder = getHolder();
		mHolder.setType(mCanvas._isDoubleBuffered ? SurfaceHolder.SURFACE_TYPE_NORMAL : SurfaceHolder.SURFACE_TYPE_GPU);

		mHolder.addCallback(this);
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
	
	public void invalidate()
	{
		// painted stays false whenever onDraw is skipped: no holder, an exit for restart, an
		// invalid surface, a canvas neither bound to OpenGL nor double-buffered, or lockCanvas
		// returning null; each of these ends in fakePaint.
		boolean painted = false;
		if (mHolder != null)
		{
			if (!mMidlet._isExitingForRestart)
			{
				if (mHolder.getSurface().isValid())
				{
					if (!mCanvas._surfaceIsBoundToOpenGL)
					{
						if (mCanvas._isDoubleBuffered)
						{
							android.graphics.Canvas surfacecanvas = mHolder.lockCanvas();
							if (surfacecanvas != null)
							{
								// mBufferDraw exists only after the first onLayout on a
								// double-buffered canvas, so earlier frames are drawn straight
								// onto the locked surface canvas.
								if (mBufferDraw != null)
								{
									onDraw(mBufferCanvas);
									surfacecanvas.drawBitmap(mBufferDraw, 0, 0, null);
									painted = true;
								}
								else
								{
									onDraw(surfacecanvas);
									painted = true;
								}
								// Every non-null locked canvas is unlocked and posted, whichever
								// branch drew into it.
								mHolder.unlockCanvasAndPost(surfacecanvas);
							}
						}
					}
					else
					{
						// Surface is bound to OpenGL, so no Android canvas is passed
						onDraw(null);
						painted = true;
					}
				}
			}
		}
		
		if (!painted)	
		{
	    	if (mCanvas != null)
	    		mCanvas.fakePaint();
		}
	}
	
	// Hands the Android canvas to the Graphics and lets the Canvas paint itself
	@Override
    protected void onDraw(android.graphics.Canvas canvas)
	{
		mGraphics.setCanvas(canvas);
		mCanvas.paint(mGraphics);
    }
	
	@Override
	protected void onFocusChanged(boolean hasWindowFocus, int direction, Rect previouslyFocusedRect)
	{		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		int repeatCount = event.getRepeatCount();
		boolean handled = true;
		
		int key = -1;
		// keyMap has 85 entries, so codes outside 0..84 stay -1 and return false, leaving the
		// event to Android.
		if (keyCode >= 0 && keyCode <= 84)
			key = keyMap[keyCode];
		
		if (key != -1)
		{
			// A repeat count of 0 marks the first down event; while the key is held Android
			// resends it with counts 1, 2, and so on, and these become keyRepeated.
			if (repeatCount == 0)
				mCanvas.keyPressed(key);
			else
				mCanvas.keyRepeated(key);
		}
		else
		{
			handled = false;
		}

		return handled;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		int key = -1;
		if (keyCode >= 0 && keyCode <= 84)
			key = keyMap[keyCode];
		
		if (key != -1)
		{
			mCanvas.keyReleased(key);
		}
		else
		{
			handled = false;
		}

		return handled;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Runs once, so the surface and buffer keep the first measured size; a 480x800 view gets a
		// 480x800 ARGB_8888 bitmap that later size changes do not recreate.
		if (mFirstOnLayout)
		{
			mFirstOnLayout = false;
			
			int width = getWidth();
			int height = getHeight();
			
			mHolder.setFixedSize(width, height);
			
			
			if (mCanvas._isDoubleBuffered)
			{
				mBufferDraw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mBufferCanvas = new android.graphics.Canvas(mBufferDraw);
			
				mBufferCanvas.save();
			}
			
			// Focus is taken so that key events reach onKeyDown and onKeyUp.
			setKeepScreenOn(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
			
			// The canvas is told it is shown only after the surface, buffer and focus are set up.
			mCanvas.showNotify();
			mCanvas.showNotify2(mGraphics);
		}
	}

	// The first size arrives before the first onLayout, which reports it through showNotify. A
	// later size is painted once after the canvas is told of it.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (!mFirstOnLayout)
		{
			mCanvas.sizeChanged(w, h);
			invalidate();
		}
	}

	/**
	 * Indexed by Android key code 0..84; each entry holds a Canvas key code, or -1 when the key is
	 * unmapped.
	 */
	static int keyMap[];
	private Graphics mGraphics = new Graphics(null);
	private SurfaceHolder mHolder;
	private Bitmap mBufferDraw;
	private android.graphics.Canvas mBufferCanvas;
	private boolean mFirstOnLayout = true;
	
	private Canvas mCanvas;
	private MIDlet mMidlet;
	
	/**
	 * Static, so all views share them; the far-off start value makes a move without an earlier
	 * press always reported.
	 */
	private static int lastPointerX = -10000;
	private static int lastPointerY = -10000;
	
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_MOVE)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			
	        // Moves of 8 pixels or less on both axes from the last reported position are dropped.
	        if (Math.abs(lastPointerX - x) > 8 || Math.abs(lastPointerY - y) > 8)
	        {
	        	// Starting from (100,100), a move to (105,109) has dy 9 > 8, so it is reported and
	        	// becomes the new reference; a move to (108,104) would be dropped.
	        	mCanvas.pointerDragged(x, y);
	        	lastPointerX = x;
	        	lastPointerY = y;
	        }

			try
			{
				// Each move event, reported or not, blocks the UI thread for 80 ms, which limits
				// how often drag events arrive.
				Thread.sleep(80);
			}
			catch (InterruptedException e)
			{
			}
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();

			mCanvas.pointerPressed(x, y);

	        lastPointerX = x;
	        lastPointerY = y;
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();

			// The release does not reset the last position; the next press overwrites it.
			mCanvas.pointerReleased(x, y);
		}

		// Event handled so return true
		return true;
	}
	
	static
	{
		keyMap = new int[85];
		// Every slot starts as -1, the unmapped marker that onKeyDown and onKeyUp test.
		for (int q = 0 ; q <= 84 ; q++)
			keyMap[q] = -1;

		// Letter keys of a QWERTY keyboard stand in for the phone keypad
		keyMap[KeyEvent.KEYCODE_AT] = Canvas.KEY_NUM0;
		keyMap[KeyEvent.KEYCODE_W] = Canvas.KEY_NUM1;
		keyMap[KeyEvent.KEYCODE_E] = Canvas.KEY_NUM2;
		keyMap[KeyEvent.KEYCODE_R] = Canvas.KEY_NUM3;
		keyMap[KeyEvent.KEYCODE_S] = Canvas.KEY_NUM4;
		keyMap[KeyEvent.KEYCODE_D] = Canvas.KEY_NUM5;
		keyMap[KeyEvent.KEYCODE_F] = Canvas.KEY_NUM6;
		keyMap[KeyEvent.KEYCODE_Z] = Canvas.KEY_NUM7;
		keyMap[KeyEvent.KEYCODE_X] = Canvas.KEY_NUM8;
		keyMap[KeyEvent.KEYCODE_C] = Canvas.KEY_NUM9;
		keyMap[KeyEvent.KEYCODE_A] = Canvas.KEY_POUND;
		keyMap[KeyEvent.KEYCODE_Q] = Canvas.KEY_STAR;

		// Digit keys give the same keypad codes as the letter layout above, so either input yields
		// one key.
		keyMap[KeyEvent.KEYCODE_0] = Canvas.KEY_NUM0;
		keyMap[KeyEvent.KEYCODE_1] = Canvas.KEY_NUM1;
		keyMap[KeyEvent.KEYCODE_2] = Canvas.KEY_NUM2;
		keyMap[KeyEvent.KEYCODE_3] = Canvas.KEY_NUM3;
		keyMap[KeyEvent.KEYCODE_4] = Canvas.KEY_NUM4;
		keyMap[KeyEvent.KEYCODE_5] = Canvas.KEY_NUM5;
		keyMap[KeyEvent.KEYCODE_6] = Canvas.KEY_NUM6;
		keyMap[KeyEvent.KEYCODE_7] = Canvas.KEY_NUM7;
		keyMap[KeyEvent.KEYCODE_8] = Canvas.KEY_NUM8;
		keyMap[KeyEvent.KEYCODE_9] = Canvas.KEY_NUM9;
		keyMap[KeyEvent.KEYCODE_POUND] = Canvas.KEY_POUND;
		keyMap[KeyEvent.KEYCODE_STAR] = Canvas.KEY_STAR;
		
		keyMap[KeyEvent.KEYCODE_DPAD_LEFT] = Canvas.LEFT;
		keyMap[KeyEvent.KEYCODE_DPAD_RIGHT] = Canvas.RIGHT;
		keyMap[KeyEvent.KEYCODE_DPAD_UP] = Canvas.UP;
		keyMap[KeyEvent.KEYCODE_DPAD_DOWN] = Canvas.DOWN;
		// Three Android keys all map to FIRE.
		keyMap[KeyEvent.KEYCODE_DPAD_CENTER] = Canvas.FIRE;
		keyMap[KeyEvent.KEYCODE_ENTER] = Canvas.FIRE;
		keyMap[KeyEvent.KEYCODE_SPACE] = Canvas.FIRE;
	}
}
