/*
 * Static helpers around one GL10 handle set by init. They draw 2D rectangles and images over a
 * scene under a temporary top-left orthographic projection, convert colors, vectors and matrices
 * to 16.16 fixed point, and upload bitmaps as textures after rewriting their alpha in place. init
 * must run before any drawing, because it builds the shared unit-quad vertex, texture-coordinate
 * and outline buffers. The viewport last set is kept in static fields so 2D draws can put it back
 * and clearFrameBuffer can scissor to it.
 */
package com.dorrenix.minifc.gameengine.j3d.opengl;

import android.opengl.GLUtils;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.ArrayList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLUtil {
	/**
	 * Last viewport passed to GL, relative to the Desktop offset, which is added only when calling
	 * GL.
	 */
	private static int viewportX, viewportY, viewportWidth, viewportHeight;
	private static GL10 gl;
	
	private static ByteBuffer vertexBuffer;
	private static ByteBuffer texCoordBuffer;
	private static ByteBuffer outlineIndices;
	
	public  static boolean isInitialized = false;
	
	/**
	 * Scratch arrays reused on every call; getColorxv and getVectorxv return these same arrays, so
	 * each call overwrites the previous result.
	 */
	private static int[] matrixBuffer = new int[16];
	private static int[] colorBuffer = new int[4];
	private static int[] vectorBuffer = new int[4];
	
	/**
	 * Draws the shared unit quad scaled to width x height at pixel x,y. alpha is a transparency: 0
	 * leaves blending off, and the GL alpha is 0xFF - alpha, so 0x40 gives 0xBF.
	 */
	public static void _drawRect(Scene scene, int x, int y, int width, int height,
			int rgb, int alpha, boolean fill) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		if (alpha != 0) {
			gl.glEnable(GL10.GL_BLEND);
		} else {
			gl.glDisable(GL10.GL_BLEND);
		}
		
		int[] rgba = OpenGLUtil.getColorxv(rgb, 0xFF - alpha);
		gl.glColor4x(rgba[0], rgba[1], rgba[2], rgba[3]);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// Shifting by 16 turns whole pixels into 16.16 fixed point.
		gl.glTranslatex(x << 16, y << 16, 0);
		gl.glScalex(width << 16, height << 16, 0x00010000);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthox(0, scene.width << 16, (scene.height << 16), 0, -(1 << 16),  (1 << 16));
		
		// The previous viewport is saved here because setViewport(scene) overwrites the static
		// fields, and it is restored at the end.
		int lastViewportX = viewportX;
		int lastViewportY = viewportY;
		int lastViewportWidth = viewportWidth;
		int lastViewportHeight = viewportHeight;
		setViewport(scene);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		// A fill draws the four vertices as a triangle strip; an outline goes through
		// outlineIndices, because strip order zigzags across the quad.
		if (fill)
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		else
			gl.glDrawElements(GL10.GL_LINE_LOOP, 4, GL10.GL_UNSIGNED_BYTE, outlineIndices);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Depth test is switched back on, while the other states disabled above stay off.
		gl.glEnable(GL10.GL_DEPTH_TEST);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		setViewport(lastViewportX, lastViewportY, lastViewportWidth, lastViewportHeight);
	}

	/**
	 * Does nothing without a GL handle. A textureId of -1 means no name yet, so one is generated
	 * and stored on the bitmap. Pixels are sent only while isInGPU is false. Quality 2 selects
	 * nearest filtering and any other nonzero value selects linear; 0 follows the global
	 * textureQuality, where 0 means nearest.
	 */
	private static void uploadBitmapTexture(Bitmap image, int internalFormat, int quality) {
		if (gl != null) {
			int textureId = image.textureId;
			if (textureId == -1) {
				int[] textureIds = new int[1];
				gl.glGenTextures(1, textureIds, 0);
				textureId = textureIds[0];
				image.textureId = textureId;
			}
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			
			int filter;
			if (quality != 0) {
				filter = quality == 2 ? GL10.GL_NEAREST : GL10.GL_LINEAR;
			} else {
				// Default quality follows the global texture quality setting
				filter = RenderPipeline3D.textureQuality == 0
					? GL10.GL_NEAREST : GL10.GL_LINEAR;
			}
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
			
			if (!image.isInGPU) {
				int[] rgbData = image.pixelBuffer;
				// The same enum serves as both internal and external format, so anything other
				// than LUMINANCE_ALPHA is uploaded as RGBA.
				int pixelSize = internalFormat == GL10.GL_LUMINANCE_ALPHA
					? GL10.GL_LUMINANCE_ALPHA : GL10.GL_RGBA;
				
				if (rgbData != null) {
					int offset = image.pixelOffset;
					int pixelNum = image.pixelNum;
					
					// The swap turns 0xAARRGGBB into 0xAABBGGRR in place, for example 0xFF112233
					// becomes 0xFF332211, so the CPU buffer no longer holds ARGB afterwards.
					if (internalFormat != GL10.GL_LUMINANCE_ALPHA) {
						int pos = offset;
						for (int i = 0; i < pixelNum; ++i) {
							int rgba = rgbData[pos];
							// Swap RB
							rgbData[pos++] = (rgba & 0x000000FF) << 16 | (rgba & 0xFF00FF00)
								| ((rgba >> 16) & 0x000000FF);
						}
					}
					
					IntBuffer intBuffer = IntBuffer.wrap(rgbData, image.pixelOffset, pixelNum);
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, pixelSize,
						image.width, image.height, 0, pixelSize, GL10.GL_UNSIGNED_BYTE, intBuffer);
				} else {
					// Without an int pixel buffer, the backing Android bitmap is uploaded through
					// GLUtils.
					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image.image._androidBitmap, 0);
				}
				
				image.isInGPU = true;
			}
		}
	}
	
	/**
	 * The scissor limits the clear to the last viewport. Each 8-bit channel shifted left by 8
	 * becomes 16.16, so 0xFF gives 0xFF00, just under 1.0; alpha is cleared to 0.
	 */
	public static void clearFrameBuffer(int color) {
		gl.glEnable(GL10.GL_SCISSOR_TEST);
		gl.glScissor(viewportX + Desktop.x, viewportY + Desktop.y,
			viewportWidth, viewportHeight);
		
		gl.glClearColorx(((color >> 16) & 0xFF) << 8,
				((color >> 8) & 0xFF) << 8, (color & 0xFF) << 8, 0x00);
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		gl.glDisable(GL10.GL_SCISSOR_TEST);
	}
	
	public static void drawImage(Scene scene, Bitmap image, int x, int y,
			int width, int height) {
		drawImage(scene, image, x, y, width, height, 1, 1);
	}
	
	/**
	 * Same orthographic setup as _drawRect, plus a texture-matrix scale, so tile values below 1
	 * sample part of the texture and values above 1 repeat it.
	 */
	public static void drawImage(Scene scene, Bitmap image, int x, int y,
			int width, int height, float tileX, float tileY) {
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_BLEND);
		
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		if (tileX != 1 || tileY != 1) {
			// For example, tileX 0.5 becomes 32768, half of 1.0 in 16.16.
			int tx = (int) (tileX * 65536);
			int ty = (int) (tileY * 65536);
			gl.glScalex(tx, ty, 1 << 16);
		}
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatex(x << 16, y << 16, 0);
		gl.glScalex(width << 16, height << 16, 0x00010000);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthox(0, scene.width << 16, (scene.height << 16), 0, -(1 << 16),  (1 << 16));
		
		int lastViewportX = viewportX;
		int lastViewportY = viewportY;
		int lastViewportWidth = viewportWidth;
		int lastViewportHeight = viewportHeight;
		setViewport(scene);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		
		// -1 means no colour key. Before the first upload, every pixel whose RGB equals transColor
		// gets alpha 0 and every other pixel gets 0xFF, and the alpha test then discards the keyed
		// pixels. Because the compared value has its alpha masked off, only an RGB-only transColor
		// can match.
		int transColor = image.transparentColor;
		if (transColor != -1) {
			gl.glEnable(GL10.GL_ALPHA_TEST);
			if (!image.isInGPU) {
				int[] imageBuffer = image.pixelBuffer;
				if (imageBuffer != null) {
					int pixelIndex = image.pixelOffset;
				    int imageSize = image.pixelNum;
				    
					for (int p=0; p<imageSize; p++) {
						int color = imageBuffer[pixelIndex];
						color = color & 0x00FFFFFF;
						imageBuffer[pixelIndex] = transColor == color ?
								color : color | 0xFF000000;
						pixelIndex++;
					}
				}
			}
		} else if (image.hasAlphaChannel){
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		// Quality 2 forces nearest filtering for 2D blits.
		uploadBitmapTexture(image, GL10.GL_RGBA, 2);
		// Replace rather than modulate the fragment color
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnable(GL10.GL_DEPTH_TEST);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		setViewport(lastViewportX, lastViewportY, lastViewportWidth, lastViewportHeight);
	}
	
	public static void drawRect(Scene scene, int x, int y, int width, int height,
			int rgb, int alpha) {
		_drawRect(scene, x, y, width, height, rgb, alpha, false);
	}
	
	public static void fillRect(Scene scene, int x, int y, int width, int height,
			int rgb, int alpha) {
		_drawRect(scene, x, y, width, height, rgb, alpha, true);
	}
	
	/**
	 * Blits the scene's backing bitmap over the whole scene. When the bitmap is larger than the
	 * scene, texture coordinates shrink to the used fraction, for example a 480-wide scene on a
	 * 512-wide bitmap gives tw = 0.9375.
	 */
	public static void flipBufferedScene(Scene scene) {
		if (gl != null) {
			Bitmap bc = scene.getBitmap();
			float tw, th;
			int bcw = bc.width;
			int bch = bc.height;
			int sw = scene.width;
			int sh = scene.height;
			tw = (sw == bcw ? 1 : (float) sw / bcw);
			th = (sh == bch ? 1 : (float) sh / bch);
			drawImage(scene, bc, 0, 0, sw, sh, tw, th);
		}
	}
	
	/**
	 * Shifting left 16 then right 8 is a net shift of 8, so 0 to 255 maps to 0 to 0xFF00 in 16.16.
	 */
	public static int[] getColorxv(int rgb, int alpha) {
		colorBuffer[0] = Color.getRed(rgb) << 16 >> 8;
		colorBuffer[1] = Color.getGreen(rgb) << 16 >> 8;
		colorBuffer[2] = Color.getBlue(rgb) << 16 >> 8;
		colorBuffer[3] = alpha << 16 >> 8;
		return colorBuffer;
	}
	
	public static int[] getVectorxv(Vector3f vector, float w) {
		// Conversion to 16.16 truncates toward zero.
		vectorBuffer[0] = (int) (vector.x * 65536);
		vectorBuffer[1] = (int) (vector.y * 65536);
		vectorBuffer[2] = (int) (vector.z * 65536);
		vectorBuffer[3] = (int) (w * 65536);
		return vectorBuffer;
	}
	
	/**
	 * Half-height of the near plane is zNear times the tangent of half of fovy, taken in degrees.
	 * For example, fovy 90 with zNear 1 and aspect 1.5 gives y from -1 to 1 and x from -1.5 to
	 * 1.5.
	 */
	public static void glPerspective(float fovy, float aspect, float zNear, float zFar) {
	   float xmin, xmax, ymin, ymax;
	   ymax = zNear * (float)Math.tan(fovy * Math.PI / 360.0);
	   ymin = -ymax;
	   xmin = ymin * aspect;
	   xmax = ymax * aspect;
	   gl.glFrustumf(xmin, xmax, ymin, ymax, zNear, zFar);
	 }
	
	/**
	 * The GL handle is replaced on every call, but the buffers are built only once and survive
	 * uninit.
	 */
	public static void init(GL10 gl) {
		OpenGLUtil.gl = gl;
		
		if (vertexBuffer == null) {
			// Unit-square corners (0,0), (1,0), (0,1), (1,1) at z = 1 in 16.16, in triangle-strip
			// order.
			int[] imageVertices = {
					0, 0, 65536, 65536, 0, 65536,
					0, 65536, 65536, 65536, 65536, 65536
					};
			
			int vertexCount = imageVertices.length;
			// Four bytes per int; native byte order is needed for GL to read the direct buffer.
			vertexBuffer = ByteBuffer.allocateDirect(vertexCount << 2);
			vertexBuffer.order(ByteOrder.nativeOrder());
			for (int i=0; i<vertexCount; i++) {
				vertexBuffer.putInt(imageVertices[i]);
			}
			vertexBuffer.rewind();
		}
		
		if (texCoordBuffer == null) {
			// Texture coordinates follow the same corner order as the vertices, so each corner
			// maps to the matching texture corner.
			int[] imageTexCoords = {
					0, 0, 65536, 0, 0, 65536,
					65536, 65536
					};
			
			int texCoordCount = imageTexCoords.length;
			texCoordBuffer = ByteBuffer.allocateDirect(texCoordCount << 2);
			texCoordBuffer.order(ByteOrder.nativeOrder());
			for (int i=0; i<texCoordCount; i++) {
				texCoordBuffer.putInt(imageTexCoords[i]);
			}
			texCoordBuffer.rewind();
		}
		
		if (outlineIndices == null) {
			// The strip's corners in outline order.
			outlineIndices = ByteBuffer.allocateDirect(4);
			outlineIndices.put(new byte[] { 0, 1, 3, 2 });
			outlineIndices.rewind();
		}
		
		isInitialized = true;
	}
	
	public static boolean isOpenGLExtensionAvailable(String extension) {
		// Plain substring search over the driver's extension string.
		return gl.glGetString(GL10.GL_EXTENSIONS).indexOf(extension) != -1;
	}
	
	public static boolean isValid() {
		return gl != null;
	}
	
	/**
	 * Uploads the texture's current surface, then calls destruct(true) on that bitmap if it still
	 * holds a pixel buffer or an image.
	 */
	public static void loadTextureToGPU(Texture texture, int internalFormat) {
		if (texture != null) {
			Bitmap bitmap = texture.getCurrentSurface();
			uploadBitmapTexture(bitmap, internalFormat, texture.renderingQuality);
			if (bitmap.pixelBuffer != null || bitmap.image != null) {
				bitmap.destruct(true);
			}
		}
	}
	
	public static void loadTextureToGPU(Texture texture, boolean hasAlphaChannel) {
		// true selects LUMINANCE_ALPHA, false selects RGBA.
		loadTextureToGPU(texture, hasAlphaChannel ? GL10.GL_LUMINANCE_ALPHA : GL10.GL_RGBA);
	}
	
	/**
	 * For each material of the root group, alpha is rewritten before upload, because
	 * setTextureAlpha skips bitmaps already marked in GPU. Environment maps count only at
	 * MAX_DETAIL. An opacity map is uploaded on its own only when there is no main texture;
	 * otherwise it is merged into the texture's alpha.
	 */
	public static void preloadAllTexturesToGPU(Group3D root) {
		if (gl != null) {
			boolean textured = false;
			ArrayList materials = root.materials;
			Texture absTexture, absOpaMap, absEnvMap;
			int size = materials.size;
			for (int i = 0; i < size; i++) {
				Material3D material = (Material3D)materials.elementAt(i);
				absTexture = material.texture;
				absOpaMap = material.opamap;
				absEnvMap = material.detailLevel == Material3D.MAX_DETAIL ? material.envmap : null;
				textured = absTexture != null
					|| absOpaMap != null
					|| absEnvMap != null;
				if (textured) {
					if (absOpaMap != null) {
						// With alpha testing on, the opacity map is not merged into the texture.
						if (!material.alphaTest) {
							setTextureAlpha(absTexture, absOpaMap, material.transparency);
						}
						if (absTexture == null) {
							loadTextureToGPU(absOpaMap, GL10.GL_LUMINANCE_ALPHA);	
						}
					} else {
						setTextureAlpha(absTexture, null, material.transparency);
					}
					
					if (absTexture != null) {
						loadTextureToGPU(absTexture, GL10.GL_RGBA);
					}
					if (absEnvMap != null) {
						setTextureAlpha(absEnvMap, null, material.transparency);
						loadTextureToGPU(absEnvMap, GL10.GL_RGBA);
					}
				}
			}
		}
	}
	
	/**
	 * GL expects column-major order, so the first four entries are column 0 (m00, m10, m20, m30).
	 * The result loads into whichever matrix mode is current.
	 */
	public static void setCurrentMatrix(Matrix4f matrix) {
		matrixBuffer[0] = (int) (matrix.m00 * 65536);
		matrixBuffer[1] = (int) (matrix.m10 * 65536);
		matrixBuffer[2] = (int) (matrix.m20 * 65536);
		matrixBuffer[3] = (int) (matrix.m30 * 65536);
		
		matrixBuffer[4] = (int) (matrix.m01 * 65536);
		matrixBuffer[5] = (int) (matrix.m11 * 65536);
		matrixBuffer[6] = (int) (matrix.m21 * 65536);
		matrixBuffer[7] = (int) (matrix.m31 * 65536);
		
		matrixBuffer[8] = (int) (matrix.m02 * 65536);
		matrixBuffer[9] = (int) (matrix.m12 * 65536);
		matrixBuffer[10] = (int) (matrix.m22 * 65536);
		matrixBuffer[11] = (int) (matrix.m32 * 65536);
		
		matrixBuffer[12] = (int) (matrix.m03 * 65536);
		matrixBuffer[13] = (int) (matrix.m13 * 65536);
		matrixBuffer[14] = (int) (matrix.m23 * 65536);
		matrixBuffer[15] = (int) (matrix.m33 * 65536);
		
		gl.glLoadMatrixx(matrixBuffer, 0);
	}
	
	public static void setTextureAlpha(Texture texture, Texture opaMap, int transparency) {
		setTextureAlpha(texture, opaMap, transparency, -1);
	}
	
	/**
	 * When both are given, the texture takes precedence over the opacity map. Each branch edits
	 * pixels only while the target bitmap is not yet in GPU. transparency runs from 0 (opaque) to
	 * 255, and transLevel = 0xFF - transparency.
	 */
	public static void setTextureAlpha(Texture texture, Texture opaMap, int transparency, int transparentColor) {
		Texture activeTexture = null;
		if (opaMap != null) {
			activeTexture = opaMap;
		}
		if (texture != null) {
			activeTexture = texture;
		}
		
		if (activeTexture != null) {
			activeTexture.getCurrentSurface();
		
			/**
			 * Texture with opacity map: the alpha channel of the texture is
			 * taken from the opacity map, or its own alpha channel is scaled
			 * by the material transparency.
			 */
			if (texture != null && opaMap != null) {
				Bitmap textureBitmap = texture.getCurrentSurface();
				boolean notInGPU = textureBitmap.isInGPU == false;
				
				if (notInGPU) {
					Bitmap opaMapBitmap = opaMap.getCurrentSurface();
					
					// Merging happens only when neither a transparent-colour argument nor the
					// texture's own transparent colour is set.
					if (transparentColor == -1 && !textureBitmap.hasTransparentColor) {
						if(!textureBitmap.hasAlphaChannel) {
							// The texture has no alpha channel, take it from the averaged opacity map
							int transLevel = 0xFF - transparency;
							int startOffset = textureBitmap.pixelOffset;
							int opaOffset = opaMapBitmap.pixelOffset;
							int[] textureBuffers = textureBitmap.pixelBuffer;
							int[] opaMapBuffers = opaMapBitmap.pixelBuffer;
							
							int offset;
							for (offset=startOffset; offset<startOffset+textureBitmap.pixelNum; offset++) {
								// New alpha is the opacity pixel's channel average scaled by
								// transLevel/256, for example average 200 with transparency 55
								// gives 200*200>>8 = 156. The opacity map is read for as many
								// pixels as the texture has.
								textureBuffers[offset] = (Color.getAverage(opaMapBuffers[opaOffset++]) * transLevel >> 8 << 24) |
									(textureBuffers[offset] & 0x00FFFFFF);
							}
						} else if (transparency != 0){
							// Only change the alpha level of texture alpha channel
							// if the transparency of the material isn't 0
							int transLevel = 0xFF - transparency;
							int startOffset = textureBitmap.pixelOffset;
							int[] colorBuffer = textureBitmap.pixelBuffer;
							int offset;
							
							for (offset=startOffset; offset<startOffset+textureBitmap.pixelNum; offset++) {
								int color = colorBuffer[offset];
								// color >> 24 is an arithmetic shift, so alpha 0xFF reads as -1
								// and is corrected to 255. With transparency 128, that gives
								// 255*127>>8 = 126.
								int alpha = color >> 24;
								if (alpha < 0) {
									alpha = 256 + alpha;
								}
								int newAlpha = (alpha * transLevel >> 8);
								colorBuffer[offset] = ((newAlpha << 24) | (color & 0x00FFFFFF));
							}
						}
					}
				}
			} else if (texture != null && opaMap == null) {
				/**
				 * activeTexture ==> texture (activeTexture was given by [texture, opaMap])
				 * Just change the alpha level of texture alpha channel.
				 */
				Bitmap textureBitmap = texture.getCurrentSurface();
				boolean notInGPU = textureBitmap.isInGPU == false;
				
				if (notInGPU && transparency != 0) {
					// Subtraction binds tighter than the shift, so this is (0xFF - transparency)
					// << 24, which replaces the alpha instead of scaling it; for example 0x40
					// gives 0xBF000000.
					int transLevel = 0xFF - transparency << 24;
					int startOffset = textureBitmap.pixelOffset;
					int[] colorBuffer = textureBitmap.pixelBuffer;
					int offset;
					
					for (offset=startOffset; offset<startOffset+textureBitmap.pixelNum; offset++) {
						colorBuffer[offset] = ((colorBuffer[offset] & 0x00FFFFFF) | transLevel);
					}
				}
			} else if (texture == null && opaMap != null){
				/**
				 * activeTexture ==> opaMap (activeTexture was given by [texture, opaMap])
				 * The RGB components of the transparency map will be "averaged"
				 * to get a single intensity value.
				 */
				Bitmap opaMapBitmap = opaMap.getCurrentSurface();
				boolean notInGPU = opaMapBitmap.isInGPU == false;
				
				if (notInGPU) {
					int transLevel = 0xFF - transparency;
					int startOffset = opaMapBitmap.pixelOffset;
					int[] opaMapBuffer = opaMapBitmap.pixelBuffer;
					int readOffset = startOffset;
					int offset;
					
					// Two source pixels are packed into each output entry
					for (offset=startOffset; offset<startOffset+(opaMapBitmap.pixelNum>>1); offset++) {
						opaMapBuffer[offset] = ((Color.getAverage(opaMapBuffer[readOffset++]) * transLevel >> 8) << 8)
							| (((Color.getAverage(opaMapBuffer[readOffset++]) * transLevel >> 8) << 8) << 16);
					}
				}
			}
		}
	}
	
	public static void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
		// The Desktop offset is added only for GL; the stored fields stay relative to it.
		gl.glViewport(Desktop.x + x, Desktop.y + y, width, height);
	}
	
	public static void setViewport(Scene scene) {
		viewportX = scene.container.x + scene.x;
		// GL's origin is at the bottom left, so y is flipped, for example Desktop height 480 and a
		// 400-high scene at top 0 give 480 - 1 - 400 = 79.
		viewportY = Desktop.height - 1 - (scene.container.y + scene.y + scene.height);
		viewportWidth = scene.width;
		viewportHeight = scene.height + 2;
		gl.glViewport(viewportX + Desktop.x, viewportY + Desktop.y,
				viewportWidth, viewportHeight);
	}
	
	public static void uninit() {
		// Only the handle is cleared, so isValid turns false and the guarded methods do nothing
		// until init runs again.
		gl = null;
	}
	
	public static void unloadBitmapFromGPU(Bitmap bitmap) {
		// Only the flag is cleared, so the next upload re-sends pixels into the existing texture
		// name.
		bitmap.isInGPU = false;
	}
	
	/**
	 * Marks the single current surface, or each of the surfaceNum surfaces, as not in GPU, then
	 * calls recreateBitmap on the texture.
	 */
	public static void unloadTextureFromGPU(Texture texture) {
		if (texture != null) {
			if (texture.surfaceNum == 1) {
				Bitmap surface = texture.getCurrentSurface();
				if (surface.isInGPU) {
					surface.isInGPU = false;
				}
			} else {
				Bitmap[] surfaces = texture.surfaces;
				int size = texture.surfaceNum;
				for (int i=0; i<size; i++) {
					Bitmap surface = surfaces[i];
					if (surface.isInGPU) {
						surface.isInGPU = false;
					}
				}
			}
			
			texture.recreateBitmap();
		}
	}
}
