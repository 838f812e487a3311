package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.StrBuf;

/**
 * 3D Light
 *
*/
public class Light {

	public Vector3f direction;

	public StrBuf name;

	/** Light object's diffuse color */
	public int diffuse;

	/** Light object's specular color */
	public int specular;
	
	/**Hilight sheen
	 * */
	public int highlightSheen;

	/**Hilight spread
	 * */
	public int highlightSpread;
	
	/**
	 * Constructs a Light with default highlight sheen and spread.
	 */
	public Light(Vector3f dir, int diff, int spec) {
		this(dir,diff,spec,320,120);
	}
	
	/**
	 * Constructs a Light; the direction is normalized.
	 */
	public Light(Vector3f dir, int diff, int spec,int hiSheen,int hiSpread) {
		direction = new Vector3f(0.f, -1.f, 0.f);
		name=StrBuf.newInstance();
		direction.set(dir);
		// The direction is copied and then normalized, so the caller's vector is left as it was.
		direction.normalize();
		diffuse = diff;
		specular = spec;
		this.highlightSheen=hiSheen;
		this.highlightSpread=hiSpread;
	}
	
	public void destruct(){
		if(name!=null){
			name.destruct();
			name=null;
		}
	}
	


	@Override
	public boolean equals(Object obj){
		// A String argument matches by light name; any other argument matches only by identity.
		if(obj instanceof String){
			return name.compareTo((String)obj)==0;
		}else{
			return this==obj;
		}
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
