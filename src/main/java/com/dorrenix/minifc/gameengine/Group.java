package com.dorrenix.minifc.gameengine;

import com.dorrenix.minifc.ministl.StrBuf;

/**
 * A member of a scene: a 3D group or a sprite. equals(String) compares the name, so a list finds
 * groups by name; any other argument compares identity.
 */
public class Group {
	public StrBuf name;
	public boolean visible = true;
	/**
	 * 0 for sprites, 2 for 3D groups.
	 */
	public int groupType;
	public Object userDefined;
	/**
	 * Set by Scene.addGroup.
	 */
	public Scene container;

	public Group() {
		name = StrBuf.newInstance();
	}

	/**
	 * May run more than once; the name stays readable.
	 */
	public void destruct() {
		userDefined = null;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			return name.equals(obj);
		}
		return this == obj;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
