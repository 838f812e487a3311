package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.ministl.StrBuf;

/**
 * Material3D - Material of TriangleArray
 *
 */
public class Material3D {
	public static final int LOW_DETAIL = 1;
	public static final int PARTICLE_DETAIL = 2;
	public static final int NORMAL_DETAIL = 3;
	public static final int HIGH_DETAIL = 4;
	public static final int MAX_DETAIL = 5;
	
	/**
	 * Material base color; format: RGB888;
	 */
	public int color = 0x808080;
	

	
	
	/** Material's emission color. */
	public int lumiColor;

	/** 
	 * Transparency value.
	 */
	public int transparency;

	/**
	 * Alpha Test Color.
	 * Set to the texture's transparent color when alpha test is enabled.
	 * @see #tryToUseAlphaTest()
	 */
	public int alphaTestColor;
	
	/**
	 * Set the texture's alpha test status;
	 */
	public boolean alphaTest;

	/**
	 * Texture for this material; the texture object is shared, not copied,
	 * by {@link #getClone()}.
	 */
	public Texture texture;

	/**
	 * Texture mirrored flag.
	 */
	public boolean textureMirrored;

	/**
	 * Texture U axis offset, 16.16 fixed-point.
	 */
	public int textureOffsetU;
	/**
	 * Texture V axis offset, 16.16 fixed-point.
	 */
	public int textureOffsetV;
	
	
	
	/** Texture opacity map. */
	public Texture opamap;
	/** The Environment Map.
	 * @see Object3D#envEnabled
	 */
	public Texture envmap;

	/** true - flat shading, false - Gouraud shading. */
	public boolean flat;
	
	/** 
	 * Wire-frame style;
	  */
	public boolean wireframe;
	
	/**
     * Edge-Showing style flags; these values may be "ORed".
     */
    public int showEdge;

	public int detailLevel;
	
	/*
	 * Reflectivity of the material.
	 */
	public int reflectivity;

	/** false - one-side, true - double-sides. */
	public boolean doubleSide;

	/**
	 * Render the textures with linear filtering.
	 */
	public boolean linearTextureFiltering;
	
	/** Tag. */
	public StrBuf name;
	
	public Group3D parent;

	public Material3D() {
		super();
		name = StrBuf.newInstance();
		reflectivity = 255;
		// showEdge holds OR-able flags; 7 sets the three lowest bits.
		showEdge=7;
		detailLevel=LOW_DETAIL;
	}

	/**
	 * Textures are only dereferenced, not destructed, because getClone() shares them between
	 * materials.
	 */
	public void destruct() {

		if (texture != null) {
			texture = null;
		}
		if (opamap != null) {
			opamap = null;
		}
		if (envmap != null) {
			envmap = null;
		}

		if (name != null) {
			name.destruct();
			name = null;
		}
	}
	
	@Override
	public boolean equals(Object obj){
		// A String argument matches by material name; any other argument matches only by identity.
		// Group3D.mergeGroup() depends on that identity match.
		if(obj instanceof String){
			return name.compareTo((String)obj)==0;
		}else{
			return this==obj;
		}
	}

	/**
	 * parent is not copied and stays null. texture, opamap and envmap point to the same objects as
	 * this material.
	 */
	public Material3D getClone(){
		Material3D clone=new Material3D();
		clone.name.set(this.name);

		clone.color=this.color;
		clone.lumiColor=this.lumiColor;
		clone.transparency=this.transparency;
		clone.alphaTest=this.alphaTest;
		clone.alphaTestColor=this.alphaTestColor;
		clone.textureMirrored=this.textureMirrored;
		clone.textureOffsetU=this.textureOffsetU;
		clone.textureOffsetV=this.textureOffsetV;
		clone.detailLevel=this.detailLevel;
		clone.reflectivity=this.reflectivity;
		clone.flat=this.flat;
		clone.wireframe=this.wireframe;
		clone.showEdge=this.showEdge;
		clone.doubleSide=this.doubleSide;
		clone.linearTextureFiltering=this.linearTextureFiltering;
		
		clone.texture=this.texture;
		clone.opamap=this.opamap;
		clone.envmap=this.envmap;
		return clone;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Set U,V texture offset of a Material.<br/>
	 * @param offsetU 
	 * 		Texture U axis offset; 1.0f maps to 65536 in {@link Material3D#textureOffsetU}.
	 * @param offsetV 
	 * 		Texture V axis offset; 1.0f maps to 65536 in {@link Material3D#textureOffsetV}.
	 * @see Material3D#textureOffsetU
	 * @see Material3D#textureOffsetV
	 * 
	 */
	public void setTextureOffset(float offsetU,float offsetV){
		// The fraction is truncated toward zero: 0.25 gives 16384 and 1.5 gives 98304.
		textureOffsetU=(int)(offsetU*65536.0f);
		textureOffsetV=(int)(offsetV*65536.0f);
	}
	
	/**
	 * Use the texture as opacity map with alpha test when its bitmap has a
	 * transparent color.
	 */
	public void tryToUseAlphaTest(){
		if(texture!=null){
			// opamap becomes the very same Texture object as texture. With no texture, or no
			// transparent color, the existing opamap and alpha settings stay as they were.
			if(texture.bitmap.hasTransparentColor){
				opamap=texture;
				this.alphaTest=true;
				this.alphaTestColor=opamap.bitmap.transparentColor;
			}
		}
	}
}
