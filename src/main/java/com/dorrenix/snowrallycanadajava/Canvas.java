/*
 * Runs a race scene. init loads the GUI and track templates, perturbs the 11-column track mesh
 * with template fluctuation, derives road control points and directions from its center column,
 * builds roadside bands, decor and a checkpoint, places vehicle and camera, and sets initialized
 * last; most callbacks skip their work before that. Per frame, postRender feeds input to the
 * vehicle and detects the finish, preRender moves the camera, picks the visible window of road
 * segments, limits drawn triangles to it and moves decor into it, and doIdleTask refreshes timer,
 * progress, navigator and countdown. Scratch vectors and matrices are shared and hold nothing
 * between calls.
 */
package com.dorrenix.snowrallycanadajava;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Camera;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.util.Chip3D;
import com.dorrenix.minifc.gameengine.j3d.util.MeshAnalyzer;
import com.dorrenix.minifc.gameengine.j3d.util.Vehicle;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Quat4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.VirtualDevice;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.miniawt.timing.Ticker;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.ArrayListInt;
import com.dorrenix.minifc.ministl.ArrayListShort;
import com.dorrenix.minifc.ministl.Attributes;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.snowrallycommon.GenericApp;
import com.dorrenix.snowrallycommon.GenericCanvas;
import com.dorrenix.snowrallycommon.GenericVehicle;
import com.dorrenix.snowrallycommon.MiscUtil;

import java.util.Enumeration;

/**
 * Also serves as the camera's fixed-mode listener through setOriginalPos and
 * shouldUpdateOriginalPos, registered only by camera view 6, and as its own mouse listener.
 */
public class Canvas extends GenericCanvas implements Camera.OriginalPosForFixedModeListener, Window.MouseListener {

	/**
	 * Scratch objects reused by many methods; each caller overwrites them before use, so nothing
	 * may rely on their contents after another method runs.
	 */
	private Matrix4f roadMatrix = new Matrix4f(), rotationMatrix = new Matrix4f();
	private Vector3f scratchPos = new Vector3f(), scratchDir = new Vector3f();
	private Quat4f   rotationQuat = new Quat4f();

	/**
	 * Indexed by turnDirection + 2; slot 2, the straight road, stays null so the navigator shows
	 * no arrow.
	 */
	private Texture[] arrowTextures = new Texture[5];
	public Sound     sndBrake;
	public Sound	 sndBang;
	public Sound	 sndScreech;
	
	public int totalLaps, checkpointNo[] = new int[TOTAL_CHECKPOINTS];
	
	public static final int ROAD_SECTION    = 2;
	public static final int TERRAIN_SECTION = 4;
	public static final int TOTAL_CHECKPOINTS = 5;
	public static final int TRACK_SECTION = 10;
	/**
	 * Vertices across one track cross-section; column 5 (TRACK_SECTION_POINTS >> 1) is the road
	 * center that becomes the control point.
	 */
	public static final int TRACK_SECTION_POINTS = 11;
	/**
	 * Two triangles per gap between the 11 columns: (11 - 1) << 1 = 20 triangles per segment, used
	 * to turn a segment number into a triangle index.
	 */
	public static final int TRACK_SECTION_TRIS = (TRACK_SECTION_POINTS - 1) << 1;
	
	/**
	 * Control points are the center vertices in world units; ppRoadDirection[i] is the normalized
	 * vector from point i + 1 back to point i, so it points against the track's driving order.
	 */
	public Vector3f ppRoadCtrlPoint[], ppRoadDirection[];
	
	private Sprite progressBar, progressGauge, navigator, navigatorText, speedometer, fpsDisplay;
	private Group3D trackGroup, checkpointGroup;
	/**
	 * The unwrapped indices may run past roadCtrlPointNumber or below zero, while visibleSegNo0
	 * and visibleSegNo1 are wrapped into the array range; roadCtrlPointNumber is the number of
	 * cross-sections in the track mesh.
	 */
	public int trackLeftBorder, trackRightBorder, unwrappedVisibleSegNo0, visibleSegNo0, unwrappedVisibleSegNo1, visibleSegNo1, visibleSegmentNum, roadCtrlPointNumber;
	// Turn direction of the road ahead, from -2 to 2 (0 : straight)
	private int turnDirection, startSegmentNoUnwrapped, lastSegmentNoUnwrapped;
	/**
	 * The two TrisPerSegment fields hold the side count (0, 1 or 2) returned by buildRoadSideBand;
	 * preRender doubles them because each side adds two triangles per segment.
	 */
	private int cameraMode, prevUnwrappedSegStart, prevUnwrappedSegEnd, woodsBandTrisPerSegment, guardRailTrisPerSegment;
	private int progressBarMaxWidth, billboardCount;
	/**
	 * decorNeedsReset is set true in init so the first decor update spreads all decor instead of
	 * moving ranges.
	 */
	private boolean lastDirectionForward, decorNeedsReset;
	/**
	 * Last squared camera-to-target distance seen by shouldUpdateOriginalPos; setOriginalPos
	 * resets it to a huge value.
	 */
	private float lastCameraDistSq;
	private Object3D trackObject, woodsBandObject, guardRailObject;
	
	/**
	 * Holds every placed decor instance; the shuffle and spreading code treat the first
	 * billboardCount slots as billboards.
	 */
	private ArrayList decorList;
	
	// Global(frequently used) temp variables:
	private static float   smoothedFrameTime = 0.0f;
	private static int[]   sortedSegmentEnds = new int[4];

	/**
	 * True when the wrapped visible window runs past the last segment back to segment 0, so
	 * visibleSegNo0 is greater than visibleSegNo1.
	 */
	public boolean visibleSegCrossStartPoint;

	/**
	 * Both listeners are attached in init only when the render pipeline type is 0 or less.
	 */
	private TrackTessellationListener trackTessListener = new TrackTessellationListener();
	private BandTessellationListener bandTessListener = new BandTessellationListener();
	
	public Canvas(GenericApp pApp) {
		super(pApp);
		// Registers this canvas to receive the events handled in handleMouseEvent.
		pMouseListener = this;
	}
	// Builds a band (woods or guard rail) along the road sides and returns the number of sides built.
	private int buildRoadSideBand(String path, String bandName) {
		// With no template entry nothing is built and the band field keeps its prior value; init
		// nulls it first, so a missing band stays null and later null checks skip it.
		if (getTemplate().getProperty(bandName) == null)
			return 0;
		// A band name containing "woodsband" is textured from the track folder under its own name;
		// any other name uses the common guard rail texture.
		boolean isWoodsBand = bandName.indexOf("woodsband") != -1;
		Object3D bandObject = new Object3D();
		if (isWoodsBand)
			woodsBandObject = bandObject;
		else
			guardRailObject = bandObject;
		Material3D bandMaterial = new Material3D();
		bandMaterial.detailLevel = 1;
		bandMaterial.doubleSide = true;
		if (isWoodsBand)
			bandMaterial.texture = bandMaterial.opamap = imageWarehouse.getTexture(path, bandName + ".gif", true);
		else
			bandMaterial.texture = bandMaterial.opamap = imageWarehouse.getTexture("/scenes/common/", "guardrail.gif", true);
		bandMaterial.tryToUseAlphaTest();
		trackGroup.addMaterial(bandName, bandMaterial);
		bandObject.material = bandMaterial;

		Properties template = getTemplate();
		StrBuf sideType = template.getPropertyAttribute(bandName, "sideType");
		float  bandHeight = template.getPropertyAttributeFloat(bandName, "height", 1.0f);
		int    offset = template.getPropertyAttributeInt(bandName, "offset", 0);
		int    sides[] = { offset, offset };
		// Side offset override
		sides[0] = template.getPropertyAttributeInt(bandName, "offsetRight", sides[0]);
		sides[1] = template.getPropertyAttributeInt(bandName, "offsetLeft",  sides[1]);
		boolean toBuildSides[] = {true, true};
		// Side type override
		int sideCount;
		// A one-sided band pushes the unused border to plus or minus 10000 so it never tightens
		// the track border on that side.
		int borderL = -sides[1], borderR = sides[0];
		if (sideType.equals("LEFT")) {
			toBuildSides[0] = false;
			sideCount = 1;
			borderR = 10000;
		} else if (sideType.equals("RIGHT")) {
			toBuildSides[1] = false;
			borderL = -10000;
			sideCount = 1;
		} else {
			sideCount = 2;
		}
		// The track borders shrink to the band's inner offsets; for example default left -5 with
		// offsetLeft 3 gives borderL -3, so trackLeftBorder becomes -3.
		if (borderL > trackLeftBorder) trackLeftBorder = borderL;
		if (borderR < trackRightBorder) trackRightBorder = borderR;

		short color;
		// Track vertex positions are 16.16 fixed point, three ints per vertex, stored section
		// after section.
		int ci, cip, pp[] = trackObject.pos.buffer, vCnt = 0;
		int po = trackObject.pos.bufferOffset;
		// Runs one step past the last control point and reuses section 0 there, so the band closes
		// the track loop.
		for (int ctrPt = 0; ctrPt <= roadCtrlPointNumber; ctrPt ++) {
			if (ctrPt != roadCtrlPointNumber)
				ci = ctrPt;
			else
				ci = 0;
			// Alternates 0 and 255 on successive control points, like the track's u coordinate set
			// in init; bottom vertices get 255 and top vertices 0 as the last value.
			color = (short)((ctrPt & 1) * 255);
			for (int side = 0 ; side < 2; side ++) {
				if (!toBuildSides[side])
					continue;
				// Side 0 reads column 5 - sides[0] and side 1 column 5 + sides[1]; for example ci
				// 3, side 0, offset 4 gives (33 + 5 - 4) * 3 = 102.
				cip = (TRACK_SECTION_POINTS * ci + (TRACK_SECTION_POINTS >> 1) + (((side << 1) - 1) * sides[side])) * 3;
				scratchPos.set(pp[po+cip] * 1.5258789e-05f, pp[po+cip+1] * 1.5258789e-05f, pp[po+cip+2] * 1.5258789e-05f); // 16.16 to world units
				// The negative factor moves the point away from the control point by 0.15 / offset
				// of its distance, e.g. 3.75 percent further out for offset 4.
				scratchPos.interpolate(ppRoadCtrlPoint[ci], -0.15f / sides[side]);
				// Raised 10 units above the vertex before the getTopPoint query on the analysed
				// track mesh.
				scratchPos.y += 10;
				analyzer.getTopPoint(scratchPos, scratchDir, true);
				bandObject.addVertex(scratchPos.x, scratchPos.y, scratchPos.z, color, (short)255);
				bandObject.addVertex(scratchPos.x, scratchPos.y + bandHeight, scratchPos.z, color, (short)0);
				// Add triangles when needed.
				vCnt += 2;
				// With two sides each control point adds four vertices (side 0 bottom and top,
				// then side 1), so the same side one point back is at vCnt - 6 and vCnt - 5; with
				// one side the stride is 2. Each side thus adds two triangles per segment in
				// segment order, which the triangle ranges in preRender rely on.
				if (ctrPt != 0) {
					if (sideCount == 2) {
						bandObject.addTriangle(vCnt - 1, vCnt - 2, vCnt - 5);
						bandObject.addTriangle(vCnt - 2, vCnt - 6, vCnt - 5);
					} else {
						bandObject.addTriangle(vCnt - 1, vCnt - 2, vCnt - 3);
						bandObject.addTriangle(vCnt - 2, vCnt - 4, vCnt - 3);
					}
				}
			}
		}
		trackGroup.addObject(bandName, bandObject);
		sideType.destruct();

		return sideCount;
	}
	
	private void updateBufferedScenes() {
		// Rounds to one decimal, e.g. 29.96 gives (int)(300.1) = 300, shown as 30.0; substring
		// keeps the first 8 characters of the text.
		if (fpsDisplay.visible) {
			Ticker ticker = getTicker();
			strFps.set("FPS:");
			strFps.append((int)(ticker.getFpsFloat() * 10.0f + 0.5f) * 0.1f);
			
			fpsDisplay.setText(strFps.substring(0, 8));
		}
		// Copy the 2D image data in the buffer of the SceneSprite to the device screen
		pSceneGUI.updateBuffer(true);
	}
	// Sets up the camera view selected by the given index.
	private void setCameraView(int viewIndex) {
		Vehicle kt = pMyVehicle.ktModel;
		Matrix4f modelMatrix = pMyVehicle.pGrp.matrix;
		float dist = 10.0f;
		Vector3f rDir = new Vector3f(), lookAtPos = new Vector3f();
		// On a non-zero screen orientation the look-at target is raised 2 units.
		if (VirtualDevice.screenOrientation != 0) lookAtPos.set(0, 2, 0);
		else lookAtPos.set(0, 0, 0);
		switch (viewIndex) {
			// Intro view: the camera starts at (0, 15, 100) in the vehicle's frame and then tracks
			// it.
			case -1:
				scratchPos.set(0, 15, 100);
				kt.matrix.transform(scratchPos);
				camera.setPos(scratchPos);
				camera.setMode(Camera.TRACK_MODE, modelMatrix, 15, 90, new Vector3f(0,0.3f,-1), lookAtPos);
				break;
			// Chase view used once the countdown ends.
			case 0:
				dist = 5;
				float pitch = 85;
				rDir.set(0, 0.4f, -1);
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, pitch, rDir, lookAtPos);
				break;
			// Views 1 to 5 track from fixed directions at 20 degrees without a look-at offset.
			case 1:
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, 20, new Vector3f( 0,    0.1f,  0.9f));
				break;
			case 2:
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, 20, new Vector3f(-0.5f, 0.1f, -0.7f));
				break;
			case 3:
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, 20, new Vector3f( 0.5f, 0.1f, -0.7f));
				break;
			case 4:
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, 20, new Vector3f(-0.5f, 0.1f,  0.7f));
				break;
			case 5:
				camera.setMode(Camera.TRACK_MODE, modelMatrix, dist, 20, new Vector3f( 0.5f, 0.1f,  0.7f));
				break;
			// Finish view: fixed mode, with this canvas registered so the camera calls
			// setOriginalPos and shouldUpdateOriginalPos.
			case 6:
				dist = 70;
				pitch = 95;
				rDir.set(0, -0.05f, -0.95f);
				camera.pOriginalPosForFixedModeListener = this;
				camera.setMode(Camera.FIXED_MODE, modelMatrix, dist, pitch, rDir);
				break;
		}
	}
	// Moves the decor placed on segments [from, from + number) to [to, to + number).
	private void updateDecorRange(int from, int to, int number) {
		Group3D decor;
		ItemProperty userDefined;
		int decorListSize = decorList.size;
		// Segment numbers wrap with MiscUtil.wrapAround; each decor found on a source segment is
		// re-placed by placeDecorAtSegment, which also draws a new random offset. The cost is
		// number times the decor count.
		for (int i = 0; i < number; i ++) {
			int segNoBegin = MiscUtil.wrapAround(from + i, 0, roadCtrlPointNumber);
			int segNoEnd   = MiscUtil.wrapAround(to + i, 0, roadCtrlPointNumber);
			for (int d = 0; d < decorListSize; d ++) {
				decor = (Group3D)decorList.elementAt(d);
				userDefined = (ItemProperty)decor.userDefined;
				if (userDefined.segmentNo == segNoBegin)
					placeDecorAtSegment(segNoEnd, decor);
			}
		}
	}
	/**
	 * Starts at the track vertex sideOffset columns from the center, shifts it randomly along the
	 * line to the control point, pushes it forwardShift of the way to the next control point,
	 * rests it on the surface and turns it when an aspect angle is set; storing segNo lets
	 * updateDecorRange find the decor later.
	 */
	private void placeDecorAtSegment(int segNo, Group3D decor) {
		ItemProperty userDefined = (ItemProperty)decor.userDefined;
		int vec[], vecPos;
		userDefined.segmentNo = segNo;
		vec = trackObject.pos.buffer;
		vecPos = trackObject.pos.bufferOffset;
		int sideOffset = userDefined.sideOffset;
		int vi = (segNo * TRACK_SECTION_POINTS + (TRACK_SECTION_POINTS >> 1) + sideOffset) * 3;
		scratchPos.set(vec[vecPos + vi] * 1.5258789e-05f, vec[vecPos + vi + 1] * 1.5258789e-05f, vec[vecPos + vi + 2] * 1.5258789e-05f); // 16.16 to world units
		// Place the model along the line extended from the control point to the outer side of the road.
		scratchPos.interpolate(ppRoadCtrlPoint[segNo], MathUtil.random(-userDefined.offsetRandom, userDefined.offsetRandom));
		// Shift the model forward along the center line.
		scratchDir.sub(ppRoadCtrlPoint[(segNo + 1) % roadCtrlPointNumber], ppRoadCtrlPoint[segNo]);
		scratchPos.add(scratchDir, userDefined.forwardShift);
		
		scratchPos.y += 10.0f;
		// Raised 10 units before the getTopPoint query, then lifted by 0.49 of the stored height,
		// which is half the bounding-box height for models and fHeight for chips.
		analyzer.getTopPoint(scratchPos, scratchDir, true);
		scratchPos.y += userDefined.height * 0.49f;
		roadMatrix.set(scratchPos);

		// Rotate the model if needed.
		float aspectAngle = userDefined.aspectAngle;
		// The loader default of -1000 disables rotation; any value above -100 is an angle in
		// degrees.
		if (aspectAngle > -100.0f) {
			float angle = aspectAngle * 3.1415927f / 180.0f;
			// The angle gives a facing vector in the XZ plane, e.g. 90 degrees gives (1, 0, 0);
			// decor with a positive side offset mirrors x, and the quaternion turns that vector
			// onto the flattened road direction.
			scratchPos.set(MathUtil.sin(angle), 0, MathUtil.cos(angle));
			if (sideOffset > 0) scratchPos.x = -scratchPos.x;
			scratchDir.set(ppRoadDirection[segNo]);
			scratchDir.y = 0;
			Quat4f.makeQuatFromVecs(rotationQuat, scratchPos, scratchDir);
			rotationMatrix.set(rotationQuat);
			roadMatrix.mul(rotationMatrix);
		}
		decor.matrix.set(roadMatrix);
	}
	/**
	 * Frees and nulls positions, UVs, vertex normals and triangle normals, skipping any already
	 * null; init calls it for the bands only on the GPU path, after their textures are uploaded.
	 */
	private static void releaseRawData(Object3D object) {
		if (object.pos != null) {
			object.pos.destruct();
			object.pos = null;
		}
		if (object.uv != null) {
			object.uv.destruct();
			object.uv = null;
		}
		if (object.vN != null) {
			object.vN.destruct();
			object.vN = null;
		}
		if (object.triN != null) {
			object.triN.destruct();
			object.triN = null;
		}
	}
	// Loads the decorations listed under the template keys containing "track.decor.".
	private void loadDecorations(String path) {
		// Rebuilt on every call, with billboardCount restarting at 0.
		decorList = new ArrayList(256);
		billboardCount = 0;
		Properties template = getTemplate();
		int number;
		StrBuf modelName, key;
		Group3D tmpGrp, decor;
		Texture texture;
		float radius, height, sizeRandom, aspectAngle;
		ItemProperty userDefined;
		Enumeration e = template.keys();
		boolean useChip;
		while (e.hasMoreElements()) {
			key = (StrBuf)e.nextElement();
			// Only keys containing "track.decor." describe decor; each value is an attribute line.
			if (key.indexOf("track.decor.") == -1)
				continue;
			Attributes configLine = new Attributes(template.getProperty(key));
			modelName = configLine.getAttribute("model");
			// Without a model attribute a textured Chip3D is built, with width and height given in
			// hundredths.
			useChip = (modelName == null);
			sizeRandom = configLine.getAttributeFloat("sizeRandom", 0);
			if (useChip) { // Use a Chip3D when no model assigned
				float width = configLine.getAttributeFloat("width", 1.0f);
				height = configLine.getAttributeFloat("height", 1.0f);
				texture = imageWarehouse.getTexture(path, configLine.getAttribute("texture").toString(), true);
				// Radius is 0.005 plus up to sizeRandom hundredths of random spread, e.g.
				// sizeRandom 0 gives exactly 0.005.
				radius = MathUtil.random(-sizeRandom, sizeRandom) * 0.01f + 0.005f;
				decor = new Chip3D(radius, (int)(width * 100), (int)(height * 100), 2, texture, texture);
				height = ((Chip3D)decor).fHeight;
				((Chip3D)decor).getMaterial().alphaTest = true;
			} else { // Or get the data from a model file.
				// Model decor takes radius plus a random spread of up to sizeRandom, and half its
				// bounding-box height.
				radius = configLine.getAttributeFloat("radius", 1.0f) + MathUtil.random(-sizeRandom, sizeRandom);
				decor = modelWarehouse.getModel(path, modelName.toString(),
						radius, imageWarehouse);
				Vector3f bboxMin = new Vector3f(), bboxMax = new Vector3f();
				decor.getBoundingBox(bboxMin, bboxMax, null, null);
				height = (bboxMax.y - bboxMin.y) * 0.5f;
				// Load additional texture if needed
				StrBuf additionalTexture = configLine.getAttribute("texture");
				// The texture attribute has the form index;file, the part before ';' naming the
				// material index and the part after it the file, e.g. "2;bark.gif" retextures
				// material 2.
				if (additionalTexture != null) {
					int pos = additionalTexture.indexOf(';');
					StrBuf mID = additionalTexture.substring(0, pos);
					StrBuf tPath = additionalTexture.substring(pos + 1);
					Texture aTexture = imageWarehouse.getTexture(path, tPath.toString(), true);
					((Material3D)decor.materials.elementAt(mID.parseInt())).texture = aTexture;
					// Destruct
					mID.destruct();
					tPath.destruct();
				}
			}
			// The detail level option is passed into all materials.
			decor.setDetailLevel(configLine.getAttributeInt("detailLevel", 1));
			decor.billboard = configLine.getAttributeInt("billboard", 0);
			decor.cullingPolicy = 0;
			number = configLine.getAttributeInt("number", 1);
			// Keys containing "tree" get 1.5 times the count, rounded down: 5 becomes 7.
			if (key.indexOf("tree") != -1)
				number = (number * 3) >> 1;
			// -1000 is the no-rotation marker checked in placeDecorAtSegment.
			aspectAngle = configLine.getAttributeFloat("aspectAngle", -1000);
			int offset = configLine.getAttributeInt("offset", 0);
			float offsetRandom = configLine.getAttributeFloat("offsetRandom", 0);
			for (int i = 0; i < number; i ++) {
				// The 3D data is built once on the first instance and, for GPU engines, its
				// textures are uploaded and raw data freed before any clone is taken, so clones
				// come from the prepared object.
				if (i == 0) {
					// Build some necessary extra data structures
					decor.buildExtraDataFor3D(app.graphicsEngineType);
					if (app.graphicsEngineType > 0) {
						preloadAllTexturesToGPU(decor);
						decor.destructRawData();
					}
				}
				// Create new instances from the object loaded for the first time
				if (i == 0)
					tmpGrp = decor;
				else
					tmpGrp = decor.getClone();
				userDefined = new ItemProperty();
				userDefined.aspectAngle = aspectAngle;
				// sideOffset stores the negated offset; billboards are overwritten later with plus
				// or minus 2.
				userDefined.sideOffset = -offset;
				userDefined.offsetRandom = offsetRandom;
				userDefined.height = height;
				tmpGrp.userDefined = userDefined;
				tmpGrp.cullingPolicy = 0;
				pScene3D.addGroup(key.toString(), tmpGrp);
				decorList.addElement(tmpGrp);
				// Billboards are counted by key name only.
				if (key.indexOf("billboard") != -1)
					billboardCount ++;
			}
			configLine.clear();
		}
		// Shuffle the non-billboard decor, leaving banners in place
		int decorListSize = decorList.size;
		int randomCycleCnt = ( decorListSize - billboardCount) << 1, r1, r2;
		Group3D g1, g2;
		for (int loopCnt = 0; loopCnt < randomCycleCnt; loopCnt ++) {
			r1 = MathUtil.random(billboardCount, decorListSize - 1);
			r2 = MathUtil.random(billboardCount, decorListSize - 1);
			if (r1 == r2)
				continue;
			g1 = (Group3D)decorList.elementAt(r1);
			g2 = (Group3D)decorList.elementAt(r2);
			if (g1.name.indexOf("banner") == -1 && g2.name.indexOf("banner") == -1) {
				tmpGrp = (Group3D)decorList.elementAt(r1);
				decorList.setElementAt(r1, decorList.elementAt(r2));
				decorList.setElementAt(r2, tmpGrp);
			}
		}
		// Swap the middle pair of every four billboards
		for (int d = 0; d + 2 < billboardCount; d += 4) {
			tmpGrp = (Group3D)decorList.elementAt(d + 1);
			decorList.setElementAt(d + 1, decorList.elementAt(d + 2));
			decorList.setElementAt(d + 2, tmpGrp);
		}
		for (int d = 0; d < billboardCount; d ++) {
			tmpGrp = (Group3D)decorList.elementAt(d);
			userDefined = (ItemProperty)tmpGrp.userDefined;
			// Sides alternate by index: even slots get 2, odd slots 2 - 4 = -2.
			userDefined.sideOffset = 2 - ((d & 1) << 2); // Toggle side
		}
	}
	// Update decor locations according to the current position of the vehicle.
	private void updateVisibleDecor(boolean directionForward) {
		int newSegNo0, newSegNo1;
		// Forward, the new window runs from one past the visible start to visibleSegmentNum - 1
		// past it; backward it mirrors from the visible end. Example: visibleSegmentNum 10 and
		// visible start 48, forward, give 49 to 57.
		int delta = visibleSegmentNum - 1;
		if (directionForward) {
			newSegNo0 = unwrappedVisibleSegNo0 + 1;
			newSegNo1 = unwrappedVisibleSegNo0 + delta;
		} else {
			newSegNo0 = unwrappedVisibleSegNo1 - delta;
			newSegNo1 = unwrappedVisibleSegNo1 - 1;
		}
		// First call after init: every decor is spread evenly over the window instead of moving
		// ranges.
		if (decorNeedsReset) {
			// Spread billboards and other decor evenly over the visible range
			float step = 1.0f * (newSegNo1 - newSegNo0);
			int decorListSize = decorList.size;
			int groupSize = billboardCount;
			int groupIndex = 0;
			for (int d = 0; d < decorListSize; d ++) {
				if (d == billboardCount) {
					groupSize = decorListSize - billboardCount;
					groupIndex = 0;
				}
				Group3D decor = (Group3D)decorList.elementAt(d);
				ItemProperty userDefined = (ItemProperty)decor.userDefined;
				// Billboards and other decor form two groups, each spread by its own size: r =
				// step * index / groupSize, whose integer part picks the segment and fraction
				// becomes forwardShift. Example: step 8, group of 3 gives r 0, 2.67 and 5.33, i.e.
				// segment +2 with shift 0.67.
				float r = step * groupIndex / groupSize;
				groupIndex ++;
				// Banners always get a forward shift of 1.
				if (decor.name.indexOf("banner") != -1)
					userDefined.forwardShift = 1.0f;
				else
					userDefined.forwardShift = r - (int)r;
				placeDecorAtSegment(MiscUtil.wrapAround((int)r + newSegNo0,
						0, roadCtrlPointNumber), decor);
			}
			decorNeedsReset = false;
		} else {
			// i0 : OldStartPt           i1 : OldEndPt
			// i2 : NewStartPt           i3 : NewEndPt
			// Arrange i0 i1 i2 i3
			sortedSegmentEnds[0] = prevUnwrappedSegStart;
			sortedSegmentEnds[1] = prevUnwrappedSegEnd;
			sortedSegmentEnds[2] = newSegNo0;
			sortedSegmentEnds[3] = newSegNo1;
			// Taken before sorting: whether the new start is at or after the old one. Forward, old
			// 49-57 and new 50-58 sort to 49, 50, 57, 58 and decor on segment 49 moves to 57;
			// backward, old 49-57 and new 48-56 sort to 48, 49, 56, 57 and decor on 56 moves to
			// 48.
			boolean i2_overtakes_i0 = (sortedSegmentEnds[2] - sortedSegmentEnds[0]) >= 0;
			int tmp;
			for (int p = 0; p < 4; p ++)
				for (int q = p + 1; q < 4; q ++)
					if (sortedSegmentEnds[p] > sortedSegmentEnds[q]) {
						tmp = sortedSegmentEnds[p];
						sortedSegmentEnds[p] = sortedSegmentEnds[q];
						sortedSegmentEnds[q] = tmp;
					}
			// i2 overtakes i0
			if (i2_overtakes_i0)
				updateDecorRange(sortedSegmentEnds[0], sortedSegmentEnds[2],
						sortedSegmentEnds[1] - sortedSegmentEnds[0]);
			// i2 is behind i0
			else
				updateDecorRange(sortedSegmentEnds[2], sortedSegmentEnds[0],
						sortedSegmentEnds[3] - sortedSegmentEnds[2]);
		}
		// Kept so the next call can compare the old and new windows.
		prevUnwrappedSegStart = newSegNo0;
		prevUnwrappedSegEnd = newSegNo1;
	}
	private void loadCheckpoint(String path) {
		// Checkpoints sit at even fifths of the loop, e.g. 200 segments give 40, 80, 120, 160 and
		// 0; the model is placed only at the last one.
		for (int i = 0; i < TOTAL_CHECKPOINTS; i ++) checkpointNo[i] = (i + 1) * roadCtrlPointNumber / TOTAL_CHECKPOINTS % roadCtrlPointNumber;
		int endPointNo = checkpointNo[TOTAL_CHECKPOINTS - 1];
		Vector3f v = new Vector3f();
		v.set(ppRoadDirection[endPointNo]);
		// The road direction is flattened and the model's +Z axis rotated onto it, at the control
		// point's position.
		v.y = 0;
		roadMatrix.set(ppRoadCtrlPoint[endPointNo]);
		scratchPos.set(0, 0, 1);
		Quat4f.makeQuatFromVecs(rotationQuat, scratchPos, v);
		rotationMatrix.set(rotationQuat);
		roadMatrix.mul(rotationMatrix);
		checkpointGroup = modelWarehouse.getModel(path + "../common/", "checkpoint.3DS",
				12.0f, imageWarehouse);
		// Lifts the placement by a quarter of the model radius before it is stored in the model's
		// matrix.
		roadMatrix.m13 += checkpointGroup.radius * 0.25f;
		checkpointGroup.matrix.set(roadMatrix);
		checkpointGroup.getMaterial("banner").texture = imageWarehouse.getTexture(path + "../common/", "checkpoint.gif", true);
		checkpointGroup.buildExtraDataFor3D(app.graphicsEngineType);
		// On GPU engines textures are uploaded and raw data dropped, as for the track and decor.
		if (app.graphicsEngineType > 0) {
			preloadAllTexturesToGPU(checkpointGroup);
			checkpointGroup.destructRawData();
		}
		pScene3D.addGroup("checkpoint", checkpointGroup);
	}
	public void cleanUp() {
		// Destroys the track and checkpoint groups and the decor list and drops the references;
		// handleMouseEvent calls it before quitRace, and the race fields need init again before
		// further use.
		trackGroup.destruct();
		trackGroup = null;
		checkpointGroup.destruct();
		checkpointGroup = null;
		decorList.destruct();
		decorList = null;
		trackObject = null;
		woodsBandObject = null;
		guardRailObject = null;
		ppRoadCtrlPoint = null;
		this.ppRoadDirection = null;
		progressBar = null;
		progressGauge = null;
		navigator = null;
		navigatorText = null;
		speedometer = null;
	}
	@Override
	public void doIdleTask(float idleTime) {
		if (initialized) {
			// In trial mode the race stops once playTime, which is formatted below as seconds,
			// passes 120.
			if (app.isTrial && app.playTime > 120) {
				openTimeOutMsgBox();
			} else {
				if (raceStarted) {
					if (raceFinished == false) {
						StrBuf text = progressGauge.getText();
						text.setLength(0);
						int min, sec, progressWidth, totalSeconds;
						// Formats playTime as mm:ss, e.g. 125.7 gives "02:05".
						totalSeconds = (int)app.playTime;
						min = totalSeconds / 60;
						sec = totalSeconds - min * 60;
						if (min < 10) text.append("0");
						text.append(min);
						text.append(":");
						if (sec < 10) text.append("0");
						text.append(sec);
						// Share of the total distance covered since the start segment, e.g. max
						// width 100, 2 laps of 200 segments and 150 covered give 37; the crop
						// keeps it within 0 and the maximum width.
						progressWidth = progressBarMaxWidth * (lastSegmentNoUnwrapped - startSegmentNoUnwrapped) / (totalLaps * roadCtrlPointNumber);
						progressBar.width = MathUtil.crop(progressWidth, 0, progressBarMaxWidth);
						// First idle call of the race: clears the countdown text, drops the
						// whistle sounds and loops the track music once.
						if (trackMusicStarted == false) {
							navigatorText.setText("");
							soundWarehouse.removeSound("whistle0");
							soundWarehouse.removeSound("whistle1");
							Application.speaker.loopSound(pTrackMusic);
							trackMusicStarted = true;
						}
						if (pMyVehicle.wrongWay) {
							navigator.texture = null;
							navigatorText.setText("Wrong Way!");
						} else {
							// turnDirection -2 to 2 maps to arrow slots 0 to 4; straight road
							// shows none.
							navigator.texture = (turnDirection != 0) ? arrowTextures[turnDirection + 2] : null;
							navigatorText.setText("");
						}
					}
				} else {
					// The countdown advances once per idle call: ticks 1 to 3 show "3", "2", "1"
					// with whistle0, and tick 4 shows "GO!", plays whistle1, starts the race and
					// switches to the chase view.
					startingTick ++;
					if (startingTick > 0) {
						navigatorText.setText((startingTick == 4) ? "GO!" : "" + (4 - startingTick));
						if (startingTick == 4) {
							Application.speaker.playSound(getSound("whistle1"));
							raceStarted = true;
							setCameraView(0);
						} else
							Application.speaker.playSound(getSound("whistle0"));
					}
				}
				updateBufferedScenes();
			}
		}
	}
	/**
	 * Maps an unwrapped segment index back into the array through MiscUtil.wrapAround, as init
	 * does for index roadCtrlPointNumber.
	 */
	public Vector3f getRoadPoint(int i) {
		return ppRoadCtrlPoint[MiscUtil.wrapAround(i, 0, roadCtrlPointNumber)];
	}
	@Override
	public void handleMouseEvent(Window sender, int eventType, int x, int y, int key) {
		// Only presses on a picked sprite matter; while a message box is open its buttons act by
		// the box's context string and the box is closed afterwards, otherwise an "exit" sprite
		// opens the quit box.
		if (!initialized) return;
		if (eventType != Window.MOUSE_STATUS_DOWN)
			return;
		Sprite clickedSprite = getCurrentPickedSprite(); 
		if (clickedSprite == null)
			return;
		StrBuf name = clickedSprite.name;
		if (isMessageBoxOpen()) {
			String context = getMessageBoxContext();
			if (name.indexOf("btnYes") != -1) {
				if (context.equals("QUIT")) {
					// Every leaving path runs prepareQuitRace, then cleanUp, then quitRace in this
					// order.
					app.prepareQuitRace();
					cleanUp();
					app.quitRace(GenericApp.QUIT_RACE);
				}
			} else if (name.indexOf("btnNo") != -1) {
				if (context.equals("QUIT")) {
					// Declining the quit box resets the exit button, resumes sounds and restarts
					// rendering.
					pSceneGUI.getSprite("exitButton").status = 0;
					Application.speaker.resumeAllSounds();
					startRender();
				}
			} else if (name.indexOf("btnOk") != -1) {
				if (context.equals("FINISH_RACE")) {
					app.prepareQuitRace();
					cleanUp();
					app.quitRace(GenericApp.FINISH_RACE);
				} else if (context.equals("FINISH_DEMO")) {
					app.prepareQuitRace();
					cleanUp();
					app.quitRace(GenericApp.FINISH_DEMO);
				} else if (context.equals("TIME_OUT")) {
					app.prepareQuitRace();
					cleanUp();
					app.quitRace(GenericApp.QUIT_RACE);
				}
			}
			closeMessageBox();
		} else if (name.indexOf("exit") != -1) {
			openQuitMsgBox();
		}
	}
	
	@Override
	public void init(int trackIndex, int vehicleNo, String playerID) {
		Properties localSettings = new Properties();
		localSettings.load("/gui/", "gsetting.txt");

		// Index 0 to 2 selects 1.0, 1.5 or 2.0, then scaled by 0.3: the default 1 gives 0.45.
		int selectedSensitivity = localSettings.getPropertyAttributeInt("strSensitivity", "selected", 1);
		final float[] steeringSensitivityValues = {1.0f, 1.5f, 2.0f};
		steeringSensitivity = steeringSensitivityValues[selectedSensitivity];
		steeringSensitivity *= 0.3f;
				
		localSettings.clear();
		trackName = app.trackNames[trackIndex];
		vehicleName = app.vehicleNames[vehicleNo];
		String path = "/scenes/" + trackName + "/";
		
		loadTemplate("/gui/", "gamecanvas.txt");
		pTrackMusic = soundWarehouse.getSound("/scenes/", trackName + "/music.wav", true);
		sndBang     = getSound("bang");
		sndBrake    = getSound("brake");
		sndScreech  = getSound("screech");
		
		displayLoadingMessage(Application.getTextFromLT("LOAD", "Loading ..."), 0);
		
		pScene3D = (Scene3D) getScene("scene3D");
		pSceneGUI = (SceneSprite)getScene("sceneGUI");
		pSceneMsg = (SceneSprite)getScene("sceneMessageBox");
		
		progressBar  = pSceneGUI.getSprite("sptProgressBar");
		progressGauge= pSceneGUI.getSprite("sptProgressGauge");
		navigator    = pSceneGUI.getSprite("sptNavigator");
		navigatorText= pSceneGUI.getSprite("txtNavigator");
		speedometer  = pSceneGUI.getSprite("sptSpeedometer");
		fpsDisplay   = pSceneGUI.getSprite("fpsDisplay");
		// The GUI stays hidden while loading; the progress bar's designed width becomes its
		// maximum and it starts empty.
		fpsDisplay.visible = false;
		pSceneGUI.visible = false;
		progressBarMaxWidth = progressBar.width;
		progressBar.width = 0;
		// Anchors the GUI scene to the bottom of the canvas.
		pSceneGUI.y = height - pSceneGUI.height;
		
		int navigatorWidth  = navigator.width;
		int navigatorHeight = navigator.height;
		// Arrow files are L2, L1, R1 and R2 with ".gif", resized to the navigator sprite; the
		// center slot stays null.
		for (int i = -2; i <= 2; i ++) {
			if (i != 0) {
				arrowTextures[i + 2] = imageWarehouse.getTexture("/gui/arrow",
						"" + ((i < 0) ? 'L' : 'R') + "" + Math.abs(i) + ".gif",
						false);
				arrowTextures[i + 2].resize(navigatorWidth, navigatorHeight);
			} else {
				arrowTextures[i + 2] = null;
			}
		}
		loadTemplate(path, "track.txt", false);
		Properties template = getTemplate();
		sceneBkgColor = this.strToColor(template.getProperty("scene.bkgColor"));
		int sceneHazeColor = this.strToColor(template.getProperty("scene.haze"));
		sceneSkyColor = this.strToColor(template.getProperty("scene.skyColor"));
		ambientColor = this.strToColor(template.getProperty("scene.ambientColor"));
		fumeColor = this.strToColor(template.getProperty("scene.smokeColor"));

		pScene3D.ambient = Color.scale(ambientColor, 128);
	
		displayLoadingMessage("Load racing course ...", 10);
		// The track model is loaded with radius 800; its first object is the road mesh.
		trackGroup = modelWarehouse.getModel(path, "track.3DS",
				800, imageWarehouse);
		trackObject = (Object3D)trackGroup.objects.elementAt(0);
		trackObject.name.set("track");
		Material3D trackMaterial = new Material3D();
		trackMaterial.texture = imageWarehouse.getTexture(path, "track.jpg", true);
		trackMaterial.detailLevel = 1;
		trackObject.material = trackMaterial;
		trackGroup.addMaterial("track", trackMaterial);

		Application.instance.openWaitingBox("Loading, please wait...");

		displayLoadingMessage("Set up racing course ...", 20);

		int vertexStride = Canvas.TRACK_SECTION_POINTS;
		ArrayListInt trackVerts = trackObject.pos;
		ArrayListShort trackUVs = trackObject.uv;

		// size counts ints, three per vertex and 11 vertices per section: 6600 ints give 200
		// control points.
		roadCtrlPointNumber = trackVerts.size / 3 / vertexStride;
		ppRoadCtrlPoint = new Vector3f[roadCtrlPointNumber];
		ppRoadDirection = new Vector3f[roadCtrlPointNumber];
		float terrainRollingFluctuation = template.getPropertyAttributeFloat("terrain.fluctuation", "rolling", 0.0f);
		float terrainZigzagFluctuation = template.getPropertyAttributeFloat("terrain.fluctuation", "zigzag",  0.0f);
		float trackRollingFluctuation = template.getPropertyAttributeFloat("track.fluctuation", "rolling", 0.0f);
		float trackBumpyFluctuation = template.getPropertyAttributeFloat("track.fluctuation", "bumpy", 0.0f);
		trackLeftBorder = template.getPropertyAttributeInt("track.border", "left", -5);
		trackRightBorder = template.getPropertyAttributeInt("track.border", "right", 5);
		// Index of the first vertex of the current section
		int vi = 0;
		// v coordinate of each column across the road, 0 to 255 with 128 at the center.
		short vAcrossSection[] = {
				0, 24, 48, 72, 96,
			128,
				160, 183, 207, 231, 255
		};
		// Sine step per section for the rolling fluctuation; for 200 sections it is 198 * 0.25 /
		// 200 = 0.2475 radians.
		float maxSinX = (roadCtrlPointNumber - 2) * 0.25f / roadCtrlPointNumber;
		int pp[] = trackVerts.buffer;
		int po = trackVerts.bufferOffset;
		short tu[] = trackUVs.buffer;
		int to = trackUVs.bufferOffset;
		float len = 0.0f;
		// Per section, trackY in 16.16 adds a sine roll plus an optional random bump to every
		// column, and columns two or more from the center also get random zigzag and rolling
		// offsets, written back into the mesh before the control point is read.
		for (int i0 = 0; i0 < roadCtrlPointNumber; i0 ++) {
			// Buffer index of the section's center point
			int ci = (i0 * vertexStride + (vertexStride >> 1)) * 3 + po;
			// Vertical fluctuation of the whole section
			int trackY = (int)((MathUtil.sin(i0 * maxSinX) * trackRollingFluctuation
					+ (trackBumpyFluctuation != 0.0f
					? MathUtil.random(-trackBumpyFluctuation, trackBumpyFluctuation) : 0.0f)) * 65536.0f);
			for (int i1 = 0; i1 < vertexStride; i1 ++) {
				int vertex = vi + i1;
				int ti = vertex << 1;
				int pi = vertex * 3;
				// u alternates 0 and 255 per section, so consecutive segments run across the
				// texture in alternating directions.
				tu[to + ti] = (short)((i0 & 1) * 255);
				tu[ti + to + 1] = vAcrossSection[i1];
				// The points far from the center line fluctuate more up-down and zigzag.
				int distFromCenter = Math.abs(i1 - 5);
				// Columns 0 to 3 and 7 to 10 are perturbed with weight 1 to 4 growing outward;
				// columns 4 to 6 only get trackY.
				if (distFromCenter >= 2) {
					int weight = distFromCenter - 1;
					// zigzag is a fraction in 1/32 steps that moves x and z toward the center
					// column, or outward when negative; e.g. a random value 0.25 at weight 4 gives
					// 32, the full distance.
					int zigzag = (int)(MathUtil.random(-terrainZigzagFluctuation, terrainZigzagFluctuation) * weight * 32.0f);
					pp[po + pi] += (pp[ci] - pp[po + pi]) * zigzag >> 5;
					pp[po + pi + 2] += zigzag * (pp[ci + 2] - pp[po + pi + 2]) >> 5;
					// The rolling term adds weight times a random 16.16 value to y.
					pp[po + pi + 1] += weight
							* (int)(MathUtil.random(-terrainRollingFluctuation, terrainRollingFluctuation) * 65536.0f);
				}
				pp[pi + po + 1] += trackY;
			}
			vi += vertexStride;
			ppRoadCtrlPoint[i0] = new Vector3f();
			ppRoadCtrlPoint[i0].set(pp[ci] * 1.5258789e-05f, pp[ci + 1] * 1.5258789e-05f, pp[ci + 2] * 1.5258789e-05f); // 16.16 to world units
			// Only steps ending at i0 = 1, 11, 21 and so on are summed, so len covers about a
			// tenth of the loop; the visibleSegmentNum formula below multiplies it by 10 for an
			// average segment length and fits 400 units, the far plane set later, e.g. len 100
			// over 200 points gives 400 / 5.03 + 1 = 80.
			if (i0 % 10 == 1) {
				scratchPos.sub(ppRoadCtrlPoint[i0], ppRoadCtrlPoint[i0 - 1]);
				len += scratchPos.length();
			}
		}
		// The last direction pairs with point 0, closing the loop.
		for (int i = 0; i < roadCtrlPointNumber; i ++) {
			int next = (i + 1) % roadCtrlPointNumber;
			ppRoadDirection[i] = new Vector3f();
			ppRoadDirection[i].sub(ppRoadCtrlPoint[i], ppRoadCtrlPoint[next]);
			ppRoadDirection[i].normalize();
		}
		// Maximum visible segment number
		visibleSegmentNum = (int)(400.0f / ((10.0f * len) / (roadCtrlPointNumber - 1))) + 1;
		trackGroup.setDetailLevel(1);
		trackGroup.cullingPolicy = 0;
		trackGroup.setPerspectiveCorrection(true);
		
		// Remove unnecessary garbages, and then analyze the mesh
		System.gc();
		displayLoadingMessage("Analyze terrain ...", 50);
		// Built from the perturbed mesh; it must exist before the bands and decor are placed with
		// getTopPoint.
		analyzer = new MeshAnalyzer(trackGroup, false, 50, 1, 50, "track", null, null, null, true);
		// Build side objects
		woodsBandObject = null;
		// Fields are nulled first so a band missing from the template stays null; the returned
		// side count feeds the triangle ranges in preRender.
		woodsBandTrisPerSegment = this.buildRoadSideBand(path, "woodsband");
		if (woodsBandObject != null)
			woodsBandObject.sortingWeight = 400.0f;
		guardRailObject = null;
		guardRailTrisPerSegment = this.buildRoadSideBand(path, "guardrail");
		if (guardRailObject != null)
			guardRailObject.sortingWeight = 300.0f;
		trackGroup.buildExtraDataFor3D(app.graphicsEngineType);
		// On GPU engines the raw track and band data are released after the group's 3D data is
		// built; this comes after the bands, which read the track vertices.
		if (app.graphicsEngineType > 0) {
			preloadAllTexturesToGPU(trackGroup);
			trackObject.destructRawData();
			// Release the raw data of the side bands
			if (woodsBandObject != null)
				releaseRawData(woodsBandObject);
			if (guardRailObject != null)
				releaseRawData(guardRailObject);
		}
		
		displayLoadingMessage("Load decoration ...", 60);
		loadDecorations(path);
		loadCheckpoint(path);
		pScene3D.addGroup("grpTrack", trackGroup);
		// lastSegmentNoUnwrapped of -1 makes the first preRender recompute triangle ranges and
		// decor.
		totalLaps = 2;
		lastSegmentNoUnwrapped = -1;
		lastDirectionForward = true;
		cameraMode = 0;
		raceStarted = false;
		raceFinished = false;
		startingTick = 0;
		trackMusicStarted = false;
		decorNeedsReset = true;
		turnDirection = 0;

		displayLoadingMessage("Load vehicle ...", 70);
		pMyVehicle = new VehicleRally("/scenes/" + trackName + "/", "/vehicle/", vehicleName, this);
		pMyVehicle.isMyVehicle = true;
		// The vehicle starts on the last section; its unwrapped index is also the progress bar's
		// start reference.
		pMyVehicle.curSegmentNoUnwrapped = pMyVehicle.curSegmentNo = startSegmentNoUnwrapped = roadCtrlPointNumber - 1;
		pMyVehicle.curSegmentNo %= roadCtrlPointNumber;
		
		// Set vehicle to its initial position on the starting section
		scratchPos.set(0, 0, -1);
		// The vehicle's local -Z, flattened, is rotated onto the flattened road direction of its
		// segment; it is then placed halfway between the start point and the next one, which wraps
		// to point 0, and 0.32 units up.
		pMyVehicle.ktModel.matrix.transformNormal(scratchPos);
		scratchPos.y = 0;
		scratchDir.set(ppRoadDirection[pMyVehicle.curSegmentNo]);
		scratchDir.y = 0;
		Quat4f.makeQuatFromVecs(rotationQuat, scratchPos, scratchDir);
		roadMatrix.set(rotationQuat);
		scratchPos.set(getRoadPoint(startSegmentNoUnwrapped));
		scratchDir.set(getRoadPoint(startSegmentNoUnwrapped + 1));
		scratchPos.add(scratchDir);
		scratchPos.scale(0.5f);
		scratchPos.y += 0.32000002f;
		roadMatrix.setTranslation(scratchPos);
		pMyVehicle.ktModel.set(pMyVehicle.pGrp, 0, roadMatrix);
		pMyVehicle.update(0.1f);
		
		setupSkydome(path, sceneHazeColor, 20);

		System.gc();
		Application.instance.closeWaitingBox();
		displayLoadingMessage("Init 3D engine ...", 80);
		pScene3D.lightingEnabled = false;
		pScene3D.init3D(app.graphicsEngineType);
		pipeline = (RenderPipeline3D)pScene3D.getRenderPipeline();
		// The software pipeline, type 0 or less, gets the tessellation listeners and a track
		// material color.
		if (pipeline.type <= 0) {
			trackObject.material.color = 0xFF;
			trackObject.pTriangleTessellationListener = trackTessListener;
			if (woodsBandObject != null)
				woodsBandObject.pTriangleTessellationListener = bandTessListener;
			if (guardRailObject != null)
				guardRailObject.pTriangleTessellationListener = bandTessListener;
		}
		displayLoadingMessage("Set up camera ...", 90);
		camera = pScene3D.camera;
		// Far plane 400 matches the distance used to size visibleSegmentNum.
		camera.setLense(55, 1, 400);
		// The intro view is used until the countdown switches to view 0.
		setCameraView(-1);
		// Extra initialization setup for subclass if needed.
		extraInit();
		
		displayLoadingMessage("Done", 100);
		app.playTime = 0;
		pSceneGUI.visible = true;
		updateBufferedScenes();
		displayLoadingMessage("", 100);
		// Set last so the per-frame callbacks start only after everything above exists.
		initialized = true;
		System.gc();
	}
	public boolean isVisibleFromMyVehicle(int unwrappedSegIndex) {
		// When the window does not wrap, indices within visibleSegNo0 to visibleSegNo1 inclusive
		// count as visible.
		if (visibleSegNo0 <= unwrappedSegIndex && unwrappedSegIndex <= visibleSegNo1)
			return !visibleSegCrossStartPoint;
		return visibleSegCrossStartPoint;
	}
	@Override
	public void postRender(float frameTime) {
		if (!initialized) return;

		// Exponential smoothing kept in a static field: old 0.05 and new 0.1 give 0.06, which
		// replaces frameTime for the rest of the method.
		frameTime = smoothedFrameTime = 0.8f * smoothedFrameTime + 0.2f * frameTime;

		pMyVehicle.update(frameTime);
		if (!raceFinished) {
			if (raceStarted) {
				app.playTime += frameTime;
				if (initialized) {
					int keyState = getPressedKeys(), clickedKey = getClickedKey();
					Vehicle kt = pMyVehicle.ktModel;
					// No input applies while auto steering or airborne.
					if (!pMyVehicle.autoSteering && !kt.isInTheAir) {
						// Steering
						if ((keyState & GAME_LEFT_MASK) != 0) {
							// Held keys steer at 2.5 * frameTime; clicked keys 2 and 5 steer five
							// times harder, and 1 and 6 accelerate or brake five times harder.
							pMyVehicle.turn(GenericVehicle.STEERING_WHEEL_LEFT, 2.5f * frameTime);
						} else if ((keyState & GAME_RIGHT_MASK) != 0) {
							pMyVehicle.turn(GenericVehicle.STEERING_WHEEL_RIGHT, 2.5f * frameTime);
						} else if (clickedKey == 2) {
							pMyVehicle.turn(GenericVehicle.STEERING_WHEEL_LEFT, 2.5f * frameTime * 5);
						} else if (clickedKey == 5) {
							pMyVehicle.turn(GenericVehicle.STEERING_WHEEL_RIGHT, 2.5f * frameTime * 5);
						} else {
							// Without steering input the wheel recovers at 0.5 * frameTime.
							pMyVehicle.turn(GenericVehicle.STEERING_WHEEL_RECOVER, frameTime * 0.5f);
						}
						// Throttle and brake
						if ((keyState & GAME_UP_MASK) != 0) {
							pMyVehicle.speedUp(frameTime);
						} else if ((keyState & GAME_DOWN_MASK) != 0) {
							pMyVehicle.brake(frameTime);
						} else if (clickedKey == 1) {
							pMyVehicle.speedUp(frameTime * 5);
						} else if (clickedKey == 6) {
							pMyVehicle.brake(frameTime * 5);
						} else if (pMyVehicle.autoAcc) {
							pMyVehicle.speedUp(frameTime);
						} else {
							// Coasting below MIN_MOVING_SPEED snaps the vehicle to rest with
							// straight wheels.
							if (Math.abs(kt.v) < VehicleRally.MIN_MOVING_SPEED) {
								kt.v = 0;
								pMyVehicle.straightWheel();
							}
						}
					}
					oldPressedKeys = keyState;
				}
			}
			// On finishing, the finish camera takes over, all sounds stop, and the early return
			// skips the speedometer update for that frame.
			if (pMyVehicle.finished) {
				raceFinished = true;
				navigator.texture = null;
				navigatorText.setText("");
				cameraMode = 6;
				setCameraView(cameraMode);
				Application.speaker.stopAllSounds();
				return;
			}
		}
		
		// Speed maps to frames 0 to 10: at MAX_FORWARD_SPEED, 10.9 truncates to 10.
		int frameIndex = (int)(pMyVehicle.ktModel.v * 10.9f / VehicleRally.MAX_FORWARD_SPEED);
		speedometer.texture.switchTo(frameIndex);
	}
	@Override
	public void preRender(float idleTime) {
		if (initialized) {
			// The open-box check keeps the finish box from reopening on every frame.
			if (raceFinished && !isMessageBoxOpen())
				openMessageBox(Application.getTextFromLT("STAGE_FINI1", "Stage") +
						" " + trackName + " finished.",
						app.isInExercise ? "FINISH_DEMO" : "FINISH_RACE",
						MSGBOX_OK);

			camera.perform(idleTime);
			if (raceStarted && camera.getMode() == Camera.TRACK_MODE) {
				float t, minDist = camera.distance * camera.distance;
				scratchPos.sub(camera.lookat, camera.pos);
				// t shrinks as the camera falls further behind its target: at a squared distance
				// equal to minDist, t is 1 and distance 10; cropping t to 0.15 to 1.2 keeps
				// distance within 1.5 to 12.
				t = MathUtil.crop(1.0f - (scratchPos.squareLength() - minDist) / minDist * idleTime, 0.15f, 1.2f);
				camera.distance = t * 10;
				// Closer than 10, the camera rises 0.05 per missing unit each frame.
				camera.pos.y += (10 - camera.distance) * 0.05f;
				// Prevent camera from clipping into terrain
				scratchPos.set(camera.pos);
				// Keeps the camera at least 1 unit above the surface found below it.
				if (analyzer.getTopPoint(scratchPos, scratchDir, true) != null && camera.pos.y < scratchPos.y + 1)
					camera.pos.y = scratchPos.y + 1;
			}
			// Calculate camera forward vector
			cameraDir.sub(camera.lookat, camera.pos);
			cameraDir.normalize();
			// Pitch is the y of the normalized look vector before flattening; render uses it to
			// shift the skydome.
			cameraPitch = cameraDir.y;
			cameraDir.y = 0;
			cameraDir.normalize();
			// Compare the road direction with the camera direction.
			boolean directionForward;
			GenericVehicle veh = pMyVehicle;
			scratchPos.set(ppRoadDirection[veh.curSegmentNo]);
			// ppRoadDirection points against the driving order, so a negative dot product means
			// the camera faces along the track.
			if (scratchPos.x * cameraDir.x + scratchPos.y * cameraDir.y + scratchPos.z * cameraDir.z < 0.0f)
				directionForward = true;
			else
				directionForward = false;
			
			int vehicleSegmentIndex = veh.curSegmentNoUnwrapped;
			// Forward, the window spans 2 segments behind to visibleSegmentNum ahead; backward it
			// is mirrored. Example: 200 segments, visibleSegmentNum 80 and vehicle at 190 forward
			// give 188 to 270, wrapped 188 to 70, which crosses the start.
			if (directionForward) {
				visibleSegNo0 = vehicleSegmentIndex - 2;
				visibleSegNo1 = visibleSegmentNum + vehicleSegmentIndex;
			} else {
				visibleSegNo0 = vehicleSegmentIndex - visibleSegmentNum;
				visibleSegNo1 = vehicleSegmentIndex + 2;
			}
			unwrappedVisibleSegNo0 = visibleSegNo0;
			unwrappedVisibleSegNo1 = visibleSegNo1;
			visibleSegNo0 = MiscUtil.wrapAround(visibleSegNo0, 0, roadCtrlPointNumber);
			visibleSegNo1 = MiscUtil.wrapAround(visibleSegNo1, 0, roadCtrlPointNumber);
			// Visible range cross starting point?
			visibleSegCrossStartPoint = (visibleSegNo0 > visibleSegNo1);
			// Ranges, decor, turn direction and checkpoint visibility are recomputed only when the
			// segment or direction changes.
			if (lastSegmentNoUnwrapped != vehicleSegmentIndex || lastDirectionForward != directionForward) {
				// Segment s starts at triangle s * 20 in the track and s * sideCount * 2 in each
				// band, matching the build order in buildRoadSideBand.
				trackObject.triangleIndex0 = visibleSegNo0 * Canvas.TRACK_SECTION_TRIS;
				trackObject.triangleIndex1 = visibleSegNo1 * Canvas.TRACK_SECTION_TRIS;
				if (woodsBandObject != null) {
					woodsBandObject.triangleIndex0 = (visibleSegNo0 * woodsBandTrisPerSegment) << 1;
					woodsBandObject.triangleIndex1 = (visibleSegNo1 * woodsBandTrisPerSegment) << 1;
				}
				if (guardRailObject != null) {
					guardRailObject.triangleIndex0 = (visibleSegNo0 * guardRailTrisPerSegment) << 1;
					guardRailObject.triangleIndex1 = (visibleSegNo1 * guardRailTrisPerSegment) << 1;
				}
				lastDirectionForward = directionForward;
				lastSegmentNoUnwrapped = vehicleSegmentIndex;
				updateVisibleDecor(directionForward);
				// Calculate turn direction
				scratchPos.cross(ppRoadDirection[lastSegmentNoUnwrapped %
						roadCtrlPointNumber],
						ppRoadDirection[(lastSegmentNoUnwrapped + 1) % roadCtrlPointNumber]);
				// The y of the cross product of consecutive road directions, times 100 then
				// shifted right by 3, cropped to -2 to 2: y 0.2 gives 2, 0.05 gives 0 and -0.05
				// gives -1.
				turnDirection = (int)(scratchPos.y * 100);
				turnDirection >>= 3;
				turnDirection = MathUtil.crop(turnDirection, -2, 2);
				int checkpointSegNo = checkpointNo[TOTAL_CHECKPOINTS - 1];
				int leftLaps = pMyVehicle.leftLaps, checkpointPassed = pMyVehicle.checkpointPassed;
				checkpointGroup.visible = isVisibleFromMyVehicle(checkpointSegNo) && 
				(leftLaps >= totalLaps && checkpointPassed <= 1 || leftLaps <= 1 && checkpointPassed >= 3);
			}
		}
	}
	@Override
	public void render(boolean redraw) {
		if (initialized) {
			// The skydome shifts by 1.4 times the camera pitch and a vertical offset of 60, 20 or
			// -10 virtual units for screens taller than 320, taller than 240, or smaller;
			// super.render then draws the scenes over it.
			paintSkydome(cameraPitch * 1.4f,
					Desktop.virtualToDesktop(VirtualDevice.screenHeight > 320 ? 60 :
						(VirtualDevice.screenHeight > 240 ? 20 : -10)));
		}
		super.render(redraw);
	}
	@Override
	public void setOriginalPos() {
		int dir;
		// Puts the camera 4.8 units above the control point two segments ahead when facing along
		// the track, or two behind otherwise, e.g. segment 199 forward gives 201, wrapped to 1 on
		// a 200-segment track, with +Y as up axis.
		scratchPos.set(ppRoadDirection[pMyVehicle.curSegmentNo]);
		// Place the camera two segments ahead of or behind the vehicle.
		dir = (scratchPos.x * cameraDir.x + scratchPos.y * cameraDir.y + scratchPos.z * cameraDir.z < 0.0f) ? 1 : 0;
		dir = (dir != 0) ? 2 : -2;
		dir = dir + pMyVehicle.curSegmentNo;
		dir = MiscUtil.wrapAround(dir, 0, roadCtrlPointNumber);
		scratchPos.set(ppRoadCtrlPoint[dir]);
		scratchPos.y += 4.8f;
		camera.setPos(scratchPos);
		scratchPos.set(0,1,0);
		camera.setUpAxis(scratchPos);
		// A huge last distance makes the next shouldUpdateOriginalPos return false.
		lastCameraDistSq = 10000000000.0f;
	}
	@Override
	public boolean shouldUpdateOriginalPos() {
		// Asks for a new position only once the camera is farther from its target than
		// camera.distance and still moving away since the previous call; e.g. distance 70 needs a
		// squared distance above 4900.
		float distSq, lastDist = camera.distance;
		scratchPos.sub(camera.lookat, camera.pos);
		distSq = scratchPos.squareLength();
		boolean shouldUpdate = (distSq > lastDist * lastDist && distSq > lastCameraDistSq);
		lastCameraDistSq = distSq;
		return shouldUpdate;
	}
}
