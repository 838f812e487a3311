package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.util.J3dsLoader;

/**
 * Parses the .3DS on every call; nothing is stocked.
 */
public class ModelWarehouse {

	/**
	 * docBase and file are joined as in J3dsLoader; a directory part in file is kept.
	 */
	public Group3D getModel(String docBase, String file, float radius, ImageWarehouse imageWarehouse) {
		return J3dsLoader.load(docBase, file, radius, imageWarehouse);
	}

	/**
	 * Only the objects whose names are in wantedObjectsWhenNormalize, and not in
	 * unwantedObjectsWhenNormalize, shape the box that is normalized; every object is moved and
	 * scaled. Either list may be null.
	 */
	public Group3D getModel(String docBase, String file, float radius, ImageWarehouse imageWarehouse
			, String wantedObjectsWhenNormalize, String unwantedObjectsWhenNormalize) {
		return J3dsLoader.load(docBase, file, radius, imageWarehouse, wantedObjectsWhenNormalize, unwantedObjectsWhenNormalize);
	}

	public void cleanStock() {
	}
}
