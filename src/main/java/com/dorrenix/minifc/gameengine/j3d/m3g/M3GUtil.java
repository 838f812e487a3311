/*
 * Static texture GPU load, unload and Group3D preload calls; each body is empty, so every call
 * returns without effect.
 */
package com.dorrenix.minifc.gameengine.j3d.m3g;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;

public class M3GUtil {
	public static void loadTextureToGPU(Texture tex, boolean immediate) {

	}

	public static void loadTextureToGPU(Texture tex, int texID) {

	}

	public static void unloadTextureFromGPU(Texture tex) {

	}

	public static void preloadAllTexturesToGPU(Group3D group) {

	};
}
