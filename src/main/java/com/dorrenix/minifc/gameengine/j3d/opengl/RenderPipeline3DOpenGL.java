/*
 * Draws a 3D scene with OpenGL ES 1.x through EGL onto the surface of the desktop's Android view.
 * The constructor creates the EGL display, context and window surface, sets fixed GL state and
 * uploads the scene lights. render culls visible groups, picks a level of detail, gives each
 * visible object a sort key, queues and sorts them, then hands each to renderObject. renderObject
 * sets the model-view matrix, calls applyMaterial only when the material changes, and issues
 * indexed triangle draws. applyMaterial sets the textured and lit flags that renderObject then
 * reads to enable client arrays, and swapBuffers presents the frame or restarts the application on
 * context loss.
 */
package com.dorrenix.minifc.gameengine.j3d.opengl;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Light;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Matrix4f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.gdi.Bitmap;
import com.dorrenix.minifc.miniawt.gdi.Color;
import com.dorrenix.minifc.ministl.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class RenderPipeline3DOpenGL extends RenderPipeline3D {
	/**
	 * Scratch vectors reused every frame, holding the camera-space position of the current group
	 * and object centre.
	 */
	private Vector3f groupPos = new Vector3f();
	private Vector3f objectPos = new Vector3f();
	/**
	 * Scratch matrix that applyMaterial fills and loads onto the GL texture matrix stack.
	 */
	private Matrix4f textureMatrix = new Matrix4f();
	private Matrix4f cameraMatrix = new Matrix4f();
	/**
	 * Product of the group's camera matrix and the object's matrix; applyMaterial reads its
	 * rotation for environment maps, so it must be set before a material is applied.
	 */
	private Matrix4f modelViewMatrix;
	/**
	 * Written by applyMaterial and read by renderObject to decide whether texture coordinate and
	 * normal arrays are enabled.
	 */
	private boolean textured, lit;

	private Object surfaceHolder;
	/**
	 * Static, so one EGL instance is shared by every pipeline and fetched only on the first
	 * construction.
	 */
	private static EGL10 egl;
	private EGLDisplay display;
	private EGLConfig config;
	private EGLContext context;
	private EGLSurface surface;
	public GL10 gl;
	/**
	 * Value of GL_MAX_LIGHTS; scene lights at or past this index get no GL light setup.
	 */
	private int maxLights;
	/**
	 * True until the first non-opaque object of a frame switches blending on, so the switch
	 * happens once per frame.
	 */
	private boolean blendPending;
	
	public RenderPipeline3DOpenGL(Scene3D scene3D){
		super(2, scene3D);
		
		modelViewMatrix = new Matrix4f();
		
		surfaceHolder = Application.desktop.getAndroidView().getHolder();
		
		// Marks the desktop surface as owned by OpenGL; destruct clears it again.
		Application.desktop._surfaceIsBoundToOpenGL = true;
		
		if(egl == null)
			egl = (EGL10) EGLContext.getEGL();
		
		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(display, version);
		// Asks for a config with at least a 16-bit depth buffer; only the first matching config is
		// taken.
		int[] attrib_list = {EGL10.EGL_DEPTH_SIZE,16,EGL10.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, attrib_list, configs, 1, num_config);
		config = configs[0];
		context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		surface = egl.eglCreateWindowSurface(display, config, surfaceHolder, null);
		// Binds the context to this thread, which later GL calls and getGL need.
		egl.eglMakeCurrent(display, surface, surface, context);
		gl = (GL10) context.getGL();
		
		OpenGLUtil.init(gl);
	
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LESS);
		// 0x8000 is 0.5 in 16.16 fixed point, so the alpha test keeps fragments whose alpha
		// exceeds one half.
		gl.glAlphaFuncx(GL10.GL_GREATER, 0x8000);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glCullFace(GL10.GL_BACK);
		gl.glDisable(GL10.GL_NORMALIZE);
		gl.glDisable(GL10.GL_DITHER);
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		int[] max_lights = new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, max_lights, 0);
		maxLights = max_lights[0];
		// Two-sided lighting is off, so back faces of double-sided materials are lit with
		// front-face normals.
		gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0);
		
		buildLightMap();
	}
	
	/**
	 * This method uploads material properties (texture, shading and
	 * ambient, diffuse, specular and emissive colours) to openGL.
	 * 
	 * @param mat - the material to be uploaded
	 */
	private void applyMaterial(Material3D mat){
		Texture tex=mat.texture,
				opa=mat.opamap,
				env=mat.envmap;
		// Switches to the texture matrix stack; the identity or matrix loaded below applies to
		// texture coordinates, not geometry.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		if(env==null){
			boolean mirrored=mat.textureMirrored;
			int u=mat.textureOffsetU,
				v=mat.textureOffsetV;
			if(u==0&&v==0&&!mirrored)
				gl.glLoadIdentity();
			else{
				// The constant is 1/65536, turning 16.16 fixed offsets into floats, e.g. an offset
				// of 32768 becomes 0.5.
				float fu=u*1.5258789e-05f,
						fv=v*1.5258789e-05f;
				textureMatrix.set(fu, fv, 0);
				if(mirrored)
					textureMatrix.m00=-1;
				OpenGLUtil.setCurrentMatrix(textureMatrix);
			}
		}else{
			textureMatrix.setIdentity();
			// Environment maps take the rotation of the current model-view matrix, so the
			// reflection turns with the view.
			textureMatrix.setRotation(modelViewMatrix);
			OpenGLUtil.setCurrentMatrix(textureMatrix);
		}
		
		int shading=mat.detailLevel;
		// Wireframe forces unlit, untextured shading. Lighting is used only for detail levels
		// above 2, while the scene's lighting is on.
		if(mat.wireframe)
			shading=Material3D.LOW_DETAIL;
		lit=(shading>Material3D.PARTICLE_DETAIL&&scene.lightingEnabled);
		int c=mat.color,
				t=mat.transparency;
		// Low and normal detail ignore transparency and draw fully opaque.
		if(shading==Material3D.LOW_DETAIL||shading==Material3D.NORMAL_DETAIL)
			t=0;
		textured=(!mat.wireframe&&(tex!=null||opa!=null||env!=null));
		gl.glDisable(GL10.GL_ALPHA_TEST);
		gl.glShadeModel(mat.flat?GL10.GL_FLAT:GL10.GL_SMOOTH);
		if(mat.doubleSide)
			gl.glDisable(GL10.GL_CULL_FACE);
		else
			gl.glEnable(GL10.GL_CULL_FACE);
		
		if(textured){
			// A base texture gets a mid grey colour; materials with only an opacity or environment
			// map keep their own colour.
			c=(tex!=null)?8421504:c;//0x808080
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// When lit, the texture is multiplied by the lit colour; otherwise it replaces the
			// colour.
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, lit?GL10.GL_MODULATE:GL10.GL_REPLACE);
			if(opa!=null){
				int tKey=0;
				if(mat.alphaTest){
					gl.glEnable(GL10.GL_ALPHA_TEST);
					tKey=mat.alphaTestColor;
				}else
					tKey=-1;
				OpenGLUtil.setTextureAlpha(tex, opa, t, tKey);
				if(tex==null){
					// An opacity map with no base texture is uploaded as luminance-alpha and
					// blended with the texture environment colour.
					OpenGLUtil.loadTextureToGPU(opa,GL10.GL_LUMINANCE_ALPHA);
					gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
				}
				
				// Alpha now comes from the opacity map, so colour alpha below is left fully
				// opaque.
				t=0;
			}else if(t!=0){
				OpenGLUtil.setTextureAlpha(tex, null, t);
			}
			if(tex!=null)
				OpenGLUtil.loadTextureToGPU(tex, GL10.GL_RGBA);
			
			if(env!=null){
				OpenGLUtil.setTextureAlpha(env, null, t);
				OpenGLUtil.loadTextureToGPU(env, GL10.GL_RGBA);
				// Environment maps use a white colour so the map is shown untinted.
				c=0xffffff;
			}
		} else
			gl.glDisable(GL10.GL_TEXTURE_2D);
		
		
		if(lit){
			// Normal detail uses only ambient and diffuse terms, with diffuse white when textured
			// so the texture shows through.
			if(shading==Material3D.NORMAL_DETAIL){
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, OpenGLUtil.getColorxv(c,0xff), 0);
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, OpenGLUtil.getColorxv(textured?0xffffff:c,0xff), 0);
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, OpenGLUtil.getColorxv(0,0xff), 0);
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, OpenGLUtil.getColorxv(0,0xff), 0);
				gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0 << 16);
			}else{
				int refl=mat.reflectivity;
				int spec=Color.getColor(refl,refl,refl),
						emis=(shading==Material3D.MAX_DETAIL)?mat.lumiColor:0;
				// Colour alpha stays opaque with a base texture, else is 0xff minus transparency,
				// e.g. transparency 0x40 gives 0xbf.
				int alpha=(tex!=null)?0xff:0xff-t;
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, OpenGLUtil.getColorxv(c,alpha), 0);
				// Textured materials with emission get black diffuse, textured ones without get
				// white, untextured ones their own colour.
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, OpenGLUtil.getColorxv(textured?(emis!=0)?0:0xffffff:c,alpha), 0);
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, OpenGLUtil.getColorxv(spec,0xff), 0);
				gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, OpenGLUtil.getColorxv(emis,0xff), 0);
				gl.glMaterialx(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 100);
			}
		}
		
		if(lit)
			gl.glEnable(GL10.GL_LIGHTING);
		else{
			gl.glDisable(GL10.GL_LIGHTING);
			// Unlit drawing uses a single current colour with alpha reduced by the transparency.
			int[] color=OpenGLUtil.getColorxv(c,0xff-t);
			gl.glColor4x(color[0],color[1],color[2],color[3]);
		}
	}

	public void buildLightMap(){
		// Ensures the context is current before the light calls below are issued.
		makeCurrent();
		int ambient=scene.ambient;
		gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, OpenGLUtil.getColorxv(ambient,0xff),0);
		
		ArrayList lights=scene.lights;
		int maxLightNum=scene.lights.size;
		for(int i=0;i<maxLightNum;i++){
			int lightNameIntID=GL10.GL_LIGHT0+i;
			if(i<maxLights){
				Light light=(Light)lights.elementAt(i);
				
				// Light positions are transformed by the model-view matrix in effect when set;
				// render re-sends them under the camera matrix when shading in world space.
				gl.glLightxv(lightNameIntID, GL10.GL_POSITION, OpenGLUtil.getVectorxv(light.direction,0), 0);
				gl.glLightxv(lightNameIntID, GL10.GL_AMBIENT, OpenGLUtil.getColorxv(ambient,0xff), 0);
				gl.glLightxv(lightNameIntID, GL10.GL_DIFFUSE, OpenGLUtil.getColorxv(light.diffuse,0xff), 0);
				gl.glLightxv(lightNameIntID, GL10.GL_SPECULAR, OpenGLUtil.getColorxv(light.specular,0xff), 0);
				gl.glEnable(lightNameIntID);
			}else
				gl.glDisable(lightNameIntID);
		}
	}

	/**
	 * Teardown runs in order: unbind the context, destroy surface and context, terminate the
	 * display, then release OpenGLUtil state.
	 */
	public void destruct() {
		surfaceHolder = null;
		Application.desktop._surfaceIsBoundToOpenGL = false;
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		egl.eglTerminate(display);
		OpenGLUtil.uninit();
	}
	
	public String getInfo(){
		return gl.glGetString(GL10.GL_VERSION);
	}
	
	/**
	 * This pipeline keeps no CPU-side pixel or depth buffer, so these return null or 0.
	 */
	public Bitmap getPixelBuffer() {
		return null;
	}
	
	public int[] getZBuffer() {
		return null;
	}
	
	public int getZBufferPixel(int x, int y) {
		return 0;
	}
	
	public void makeCurrent() {
		// Rebinds only when no context is current on the thread; a different current context is
		// left as it is.
		if(egl.eglGetCurrentContext()==EGL10.EGL_NO_CONTEXT)
			egl.eglMakeCurrent(display, surface, surface, context);
	}
	
	/**
	 * Applies every material of the group so their textures are uploaded now; GL is left in the
	 * last material's state.
	 */
	public void preloadAllTexturesToGPU(Group3D grp){
		int size=grp.materials.size;
		for(int i=0;i<size;i++)
			applyMaterial((Material3D)grp.materials.elementAt(i));
	}
	
	/**
	 * Renders a scene.
	 * @param timeElapsed  the time elapsed from last rendering. This
	 * value is useful since the <tt>RenderPipeline3D</tt> might
	 * need to update the animated texture.
	 */
	public void render(float timeElapsed){
		// Parity flips only when time advanced and is passed to animated textures.
		if(timeElapsed>0)
			cycleParity=!cycleParity;
		// Clearing the cached material forces the first object of the frame to apply its material.
		_curMaterial=null;
		
		scene.renderBackground();
		
		Scene3D.Fog fog=scene.fog;
		// Fog parameters are set once per frame; renderObject enables fog per object.
		if(fog!=null){
			gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
			gl.glFogf(GL10.GL_FOG_START, fog.frontDistance);
			gl.glFogf(GL10.GL_FOG_END, fog.backDistance);
		}
		// Only depth is cleared here.
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		
		CameraOpenGL camera=(CameraOpenGL)scene.camera;
		float fov=camera.fov;
		float frontClip,backClip;
		frontClip=camera.frontClip;
		backClip=camera.backClip;
		cameraMatrix.set(camera.getMatrix());
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// When shading is done in world space, light positions are re-sent with the camera matrix
		// loaded so they follow the view.
		if(!shadingInCameraSystem){//world system
			OpenGLUtil.setCurrentMatrix(cameraMatrix);
			int lightNum=scene.lights.size;
			for(int i=0;i<lightNum;i++){
				if(i<maxLights){
					Light light=(Light)scene.lights.elementAt(i);
					gl.glLightxv(GL10.GL_LIGHT0+i, GL10.GL_POSITION, OpenGLUtil.getVectorxv(light.direction,0), 0);
				}
			}
		}
		
		// Clip distances are kept in 16.16 fixed point; groups with positive clip values override
		// them.
		int scene_frontClip=(int)(frontClip*65536),
				scene_backClip=(int)(backClip*65536);
		projectedGrpNum=projectedVerNum=renderedTriNum=0;
		
		ArrayList groups=scene.groups;
		int gSize=groups.size;
		for(int i=0;i<gSize;i++){
			Group3D grp=(Group3D)groups.elementAt(i);
			if(!grp.visible)
				continue;
			
			grp.updateAnimatedTextures(timeElapsed,cycleParity);
			
			_iFrontClip=(grp.frontClip>0)?(int)(grp.frontClip*65536):scene_frontClip;
			_iBackClip=(grp.backClip>0)?(int)(grp.backClip*65536):scene_backClip;
			grp._grpMat_world.set(grp.matrix);
			grp._grpMat_camera.mul(cameraMatrix,grp._grpMat_world);
			if(grp.billboard!=0)
				modifyMatrixForBillBoard(grp.billboard,cameraMatrix,grp._grpMat_world,grp._grpMat_camera);
			
			{
				grp._grpMat_camera.get(groupPos);
				// Group culling tests the group's camera-space origin against its radius.
				if(grp.cullingPolicy==Group3D.CULLING_ON_GROUP&&branchCulling(groupPos,grp.radius))
					continue;
			}			
			projectedGrpNum++;
			
			
			int lod=0;
			ArrayList[] LODgroups=grp.LODObjects;
			ArrayList objs=grp.objects;
			int oSize=objs.size,
					materialKey=oSize;
			if(LODgroups!=null){
				// Level of detail is the view depth divided by LODSegment, minus one. For depth
				// -250 and segment 100 this gives level 1; depth under one segment gives -1 and
				// keeps the full object list, and levels past the last are clamped.
				lod=(int)Math.abs(groupPos.z/grp.LODSegment);
				lod-=1;
				if(lod>=0){
					if(lod>=grp.LODLevelNum)
						lod=grp.LODLevelNum-1;
					objs=LODgroups[lod];
					oSize=objs.size;
				}
			}
			
			for(int j=0;j<oSize;j++){
				Object3D obj=(Object3D)objs.elementAt(j);
				
				if(!obj.visible)
					continue;
				
				Material3D mat=obj.material;
				boolean opaque=(mat.transparency==0&&(mat.opamap==null||mat.alphaTest));
				
			
				modelViewMatrix.mul(grp._grpMat_camera,obj.matrix);
				modelViewMatrix.transform(obj.center,objectPos);
				int depthKey=(int)(objectPos.z*10);
				// Opaque objects get a key of 0x04000000 plus 16 bits of the material's identity
				// hash, grouping them by material. Others use ten times depth plus ten times
				// sortingWeight, e.g. z -12.3 with weight 2 gives -103.
				if(opaque){
					materialKey=
						(System.identityHashCode(mat)&0xffff);
					obj.centerZ=materialKey+ 0x04000000;
				}else
					obj.centerZ=depthKey+(int)(obj.sortingWeight*10);
				
			
				{
					// Object culling runs after the key is set, so culled objects still carry an
					// updated centerZ.
					if((grp.cullingPolicy==Group3D.CULLING_ON_OBJECT)&&
							branchCulling(objectPos,obj.radius))
						continue;
				}
					
				_objectQueue.addElement(obj);
			}
		}
		
		int objNum=_objectQueue.size;
		projectedObjNum=objNum;
		if(objNum!=0)
			sortObjects(_objectQueue.buffer,_objectQueue.bufferOffset,0,objNum-1);
		
		{
			// Each frame starts with blending off and depth writes on; renderObject enables
			// blending at the first non-opaque object and it stays on for the rest of the frame.
			blendPending=true;
			gl.glDisable(GL10.GL_BLEND);
			gl.glDepthMask(true);
			for(int i=0;i<objNum;i++){
				Object3D obj=(Object3D)_objectQueue.elementAt(i);
				Group3D grp=obj.parent;
				boolean clipPlaneChanged=((grp.frontClip>0)||(grp.backClip>0));
				// A group's own clip distances change the lens for this object only and are
				// restored after it is drawn.
				if(clipPlaneChanged)
					camera.setLense(fov, (grp.frontClip>0)?grp.frontClip:frontClip, (grp.backClip>0)?grp.backClip:backClip);
				
				boolean drawObject=true;
				if(obj.pRenderingListener!=null)
					drawObject=!obj.pRenderingListener.render(obj);
				
				if(drawObject)
					renderObject(obj);
				
				if(clipPlaneChanged)
					camera.setLense(fov, frontClip, backClip);
			}
			// Restores depth writes so the next depth clear and frame are not affected by the
			// transparent pass.
			gl.glDepthMask(true);
		}
		_objectQueue.removeAllElements();
		
		gl.glFlush();
		// Buffers are swapped here only when rendering offscreen.
		if(offscreenRendering)
			swapBuffers();
	}
	public void renderObject(Object3D obj) {
		Material3D mat=obj.material;
		boolean opaque=(mat.transparency==0&&(mat.opamap==null||mat.alphaTest));
		if(blendPending&&!opaque){				
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glDepthMask(false);
			blendPending=false;
		}
		// Recomputed because the value left by render belongs to the last queued object, not this
		// one.
		modelViewMatrix.mul(obj.parent._grpMat_camera,obj.matrix);
		
		
		if(obj.glVertexBuf==null)
			obj.buildExtraDataFor3D(2);

		int shading;
		Material3D curMat=obj.material;
		// This shading value only drives buffer preparation below; applyMaterial derives its own.
		if(scene.lightingEnabled)
			shading=curMat.detailLevel;
		else
			shading=Material3D.LOW_DETAIL;
		
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, obj.perspectiveCorrection?GL10.GL_NICEST:GL10.GL_FASTEST);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		OpenGLUtil.setCurrentMatrix(modelViewMatrix);
		
		
		
		Scene3D.Fog fog=scene.fog;
		if(fog!=null&&obj.envEnabled){
			gl.glEnable(GL10.GL_FOG);
			int col=(obj.fogColor==-1)?fog.color:obj.fogColor;
			gl.glFogxv(GL10.GL_FOG_COLOR, OpenGLUtil.getColorxv(col,0xff),0);
		}else
			gl.glDisable(GL10.GL_FOG);
		
		// Depth range shrinks with zBias in 16.16 fixed point: bias 0 gives 0.1 to 1, bias 0.5
		// gives 0.05 to 0.95, bias 1 gives 0 to 0.9.
		gl.glDepthRangex((int)(Math.max(0.1f-obj.zBias*0.1f,0f)*65536), (int)((1-obj.zBias*0.1f)*65536));
		
		// Normals and their buffer are built lazily, only when the shading needs lighting.
		if(shading>Material3D.PARTICLE_DETAIL){
			if(obj.vN==null)
				obj.createVertexNormal();
			if(obj.glVertexNormalBuf==null)
				obj.deferredVertexBufferNormalCreation(type);
		}
		// Texture coordinates are rebuilt only when their component count changes: three for
		// environment maps at maximum detail, two otherwise.
		if((curMat.envmap!=null)&&(shading==Material3D.MAX_DETAIL)){
			if(obj.texCoordComponentNum!=3){
				obj.texCoordComponentNum=3;
				obj.deferredTextureCoordinateCreation(type);
			}
		}else{
			if(obj.texCoordComponentNum!=2){
				obj.texCoordComponentNum=2;
				if((curMat.texture!=null)||(curMat.opamap!=null))
					obj.deferredTextureCoordinateCreation(type);
			}
		}
		// Materials are applied only on change, so the textured and lit flags from the last
		// application stay valid for repeated materials.
		if(_curMaterial!=curMat){
			_curMaterial=curMat;
			applyMaterial(curMat);
		}
		
		int idxCount=obj.triangleNum;
		int bindex=obj.triangleIndex0,
				eindex=obj.triangleIndex1;
		
		// A valid triangle window whose end is below its start wraps round, e.g. with 100
		// triangles, start 90 and end 10, end becomes 110; if either bound is negative all
		// triangles are drawn.
		if(bindex>=0&&eindex>=0){
			if(eindex>=bindex);
			else
				eindex+=idxCount;
		}else{
			eindex=idxCount;
			bindex=0;
		}
		
		
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, obj.glVertexBuf);
		if(textured){
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);				
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, obj.glTexCoordBuf);
		} else
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if(lit){
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FIXED, 0, obj.glVertexNormalBuf);
		} else
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		
		if(eindex<=idxCount){
			idxCount=eindex-bindex;				
			// Each triangle has three 2-byte indices, so the byte position is the start triangle
			// times six.
			obj.glTriIndexBuf.position((bindex*3)<<1);
			gl.glDrawElements(GL10.GL_TRIANGLES, idxCount*3, GL10.GL_UNSIGNED_SHORT, obj.glTriIndexBuf);
			renderedTriNum+=idxCount;
		}else{
			// A wrapped window is drawn as two calls, first from the start triangle to the end of
			// the buffer, then from index zero, e.g. triangles 90 to 99 then 0 to 9.
			idxCount=obj.triangleNum-bindex;
			obj.glTriIndexBuf.position((bindex*3)<<1);
			gl.glDrawElements(GL10.GL_TRIANGLES, idxCount*3, GL10.GL_UNSIGNED_SHORT, obj.glTriIndexBuf);
			renderedTriNum+=idxCount;
			
			idxCount=eindex-obj.triangleNum;
			obj.glTriIndexBuf.position(0);
			gl.glDrawElements(GL10.GL_TRIANGLES, idxCount*3, GL10.GL_UNSIGNED_SHORT, obj.glTriIndexBuf);
			renderedTriNum+=idxCount;
		}
	}

	public void swapBuffers(){
		// Without double buffering, when the desktop area is smaller than the application, the
		// bars around it are cleared to black with scissoring.
		if(!Desktop.hasDoubleBuffer){
			int x=Desktop.x,y=Desktop.y,w=Desktop.width,h=Desktop.height,
					desktopW=Application.width,desktopH=Application.height;
			if(h<desktopH||w<desktopW){
					gl.glEnable(GL10.GL_SCISSOR_TEST);
					gl.glClearColorx(0, 0, 0, 0);
					// Shorter desktop: bars of height y are cleared at the bottom and the top.
					if(h<desktopH){
						gl.glScissor(0, 0, w, y);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
						gl.glScissor(0, desktopH-y,w, y);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					}else if(w<desktopW){
						// Narrower desktop: bars of width x are cleared at the left and right, the
						// right one a pixel wider.
						gl.glScissor(0, 0, x, desktopH);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
						gl.glScissor(desktopW-x-1, 0,x+1, desktopH);
						gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					}
					gl.glDisable(GL10.GL_SCISSOR_TEST);
			}
		}
		egl.eglSwapBuffers(display, surface);
		// A lost context after the swap stops rendering and restarts the application.
		boolean failedToSwap=egl.eglGetError()==EGL11.EGL_CONTEXT_LOST;
		if(failedToSwap){
			scene.container.stopRender();
			Application.restart("");
		}
	}
	
	/**
	 * Reports whether any EGL context is current on the calling thread; it needs egl, which the
	 * first constructor call sets.
	 */
	public static boolean eglGotContext(){		
		return egl.eglGetCurrentContext()!=EGL10.EGL_NO_CONTEXT;
	}

}
