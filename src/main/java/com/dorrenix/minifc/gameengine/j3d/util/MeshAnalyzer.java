/*
 * Builds a uniform grid over the bounding box of a Group3D's objects and uses it to find the
 * triangle that a query point or ray lands on. The constructor measures the box, splits it into
 * granularity cells per axis, and files each accepted triangle of each listed object into cellMap
 * under packed cell keys. A pick call turns the query point into a cell key and fetches that
 * cell's triangle list. It hands the list to _filterTriangles (fixed axis) or
 * _filterTrianglesFreeAxis, which project the ray onto each candidate and keep the best one in a
 * PickedTriangle. The layout of cellMap depends on useFreeAxisPicking, so indexing and picking
 * must run with the same value, and the static scratch vectors are shared by every instance.
 */
package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3i;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.ArrayListInt;
import com.dorrenix.minifc.ministl.HashMap;
import com.dorrenix.minifc.ministl.MathUtil;

import java.util.Enumeration;

public class MeshAnalyzer {
	/**
	 * Sign modes for _filterTriangles: NEGATIVE keeps the highest projection at or below the query
	 * coordinate, POSITIVE the lowest at or above it, and BIDIRECTION the closest one either way.
	 */
	public static final int POSITIVE = 0;
	public static final int NEGATIVE = 1;
	public static final int BIDIRECTION = 2;
	/**
	 * Axis codes select which component of the normal, ray and projection is compared, and which
	 * cell coordinate is replaced by -1 to read a projected column.
	 */
	public static final int PICK_ALONG_X = 0;
	public static final int PICK_ALONG_Y = 1;
	public static final int PICK_ALONG_Z = 2;
	/**
	 * Only handled when useFreeAxisPicking is true, in which case picking goes through
	 * _filterTrianglesFreeAxis and ignores the axis argument.
	 */
	public static final int PICK_ALONG_FREE_AXIS = -1;

	// The meshAnalyzer will divide bounding box into grids.
	public Tuple3i minPoint = new Tuple3i(); // minX, minY, and minZ
	/**
	 * minPoint, maxPoint and dim are in the same integer units as the vertex buffers, and toString
	 * and getTopPoint scale them by 1.5258789e-05f to get world values.
	 */
	public Tuple3i maxPoint = new Tuple3i(); // maxX, maxY, and maxZ
	/**
	 * Each component is cropped to 1..1000 so that a cell index plus one fits the 10 bits it gets
	 * in a cellMap key.
	 */
	public Tuple3i granularity = new Tuple3i();
	public Tuple3i dim = new Tuple3i();
	/** <code>dim/granularity on x, y, and z</code> */
	public Tuple3i cellDim = new Tuple3i();

	/**
	 * Chosen at construction and read again on every pick; changing it afterwards makes lookups
	 * build keys that indexing never wrote.
	 */
	public boolean useFreeAxisPicking;
	/**
	 * When true, normals are recomputed per triangle at pick time and triN is never read; when
	 * false, triN must exist, and the constructor creates it.
	 */
	public boolean recreateNormal;
	/**
	 * With a signed direction, stops at the first accepted triangle in cell order, which need not
	 * be the nearest one.
	 */
	public boolean noOverlay;
	/**
	 * Maps a packed key (x+1)<<20 | (y+1)<<10 | (z+1) to an ArrayListInt of (objectIndex << 16) |
	 * triangleNumber entries; null after destruct.
	 */
	private HashMap cellMap;

	/**
	 * Entries in cellMap hold positions in group.objects, so that list must keep its order for the
	 * lifetime of the grid.
	 */
	private Group3D group;

	/**
	 * Static scratch, shared across all instances, that holds the three vertex cells of the
	 * triangle being indexed; construction and picking on different instances must not overlap.
	 */
	private static Tuple3i[] triangleCellIndices = new Tuple3i[] {
			new Tuple3i(), new Tuple3i(), new Tuple3i() };

	// Shared temporaries to avoid allocations
	private static Tuple3i tmpCellPoint = new Tuple3i();
	/**
	 * Static result buffer for GetProjectionOnTriangle, overwritten by each candidate triangle and
	 * by getTopPoint.
	 */
	private static Vector3f projectionPoint = new Vector3f();
	/**
	 * Reused by getPickedTriangle and getTopPoint, so each of their calls overwrites the previous
	 * result.
	 */
	public PickedTriangle _pickedTriangle = new PickedTriangle();
	private static Vector3f topRayOrigin = new Vector3f();
	private static Vector3f triangleNormal = new Vector3f();
	private static Vector3f vertex0 = new Vector3f();
	private static Vector3f vertex1 = new Vector3f();
	private static Vector3f vertex2 = new Vector3f();

	/**
	 * Gets 0, 25 and 50 during setup, a value from 50 upward after each indexed object, then 100.
	 */
	public interface InitMeshAnalyzerProgressListener {
		public void handleInitMeshAnalyzerProgressEvent(String title, String message, int percent);
	}

	/**
	 * Returning false keeps the triangle out of every cell; triangleIndex is the triangle number,
	 * not an offset into the index list.
	 */
	public interface InitMeshAnalyzerTriangleFilterListener {
		public boolean handleTriangleFilterEvent(Object3D object, int triangleIndex);
	}

	/**
	 * Result of a pick: projPoint is the projected hit point, normal is the negated face normal,
	 * and objectHit is null when nothing was accepted.
	 */
	public static class PickedTriangle {
		public Vector3f projPoint;
		public Vector3f normal;
		public Object3D objectHit;
		public int triangleHitIndex;
		/**
		 * Holds rayDirection minus projPoint once a hit is found; the free-axis filter also uses
		 * it as scratch while searching.
		 */
		public Vector3f distanceVec = new Vector3f();

		public PickedTriangle() {
			this.projPoint = new Vector3f();
			this.normal = new Vector3f();
		}
	}

	/**
	 * Indexes every object, with no progress reporting, no triangle filter and stored normals.
	 */
	public MeshAnalyzer(Group3D group, boolean useFreeAxisPicking,
			int granularityX, int granularityY, int granularityZ) {
		this(group, useFreeAxisPicking, granularityX, granularityY,
				granularityZ, null, null);
	}

	/**
	 * Same as the full constructor without listeners and with recreateNormal false.
	 */
	public MeshAnalyzer(Group3D group, boolean useFreeAxisPicking,
			int granularityX, int granularityY, int granularityZ,
			String visibleList, String exceptionList) {
		this(group, useFreeAxisPicking, granularityX, granularityY,
				granularityZ, visibleList, exceptionList, null, null, false);
	}

	/**
	 * @param group
	 * @param useFreeAxisPicking
	 *            - if true, you can using PICK_ALONG_FREE_AXIS as picking axis.
	 * @param granularityX
	 * @param granularityY
	 * @param granularityZ
	 * @param visibleList
	 *            - string representation of visible object names. "" mean not
	 *            visible. null mean all visible.
	 * @param exceptionList
	 *            - string representation of object names that will not be
	 *            indexed
	 * @param triangleFilterListener
	 *            - call back to limit triangles into grids.
	 */
	public MeshAnalyzer(Group3D group, boolean useFreeAxisPicking,
			int granularityX, int granularityY, int granularityZ,
			String visibleList, String exceptionList,
			InitMeshAnalyzerProgressListener initMeshAnalyzerProgressListener,
			InitMeshAnalyzerTriangleFilterListener triangleFilterListener,
			boolean recreateNormal) {
		Vector3f minBoundingPoint;
		Vector3f maxBoundingPoint;
		Vector3f dimOffset;
		ArrayList objects;
		String groupName;

		// The group and each indexed object get a back reference to this analyzer.
		this.group = group;
		this.group.meshAnalyzer = this;
		this.useFreeAxisPicking = useFreeAxisPicking;
		this.recreateNormal = recreateNormal;
		this.noOverlay = false;

		groupName = this.group.name.toString();

		if (initMeshAnalyzerProgressListener != null) {
			initMeshAnalyzerProgressListener
					.handleInitMeshAnalyzerProgressEvent(
							"Analyzing 3D Models", groupName, 0);
		}
		minBoundingPoint = new Vector3f();
		maxBoundingPoint = new Vector3f();
		// The box covers only objects that pass the visible and exception lists.
		this.group.getBoundingBox(minBoundingPoint, maxBoundingPoint,
				visibleList, exceptionList);

		// Increase bounding box by 0.1% on each sides
		dimOffset = new Vector3f((maxBoundingPoint.x - minBoundingPoint.x)
				* 0.001f, (maxBoundingPoint.y - minBoundingPoint.y) * 0.001f,
				(maxBoundingPoint.z - minBoundingPoint.z) * 0.001f);
		// Padding keeps boundary vertices inside the grid: an x range of 0..1000 becomes -1..1001.
		minBoundingPoint.sub(dimOffset);
		maxBoundingPoint.add(dimOffset);

		// From here the box is kept as integer tuples, and every cell calculation uses integer
		// division.
		this.minPoint.set(minBoundingPoint);
		this.maxPoint.set(maxBoundingPoint);

		this.dim
				.set(this.maxPoint.x - this.minPoint.x, this.maxPoint.y
						- this.minPoint.y, this.maxPoint.z
						- this.minPoint.z);
		if (initMeshAnalyzerProgressListener != null) {
			initMeshAnalyzerProgressListener
					.handleInitMeshAnalyzerProgressEvent(
							"Analyzing 3D Models", groupName, 25);
		}

		granularityX = MathUtil.crop(granularityX, 1, 1000);

		granularityY = MathUtil.crop(granularityY, 1, 1000);

		granularityZ = MathUtil.crop(granularityZ, 1, 1000);
		this.granularity.set(granularityX, granularityY, granularityZ);

		// Integer division: a dim.x of 5000 with granularity 1000 gives cellDim.x 5, while a dim.x
		// of 500 gives 0, and indexing then puts every vertex in cell 0 on that axis.
		this.cellDim.set(this.dim.x / this.granularity.x, this.dim.y
				/ this.granularity.y, this.dim.z / this.granularity.z);

		if (initMeshAnalyzerProgressListener != null) {
			initMeshAnalyzerProgressListener
					.handleInitMeshAnalyzerProgressEvent(
							"Analyzing 3D Models", groupName, 50);
		}

		this.cellMap = new HashMap();

		objects = this.group.objects;
		// Here i is the object's position in group.objects and becomes the upper half of each cell
		// entry.
		for (int i = 0, len = objects.size; i < len; i++) {
			Object3D object = (Object3D) objects.buffer[objects.bufferOffset + i];
			String objectName = object.name.toString();

			// Matching uses indexOf on the list strings, so a name counts as listed when it occurs
			// anywhere inside a list, including as part of a longer name.
			if ((visibleList == null || visibleList.indexOf(objectName) != -1)
					&& (exceptionList == null || exceptionList
							.indexOf(objectName) == -1)) {
				object.meshAnalyzer = this;

				// In this mode _filterTriangles and _filterTrianglesFreeAxis read triN directly,
				// so it must exist before picking.
				if (!this.recreateNormal && object.triN == null) {
					object.createFaceNormal();
				}

				// Index triangles into this.cellMap
				indexObjectTriangles(object, i, triangleFilterListener);

				// Progress spreads indexed objects over 50..100: with four objects, indices 0 to 3
				// report 50, 62, 75 and 87.
				if (initMeshAnalyzerProgressListener != null) {
					initMeshAnalyzerProgressListener
							.handleInitMeshAnalyzerProgressEvent(
									"Analyzing 3D Models", groupName, i
											* 50 / len + 50);
				}
			}
		}

		if (initMeshAnalyzerProgressListener != null) {
			initMeshAnalyzerProgressListener
					.handleInitMeshAnalyzerProgressEvent(
							"Analyzing 3D Models", groupName, 100);
		}
		Application.gc();
	}

	/**
	 * Adding one to each index lets -1 (a projected column) encode as 0 without borrowing from the
	 * next field.
	 */
	private ArrayListInt getCellTriangles(int xIndex, int yIndex, int zIndex) {
		return (ArrayListInt) this.cellMap
				.get((xIndex + 1 << 20) | (yIndex + 1 << 10) | zIndex + 1);
	}

	/**
	 * Creates a cell's list on first use, so empty cells never appear in cellMap.
	 */
	private void addTriangleToCell(int xIndex, int yIndex, int zIndex,
			int objectIndex, int triangleIndex) {
		ArrayListInt triangles;

		triangles = getCellTriangles(xIndex, yIndex, zIndex);
		if (triangles == null) {
			triangles = new ArrayListInt(16, 50);
			this.cellMap.put(((xIndex + 1) << 20) | ((yIndex + 1) << 10)
					| (zIndex + 1), triangles);
		}
		// Packs the object index into the upper 16 bits and the triangle number into the lower 16
		// bits; decoding with >>16 and &0xFFFF relies on the triangle number fitting in 16 bits.
		triangles.addElement((objectIndex << 16) | triangleIndex);
	}

	/**
	 * Index triangle from vertices into this.cellMap
	 * 
	 * @param object
	 *            is to be indexed
	 * @param objectIndex
	 *            is index of object in group.objects
	 * @param triangleFilterListener
	 */
	private void indexObjectTriangles(Object3D object, int objectIndex,
			InitMeshAnalyzerTriangleFilterListener triangleFilterListener) {
		ArrayListInt vertexIndices;
		ArrayListInt vertices;
		int[] vertexIndicesBuffer;
		int[] verticesBuffer;
		int triangleNum, triangleIndex;
		Tuple3i triangleCellIndex;
		int signX, signY, signZ, offsetX, offsetY, offsetZ;
		int maxX, maxY, maxZ, minX, minY, minZ;
		int cellX, cellY, cellZ;
		int vertexIndex;

		// Vertex positions and minPoint share integer units, so (position - min) / cellDim gives
		// the cell directly.
		signX = this.cellDim.x;
		signY = this.cellDim.y;
		signZ = this.cellDim.z;
		offsetX = this.minPoint.x;
		offsetY = this.minPoint.y;
		offsetZ = this.minPoint.z;

		vertexIndices = object.tri;
		vertices = object.pos;

		// tri holds three vertex indices per triangle; triangleIndex advances by 3 as the offset
		// into it, while i is the triangle number that gets stored.
		triangleNum = vertexIndices.size / 3;
		triangleIndex = 0;
		for (int i = 0; i < triangleNum; i++) {
			vertexIndicesBuffer = vertexIndices.buffer;
			int vertexIndiceOffset = vertexIndices.bufferOffset;
			verticesBuffer = vertices.buffer;
			int verticesOffset = vertices.bufferOffset;

			for (int j = 0; j < 3; j++) {
				triangleCellIndex = triangleCellIndices[j];

				// Each vertex index selects three consecutive ints (x, y, z) in pos.
				vertexIndex = vertexIndicesBuffer[vertexIndiceOffset
						+ triangleIndex + j]
						* 3 + verticesOffset;
				// A zero cell size on an axis puts every vertex in cell 0 there instead of
				// dividing by zero.
				cellX = signX != 0 ? (verticesBuffer[vertexIndex] - offsetX)
						/ signX : 0;
				cellY = signY != 0 ? (verticesBuffer[vertexIndex + 1] - offsetY)
						/ signY : 0;
				cellZ = signZ != 0 ? (verticesBuffer[vertexIndex + 2] - offsetZ)
						/ signZ : 0;
				// Get triangle index ranges
				triangleCellIndex.x = cellX;
				triangleCellIndex.y = cellY;
				triangleCellIndex.z = cellZ;
			}
			triangleIndex += 3;

			// Get triangle cell ranges
			minX = minY = minZ = 0x7FFFFFFF;
			// Starting at the int extremes lets the first vertex set both bounds.
			maxX = maxY = maxZ = 0x80000000;
			for (int j = 0; j < 3; j++) {
				triangleCellIndex = triangleCellIndices[j];

				cellX = triangleCellIndex.x;
				cellY = triangleCellIndex.y;
				cellZ = triangleCellIndex.z;

				minX = (cellX < minX) ? cellX : minX;
				maxX = (cellX > maxX) ? cellX : maxX;

				minY = (cellY < minY) ? cellY : minY;
				maxY = (cellY > maxY) ? cellY : maxY;

				minZ = (cellZ < minZ) ? cellZ : minZ;
				maxZ = (cellZ > maxZ) ? cellZ : maxZ;
			}

			//Call back to filter triangles to grid
			if (triangleFilterListener == null
					|| triangleFilterListener.handleTriangleFilterEvent(object,
							i)) {
				// For vertex cells (2,5,1), (3,5,1) and (2,6,1) the range is x 2..3, y 5..6, z 1;
				// free-axis mode files the triangle in the 4 cells of that box. Otherwise it goes
				// into three flattened columns: 2 cells with x=-1, 2 cells with y=-1 and 4 cells
				// with z=-1, one per picking axis.
				if (this.useFreeAxisPicking) {
					for (; minX <= maxX; minX++) {
						for (int subY = minY; subY <= maxY; subY++) {
							for (int subZ = minZ; subZ <= maxZ; subZ++) {
								addTriangleToCell(minX, subY, subZ,
										objectIndex, i);
							}
						}
					}
				} else {
					// -1 marks the picking axis of the cell
					for (int subY = minY; subY <= maxY; subY++) {
						for (int subZ = minZ; subZ <= maxZ; subZ++) {
							addTriangleToCell(-1, subY, subZ,
									objectIndex, i);
						}
					}
					for (int subX = minX; subX <= maxX; subX++) {
						for (int subZ = minZ; subZ <= maxZ; subZ++) {
							addTriangleToCell(subX, -1, subZ,
									objectIndex, i);
						}
					}
					for (; minX <= maxX; minX++) {
						for (int subY = minY; subY <= maxY; subY++) {
							addTriangleToCell(minX, subY, -1,
									objectIndex, i);
						}
					}
				}
			}
		}
	}

	/**
	 * Scans one cell's entries and leaves in mayHitTriangle the triangle the ray meets best along
	 * axis under signDirection; objectHit stays null when none qualifies. The best coordinate
	 * starts at -1E38 for NEGATIVE so any lower-bounded value beats it, and at 1E38 for the other
	 * modes.
	 */
	public void _filterTriangles(ArrayListInt triangles, Vector3f rayOrigin,
			Vector3f rayDirection, PickedTriangle mayHitTriangle, int axis,
			int signDirection) {
		int[] triangleBuffer;
		int[] vertexBuffer;
		int[] normalBuffer;
		ArrayList objects;
		Object3D object;
		ArrayListInt vertices;
		ArrayListInt triangleNormals;
		ArrayListInt vertexIndices;
		int triangleNum, triangleIndex, vertexIndex, positionIndex;
		float distanceRayOriginToTrianglePoint;
		float distanceRayOriginToTrianglePointDirection;

		//Initial hitObject
		mayHitTriangle.objectHit = null;

		//Initial distance to rayDirection
		distanceRayOriginToTrianglePoint = signDirection == NEGATIVE ? -1E38f
				: 1E38f;

		triangleNum = triangles.size;
		objects = this.group.objects;

		triangleBuffer = triangles.buffer;
		int triangleOffset = triangles.bufferOffset;
		Object3D hitObject = null;
		Object[] objectsBuffer = objects.buffer;
		int objectIndex, objectsOffset = objects.bufferOffset;

		//Check if any triangle hit
		for (int i = 0; i < triangleNum; i++) {
			// Decodes an entry written by addTriangleToCell into the object in group.objects and
			// its triangle number.
			triangleIndex = triangleBuffer[triangleOffset + i];
			objectIndex = triangleIndex >> 16;
			object = (Object3D) objectsBuffer[objectsOffset + objectIndex];

			triangleIndex &= 0xFFFF;

			// Use triangleIndex ranges to skip invisible triangle groups
			int triangleIndex0 = object.triangleIndex0;
			int triangleIndex1 = object.triangleIndex1;
			// When both bounds are set, only the triangle numbers from triangleIndex0 to
			// triangleIndex1 are tested; if triangleIndex0 is larger, the range wraps, so with 8
			// and 2 the numbers 8 and up and 0 to 2 are kept.
			if (triangleIndex0 != -1 && triangleIndex1 != -1) {
				if (triangleIndex0 <= triangleIndex1) {
					if (triangleIndex < triangleIndex0
							|| triangleIndex > triangleIndex1) {
						continue;
					}
				} else {
					if (triangleIndex > triangleIndex1
							&& triangleIndex < triangleIndex0) {
						continue;
					}
				}
			}

			// Offset of the triangle's three entries in tri; triN is read at the same offset, so
			// it holds three ints per triangle.
			vertexIndex = triangleIndex * 3;
			vertices = object.pos;
			vertexBuffer = vertices.buffer;
			int vertexOffset = vertices.bufferOffset;
			vertexIndices = object.tri;
			int[] vertexIndicesBuffer = vertexIndices.buffer;
			int vertexIndicesOffset = vertexIndices.bufferOffset;

			// Both branches yield the negated face normal; stored normals are integers scaled by
			// 1.5258789e-05f like the positions.
			if (this.recreateNormal) {
				object.getTriangleNormal(vertexIndex, triangleNormal);
				triangleNormal.negate();
			} else {
				triangleNormals = object.triN;
				normalBuffer = triangleNormals.buffer;
				int normalOffset = triangleNormals.bufferOffset;
				triangleNormal
						.set((float) -normalBuffer[normalOffset + vertexIndex]
								* 1.5258789e-05f, (float) -normalBuffer[normalOffset
								+ vertexIndex + 1]
								* 1.5258789e-05f, (float) -normalBuffer[normalOffset
								+ vertexIndex + 2]
								* 1.5258789e-05f);
			}

			// Reject triangles facing wrong direction
			float value = axis == PICK_ALONG_Y ? triangleNormal.y
					: (axis == PICK_ALONG_X ? triangleNormal.x
							: triangleNormal.z);
			boolean reject;
			// BIDIRECTION only drops triangles edge-on to the axis; POSITIVE keeps negated normals
			// pointing clearly negative along the axis, and NEGATIVE keeps those pointing clearly
			// positive.
			if (signDirection == BIDIRECTION) {
				reject = Math.abs(value) < (float) 1E-10;
			} else {
				reject = !((signDirection == POSITIVE && (value < -(float) 1E-10))
						|| (signDirection == NEGATIVE && (value > (float) 1E-10)));
			}
			if (reject) {
				continue;
			}

			// Vertex positions are fetched only for triangles that pass the facing test.
			positionIndex = vertexIndicesBuffer[vertexIndicesOffset + vertexIndex]
					* 3
					+ vertexOffset;
			vertex0.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f, // 16.16 to world units, like the ray
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			positionIndex = vertexIndicesBuffer[vertexIndicesOffset
					+ vertexIndex + 1]
					* 3 + vertexOffset;
			vertex1.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			positionIndex = vertexIndicesBuffer[vertexIndicesOffset
					+ vertexIndex + 2]
					* 3 + vertexOffset;
			vertex2.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			// The comparison uses rayDirection's coordinate as the reference on the axis, not
			// rayOrigin's.
			if (GeometryMath.GetProjectionOnTriangle(rayOrigin, rayDirection,
					projectionPoint, vertex0, vertex1, vertex2, triangleNormal,
					axis)) {
				// How far the distance triangle to a ray direction (user
				// mouse direction) is
				distanceRayOriginToTrianglePointDirection = axis == PICK_ALONG_Y ? rayDirection.y
						: (axis == PICK_ALONG_X ? rayDirection.x
								: rayDirection.z);
				value = axis == PICK_ALONG_Y ? projectionPoint.y
						: (axis == PICK_ALONG_X ? projectionPoint.x
								: projectionPoint.z);
				// With NEGATIVE and a reference of 10, projections at 12, 3 and 8 give: 12 is
				// skipped as above the reference, 3 is taken, and 8 replaces it, so the highest
				// point at or below the reference wins. BIDIRECTION keeps the smallest absolute
				// gap.
				if (signDirection == BIDIRECTION) {
					value = Math.abs(distanceRayOriginToTrianglePointDirection
							- value);
					if (value >= distanceRayOriginToTrianglePoint) {
						continue;
					}
				} else if (signDirection == NEGATIVE) {
					if (value > distanceRayOriginToTrianglePointDirection
							|| value <= distanceRayOriginToTrianglePoint) {
						continue;
					}
				} else {
					if (value < distanceRayOriginToTrianglePointDirection
							|| value >= distanceRayOriginToTrianglePoint) {
						continue;
					}
				}

				// Update hit point
				mayHitTriangle.projPoint.set(projectionPoint);
				// projPoint, normal and triangleHitIndex are overwritten on each improvement,
				// while objectHit is set only after the loop from hitObject.
				mayHitTriangle.normal.set(triangleNormal);
				distanceRayOriginToTrianglePoint = value;
				mayHitTriangle.triangleHitIndex = triangleIndex;
				//Save hit object.
				hitObject = object;

				//Stop at the first hit when overlays are not wanted
				if (this.noOverlay && signDirection != BIDIRECTION) {
					// BIDIRECTION always scans the whole cell because a later triangle can still
					// be closer.
					break;
				}
			}
		}

		//Update mayHitTriangles
		if (hitObject != null) {
			// Computed once for the final hit, so distanceVec describes the kept triangle.
			mayHitTriangle.objectHit = hitObject;
			mayHitTriangle.distanceVec.sub(rayDirection, mayHitTriangle.projPoint);
		}
	}

	/**
	 * Picks the triangle nearest to rayDirection without a fixed picking axis.
	 */
	public void _filterTrianglesFreeAxis(ArrayListInt triangles,
			Vector3f rayOrigin, Vector3f rayDirection, PickedTriangle mayHitTriangle) {
		int[] triangleBuffer;
		int[] vertexBuffer;
		int[] normalBuffer;
		ArrayList objects;
		Object3D object;
		ArrayListInt vertices;
		ArrayListInt triangleNormals;
		ArrayListInt vertexIndices;
		int triangleNum, triangleIndex, vertexIndex, positionIndex;
		boolean hasCollision;
		float distanceRayOriginToTrianglePoint;

		//Initial hitObject
		mayHitTriangle.objectHit = null;

		//Initial distance to rayDirection
		distanceRayOriginToTrianglePoint = 1E38f;

		// Unlike _filterTriangles, there is no triangleIndex0/1 range check and no facing test,
		// and the winner is the projection with the smallest squared distance to rayDirection.
		triangleNum = triangles.size;
		objects = this.group.objects;

		triangleBuffer = triangles.buffer;
		int triangleOffset = triangles.bufferOffset;
		Object[] objectsBuffer = objects.buffer;
		int objectIndex, objectsOffset = objects.bufferOffset;

		for (int i = 0; i < triangleNum; i++) {
			triangleIndex = triangleBuffer[triangleOffset + i];
			objectIndex = triangleIndex >> 16;
			object = (Object3D) objectsBuffer[objectsOffset + objectIndex];

			triangleIndex &= 0xFFFF;

			vertexIndex = triangleIndex * 3;
			vertices = object.pos;
			vertexBuffer = vertices.buffer;
			int vertexOffset = vertices.bufferOffset;
			vertexIndices = object.tri;
			int[] vertexIndicesBuffer = vertexIndices.buffer;
			int vertexIndicesOffset = vertexIndices.bufferOffset;

			positionIndex = vertexIndicesBuffer[vertexIndicesOffset + vertexIndex]
					* 3
					+ vertexOffset;
			vertex0.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f, // 16.16 to world units, like the ray
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			positionIndex = vertexIndicesBuffer[vertexIndicesOffset
					+ vertexIndex + 1]
					* 3 + vertexOffset;
			vertex1.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			positionIndex = vertexIndicesBuffer[vertexIndicesOffset
					+ vertexIndex + 2]
					* 3 + vertexOffset;
			vertex2.set((float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f,
					(float) vertexBuffer[positionIndex++] * 1.5258789e-05f);

			if (this.recreateNormal) {
				object.getTriangleNormal(vertexIndex, triangleNormal);
				triangleNormal.negate();
			} else {
				triangleNormals = object.triN;
				normalBuffer = triangleNormals.buffer;
				triangleNormal
						.set((float) -normalBuffer[triangleNormals.bufferOffset
								+ triangleIndex * 3]
								* 1.5258789e-05f,
								(float) -normalBuffer[triangleNormals.bufferOffset
										+ triangleIndex * 3 + 1]
										* 1.5258789e-05f,
								(float) -normalBuffer[triangleNormals.bufferOffset
										+ triangleIndex * 3 + 2]
										* 1.5258789e-05f);
			}

			if (GeometryMath.GetProjectionOnTriangle(rayOrigin, rayDirection,
					projectionPoint, vertex0, vertex1, vertex2, triangleNormal,
					PICK_ALONG_FREE_AXIS)) {
				//Calculate distance triangle to ray direction
				mayHitTriangle.distanceVec.sub(rayDirection, projectionPoint);
				// Use length square to improve speed
				hasCollision = mayHitTriangle.distanceVec.squareLength() < distanceRayOriginToTrianglePoint;

				// Squared lengths compare the same way as lengths, so no square root is needed,
				// and the first candidate always beats the 1E38 start.
				if (hasCollision) {
					// Update hit point
					mayHitTriangle.projPoint.set(projectionPoint);
					mayHitTriangle.objectHit = object;
					mayHitTriangle.normal.set(triangleNormal);
					distanceRayOriginToTrianglePoint = mayHitTriangle.distanceVec
							.squareLength();
					mayHitTriangle.triangleHitIndex = triangleIndex;
				}
			}
		}
		// distanceVec was overwritten by later losing candidates during the loop, so it is rebuilt
		// from the kept projPoint.
		if (mayHitTriangle.objectHit != null)
			mayHitTriangle.distanceVec.sub(rayDirection, mayHitTriangle.projPoint);
	}

	/**
	 * Releases each cell list and drops the grid and the group; pick methods and toString read
	 * cellMap, so they cannot run afterwards.
	 */
	public void destruct() {
		if (this.cellMap != null) {
			Enumeration enumeration = this.cellMap.elements();
			while (enumeration.hasMoreElements()) {
				ArrayListInt triangles = (ArrayListInt) enumeration.nextElement();
				triangles.destruct();
			}
			this.cellMap.clear();
			this.cellMap = null;
		}

		this.group = null;
	}

	/**
	 * 
	 * @param outPoint will be set to the cell center position
	 * @param xIndex
	 * @param yIndex
	 * @param zIndex
	 */
	public void getCellCenter(Vector3f outPoint, int xIndex, int yIndex, int zIndex) {
		int dimX, dimY, dimZ;

		dimX = this.cellDim.x;
		dimY = this.cellDim.y;
		dimZ = this.cellDim.z;
		// The center is measured from the middle of the box, not from minPoint, in integer units
		// with halves rounded down: dim.x 100, cellDim.x 25 and xIndex 0 give 12 + 0 - 50 = -38.
		outPoint.set((dimX >> 1) + xIndex * dimX - (this.dim.x >> 1),
				(dimY >> 1) + yIndex * dimY - (this.dim.y >> 1), (dimZ >> 1)
						+ zIndex * dimZ - (this.dim.z >> 1));
	}

	/**
	 * Unlike getPickedTriangleByRay, the result is not clamped to the grid, and a zero cell size
	 * gives -1 rather than 0.
	 */
	public void getCellIndex(Vector3f position, Tuple3i outCellIndex) {
		this.tmpCellPoint.set(position);
		outCellIndex.x = this.cellDim.x == 0 ? -1
				: (this.tmpCellPoint.x - this.minPoint.x) / this.cellDim.x;
		outCellIndex.y = this.cellDim.y == 0 ? -1
				: (this.tmpCellPoint.y - this.minPoint.y) / this.cellDim.y;
		outCellIndex.z = this.cellDim.z == 0 ? -1
				: (this.tmpCellPoint.z - this.minPoint.z) / this.cellDim.z;
	}

	/**
	 * @param rayOrigin
	 * @param rayDirection
	 * @param outRayHit
	 * @param outNormal
	 * @param signDirection
	 * @return intersected Object3D.null - no intersections
	 */
	public Object3D getPickedTriangle(Vector3f rayOrigin,
			Vector3f rayDirection, Vector3f outRayHit, Vector3f outNormal,
			int signDirection) {
		// Passes axis 2, which is PICK_ALONG_Z.
		return getPickedTriangle(rayOrigin, rayDirection, outRayHit,
				outNormal, 2, signDirection);
	}

	/**
	 * Get point that intersect with object triangles. Check in defined axis
	 * @param rayOrigin
	 * @param rayDirection
	 * @param outRayHit set to ray hitting
	 * @param outNormal set by projection point normal
	 * @param axis PICK_ALONG_Y | PICK_ALONG_X | PICK_ALONG_Z
	 * @param signDirection POSITIVE | NEGATIVE | BIDIRECTION
	 * @return intersected Object3D.null - no collision
	 */
	public Object3D getPickedTriangle(Vector3f rayOrigin,
			Vector3f rayDirection, Vector3f outRayHit, Vector3f outNormal,
			int axis, int signDirection) {
		//Initial
		this._pickedTriangle.objectHit = null;

		//Get picked triangle
		this.getPickedTriangleByRay(rayOrigin, rayDirection,
				this._pickedTriangle, axis, signDirection);

		// outRayHit and outNormal stay untouched when nothing is hit.
		Object3D hitObject = null;
		if (this._pickedTriangle.objectHit != null) {
			outRayHit.set(this._pickedTriangle.projPoint);
			outNormal.set(this._pickedTriangle.normal);
			hitObject = this._pickedTriangle.objectHit;
		}

		return hitObject;
	}

	/**
	 * Get point that intersect with object triangles.
	 *
	 * @param rayOrigin
	 * @param rayDirection
	 * @param mayHitTriangle will set by picked triangle
	 * @param axis PICK_ALONG_Y | PICK_ALONG_X | PICK_ALONG_Z
	 * @param signDirection POSITIVE | NEGATIVE | BIDIRECTION
	 */
	public void getPickedTriangleByRay(Vector3f rayOrigin,
			Vector3f rayDirection, PickedTriangle mayHitTriangle,
			int axis, int signDirection) {
		//Initial
		mayHitTriangle.objectHit = null;

		ArrayListInt triangles;
		int cellX, cellY, cellZ;

		// The cell is chosen from rayDirection's coordinates, which getTopPoint fills with the
		// query point, and is clamped to the grid, so points outside the box read the nearest edge
		// cell.
		tmpCellPoint.set(rayDirection);
		// Crop the cell indices to the grid
		cellX = this.cellDim.x == 0 ? 0 : MathUtil.crop(
				(this.tmpCellPoint.x - this.minPoint.x)
						/ this.cellDim.x, 0, this.granularity.x - 1);
		cellY = this.cellDim.y == 0 ? 0
				: MathUtil.crop(
						(this.tmpCellPoint.y - this.minPoint.y)
								/ this.cellDim.y, 0,
						this.granularity.y - 1);
		cellZ = this.cellDim.z == 0 ? 0 : MathUtil.crop(
				(this.tmpCellPoint.z - this.minPoint.z)
						/ this.cellDim.z, 0, this.granularity.z - 1);
		// In fixed-axis mode the picking axis coordinate becomes -1 to read the column that
		// indexing flattened along that axis; free-axis mode reads the 3D cell.
		if (!this.useFreeAxisPicking) {
			if (axis == PICK_ALONG_Y) {
				cellY = -1;
			} else if (axis == PICK_ALONG_X) {
				cellX = -1;
			} else if (axis == PICK_ALONG_Z) {
				cellZ = -1;
			}
		}

		// A cell with no triangles leaves objectHit null without calling a filter.
		triangles = getCellTriangles(cellX, cellY, cellZ);
		if (triangles != null) {
			if (!this.useFreeAxisPicking) {
				_filterTriangles(triangles, rayOrigin, rayDirection, mayHitTriangle,
						axis, signDirection);
			} else {
				_filterTrianglesFreeAxis(triangles, rayOrigin, rayDirection, mayHitTriangle);
			}
		}
	}

	/**
	 * Return top points and normal below initPoint
	 * 
	 * @param initPoint is start Y on input, will be set to point Y on output
	 * @param outNormal
	 * @return null if no collision
	 */
	public Object3D getTopPoint(Vector3f initPoint, Vector3f outNormal) {
		return getTopPoint(initPoint, outNormal, false);
	}

	/**
	 * Return top points and normal below initPoint
	 * 
	 * @param initPoint is start Y on input, will be set to point Y on output
	 * @param outNormal
	 * @param useInitY
	 * @return null if no collision
	 */
	public Object3D getTopPoint(Vector3f initPoint, Vector3f outNormal,
			boolean useInitY) {
		if (!useInitY) {
			// Lifts the query to 1.1 times the box top, converted to world units, plus 100;
			// NEGATIVE along Y then returns the highest surface at or below that height.
			initPoint.y = this.maxPoint.y * 1.5258789e-05f * 1.1f + 100;
		}

		this._pickedTriangle.objectHit = null;
		// initPoint goes in the rayDirection slot, so its x and z choose the column and its y is
		// the reference height.
		this.getPickedTriangleByRay(topRayOrigin, initPoint,
				this._pickedTriangle,
				MeshAnalyzer.PICK_ALONG_Y, MeshAnalyzer.NEGATIVE);
		if (this._pickedTriangle.objectHit != null) {
			projectionPoint.set(this._pickedTriangle.projPoint);
			outNormal.set(this._pickedTriangle.normal);
			initPoint.y = projectionPoint.y;
		}

		return this._pickedTriangle.objectHit;
	}

	/**
	 * Takes raw cell coordinates, including -1 for projected columns, with no clamping.
	 */
	public int getTriangleNumInCell(int cellX, int cellY, int cellZ) {
		ArrayListInt triangles;
		triangles = getCellTriangles(cellX, cellY, cellZ);
		return triangles == null ? 0 : triangles.size;
	}

	public ArrayListInt getTrianglesInCell(int cellX, int cellY, int cellZ) {
		return getCellTriangles(cellX, cellY, cellZ);
	}

	/**
	 * 
	 * @return info of the grid and corresponding triangles
	 */
	@Override
	public String toString() {
		StringBuffer strBuffer = new StringBuffer();
		int sum = 0;

		// Sums entries over all cells; a triangle filed in several cells counts once per cell, and
		// an empty map reports 0 triangles per cell.
		Enumeration enumeration = this.cellMap.elements();
		while (enumeration.hasMoreElements()) {
			sum += ((ArrayListInt) enumeration.nextElement()).size;
		}
		strBuffer.append("Min:(")
				.append(this.minPoint.x * 1.5258789e-05f)
				.append(",")
				.append(this.minPoint.y * 1.5258789e-05f)
				.append(",")
				.append(this.minPoint.z * 1.5258789e-05f)
				.append("), Max:(")
				.append(this.maxPoint.x * 1.5258789e-05f)
				.append(",")
				.append(this.maxPoint.y * 1.5258789e-05f)
				.append(",")
				.append(this.maxPoint.z * 1.5258789e-05f)
				.append("), Dim:(")
				.append(this.dim.x * 1.5258789e-05f)
				.append(",")
				.append(this.dim.y * 1.5258789e-05f)
				.append(",")
				.append(this.dim.z * 1.5258789e-05f)
				.append("), Granuality:(")
				.append(this.granularity.x)
				.append(",")
				.append(this.granularity.y)
				.append(",")
				.append(this.granularity.z)
				.append("), CellNum:")
				.append(this.cellMap.size())
				.append(", Triangle/Cell:")
				.append(
						this.cellMap.size() != 0 ? (float) sum
								/ this.cellMap.size() : 0.0f);

		return strBuffer.toString();
	}
}
