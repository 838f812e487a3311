/*
 * Saves page templates as record stores and loads them into a GameCanvas, then checks the scenes
 * and sprites built, a buffered scene's pixels, texture animation during render, size scaling for
 * a textured sprite and checkbox status. setUp creates the activity, installs an event queue and a
 * 320x240 double buffer, then stores and loads the first page.
 */
package com.dorrenix.minifc.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.stubs.HostTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A page built from a template saved as a record store, which Properties.load prefers to assets.
 */
@RunWith(HostTestRunner.class)
public class PageTemplateTest {
	private GameCanvas canvas;

	@Before
	public void setUp() throws Exception {
		// Creating the activity runs its onCreate, which the record store needs before it can find
		// the files directory.
		Robolectric.buildActivity(Application.class).create();
		// the queue that loadTemplate clears, made by the message loop's start
		Constructor<?> queue = Class.forName("com.dorrenix.minifc.miniawt.EventQueue").getDeclaredConstructor();
		queue.setAccessible(true);
		Field eventQueue = Application.class.getDeclaredField("eventQueue");
		eventQueue.setAccessible(true);
		eventQueue.set(null, queue.newInstance());
		Desktop.scaling = 65536;
		// A double-buffered desktop with a 320x240 buffer, the same size as the canvas below,
		// gives scenes a surface to draw on.
		Desktop.hasDoubleBuffer = true;
		Application.desktop.graphicBuffer = new Bitmap(320, 240);

		// Each line is name=key=value pairs. The two SceneSprite lines become scenes, and the
		// sprites name their scene through container.
		byte[] text = ("SceneBox=type=SceneSprite, x=200, width=100, height=50, buffered=true\n"
				+ "txtBox=type=Sprite, container=SceneBox, x=5, y=5, width=90, height=40, color=0x00FF00, text=Hello world, textAlignment=CENTER\n"
				+ "SceneGUI=type=SceneSprite, width=200, height=100\n"
				+ "btnLink=type=Sprite, container=SceneGUI, x=10, y=10, width=40, height=20, GUIType=HYPERLINK, href=page2.txt\n"
				+ "star=type=Sprite, container=SceneGUI, x=0, y=70, width=10, height=10, number=3\n").getBytes("UTF-8");
		// The store name starts with the directory and file that loadTemplate is given, so the
		// template is read from this store.
		RecordStore.openRecordStore("P:/t/page1.txt", true).addRecord(text, 0, text.length);
		canvas = new GameCanvas();
		canvas.width = 320;
		canvas.height = 240;
		canvas.loadTemplate("/t/", "page1.txt");
	}

	@Test
	public void buildsScenesAndSpritesAndDrawsBufferedScenes() {
		// Only SceneBox and SceneGUI count as scenes; the other three lines are sprites inside
		// them.
		assertEquals(2, canvas.scenes.size);
		SceneSprite gui = (SceneSprite) canvas.getScene("SceneGUI");
		assertEquals(200, gui.width);
		// The HYPERLINK type is stored on the sprite as guiType 3.
		assertEquals(3, canvas.getSprite("btnLink").guiType);
		// number=3 makes the sprites star0, star1 and star2, each later one with a higher z.
		assertTrue(gui.getSprite("star2") != null && gui.getSprite("star2").z > gui.getSprite("star0").z);
		// the buffered scene drew its sprite into its own bitmap at load
		Bitmap box = canvas.getScene("SceneBox").getBitmap();
		int[] pixel = new int[1];
		// Pixel (8, 42) is inside the text box, which covers 5..94 across and 5..44 down, and away
		// from its centred text. It shows the box colour with alpha forced to FF.
		box.image._androidBitmap.getPixels(pixel, 0, 1, 8, 42, 1, 1);
		assertEquals(0xFF00FF00, pixel[0]);
	}

	@Test
	public void shownTexturesAnimateUnlessDisabled() {
		SceneSprite gui = (SceneSprite) canvas.getScene("SceneGUI");
		Sprite movie = gui.getSprite("star0"), speedometer = gui.getSprite("star1"), hidden = gui.getSprite("star2");
		movie.texture = canvas.imageWarehouse.getTexture("/gui/", "movie0.gif", false);
		speedometer.texture = canvas.imageWarehouse.getTexture("/gui/", "speedometer.gif", false);
		speedometer.texture.animationEnabled = false;
		hidden.texture = canvas.imageWarehouse.getTexture("/gui/", "movie1.gif", false);
		hidden.visible = false;
		// movie0 has 0.2 s frames, so 0.25 s moves the shown movie to frame 1. The disabled
		// texture and the hidden sprite's texture stay on frame 0.
		gui.render(0.25F);
		assertTrue(movie.texture.bitmap == movie.texture.surfaces[1]);
		assertTrue(speedometer.texture.bitmap == speedometer.texture.surfaces[0]);
		assertTrue(hidden.texture.bitmap == hidden.texture.surfaces[0]);
	}

	@Test
	public void aTexturedSpriteScalesOnlyTheSizeItLacks() throws Exception {
		// Doubles the scale before the second page is loaded.
		Desktop.scaling = 0x20000;
		byte[] text = ("Scene=type=SceneSprite, width=100, height=100\n"
				+ "arrow=type=Sprite, container=Scene, width=20, texture=../gui/arrowL1.gif\n").getBytes("UTF-8");
		RecordStore.openRecordStore("P:/t/page2.txt", true).addRecord(text, 0, text.length);
		canvas.loadTemplate("/t/", "page2.txt");
		// 20 wide as given and the texture's 32 high, both doubled once
		Sprite arrow = canvas.getSprite("arrow");
		assertEquals(40, arrow.width);
		assertEquals(64, arrow.height);
	}

	@Test
	public void checkboxStatusReadsWhatWasSetElseTheDefault() {
		// Nothing has been set for txtBox yet, so the given default comes back.
		assertTrue(canvas.getCheckboxStatus("txtBox", true));
		canvas.setCheckboxStatus(canvas.getSprite("txtBox"), true);
		assertTrue(canvas.getCheckboxStatus("txtBox"));
	}
}
