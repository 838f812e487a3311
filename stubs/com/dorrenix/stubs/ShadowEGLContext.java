package com.dorrenix.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's OpenGL ES 1.x (EGLImpl and GLImpl are native, which Robolectric
 * cannot load). EGLContext.getEGL() hands out a plain EGL10 whose context hands out a plain GL10:
 * calls do nothing, glGenTextures gives fresh ids, GL_MAX_LIGHTS is 8 and glGetString a version
 * text; eglSwapBuffers waits for the screen's refresh. No renderer is rebuilt, so the 3D view
 * stays blank while the game's logic runs.
 */
@Implements(EGLContext.class)
public class ShadowEGLContext {
	private static EGL10 egl;

	@Implementation
	protected static EGL getEGL() {
		if (egl == null)
			egl = (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class[] { EGL10.class }, new StandInEGL());
		return egl;
	}

	static Object defaultValue(Class<?> type) {
		if (type == boolean.class)
			return Boolean.TRUE;
		if (type == int.class)
			return 0;
		if (type == float.class)
			return 0f;
		return null;
	}

	private static class StandInEGL implements InvocationHandler {
		private EGLContext current = EGL10.EGL_NO_CONTEXT;

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("eglGetDisplay"))
				return new EGLDisplay() {};
			// The requested attributes are ignored: one config is always offered and a count of 1
			// reported, where real EGL matches configs against the attribute list.
			if (name.equals("eglChooseConfig")) {
				EGLConfig[] configs = (EGLConfig[]) args[2];
				if (configs != null && configs.length > 0)
					configs[0] = new EGLConfig() {};
				((int[]) args[4])[0] = 1;
				return true;
			}
			if (name.equals("eglCreateContext"))
				return new StandInContext();
			if (name.equals("eglCreateWindowSurface") || name.equals("eglCreatePbufferSurface"))
				return new EGLSurface() {};
			if (name.equals("eglMakeCurrent")) {
				// One current context is kept for all threads, whereas EGL tracks the current
				// context per thread.
				current = (EGLContext) args[3];
				return true;
			}
			if (name.equals("eglGetCurrentContext"))
				return current;
			if (name.equals("eglGetError"))
				return EGL10.EGL_SUCCESS;
			if (name.equals("eglQueryString"))
				return "EGL stand-in";
			if (name.equals("eglSwapBuffers")) {
				ShadowScreenSurfaceView.waitForRefresh();
				return true;
			}
			return defaultValue(method.getReturnType());
		}
	}

	private static class StandInContext extends EGLContext {
		private GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, new StandInGL());

		public GL getGL() {
			return gl;
		}
	}

	private static class StandInGL implements InvocationHandler {
		private int nextTextureId = 1;

		public Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			if (name.equals("glGenTextures")) {
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++)
					ids[(Integer) args[2] + i] = nextTextureId++;
				return null;
			}
			if (name.equals("glGetIntegerv") && args[1] instanceof int[]) {
				if ((Integer) args[0] == GL10.GL_MAX_LIGHTS)
					((int[]) args[1])[(Integer) args[2]] = 8;
				return null;
			}
			if (name.equals("glGetString"))
				return "OpenGL ES-CM 1.1 stand-in";
			if (name.equals("glGetError"))
				return GL10.GL_NO_ERROR;
			// Boolean queries such as glIsEnabled answer false whatever state was set, unlike real
			// GL.
			if (method.getReturnType() == boolean.class)
				return false;
			return ShadowEGLContext.defaultValue(method.getReturnType());
		}
	}
}
