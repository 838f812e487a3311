/*
 * Abstract race canvas holding the 3D scene, camera, vehicles, skydome bitmaps and a shared
 * message-box scene, with track setup left to the subclass's init. extraInit places the virtual
 * touch pad; without double buffering it registers this canvas as the pad's paint listener, so
 * paintButton draws the buttons through OpenGL. paintSkydome scrolls the sky horizontally by the
 * camera's heading and vertically by pitch. It draws through the software pixel buffer, a Graphics
 * double buffer or OpenGL, depending on engine type and buffering. setupSkydome must run before
 * paintSkydome, and unloadTemplate releases vehicles and scene references before the base unload.
 */
package com.dorrenix.snowrallycommon;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.j3d.Camera;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.m3g.M3GUtil;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.gameengine.j3d.util.MeshAnalyzer;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.miniawt.VirtualDevice;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.StrBuf;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GenericCanvas extends GameCanvas implements VirtualTPad.VirtualTPadPaintListener {

	// ==============================<< Static >>===============================
	// =============================<< Constants >>============================
	public final static int MSGBOX_NONE = 0;
	public final static int MSGBOX_OK = 1;
	public final static int MSGBOX_YESNO = 2;

	// =============================<< Members >>==============================
	public SceneSprite pSceneGUI;
	public GenericApp app;

	public Scene3D pScene3D;
	public RenderPipeline3D pipeline;
	public Camera camera;
	public Vector3f cameraDir = new Vector3f();
	public float cameraPitch;
	public float steeringSensitivity;

	public int sceneBkgColor;
	public int ambientColor;
	public int fumeColor;
	public int sceneSkyColor;
	public int skydomeWidth;
	public int skydomeHeight;

	protected int startingTick;
	protected int oldPressedKeys;

	public GenericVehicle[] ppRacingVehicle;
	public GenericVehicle pMyVehicle;

	public Bitmap bmpScreen;
	public Bitmap bmpSkydome;

	protected Sound pTrackMusic;
	protected boolean showFPS;
	protected boolean trackMusicStarted;

	protected StrBuf strFps = StrBuf.newInstance();
	public SceneSprite pSceneMsg;
	protected boolean preciseCameraControl;
	public String vehicleName;
	public String trackName;
	public boolean initialized;
	public boolean raceStarted;
	public boolean raceFinished;
	public MeshAnalyzer analyzer;
	public boolean singleSFX = (RealDevice.osSubtype == 10);

	// ==============================<< Methods >>===============================
	public GenericCanvas( GenericApp app ) {
		this.app = app;
	}

	public void closeMessageBox() {
		if (pSceneMsg != null)
			pSceneMsg.visible = false;
	}

	public void extraInit() {
		// Orientation 0 counts as reversed: the pad sits flush with the bottom edge and its left
		// and right buttons move 20 virtual units outward and up; otherwise the pad is raised by
		// 30 virtual units.
		boolean reversed = (VirtualDevice.screenOrientation == 0);
		Application.desktop.initVirtualTPad( 0x808080, 0xff0000,
				0, Desktop.virtualToDesktop(20),
				0x0000ffdf );
		VirtualTPad tPad = Application.desktop.getVirtualTPad();
		tPad.y = height
				- tPad.height
				- Desktop.virtualToDesktop(reversed ? 0 : 30);

		if (reversed) {
			VirtualTPad.TPadButton btnLeft = tPad.getButton( VirtualTPad.BUTTON_LEFT );
			VirtualTPad.TPadButton btnRight = tPad.getButton( VirtualTPad.BUTTON_RIGHT );
			btnLeft.x -= Desktop.virtualToDesktop(20);
			btnLeft.y -= Desktop.virtualToDesktop(20);
			btnRight.x += Desktop.virtualToDesktop(20);
			btnRight.y -= Desktop.virtualToDesktop(20);
		}

		tPad.setState( VirtualTPad.STATE_ACTIVE );

		// Without a double buffer the pad cannot be blitted, so its button textures are loaded
		// here for paintButton to draw by OpenGL.
		if (!Desktop.hasDoubleBuffer) {
			tPad.pVirtualTPadPaintListener = this;
			MiscUtil.initTPadButtonTextureForOpenGL(
					imageWarehouse.getTexture( "/TPad/", "iconFolded.png", true),
					imageWarehouse.getTexture( "/TPad/", "iconExpanded.png", true),
					imageWarehouse.getTexture( "/TPad/", "hintBox.png", true),
					imageWarehouse.getTexture( "/TPad/", "buttonLeft.png", true),
					imageWarehouse.getTexture( "/TPad/", "buttonRight.png", true),
					imageWarehouse.getTexture( "/TPad/", "buttonUp.png", true),
					imageWarehouse.getTexture( "/TPad/", "buttonDown.png", true),
					imageWarehouse.getTexture( "/TPad/", "buttonEnter.png", true)
					);
		}
	}

	/**
	 * Returns the open box's context tag, e.g. "QUIT" or "TIME_OUT", or null when hidden; unlike
	 * isMessageBoxOpen, it needs pSceneMsg to be non-null.
	 */
	public String getMessageBoxContext() {
		return pSceneMsg.visible ?
				pSceneMsg.getSprite( "txtContext" ).getText().toString() : null;
	}

	public abstract void init( int trackNo, int vehicleNo, String playerID );

	public boolean isMessageBoxOpen() {
		return pSceneMsg != null && pSceneMsg.visible;
	}

	@Override
	public void onCreate() {
		// Both J/K/I/M and A/S/W/Z act as left/right/up/down.
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_J, Canvas.LEFT );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_K, Canvas.RIGHT );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_I, Canvas.UP );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_M, Canvas.DOWN );

		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_A, Canvas.LEFT );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_S, Canvas.RIGHT );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_W, Canvas.UP );
		Canvas.mapAndroidKeyToMIDP( KeyEvent.KEYCODE_Z, Canvas.DOWN );
	}

	public void openMessageBox( String strMessage, String strContext,
			int buttonType )
	{
		pSceneMsg.getSprite( "txtMessage" ).setText( strMessage );
		pSceneMsg.getSprite( "txtContext" ).setText( strContext );
		Sprite btnOk = pSceneMsg.getSprite( "btnOk" );
		Sprite btnYes = pSceneMsg.getSprite( "btnYes" );
		Sprite btnNo = pSceneMsg.getSprite( "btnNo" );

		// All three buttons are hidden first, so only those of the chosen type show; an unknown
		// buttonType leaves the previous focusedItem in place.
		btnOk.visible = false;
		btnYes.visible = false;
		btnNo.visible = false;
		if (buttonType == MSGBOX_OK) {
			btnOk.status = 0;
			btnOk.visible = true;
			pSceneMsg.focusedItem = btnOk;
		} else if (buttonType == MSGBOX_YESNO) {
			btnYes.status = 0;
			btnNo.status = 0;
			btnYes.visible = true;
			btnNo.visible = true;
			pSceneMsg.focusedItem = btnYes;
		} else if (buttonType == MSGBOX_NONE) {
			pSceneMsg.focusedItem = null;
		}

		pSceneMsg.visible = true;
		pSceneMsg.updateBuffer();
	}

	public void openQuitMsgBox() {
		// A second quit request while a box is open does nothing; sounds are paused here, whereas
		// the time-out box stops them.
		if (!isMessageBoxOpen()) {
			Application.speaker.pauseAllSounds();

			stopRender();
			openMessageBox( Application.getTextFromLT( "QUIT_NOW",
					"Quit Now ?" ), "QUIT", MSGBOX_YESNO );
			update();
		}
	}

	public void openTimeOutMsgBox() {
		// Trial play time is reset to 0 before the time-out box opens.
		app.playTime = 0;
		Application.speaker.stopAllSounds();
		stopRender();
		openMessageBox( "Trial Times Out.\nThank you for playing!",
				"TIME_OUT", MSGBOX_OK );
		update();
	}

	// ============================<< Override >>===============================
	@Override
	public void paintButton( VirtualTPad.TPadButton btn ) {
		if (!Desktop.hasDoubleBuffer) {
			MiscUtil.paintTPadButtonByOpenGL( pScene3D, btn );
		}
	}

	protected void paintSkydome( float pitch, int horizonOffset ) {
		// The heading comes from twice the asin of cameraDir.x, with the quadrant fixed by the
		// signs of x and z. Scaling by 1/(2π) turns it into a fraction of a turn, e.g. x = 0.5
		// with z > 0 gives 1.047 and then 0.1667.
		float sin = 2 * MathUtil.asin( cameraDir.x );

		float alpha;
		if (cameraDir.x > 0)
			alpha = cameraDir.z > 0 ? sin : 3.1415927f - sin;
		else
			alpha = 6.2831855f + (cameraDir.z > 0 ? sin : -3.1415927f - sin);

		// normalize the angle to one turn
		alpha *= 0.15915494f;

		int tmp = (int) (alpha * skydomeWidth);
		// Doubling the shift makes the sky wrap twice per full turn; e.g. fraction 0.1667 with
		// skydomeWidth 480 gives 80, then 160, so sx = 160.
		tmp <<= 1; // parallax effects.
		int sx = tmp % skydomeWidth;

		// sy follows pitch plus horizonOffset and is clamped to 0 or less, so the sky's top edge
		// never drops below the scene's top; the scene's y is then added.
		int sy = (int) (skydomeHeight * pitch + horizonOffset);
		if (sy > 0)
			sy = 0;
		sy += pScene3D.y;

		// Engine types 0 and below use the software path, filling below the sky with the
		// background color and copying pixels directly.
		if (app.graphicsEngineType <= 0) {
			Bitmap frameBuffer = pipeline.getPixelBuffer();

			// copy the skydome
			frameBuffer.fillRect( sceneBkgColor, 0, sy + skydomeHeight,
					frameBuffer.width, frameBuffer.height - (sy + skydomeHeight) );
			// When the visible width runs past the sky's right end, a second copy at skydomeWidth
			// - sx fills the gap; e.g. sx = 160, width 480, screen 400 gives 560 > 480, so a copy
			// is drawn at x = 320.
			bmpSkydome.copyToBitmap( frameBuffer, -sx, sy );
			if ((sx + bmpScreen.width) > skydomeWidth)
				bmpSkydome.copyToBitmap( frameBuffer, skydomeWidth - sx, sy );
		} else if (Desktop.hasDoubleBuffer) {
			Graphics g = bmpScreen.graphics;
			{
				g.setColor( sceneBkgColor );
				g.fillRect( 0, sy + skydomeHeight, bmpScreen.width,
						bmpScreen.height - (sy + skydomeHeight) );

				g.drawRGB( bmpSkydome.pixelBuffer, bmpSkydome.pixelOffset,
						skydomeWidth, -sx, sy, skydomeWidth, skydomeHeight,
						false );
				if ((sx + bmpScreen.width) > skydomeWidth)
					g.drawRGB( bmpSkydome.pixelBuffer, bmpSkydome.pixelOffset,
							skydomeWidth, skydomeWidth - sx, sy, skydomeWidth,
							skydomeHeight, false );
			}
		} else {
			// The OpenGL path clears the whole frame to the background color instead of filling
			// only below the sky.
			OpenGLUtil.clearFrameBuffer( sceneBkgColor );
			OpenGLUtil.drawImage( pScene3D, bmpSkydome, -sx, sy, skydomeWidth,
					skydomeHeight, 1.0f, 0.99f );
			if ((sx + pScene3D.width) > skydomeWidth)
				OpenGLUtil.drawImage( pScene3D, bmpSkydome, skydomeWidth - sx,
						sy, skydomeWidth, skydomeHeight, 1.0f, 0.99f );
		}

	}

	public void preloadAllTexturesToGPU( Group3D pGrp ) {
		if (app.graphicsEngineType == 1) // M3G
			M3GUtil.preloadAllTexturesToGPU( pGrp );
		else if (app.graphicsEngineType == 2) // OpenGL
			OpenGLUtil.preloadAllTexturesToGPU( pGrp );
	}

	protected void setupSkydome( String dir, int bkgColor, int gradient ) {
		// The bottom gradient/2 rows are filled with sceneBkgColor, and the bottom gradient rows
		// are then blended with bkgColor. Alpha peaks at 255 at the band's middle and falls by
		// step per row; e.g. gradient 20 gives step 25, 255 at ten rows up, 30 at the last row and
		// 5 at the top row.
		bmpScreen = pScene3D.getBitmap();

		Texture sky = imageWarehouse.getTexture( dir, "skydome.jpg",
				false );
		bmpSkydome = sky.bitmap;
		int iSkyWidth = bmpSkydome.width;
		int iSkyHeight = bmpSkydome.height;

		// end part of the sky
		bmpSkydome.fillRect( sceneBkgColor, 0, iSkyHeight - (gradient >> 1),
				iSkyWidth, gradient >> 1 );

		int[] pixels = bmpSkydome.pixelBuffer;
		int baseAddr = bmpSkydome.pixelOffset;
		// gradient must be at least 2, or gradient >> 1 is 0 and the division throws
		// ArithmeticException.
		int step = 250 / (gradient >> 1);
		for (int y = -gradient; y < 0; y++) {
			int alpha = 255 - Math.abs( -(gradient >> 1) - y ) * step;
			int addr = baseAddr + (iSkyHeight + y) * iSkyWidth;
			for (int x = 0; x < iSkyWidth; x++) {
				pixels[addr] = Color.modulate( bkgColor, pixels[addr],
						alpha );
				addr++;
			}
		}

		// Sizes are converted to desktop units; the bitmap is resized only under double buffering,
		// while OpenGL drawing is simply given these sizes.
		skydomeWidth = Desktop.virtualToDesktop( sky.width );
		skydomeHeight = Desktop.virtualToDesktop( sky.height );

		// scale it here !
		if (Desktop.hasDoubleBuffer) {
			sky.resize( skydomeWidth, skydomeHeight );
		}
		// Re-read after the resize so bmpSkydome refers to sky's current bitmap.
		bmpSkydome = sky.bitmap;

		System.gc();
	}

	public int strToColor( StrBuf str ) {
		// Surrounding spaces, tabs, quotes and parentheses are trimmed before parsing the color.
		str.trim( " \t\"()" );
		return str.toColor();
	}

	@Override
	public void unloadTemplate() {
		// Nothing is released unless a template is loaded.
		if (getTemplate() != null) {
			if (analyzer != null) {
				analyzer.destruct();
				analyzer = null;
			}
			pipeline = null;
			camera = null;
			pTrackMusic = null;
			pScene3D = null;
			pSceneMsg = null;
			pSceneGUI = null;

			if (ppRacingVehicle != null) {
				for (int i = 0; i < ppRacingVehicle.length; i++)
					ppRacingVehicle[i].destruct();
				ppRacingVehicle = null;
			}
			// pMyVehicle must be set whenever a template is loaded, since it is destructed without
			// a null check.
			pMyVehicle.destruct();
			pMyVehicle = null;

			bmpScreen = null;
			bmpSkydome = null;

			super.unloadTemplate();
		}
	}

	public void unloadTextureFromGPU( Texture texture ) {
		if (app.graphicsEngineType == 1) // M3G
			M3GUtil.unloadTextureFromGPU( texture );
		else if (app.graphicsEngineType == 2) // OpenGL
			OpenGLUtil.unloadTextureFromGPU( texture );
	}

	public void vibrate( int durationInMilliseconds ) {
		// Vibration uses the Android vibrator service obtained through the application.
		Vibrator v = (Vibrator) app.getSystemService( Context.VIBRATOR_SERVICE );
		v.vibrate( durationInMilliseconds );
	}
}
