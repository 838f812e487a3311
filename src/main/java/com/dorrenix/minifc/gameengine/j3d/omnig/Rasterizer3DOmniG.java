/*
 * Rasterizes triangles and lines in software into a scene-sized ARGB pixel buffer, with depth
 * testing against the pipeline's z-buffer and shading from the pipeline's light map. A frame runs
 * beginFrame (viewport, z-buffer clear, fog), then, per object, setMaterial followed by setObject,
 * and then drawTriangle for each face. Before each drawTriangle the pipeline fills vertexA/B/C and
 * the face normal fields; present then copies the buffer to the target bitmap. drawTriangle sorts
 * the vertices by screen y and computes 16.16 fixed-point gradients into fields. It then calls
 * drawSpan once for the upper half and once for the lower half; drawSpan reads those fields and
 * advances the edge state row by row.
 */
package com.dorrenix.minifc.gameengine.j3d.omnig;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.MathUtil;

public class Rasterizer3DOmniG
{
    /**
     * Supplies the scene size, the shared z-buffer and light map, the current material, the
     * flat-shading flag and the light matrix rows used for flat lighting.
     */
    private RenderPipeline3DOmniG pipeline;
    /**
     * When false, the shaded path of drawSpan writes colour without storing depth; the simpleFill
     * path and drawLine store depth regardless.
     */
    public boolean updateZBuffer;
    public Bitmap pixelBufferBitmap;

    /**
     * Row-major colour array; drawSpan, drawLine and present index it with viewportWidth as the
     * row stride.
     */
    public int[] pixelBuffer;
    /**
     * Shared with the pipeline; a smaller value is nearer, and beginFrame fills it with
     * Integer.MAX_VALUE so the first write at any pixel passes the strict less-than test.
     */
    private int[] zBuffer;
    /**
     * Diffuse light colours indexed by lightIndex: the column comes from the normal's x and the
     * row, times 64, from its y.
     */
    private int[] lightMapColors;
    /**
     * Specular light values at the same lightIndex, scaled by reflectivity in the HIGH_DETAIL and
     * MAX_DETAIL paths.
     */
    private int[] lightMapScales;


    /**
     * Used as the texel when no texture is bound, and as the base colour for lighting.
     */
    private int materialColor;

    /**
     * Masked to its low 24 bits in setMaterial, then compared with the whole texel int, alpha byte
     * included.
     */
    private int alphaTestColor;

    
    /**
     * Added to the base colour in the MAX_DETAIL path; setMaterial assigns it only for MAX_DETAIL
     * materials.
     */
    private int lumiColor;
	
	private Texture texture;
	private Texture opacityMap;

	/**
	 * In flat mode drawTriangle sets this once per triangle; otherwise drawSpan recomputes it per
	 * pixel from the interpolated normal.
	 */
	private int lightIndex;
	/**
	 * u and v wrap by masking with width-1 and height-1, which acts as a modulo only for
	 * power-of-two sizes.
	 */
	private int textureMaskU;
	private int textureMaskV;
	/**
	 * Log2 of the row length; shifting v left by it turns a row number into an array offset.
	 */
	private int textureBitWidth;
	private int textureBitHeight;
	private int[] texturePixels;
	private int[] opacityPixels;
	private int[] envmapPixels;
	private int texturePixelOffset;
	private int opacityPixelOffset;
	private int envmapPixelOffset;
	/**
	 * The material colour lit by the flat light entry, computed once per triangle when the
	 * pipeline uses flat shading.
	 */
	private int litColor;
	/**
	 * In flat mode these replace the interpolated normal as environment map coordinates.
	 */
	private int lightU;
	private int lightV;
	/**
	 * min(width, height) - 1 of the environment map, applied to both coordinates; the shift is its
	 * bit width.
	 */
	private int envmapMask;
	private int envmapShift;
	private boolean textured;
	/**
	 * Chosen in setObject: LOW_DETAIL, textured, no opacity blending and no fog, so drawSpan can
	 * copy texels straight to the buffer.
	 */
	private boolean simpleFill;
	private int textureOffsetU;
	private int textureOffsetV;
	private boolean textureMirrored;
	/**
	 * Set by the pipeline before drawTriangle; drawTriangle reorders local copies and leaves these
	 * fields untouched.
	 */
	Vertex3D vertexA;
	private boolean opacityHasAlpha;
	/**
	 * Per-pixel normal increments along x in 16.16, from drawTriangle.
	 */
	private int normalStepX;
	private int normalStepY;
	/**
	 * Per-pixel depth increment; drawLine reuses this field as its per-step depth increment.
	 */
	private int zStepX;
	/**
	 * Object depth offset in 16.16, e.g. 0.5f becomes 32768; it is subtracted from every vertex
	 * depth in drawTriangle.
	 */
	private int zBias;
	/**
	 * Left and right span bounds in 16.16 screen x; drawSpan advances them by leftEdgeStep and
	 * rightEdgeStep each row.
	 */
	private int leftEdgeX;
	/**
	 * Depth, normal and u/v on the left edge; these are the values at the first pixel of the
	 * current row.
	 */
	private int edgeZ;
	private int rightEdgeX;
	private int leftEdgeStep;
	private int rightEdgeStep;
	private int edgeZStep;
	private int edgeNormalX;
	private int edgeNormalY;
	private int edgeNormalXStep;
	private int edgeNormalYStep;
	private int edgeU;
	private int edgeV;
	private int stepU;
	private int stepV;
	private int edgeUStep;
	private int edgeVStep;
	/**
	 * When set, only even rows and even columns are shaded, and present fills the skipped pixels.
	 */
	private boolean lowResolutionRendering;
	Vertex3D vertexB;
	Vertex3D vertexC;
	/**
	 * Face normal used only for flat lighting, where each component is shifted right by 5 before
	 * the light transform.
	 */
	int faceNormalX;
	int faceNormalY;
	int faceNormalZ;

	/**
	 * Clipping bounds: the smaller of the scene and target bitmap sizes, set in beginFrame.
	 */
	private int viewportWidth;
	private int viewportHeight;
	private Bitmap targetBitmap;
	private Scene3D.Fog fog;
	private int fogColor;
	/**
	 * Either the scene fog colour or the object's own colour, chosen in setObject.
	 */
	private int activeFogColor;
	private int fogFrontDistance;
	private int fogBackDistance;
	/**
	 * 65536 / (back - front), so a depth difference times this, shifted right by 8, gives a 0..256
	 * blend weight.
	 */
	private int fogScale;
	private int detailLevel;
	private int transparency;
	private int reflectivity;
	private boolean flat;
	/**
	 * Despite its name, this flag gates the fog blend in drawSpan; setObject sets it only when the
	 * scene has fog.
	 */
	private boolean envEnabled;
	/**
	 * Blending from the opacity map, enabled only when the material has one and does not use alpha
	 * testing.
	 */
	private boolean opacityBlend;
	private boolean alphaTest;

    /**
     * Rasterizer3DOmniG 构造方法 初始化像素缓冲区、Z 缓冲区以及光照贴图颜色/缩放数组
     *
     * @param pipeline 使用此光栅器的 3D 渲染管线
     */
    public Rasterizer3DOmniG(RenderPipeline3DOmniG pipeline)
    {
        // The pipeline must already hold the scene, z-buffer and light map; the constructor reads
        // all three.
        this.pipeline = pipeline;
        updateZBuffer = true;
        Scene scene = this.pipeline.scene;
        boolean createImageCanBoostPerformance = Bitmap.createImageCanBoostPerformance;
        int width = scene.width;
        int height = scene.height;
        int pixelWidth = scene.width;
        // The colour array has scene.width × scene.height entries, one per scene pixel.
        int[] pixels = new int[scene.height * pixelWidth];
        pixelBufferBitmap = new Bitmap(width, height, true, pixels);
        // Drawing writes into the bitmap's own buffer array, which present later passes to
        // drawRGB.
        pixelBuffer = pixelBufferBitmap.pixelBuffer;
        zBuffer = this.pipeline.zBuffer;
        RenderPipeline3DOmniG.LightMap lightMap = this.pipeline.lightMap;
        lightMapColors = lightMap.diffuseColors;
        lightMapScales = lightMap.specularColors;
    }

    /**
     * 按扫描线填充 [startRow, endRow) 之间的行，并沿左右边缘推进插值状态
     */
    private void drawSpan(int startRow, int endRow)
    {
        // Fields used in the inner loop are copied to locals; lightIndex, litColor, detailLevel
        // and the edge fields are still read and written through the object.
        int[] pixelBuffer = this.pixelBuffer;
        int[] lightMapColors = this.lightMapColors;
        int[] lightMapScales = this.lightMapScales;
        int[] zBuffer = this.zBuffer;
        int[] texturePixels = this.texturePixels;
        int[] opacityPixels = this.opacityPixels;
        int[] envmapPixels = this.envmapPixels;
        boolean opacityHasAlpha = this.opacityHasAlpha;
        int texturePixelOffset = this.texturePixelOffset;
        int opacityPixelOffset = this.opacityPixelOffset;
        int envmapPixelOffset = this.envmapPixelOffset;
        boolean flat = this.flat;
        boolean envEnabled = this.envEnabled;
        boolean opacityBlend = this.opacityBlend;
        int materialColor = this.materialColor;
        boolean alphaTest = this.alphaTest;
        int alphaTestColor = this.alphaTestColor;
        int lumiColor = this.lumiColor;
        Texture texture = this.texture;
        int textureMaskU = this.textureMaskU;
        int textureMaskV = this.textureMaskV;
        int textureBitWidth = this.textureBitWidth;
        // Offset of the first row's first pixel; it grows by viewportWidth after each row.
        int rowOffset = this.viewportWidth * startRow;
        for (; startRow < endRow; startRow++)
        {
            // In low-resolution mode odd rows draw nothing, but the edge state below still
            // advances so even rows stay correct.
            if (!lowResolutionRendering || (startRow & 1) == 0)
            {
                // Adds a quarter pixel before truncating, giving an exclusive end: a right edge at
                // 10.8 px gives 11 (pixels to 10), and at 10.7 px gives 10.
                int endX = rightEdgeX + 16384 >> 16;
                if (endX >= viewportWidth)
                {
                    endX = viewportWidth;
                }
                int startX = leftEdgeX >> 16;
                // Skips rows that are empty or lie wholly left of the viewport.
                if (endX > startX && endX > 0)
                {
                    int zValue;
                    int uValue;
                    int vValue;
                    int normalX;
                    int normalY;
                    if (startX >= 0)
                    {
                        zValue = this.edgeZ;
                        normalX = this.edgeNormalX;
                        normalY = this.edgeNormalY;
                        uValue = this.edgeU;
                        vValue = this.edgeV;
                    }
                    else
                    {
                        // A span starting at negative x is moved to column 0 and every interpolant
                        // advanced by -startX pixels; for startX = -3, z becomes edgeZ + 3·zStepX.
                        zValue = this.edgeZ - zStepX * startX;
                        normalX = this.edgeNormalX - normalStepX * startX;
                        normalY = this.edgeNormalY - normalStepY * startX;
                        uValue = this.edgeU - stepU * startX;
                        vValue = this.edgeV - startX * stepV;
                        startX = 0;
                    }
                    int pixelIndex = startX + rowOffset;
                    // Fast path: texel copy with depth and alpha tests only, no lighting, blending
                    // or fog.
                    if (simpleFill)
                    {
                        for (; startX != endX; startX++)
                        {
                            if (!lowResolutionRendering || (startX & 1) == 0)
                            {
                                // The integer parts of u and v are wrapped and combined. For a
                                // 64×64 texture (bit width 6) with u = 70 and v = 3: 6 + (3 << 6)
                                // = 198, plus the surface offset.
                                int texel = texturePixels[(uValue >> 16 & textureMaskU) + ((vValue >> 16 & textureMaskV) << this.textureBitWidth) + this.texturePixelOffset];
                                if (zValue < zBuffer[pixelIndex] && (!alphaTest || texel != alphaTestColor))
                                {
                                    pixelBuffer[pixelIndex] = texel;
                                    zBuffer[pixelIndex] = zValue;
                                }
                            }
                            // Interpolants advance even for pixels skipped by the depth test or
                            // low-resolution mode.
                            pixelIndex++;
                            zValue += zStepX;
                            uValue += stepU;
                            vValue += stepV;
                        }
                    }
                    else
                    {
                        // Untextured pixels shade materialColor; color keeps the texel index so
                        // the opacity lookup below uses the same coordinates.
                        int texel = materialColor;
                        int color = 0;
                        for (; startX != endX; startX++)
                        {
                            if (!lowResolutionRendering || (startX & 1) == 0)
                            {
                                // With only an opacity map bound, the index is still computed for
                                // the opacity lookup, but texel stays materialColor.
                                if (textured)
                                {
                                    color = (uValue >> 16 & textureMaskU) + ((vValue >> 16 & textureMaskV) << textureBitWidth);
                                    if (texture != null)
                                    {
                                        texel = texturePixels[texturePixelOffset + color];
                                    }
                                }
                                // The depth test is a strict less-than, so an equal depth does not
                                // overwrite.
                                if (zValue < zBuffer[pixelIndex] && (!alphaTest || texel != alphaTestColor))
                                {
                                    int destColor = pixelBuffer[pixelIndex];
                                    int finalColor;
                                    if (detailLevel == Material3D.LOW_DETAIL)
                                    {
                                        finalColor = texel;
                                    }
                                    else if (detailLevel == Material3D.PARTICLE_DETAIL)
                                    {
                                        if (transparency != 0)
                                        {
                                            finalColor = Color.modulate(destColor, texel, transparency);
                                        }
                                        else
                                        {
                                            finalColor = texel;
                                        }
                                    }
                                    else if (detailLevel == Material3D.NORMAL_DETAIL)
                                    {
                                        // Bits 18..23 of each 16.16 normal select one of 64
                                        // columns and rows; a normal x of 100 gives column 25. In
                                        // flat mode the per-triangle index is kept.
                                        if (!flat)
                                        {
                                            lightIndex = (normalX >> 18 & 63) + ((normalY >> 18 & 63) << 6);
                                        }
                                        if (texture != null)
                                        {
                                            finalColor = Color.multiply(lightMapColors[lightIndex], texel);
                                        }
                                        else if (flat)
                                        {
                                            finalColor = litColor;
                                        }
                                        else
                                        {
                                            finalColor = Color.multiply(materialColor, lightMapColors[lightIndex]);
                                        }
                                    }
                                    else
                                    {
                                        // HIGH_DETAIL and MAX_DETAIL both end as base colour plus
                                        // a lighting term; MAX_DETAIL adds luminous colour and
                                        // environment mapping.
                                        int baseColor;
                                        int lightingColor;
                                        if (detailLevel == Material3D.HIGH_DETAIL)
                                        {
                                            if (flat)
                                            {
                                                baseColor = litColor;
                                            }
                                            else
                                            {
                                                lightIndex = (normalX >> 18 & 63) + ((normalY >> 18 & 63) << 6);
                                                baseColor = Color.multiply(materialColor, lightMapColors[lightIndex]);
                                            }
                                            if (texture != null)
                                            {
                                                baseColor = Color.multiply(lightMapColors[lightIndex], texel);
                                            }
                                            if (transparency != 0)
                                            {
                                                baseColor = Color.modulate(destColor, baseColor, transparency);
                                            }
                                            // Specular from the light map, weighted by the
                                            // material's reflectivity.
                                            lightingColor = Color.scale(lightMapScales[lightIndex], reflectivity);
                                        }
                                        else
                                        {
                                            if (envmapPixels != null)
                                            {
                                                // With an environment map the base colour starts at
                                                // black, so the result is only the map sample plus
                                                // any luminous colour.
                                                baseColor = 0;
                                            }
                                            else
                                            {
                                                if (flat)
                                                {
                                                    baseColor = litColor;
                                                }
                                                else
                                                {
                                                    lightIndex = (normalX >> 18 & 63) + ((normalY >> 18 & 63) << 6);
                                                    baseColor = Color.multiply(materialColor, lightMapColors[lightIndex]);
                                                }
                                                if (texture != null)
                                                {
                                                    baseColor = Color.multiply(lightMapColors[lightIndex], texel);
                                                }
                                            }
                                            if (lumiColor != 0)
                                            {
                                                baseColor = Color.add(baseColor, lumiColor);
                                            }
                                            if (transparency != 0)
                                            {
                                                baseColor = Color.modulate(destColor, baseColor, transparency);
                                            }
                                            // Computed even when an environment map replaces it on
                                            // the next step.
                                            lightingColor = Color.scale(lightMapScales[lightIndex], reflectivity);
                                            if (envmapPixels != null)
                                            {
                                                // Flat mode samples at the per-triangle
                                                // lightU/lightV; otherwise the integer parts of the
                                                // interpolated normal, wrapped by envmapMask, pick
                                                // the texel.
                                                lightingColor = envmapPixels[(flat ? (lightU & envmapMask) + ((lightV & envmapMask) << envmapShift) : (normalX >> 16 & envmapMask) + ((normalY >> 16 & envmapMask) << envmapShift)) + envmapPixelOffset];
                                            }
                                        }
                                        finalColor = Color.add(baseColor, lightingColor);
                                    }
                                    if (opacityBlend)
                                    {
                                        // With an alpha-channel opacity surface, the weight comes
                                        // from the top byte of texel rather than from
                                        // opacityPixels.
                                        if (opacityHasAlpha)
                                        {
                                            // The shift is signed, so alphas 128..255 arrive as
                                            // -128..-1 and adding 256 restores them. An alpha of
                                            // 255 (-1 here) is opaque and skips blending.
                                            int alpha = texel >> 24;
                                            if (alpha != -1)
                                            {
                                                if (alpha < 0)
                                                {
                                                    alpha += 256;
                                                }
                                                finalColor = Color.modulate(finalColor, destColor, alpha);
                                            }
                                        }
                                        else
                                        {
                                            int opacityColor;
                                            // The opacity texel is read at the same index as the
                                            // colour texel; pure white (16777215) counts as opaque
                                            // and skips blending, and other values blend by their
                                            // channel average.
                                            int opacityValue = opacityColor = opacityPixels[opacityPixelOffset + color];
                                            if (opacityColor != 16777215)
                                            {
                                                finalColor = Color.modulate(finalColor, destColor, Color.getAverage(opacityValue));
                                            }
                                        }
                                    }
                                    // Fog applies only beyond frontDistance, and anything past
                                    // backDistance becomes the fog colour. With front 100, back
                                    // 300 (fogScale 327), depth 200 gives weight (100·327) >> 8 =
                                    // 127, about half.
                                    if (envEnabled)
                                    {
                                        int fogDepth = zValue >> 16;
                                        if (fogDepth > fogFrontDistance)
                                        {
                                            if (fogDepth > fogBackDistance)
                                            {
                                                finalColor = activeFogColor;
                                            }
                                            else
                                            {
                                                finalColor = Color.modulate(finalColor, activeFogColor, (fogBackDistance - fogDepth) * fogScale >> 8);
                                            }
                                        }
                                    }
                                    pixelBuffer[pixelIndex] = finalColor;
                                    if (updateZBuffer)
                                    {
                                        zBuffer[pixelIndex] = zValue;
                                    }
                                }
                            }
                            pixelIndex++;
                            zValue += zStepX;
                            // u and v advance only for textured materials, while depth and normals
                            // always advance.
                            if (textured)
                            {
                                uValue += stepU;
                                vValue += stepV;
                            }
                            normalX += normalStepX;
                            normalY += normalStepY;
                        }
                    }
                }
            }
            // Edge state advances once per row, drawn or skipped, so the next row starts on the
            // true edges.
            rowOffset += viewportWidth;
            leftEdgeX += leftEdgeStep;
            rightEdgeX += rightEdgeStep;
            this.edgeZ += this.edgeZStep;
            this.edgeNormalX += edgeNormalXStep;
            this.edgeNormalY += edgeNormalYStep;
            this.edgeU += edgeUStep;
            this.edgeV += edgeVStep;
        }
    }

    /**
     * 绘制线条 使用定点数步进绘制带有 z 值比较的线条
     *
     * @param start 线条起始顶点
     * @param end   线条结束顶点
     * @param color 线条颜色
     */
    private void drawLine(Vertex3D start, Vertex3D end, int color)
    {
        if ((start._clipcode & end._clipcode) != 0)
            return;
        // 如果起点和终点在同一裁剪区域外（通过位与运算判断），则不绘制线条
        int spanX = Math.abs(start.scrx - end.scrx);
        // 计算起始点和结束点在 x 轴上的绝对差值
        int spanY = Math.abs(start.scry - end.scry);
        // 计算起始点和结束点在 y 轴上的绝对差值
        int[] pixelBuffer = this.pixelBuffer;
        // 像素颜色缓冲区
        int[] zBuffer = this.zBuffer;
        // Z 缓冲区
        if (spanX > spanY)
        {
            // 如果 x 轴 跨度 大于 y 轴 跨度，则按 x 轴进行迭代
            Vertex3D right;
            Vertex3D left;
            if (start.scrx > end.scrx)
            {
                right = start;
                left = end;
            }
            else
            {
                right = end;
                left = start;
            }
            // 确保从左侧顶点开始迭代（x 轴起始点小的顶点）

            if (spanX > 0)
            {
                // In this branch spanX > spanY ≥ 0, so the division is by a positive count; y
                // advances in 16.16 steps.
                zStepX = (right.cmz - left.cmz) / spanX;
                spanY = (right.scry - left.scry << 16) / spanX;
            }

            // 计算 z 轴步进值：z 轴跨度除以 x 轴总跨度
            // 计算 y 轴步进值：将 y 轴差值左移16位后除以 x 轴总跨度，以支持小数精度
            int z = left.cmz;
            // 当前 z 值（从左侧顶点开始）
            int y = left.scry << 16;
            // 当前 y 值（使用固定点数，左移16位以支持小数部分）
            int endX = right.scrx;
            // 结束的 x 位置
            for (int i = left.scrx; i <= endX; i++)
            {
                // y is truncated, not rounded: from (0,0) to (4,2) the step is 0.5, giving rows 0,
                // 0, 1, 1, 2.
                int pixelY = y >> 16;
                // Lines are clipped per pixel; no bias is applied, and depth is written regardless
                // of updateZBuffer.
                if (i >= 0 && i < viewportWidth && pixelY >= 0 && pixelY < viewportHeight)
                {
                    // 检查 x 和 y 值是否在屏幕范围内（视口范围内）
                    int pixelIndex = pixelY * viewportWidth + i;
                    // 计算像素缓冲区中的索引：行号 * 行宽 + 列号
                    if (z < zBuffer[pixelIndex])
                    {
                        pixelBuffer[pixelIndex] = color;
                        zBuffer[pixelIndex] = z;
                    }
                }
                z += zStepX;
                y += spanY;
            }
            return;
        }
        Vertex3D right;
        Vertex3D left;
        if (start.scry > end.scry)
        {
            // 如果起始点的 y 坐标大于结束点的 y 坐标，则需要反转顶点顺序，确保从顶部向底部迭代
            right = start;
            left = end;
        }
        else
        {
            right = end;
            left = start;
        }
        // 确保从顶部顶点开始迭代（y 轴起始点小的顶点）

        if (spanY > 0)
        {
            // When both spans are zero this block is skipped, and the loop draws one pixel before
            // the unchanged step values are ever used.
            zStepX = (right.cmz - left.cmz) / spanY;
            // 计算 z 轴步进值：z 轴跨度除以 y 轴总跨度
            spanX = (right.scrx - left.scrx << 16) / spanY;
            // 计算 x 轴步进值：x 轴差值除以 y 轴总跨度，使用固定点数（左移16位）以支持小数精度
        }
        int z = left.cmz;
        int x = left.scrx << 16;
        int endY = right.scry;
        for (int i = left.scry; i <= endY; i++)
        {
            int pixelX = x >> 16;
            if (pixelX >= 0 && pixelX < viewportWidth && i >= 0 && i < viewportHeight)
            {
                // 检查 x 值是否在屏幕范围内（视口范围内），y 值是否在屏幕范围内（视口范围内）
                int pixelIndex = pixelX + viewportWidth * i;
                // 计算像素缓冲区中的索引：行号 * 行宽 + 列号
                if (z < zBuffer[pixelIndex])
                {
                    // 如果当前 z 值小于 Z 缓冲区中的 z 值，则绘制线条
                    pixelBuffer[pixelIndex] = color;
                    zBuffer[pixelIndex] = z;
                }
            }
            z += zStepX;
            x += spanX;
            // 每次迭代更新 z 值和 x 值
        }
    }

    /**
     * 将像素缓冲区内容绘制到目标位图
     * 当 lowResolutionRendering 模式开启时，会用相邻像素填充被跳过的像素
     */
    final void present()
    {
        // Even rows copy each even pixel into the odd pixel to its right; odd rows copy the whole
        // row above. Row 0 is even, so the source offset is never negative.
        if (lowResolutionRendering)
        {
            int[] pixelBuffer = this.pixelBuffer;
            int width = pixelBufferBitmap.width;
            int height = pixelBufferBitmap.height;
            int index = 0;
            for (int y = 0; y < height; y++)
            {
                if ((y & 1) == 0)
                {
                    int dst = index + 1;
                    for (int x = 1; x < width; x += 2)
                    {
                        pixelBuffer[dst] = pixelBuffer[dst - 1];
                        dst++;
                        dst++;
                    }
                }
                else
                {
                    System.arraycopy(this.pixelBuffer,
                            index - width,
                            this.pixelBuffer,
                            index,
                            width);
                }
                index += width;
            }
        }
        Scene scene = pipeline.scene;
        // Row stride is viewportWidth, and the image is placed at the scene's desktop position.
        targetBitmap.graphics.drawRGB(pixelBuffer, 0, viewportWidth, scene.getXOnDesktop(), scene.getYOnDesktop(), scene.width, scene.height, false);
    }


    /**
     * 设置当前使用的材质 设置材质相关的所有渲染参数，包括颜色、纹理、不透明度贴图等
     *
     * @param material 要设置的 3D 材质对象
     */
    final void setMaterial(Material3D material)
    {
        detailLevel = material.detailLevel;
        materialColor = material.color;
        texture = material.texture;
        opacityMap = material.opamap;
        alphaTest = material.alphaTest;
        // Alpha testing takes precedence over opacity blending when both are configured.
        opacityBlend = opacityMap != null && !alphaTest;
        alphaTestColor = material.alphaTestColor & 0xFFFFFF;
        textured = texture != null || opacityMap != null;
        textureOffsetU = material.textureOffsetU;
        textureOffsetV = material.textureOffsetV;
        textureMirrored = material.textureMirrored;
        // Lighting fields are assigned only above LOW_DETAIL and otherwise keep an earlier
        // material's values; the LOW_DETAIL branch of drawSpan does not read them.
        if (detailLevel > Material3D.LOW_DETAIL)
        {
            flat = material.flat;
            transparency = material.transparency;
            reflectivity = material.reflectivity;
            if (detailLevel == Material3D.MAX_DETAIL)
            {
                lumiColor = material.lumiColor;
                if (material.envmap != null)
                {
                    Bitmap currentSurface = material.envmap.getCurrentSurface();
                    envmapPixels = currentSurface.pixelBuffer;
                    envmapPixelOffset = currentSurface.pixelOffset;
                    // A single mask from the shorter side is used for both env map axes.
                    envmapMask = Math.min(material.envmap.width, material.envmap.height) - 1;
                    envmapShift = material.envmap.bitWidth;
                }
                else
                {
                    envmapPixels = null;
                }
            }
        }
        // Opacity map dimensions are set first; when a texture is also bound, the block below
        // overwrites them, so both maps are addressed with the texture's mask and shift.
        if (opacityMap != null)
        {
            textureMaskU = opacityMap.width - 1;
            textureMaskV = opacityMap.height - 1;
            textureBitWidth = opacityMap.bitWidth;
            textureBitHeight = opacityMap.bitHeight;
            Bitmap currentSurface = opacityMap.getCurrentSurface();
            opacityPixels = currentSurface.pixelBuffer;
            opacityPixelOffset = currentSurface.pixelOffset;
            opacityHasAlpha = currentSurface.hasAlphaChannel;
        }
        else
        {
            opacityPixels = null;
            opacityHasAlpha = false;
        }
        if (texture != null)
        {
            textureMaskU = texture.width - 1;
            textureMaskV = texture.height - 1;
            textureBitWidth = texture.bitWidth;
            textureBitHeight = texture.bitHeight;
            Bitmap currentSurface = texture.getCurrentSurface();
            texturePixels = currentSurface.pixelBuffer;
            texturePixelOffset = currentSurface.pixelOffset;
        }
        else
        {
            texturePixels = null;
        }
    }

    /**
     * 设置当前渲染的 3D 物体 设置物体相关的渲染参数，如 z 轴偏移、雾、填充类型等
     *
     * @param object3D 要设置的 3D 物体对象
     */
    final void setObject(Object3D object3D)
    {
        // Must follow setMaterial and beginFrame, since simpleFill reads detailLevel, textured and
        // opacityBlend, and envEnabled reads fog.
        zBias = (int) (object3D.zBias * 65536.0F);
        envEnabled = fog != null && object3D.envEnabled;
        simpleFill = detailLevel == Material3D.LOW_DETAIL && textured && !opacityBlend && !envEnabled;
        // An object fog colour of -1 means the scene fog colour is used.
        activeFogColor = object3D.fogColor == -1 ? fogColor : object3D.fogColor;
    }

    /**
     * 开始新的一帧渲染 初始化渲染状态，包括设置视口尺寸、清空 z-缓冲区、设置雾效参数
     *
     * @param bitmap 用于渲染目标的位图
     */
    final void beginFrame(Bitmap bitmap)
    {
        lowResolutionRendering = pipeline.lowResolutionRendering;
        Scene3D scene = pipeline.scene;
        targetBitmap = bitmap;
        // Clipping uses the overlap of the scene and the target bitmap.
        viewportWidth = Math.min(scene.width, targetBitmap.width);
        viewportHeight = Math.min(scene.height, targetBitmap.height);
        MathUtil.clearBuffer(zBuffer, 0, zBuffer.length, Integer.MAX_VALUE);
        fog = pipeline.scene.fog;
        if (fog != null)
        {
            fogColor = fog.color;
            fogFrontDistance = fog.frontDistance;
            fogBackDistance = fog.backDistance;
            // Fog values are refreshed only when the scene has fog; otherwise the previous values
            // remain, and setObject then disables fog for every object.
            fogScale = 65536 / (fog.backDistance - fog.frontDistance);
        }
    }

    /**
     * 绘制三角形
     * 线框材质时绘制各条可见边，否则光栅化三角形并处理光照、纹理、雾效等
     * 使用扫描线算法与 Z 缓冲测试
     */
    final void drawTriangle()
    {
        Vertex3D vertexA = this.vertexA;
        Vertex3D vertexB = this.vertexB;
        Vertex3D vertexC = this.vertexC;
        Material3D material = pipeline._curMaterial;
        // Edge bits: 1 draws B–C, 2 draws C–A and 4 draws A–B, using the vertices in their given
        // order and the material colour.
        if (material.wireframe)
        {
            int showEdge = material.showEdge;
            if ((showEdge & 1) != 0)
            {
                drawLine(vertexB, vertexC, materialColor);
            }
            if ((showEdge & 2) != 0)
            {
                drawLine(vertexC, vertexA, materialColor);
            }
            if ((showEdge & 4) != 0)
            {
                drawLine(vertexA, vertexB, materialColor);
            }
        }
        else
        {
            // Three compare-swaps leave C topmost, B in the middle and A lowest, so C.y ≤ B.y ≤
            // A.y.
            if (vertexA.scry <= vertexB.scry)
            {
                Vertex3D temp = vertexB;
                vertexB = vertexA;
                vertexA = temp;
            }
            if (vertexA.scry <= vertexC.scry)
            {
                Vertex3D temp = vertexC;
                vertexC = vertexA;
                vertexA = temp;
            }
            if (vertexB.scry <= vertexC.scry)
            {
                Vertex3D temp = vertexC;
                vertexC = vertexB;
                vertexB = temp;
            }
            // Rejects triangles wholly below or above the viewport, and those with zero height,
            // which would divide by zero below.
            if (vertexC.scry >= viewportHeight || vertexA.scry < 0 || vertexC.scry == vertexA.scry)
            {
                return;
            }
            int xC = vertexC.scrx << 16;
            // C点x坐标（转换为固定点数）
            int xB = vertexB.scrx << 16;
            // B点x坐标
            int xA = vertexA.scrx << 16;
            // A点x坐标
            int yC = vertexC.scry;
            // C点y坐标
            int yB = vertexB.scry;
            // B点y坐标
            int yA = vertexA.scry;
            // A点y坐标
            int zBias = this.zBias;
            // z轴偏移
            int zC = vertexC.cmz - zBias;
            // C点相机空间z坐标（减去偏移）
            int zB = vertexB.cmz - zBias;
            // B点相机空间z坐标（减去偏移）
            int zA = vertexA.cmz - zBias;
            // A点相机空间z坐标（减去偏移）
            int xMid = (xA - xC >> 8) * (yB - yC) / (yA - yC) << 8;
            // 中间截点的x坐标：通过线性插值计算
            xMid += xC;
            // 加上C点x坐标，得到中间截点的绝对x坐标
            int nxC = vertexC.cmvnx << 16;
            int nyC = vertexC.cmvny << 16;
            int nxB = vertexB.cmvnx << 16;
            int nyB = vertexB.cmvny << 16;
            int nxA = vertexA.cmvnx << 16;
            int nyA = vertexA.cmvny << 16;
            int shiftU = textureBitWidth;
            int shiftV = textureBitHeight;
            int offU = textureOffsetU;
            int offV = textureOffsetV;
            int uC = vertexC.u;
            int vC = vertexC.v;
            int uB = vertexB.u;
            int vB = vertexB.v;
            int uA = vertexA.u;
            int vA = vertexA.v;
            if (textureMirrored)
            {
                // u and v are 16.16 fractions where 65536 is 1.0, so mirroring maps u to 1 - u.
                uB = 65536 - uB;
                uC = 65536 - uC;
                uA = 65536 - uA;
            }
            // The + binds before <<, so the offset u is scaled to texel units. A u of 0.5 on a
            // 64-wide texture (bit width 6) becomes texel 32 in 16.16.
            int texUC = uC + offU << shiftU;
            int texVC = vC + offV << shiftV;
            int texUB = uB + offU << shiftU;
            int texVB = vB + offV << shiftV;
            int texUA = offU + uA << shiftU;
            int texVA = vA + offV << shiftV;
            // Signed width of the triangle at row yB; a zero width means no pixels, so the
            // triangle is dropped.
            int midSpan = xMid - xB >> 16;
            if (midSpan == 0)
            {
                return;
            }
            // Fraction of the long edge above row yB in 8.8 fixed point, e.g. 50 of 100 rows gives
            // 128; it interpolates every attribute at the split point.
            int edgeRatio = (yB - yC << 8) / (yA - yC);
            int zMid = (zA - zC >> 8) * edgeRatio + zC;
            int nxMid = (nxA - nxC >> 8) * edgeRatio + nxC;
            int nyMid = (nyA - nyC >> 8) * edgeRatio + nyC;
            int texUMid = (texUA - texUC >> 8) * edgeRatio + texUC;
            int texVMid = edgeRatio * (texVA - texVC >> 8) + texVC;
            // Reciprocal width in 16.16. Each per-pixel step is the change from B to the split
            // point times invSpan, so the sign stays correct whichever side B lies on.
            int invSpan = 65536 / midSpan;
            zStepX = (zMid - zB >> 8) * invSpan >> 8;
            normalStepX = (nxMid - nxB >> 8) * invSpan >> 8;
            normalStepY = (nyMid - nyB >> 8) * invSpan >> 8;
            stepU = (texUMid - texUB >> 8) * invSpan >> 8;
            stepV = invSpan * (texVMid - texVB >> 8) >> 8;
            int splitX;
            // Negative width means the long edge is on the left: splitX takes its x and xMid
            // becomes B's x. Otherwise the left values at row yB are B's own. Either way the Mid
            // attributes now hold the left boundary values.
            if (midSpan < 0)
            {
                splitX = xMid;
                xMid = xB;
            }
            else
            {
                texVMid = texVB;
                texUMid = texUB;
                zMid = zB;
                nxMid = nxB;
                nyMid = nyB;
                splitX = xB;
            }
            if (pipeline.flatShading)
            {
                int nx = faceNormalX >> 5;
                int ny = faceNormalY >> 5;
                int nz = faceNormalZ >> 5;
                // The scaled face normal is transformed by two rows of the light matrix; scaling
                // by 31 and centering on 32 maps each axis to a column and row of the 64×64 light
                // map.
                int lightU = pipeline.lightM00 * nx + pipeline.lightM01 * ny + pipeline.lightM02 * nz >> 6;
                int lightV = nx * pipeline.lightM10 + ny * pipeline.lightM11 + pipeline.lightM12 * nz >> 6;
                lightIndex = (lightU * 31 >> 16) + 32 + ((lightV * 31 >> 16) + 32 << 6);
                // Only the upper bound is clamped here.
                if (lightIndex > 16383)
                {
                    lightIndex = 16383;
                }
                litColor = Color.multiply(materialColor, lightMapColors[lightIndex]);
                if (envmapPixels != null && detailLevel == Material3D.MAX_DETAIL)
                {
                    this.lightU = lightU;
                    this.lightV = lightV;
                }
            }
            // The upper half, from C down to B, is drawn only if its bottom row is not above the
            // screen.
            if (yB >= 0)
            {
                int upperHeight = yB - yC;
                if (upperHeight != 0)
                {
                    int invUpperHeight = 65536 / upperHeight;
                    // Pre-shifting by 10, 2 and 4 gives dx·inv >> 16 without overflow: dx 50 px
                    // over 50 rows gives 3200·327 >> 4 = 65400, about one pixel per row.
                    leftEdgeStep = (splitX - xC >> 10) * (invUpperHeight >> 2) >> 4;
                    rightEdgeStep = (xMid - xC >> 10) * (invUpperHeight >> 2) >> 4;
                    edgeZStep = (zMid - zC >> 8) * invUpperHeight >> 8;
                    edgeUStep = (texUMid - texUC >> 8) * invUpperHeight >> 8;
                    edgeVStep = (texVMid - texVC >> 8) * invUpperHeight >> 8;
                    edgeNormalXStep = (nxMid - nxC >> 8) * invUpperHeight >> 8;
                    edgeNormalYStep = invUpperHeight * (nyMid - nyC >> 8) >> 8;
                }
                // Both edges of the upper half begin at the top vertex C.
                leftEdgeX = xC;
                rightEdgeX = xC;
                edgeZ = zC;
                edgeNormalX = nxC;
                edgeNormalY = nyC;
                edgeU = texUC;
                edgeV = texVC;
                // Rows above the screen are skipped by advancing all edge state by -yC rows at
                // once.
                if (yC < 0)
                {
                    leftEdgeX -= leftEdgeStep * yC;
                    rightEdgeX -= rightEdgeStep * yC;
                    edgeZ -= edgeZStep * yC;
                    edgeNormalX -= edgeNormalXStep * yC;
                    edgeNormalY -= edgeNormalYStep * yC;
                    edgeU -= edgeUStep * yC;
                    edgeV -= edgeVStep * yC;
                    yC = 0;
                }
                // Clamping yB here also makes the lower half skip when the upper half already
                // reached the bottom of the viewport.
                if (yB >= viewportHeight)
                {
                    yB = viewportHeight;
                }
                drawSpan(yC, yB);
            }
            // The lower half runs from row yB down to A, starting at the split boundaries.
            if (yB < viewportHeight)
            {
                int lowerHeight = yA - yB;
                if (lowerHeight != 0)
                {
                    int invLowerHeight = 65536 / lowerHeight;
                    leftEdgeStep = (xA - splitX >> 10) * (invLowerHeight >> 2) >> 4;
                    rightEdgeStep = (xA - xMid >> 10) * (invLowerHeight >> 2) >> 4;
                    edgeZStep = (zA - zMid >> 8) * invLowerHeight >> 8;
                    edgeUStep = (texUA - texUMid >> 8) * invLowerHeight >> 8;
                    edgeVStep = (texVA - texVMid >> 8) * invLowerHeight >> 8;
                    edgeNormalXStep = (nxA - nxMid >> 8) * invLowerHeight >> 8;
                    edgeNormalYStep = (nyA - nyMid >> 8) * invLowerHeight >> 8;
                }
                leftEdgeX = splitX;
                rightEdgeX = xMid;
                edgeZ = zMid;
                edgeNormalX = nxMid;
                edgeNormalY = nyMid;
                edgeU = texUMid;
                edgeV = texVMid;
                if (yB < 0)
                {
                    leftEdgeX -= leftEdgeStep * yB;
                    rightEdgeX -= rightEdgeStep * yB;
                    edgeZ -= edgeZStep * yB;
                    edgeNormalX -= edgeNormalXStep * yB;
                    edgeNormalY -= edgeNormalYStep * yB;
                    edgeU -= edgeUStep * yB;
                    edgeV -= edgeVStep * yB;
                    yB = 0;
                }
                // The lower half's end row is A's y, clamped to the viewport height.
                drawSpan(yB, yA < viewportHeight ? yA : viewportHeight);
            }
        }
    }

    /**
     * Drops the buffer references; no drawing method can run afterwards, since each one indexes
     * these arrays.
     */
    public void destruct() {
        pixelBuffer = null;
        zBuffer = null;
    }
}
