package com.dorrenix.minifc.gameengine.j3d.util;

import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.gui.ImageWarehouse;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.Object3D;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.ArrayListShort;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * All parse state is static, so only one load may run at a time; load clears it when done.
 */
public class J3dsLoader {

    /**
     * When true, a missing model returns null without calling resourceNotFoundException.
     */
    public static boolean allowModelMissing = false;
    private static InputStream input;
    private static int chunkId;
    private static int chunkLength;
    private static int prevChunkLength;
    private static boolean parsingDone;
    private static Group3D currentGroup;
    private static Object3D currentObject;
    private static Material3D currentMaterial;
    private static String objectName;
    private static String materialName;
    private static String basePath;
    private static ImageWarehouse imageWarehouse;

    /**
     * Reads a little-endian 16-bit value.
     */
    private static int readUnsignedShort()
            throws IOException {
        // At end of stream read() returns -1, which makes the result negative. readChunkHeader
        // relies on this to stop.
        return input.read() | (input.read() << 8);
    }

    /**
     * Little-endian. A missing byte also makes the value negative.
     */
    private static int readInt()
            throws IOException {
        return input.read()
                | (input.read() << 8)
                | (input.read() << 16)
                | (input.read() << 24);
    }

    /**
     * Reads a null terminated string. If asLowerCase is true, ASCII capitals
     * are converted to lowercase.
     */
    private static String readString(boolean asLowerCase)
            throws IOException {
        // Each byte maps to one char. A zero byte or the end of the stream ends the string.
        char c;
        StrBuf s = StrBuf.newInstance();

        while (true) {
            c = (char) input.read();
            if (c == 0 || c == 0xFFFF) {
                break;
            }
            if (asLowerCase && (c <= 'Z') && (c >= 'A')) {
                // Adding 0x20 maps 'A'..'Z' onto 'a'..'z'.
                c += 0x20; // convert to lowercase;
            }
            s.append(c);
        }

        String string = s.toString();
        s.destruct();
        return string;
    }

    /**
     * Reads one color sub-chunk and packs it as 0xRRGGBB.
     */
    private static int readColor()
            throws IOException {
        int ret;

        int colorChunkId = readUnsignedShort();
        // The size is discarded, so each id must carry exactly its fixed payload.
        readInt(); // chunk size
        switch (colorChunkId) {
            case 0x0010: { // COLOR_F
                // Components run 0..1. Adding 0.5 before truncating rounds, so 0.5 becomes 128.
                ret = ((int) (255.0f * Float.intBitsToFloat(readInt()) + (float) 0.5) << 16)
                        | ((int) (255.0f * Float.intBitsToFloat(readInt()) + (float) 0.5) << 8)
                        | ((int) (255.0f * Float.intBitsToFloat(readInt()) + (float) 0.5));
                break;
            }

            case 0x0011: { // COLOR_24
                ret = (input.read() << 16)
                        | (input.read() << 8)
                        | input.read();
                break;
            }

            default: {
                throw new IOException("COLOR_F/COLOR_24 expected");
            }
        }

        return ret;
    }

    ;

    /**
     * Returns the percentage on a 0..255 scale.
     */
    private static int readPercentage()
            throws IOException {
        int ret;

        int percentageChunkId = readUnsignedShort();
        readInt(); // chunk size
        switch (percentageChunkId) {
            case 0x0030: { // INT_PERCENTAGE
                // Multiplying first keeps precision: 50 gives 12750 / 100 = 127.
                ret = 255 * readUnsignedShort() / 100;
                break;
            }

            case 0x0031: { // FLOAT_PERCENTAGE
                // Truncates, so 0.5 gives 127.
                ret = (int) (255.0f * Float.intBitsToFloat(readInt()));
                break;
            }

            default: {
                throw new IOException("INT_PERCENTAGE/FLOAT_PERCENTAGE expected");
            }
        }

        return ret;
    }

    ;

    /**
     * Skips the sub-chunk header and returns the name lowercased.
     */
    private static String readTextureName()
            throws IOException {
        readUnsignedShort(); // chunk id
        readInt(); // chunk size
        return readString(true);
    }

    ;

    /**
     * A header is 6 bytes. Only a read past the end makes chunkId negative, since a complete
     * 16-bit read is at most 0xFFFF.
     */
    private static void readChunkHeader()
            throws IOException {
        // The previous length is kept for the texture map cases.
        prevChunkLength = chunkLength;
        chunkId = readUnsignedShort();
        chunkLength = readInt();
        parsingDone = (chunkId < 0);
    }

    ;

    /**
     * Skips the rest of the current chunk.
     *
     * @throws IOException
     */
    private static void skipChunk()
            throws IOException {
        // chunkLength includes the 6 header bytes already read. Skipping stops early at end of
        // stream, and lengths under 6 skip nothing.
        int realChunkLength = chunkLength - 6;

        for (int i = 0; i < realChunkLength && !parsingDone; ++i) {
            parsingDone = (input.read() < 0);
        }
    }

    /**
     * Main load function. Reads in the contents of the given stream and returns a
     * Group3D, or null if the stream does not start with the main chunk.
     */
    private static Group3D loadModel(InputStream input, float scale, String normalizingMode, String normalizingDirection)
            throws IOException {
        J3dsLoader.input = input;
        currentGroup = new Group3D();

        // the first thing in a .3ds file should be the MAIN3DS chunk
        readChunkHeader();
        if (chunkId != 0x4D4D) {
            input.close();
            return null;
        }

        // this keeps reading chunks until the parsingDone flag is set, indicating
        // we've reached the end of the file
        while (!parsingDone) {
            // Chunks are read in one flat loop. Container chunks just continue, so their
            // sub-chunks come next, and unlisted chunks are skipped whole. Current object,
            // material and name carry over between chunks, so file order matters.
            readChunkHeader();

            // determine what type of chunk we're dealing with
            switch (chunkId) {
                case 0x3D3D: // EDIT3DS
                case 0xA040: { // material shininess
                    // no parameters, only sub-chunks
                    break;
                }

                case 0xAFFF: { // EDIT_MATERIAL
                    // material command - a new material for this .3ds file
                    currentMaterial = new Material3D();
                    break;
                }

                case 0x4000: { // EDIT_OBJECT
                    // object command - the name of the next object
                    objectName = readString(false);
                    break;
                }

                case 0x4100: { // triangle mesh
                    // a new object under the last read name
                    currentObject = new Object3D();
                    // The object is stored under the most recent EDIT_OBJECT name, and the mesh
                    // chunks below fill it.
                    currentGroup.addObject(objectName, currentObject);
                    break;
                }

                case 0xA000: { // MATERIAL_NAME
                    // identifies the name of the material
                    materialName = readString(false);
                    // Registered by name here so a later MESH_MAT_GROUP can find it.
                    currentGroup.addMaterial(materialName, currentMaterial);
                    break;
                }

                case 0xA010: { // MATERIAL_AMBIENT
                    // the ambient color is ignored
                    skipChunk();
                    break;
                }

                case 0xA020: { // MATERIAL_DIFFUSE
                    // the diffuse color
                    currentMaterial.color = readColor();
                    break;
                }

                case 0xA030: { // MATERIAL_SPECULAR
                    // the specular color is ignored
                    skipChunk();
                    break;
                }

                case 0xA041: { // shininess strength
                    // stored as the reflectivity
                    float reflectivity = readPercentage();
                    currentMaterial.reflectivity = ((int) reflectivity);
                    break;
                }

                case 0xA081: { // MATERIAL_TWO_SIDE
                    currentMaterial.doubleSide = true;
                    break;
                }

                case 0xA085: { // wireframe
                    currentMaterial.wireframe = true;
                    break;
                }

                case 0xA100: { // shading mode
                    // Only value 1 sets flat; any other value leaves the flag unchanged.
                    if (readUnsignedShort() == 1) {
                        currentMaterial.flat = true;
                    }
                    break;
                }

                case 0xA080: { // MATERIAL_SELF_ILLUM
                    // the self-illumination color
                    currentMaterial.lumiColor = readColor();
                    break;
                }

                case 0xA050: { // MATERIAL_TRANSPARENCY
                    // transparency percentage
                    float transparency = readPercentage();
                    currentMaterial.transparency = ((int) transparency);
                    break;
                }

                case 0xA200: { // MATERIAL_TEXMAP
                    // texture definition for this material
                    // a percentage sub-chunk is read first unless the previous chunk was 15 bytes long
                    if (prevChunkLength != 15) {
                        readPercentage();
                    }
                    String baseName = readTextureName();
                    // With a warehouse, the texture comes from it; otherwise each map builds a new
                    // Texture.
                    currentMaterial.texture = imageWarehouse != null
                            ? imageWarehouse.getTexture(basePath, baseName, true)
                            : new Texture(StringUtil.makeFullResourceName(basePath, baseName)
                            , true
                            );
                    break;
                }

                case 0xA210: { // MATERIAL_OPACITY
                    // opacity map
                    if (prevChunkLength != 15) {
                        readPercentage();
                    }
                    String baseName = readTextureName();
                    currentMaterial.opamap = imageWarehouse != null
                            ? imageWarehouse.getTexture(basePath, baseName, true)
                            : new Texture(StringUtil.makeFullResourceName(basePath, baseName)
                            , true
                            );
                    break;
                }

                case 0xA220: { // MATERIAL_REFLECT
                    // reflection (environment) map
                    if (prevChunkLength != 15) {
                        readPercentage();
                    }
                    String baseName = readTextureName();
                    currentMaterial.envmap = imageWarehouse != null
                            ? imageWarehouse.getTexture(basePath, baseName, true)
                            : new Texture(StringUtil.makeFullResourceName(basePath, baseName)
                            , true
                            );
                    break;
                }

                case 0x4110: { // MESH_VERTEX_LIST
                    // mesh vertex list
                    int count = readUnsignedShort();
                    for (int i = 0; i < count; ++i) {
                        float x = Float.intBitsToFloat(readInt());
                        // The second stored value is used as z and the third as y.
                        float z = Float.intBitsToFloat(readInt());
                        float y = Float.intBitsToFloat(readInt());

                        // Example: stored (1, 2, 3) becomes vertex (-1, 3, -2).
                        currentObject.addVertex(-x, y, -z);
                    }
                    break;
                }

                case 0x4120: { // MESH_FACE_DATA
                    // mesh index list
                    int count = readUnsignedShort();

                    for (int i = 0; i < count; ++i) {
                        int v0 = readUnsignedShort();
                        int v1 = readUnsignedShort();
                        int v2 = readUnsignedShort();
                        readUnsignedShort(); // face flags

                        currentObject.addTriangle(v0, v1, v2);
                    }
                    break;
                }

                case 0x4140: { // MESH_UV_LIST
                    // mesh texture coordinate data
                    int count = readUnsignedShort();
                    // UVs go straight into the backing array, two shorts per vertex starting at
                    // bufferOffset, so the array must already hold 2*count entries there.
                    ArrayListShort uv = currentObject.uv;
                    int base = uv.bufferOffset;
                    short[] buffer = uv.buffer;
                    for (int i = 0; i < count; ++i) {
                        float u = Float.intBitsToFloat(readInt());
                        // V is flipped, and both values are stored as fixed point times 256. For
                        // example, u 0.5 becomes 128 and a stored v of 0.25 becomes 192. Products
                        // outside the short range wrap.
                        float v = 1.0f - Float.intBitsToFloat(readInt());
                        buffer[base + (i << 1)] = (short) (256.0f * u);
                        buffer[base + (i << 1) + 1] = (short) (256.0f * v);
                    }

                    break;
                }

                case 0x4130: { // MESH_MAT_GROUP
                    // a collection of faces which use a specific material
                    String materialName = readString(false);

                    int count = readUnsignedShort();
                    for (int i = 0; i < count; ++i) {
                        // Face indices are discarded, so the whole object takes the material of
                        // the last group read.
                        readUnsignedShort(); // face index
                    }

                    // The lookup is by name, so the material must appear earlier in the file.
                    currentObject.material = currentGroup.getMaterial(materialName);
                    break;
                }

                default: {
                    skipChunk();
                    break;
                }
            }
        }
        ArrayList materials = currentGroup.materials;
        // Runs only after all chunks are read, when every material is complete.
        for (int i = materials.size - 1; i >= 0; --i) {
            Material3D material = (Material3D) (materials.elementAt(i));
            material.tryToUseAlphaTest();
        }
        currentGroup.normalize(scale, normalizingMode, normalizingDirection);
        return currentGroup;
    }

    /**
     * Loads a .3ds model from the resource dir + fn.
     */
    public static Group3D load(String dir, String fn, float scale,
            ImageWarehouse warehouse) {
        return load(dir, fn, scale, warehouse, null, null);
    }

    public static Group3D load(String dir, String fn, float scale,
            ImageWarehouse warehouse, String normalizingMode, String normalizingDirection) {
        return load(dir, fn, scale, warehouse, normalizingMode, normalizingDirection, null);
    }

    public static Group3D load(String dir, String fn, float scale,
            ImageWarehouse warehouse, String normalizingMode, String normalizingDirection, String basePathOverride) {
        Group3D model;

        imageWarehouse = warehouse;

        // prepare the dir path string
        dir = new String(dir);
        // dir must be non-empty. A trailing '/' is added if missing.
        if (dir.charAt(dir.length() - 1) != '/') {
            dir = dir + "/";
        }
        // now split the fn path into file name and dir path
        String filename;

        // translate all '\\'s into '/'s
        fn = fn.replace('\\', '/');
        String path = new String(fn);
        // A directory part in fn is appended to dir: "models" with "ships\\a.3ds" gives dir
        // "models/ships/" and filename "a.3ds".
        int stopAt = path.lastIndexOf('/');
        if (stopAt != -1) {
            filename = path.substring(stopAt + 1);
            dir = new StringBuffer(dir).append(path.substring(0, stopAt + 1)).toString();
        } else {
            filename = fn;
        }

        // Texture names resolve against basePath, which defaults to the model's own directory.
        basePath = (basePathOverride != null) ? basePathOverride : dir;
        fn = StringUtil.makeFullResourceName(dir, filename);
        InputStream inputStream =
                Application.getResourceAsStream(fn);
        if (inputStream == null) {
            if (!allowModelMissing) {
                Application.resourceNotFoundException(fn);
            }
            return null;
        }
        try {
            try {
                model = loadModel(inputStream, scale, normalizingMode, normalizingDirection);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            // Read errors are printed and turn into a null result.
            e.printStackTrace();
            model = null;
        }
        // Static state is cleared so the model and warehouse are not held between loads.
        objectName = null;
        materialName = null;
        basePath = null;
        imageWarehouse = null;
        input = null;
        currentGroup = null;
        currentObject = null;
        currentMaterial = null;

        return model;
    }
}
