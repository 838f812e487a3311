package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.StringUtil;

/**
 * The stock of loaded textures. Callers asking for the same file with the same flags share one
 * Texture, so a change to it (resize, animation) shows wherever it is used.
 */
public class ImageWarehouse {
	private ArrayList stock = new ArrayList(32, "ImageWarehouse.stock");

	/**
	 * forGPU: the texture serves the 3D pipelines and gets power-of-two sides.
	 */
	public Texture getTexture(String docBase, String name, boolean forGPU) {
		return getTexture(docBase, name, forGPU, false);
	}

	public Texture getTexture(String docBase, String name, boolean forGPU, boolean firstFrameOnly) {
		String fullName = StringUtil.makeFullResourceName(docBase, name);
		for (int i = 0; i < stock.size; i++) {
			Texture texture = (Texture) stock.elementAt(i);
			if (texture.fileName.equals(fullName) && texture.forGPU == forGPU && texture.firstFrameOnly == firstFrameOnly)
				return texture;
		}
		Texture texture = new Texture(fullName, forGPU, firstFrameOnly);
		stock.addElement(texture);
		return texture;
	}

	/**
	 * Drops the texture from the stock and releases its pixels; the next request loads the file
	 * again.
	 */
	public void removeTexture(Texture texture) {
		stock.removeElement(texture);
		texture.destruct();
	}

	/**
	 * Releases every texture in the stock.
	 */
	public void cleanStock() {
		for (int i = 0; i < stock.size; i++)
			((Texture) stock.elementAt(i)).destruct();
		stock.removeAllElements();
	}
}
