/*
 * Draws screen-space triangles into its own pixel buffer, shading only even rows and even columns,
 * then fills the gaps and draws the buffer onto the scene bitmap. resetFrame must run before
 * drawing, because it sets the viewport size that drawSpan clips against and fills the shared z
 * buffer with Integer.MAX_VALUE. setMaterial picks the span loop and the texture layout.
 * drawTriangle reads vertexA–vertexC, splits the triangle at its middle vertex and passes each
 * half to drawSpan, and blitToScene ends the frame. Edge x values are 16.16 fixed point, and u and
 * v are scaled so that their upper 16 bits pick a texel.
 */
package com.dorrenix.snowrallycanadajava.blackberry;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.omnig.Vertex3D;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.MathUtil;

public class Rasterizer3DOmniG {
	/**
	 * Edge-walk state shared by drawTriangle and drawSpan: left and right x, left-edge depth and
	 * their per-row steps; zStepX is the depth change for each two-pixel step along a row.
	 */
	private int zStepX, xLeft, zLeft, xRight, xLeftStep, xRightStep, zLeftStep;
	/**
	 * Texture coordinates on the left edge with their per-row steps, and the change for each
	 * two-pixel step along a row.
	 */
	private int uLeft, vLeft, uStepX, vStepX, uLeftStep, vLeftStep;
	
	/**
	 * Triangle corners that drawTriangle reads; they must be set before each call.
	 */
	Vertex3D vertexA, vertexB, vertexC;
	
	private int viewportWidth, viewportHeight;
	
	private boolean alphaBlend, alphaTest;
	
	private int color, alphaTestColor;
	
	private Texture texture, opacityMap;
	/**
	 * Sampling wraps by masking with size minus one and rows are addressed by shifting v by
	 * bitWidth, so it is exact only for power-of-two sizes.
	 */
	private int textureMaskU, textureMaskV, textureShiftU, textureShiftV, textureOffset, opacityOffset;
	
	/**
	 * Set by setMaterial; together they choose which loop drawSpan runs.
	 */
	private boolean textured, opaqueTextured, fastTexture;
	private int textureOffsetU, textureOffsetV;
	
	private RenderPipeline3DOmniG pipeline;
	
	private int[] texturePixels;
	private int[] opacityPixels;
	private int[] zBuffer;
	
	/**
	 * updateZBuffer is checked only in the general loop of drawSpan; needZBuffer turns off the
	 * fast path, which neither tests nor writes depth.
	 */
	public boolean updateZBuffer, needZBuffer;
	public Bitmap pixelBufferBitmap;
	public int[] pixelBuffer;

	/**
	 * The pixel buffer is sized from the scene at construction, and the z buffer is the pipeline's
	 * array, indexed with the same positions.
	 */
	public Rasterizer3DOmniG(RenderPipeline3DOmniG pipeline) {
		this.pipeline = pipeline;
		updateZBuffer = true;
		
		Scene scene = this.pipeline.scene;
		
		pixelBufferBitmap = new Bitmap(scene.width, scene.height, true, new int[scene.height * scene.width]);
		pixelBuffer = pixelBufferBitmap.pixelBuffer;
		
		zBuffer = this.pipeline.zBuffer;
	}

	// draws only every second row and column; blitToScene fills in the rest
	private void drawSpan(
            int top,
            int bot) {
        int[] pixelBuffer = this.pixelBuffer;
        int[] zBuffer = this.zBuffer;

        int[] texturePixels = this.texturePixels;
        int[] opacityPixels = this.opacityPixels;
        int textureOffset = this.textureOffset;
        int opacityOffset = this.opacityOffset;

        boolean alphaBlend = this.alphaBlend;
        boolean alphaTest = this.alphaTest;
        int alphaTestColor = this.alphaTestColor;
        Texture texture = this.texture;

        final int uMask = this.textureMaskU;
        final int vMask = this.textureMaskV;
        final int texShiftSize = this.textureShiftU;

        // Start of row top; the loop below only visits even rows.
        int pos = viewportWidth * top;

        // Rounds top up to even, e.g. top 5 gives 6; for odd top the edges are advanced one row so
        // they match that row.
        int firstBottomY = (top + 1 >> 1) << 1;
        if ((top & 0x01) != 0) {
            pos += viewportWidth;
            xLeft += xLeftStep;
            xRight += xRightStep;
            zLeft += zLeftStep;
            uLeft += uLeftStep;
            vLeft += vLeftStep;
        }

        // Doubled steps because each loop pass moves down two rows.
        int w_2x = viewportWidth << 1;
        int xLeftStep_2x = xLeftStep << 1;
        int xRightStep_2x = xRightStep << 1;
        int zLeftStep_2x = zLeftStep << 1;
        int uLeftStep_2x = uLeftStep << 1;
        int vLeftStep_2x = vLeftStep << 1;

        for (int y = firstBottomY; y < bot; y += 2) {
            // Adds a quarter pixel before truncating the right edge, then clips it to the
            // viewport.
            int xB = (xRight + 0x4000) >> 16;
            if (xB >= viewportWidth) {
                xB = viewportWidth;
            }
            int xA = xLeft >> 16;
            int length = xB - xA;
            // Skips spans that are empty or end left of the screen.
            if (length > 0 && xB > 0) {
                int z, u, v;

                if (xA >= 0) {
                    z = zLeft;
                    u = uLeft;
                    v = vLeft;
                } else {
                	// Steps are per two pixels, so half a step per pixel moves the start values
                	// across the -xA clipped pixels.
                	int moveRight = -xA;
                	
                	z = zLeft + (zStepX >> 1) * moveRight;
                    u = uLeft + (uStepX >> 1) * moveRight;
                    v = vLeft + moveRight * (vStepX >> 1);
                    xA = 0;
                }

                // x_mod is xA rounded up to even, e.g. xA 3 or 4 both give 4, so only even columns
                // are written.
                int x = xA + 1;
                int x_mod = (x >> 1) << 1;
                int p = pos + x_mod;

                // Fast path: plain texture copy with no depth test and no depth write.
                if (fastTexture) {
                    for (; x_mod < xB; x_mod += 2) {
                        pixelBuffer[p] =
                                texturePixels[((u >> 16) & uMask) + (((v >> 16) & vMask) << texShiftSize) + textureOffset];
                        p += 2;
                        u += uStepX;
                        v += vStepX;
                    }
                } else if (opaqueTextured) {
                    if (!alphaTest) {
                        for (; x_mod < xB; x_mod += 2) {
                            int pixel = texturePixels[
                                        ((u >> 16) & uMask)
                                        + (((v >> 16) & vMask) << texShiftSize) + textureOffset];
                            // Smaller z is nearer; the buffer starts at Integer.MAX_VALUE, so the
                            // first write to a pixel always passes.
                            if (z < zBuffer[p]) {
                                pixelBuffer[p] = pixel;
                                zBuffer[p] = z;
                            }
                            p += 2;
                            z += zStepX;
                            u += uStepX;
                            v += vStepX;
                        }
                    } else {
                        for (; x_mod < xB; x_mod += 2) {
                            int pixel = texturePixels[
                                        ((u >> 16) & uMask)
                                        + (((v >> 16) & vMask) << texShiftSize) + textureOffset];
                            // Texels equal to alphaTestColor are skipped and leave both buffers
                            // unchanged.
                            if (pixel != alphaTestColor && z < zBuffer[p]) {
                                pixelBuffer[p] = pixel;
                                zBuffer[p] = z;
                            }
                            p += 2;
                            z += zStepX;
                            u += uStepX;
                            v += vStepX;
                        }
                    }
                } else {
                    // General path: flat colour or texture, with optional blending through the
                    // opacity map.
                    int pixel, opacity, currentPixel;
                    int dstTextureOffset = 0;
                    int pixelXY = color;

                    for (; x_mod < xB; x_mod += 2) {
                        // textured can be set by an opacity map alone; then pixelXY stays the flat
                        // colour, but dstTextureOffset still indexes the opacity map.
                        if (textured) {
                            dstTextureOffset =
                                    ((u >> 16) & uMask)
                                    + (((v >> 16) & vMask) << texShiftSize);
                            if (texture != null) {
                                pixelXY = texturePixels[dstTextureOffset + textureOffset];
                            }
                        }
                        if (z < zBuffer[p]) {
                            if (alphaBlend) {
                                // Opacity comes from the low byte of the opacity map; 255 takes
                                // the source, 0 keeps the destination.
                                opacity = opacityPixels[opacityOffset + dstTextureOffset] & 0xFF;
                                if (opacity != 0xFF) {
                                    if (opacity != 0x00) {
                                        currentPixel = pixelBuffer[p];
                                        int currentR = (currentPixel >> 16) & 0xFF;
                                        int currentG = (currentPixel >> 8) & 0xFF;
                                        int currentB = currentPixel & 0xFF;
                                        int newR = ((pixelXY >> 16) & 0xFF);
                                        int newG = ((pixelXY >> 8) & 0xFF);
                                        int newB = pixelXY & 0xFF;
                                        // Per-channel linear blend, e.g. current 0, new 200,
                                        // opacity 128 gives 0 + (200·128 >> 8) = 100.
                                        currentR += (((newR - currentR) * opacity) >> 8);
                                        currentG += (((newG - currentG) * opacity) >> 8);
                                        currentB += (((newB - currentB) * opacity) >> 8);
                                        pixel = currentR << 16 | currentG << 8 | currentB;
                                    } else {
                                        pixel = pixelBuffer[p];
                                    }

                                } else {
                                    pixel = pixelXY;
                                }
                            } else {
                                pixel = pixelXY;
                            }
                            pixelBuffer[p] = pixel;
                            // When false, depth is tested but not written, so later surfaces
                            // behind this one still draw.
                            if (updateZBuffer) {
                                zBuffer[p] = z;
                            }
                        }
                        p += 2;
                        z += zStepX;
                        if (textured) {
                            u += uStepX;
                            v += vStepX;
                        }
                    }
                }
            }
            // Move down two rows, matching the even-row loop.
            pos += w_2x;
            xLeft += xLeftStep_2x;
            xRight += xRightStep_2x;
            zLeft += zLeftStep_2x;
            uLeft += uLeftStep_2x;
            vLeft += vLeftStep_2x;
        }
    }
	
	final void blitToScene() {
		final int[] pixelBuffer = this.pixelBuffer;
		
		final int width = pixelBufferBitmap.width; 
		final int height = pixelBufferBitmap.height;
		
		// fill in the pixels skipped by drawSpan: odd columns on even rows, whole odd rows
		int pos = 0;
		for (int y = 0; y < height; ++y) {
			if ((y & 0x01) == 0) {
				int nextPos = pos + 1;
				for (int x = 1; x < width; x += 2) {
					// Each odd column copies its left neighbour in the same row.
					pixelBuffer[nextPos] = pixelBuffer[nextPos - 1];
					++nextPos;
					++nextPos;
				}
			} else {
				// Odd rows copy the whole row above, whose odd columns are already filled because
				// rows run top-down; row 0 is even, so pos - width is never negative.
				System.arraycopy(this.pixelBuffer, pos - width, this.pixelBuffer, pos, width);
			}
			
			pos += width;
		}
		
		Scene scene = this.pipeline.scene;
		Bitmap bitmap = scene.getBitmap();
		
		// Uses viewportWidth as both width and scan length, so it expects the viewport to match
		// the bitmap built in the constructor.
		bitmap.graphics.drawRGB(
        	this.pixelBuffer,
        	0,
        	viewportWidth,
        	scene.getXOnDesktop(), scene.getYOnDesktop(),
        	viewportWidth,
        	viewportHeight, 
        	false);
	}

	final void setMaterial(Material3D material) {
		color = material.color;
		texture = material.texture;
		opacityMap = material.opamap;
		alphaTest = material.alphaTest;
		// Blending needs an opacity map and is turned off whenever alpha testing is on.
		alphaBlend = (opacityMap != null) && !alphaTest;
		// Keeps only the RGB bits of the key colour.
		alphaTestColor = material.alphaTestColor & 0x00FFFFFF;
		textured = (texture != null) || (opacityMap != null);
		textureOffsetU = material.textureOffsetU;
		textureOffsetV = material.textureOffsetV;
		if (opacityMap != null) {
			textureMaskU = opacityMap.width - 1;
			textureMaskV = opacityMap.height - 1;
			textureShiftU = opacityMap.bitWidth;
			textureShiftV = opacityMap.bitHeight;
			
			Bitmap currentSurface = opacityMap.getCurrentSurface();
			opacityPixels = currentSurface.pixelBuffer;
			opacityOffset = currentSurface.pixelOffset;
		} else {
			opacityPixels = null;
		}
		// When both maps exist, the texture's masks and shifts overwrite the opacity map's, so
		// both are sampled with the texture's layout.
		if (texture != null) {
			textureMaskU = texture.width - 1;
			textureMaskV = texture.height - 1;
			textureShiftU = texture.bitWidth;
			textureShiftV = texture.bitHeight;
			
			Bitmap currentSurface = texture.getCurrentSurface();
			texturePixels = currentSurface.pixelBuffer;
			textureOffset = currentSurface.pixelOffset;
		} else {
			texturePixels = null;
		}
		// fastTexture additionally needs no alpha test and no depth requirement.
		opaqueTextured = textured && (alphaBlend == false);
		fastTexture = opaqueTextured && (alphaTest == false) && !needZBuffer;
	}

	final void resetFrame() {
		Scene3D scene = pipeline.scene; 
		// drawSpan and drawTriangle clip against these values.
		viewportWidth = scene.width;
		viewportHeight = scene.height;
		
		MathUtil.clearBuffer( // clear the z buffer
			zBuffer,
			0,
			zBuffer.length,
			Integer.MAX_VALUE);
	}

	final void drawTriangle() {
		Vertex3D vertA = vertexA;
		Vertex3D vertB = vertexB;
		Vertex3D vertC = vertexC;

		// sort by screen y: vertC ends up on top, vertA at the bottom
		if( vertA.scry <= vertB.scry ) {
			Vertex3D temp = vertB;
			vertB = vertA;
			vertA = temp;
		}
		
		if( vertA.scry <= vertC.scry ) {
			Vertex3D temp = vertC;
			vertC = vertA;
			vertA = temp;
		}
		
		if( vertB.scry <= vertC.scry ) {
			Vertex3D temp = vertC;
			vertC = vertB;
			vertB = temp;
		}
		
		// Drops triangles entirely below or above the screen, and flat ones, which also keeps the
		// divisions by yC - yA below nonzero.
		if( vertC.scry >= viewportHeight || vertA.scry < 0 || vertC.scry == vertA.scry) {
			return;
		}
	
		// From here, A, B and C mean top, middle and bottom, which are vertC, vertB and vertA.
		int xA = vertC.scrx << 16;
		int xB = vertB.scrx << 16;
		int xC = vertA.scrx << 16;
		
		int yA = vertC.scry;
		int yB = vertB.scry;
		int yC = vertA.scry;
		
		int zA = vertC.cmz;
		int zB = vertB.cmz;
		int zC = vertA.cmz;
		
		// x on the long side at the height of the middle vertex
		int xSplit = ((((xC - xA) >> 8) * (yB - yA) / (yC - yA)) << 8) + xA;
		
		final int shiftU = textureShiftU, shiftV = textureShiftV;
		final int offsetU = textureOffsetU, offsetV = textureOffsetV;
		
		// Uses the shifts from the last setMaterial, so a material must be set first; shifting by
		// the texture size makes (u >> 16) & mask a texel index.
		final int u0 = (vertC.u + offsetU) << shiftU, v0 = (vertC.v + offsetV) << shiftV;
		final int u1 = (vertB.u + offsetU) << shiftU, v1 = (vertB.v + offsetV) << shiftV;
		final int u2 = (vertA.u + offsetU) << shiftU, v2 = (vertA.v + offsetV) << shiftV;
		
		int w, u, v;
		
		// z, u and v on the long side at the height of the middle vertex
		{
			// Fraction of the height reached at the middle row, scaled by 256, e.g. 5 of 10 rows
			// gives 128.
			int invertedHeightDiffBC = ((yB - yA) << 8) / (yC - yA);
			
			w = zA + ((((zC - zA) >> 8) * invertedHeightDiffBC));
			u = u0 + (((u2 - u0) >> 8) * invertedHeightDiffBC);
			v = v0 + (invertedHeightDiffBC * ((v2 - v0) >> 8));
		}
		
		// create steps along a scanline
		int xDiv = xSplit - xB;
		int zSpan = xDiv >> 16;
		
		// A middle row under one pixel wide yields no steps, so the triangle is skipped.
		if (zSpan != 0) {
			// The result works out to 2·Δ/pixels, e.g. 10 pixels and Δz 25600 give (100·6553) >> 7
			// = 5119, one step for each two pixels.
			zSpan = 65536 / zSpan;
			
			zStepX = (((w - zB) >> 8) * zSpan) >> 7;
			uStepX = (((u - u1) >> 8) * zSpan) >> 7;
			vStepX = (zSpan * ((v - v1) >> 8)) >> 7;
		} else {
			return;
		}
		
		// afterwards xSplit, zB, u and v describe the left edge and xB the right edge at the middle height
		if (xDiv < 0) {
			zB = w;
		} else {
			v = v1;
			u = u1;
			xDiv = xB;
			xB = xSplit;
			xSplit = xDiv;
		}
		
		// The upper half is drawn only if it reaches below the top of the screen.
		if (yB >= 0) {
			// step along the upper part
			int diff = yB - yA;
			if (diff != 0) {
				// Reciprocal of the row count in 16 bits, e.g. 5 rows give 13107.
				int invertedSlope = 65536 / diff;
				xDiv = (xSplit - xA);
				// The shifts total 16, so this is Δx·invertedSlope/65536, the x change per row.
				xLeftStep = (((xDiv >> 10) * (invertedSlope >> 2)) >> 4);  
				xDiv = (xB - xA);
				xRightStep = (((xDiv >> 10) * (invertedSlope >> 2)) >> 4);
				
				// The fast loop ignores depth, so its step is not updated.
				if( !fastTexture ) {
					w = (zB - zA) >> 8;
					w *= invertedSlope;
					w >>= 8;
					zLeftStep = w;
				}
				w = (u - u0) >> 8;
				w *= invertedSlope;
				w >>= 8;
				
				uLeftStep = w;
				
				w = (v - v0) >> 8;
				w *= invertedSlope;
				w >>= 8;
				
				vLeftStep = w;
			}
			
			// Both edges start at the top vertex.
			xLeft = xA;
			xRight = xA;
			
			zLeft = zA;
			
			uLeft = u0;
			vLeft = v0;
			
			// Rows above the screen are skipped by advancing the edge state that many rows.
			if (yA < 0) {
				int skipRows = -yA;
				xLeft += xLeftStep * skipRows;
				xRight += xRightStep * skipRows;
				zLeft += zLeftStep * skipRows;
				
				uLeft += uLeftStep * skipRows;
				vLeft += vLeftStep * skipRows;
				yA = 0;
			}  
			if (yB >= viewportHeight) {
				yB = viewportHeight;
			}

			drawSpan(yA, yB);
		}
		
		// The lower half starts at the middle row; if that is already off the bottom of the
		// screen, nothing remains to draw.
		if (yB >= viewportHeight) {
			return;
		}
		
		// step along the lower part
		int divisor = yC - yB;
		if( divisor != 0 ) {
			int invertedSlope = 65536 / divisor;
			// The lower half runs from the middle-row edges down to the bottom vertex.
			xDiv = xC - xSplit;
			xLeftStep = (((xDiv >> 10) * (invertedSlope >> 2)) >> 4);
			
			xDiv = xC - xB;
			xRightStep = (((xDiv >> 10) * (invertedSlope >> 2)) >> 4);
			
			if( !fastTexture ) {
				w = (zC - zB) >> 8;
				w *= invertedSlope;
				w >>= 8;
				zLeftStep = w;
			}
			// u and v here are the left-edge values at the middle row, chosen above.
			w = (u2 - u) >> 8;
			w *= invertedSlope;
			w >>= 8;
			
			uLeftStep = w;
			
			w = (v2 - v) >> 8;
			w *= invertedSlope;
			w >>= 8;
			
			vLeftStep = w;
		}      
		
		xLeft = xSplit;
		xRight = xB;
		
		zLeft = zB;
		
		uLeft = u;
		vLeft = v;
		
		// As in the upper half, rows above the screen are stepped over before drawing.
		if (yB < 0) {
			int skipRows = -yB;
			
			xLeft += xLeftStep * skipRows;
			xRight += xRightStep * skipRows;
			zLeft += zLeftStep * skipRows;
			
			uLeft += uLeftStep * skipRows;
			vLeft += vLeftStep * skipRows;
			yB = 0;
		}

		drawSpan(yB, yC < viewportHeight ? yC : viewportHeight);
	}
	
	public void destruct() {
		// Drops the buffer references; the z buffer array still belongs to the pipeline.
		pixelBuffer = null;
		zBuffer = null;
	}
}
