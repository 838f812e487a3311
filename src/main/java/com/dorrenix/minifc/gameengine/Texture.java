package com.dorrenix.minifc.gameengine;

import android.graphics.BitmapFactory;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.OsUtil;

/**
 * An image from the resources, with one surface per frame: a GIF gives all its frames, PNG and
 * JPEG one. A texture for the 3D pipelines (forGPU) is scaled to power-of-two sides at load.
 * Animated textures advance by time through switchToNextSurface, each frame lasting its GIF delay.
 */
public class Texture {
	public String fileName;
	/**
	 * Current size; originalWidth/Height keep the size before any resize.
	 */
	public int width, height;
	public int originalWidth, originalHeight;
	/**
	 * log2 of width and height.
	 */
	public int bitWidth, bitHeight;
	/**
	 * The current surface.
	 */
	public Bitmap bitmap;
	public Bitmap[] surfaces;
	public int surfaceNum;
	/**
	 * 0 follows RenderPipeline3D.textureQuality, 2 is nearest, others linear.
	 */
	public int renderingQuality;
	public boolean animationEnabled = true;
	public boolean animationLooping = true;
	public boolean cycleParity;
	public TextureAnimationListener pAnimationListener;

	/**
	 * The flags the texture was loaded with; the warehouse keys its stock by them.
	 */
	public boolean forGPU, firstFrameOnly;
	private int currentSurface;
	/**
	 * Seconds each surface shows.
	 */
	private float[] delays;
	private float frameTime;
	private boolean finished;

	public Texture(String fullResourceName, boolean forGPU) {
		this(fullResourceName, forGPU, false);
	}

	/**
	 * With firstFrameOnly a GIF gives its first frame alone.
	 */
	public Texture(String fullResourceName, boolean forGPU, boolean firstFrameOnly) {
		fileName = fullResourceName;
		this.forGPU = forGPU;
		this.firstFrameOnly = firstFrameOnly;
		surfaces = load();
		surfaceNum = surfaces.length;
		bitmap = surfaces[0];
		width = originalWidth = bitmap.width;
		height = originalHeight = bitmap.height;
		if (forGPU)
			resize(1 << MathUtil.getClosestPowerOf2(width), 1 << MathUtil.getClosestPowerOf2(height));
		setBitSizes();
	}

	/**
	 * Decodes the file into surfaces of its own size and fills delays.
	 */
	private Bitmap[] load() {
		byte[] data = OsUtil.readResource(fileName);
		if (data == null)
			Application.resourceNotFoundException(fileName);
		Bitmap[] result;
		if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			GifDecoder gif = new GifDecoder(data, firstFrameOnly);
			result = new Bitmap[gif.frameNum];
			delays = new float[gif.frameNum];
			for (int i = 0; i < gif.frameNum; i++) {
				Bitmap frame = new Bitmap(gif.width, gif.height, true, gif.frames[i]);
				frame.hasTransparentColor = gif.transparentColor != -1;
				frame.transparentColor = gif.transparentColor;
				frame._updateImage();
				result[i] = frame;
				// A delay of 0 shows the frame for 0.1 s, as browsers do.
				delays[i] = gif.delays[i] > 0 ? gif.delays[i] * 0.01F : 0.1F;
			}
		} else {
			result = new Bitmap[] { new Bitmap(BitmapFactory.decodeByteArray(data, 0, data.length)) };
			delays = new float[] { 0.1F };
		}
		return result;
	}

	private void setBitSizes() {
		bitWidth = 31 - Integer.numberOfLeadingZeros(width);
		bitHeight = 31 - Integer.numberOfLeadingZeros(height);
	}

	public Bitmap getCurrentSurface() {
		return bitmap;
	}

	/**
	 * Shows the given frame and restarts its time; frames outside 0..surfaceNum-1 are clamped.
	 */
	public void switchTo(int frame) {
		currentSurface = frame < 0 ? 0 : (frame >= surfaceNum ? surfaceNum - 1 : frame);
		bitmap = surfaces[currentSurface];
		frameTime = 0;
		finished = false;
	}

	/**
	 * Advances by elapsed seconds. A non-looping texture stops at its last surface: reaching it
	 * calls handleAnimationEvent, and the end of its delay calls animationFinished. The listener
	 * is called last, as it may replace or drop this texture.
	 */
	public void switchToNextSurface(float elapsed) {
		if (surfaceNum < 2 || finished)
			return;
		frameTime += elapsed;
		while (frameTime >= delays[currentSurface]) {
			frameTime -= delays[currentSurface];
			if (currentSurface < surfaceNum - 1) {
				bitmap = surfaces[++currentSurface];
				if (currentSurface == surfaceNum - 1 && !animationLooping) {
					if (pAnimationListener != null)
						pAnimationListener.handleAnimationEvent(this, currentSurface);
					return;
				}
			} else if (animationLooping) {
				bitmap = surfaces[currentSurface = 0];
			} else {
				finished = true;
				if (pAnimationListener != null)
					pAnimationListener.animationFinished(this);
				return;
			}
		}
	}

	/**
	 * Scales every surface to w x h. Colour-keyed pixels keep the key colour after filtering.
	 */
	public void resize(int w, int h) {
		if (w == width && h == height)
			return;
		for (int i = 0; i < surfaceNum; i++)
			resizeSurface(surfaces[i], w, h);
		width = w;
		height = h;
		setBitSizes();
	}

	private static void resizeSurface(Bitmap surface, int w, int h) {
		if (surface.pixelBuffer == null || surface.width == w && surface.height == h)
			return;
		android.graphics.Bitmap source = android.graphics.Bitmap.createBitmap(surface.pixelBuffer, surface.pixelOffset
				, surface.width, surface.width, surface.height, android.graphics.Bitmap.Config.ARGB_8888);
		android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		scaled.getPixels(pixels, 0, w, 0, 0, w, h);
		scaled.recycle();
		source.recycle();
		if (surface.hasTransparentColor) {
			int key = surface.transparentColor;
			for (int p = pixels.length - 1; p >= 0; p--) {
				if (pixels[p] >>> 24 < 0x80)
					pixels[p] = key;
				else
					pixels[p] |= 0xFF000000;
			}
		}
		surface.width = w;
		surface.height = h;
		surface.pixelNum = w * h;
		surface.pixelOffset = 0;
		surface.pixelBuffer = pixels;
		surface.isInGPU = false;
		surface._updateImage();
	}

	/**
	 * Reloads the pixels of every surface at the current size, after an upload to the GPU
	 * released them; the surfaces keep their GL texture names.
	 */
	public void recreateBitmap() {
		Bitmap[] fresh = load();
		for (int i = 0; i < surfaceNum; i++) {
			Bitmap surface = surfaces[i];
			surface.width = fresh[i].width;
			surface.height = fresh[i].height;
			surface.pixelOffset = 0;
			surface.pixelBuffer = fresh[i].pixelBuffer;
			surface.image = fresh[i].image;
			resizeSurface(surface, width, height);
		}
	}

	/**
	 * Releases the pixels of every surface. The texture stays safe to hold; it draws nothing.
	 */
	public void destruct() {
		for (int i = 0; i < surfaceNum; i++)
			surfaces[i].destruct();
	}

	public interface TextureAnimationListener {
		void handleAnimationEvent(Texture requester, int currentSurfaceNo);

		void animationFinished(Texture requester);
	}
}
