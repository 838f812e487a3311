package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;
import com.dorrenix.minifc.gameengine.j3d.omnig.Vertex3D;
import com.dorrenix.minifc.gameengine.j3d.util.MeshAnalyzer;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3i;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.ArrayListByte;
import com.dorrenix.minifc.ministl.ArrayListInt;
import com.dorrenix.minifc.ministl.ArrayListShort;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.XBufBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Object3D {

// ---------- Public Methods ----------

	public Object3D() {
		this(false); // non-Clone
	}
	
	/**
	 * Indices are zero-based, in the order vertices were added; the order sets the face normal
	 * direction.
	 */
	public void addTriangle(int p_index_1, int p_index_2, int p_index_3) {
		tri.addElement(p_index_1);
		tri.addElement(p_index_2);
		tri.addElement(p_index_3);
	}
	
	public void addVertex(float p_x, float p_y, float p_z) {
		addVertex(p_x, p_y, p_z, (short)0, (short)0);
	}
	
	public void addVertex(float p_x, float p_y, float p_z, short p_u, short p_v) {
		// Positions are 16.16 fixed point, truncated toward zero: 1.5 becomes 98304. Coordinates
		// must stay below 32768 in magnitude to fit an int.
		pos.addElement((int)(p_x * 65536));
		pos.addElement((int)(p_y * 65536));
		pos.addElement((int)(p_z * 65536));
		uv.addElement(p_u);
		uv.addElement(p_v);
	}
	
	public void build() {
		build(true); // calcCenter
	}

	// Post condition: dimension, center and radius are given in the mesh's local coordinates.
	public void build(boolean calcCenter) {
		if(built) { return; }

		if(pos == null) {
			built = true;
			return; 
		}

		if(material == null) {
			material = new Material3D(); // default material
		}
		
		// Vertex normals, and the face normals they need, are made only above detail level 2.
		if(material.detailLevel > Material3D.PARTICLE_DETAIL) {
			createVertexNormal(); // for lighting
		}

		if(calcCenter) {
			// set dimension and center position.
			Vector3f aabb_min = new Vector3f();
			Vector3f aabb_max = new Vector3f();
			
			getBoundingBox(aabb_min, aabb_max);
			
			// getBoundingBox returns world units, so dimension, center and radius are in world units
			// too: x from -1.0 to 1.0 gives dimension.x 2 and a radius of at least 1.
			radius = Math.max(Math.max(aabb_max.x - aabb_min.x, aabb_max.y - aabb_min.y), aabb_max.z - aabb_min.z) * 0.5f;
			dimension.set(aabb_max.x - aabb_min.x, aabb_max.y - aabb_min.y, aabb_max.z - aabb_min.z);
			
			// center is in mesh local coordinates.
			center.set((aabb_max.x + aabb_min.x) * 0.5f, (aabb_max.y + aabb_min.y) * 0.5f, (aabb_max.z + aabb_min.z) * 0.5f); 
		}
		
		// shrink the buffers
		pos.trimToSize();
		if(uv != null && uv.size != 0) { // could be null
			uv.trimToSize();
		}
		tri.trimToSize();
		if(vN != null && vN != null) {
			vN.trimToSize();
		}
		if(triN != null) {
			triN.trimToSize();
		}
		
		// Requested after trimming so the memory released by the shrinking can be reclaimed.
		Application.gc();
		
		built = true;
	}
	
	// mode 0: software rendering data (Vertex3D/Triangle lists), mode 1: nothing, other modes: GL buffers
	public void buildExtraDataFor3D(int mode) {
		boolean forGL = mode > 0;

		if(forGL) {
			// -------- OpenGL Buffer Pool --------
			if(mode != 1) {
			
				// --- Vertices ---
				if(glVertexBuf == null) {
					// A clone reuses the master's GL buffers only when the master has already
					// built them; otherwise it builds its own from its own lists.
					if(cloneMaster == null || cloneMaster.glVertexBuf == null) { // otherwise reuse the clone master's buffers
						int[] pos_buffer = pos.buffer;
						int pos_offset = pos.bufferOffset;
						int pos_size = pos.size;
						ByteBuffer bb = ByteBuffer.allocateDirect(pos_size * 4);  // int(4byte) per component
						bb.order(ByteOrder.nativeOrder());
						for(int i=0; i<pos_size; i++) {
							bb.putInt(pos_buffer[pos_offset++]);
						}
						bb.rewind();
						glVertexBuf = bb;
				
						// Texture coordinate
						glTexCoordBuf = createIntBufferFromShorts(uv.buffer, uv.bufferOffset, uv.size);
						texCoordComponentNum = 2;
				
						// normal
						if(material.detailLevel > Material3D.PARTICLE_DETAIL) {	
							// vN exists here only because build created it for the same detail
							// level.
							glVertexNormalBuf = createIntBufferFromBytes(vN.buffer, vN.bufferOffset, vN.size);
						}
					} else {
						glVertexBuf = cloneMaster.glVertexBuf;
						glTexCoordBuf = cloneMaster.glTexCoordBuf;
						glVertexNormalBuf = cloneMaster.glVertexNormalBuf;
					}
				}
				
				// --- Indices ---
				if(glTriIndexBuf == null) {
					if(cloneMaster == null || cloneMaster.glTriIndexBuf == null) {
						int tri_size = tri.size;
						triangleNum = tri_size / 3;
						int tri_offset = tri.bufferOffset;
						int[] tri_buffer = tri.buffer;
					
						// surface	
						glTriIndexBuf = ByteBuffer.allocateDirect(tri_size * 2); // size * sizeof(short)(2byte)
						glTriIndexBuf.order(ByteOrder.nativeOrder());
						for(int i=0; i<tri_size; i++) {
							// The cast keeps only the low 16 bits, so vertex indices must fit in a
							// short.
							glTriIndexBuf.putShort((short)tri_buffer[tri_offset++]);
						}
					
						glTriIndexBuf.rewind();
					} else {
						glTriIndexBuf = cloneMaster.glTriIndexBuf;
						triangleNum = cloneMaster.triangleNum;
					}
				}
			}
		} else {
			if(vertices == null) {
				// -------- Calc Face Normal --------
				if(triN == null) { // On Demand
					createFaceNormal();
				}
				
				// -------- cache Vertex3D/Triangle structures --------
				int vertNum = pos.size / 3;
				vertices = new ArrayList(vertNum, 50, "Obj3D.vertices");
				
				int[] pos_buffer = pos.buffer;
				int pos_offset = pos.bufferOffset;
				short[] uv_buffer = uv.buffer;
				int uv_offset = uv.bufferOffset;
				byte[] vn_buffer = (vN != null) ? vN.buffer : null;
				int vn_offset = (vN != null) ? vN.bufferOffset : 0;
				
				for(int i=0; i < vertNum; i++) {
					Vertex3D v3 = new Vertex3D();
					v3.x = pos_buffer[pos_offset++];
					v3.y = pos_buffer[pos_offset++];
					v3.z = pos_buffer[pos_offset++];
					// Texture coordinates move to 8 fraction bits, the same scaling as the GL
					// buffer.
					v3.u = uv_buffer[uv_offset++] << 8;
					v3.v = uv_buffer[uv_offset++] << 8;
					if(vn_buffer != null) {
						// Shifting by 9 turns the byte scale of 127 into about 1.0 in 16.16, since
						// 127 << 9 is 65024.
						v3.vnx = vn_buffer[vn_offset++] << 9;
						v3.vny = vn_buffer[vn_offset++] << 9;
						v3.vnz = vn_buffer[vn_offset++] << 9;
					}
	
					vertices.addElement(v3);
				}
				
				int triNum = tri.size / 3;
				triangles = new ArrayList(triNum, 50, "Obj3D.triangles");
				
				int[] tri_buffer = tri.buffer;
				// triN is created above if missing, so it is never null here.
				int[] tri_normal_buffer = triN.buffer;

				int tri_offset = tri.bufferOffset;
				int tri_normal_offset = triN.bufferOffset;
				for(int i=0; i < triNum; i++) {
					Triangle tri = new Triangle();
					tri.v1 = (short)tri_buffer[tri_offset++];
					tri.v2 = (short)tri_buffer[tri_offset++];
					tri.v3 = (short)tri_buffer[tri_offset++];
					tri.nx = tri_normal_buffer[tri_normal_offset++];
					tri.ny = tri_normal_buffer[tri_normal_offset++];
					tri.nz = tri_normal_buffer[tri_normal_offset++];
					
					triangles.addElement(tri);
				}
			
				// -------- vertex indices --------
				if(vertNum > 32) {
					_vertexIndices = new short[vertNum];
					
					Tuple3i[] sort_vec3i = new Tuple3i[vertNum];
					for(int i=0; i < vertNum; i++) {
						Vertex3D v3 = (Vertex3D) vertices.elementAt(i);
						sort_vec3i[i] = new Tuple3i(v3.x, v3.y, v3.z);
						// The shift leaves the low bit free for the duplicate flag, so the vertex
						// count must stay below 16384 for the index to fit in a short. The array
						// must exist before sorting, because swapTuples moves it in step with the
						// tuples.
						_vertexIndices[i] = (short)(i << 1); // vertex index in the upper bits
					}
					sortTuples(sort_vec3i, 0, vertNum - 1); // Quick Sort
										
					int dupRate = 0;				
					Tuple3i prevTuple = null;
					for(int i =0 ; i < vertNum; i++) {
						Tuple3i currTuple = sort_vec3i[i];
						
						if(prevTuple != null &&
							(currTuple.x == prevTuple.x && currTuple.y == prevTuple.y && currTuple.z == prevTuple.z)) {
							_vertexIndices[i] |= 1; // low bit marks a duplicate of the previous sorted vertex
							dupRate++;
						}
						prevTuple = currTuple;
					}
					// With 100 vertices and 19 duplicates this gives 19 percent and the table is
					// dropped.
					dupRate = dupRate * 100 / vertNum;
					if(dupRate < 20) _vertexIndices = null;
				}
			}
		}
	}
	
	public void calculateCenter(Vector3f dst_vec) {
	
		Vector3f aabb_min = new Vector3f();
		Vector3f aabb_max = new Vector3f();
		
		getBoundingBox(aabb_min, aabb_max);
		
		dst_vec.set((aabb_max.x + aabb_min.x) * 0.5f, (aabb_max.y + aabb_min.y) * 0.5f, (aabb_max.z + aabb_min.z) * 0.5f); 
	}
	
	public void createFaceNormal() {
		if(cloneMaster != null && cloneMaster.triN != null) {
			triN = cloneMaster.triN; // share the triangle normals
		} else {
			triN = new ArrayListInt(16, 50);
			
			Vector3f normal_work = new Vector3f();
			int v0_pos =0;
			// Counts triangles, not index entries.
			int tri_size = tri.size / 3; 	
			for(int i=0; i < tri_size; i++) {
				// Filling zeros first sizes the list so the loop below can write straight into its
				// buffer.
				triN.addElement(0);
				triN.addElement(0);
				triN.addElement(0);
			}
			int[] triNormal_array = triN.buffer;
			int triNormal_offset = triN.bufferOffset;
			
			for(int i=0; i < tri_size; i++) {
				getTriangleNormal(v0_pos, normal_work);
				// Stored as 16.16: a unit normal (0,0,1) becomes (0,0,65536).
				triNormal_array[triNormal_offset++] = (int)(normal_work.x * 65536);
				triNormal_array[triNormal_offset++] = (int)(normal_work.y * 65536);
				triNormal_array[triNormal_offset++] = (int)(normal_work.z * 65536);
				v0_pos += 3;
			}
		}
	}
		
	public void createVertexNormal() {
		if(cloneMaster != null && cloneMaster.vN != null) {
			vN = cloneMaster.vN; // share the vertex normals
		} else {
			if(triN == null) {
				createFaceNormal();
			}
			
			int dim = pos.size; // number of vertex components
			vN = new ArrayListByte(dim, 50);
			for(int i=0; i < dim; i++) { 
				vN.addElement((byte)0); // create empty buffer
			}
			
			// sum the face normals per vertex in a scratch buffer
			scratchBuffer.alloc(pos.size);
			int[] vertex_array = (int[])scratchBuffer.buffer; // get buffer
			int offset = scratchBuffer.offset;
			int size = scratchBuffer.size;
			MathUtil.clearBuffer(vertex_array, offset, size, 0); // 0clear
					
			int[] index_array = tri.buffer;
			int[] triangleNormals_array = triN.buffer;			
						
			int tri_size = this.tri.size/ 3; // triangle num
			int index_offset = this.tri.bufferOffset;
			int triNormal_offset = triN.bufferOffset;
			
			for(int i=0; i<tri_size; i++) {					
				int nx_tmp = triangleNormals_array[triNormal_offset++];
				int ny_tmp = triangleNormals_array[triNormal_offset++];
				int nz_tmp = triangleNormals_array[triNormal_offset++];
			 
				// Each index must be below the vertex count, since the scratch buffer holds
				// exactly pos.size sums.
				int idx = offset + index_array[index_offset++] * 3;
				vertex_array[idx++] += nx_tmp;
				vertex_array[idx++] += ny_tmp;
				vertex_array[idx++] += nz_tmp; 
				idx = offset + index_array[index_offset++] * 3;
				vertex_array[idx++] += nx_tmp;
				vertex_array[idx++] += ny_tmp;
				vertex_array[idx++] += nz_tmp; 
				idx = offset + index_array[index_offset++] * 3;
				vertex_array[idx++] += nx_tmp;
				vertex_array[idx++] += ny_tmp;
				vertex_array[idx++] += nz_tmp;
			}

			int vert_size = dim/3; // vertice num
			byte[] vn_array = vN.buffer;
			
			int vn_offset = vN.bufferOffset;
			
			for(int i = 0; i<vert_size; i++) {			 
				// Face normals are up to 65536 per component, and the sums are shifted by 5. The
				// squared length is taken as a long: 32 coplanar faces sum to 2^21, 65536 after
				// the shift, whose square is 2^32.
				int nx = vertex_array[offset++] >> 5;
				int ny = vertex_array[offset++] >> 5;
				int nz = vertex_array[offset++] >> 5;
				
				int len = (int)Math.sqrt((long)nx * nx + (long)ny * ny + (long)nz * nz);
				
				// Vertices used by no triangle, or whose face normals cancel, keep the zero
				// normal.
				if(len != 0) { 				
					// Scaled to 127 so each component fits a signed byte.
					vn_array[vn_offset  ] = (byte)(nx * 127 / len);
					vn_array[vn_offset+1] = (byte)(ny * 127 / len);
					vn_array[vn_offset+2] = (byte)(nz * 127 / len);
				}
				vn_offset = vn_offset+3;
			}
			
			scratchBuffer.free();
		}
	}
	
	/**
	 * GL version 1 keeps the buffer built before; this needs vN when texCoordComponentNum is not
	 * 2.
	 */
	public void deferredTextureCoordinateCreation(int gl_version) {
		if(gl_version != 1) {
			if (texCoordComponentNum == 2) { // 2d buffer (default)
				glTexCoordBuf = createIntBufferFromShorts(uv.buffer, uv.bufferOffset, uv.size);
			} else {
				// built from the vertex normals (x and y of each normal)
				int size = vN.size / 3;
				byte[] buffer = vN.buffer;
				int offset = vN.bufferOffset;

				glTexCoordBuf = ByteBuffer.allocateDirect(size * 2 /* with (u,v) */ * 4); // int(4byte)
				glTexCoordBuf.order(ByteOrder.nativeOrder());
				for(int i=0; i<size; i++) {
					// Only the x and y of each normal are used as (u, v), each in 16.16.
					glTexCoordBuf.putInt((int)(buffer[offset++]) << 9);
					glTexCoordBuf.putInt((int)(buffer[offset++]) << 9);
					offset++; // skip z
				}

				glTexCoordBuf.rewind();
			}
		}
	}
	
	public void deferredVertexBufferNormalCreation(int gl_version) {
		if(gl_version != 1) {
			glVertexNormalBuf = createIntBufferFromBytes(vN.buffer, vN.bufferOffset, vN.size);
		}
	}
			
	/**
	 * Requires the software vertices list from buildExtraDataFor3D mode 0 and one Vertex3D per
	 * vertex.
	 */
	public void deferredVertexNormalCreation() {
		createVertexNormal();
		
		int dim = pos.size; // number of vertex components
		int vert_num = dim / 3;
		byte[] buffer = vN.buffer;
		int offset = vN.bufferOffset;
		Vertex3D v3;
		
		for(int i=0; i<vert_num; i++) {
			v3 = (Vertex3D)vertices.elementAt(i);
			v3.vnx = buffer[offset++] << 9;
			v3.vny = buffer[offset++] << 9;
			v3.vnz = buffer[offset++] << 9;
		}
	}

	public void destruct() { 
		destructRawData();
		
		if(vertices != null) {
			vertices.destruct();
			vertices = null;
		}
		if(triangles != null) {
			triangles.destruct();
			triangles = null;
		}
		if(_vertexIndices != null) {
			_vertexIndices = null;
		}
				
		if(glVertexBuf != null) {
			glVertexBuf = null;
		}
		if(glVertexNormalBuf != null) {
			glVertexNormalBuf = null;
		}
		if(glTexCoordBuf != null) {
			glTexCoordBuf = null;
		}
		if(glTriIndexBuf != null) {
			glTriIndexBuf = null;
		}
		
		if (name != null) {
			name.destruct();
			name = null;
		}
		
		material = null;
		matrix = null;
		dimension = null;
		center = null;
		
		meshAnalyzer = null;
		
		parent = null;
	}

	// -------- Raw data --------
	public void destructRawData() {			
		// Positions and indices stay while a mesh analyzer is set; face normals go only if the
		// analyzer recreates them. Normal lists shared with the clone master are only dropped.
		if(pos != null && meshAnalyzer == null) { // keep it while used by the analyzer
			pos.destruct();
			pos = null;
		}
		if(uv != null) {
			uv.destruct();
			uv = null;
		}
		if(vN != null) {
			if(cloneMaster == null || vN != cloneMaster.vN) vN.destruct();
			vN = null;
		}
		if(tri != null && meshAnalyzer == null) {
			tri.destruct();
			tri = null;
		}
		if(triN != null && (meshAnalyzer == null || meshAnalyzer.recreateNormal)) {
			if(cloneMaster == null || triN != cloneMaster.triN) triN.destruct();
			triN = null;
		}
	}

	public boolean equals(Object o1) {
		// A String argument is compared with the name, anything else by identity.
		if(o1 instanceof String) { // compare name
			return name.compareTo((String)o1) == 0;
		} else { // compare reference
			return this == o1;
		}
	}
	
	public void getBoundingBox(Vector3f dst_min_vec, Vector3f dst_max_vec) {
		int dim = pos.size; // number of vertex components
		int vertexNum = dim/3; // vertex num
		
		// Empty meshes leave both vectors unchanged.
		if(vertexNum == 0) {
			return;
		}
		
		int[] vertex_array = pos.buffer;
		
		int offset = pos.bufferOffset;

		int min_x = Integer.MAX_VALUE;
		int min_y = Integer.MAX_VALUE;
		int min_z = Integer.MAX_VALUE;
		int max_x = Integer.MIN_VALUE;
		int max_y = Integer.MIN_VALUE;
		int max_z = Integer.MIN_VALUE;
		
		for(int i = 0; i < vertexNum; i++) {
			int x = vertex_array[offset++];
			int y = vertex_array[offset++];
			int z = vertex_array[offset++];

			if(x < min_x) min_x = x;
			if(y < min_y) min_y = y;
			if(z < min_z) min_z = z;
			if(x > max_x) max_x = x;
			if(y > max_y) max_y = y;
			if(z > max_z) max_z = z;
		}
		
		dst_min_vec.set(min_x * 1.5258789e-05f, min_y * 1.5258789e-05f, min_z * 1.5258789e-05f); // 16.16 to world units
		dst_max_vec.set(max_x * 1.5258789e-05f, max_y * 1.5258789e-05f, max_z * 1.5258789e-05f);
	}
	
	/**
	 * Containers are cloned, while the material, the listeners and the GL buffers are the same
	 * objects as in this master.
	 */
	public Object3D getClone() {
		Object3D dstObj3D = new Object3D(true); // cloned
		
		dstObj3D.name.set(name);
		dstObj3D.fogColor = fogColor;
		dstObj3D.radius = radius;
		dstObj3D.center.set(center);
		dstObj3D.dimension.set(dimension);
		dstObj3D.pTriangleTessellationListener = pTriangleTessellationListener;
		dstObj3D.pRenderingListener = pRenderingListener;
		dstObj3D.zBias = zBias;
		dstObj3D.triangleIndex0 = triangleIndex0;
		dstObj3D.triangleIndex1 = triangleIndex1;
		dstObj3D.built = built;
		dstObj3D.visible = visible;
		dstObj3D.envEnabled = envEnabled;
		dstObj3D.perspectiveCorrection = perspectiveCorrection;
		dstObj3D.material = material; // shared
		dstObj3D.matrix.set(matrix);
		dstObj3D.userDefined = userDefined;
		dstObj3D.sortingWeight = sortingWeight;
		
		dstObj3D.cloneMaster = this;
		
		// ----- clone the containers to protect the master -----
		dstObj3D.pos = (pos != null) ? pos.getClone() : null;
		dstObj3D.uv = (uv != null) ? uv.getClone() : null;
		dstObj3D.vN = (vN != null) ? vN.getClone() : null;
		dstObj3D.tri  = (tri != null) ? tri.getClone() : null;
		dstObj3D.triN = (triN != null) ? triN.getClone() : null;
		
		// share entity
		dstObj3D.glVertexBuf = glVertexBuf;
		dstObj3D.glTexCoordBuf = glTexCoordBuf;
		dstObj3D.glVertexNormalBuf = glVertexNormalBuf;
		dstObj3D.glTriIndexBuf = glTriIndexBuf;
		dstObj3D.triangleNum = triangleNum;
				
		return dstObj3D;
	}
	
	/**
	 * v0_pos is the offset of the triangle's first index in tri, a multiple of 3. The normal
	 * follows the winding v0, v1, v2.
	 */
	public void getTriangleNormal(int v0_pos, Vector3f dst_vec) { 		
		int[] pos_buffer = pos.buffer;
		int[] tri_buffer = tri.buffer;
		int pos = tri.bufferOffset + v0_pos;
		int v0 = tri_buffer[pos++];
		int v1 = tri_buffer[pos++];
		int v2 = tri_buffer[pos];
		
		int v0_x = pos_buffer[(v0 * 3) + this.pos.bufferOffset];
		int v0_y = pos_buffer[(v0 * 3) + this.pos.bufferOffset + 1];
		int v0_z = pos_buffer[(v0 * 3) + this.pos.bufferOffset + 2];
		int v1_x = pos_buffer[(v1 * 3) + this.pos.bufferOffset];
		int v1_y = pos_buffer[(v1 * 3) + this.pos.bufferOffset + 1];
		int v1_z = pos_buffer[(v1 * 3) + this.pos.bufferOffset + 2];
		int v2_x = pos_buffer[(v2 * 3) + this.pos.bufferOffset];
		int v2_y = pos_buffer[(v2 * 3) + this.pos.bufferOffset + 1];
		int v2_z = pos_buffer[(v2 * 3) + this.pos.bufferOffset + 2];
				
		// edge vectors, reduced by 8 bits to avoid overflow in the cross product
		int e1_x = v1_x - v0_x >> 8; // v0->v1
		int e1_y = v1_y - v0_y >> 8;
		int e1_z = v1_z - v0_z >> 8;
		int e2_x = v2_x - v1_x >> 8; // v1->v2
		int e2_y = v2_y - v1_y >> 8;
		int e2_z = v2_z - v1_z >> 8;
		  
		float ax = (e1_y * e2_z - e1_z * e2_y) * 1.5258789e-05f; // 1/65536
		float ay = (e1_z * e2_x - e1_x * e2_z) * 1.5258789e-05f;
		float az = (e1_x * e2_y - e1_y * e2_x) * 1.5258789e-05f;

		float length = (float)Math.sqrt(ax*ax + ay*ay + az*az);
		
		// A degenerate triangle keeps a zero normal instead of dividing by zero.
		if(length > 0) {
			float invLength = (1)/length;
			ax *= invLength;
			ay *= invLength;
			az *= invLength;
		}
		
		dst_vec.set(ax, ay, az);
	}
	
	public int hashCode() {
		return super.hashCode();
	}
	    		
	// Post condition: bounding data is not updated; call build again to recalculate it.
	public void transformMesh(Matrix4f transform, boolean touchBuildState) {
        if(pos == null) return;

        // Rotation and scale entries get 11 fraction bits while translation stays in 16.16,
        // because it is added after the shift back.
        int scale_fixed = 16 - 5; // fraction bits of the rotation part
		int m00t = (int)(transform.m00 * (1<<scale_fixed));
		int m01t = (int)(transform.m01 * (1<<scale_fixed));
		int m02t = (int)(transform.m02 * (1<<scale_fixed));
		int m03t = (int)(transform.m03 * 65536); // translation in 16.16
		int m10t = (int)(transform.m10 * (1<<scale_fixed));
		int m11t = (int)(transform.m11 * (1<<scale_fixed));
		int m12t = (int)(transform.m12 * (1<<scale_fixed));
		int m13t = (int)(transform.m13 * 65536);
		int m20t = (int)(transform.m20 * (1<<scale_fixed));
		int m21t = (int)(transform.m21 * (1<<scale_fixed));
		int m22t = (int)(transform.m22 * (1<<scale_fixed));
		int m23t = (int)(transform.m23 * 65536);

		int dim = pos.size; // number of vertex components
		int numVert = dim/3; // vertex num
		int offset = pos.bufferOffset;

		int x = 0;
		int y = 0;
		int z = 0;
		
		int resultX, resultY, resultZ;

		// -------- Matrix Transform --------
		int[] buffer = pos.buffer;

		for(int i = 0; i < numVert; i++) { // Fixed Mat Mul
			// Dropping 5 bits leaves 11 fraction bits; times the 11-bit matrix entries that gives
			// 22, and shifting the sum right by 6 returns to 16.16. Example: m00 1.0 is 2048, x
			// 1.0 is 2048 after the shift, 2048*2048 >> 6 = 65536.
			x = buffer[offset] >> 5;
			y = buffer[offset+1] >> 5;
			z = buffer[offset+2] >> 5;
			
			// back to 16.16
			resultX = (m00t * x + m01t * y + m02t * z >> scale_fixed - 5) + m03t;
			resultY = (m10t * x + m11t * y + m12t * z >> scale_fixed - 5) + m13t;
			resultZ = (m20t * x + m21t * y + m22t * z >> scale_fixed - 5) + m23t;
	  	  
			buffer[offset] = resultX;
			buffer[offset+1] = resultY;
			buffer[offset+2] = resultZ;
			
			offset = offset + 3;
		}
		
        if(touchBuildState) {
			built = false; // vertex positions changed
		}
	}
	
// ---------- Public Members ----------
	
	public boolean visible;
	public Material3D material;
	public float radius;
	public Vector3f center;
	public Vector3f dimension;
	public StrBuf name;
	public int fogColor;
	public boolean perspectiveCorrection;
	public boolean envEnabled;
	public int centerZ;
	public Matrix4f matrix;
	public float zBias;
	public int triangleIndex0;
	public int triangleIndex1;
	public Group3D parent;
	public Triangle.TessellationListener pTriangleTessellationListener;
	public RenderingListener pRenderingListener;
	
	// the following fields pertain to the vertex data
	public ArrayListInt pos;
	public ArrayListShort uv;
	public ArrayListByte vN; // x:y:z:x:y:z:x:y:z .. each vertex. fixed normal
	public ArrayListInt triN; // x:y:z:x:y:z:x:y:z .. each triangle
	public ArrayListInt tri;	// triangle indices
	public Object userDefined;
	public float sortingWeight;
	public int texCoordComponentNum; // default 2(2d)
	
	public int triangleNum; // number of triangles in glTriIndexBuf
	
	public ArrayList vertices;
	public ArrayList triangles;
	public short[] _vertexIndices; // sorted vertex indices << 1, low bit set for duplicated vertices
	
	public Object3D cloneMaster;	// for share the vertex buffers
	public MeshAnalyzer meshAnalyzer;

// ---------- Constructor and Private Methods ----------

	public Object3D(boolean cloneMode) {
		visible = true;
		matrix = new Matrix4f();
		center = new Vector3f();
		dimension = new Vector3f();
		name = StrBuf.newInstance();
		fogColor = -1;
		triangleIndex0 = triangleIndex1 = -1;
		envEnabled = true;
		texCoordComponentNum = 2;

		// A clone leaves the lists null; getClone fills them.
		if(!cloneMode) { // the clone object gets the container clones.
			pos = new ArrayListInt(32, 50);    // xyzxyz...
			uv = new ArrayListShort(32, 50); 
			tri = new ArrayListInt(16, 50); 		
		}
	}
	
	/**
	* Create a native-ordered buffer of 32-bit ints from bytes.
	*/
	private static ByteBuffer createIntBufferFromBytes(byte[] src, int srcOffset, int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4); // int(4byte)
		buffer.order(ByteOrder.nativeOrder());
		for(int i = 0; i < size; i++) {
			// 127 << 9 is 65024, just under 1.0 in 16.16.
			buffer.putInt((int)(src[srcOffset++]) << 9); // fixed
		}
		buffer.rewind();
		
		return buffer;
	}

	/**
	 * Create a native-ordered buffer of 32-bit ints from shorts.
	 */
	private static ByteBuffer createIntBufferFromShorts(short[] src, int srcOffset, int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size * 4);
		buffer.order(ByteOrder.nativeOrder());
		for(int i = 0; i < size; i++) {
			// A value of 256 becomes 65536.
			buffer.putInt((int)(src[srcOffset++]) << 8); // 24.08	
		}
		buffer.rewind();
		
		return buffer;
	}
	
	// swaps two tuples together with their vertex indices
	private void swapTuples(Tuple3i[] arr, int i, int j) {
		short tmpIndex = _vertexIndices[i];
		_vertexIndices[i] = _vertexIndices[j];
		_vertexIndices[j] = tmpIndex;
	
		Tuple3i a3i = arr[i];
		Tuple3i b3i = arr[j];
		int tmp = a3i.x;
		a3i.x = b3i.x;
		b3i.x = tmp;
		tmp = a3i.y;
		a3i.y = b3i.y;
		b3i.y = tmp;
		tmp = a3i.z;
		a3i.z = b3i.z;
		b3i.z = tmp;
	}

	private static boolean isTupleEqual(Tuple3i t, int x, int y, int z) {
		return t.x == x && t.y == y && t.z == z; // NOTE: used by sortTuples only
	}
	
	// three-way quick sort by (x, y, z); equal keys are gathered around the pivot
	private void sortTuples(Tuple3i[] arr, int leftIdx, int rightIdx) {
		// The loop handles the right part itself and recurses only on the left part.
		while(rightIdx > leftIdx) {
			Tuple3i piv = arr[rightIdx];
			int pivX = piv.x, pivY = piv.y, pivZ = piv.z;
			int i = leftIdx - 1;
			int j = rightIdx;
			int p = leftIdx - 1;
			int q = rightIdx;
		
			while(true) {
				Tuple3i leftTuple = arr[++i];
				int tX = leftTuple.x, tY = leftTuple.y, tZ = leftTuple.z;
				if(tX < pivX || (tX == pivX && tY < pivY) || (tX == pivX && tY == pivY && tZ < pivZ)) {
					continue; // less than the pivot
				}
			
				int sX, sY, sZ;
				do {
					Tuple3i rightTuple = arr[--j];
					sX = rightTuple.x;
					sY = rightTuple.y;
					sZ = rightTuple.z;
				} while((sX > pivX || (sX == pivX && sY > pivY) || (sX == pivX && sY == pivY && sZ > pivZ)) && j != leftIdx);
	
				if(i >= j) break; // left index meets the right one
			
				swapTuples(arr, i, j);
				// Keys equal to the pivot are parked at both ends during partitioning and moved
				// next to the pivot afterwards, so runs of equal keys are not sorted again.
				if(isTupleEqual(arr[i], pivX, pivY, pivZ)) // keep keys equal to the pivot at the left end
					swapTuples(arr, ++p, i);
				if(isTupleEqual(arr[j], pivX, pivY, pivZ)) // and at the right end
					swapTuples(arr, j, --q);
			}
		
			// move the pivot and the equal keys to the middle
			swapTuples(arr, i, rightIdx);
			j = i - 1;
			i = i + 1;
			for(int k = leftIdx; k < p; k++) {
				swapTuples(arr, k, j--);
			}
			for(int k = rightIdx - 1; k > q; k--) {
				swapTuples(arr, i++, k);
			}
	
			sortTuples(arr, leftIdx, j);
			leftIdx = i;
		}
	}
	
	private static XBufBlock scratchBuffer = new XBufBlock(2);
	private boolean built; // Flag for build method was called.
	
	// direct buffers for GL rendering
	public ByteBuffer glVertexBuf;
	public ByteBuffer glVertexNormalBuf; // vertex normals
	public ByteBuffer glTexCoordBuf;
	public ByteBuffer glTriIndexBuf;

	public interface RenderingListener {
		boolean render(Object3D targetObj);
	}
}
