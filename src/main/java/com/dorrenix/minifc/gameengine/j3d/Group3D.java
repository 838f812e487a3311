package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;
import com.dorrenix.minifc.gameengine.j3d.util.MeshAnalyzer;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.ArrayListInt;

/**
 <h3>A 3D Object Group.</h3>
  <p>
 A Group3D contains a group of Objects that can be manipulated as a single one.
 It also carries a local transformation matrix.
 Here the word "Object" is not a Java "object instance", but a 3D term
 meaning an "entity" (a polygon mesh).
 */
public class Group3D extends Group {

	/**
	 * Owned by this group: destruct() destructs every Object3D listed here along with the list.
	 */
	public ArrayList objects;
	public ArrayList materials;
	public Matrix4f matrix;
	public int billboard;
	public int cullingPolicy;

	/**
	 * Objects' dimension after normalization.
	 * 
	 * @see normalize(float radius).
	 */
	public Vector3f dimension;
	/**
	 * Objects' radius after normalization.
	 * 
	 * @see normalize(float radius).
	 */
	public float radius;
	/**
	 * Number of LOD levels.
	 */
	public int LODLevelNum;
	/**
	 * LOD switching points in distance.
	 */
	public float LODSegment;
	/**
	 * Lists of LOD objects, one list per LOD level.
	 * 
	 */
	public ArrayList[] LODObjects;
	/**
	 * Front clip plane's distance from eye.
	 */
	public float frontClip;
	/**
	 * Back clip plane's distance from eye.
	 */
	public float backClip;

	public MeshAnalyzer meshAnalyzer;

	// Valid values for {@link Group3D} "billboard" property:
	/** BILLBOARD property:OFF **/
	public final static int BILLBOARD_OFF = 0;
	/** BILLBOARD property:ON_AXIS **/
	public final static int BILLBOARD_ON_AXIS = 1;
	/** BILLBOARD property:ON_POINT **/
	public final static int BILLBOARD_ON_POINT = 2;
	
	// Valid values for {@link Group3D} "cullingPolicy" property:
	/** Culling Policy:NO **/
	public final static int CULLING_NO = 0;
	/** Culling Policy:ON_GROUP **/
	public final static int CULLING_ON_GROUP = 1;
	/** Culling Policy:ON_OBJECT **/
	public final static int CULLING_ON_OBJECT = 2;
	
	// Temporary variables:
	public Matrix4f _grpMat_world = new Matrix4f();
	public Matrix4f _grpMat_camera = new Matrix4f();

	public Group3D() {
		super();
		objects = new ArrayList(8,"Group3D.objects");// Objects. Polygon Meshes.
		materials = new ArrayList(8,"Group3D.materials");// Materials.
		matrix = new Matrix4f();
		dimension = new Vector3f();
		billboard = BILLBOARD_OFF;
		cullingPolicy = CULLING_ON_GROUP;
		frontClip = backClip = -1;
		groupType = 2;
	}


	/**
	 * Add a Material to this Group.
	 */
	public void addMaterial(String name, Material3D material) {
		material.name.set(name);
		materials.addElement(material);
		material.parent = this;
	}

	/***
	 * Add a Object to this Group.
	 */
	public void addObject(String name, Object3D object) {
		object.name.set(name);
		objects.addElement(object);
		object.parent = this;
	}

	/**
	 * Build the native rendering data of Objects in this Group.
	 * 
	 * @see build(boolean calcCenter).
	 */
	public void build() {
		build(true);
	}

	/**
	 * Builds the main objects first, then every LOD level below LODLevelNum; with no LOD lists
	 * set, only the main objects are built.
	 */
	public void build(boolean calcCenter) {
		// Build the main visual HO:
		for (int i = objects.size-1; i >=0; i--)
			((Object3D) objects.elementAt(i)).build(calcCenter);

		// Build the Visual LOD objects:
		if (LODObjects != null)
			for (int i = 0; i < LODLevelNum; i++) {
				ArrayList objs = LODObjects[i];
				for (int j = objs.size-1; j >=0; j--)
					((Object3D) objs.elementAt(j)).build(calcCenter);
			}
	}

	/**
	 * Build extra mesh data to support 3D rendering.
	 * 
	 * @param buildOptions
	 */
	public void buildExtraDataFor3D(int buildOptions) {
		// Build the main visual HO:
		for (int i = 0, s = objects.size; i < s; i++)
			((Object3D) objects.elementAt(i)).buildExtraDataFor3D(buildOptions);

		// Build the Visual LOD objects:
		if (LODObjects != null)
			for (int i = 0; i < LODLevelNum; i++) {
				ArrayList objs = LODObjects[i];
				for (int j = 0, ss = objs.size; j < ss; j++)
					((Object3D) objs.elementAt(j))
							.buildExtraDataFor3D(buildOptions);
			}
	}

	@Override
	public void destruct() {
		super.destruct();

		// Each list is destructed with its elements and then set to null, so a second destruct()
		// skips it. After destruct() the other methods cannot be used, since objects and materials
		// are null.
		if (objects != null) {
			for (int i = 0, s = objects.size; i < s; i++) {
				((Object3D) objects.elementAt(i)).destruct();
			}
			objects.destruct();
			objects = null;
		}

		if (materials != null) {
			for (int i = 0, s = materials.size; i < s; i++) {
				((Material3D) materials.elementAt(i)).destruct();
			}
			materials.destruct();
			materials = null;
		}

		if (LODObjects != null) {
			for (int i = 0, s = LODObjects.length; i < s; i++) {
				ArrayList ob = LODObjects[i];
				for (int j = 0, ss = ob.size; j < ss; j++) {
					((Object3D) ob.elementAt(j)).destruct();
				}
				ob.destruct();
				LODObjects[i] = null;
			}
			LODObjects = null;
		}

		if(meshAnalyzer!=null){
			meshAnalyzer.destruct();
			meshAnalyzer=null;
		}
			
		matrix = null;
		dimension = null;
	}

	/**
	 * Get rid of Objects' raw data which might be not needed for the NR;
	 */
	public void destructRawData() {
		if (objects != null) {
			for (int i = 0, s = objects.size; i < s; i++) {
				((Object3D) objects.elementAt(i)).destructRawData();
			}
		}
		if (LODObjects != null) {
			for (int i = 0, s = LODObjects.length; i < s; i++) {
				ArrayList ob = LODObjects[i];
				for (int j = 0, ss = ob.size; j < ss; j++) {
					((Object3D) ob.elementAt(j)).destructRawData();
				}
			}
		}
	}

	/**
	 * Calculate the bounding box of all Objects in this Group.
	 * 
	 * @param boxMin
	 *            Vector3f store the min boundary of calculated bounding-box.
	 * @param boxMax
	 *            Vector3f store the max boundary of calculated bounding-box.
	 * @param includeList
	 *            The names of objects to involve the calculation.
	 * @param excludeList
	 *            The names of objects to exclude in calculation.
	 */
	public void getBoundingBox(Vector3f boxMin, Vector3f boxMax,
			String includeList, String excludeList) {
		Vector3f tmpBoxMn = new Vector3f();
		Vector3f tmpBoxMx = new Vector3f();

		Object3D ho;
		boolean firstTime = true;
		for (int i = 0, s = objects.size; i < s; i++) {
			ho = (Object3D) objects.elementAt(i);
			// Name matching is a substring test on the list string: "wheel" also matches a list
			// holding "frontwheel".
			if (includeList != null
					&& includeList.indexOf(ho.name.toString()) == -1)
				continue;
			if (excludeList != null
					&& excludeList.indexOf(ho.name.toString()) != -1)
				continue;

			// The first matching object seeds the box directly. If no object matches, boxMin and
			// boxMax keep whatever the caller passed in.
			if (firstTime) {
				firstTime = false;
				ho.getBoundingBox(boxMin, boxMax);
			} else {
				ho.getBoundingBox(tmpBoxMn, tmpBoxMx);
				if (tmpBoxMx.x > boxMax.x)
					boxMax.x = tmpBoxMx.x;
				if (tmpBoxMx.y > boxMax.y)
					boxMax.y = tmpBoxMx.y;
				if (tmpBoxMx.z > boxMax.z)
					boxMax.z = tmpBoxMx.z;
				if (tmpBoxMn.x < boxMin.x)
					boxMin.x = tmpBoxMn.x;
				if (tmpBoxMn.y < boxMin.y)
					boxMin.y = tmpBoxMn.y;
				if (tmpBoxMn.z < boxMin.z)
					boxMin.z = tmpBoxMn.z;
			}
		}
	}

	/**
	 * Create a cloned Group.
	 */
	public Group3D getClone() {
		Group3D gp = new Group3D();
		gp.name.set(this.name);
		gp.billboard = this.billboard;
		gp.cullingPolicy = this.cullingPolicy;
		gp.radius = this.radius;
		gp.frontClip = this.frontClip;
		gp.backClip = this.backClip;
		gp.dimension.set(this.dimension);
		gp.matrix.set(this.matrix);
		gp.visible=visible;
		gp.groupType=groupType;
		gp.userDefined=userDefined;

		Object3D obcopy;
		int i, size;
		// Objects and materials are cloned in their original order, so index k in the original
		// material list also finds the matching clone in gp.materials.
		for (i = 0, size = objects.size; i < size; i++) {
			obcopy = ((Object3D) objects.elementAt(i)).getClone();
			gp.objects.addElement(obcopy);
			obcopy.parent = gp;
		}
		Material3D matclone, mat;
		for (i = 0, size = materials.size; i < size; i++) {
			mat = (Material3D) materials.elementAt(i);
			matclone = mat.getClone();
			gp.materials.addElement(matclone);
		}
		// Map the objects to new materials (cloned from origin):
		int j;
		int objNum = gp.objects.size;
		Material3D origMat;
		ArrayList gpObjs = gp.objects;
		ArrayList gpMats = gp.materials;
		// size still holds materials.size from the loop above; with no materials there is nothing
		// to remap. An object whose material is not in this group's list keeps that reference
		// unchanged.
		if (size > 0)
			for (j = 0; j < objNum; j++) {
				origMat = ((Object3D) gpObjs.elementAt(j)).material;
				if (origMat != null) {
					int k = materials.indexOf(origMat);
					if (k != -1)
						((Object3D) gpObjs.elementAt(j)).material = (Material3D) gpMats
								.elementAt(k);
				}
			}

		// Clone the LOD-objects's info:
		gp.LODLevelNum = LODLevelNum;
		gp.LODSegment = LODSegment;
		// The LOD objects are cloned too, and mapped to the cloned materials like the objects above.
		if (LODObjects != null) {
			gp.LODObjects = new ArrayList[LODObjects.length];
			for (i = 0; i < LODObjects.length; i++) {
				gp.LODObjects[i] = new ArrayList(4,"Group3D.LODObjects");
				for (j = 0; j < LODObjects[i].size; j++) {
					obcopy = ((Object3D) LODObjects[i].elementAt(j)).getClone();
					int k = materials.indexOf(obcopy.material);
					if (k != -1)
						obcopy.material = (Material3D) gpMats.elementAt(k);
					gp.LODObjects[i].addElement(obcopy);
					obcopy.parent = gp;
				}
			}
		}
		return gp;
	}

	/**
	 * Get a LOD Object with its name.
	 * 
	 * @param LODindex
	 *            0-base.
	 * @param objectName
	 * @return Object3D; null if not found.
	 */
	public Object3D getLODObject(int LODindex, String objectName) {
		// LODindex must be below LODLevelNum, and setLODObject() must have run first. Names are
		// compared exactly here, not by substring.
		ArrayList objs = LODObjects[LODindex];
		for (int i = 0, s = objs.size; i < s; i++) {
			Object3D obj = (Object3D) objs.elementAt(i);
			if (obj.name.toString().compareTo(objectName) == 0)
				return obj;
		}
		return null;
	}

	/**
	 * Get a Material with a name.
	 * 
	 * @param name
	 *            Material name.
	 * @return Material3D; null if not match.
	 */
	public Material3D getMaterial(String name) {
		return (Material3D) materials.elementByName(name);
	}

	/**
	 * Get a Object with a name.
	 * 
	 * @param name
	 *            Object name.
	 * @return Object3D; null if not match.
	 */
	public Object3D getObject(String name) {
		return (Object3D) objects.elementByName(name);
	}

	/**
	 * Get the first Material in the Material list.
	 * 
	 * @return Material3D
	 */
	public Material3D getTheFirstMaterial() {
		// Assumes the list holds at least one material.
		return (Material3D) materials.elementAt(0);
	}

	/**
	 * Get the first Object in the Object list.
	 * 
	 * @return Object3D
	 */
	public Object3D getTheFirstObject() {
		return (Object3D) objects.elementAt(0);
	}

	/**
	 * Merge the other Group into this Group
	 * 
	 * @param otherGroup
	 */
	public void mergeGroup(Group3D otherGroup) {
		mergeGroup(otherGroup, true);
	}

	/**
	 * Merge the other Group object into this Group; the otherGroup's matrix
	 * is multiplied into the matrix of each merged Object.
	 * 
	 * @param otherGroup
	 *            Merge other Group into this Group.
	 * @param destroyOtherGroup
	 *            Empty and destruct the otherGroup after merging.
	 */
	public void mergeGroup(Group3D otherGroup, boolean destroyOtherGroup) {
		// Add the matrix of otherGroup to each ob of otherGroup:
		Object3D ob;
		int idxmat;
		ArrayList objs = otherGroup.objects;
		for (int i = 0, objNum = objs.size; i < objNum; i++) {
			ob = (Object3D) objs.elementAt(i);
			// The other group's matrix is folded into each object's own matrix, so the object
			// keeps its placement now that it hangs under this group instead.
			ob.matrix.mul(otherGroup.matrix,ob.matrix);
			// addObject() also reparents the object to this group.
			this.addObject(ob.name.toString(), ob);
			if (ob.material == null)
				continue;
			// Materials are matched by reference, because Material3D.equals() with a non-String is
			// identity. A material shared by several merged objects is therefore added only once.
			idxmat = this.materials.indexOf(ob.material);
			if (idxmat == -1)
				this.materials.addElement(ob.material);
			else
				ob.material = (Material3D) this.materials.elementAt(idxmat);
		}
		if (destroyOtherGroup) {
			// The lists are emptied first so the following destruct() does not destruct the
			// objects and materials this group now holds.
			otherGroup.objects.removeAllElements();
			otherGroup.materials.removeAllElements();
			otherGroup.destruct();
		}
	}

	/**
	 * Normalize the Objects so that they are centered at the origin (0, 0, 0),
	 * and its max-dimension is normalized to specific value;
	 * 
	 * @param normalizedDimension
	 */
	public void normalize(float normalizedDimension) {
		normalize(normalizedDimension, null, null);
	}

	/**
	 * Normalize the specific Objects so that they are centered at the origin
	 * (0, 0, 0), and its max-dimension is normalized to specific value;
	 * 
	 * @param normalizedDimension
	 * @param includeList
	 *            Normalize these objects only.
	 * @param excludeList
	 *            Ignore these objects.
	 */
	public void normalize(float normalizedDimension, String includeList,
			String excludeList) {
		this.radius = normalizedDimension;
		// radius is stored even when there are no objects; dimension is then left unchanged.
		if (objects.size == 0)
			return;

		// Calculate the bounding box.
		Vector3f boxMin = new Vector3f();
		Vector3f boxMax = new Vector3f();
		// The include and exclude lists only choose which objects shape the box. Every object's
		// vertices are shifted and scaled below.
		getBoundingBox(boxMin, boxMax, includeList, excludeList);
		dimension.sub(boxMax, boxMin);
		float tmpDimension = dimension.x > dimension.y ? dimension.x
				: dimension.y;
		tmpDimension = dimension.z > tmpDimension ? dimension.z : tmpDimension;

		// Scale so that half of the max-dimension equals the radius; a box of no extent keeps the scale:
		tmpDimension = tmpDimension > 0 ? this.radius / (tmpDimension * 0.5f) : 1f;
		dimension.scale(tmpDimension);

		// Move the model so that it is centered at the origin (0,0,0).
		Vector3f boxCenter = new Vector3f();
		boxCenter.add(boxMax, boxMin);
		boxCenter.scale(0.5f);
		
		// Shift all the vertices in objects to (0,0,0) and normalize them.
		// Vertex positions are 16.16 fixed-point values.
		Object3D o;
		ArrayListInt vertAry;
		int[] verts;
		int verNum, vi;
		// The box center is converted into the 16.16 vertex units, with +0.5 for rounding. A
		// center of 1.5 gives 98304.
		int txNum = (int) (boxCenter.x * 65536.0f + 0.5f);
		int tyNum = (int) (boxCenter.y * 65536.0f + 0.5f);
		int tzNum = (int) (boxCenter.z * 65536.0f + 0.5f);
		int s = objects.size;
		for (int i = 0; i < s; i++) {
			o = (Object3D) objects.elementAt(i);
			vertAry = o.pos;
			// pos stores x, y, z triples starting at bufferOffset. Results are truncated back to
			// int after scaling.
			verNum = vertAry.size/3;
			verts = vertAry.buffer;
			for (int j = 0, vci=vertAry.bufferOffset; j < verNum; j++, vci+=3) {
				vi = vci + 0;
				verts[vi] = (int)((verts[vi] - txNum) * tmpDimension);
				vi = vci + 1;
				verts[vi] = (int)((verts[vi] - tyNum) * tmpDimension);
				vi = vci + 2;
				verts[vi] = (int)((verts[vi] - tzNum) * tmpDimension);
			}
		}
	}

	/**
	 * Get the number of triangles in the group.
	 * 
	 * @return number of triangles, 0 if no triangles exist.
	 */
	public int numTriangles() {
		Object3D ob;
		int hoNum = objects.size;
		int triNum = 0;
		for (int i = hoNum-1; i >= 0; i--) {
			ob = ((Object3D) objects.elementAt(i));
			int tn=0;
			// tri stores 3 indices per triangle. When it is absent, the count comes from
			// triangleNum if a GL index buffer exists; otherwise the object counts as 0.
			if (ob.tri != null) {
				tn = ob.tri.size / 3;
			}else if (ob.glTriIndexBuf != null) {
				tn = ob.triangleNum;
			}
			triNum +=tn;
		}
		return triNum;
	}

	/**
	 * Get the number of vertices in the group.
	 * 
	 * @return number of vertices, 0 if no vertices exist.
	 */
	public int numVertices() {
		Object3D ob;
		int hoNum = objects.size;
		int vertNum = 0;
		for (int i = hoNum-1; i >= 0; i--) {
			ob = ((Object3D) objects.elementAt(i));
			int vn=0;
			if (ob.pos != null) {
				vn=ob.pos.size / 3;
			}else if (ob.glVertexBuf != null) {
				// The capacity is divided by 4 and then by 3 components, so a capacity of 120
				// gives 10 vertices.
				vn=(ob.glVertexBuf.capacity() >> 2) / 3;
			}
			vertNum +=vn;
		}
		return vertNum;
	}

	/**
	 * Remove a Material with a name.
	 * 
	 * @param name
	 *            Material name.
	 */
	public void removeMaterial(String name) {
		Material3D mat = getMaterial(name);
		if (mat != null) {
			materials.removeElement(mat);
			// Objects that still reference this material keep the reference.
			mat.parent = null;
		}
	}

	/**
	 * Remove a Object with a name.
	 * 
	 * @param name
	 *            Object name.
	 */
	public void removeObject(String name) {
		Object3D ob = getObject(name);
		if (ob != null) {
			objects.removeElement(ob);
			ob.parent = null;
		}
	}
	
	/**
	 * Set the color of all materials of this Group.
	 * @param color RGB format, the range of each component is 0-255;<br>
	 * @see Material3D#color;
	 */
	public void setColor(int color) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.color = color;
		}
	}

	/**
	 * Set the showing detail level of the Group.
	 * 
	 * @param detailLevel
	 *            The valid value range is defined in {@link Material3D#detailLevel}
	 * @see Material3D#detailLevel;
	 */
	public void setDetailLevel(int detailLevel) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.detailLevel = detailLevel;
		}
	}

	/**
	 * Set if this Group is Double-sided or not.
	 * 
	 * @param doublesided
	 * @see Material3D#doubleSide;
	 */
	public void setDoubleSide(boolean doublesided) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.doubleSide = doublesided;
		}
	}

	/**
	 * Set the Environment render enable status of Objects in this Group.
	 * 
	 * @param enabled
	 *            enabled or not.
	 * @see Object3D#envEnabled;
	 */
	public void setEnvEnabled(boolean enabled) {
		Object3D ob;
		for (int i = 0; i < objects.size; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.envEnabled = enabled;
		}
	}

	/**
	 * Set the flat shading status of the materials of this Group;
	 * 
	 * @param flat
	 *            true for flat shading.
	 * @see Material3D#flat;
	 */
	public void setFlat(boolean flat) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.flat = flat;
		}
	}

	/**
	 * Set the Fog-color of Objects in this Group.
	 * 
	 * @param fogColor
	 * @see Object3D#fogColor;
	 */
	public void setFogColor(int fogColor) {
		Object3D ob;
		for (int i = 0; i < objects.size; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.fogColor = fogColor;
		}
	}

	/**
	 * Set the LOD Objects of this Group.
	 * 
	 * @param LODGroups
	 *            LOD Groups, sorted by level.
	 * @param LODLevels
	 *            All LOD level number(include level 0);
	 * @param LODSegm
	 *            Segment distance between each LOD level.
	 */
	public void setLODObject(Group3D[] LODGroups, int LODLevels, float LODSegm) {
		// A non-positive level count or segment leaves the existing LOD state untouched. LODGroups
		// must hold at least LODLevels groups.
		if (LODLevels <= 0 || LODSegm<=0)
			return;

		// Get the needed materials from LOD groups:
		this.LODLevelNum = LODLevels;
		this.LODSegment = LODSegm;
		// Replaces any earlier LOD lists without destructing them.
		LODObjects = new ArrayList[LODLevels];
		ArrayList objs;
		Object3D ho;
		for (int i = 0; i < LODLevels; i++) {
			LODObjects[i] = new ArrayList(4,"Group3D.LODObjects");
			objs = LODGroups[i].objects;
			for (int j = 0, objn = objs.size; j < objn; j++) {
				ho = (Object3D) objs.elementAt(j);
				Material3D lodMat = ho.material;
				// A LOD material is copied over only when this group has no material with the same
				// name. Otherwise the LOD object keeps its own material reference.
				if (lodMat != null && getMaterial(lodMat.name.toString()) == null) {
					materials.addElement(LODGroups[i].getMaterial(lodMat.name.toString()));
				}
				LODObjects[i].addElement(ho);
				// The object is reparented but stays in its LOD group's object list too.
				ho.parent =this;
			}
		}
	}

	/**
	 * Make the Group's texture render process use linearTextureFiltering or
	 * not.
	 * 
	 * @param linear
	 * @see Material3D#linearTextureFiltering;
	 */
	public void setLinearTextureFiltering(boolean linear) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.linearTextureFiltering = linear;
		}
	}

	/**
	 * Set the lumiColor of the materials of this Group.
	 * @param lumiColor
	 * @see Material3D#lumiColor;
	 */
	public void setLumiColor(int lumiColor) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.lumiColor = lumiColor;
		}
	}

	/**
	 * Make the Group's texture render process use PerspectiveCorrection or not.
	 * 
	 * @param perspectiveCorrection
	 * @see Object3D#perspectiveCorrection;
	 */
	public void setPerspectiveCorrection(boolean perspectiveCorrection) {
		Object3D ob;
		for (int i = 0; i < objects.size; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.perspectiveCorrection = perspectiveCorrection;
		}
	}

	/**
	 * Set the reflectivity ratio of this Group.
	 * @param reflectivity
	 * @see Material3D#reflectivity;
	 */
	public void setReflectivity(int reflectivity) {
		Material3D mat;
		for (int i = 0, s = materials.size; i < s; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.reflectivity = reflectivity;
		}
	}

	/**
	 * Set the wireframe edge-showing status of this Group.
	 * 
	 * @param showEdge
	 *            for all edges. See {@link Material3D#showEdge} for details;
	 * @see Material3D#showEdge
	 */
	public void setShowEdge(int showEdge) {
		Material3D mat;
		for (int i = 0; i < materials.size; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.showEdge = showEdge;
		}
	}

	/**
	 * Set the triangles sorting weight of Objects in this Group.
	 * 
	 * @param sortingWeight
	 *            weight val.
	 * @see Object3D#sortingWeight;
	 */
	public void setSortingWeight(float sortingWeight) {
		Object3D ob;
		for (int i = 0; i < objects.size; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.sortingWeight = sortingWeight;
		}
	}

	/**
	 * Set the transparency ratio of this Group.
	 * 
	 * @param transparency
	 * @see Material3D#transparency;
	 */
	public void setTransparency(int transparency) {
		Material3D mat;
		for (int i = 0,s = materials.size; i < s; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.transparency = transparency;
		}
	}
	
	/**
	 * Set a {@link Triangle.TessellationListener} to response the triangles' tessellation event.
	 * @param pTriangleTessellationListener see {@link Triangle.TessellationListener};
	 * */
	public void setTriangleTessellationListener(Triangle.TessellationListener pTriangleTessellationListener){
		Object3D ob;
		for (int i = 0,	s = objects.size; i < s; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.pTriangleTessellationListener=pTriangleTessellationListener;
		}
	}

	/**
	 * Set the material to wireframe style.
	 * 
	 * @param wireFrame
	 * @see Material3D#wireframe;
	 */
	public void setWireframe(boolean wireFrame) {
		Material3D mat;
		for (int i = 0, s = materials.size; i < s; i++) {
			mat = (Material3D) materials.elementAt(i);
			mat.wireframe = wireFrame;
		}
	}

	/**
	 * Set Z BIAS value of Objects in this Group.
	 * 
	 * @param zBias
	 * @see Object3D#zBias;
	 */
	public void setZBias(float zBias) {
		Object3D ob;
		for (int i = 0; i < objects.size; i++) {
			ob = (Object3D) objects.elementAt(i);
			ob.zBias = zBias;
		}
	}

	/**
	 * Transform the Meshes of the Objects (and LOD Objects) in the Group.
	 * 
	 * @param transform
	 */
	public void transformMesh(Matrix4f transform) {
		transformMesh(transform, null, null, true);
	}

	/**
	 * Filters use the same substring matching as getBoundingBox() and apply to LOD objects as
	 * well.
	 */
	public void transformMesh(Matrix4f transform, String includeList,
			String excludeList, boolean transformNormals) {
		int i;
		Object3D ho;
		for (i = 0; i < objects.size; i++) {
			ho = (Object3D) objects.elementAt(i);
			if (includeList != null
					&& includeList.indexOf(ho.name.toString()) == -1)
				continue;
			if (excludeList != null
					&& excludeList.indexOf(ho.name.toString()) != -1)
				continue;

			ho.transformMesh(transform, transformNormals);
		}

		if (LODObjects != null)
			for (int ii = 0; ii < LODLevelNum; ii++) {
				ArrayList lodGps = LODObjects[ii];
				Object3D ob;
				for (int j = lodGps.size-1; j >=0; j--) {
					ob = (Object3D) lodGps.elementAt(j);
					if (includeList != null
							&& includeList.indexOf(ob.name.toString()) == -1)
						continue;
					if (excludeList != null
							&& excludeList.indexOf(ob.name.toString()) != -1)
						continue;
					ob.transformMesh(transform, transformNormals);
				}
			}
	}

	/**
	 * Update the animated textures and opacity maps of the materials in this Group;
	 * each texture advances at most once per cycle parity.
	 * @param timeElapsed 
	 */
	public void updateAnimatedTextures(float timeElapsed,boolean cycleParity) {
		Material3D mat;
		Texture tex;
		for(int matIndex=0,matNum=materials.size;matIndex<matNum;matIndex++){
			mat=(Material3D)materials.elementAt(matIndex);
			tex=mat.texture;
			if(tex!=null && tex.animationEnabled) {
				// The parity check lets a texture advance only once per call for a given parity
				// value. This holds even when several materials share it, or when it serves as
				// both texture and opamap after tryToUseAlphaTest().
				if(tex.cycleParity!=cycleParity){
					tex.switchToNextSurface(timeElapsed);
					tex.cycleParity=cycleParity;
				}
			}
			tex=mat.opamap;
			if(tex!=null && tex.animationEnabled) {
				if(tex.cycleParity!=cycleParity){
					tex.switchToNextSurface(timeElapsed);
					tex.cycleParity=cycleParity;
				}
			}
		}
	}
}
