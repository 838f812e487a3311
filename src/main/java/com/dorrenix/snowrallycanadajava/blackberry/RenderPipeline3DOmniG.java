/*
 * Renders a Scene3D in software with fixed-point integer math and hands the resulting triangles to
 * a Rasterizer3DOmniG. Each frame, render walks the visible groups and objects. For each object,
 * renderObject builds a camera-space matrix, converts it to fixed-point fields, projects every
 * vertex to screen coordinates with clip codes, then rejects, culls and front-plane-clips
 * triangles before drawing them. Triangles can instead go through the recursive tessellate. The
 * matrix fields, the scratch clip and subdivision vertices, and rasterizer.vertexA/B/C are shared
 * state rewritten for every object and triangle, so projection must follow the matrix setup of the
 * same object.
 */
package com.dorrenix.snowrallycanadajava.blackberry;

import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.omnig.Triangle;
import com.dorrenix.minifc.gameengine.j3d.omnig.Vertex3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.snowrallycanadajava.Canvas;

/**for OmniGraphics v4.0x*/
public class RenderPipeline3DOmniG extends RenderPipeline3D {
  
  /**
   * Taken from the current object in renderObject and read by tessellate; null means triangles are
   * drawn without subdivision.
   */
  private Triangle.TessellationListener tessellationListener;
  
	public RenderPipeline3DOmniG(Scene3D scene)
	{
		// The z-buffer, rasterizer and scratch vertices are created here once and reused by every
		// frame.
		super(0, scene);

		pCanvas = (Canvas)scene.container;
		
		zBuffer = new int[scene.width * scene.height];
		
		rasterizer = new Rasterizer3DOmniG(this);
		
		// One scratch vertex per subdivision level for each of the three edge midpoints, so
		// tessellation depth must stay below 8.
		subdivVerticesA = new Vertex3D[8];
		subdivVerticesB = new Vertex3D[8];
		subdivVerticesC = new Vertex3D[8];
		for(int i = 0; i < 8; i++)
		{
			subdivVerticesA[i] = new Vertex3D();
			subdivVerticesB[i] = new Vertex3D();
			subdivVerticesC[i] = new Vertex3D();
		}
	}
	
	
  
  
  /**
   * Bit flags combined into a vertex's _clipcode by projectVertex; a triangle is rejected when all
   * three codes share a bit.
   */
  public static final int MASK_X_LESSTHAN_0 = 1;
  public static final int MASK_X_GREATERTHAN_WIDTH = 2;
  public static final int MASK_Y_LESSTHAN_0 = 4;
  public static final int MASK_Y_GREATERTHAN_HEIGHT = 8;
  public static final int MASK_Z_LESSTHAN_FRONTCLIP = 16;
  public static final int MASK_Z_GREATERTHAN_BACKCLIP = 32;
  /**
   * Used as a whole value rather than a bit: it marks vertices whose camera coordinates were set
   * by clipping or subdivision, so projectVertex skips the transform.
   */
  public static final int MASK_PARTIALLY_PROJECTED = 64;
  
  
  /**
   * Copied from the camera at the start of each frame and used by projectVertex for centering and
   * clip codes.
   */
  private int screenWidth;
  private int screenHeight;
  private int screenCenterX;
  private int screenCenterY;
  
  /**
   * Object-to-camera matrix in fixed point: rotation terms scaled by 8192, translation terms by
   * 65536; rewritten by each renderObject call.
   */
  private int fixedM00, fixedM01, fixedM02, fixedM03;
  private int fixedM10, fixedM11, fixedM12, fixedM13;
  private int fixedM20, fixedM21, fixedM22, fixedM23;


  // vertices created when clipping a triangle against the front plane
  private Vertex3D clipVertex1 = new Vertex3D();
  private Vertex3D clipVertex2 = new Vertex3D();
  
  
  @Override
  public void buildLightMap() {
    
  }
  
  
  @Override
  public Bitmap getPixelBuffer() {
    return rasterizer.pixelBufferBitmap;
  }


  @Override
  public void swapBuffers() {

  }
  
  
  
  
  @Override
  public void render(float secondsElapsed) {
    
    // Parity flips only when time advanced, so a zero-time redraw keeps animated textures on the
    // same cycle.
    if (secondsElapsed > 0)
      cycleParity = !cycleParity;
    
    // Cleared so the first object of the frame always pushes its material to the rasterizer.
    _curMaterial = null;
    
    rasterizer.resetFrame();
    
    
    CameraOmniG pCamera = (CameraOmniG)scene.camera;
    screenWidth = pCamera.screenWidth;
    screenHeight = pCamera.screenHeight;
    // For example, a 240 by 320 screen gives a center of (120, 160).
    screenCenterX = screenWidth >> 1;
    screenCenterY = screenHeight >> 1;

    Matrix4f matCamera = pCamera.getMatrix();

    //
    //    cache the fixed point camera values on the first frame
    //
    if(zoomFactor == -1)
    {
      // Read only while zoomFactor still holds -1, so later frames reuse these values. Clip
      // distances become 16.16 fixed point, e.g. a front clip of 1.0 becomes 65536.
      zoomFactor = pCamera.getZoomFactor();
      _iFrontClip = (int)(pCamera.frontClip * 65536.0f);
      _iBackClip = (int)(pCamera.backClip * 65536.0f);
    }
    
    //
    //    Loop through all groups and their objects
    //
    Object[] buffer;
    Object[] objectBuffer;
    int bufferOffset, size, index;
    Object3D pObject;
    
    ArrayList groupList;
    groupList = scene.groups;
    buffer = groupList.buffer;
    bufferOffset = groupList.bufferOffset;
    size = groupList.size;
    for (index = 0; index < size; index++) {
      Group3D pGroup = (Group3D)buffer[bufferOffset++];      
      // Hidden groups skip texture animation as well as drawing.
      if (!pGroup.visible) continue;

      if (pGroup.userDefined == pGroup) {
        pGroup.updateAnimatedTextures(secondsElapsed, cycleParity); // update the time-dependant texture
      }
      
      // Group-to-camera matrix, computed once per group and reused by every object whose
      // userDefined is null.
      pGroup._grpMat_camera.mul(matCamera, pGroup.matrix);

      // If the group is billboarded, simply make the rotation part identity
      if (pGroup.billboard != 0) {
        pGroup._grpMat_camera.clearRotation();
      }
      
      
      
      ArrayList objectList;
      objectList = pGroup.objects;
      objectBuffer = objectList.buffer;
      int objectOffset = objectList.bufferOffset;
      int objectCount = objectList.size;
      for (int objectIndex = 0; objectIndex < objectCount; objectIndex++) {
        pObject = (Object3D)objectBuffer[objectOffset++];
        if (pObject.visible) { // draw if visible flag is set
          renderObject(pObject);
        }
      }
    }
    
    rasterizer.blitToScene();
  }
  
  
  @Override
  public void renderObject(Object3D pObject) {
    Material3D pMaterial = pObject.material;
    
    // only opaque objects update the z-buffer
    boolean bOpaque = ((pMaterial.transparency == 0) && ((pMaterial.opamap == null) || (pMaterial.alphaTest)));
    
    rasterizer.updateZBuffer = bOpaque;
    rasterizer.needZBuffer = true;

    
    Matrix4f matTransform;
    if (pObject.userDefined == null) {
      // optimization: we can just reuse the parent's matrix if no transformation is necessary
      matTransform = pObject.parent._grpMat_camera;
    }
    else {
      tempMatrix.mul(pObject.parent._grpMat_camera, pObject.matrix);
      matTransform = tempMatrix;
    }
    
    
    // A vertex coordinate shifted right by 9 and multiplied by a term scaled 8192 gives 16 times
    // the value; projectVertex shifts that right by 4. The result stays in the vertex's own scale,
    // which matches the 16.16 translation here.
    fixedM00 = (int) (matTransform.m00 * 8192.0f);
    fixedM01 = (int) (matTransform.m01 * 8192.0f);
    fixedM02 = (int) (matTransform.m02 * 8192.0f);
    fixedM03 = (int) (matTransform.m03 * 65536.0f);
    fixedM10 = (int) (matTransform.m10 * 8192.0f);
    fixedM11 = (int) (matTransform.m11 * 8192.0f);
    fixedM12 = (int) (matTransform.m12 * 8192.0f);
    fixedM13 = (int) (matTransform.m13 * 65536.0f);
    fixedM20 = (int) (matTransform.m20 * 8192.0f);
    fixedM21 = (int) (matTransform.m21 * 8192.0f);
    fixedM22 = (int) (matTransform.m22 * 8192.0f);
    fixedM23 = (int) (matTransform.m23 * 65536.0f);
    
    
    // The rasterizer material is set only on change, so consecutive objects that share a material
    // avoid the call.
    if (_curMaterial != pMaterial) {
      _curMaterial = pMaterial;
      rasterizer.setMaterial(pMaterial);
    }

    
    ArrayList arrVertices = pObject.vertices;
    Object[] buffer = arrVertices.buffer;
    int size = arrVertices.size;
    int bufferOffset;
    int index;
    
    if (pObject._vertexIndices == null) {
      bufferOffset = arrVertices.bufferOffset;
      for (index = 0; index < size; index++) // loop through all vertices in this object
      {
        Vertex3D pVertex = (Vertex3D)buffer[bufferOffset++];
        projectVertex(pVertex);
      }
    }
    else {
      // an index with the low bit set copies the projection of the preceding vertex
      short[] vertexIndices = pObject._vertexIndices;
      int crackMask;
      for (index = 0; index < size; index++) {
        int vertexIndex = vertexIndices[index];
        crackMask = vertexIndex & 1;
        // The remaining bits hold the vertex position, e.g. entry 7 means vertex 3, copied from
        // the previously listed vertex.
        vertexIndex = vertexIndex >> 1;
        Vertex3D pVertex = (Vertex3D)buffer[arrVertices.bufferOffset + vertexIndex];
        if (crackMask == 0) projectVertex(pVertex);
        else {
          Vertex3D pPrecursor = (Vertex3D)buffer[arrVertices.bufferOffset + (vertexIndices[index - 1] >> 1)];
          pVertex.cmx = pPrecursor.cmx;
          pVertex.cmy = pPrecursor.cmy;
          pVertex.cmz = pPrecursor.cmz;
          pVertex.scrx = pPrecursor.scrx;
          pVertex.scry = pPrecursor.scry;
          pVertex.scrz = pPrecursor.scrz;
          pVertex._clipcode = pPrecursor._clipcode;
        }
      }
    }
    
    tessellationListener = pObject.pTriangleTessellationListener;
    
    ArrayList triangleList = pObject.triangles;
    Object[] triangleBuffer = triangleList.buffer;
    size = triangleList.size;
    int bufferOffsetVertices = arrVertices.bufferOffset;
    
    
    int triIndex0 = pObject.triangleIndex0;
    int triIndex1 = pObject.triangleIndex1;
    
    int index0, loopCount;
    
    // A negative bound on either end draws every triangle. Otherwise the range runs from triIndex0
    // up to but excluding triIndex1 and may wrap. For example, size 10, index0 7 and index1 3 give
    // loopCount 13, drawing triangles 7, 8, 9, 0, 1, 2.
    if ((triIndex0 < 0) || (triIndex1 < 0)) {
      index0 = 0;
      loopCount = size;
    }
    else {
      index0 = triIndex0;
      loopCount = triIndex1 < triIndex0 ? triIndex1 + size : triIndex1;           
    }
    
    
    
    int triangleOffset = triangleList.bufferOffset + index0;
    for (index = index0; index < loopCount; index++) { // loop through the triangles of this object
      // Wraps the buffer offset back to the start when the range passes the end of the list.
      if (triangleOffset == triangleList.bufferOffset + size) triangleOffset = triangleList.bufferOffset;        
      Triangle pTriangle = (Triangle)triangleBuffer[triangleOffset++];


      ArrayList verticesList = pObject.vertices;
      Object[] vertexBuffer = verticesList.buffer;
      int vBufferOffset = verticesList.bufferOffset;

      
      Vertex3D pVertex1 = (Vertex3D)vertexBuffer[pTriangle.v1 + vBufferOffset];
      Vertex3D pVertex2 = (Vertex3D)vertexBuffer[pTriangle.v2 + vBufferOffset];
      Vertex3D pVertex3 = (Vertex3D)vertexBuffer[pTriangle.v3 + vBufferOffset];

      int mask1 = pVertex1._clipcode;
      int mask2 = pVertex2._clipcode;
      int mask3 = pVertex3._clipcode;

      // *Trivial reject: all three vertices outside the same clip plane
      if ((mask1 & mask2 & mask3) != 0) continue;

      // Backface culling
      if (pObject.material.doubleSide == false) {
        // transform the faces normal
        int nx = pTriangle.nx >> 5;
        int ny = pTriangle.ny >> 5;
        int nz = pTriangle.nz >> 5;
        int cameraNx = (fixedM00 * nx + fixedM01 * ny + fixedM02 * nz) >> 16;
        int cameraNy = (fixedM10 * nx + fixedM11 * ny + fixedM12 * nz) >> 16;
        int cameraNz = (fixedM20 * nx + fixedM21 * ny + fixedM22 * nz) >> 16;
        nx = cameraNx;
        ny = cameraNy;
        nz = cameraNz;

        // *Make sure the vector to the view is in the opposite direction as the plane of the face.
        int dot = ((nx * (pVertex1.cmx >> 5)) + (ny * (pVertex1.cmy >> 5)) + (nz * (pVertex1.cmz >> 5)));

        // Only triangles with a positive dot product between the camera normal and the first
        // vertex's camera position are drawn.
        if (!(dot > 0)) {
          continue;
        }
      }
      
      // build clip mask: one bit per vertex closer than the front clip plane
      int clipmask = ((mask1 & MASK_Z_LESSTHAN_FRONTCLIP) >> 4) | ((mask2 & MASK_Z_LESSTHAN_FRONTCLIP) >> 3) |
      ((mask3 & MASK_Z_LESSTHAN_FRONTCLIP) >> 2);


      if (clipmask == 0) {     // *Faces that have no partially projected parts
        rasterizer.vertexA = (Vertex3D)buffer[pTriangle.v1 + bufferOffsetVertices];
        rasterizer.vertexB = (Vertex3D)buffer[pTriangle.v2 + bufferOffsetVertices];
        rasterizer.vertexC = (Vertex3D)buffer[pTriangle.v3 + bufferOffsetVertices];
        
        // if this triangle should be tesselated, call the 4-subtriangle drawer which calls itself recursively,
        // then check for optimum level of detail with each triangle      
        if (tessellationListener != null) {
          // The level starts at 0 for each source triangle, and the listener receives both the
          // source triangle and the current corners to decide on subdivision.
          tessellationListener.tessellationLevel = 0;
          tessellationListener.triangleToBeDivided = pTriangle;
          tessellationListener.triV1 = rasterizer.vertexA;
          tessellationListener.triV2 = rasterizer.vertexB;
          tessellationListener.triV3 = rasterizer.vertexC;
          tessellate();
        }
        else rasterizer.drawTriangle();
      }
      else { // triangle spans the front clipping plane
        
        Vertex3D tri1V1 = null, tri1V2 = null, tri1V3 = null;
        Vertex3D tri2V1 = null, tri2V2 = null, tri2V3 = null;
        boolean clip1 = false;
        boolean clip2 = false;
        
        Vertex3D vertexA = (Vertex3D)buffer[pTriangle.v1 + bufferOffsetVertices];
        Vertex3D vertexB = (Vertex3D)buffer[pTriangle.v2 + bufferOffsetVertices];
        Vertex3D vertexC = (Vertex3D)buffer[pTriangle.v3 + bufferOffsetVertices];

        
        // With one vertex in front of the plane, the remaining quad is split into two triangles
        // that share clipVertex1. With two in front, one smaller triangle remains. Each new vertex
        // lies on an edge from a kept vertex to a clipped one.
        switch (clipmask) {
          case 0x01:  // vertex 1 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexB, vertexA, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexC, vertexA, this.clipVertex2);
            tri1V1 = this.clipVertex1; tri1V2 = vertexB; tri1V3 = vertexC;
            tri2V1 = this.clipVertex2; tri2V2 = this.clipVertex1; tri2V3 = vertexC;
            break;
          case 0x02:  // vertex 2 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexC, vertexB, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexA, vertexB, this.clipVertex2);
            tri1V1 = this.clipVertex1; tri1V2 = vertexC; tri1V3 = vertexA;
            tri2V1 = this.clipVertex2; tri2V2 = this.clipVertex1; tri2V3 = vertexA;
            break;
          case 0x03:  // vertices 1 and 2 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexC, vertexB, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexC, vertexA, this.clipVertex2);
            tri1V1 = vertexC; tri1V2 = this.clipVertex2; tri1V3 = this.clipVertex1;
            break;
          case 0x04:  // vertex 3 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexA, vertexC, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexB, vertexC, this.clipVertex2);
            tri1V1 = this.clipVertex1; tri1V2 = vertexA; tri1V3 = vertexB;
            tri2V1 = this.clipVertex2; tri2V2 = this.clipVertex1; tri2V3 = vertexB;
            break;
          case 0x05:  // vertices 1 and 3 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexB, vertexA, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexB, vertexC, this.clipVertex2);
            tri1V1 = vertexB; tri1V2 = this.clipVertex2; tri1V3 = this.clipVertex1;
            break;
          case 0x06:  // vertices 2 and 3 closer than the front clip plane
            clip1 = clipEdgeToFrontPlane(vertexA, vertexC, this.clipVertex1);
            clip2 = clipEdgeToFrontPlane(vertexA, vertexB, this.clipVertex2);
            tri1V1 = vertexA; tri1V2 = this.clipVertex2; tri1V3 = this.clipVertex1;
            break;
        }
        
        
        // Both edges must interpolate successfully; if either z difference is too small, the whole
        // triangle is skipped.
        if (clip1 && clip2 && (tri1V1 != null || tri2V1 != null)) {
          // Project the two vertices.
          projectVertex(this.clipVertex1);
          projectVertex(this.clipVertex2);
          
          // Send any triangles created to be drawn within the screen.
          if (tri1V1 != null) {
            rasterizer.vertexA = tri1V1;
            rasterizer.vertexB = tri1V2;
            rasterizer.vertexC = tri1V3;
            if (tessellationListener != null) {
              tessellationListener.tessellationLevel = 0;
              tessellationListener.triangleToBeDivided = pTriangle;
              tessellationListener.triV1 = rasterizer.vertexA;
              tessellationListener.triV2 = rasterizer.vertexB;
              tessellationListener.triV3 = rasterizer.vertexC;
              tessellate();
            }
            else rasterizer.drawTriangle();
          }
          
          if (tri2V1 != null) {
            rasterizer.vertexA = tri2V1;
            rasterizer.vertexB = tri2V2;
            rasterizer.vertexC = tri2V3;
            if (tessellationListener != null) {
              tessellationListener.tessellationLevel = 0;
              tessellationListener.triangleToBeDivided = pTriangle;
              tessellationListener.triV1 = rasterizer.vertexA;
              tessellationListener.triV2 = rasterizer.vertexB;
              tessellationListener.triV3 = rasterizer.vertexC;
              tessellate();
            }
            else rasterizer.drawTriangle();
          }
        }
      }
    }
  }
  
  
  
  
  @Override
  public int[] getZBuffer() {
    return zBuffer;
  }
  
  
  @Override
  public int getZBufferPixel(int x, int y) {
    // Returns -1 outside the scene; otherwise the stored value shifted right by 16, keeping its
    // upper 16 bits.
    if (x < 0 || x >= scene.width || y < 0 || y >= scene.height) return -1;
    else return zBuffer[y * scene.width + x] >> 16;
  }
  
  
  @Override
  public String getInfo() {
    return "OmniGraphics 4.0, Example Studio Ltd.";
  }
  
  
  
  /**
   * Holds -1 until the first render, which marks that the camera values are not yet cached.
   */
  private int zoomFactor = -1;
  /**
   * Scratch result for objects with their own matrix; it is overwritten by the next such object.
   */
  private Matrix4f tempMatrix = new Matrix4f();
  /**
   * Set from the scene's container in the constructor.
   */
  public Canvas pCanvas;
  
  
  
  
  // z-buffer, one entry per scene pixel
  int[] zBuffer;
  
  
  
  
  private final Vector3f tempInc1 = new Vector3f();
  private final Vector3f tempInc2 = new Vector3f();
  
  
  
  /**
   * Receives the material, the current triangle through vertexA/B/C, and the frame reset and blit
   * calls.
   */
  public Rasterizer3DOmniG rasterizer;
  
  
  
  
  @Override
  public void destruct() {
    super.destruct();
    rasterizer.destruct();
  }
  
  
  
  
  private void tessellate() {
    
    // The listener sees the current corners through triV1..triV3 and the current
    // tessellationLevel. The level is raised for the children and lowered afterwards, so siblings
    // see the same depth.
    if (tessellationListener.shouldTriangleBeDivided()) {
      int tssLevel = tessellationListener.tessellationLevel;
      tessellationListener.tessellationLevel++;
      
      Vertex3D tV1 = rasterizer.vertexA;
      Vertex3D tV2 = rasterizer.vertexB;
      Vertex3D tV3 = rasterizer.vertexC;
      // Midpoints for this level live in slot tssLevel; deeper calls use higher slots, so these
      // stay valid while the four children are drawn.
      Vertex3D tSV1 = subdivVerticesA[tssLevel];
      Vertex3D tSV2 = subdivVerticesB[tssLevel];
      Vertex3D tSV3 = subdivVerticesC[tssLevel];
      
      
      // find the three new vertices on the midpoints of the mother triangle's edges
      setMidpoint(tV1, tV2, tSV1);
      projectVertex(tSV1);
      setMidpoint(tV2, tV3, tSV2);
      projectVertex(tSV2);
      setMidpoint(tV3, tV1, tSV3);
      projectVertex(tSV3);
      
      
      // call the drawer for the four subtriangles
      Vertex3D tTempA, tTempC;
      // First child: corner A with the midpoints of AB and CA; the original B and C are saved and
      // restored afterwards.
      tTempA = rasterizer.vertexB;
      tTempC = rasterizer.vertexC;
      rasterizer.vertexB = tSV1;
      rasterizer.vertexC = tSV3;
      tessellationListener.triV1 = rasterizer.vertexA;
      tessellationListener.triV2 = rasterizer.vertexB;
      tessellationListener.triV3 = rasterizer.vertexC;
      tessellate();
      
      // Second child: midpoint of AB, corner B and midpoint of BC.
      rasterizer.vertexB = tTempA;
      rasterizer.vertexC = tTempC;
      tTempA = rasterizer.vertexA;
      tTempC = rasterizer.vertexC;
      rasterizer.vertexA = tSV1;
      rasterizer.vertexC = tSV2;
      tessellationListener.triV1 = rasterizer.vertexA;
      tessellationListener.triV2 = rasterizer.vertexB;
      tessellationListener.triV3 = rasterizer.vertexC;
      tessellate();
      
      // Third child: midpoint of CA, midpoint of BC and corner C.
      rasterizer.vertexA = tTempA;
      rasterizer.vertexC = tTempC;
      tTempA = rasterizer.vertexA;
      tTempC = rasterizer.vertexB;
      rasterizer.vertexA = tSV3;
      rasterizer.vertexB = tSV2;
      tessellationListener.triV1 = rasterizer.vertexA;
      tessellationListener.triV2 = rasterizer.vertexB;
      tessellationListener.triV3 = rasterizer.vertexC;
      tessellate();
      
      rasterizer.vertexA = tTempA;
      rasterizer.vertexB = tTempC;
      // Fourth, central child made of the three midpoints.
      rasterizer.vertexA = tSV1;
      rasterizer.vertexB = tSV2;
      rasterizer.vertexC = tSV3;
      tessellationListener.triV1 = rasterizer.vertexA;
      tessellationListener.triV2 = rasterizer.vertexB;
      tessellationListener.triV3 = rasterizer.vertexC;
      tessellate();
      
      tessellationListener.tessellationLevel--;
    }
    else {
      rasterizer.drawTriangle();
    }
  }
  
  
  
  private Vertex3D[] subdivVerticesA; 
  private Vertex3D[] subdivVerticesB;
  private Vertex3D[] subdivVerticesC;
  
  
  
  /**
   * Camera coordinates keep the vertex's fixed-point scale. The screen position divides by depth:
   * cmx 65536, cmz 131072 and zoom 200 give 2048 * 200 / 4096 = 100 pixels right of center.
   */
  private void projectVertex(Vertex3D pVertex) {
    // vertices created by clipping or subdivision already have camera space coordinates
    boolean transformedAlready = (pVertex._clipcode == MASK_PARTIALLY_PROJECTED);
    
    if (!transformedAlready) {
    
      int ix = pVertex.x >> 9;
      int iy = pVertex.y >> 9;
      int iz = pVertex.z >> 9;
      
  
      // transform vector
      pVertex.cmx = ((fixedM00*ix + fixedM01*iy + fixedM02*iz) >> 4) + fixedM03;
      pVertex.cmy = ((fixedM10*ix + fixedM11*iy + fixedM12*iz) >> 4) + fixedM13;
      pVertex.cmz = ((fixedM20*ix + fixedM21*iy + fixedM22*iz) >> 4) + fixedM23;
  
      // just-in-time z clip test.
      if (pVertex.cmz < _iFrontClip) {
        pVertex._clipcode = MASK_Z_LESSTHAN_FRONTCLIP;
        return;
      }
    }
    
    int cmzz = (pVertex.cmz >> 5);
    pVertex.scrx = screenCenterX + ((pVertex.cmx >> 5) * zoomFactor / cmzz);
    pVertex.scry = screenCenterY - ((pVertex.cmy >> 5) * zoomFactor / cmzz);
    // Keeps the integer part of the 16.16 depth, since cmz >> 5 >> 11 equals cmz >> 16.
    pVertex.scrz = (cmzz >> 11);
    
    // clamp screen x/y values to [-4096, 4095]
    if (pVertex.scrx > 4095) pVertex.scrx = 4095;
    else if (pVertex.scrx < -4096) pVertex.scrx = -4096;
    if (pVertex.scry > 4095) pVertex.scry = 4095;
    else if (pVertex.scry < -4096) pVertex.scry = -4096;

    
    // *build the clip code
    pVertex._clipcode = 0;
    if (pVertex.scrx < 0) pVertex._clipcode |= MASK_X_LESSTHAN_0;
    else if (pVertex.scrx > screenWidth) pVertex._clipcode |= MASK_X_GREATERTHAN_WIDTH;
    if (pVertex.scry < 0) pVertex._clipcode |= MASK_Y_LESSTHAN_0;
    else if (pVertex.scry > screenHeight) pVertex._clipcode |= MASK_Y_GREATERTHAN_HEIGHT;      
    if (pVertex.cmz < _iFrontClip) pVertex._clipcode |= MASK_Z_LESSTHAN_FRONTCLIP;
    else if (pVertex.cmz > _iBackClip) pVertex._clipcode |= MASK_Z_GREATERTHAN_BACKCLIP;
  }
  
  
  
  
  /**
   * Computes the midpoint of a triangle's edge with linearly interpolated camera space position and UV coordinates
   */
  private static void setMidpoint(Vertex3D from1, Vertex3D from2, Vertex3D to) {
    // Arithmetic shifts round halves toward negative infinity, e.g. u values 3 and 4 give 3.
    to.u = (from1.u + from2.u) >> 1;
    to.v = (from1.v + from2.v) >> 1;
    to.cmx = (from1.cmx + from2.cmx) >> 1;
    to.cmy = (from1.cmy + from2.cmy) >> 1;
    to.cmz = (from1.cmz + from2.cmz) >> 1;
    to._clipcode = MASK_PARTIALLY_PROJECTED;
  }
  
  
  
  
  private boolean clipEdgeToFrontPlane(Vertex3D pFarVertex, Vertex3D pNearVertex, Vertex3D pClippedVertex) {
    // The clipped vertex lies at the front plane along the edge from the far vertex toward the
    // near one.
    int tVertDiff = pNearVertex.cmz - pFarVertex.cmz;
    boolean bEdgeClipped = true;

    // Edges whose z values differ by less than 4096, which is 1/16 in 16.16 units, are not split
    // and report failure.
    if (Math.abs(tVertDiff) >= 4096 && tVertDiff != 0) {
      // interpolation factor along the edge, in 1/32 steps
      int tFactor = ((_iFrontClip - pFarVertex.cmz) << 5)
      / tVertDiff;

      pClippedVertex.cmx = (pFarVertex.cmx + (((pNearVertex.cmx - pFarVertex.cmx) * tFactor) >> 5));
      pClippedVertex.cmy = (pFarVertex.cmy + (((pNearVertex.cmy - pFarVertex.cmy) * tFactor) >> 5));
      // z is set exactly to the plane rather than interpolated, so the new vertex does not land in
      // front of the front plane through truncation.
      pClippedVertex.cmz = _iFrontClip;      
      // Interpolate the texture coordinates.
      pClippedVertex.u = (pFarVertex.u + (((pNearVertex.u - pFarVertex.u) * tFactor) >> 5));
      pClippedVertex.v = (pFarVertex.v + (((pNearVertex.v - pFarVertex.v) * tFactor) >> 5));
      pClippedVertex._clipcode = MASK_PARTIALLY_PROJECTED;
    }
    else { // z difference too small to interpolate
      bEdgeClipped = false;
    }
    
    return bEdgeClipped;
  }
  
  
  
  
  
  
  @Override
  public void preloadAllTexturesToGPU(Group3D group) {
    
  }
  
  
  
  
  
  
  
}
