/*
 * Tests two 3D rendering paths: the software OmniG pipeline, which draws into a scene's target
 * bitmap and rasterizer pixel buffer, and the OpenGL helpers, which run against a GL10 proxy that
 * records each call. The helpers build an 8x8 scene, place a camera-facing quad in a group and
 * render through the pipeline the scene holds. picture turns a pixel buffer into rows of '#' and
 * '.' so that an expected image reads as text. JUnit makes a new instance for each test, so each
 * test starts with its own empty glCalls.
 */
package com.dorrenix.minifc.gameengine.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.GameCanvas;
import com.dorrenix.minifc.gameengine.j3d.omnig.OmniGUtil;
import com.dorrenix.minifc.gameengine.j3d.omnig.RenderPipeline3DOmniG;
import com.dorrenix.minifc.gameengine.j3d.opengl.OpenGLUtil;
import com.dorrenix.minifc.gameengine.j3d.opengl.RenderPipeline3DOpenGL;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.stubs.HostTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.CanvasTest;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class RendererTest {
	/** GL calls as "name firstArgument"; every call does nothing. */
	private final List<String> glCalls = new ArrayList<String>();
	/**
	 * Every GL10 method goes to this handler, which records only the method name and its first
	 * argument, so a test can look for entries such as "glEnable " + GL_LIGHTING; int results come
	 * back as 0 and boolean results as false.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (proxy, method, args) -> {
		glCalls.add(method.getName() + " " + (args == null ? "" : args[0]));
		Class<?> type = method.getReturnType();
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	});

	/**
	 * Each test builds its own scene; its container is set to a new GameCanvas before any pipeline
	 * or util call uses the scene.
	 */
	private static Scene3D scene() {
		Scene3D scene = new Scene3D(0, 0, 8, 8, -1, null);
		scene.container = new GameCanvas();
		return scene;
	}

	/** Rows of the pixels, '#' for a drawn one. */
	private static String picture(int[] pixels, int width) {
		StringBuilder s = new StringBuilder();
		// A newline follows every width-th pixel: with width 5, pixels 0 to 4 form the first row
		// and index 4 ends it.
		for (int i = 0; i < pixels.length; i++)
			s.append(pixels[i] != 0 ? '#' : '.').append((i + 1) % width == 0 ? "\n" : "");
		return s.toString();
	}

	private static String blendedFill(Scene3D scene, int x, int y, int w, int h) {
		// A new 5x4 bitmap on every call keeps earlier fills out of the next picture; the fill is
		// white at alpha 128.
		scene._targetBitmap = new Bitmap(5, 4, true);
		OmniGUtil.fillRect(scene, x, y, w, h, 0xFFFFFF, 128);
		return picture(scene._targetBitmap.pixelBuffer, 5);
	}

	@Test
	public void blendedRectsLandOnTheirOwnPixels() {
		Scene3D scene = scene();
		// The pipeline is built only for what its constructor does to the scene; the instance is
		// not kept.
		new RenderPipeline3DOmniG(scene);
		// rows follow the bitmap's width, not the rect's
		assertEquals(".....\n.##..\n.##..\n.....\n", blendedFill(scene, 1, 1, 2, 2));
		// the part over the top left edge is cut off
		assertEquals("##...\n##...\n.....\n.....\n", blendedFill(scene, -1, -1, 3, 3));
		// the scene's position counts, as for unblended rects
		scene.x = 2;
		scene.y = 1;
		// With the scene at (2, 1), the 1x1 rect at (0, 0) lands in column 2 of row 1.
		assertEquals(".....\n..#..\n.....\n.....\n", blendedFill(scene, 0, 0, 1, 1));
	}

	/** An 8x8 quad facing the camera, from two triangles with their own copies of the shared corners. */
	private static Object3D quad(Scene3D scene, Material3D material) {
		Object3D quad = new Object3D();
		quad.material = material;
		material.doubleSide = true;
		// Triangle one is (-4,-4), (4,-4), (4,4) and triangle two is (-4,-4), (4,4), (-4,4), so
		// vertex 3 equals vertex 0 and vertex 4 equals vertex 2.
		float[] corners = { -4, -4, 4, -4, 4, 4, -4, -4, 4, 4, -4, 4 };
		for (int i = 0; i < corners.length; i += 2)
			quad.addVertex(corners[i], corners[i + 1], 0);
		quad.addTriangle(0, 1, 2);
		quad.addTriangle(3, 4, 5);
		Group3D group = new Group3D();
		group.addObject("quad", quad);
		group.addMaterial("material", material);
		scene.addGroup("group", group);
		// The target bitmap and the group are in place before init3D runs.
		scene._targetBitmap = new Bitmap(8, 8);
		scene.init3D(0);
		return quad;
	}

	private static int[] render(Scene3D scene) {
		RenderPipeline3DOmniG pipeline = (RenderPipeline3DOmniG) scene.renderPipeline;
		// The buffer is cleared first so the picture holds only this frame's pixels.
		Arrays.fill(pipeline.rasterizer.pixelBuffer, 0);
		pipeline.render(0);
		return pipeline.rasterizer.pixelBuffer;
	}

	@Test
	public void vertexIndicesFollowTheVertexListsOffset() {
		Scene3D scene = scene();
		Object3D quad = quad(scene, new Material3D());
		String picture = picture(render(scene), 8);
		assertTrue(picture, picture.contains("#"));

		// sorted by position: vertex 3 repeats vertex 0 and vertex 4 vertex 2
		quad._vertexIndices = new short[] { 0, 3 << 1 | 1, 1 << 1, 2 << 1, 4 << 1 | 1, 5 << 1 };
		com.dorrenix.minifc.ministl.ArrayList vertices = quad.vertices;
		// The backing array is moved up by two slots and bufferOffset set to 2; an unchanged
		// picture shows that indices are read relative to the offset.
		Object[] shifted = new Object[vertices.size + 2];
		System.arraycopy(vertices.buffer, 0, shifted, 2, vertices.size);
		vertices.buffer = shifted;
		vertices.bufferOffset = 2;
		assertEquals(picture, picture(render(scene), 8));
	}

	@Test
	public void environmentMapWiderThanHighIsSampledInside() {
		MIDlet.assetManager = RuntimeEnvironment.getApplication().getAssets();
		// gui/btnBig.gif becomes 32x16; each texel is made its own index
		Texture envmap = new Texture("/gui/btnBig.gif", true);
		// Making each texel equal to its own index means a sampled pixel gives its row and column:
		// row 15, column 15 is 15 * 32 + 15 = 495.
		for (int i = 0; i < 32 * 16; i++)
			envmap.bitmap.pixelBuffer[i] = i;
		Material3D material = new Material3D();
		material.detailLevel = 5;
		material.envmap = envmap;
		Scene3D scene = scene();
		quad(scene, material);
		// a normal facing the camera looks up u = v = 127, masked to 15 and 15 of the 16 rows
		assertEquals(15 * 32 + 15, render(scene)[4 * 8 + 4] & 0xFFFFFF);
	}

	@Test
	public void outlinesAndColourKeyedImagesThroughOpenGL() {
		OpenGLUtil.init(gl);
		Scene3D scene = scene();
		OpenGLUtil.drawRect(scene, 1, 1, 4, 4, 0xFF0000, 0);
		OpenGLUtil.fillRect(scene, 1, 1, 4, 4, 0xFF0000, 0);
		// Only draw calls are kept, so state calls do not affect the check; the recorded first
		// argument of each draw call is its primitive mode.
		glCalls.removeIf(call -> !call.startsWith("glDraw"));
		assertEquals("[glDrawElements " + GL10.GL_LINE_LOOP + ", glDrawArrays " + GL10.GL_TRIANGLE_STRIP + "]", glCalls.toString());

		// the key colour becomes see-through, the rest opaque
		Bitmap image = new Bitmap(2, 1, true, new int[] { 0xFF00FF, 0x123456 });
		image.transparentColor = 0xFF00FF;
		OpenGLUtil.drawImage(scene, image, 0, 0, 2, 1);
		// drawImage rewrites the image's pixel buffer in place; the top byte of each pixel is then
		// 0 for the key colour and ff for the other pixel.
		assertEquals("0 ff", Integer.toHexString(image.pixelBuffer[0] >>> 24) + " " + Integer.toHexString(image.pixelBuffer[1] >>> 24));
	}

	@Test
	public void unlitSceneDrawsWithoutNormals() {
		// A Desktop is made current on a display hosted by a Robolectric activity before the
		// OpenGL pipeline is built.
		Application.desktop = new Desktop();
		Display.getDisplay(Robolectric.buildActivity(CanvasTest.Host.class).create().get()).setCurrent(Application.desktop);
		Scene3D scene = scene();
		scene.lightingEnabled = false;
		RenderPipeline3DOpenGL pipeline = new RenderPipeline3DOpenGL(scene);
		// The recording proxy goes to both the pipeline and OpenGLUtil, so every GL call
		// renderObject makes lands in glCalls.
		pipeline.gl = gl;
		OpenGLUtil.init(gl);
		Object3D triangle = new Object3D();
		triangle.addVertex(0, 0, 0);
		triangle.addVertex(1, 0, 0);
		triangle.addVertex(0, 1, 0);
		triangle.addTriangle(0, 1, 2);
		new Group3D().addObject("triangle", triangle);
		triangle.build();
		triangle.buildExtraDataFor3D(2);
		// the detail level is raised after the buffers were built without normals
		triangle.material.detailLevel = 3;
		pipeline.renderObject(triangle);
		// On failure the message lists all recorded calls.
		assertFalse(glCalls.toString(), glCalls.contains("glEnableClientState " + GL10.GL_NORMAL_ARRAY));
		assertFalse(glCalls.contains("glEnable " + GL10.GL_LIGHTING));
	}
}
