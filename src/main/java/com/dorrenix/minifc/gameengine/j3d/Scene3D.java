/*
 * Holds a 3D scene's lights, camera, fog and ambient setting on top of the base Scene's groups and
 * container. init3D builds every group, then creates the render pipeline and the camera for the
 * chosen pipeline id; it does nothing if the scene is already initialized or has no container. The
 * num methods sum counts across the groups, and the group-center helpers hand the group's
 * translation to the pipeline's camera and screen projection, which needs init3D to have created
 * the pipeline.
 */
package com.dorrenix.minifc.gameengine.j3d;

import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3f;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Tuple3i;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.ArrayList;

public class Scene3D extends Scene
{
	public static boolean m3gAvailable = true;

	public static class Fog
	{
		public int frontDistance;
		public int backDistance;
		public int color;

		public Fog(int frontDistance, int backDistance, int color)
		{
			this.frontDistance = frontDistance;
			this.backDistance = backDistance;
			this.color = color;
		}
	}

	public boolean lightingEnabled = true;
	public int ambient;
	public Fog fog;
	public Camera camera;

	public ArrayList lights = new ArrayList(2, "Scene3D.lights");

	public Scene3D zBufferProviderScene;

	/**
	 * Probes for the M3G Graphics3D class once, when the class loads, and clears m3gAvailable if
	 * it is absent.
	 */
	static
	{
		try
		{
			Class.forName("javax.microedition.m3g.Graphics3D");
		}
		catch (ClassNotFoundException cne)
		{
			m3gAvailable = false;
		}
	}

	public Scene3D(int left, int top, int width, int height, int bkgColor, Texture bkgTexture)
	{
		type = 1;
		this.x = left;
		this.y = top;
		this.width = width;
		this.height = height;

		// Each dimension is raised to at least 8, so a zero or negative size becomes 8.
		if (this.width < 8)
		{
			this.width = 8;
		}
		if (this.height < 8)
		{
			this.height = 8;
		}

		this.bkgColor = bkgColor;
		this.bkgTexture = bkgTexture;
	}

	public void destruct()
	{
		// The base class is torn down first, then each light from last to first, then the list and
		// the camera.
		super.destruct();
		if (lights != null)
		{
			Light light;
			for (int i = lights.size - 1; i >= 0; i--)
			{
				light = (Light) lights.elementAt(i);
				light.destruct();
			}
			lights.destruct();
			lights = null;
		}
		if (camera != null)
		{
			camera.destruct();
			camera = null;
		}
	}

	/**
	 * The light is renamed to the given name before it is appended; duplicate names are not
	 * checked.
	 */
	public void addLight(String name, Light light)
	{
		light.name.set(name);
		lights.addElement(light);
	}

	public void removeLight(String name)
	{
		lights.removeElement(name);
	}

	public Group3D getGroup3D(String name)
	{
		return (Group3D) getGroup(name);
	}

	public int numGroups()
	{
		return groups.size;
	}

	public int numMaterials()
	{
		Group3D group;
		int num = 0;
		// Sums over the groups; a scene with no groups gives 0, and the other num methods sum the
		// same way.
		for (int i = 0, total = groups.size; i < total; i++)
		{
			group = (Group3D) groups.elementAt(i);
			num += group.materials.size;
		}
		return num;
	}

	public int numVertices()
	{
		Group3D group;
		int num = 0;
		for (int i = 0, total = groups.size; i < total; i++)
		{
			group = (Group3D) groups.elementAt(i);
			num += group.numVertices();
		}
		return num;
	}

	public int numTriangles()
	{
		Group3D group;
		int num = 0;
		for (int i = 0, total = groups.size; i < total; i++)
		{
			group = (Group3D) groups.elementAt(i);
			num += group.numTriangles();
		}
		return num;
	}

	public int numObjects()
	{
		Group3D group;
		int num = 0;
		for (int i = 0, total = groups.size; i < total; i++)
		{
			group = (Group3D) groups.elementAt(i);
			num += group.objects.size;
		}
		return num;
	}

	public void init3D(int rpipeline)
	{
		init3D(rpipeline, true, null, null);
	}

	public void init3D(int rpipeline, boolean calcCenter)
	{
		init3D(rpipeline, calcCenter, null, null);
	}

	public void
	init3D(int rpipeline, boolean calcCenter, RenderPipeline3D newRenderPipeline3D,
			Camera newCamera)
	{
		// Repeat calls are ignored once initialized, and without a container nothing is built.
		if (!isInitialized())
		{
			// init for each group
			if (container != null)
			{
				Group3D group;
				for (int i = 0, total = groups.size; i < total; i++)
				{
					group = (Group3D) groups.elementAt(i);
					// Every group is built before the pipeline and camera exist, with the pipeline
					// id passed on for its extra 3D data.
					group.build(calcCenter);
					group.buildExtraDataFor3D(rpipeline);
				}

				// render pipeline

				renderPipeline = RenderPipeline3D.createRenderPipeline3D(rpipeline, this, newRenderPipeline3D);
				if (renderPipeline == null)
				{
					Application.throwException("Error: unsupported rendering pipeline implementation.");
				}

				// Camera with a 45 degree field of view, near plane 1 and far plane 10000, sized
				// to the scene.
				camera =
						Camera.createCamera(rpipeline, this, width, height, 45.0f, 1.0f, 10000.0f, Camera.FIXED_MODE, newCamera);

				if (camera == null)
				{
					Application.throwException("Error: unsupported rendering pipeline implementation.");
				}

				Application.gc();
			}
		}
	}

	/**
	 * Scratch tuple so the caller's tuple is not overwritten by getCoordinateOnScreen's in-place
	 * camera transform.
	 */
	private static Tuple3f tempCenter = new Tuple3f();

	public void getGroupCenterInCamera(Tuple3f outCenter, Group3D group)
	{
		// The group's translation column serves as its center; it stays in world coordinates if
		// the scene is not initialized.
		outCenter.x = group.matrix.m03;
		outCenter.y = group.matrix.m13;
		outCenter.z = group.matrix.m23;

		((RenderPipeline3D) renderPipeline).getCoordinateInCamera(outCenter);
	}

	public void getGroupCenterOnScreen(Tuple3i outCenter, Group3D group)
	{
		// The output's z receives the camera-space depth truncated to an int.
		tempCenter.set(group.matrix.m03, group.matrix.m13, group.matrix.m23);

		((RenderPipeline3D) renderPipeline).getCoordinateOnScreen(outCenter, tempCenter);
	}

	public Light getLight(String name)
	{
		return (Light) lights.elementByName(name);
	}
}
