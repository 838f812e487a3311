/*
 * Builds a window's user interface from a template properties file and then runs it: loadTemplate
 * reads each entry, dispatches on its "type" attribute, and builds scenes, sprites, 3D groups,
 * lights, fog, LOD sets, sounds and bitmap fonts into the scenes list and two lookup maps. Each
 * frame, animate drives the preRender hook, render over the visible scenes in list order, an
 * optional buffer swap, the postRender hook and the idle task. Key and pointer input become a
 * pressed-key bitmask, index-key clicks, DVD-style focus moves, and button, checkbox, edit box,
 * hyperlink and tip-box behaviour, all funnelled through virtuallyClickButton and the two mouse
 * procs. Checkbox state is written back into the template properties, and the template is saved by
 * saveIfDirty when the template is unloaded or saveTemplate is called.
 */
package com.dorrenix.minifc.gameengine.gui;

import com.dorrenix.minifc.gameengine.Group;
import com.dorrenix.minifc.gameengine.Scene;
import com.dorrenix.minifc.gameengine.Texture;
import com.dorrenix.minifc.gameengine.j3d.Group3D;
import com.dorrenix.minifc.gameengine.j3d.Light;
import com.dorrenix.minifc.gameengine.j3d.Material3D;
import com.dorrenix.minifc.gameengine.j3d.RenderPipeline3D;
import com.dorrenix.minifc.gameengine.j3d.Scene3D;
import com.dorrenix.minifc.gameengine.j3d.util.Chip3D;
import com.dorrenix.minifc.gameengine.j3d.vecmath.Vector3f;
import com.dorrenix.minifc.gameengine.sprite.SceneSprite;
import com.dorrenix.minifc.gameengine.sprite.Sprite;
import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.RealDevice;
import com.dorrenix.minifc.miniawt.VirtualDevice;
import com.dorrenix.minifc.miniawt.VirtualTPad;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.minifc.miniawt.gdi.BitmapFont;
import com.dorrenix.minifc.miniawt.sound.Sound;
import com.dorrenix.minifc.ministl.ArrayList;
import com.dorrenix.minifc.ministl.Attributes;
import com.dorrenix.minifc.ministl.HashMap;
import com.dorrenix.minifc.ministl.MathUtil;
import com.dorrenix.minifc.ministl.Properties;
import com.dorrenix.minifc.ministl.StrBuf;
import com.dorrenix.minifc.ministl.StringUtil;

import java.util.Enumeration;

import javax.microedition.lcdui.Font;

/**
 * Subclasses customise behaviour through the hooks preRender, postRender, doIdleTask,
 * templateOnLoad, templateOnUnload, processUnknownProperty and displayLoadingMessage, which are
 * all empty here. The warehouses, scenes list and maps are created with the instance, while the
 * template itself only exists between loadTemplate and unloadTemplate.
 */
public class GameCanvas extends Window {
    /**
     * Game action codes, each paired with a one-bit mask for pressedKeys. The directions and
     * ACTION use masks 1, 2, 4, 8 and 16, A to D use 32 to 256, the digit keys use bits 20 to 29,
     * pound uses bit 30 and star uses bit 31, so every key can be tracked in a single int.
     */
    public static final int GAME_A = 9;
    public static final int GAME_ACTION = 8;
    public static final int GAME_ACTION_MASK = 16;
    public static final int GAME_A_MASK = 32;
    public static final int GAME_B = 10;
    public static final int GAME_B_MASK = 64;
    public static final int GAME_C = 11;
    public static final int GAME_C_MASK = 128;
    public static final int GAME_D = 12;
    public static final int GAME_DOWN = 6;
    public static final int GAME_DOWN_MASK = 2;
    public static final int GAME_D_MASK = 256;
    public static final int GAME_LEFT = 2;
    public static final int GAME_LEFT_MASK = 4;
    public static final int GAME_RIGHT = 5;
    public static final int GAME_RIGHT_MASK = 8;
    public static final int GAME_UP = 1;
    public static final int GAME_UP_MASK = 1;
    /**
     * The KEY_ direction, enter and space names reuse the game action numbers. KEY_NUM0 to
     * KEY_NUM9, KEY_POUND and KEY_STAR are the character codes of '0' to '9', '#' and '*', so they
     * compare directly with raw key codes and with index characters taken from the template.
     */
    public static final int KEY_DOWN = 6;
    public static final int KEY_DOWN_MASK = 2;
    public static final int KEY_ENTER = 8;
    public static final int KEY_ENTER_MASK = 16;
    public static final int KEY_LEFT = 2;
    public static final int KEY_LEFT_MASK = 4;
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM0_MASK = 1048576;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM1_MASK = 2097152;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM2_MASK = 4194304;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM3_MASK = 8388608;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM4_MASK = 16777216;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM5_MASK = 33554432;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM6_MASK = 67108864;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM7_MASK = 134217728;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM8_MASK = 268435456;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_NUM9_MASK = 536870912;
    public static final int KEY_POUND = 35;
    public static final int KEY_POUND_MASK = 1073741824;
    public static final int KEY_RIGHT = 5;
    public static final int KEY_RIGHT_MASK = 8;
    public static final int KEY_SPACE = 8;
    public static final int KEY_STAR = 42;
    /**
     * This is Integer.MIN_VALUE, the sign bit, so pressedKeys is negative while star is held; test
     * it with a bitwise and, never with a sign or greater-than check.
     */
    public static final int KEY_STAR_MASK = -2147483648;
    public static final int KEY_UP = 1;
    public static final int KEY_UP_MASK = 1;
    /**
     * Static, and so shared by every canvas: five texture slots that setDVDActionToken replaces as
     * a set, with null where no name was given.
     */
    public static Texture[] _DVDActionTokens = null;
    /**
     * Static: the tip box most recently shown by a TIPLINK press. While it is non-null,
     * navigateDvd ignores direction presses, and when autoCloseTipBox is false the next pointer
     * press hides it.
     */
    public static Sprite _pPoppedOutTipBox = null;
    /**
     * When set, addBitmapFont stores nothing and BitmapFont template entries are skipped, so any
     * sprite that names a font gets null from getBitmapFont.
     */
    public static boolean disableBitmapFont = false;
    /**
     * Written by pickSprite and virtuallyClickButton and read by
     * defaultMouseProcAfterEventListener to decide which GUI behaviour runs; cleared by
     * clearResources and after a replacing template load.
     */
    Sprite currentPickedSprite;
    /**
     * True only while loadTemplate is running; during that time paint shows the progress message
     * instead of rendering the scenes.
     */
    private boolean loading;
    /**
     * Null before the first load and after unloadTemplate; loadTemplate treats null as a first
     * load and clears all resources.
     */
    private Properties template;
    /**
     * Key code of the most recent key release, or 0 after a press. getClickedKey and
     * getCurrentClickedKey read it and reset it.
     */
    public int clickedKey;
    /**
     * Ticker interval captured by animate, then handed to render, preRender and postRender for the
     * same frame.
     */
    private float frameInterval;
    /**
     * Reset by every loadTemplate and changed by a PageSetting entry. Because entries are
     * processed in key order, only sprites loaded after that entry take the new colour.
     */
    private int defaultTextColor;
    private int defaultTextColorBright;
    /**
     * Key code of the last press that clicked an index item, used by defaultKeyboardProc to
     * suppress repeats of that key; 0 otherwise.
     */
    private int lastNavigationKey;
    /**
     * Set when a persistent checkbox or edit box changes, or by saveTemplate; saveIfDirty writes
     * the template only while it is set.
     */
    private boolean templateDirty;
    /**
     * Progress from 0 to 100 for the current load; paint turns it into dots with a shift by 4.
     */
    private int loadingProgress;
    /**
     * Exists only during loadTemplate: it collects every sprite created, including clones, so
     * rescaleSpriteClips can adjust them, and it is destructed at the end of the load.
     */
    private ArrayList loadedSprites;
    public GameCanvas.DvdNavigationBoundaryListener pDvdNavigationBoundaryListener;
    public GameCanvas.TemplateLoadingProgressListener pTemplateLoadingProgressListener;
    /**
     * Bitmask of held keys built from the *_MASK constants by defaultKeyboardProc; it is zeroed by
     * every virtual click, clearKeyEvent and loadTemplate.
     */
    public int pressedKeys;
    /**
     * When true, pointer picking and index-key matching stop at the topmost visible sprite scene
     * even when nothing there matches; when false, the search continues into lower scenes.
     */
    public boolean pickingInTopScene = true;
    /**
     * When set, a held navigation key keeps reaching the scenes even after it clicked an index
     * item, so focus keeps moving while the key is down.
     */
    public boolean continuousDvdAction = false;
    /**
     * When true, a tip box hides as soon as its link is released; when false, it stays up until
     * the next pointer press anywhere.
     */
    public boolean autoCloseTipBox = false;
    public boolean autoNormalizeTexture = false;
    public ImageWarehouse imageWarehouse = new ImageWarehouse();
    public ModelWarehouse modelWarehouse = new ModelWarehouse();
    public SoundWarehouse soundWarehouse = new SoundWarehouse();
    /**
     * Controls the fallback progress display: it applies only when no progress listener is set,
     * and paint then writes the dotted message into the waiting box.
     */
    public boolean displayDefaultLoadingProgressBar = true;
    /**
     * List order is the stacking order. render draws from first to last, while pickSprite and
     * defaultKeyboardProc search from last to first, so the last scene added is treated as the top
     * one.
     */
    public ArrayList scenes = new ArrayList(8, "GameCanvas._scenes");
    private String templateName = "";
    private String templateDocBase = "";
    /**
     * Holds sounds and other user values by key. The StrBuf keys are copies made by putUserObject,
     * and clearResources destructs them; the values are not destructed there.
     */
    private HashMap userObjects = new HashMap();
    /**
     * The map owns its StrBuf keys and the fonts; clearResources destructs both before clearing
     * the map.
     */
    private HashMap bitmapFonts = new HashMap();
    /**
     * Reused for every progress update so that paint does not allocate a new buffer each time.
     */
    private StrBuf loadingMessage = StrBuf.newInstance();

    /**
     * Delegates to Application.getTextFromLT and passes along the fallback text.
     */
    public static String LT_TEXT(String textId, String defaultText) {
        return Application.getTextFromLT(textId, defaultText);
    }

    /**
     * Identity wrapper: the character is returned unchanged.
     */
    public static char _TEXT(char c) {
        return c;
    }

    /**
     * Identity wrapper: the string is returned unchanged.
     */
    public static String _TEXT(String text) {
        return text;
    }

    /**
     * Maps a detail-level name, compared case-insensitively, to its Material3D constant; null maps
     * to LOW, and any other text is parsed as a number, so "3" gives 3.
     */
    private static int parseDetailLevel(StrBuf level) {
        if (level == null) {
            return Material3D.LOW_DETAIL;
        } else if (level.equalsIgnoreCase("LOW")) {
            return Material3D.LOW_DETAIL;
        } else if (level.equalsIgnoreCase("NORMAL")) {
            return Material3D.NORMAL_DETAIL;
        } else if (level.equalsIgnoreCase("PARTICLE")) {
            return Material3D.PARTICLE_DETAIL;
        } else if (level.equalsIgnoreCase("HIGH")) {
            return Material3D.HIGH_DETAIL;
        } else {
            return level.equalsIgnoreCase("MAX") ? Material3D.MAX_DETAIL : level.parseInt();
        }
    }

    /**
     * Walks the scenes from the top down, considering only visible sprite scenes (type 0). The
     * canvas point is shifted into scene coordinates by subtracting the scene origin, so a scene
     * at (40,20) is asked about (60,30) when the point is (100,50). The result is both stored in
     * currentPickedSprite and returned, and a null result also clears the field.
     */
    private Group pickSprite(int pointX, int pointY) {
        this.currentPickedSprite = null;

        for (int i = this.scenes.size - 1; i >= 0; --i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.type == 0) {
                SceneSprite sceneSprite = (SceneSprite) scene;
                if (sceneSprite.visible) {
                    this.currentPickedSprite = sceneSprite.pickSpriteAt(pointX - scene.x, pointY - scene.y);
                    // A hit always ends the search. A miss ends it only when pickingInTopScene is
                    // set; otherwise the scene below gets its turn.
                    if (this.pickingInTopScene || this.currentPickedSprite != null) {
                        break;
                    }
                }
            }
        }

        return this.currentPickedSprite;
    }

    /**
     * Buffered scenes are shown in render by flipBuffer rather than drawn again, so a change to
     * their sprites stays invisible until this refresh runs. It is called after each GUI state
     * change and around templateOnLoad.
     */
    private void updateBufferedScenes() {
        int count = this.scenes.size;

        for (int i = 0; i < count; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.visible && scene.buffered) {
                scene.updateBuffer(true);
            }
        }

    }

    /**
     * A registered listener takes priority and then receives the template name with the value.
     * Otherwise, if the default bar is enabled, update is called; while loading is true, paint
     * turns loadingProgress into the dotted message.
     */
    private void setLoadingProgress(int progress) {
        this.loadingProgress = progress;
        if (this.pTemplateLoadingProgressListener != null) {
            this.pTemplateLoadingProgressListener.handleProgressEvent(this.templateName, progress);
        } else if (this.displayDefaultLoadingProgressBar) {
            this.update();
        }

    }

    /**
     * Moves or activates DVD-style focus in one sprite scene. For ACTION with a focused item, the
     * focused item is clicked through virtuallyClickButton, as a press or a release to match the
     * key action. For direction presses, when no tip box is open, it picks the visible, reachable,
     * GUI-typed and filter-approved sprite that lies on the requested side of the current focus
     * with the lowest score. If no sprite qualifies, the boundary listener is told.
     */
    private final void navigateDvd(SceneSprite scene, int action, int direction) {
        // With no focused item the start point is (-16,-16), above and left of the scene. From
        // there only RIGHT and DOWN can find candidates, which is what setFocusOnFirstItem relies
        // on.
        int focusY = -16;
        Sprite focused = scene.focusedItem;
        if (direction == GAME_ACTION && focused != null) {
            if (focused.visible) {
                this.virtuallyClickButton(focused, action == KEY_RELEASED ? MOUSE_STATUS_UP : MOUSE_STATUS_DOWN);
            }

        } else if (_pPoppedOutTipBox == null && action == KEY_PRESSED) {
            int focusX;
            if (focused != null) {
                focusX = focused.x + (focused.width >> 1);
                focusY = focused.y + (focused.height >> 1);
            } else {
                focusX = -16;
            }

            ArrayList groups = scene.groups;
            int count = groups.size;
            // The priority level is limited to 0..100; it is the weight on the cross-axis
            // distance. At 0 only the distance along the movement counts, and at 100 staying in
            // line dominates.
            int priority = MathUtil.crop(scene.DvdNavigationDirectionPriorityLevel, 0, 100);
            int bestScore = Integer.MAX_VALUE;
            Sprite best = null;

            for (int i = 0; i < count; ++i) {
                Sprite candidate = (Sprite) groups.elementAt(i);
                // The candidate is skipped if it is hidden, marked unreachable, not a GUI item,
                // the current focus, or rejected by the scene's optional item filter listener.
                if (!candidate.visible || candidate.dvdNavigationUnreachable || candidate.guiType == 0 || candidate == focused || scene.pDvdNavigationItemFilterListener != null && !scene.pDvdNavigationItemFilterListener.isItemQualified(focused, candidate)) {
                    continue;
                }

                int support = scene.DvdNavigationDirectionSupport;
                int centerX = candidate.x + (candidate.width >> 1);
                int centerY = candidate.y + (candidate.height >> 1);
                int distanceX = Math.abs(centerX - focusX);
                int distanceY = Math.abs(centerY - focusY);
                int score;
                // DvdNavigationDirectionSupport 0 allows both axes, 1 allows only left/right and 2
                // allows only up/down. A candidate must also lie strictly beyond the focus centre
                // in the pressed direction. For example, with the focus at (100,100), RIGHT and
                // priority 10, a candidate at (150,100) scores 0*10+50=50 and one at (120,130)
                // scores 30*10+20=320, so the first one wins.
                if ((direction == GAME_LEFT || direction == GAME_RIGHT) && (support == 0 || support == 1)) {
                    if ((direction != GAME_LEFT || centerX < focusX) && (direction != GAME_RIGHT || centerX > focusX)) {
                        // distance across the movement direction is weighted by the priority level
                        score = distanceY * priority + distanceX;
                    } else {
                        continue;
                    }
                } else if ((direction == GAME_UP || direction == GAME_DOWN) && (support == 0 || support == 2) && (direction != GAME_UP || centerY < focusY) && (direction != GAME_DOWN || centerY > focusY)) {
                    score = distanceX * priority + distanceY;
                } else {
                    continue;
                }

                // Because the test uses >=, a tie goes to the later candidate in the scene's group
                // list.
                if (bestScore >= score) {
                    bestScore = score;
                    best = candidate;
                }
            }

            if (best != null) {
                scene._setDVDNavigationFocus(best, true);
            } else if (this.pDvdNavigationBoundaryListener != null) {
                this.pDvdNavigationBoundaryListener.onReachBoundary(scene, action, direction);
            }
        }
    }

    /**
     * Records the status under the sprite's name as a "status" attribute in the in-memory
     * template. The file is written only through saveIfDirty, and getCheckboxStatus reads the
     * value back.
     */
    private void saveSpriteStatus(Sprite sprite) {
        this.template.setPropertyAttribute(sprite.name.toString(), "status", String.valueOf(sprite.status));
    }

    /**
     * Builds a level-of-detail set. The "model" attribute lists file names such as "(a.m;b.m)":
     * the parentheses are trimmed and the text is split on ';', and it must give at least levelNum
     * names. Each level is fetched from the model warehouse at the same radius and detail level.
     * The set is attached to the Group3D named by "container", found through getGroup across all
     * scenes; if no such group exists, the levels are loaded but attached nowhere.
     */
    private void loadLOD(Attributes attributes) {
        float radius = attributes.getAttributeFloat("radius", 1.0F);
        int levelNum = attributes.getAttributeInt("levelNum", 1);
        float segment = attributes.getAttributeFloat("segment", 1.0F);
        int detailLevel = parseDetailLevel(attributes.getAttribute("detailLevel"));
        StrBuf modelList = StrBuf.newInstance(attributes.getAttribute("model"));
        modelList.trim("()");
        StrBuf[] models = StringUtil.split(modelList, ';');
        modelList.destruct();
        StrBuf wanted = attributes.getAttribute("wantedObjectsWhenNormalize");
        StrBuf unwanted = attributes.getAttribute("unwantedObjectsWhenNormalize");
        Group3D[] levels = new Group3D[levelNum];

        for (int i = 0; i < levelNum; ++i) {
            levels[i] = this.modelWarehouse.getModel(this.templateDocBase, models[i].toString(), radius, this.imageWarehouse, wanted != null ? wanted.toString() : null, unwanted != null ? unwanted.toString() : null);
            levels[i].setDetailLevel(detailLevel);
            models[i].destruct();
        }

        StrBuf containerName = attributes.getAttribute("container");
        Group3D container = (Group3D) this.getGroup(containerName != null ? containerName.toString() : null);
        if (container != null) {
            container.setLODObject(levels, levelNum, segment);
        }

    }

    /**
     * Creates either a Chip3D from width, height, orientation, texture and alpha attributes, or a
     * model from the warehouse for any other type. An entry that is not a chip needs a "model"
     * attribute: without one, group stays null and the field assignments below throw, which the
     * catch in loadTemplate logs. The container must name an existing Scene3D.
     */
    private void loadGroup3D(StrBuf name, Attributes attributes) {
        boolean isChip = attributes.getAttribute("type").equals("Chip3D");
        float radius = attributes.getAttributeFloat("radius", 1.0F);
        Group3D group;
        if (isChip) {
            int width = attributes.getAttributeInt("width", 1);
            int height = attributes.getAttributeInt("height", 1);
            int orientation = attributes.getAttributeInt("orientation", 2);
            StrBuf textureName = attributes.getAttribute("texture");
            Texture texture = textureName != null ? this.imageWarehouse.getTexture(this.templateDocBase, textureName.toString(), true) : null;
            StrBuf alphaName = attributes.getAttribute("alpha");
            Texture alpha = alphaName != null ? this.imageWarehouse.getTexture(this.templateDocBase, alphaName.toString(), true) : null;
            boolean mirror = attributes.getAttributeBool("mirror", false);
            group = new Chip3D(radius, width, height, orientation, texture, alpha, mirror);
        } else {
            StrBuf wanted = attributes.getAttribute("wantedObjectsWhenNormalize");
            StrBuf unwanted = attributes.getAttribute("unwantedObjectsWhenNormalize");
            StrBuf model = attributes.getAttribute("model");
            if (model != null) {
                group = this.modelWarehouse.getModel(this.templateDocBase, model.toString(), radius, this.imageWarehouse, wanted != null ? wanted.toString() : null, unwanted != null ? unwanted.toString() : null);
            } else {
                group = null;
            }
        }

        group.visible = attributes.getAttributeBool("visible", true);
        group.setDetailLevel(parseDetailLevel(attributes.getAttribute("detailLevel")));
        group.setEnvEnabled(attributes.getAttributeBool("environmentEnabled", true));
        group.billboard = attributes.getAttributeInt("billboard", 0);
        group.cullingPolicy = attributes.getAttributeInt("cullingPolicy", 1);
        Scene3D container = (Scene3D) this.getContainerScene(attributes);
        int number = attributes.getAttributeInt("number", 0);
        // With number > 0 the group is added that many times under the name plus an index; "tree"
        // with number 3 gives tree0, tree1 and tree2. The first one is the loaded group itself and
        // the rest are clones.
        if (number > 0) {
            String baseName = name.toString();

            for (int i = 0; i < number; ++i) {
                container.addGroup((new StringBuffer()).append(baseName).append(i).toString(), i == 0 ? group : group.getClone());
            }
        } else {
            container.addGroup(name.toString(), group);
        }

    }

    /**
     * Creates a SceneSprite (sceneType 0) or a Scene3D (sceneType 1) and adds it with addScene;
     * any other type creates nothing. Sizes and positions in virtual units are converted with
     * Desktop.virtualToDesktop, while a size containing '%' is a share of the canvas, rounded: a
     * canvas 480 wide at 50% gives (int)(480*50*0.01+0.5)=240. Missing sizes take the full canvas
     * size.
     */
    private void loadScene(StrBuf name, Attributes attributes, int sceneType) {
        int canvasWidth = this.width;
        int canvasHeight = this.height;
        StrBuf widthText = attributes.getAttribute("width");
        int sceneWidth;
        if (widthText != null) {
            int value = attributes.getAttributeInt("width", 0);
            sceneWidth = widthText.indexOf('%') != -1 ? (int) ((float) canvasWidth * value * 0.01F + 0.5F) : Desktop.virtualToDesktop(value);
        } else {
            sceneWidth = canvasWidth;
        }

        StrBuf heightText = attributes.getAttribute("height");
        int sceneHeight;
        if (heightText != null) {
            int value = attributes.getAttributeInt("height", 0);
            sceneHeight = heightText.indexOf('%') != -1 ? (int) ((float) canvasHeight * value * 0.01F + 0.5F) : Desktop.virtualToDesktop(value);
        } else {
            sceneHeight = canvasHeight;
        }

        StrBuf xText = attributes.getAttribute("x");
        int sceneX;
        if (xText != null && xText.equals("CENTER")) {
            // The shift binds more loosely than the minus, so the whole difference is halved: a
            // 240-wide scene on a 480-wide canvas gets x=120.
            sceneX = canvasWidth - sceneWidth >> 1;
        } else {
            sceneX = Desktop.virtualToDesktop(attributes.getAttributeInt("x", 0));
            int containerWidth = attributes.getAttributeInt("virtualContainerWidth", 0);
            // A positive virtualContainerWidth centres a virtual box of that width on the canvas,
            // and x is taken relative to that box, so x is moved by half of the spare canvas
            // width.
            if (containerWidth > 0) {
                sceneX += canvasWidth - Desktop.virtualToDesktop(containerWidth) >> 1;
            }
        }

        StrBuf yText = attributes.getAttribute("y");
        int sceneY;
        if (yText != null && yText.equals("CENTER")) {
            sceneY = canvasHeight - sceneHeight >> 1;
        } else {
            sceneY = Desktop.virtualToDesktop(attributes.getAttributeInt("y", 0));
            int containerHeight = attributes.getAttributeInt("virtualContainerHeight", 0);
            if (containerHeight > 0) {
                sceneY += canvasHeight - Desktop.virtualToDesktop(containerHeight) >> 1;
            }
        }

        int bkgColor = attributes.getAttributeColor("bkgColor", -1);
        StrBuf bkgTextureName = attributes.getAttribute("bkgTexture");
        Texture bkgTexture;
        if (bkgTextureName != null) {
            bkgTexture = this.imageWarehouse.getTexture(this.templateDocBase, bkgTextureName.toString(), false);
        } else {
            bkgTexture = null;
        }

        Scene scene = null;
        if (sceneType == 0) {
            int indexTextColor = attributes.getAttributeColor("indexTextColor", 16776960);
            int indexTextSize = Desktop.virtualToDesktop(attributes.getAttributeInt("indexTextSize", 14));
            int indexOffsetX = Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetX", 0));
            int indexOffsetY = Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetY", 0));
            int navigationMode = 0;
            StrBuf navigationModeText = attributes.getAttribute("navigationMode");
            if (navigationModeText != null) {
                // "INDEX_MODE" gives 0 and "DVD_MODE" gives 1; any other text is parsed as a
                // number. Mode 0 is the index mode that defaultKeyboardProc and loadTemplate test
                // for.
                navigationMode = navigationModeText.equals("INDEX_MODE") ? 0 : (navigationModeText.equals("DVD_MODE") ? 1 : navigationModeText.parseInt());
            }

            scene = new SceneSprite(sceneX, sceneY, sceneWidth, sceneHeight, bkgColor, bkgTexture, indexTextColor, indexTextSize, indexOffsetX, indexOffsetY, navigationMode);
        }

        if (sceneType == 1) {
            scene = new Scene3D(sceneX, sceneY, sceneWidth, sceneHeight, bkgColor, bkgTexture);
            Scene3D scene3D = (Scene3D) scene;
            scene3D.ambient = attributes.getAttributeColor("ambient", scene3D.ambient);
        }

        if (scene != null) {
            scene.visible = attributes.getAttributeBool("visible", true);
            scene.buffered = attributes.getAttributeBool("buffered", false);
            scene.transparentColor = attributes.getAttributeColor("transparentColor", 0);
            this.addScene(name.toString(), scene);
        }

    }

    /**
     * Returns null when there is no "container" attribute or no scene of that name. Callers cast
     * the result and use it directly, so a container scene must be loaded before the entries that
     * refer to it.
     */
    private Scene getContainerScene(Attributes attributes) {
        StrBuf containerName = attributes.getAttribute("container");
        return containerName != null ? this.getScene(containerName.toString()) : null;
    }

    /**
     * Releases everything a template created. Each scene is destructed, the list is emptied and
     * the warehouse stocks are emptied; sound stock is kept when RealDevice.osSubtype is 4. The
     * user-object keys are destructed, and fonts are destructed with their keys. The maps are
     * enumerated before they are cleared so the owned keys can still be reached.
     */
    private void clearResources() {
        int count = this.scenes.size;

        for (int i = 0; i < count; ++i) {
            ((Scene) this.scenes.elementAt(i)).destruct();
        }

        this.scenes.removeAllElements();
        this.imageWarehouse.cleanStock();
        this.modelWarehouse.cleanStock();
        if (RealDevice.osSubtype != 4) {
            this.soundWarehouse.cleanStock();
        }

        Enumeration userKeys = this.userObjects.keys();
        while (userKeys.hasMoreElements()) {
            Object key = userKeys.nextElement();
            if (key instanceof StrBuf) {
                ((StrBuf) key).destruct();
            }
        }

        this.userObjects.clear();

        Enumeration fontKeys = this.bitmapFonts.keys();
        while (fontKeys.hasMoreElements()) {
            Object key = fontKeys.nextElement();
            ((BitmapFont) this.bitmapFonts.get(key)).destruct();
            ((StrBuf) key).destruct();
        }

        this.bitmapFonts.clear();
        this.currentPickedSprite = null;
        this.loadingMessage.clear();
        Application._clearXBuffer();
        Application.gc();
    }

    /**
     * Writes the template only when a change was flagged, then clears the flag so a second call
     * writes nothing.
     */
    private void saveIfDirty() {
        if (this.templateDirty) {
            this.template.save();
            this.templateDirty = false;
        }

    }

    /**
     * Used only when the desktop has no double buffer. The virtual touch pad is painted first,
     * then every visible scene whose render pipeline type is above 0 has that pipeline swapped as
     * a RenderPipeline3D.
     */
    private void swapRenderBuffers() {
        VirtualTPad virtualTPad = Application.desktop.getVirtualTPad();
        if (virtualTPad != null) {
            virtualTPad._paint();
        }

        int count = this.scenes.size;

        for (int i = 0; i < count; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.visible && scene.renderPipeline != null && scene.renderPipeline.type > 0) {
                ((RenderPipeline3D) scene.renderPipeline).swapBuffers();
            }
        }

    }

    /**
     * After scaling, a texture's size can differ from its original size, so the clip rectangles of
     * non-tiled sprites are scaled by the same ratio. A clipW of 64 on a texture that went from
     * 128 to 96 wide becomes 64*96/128=48. Multiplying before dividing keeps integer precision,
     * and the result is truncated. If the normal texture is null, the bright texture is used.
     */
    private void rescaleSpriteClips() {
        int count = this.loadedSprites.size;

        for (int i = 0; i < count; ++i) {
            Sprite sprite = (Sprite) this.loadedSprites.elementAt(i);
            if (!sprite.textureTiling) {
                Texture texture = sprite.texture;
                if (texture == null) {
                    texture = sprite.textureBright;
                }

                if (texture != null && (texture.originalWidth != texture.width || texture.originalHeight != texture.height)) {
                    sprite.clipW = sprite.clipW * texture.width / texture.originalWidth;
                    sprite.clipH = sprite.clipH * texture.height / texture.originalHeight;
                }
            }
        }

    }

    /**
     * Replaces the shared five-slot set: the old textures are destructed, then each non-null name
     * is loaded relative to docBase and resized from virtual to desktop units. names must have at
     * least five entries, and a null entry leaves an empty slot.
     */
    public static void setDVDActionToken(String docBase, String[] names) {
        if (_DVDActionTokens != null) {
            for (int i = 0; i < 5; ++i) {
                if (_DVDActionTokens[i] != null) {
                    _DVDActionTokens[i].destruct();
                }
            }

            _DVDActionTokens = null;
        }

        _DVDActionTokens = new Texture[5];

        for (int i = 0; i < 5; ++i) {
            if (names[i] != null) {
                Texture texture = new Texture(StringUtil.makeFullResourceName(docBase, names[i]), false);
                texture.resize(Desktop.virtualToDesktop(texture.width), Desktop.virtualToDesktop(texture.height));
                _DVDActionTokens[i] = texture;
            } else {
                _DVDActionTokens[i] = null;
            }
        }

    }

    /**
     * The map takes ownership of the key, so loadTemplate passes a fresh StrBuf copy that
     * clearResources can later destruct.
     */
    public void addBitmapFont(StrBuf name, BitmapFont font) {
        if (!disableBitmapFont) {
            this.bitmapFonts.put(name, font);
        }

    }

    /**
     * Adding the same instance twice does nothing. The scene is named, linked to this canvas and
     * pointed at the desktop graphics buffer. A buffered scene gets its bitmap through getBitmap,
     * and the scene is appended, so it becomes the top of the stacking order.
     */
    public void addScene(String name, Scene scene) {
        if (this.scenes.indexOf(scene) == -1) {
            scene.name.set(name);
            scene.container = this;
            scene._targetBitmap = Application.desktop.graphicBuffer;
            if (scene.buffered) {
                scene.getBitmap();
            }

            this.scenes.addElement(scene);
        }

    }

    /**
     * Per-frame driver. The ticker tick tells whether the idle task is due, and the interval is
     * stored before the hooks and render run so that all of them see the same value. The idle
     * interval is scaled by 0.001 before it is passed on, so 500 becomes 0.5.
     */
    @Override
    public final void animate() {
        boolean idleDue = this._ticker.tick();
        this.frameInterval = this._ticker.interval;
        this.preRender(this.frameInterval);
        this.render(false);
        if (!Desktop.hasDoubleBuffer) {
            this.swapRenderBuffers();
        }

        this.postRender(this.frameInterval);
        if (idleDue) {
            this.doIdleTask((float) this._ticker.idleTaskInterval * 0.001F);
        }

    }

    public void clearKeyEvent() {
        this.pressedKeys = 0;
        this.clickedKey = 0;
    }

    /**
     * On activation a repaint is requested unless a render is already in progress, and the ticker
     * is reset before frames resume.
     */
    @Override
    public void defaultActivationProc(boolean activated) {
        if (activated) {
            if (!this._isRendering) {
                this.repaint();
            }

            this._ticker.reset();
        }

    }

    /**
     * Key handling in three stages: clickedKey and the pressedKeys bitmask are updated, then
     * visible sprite scenes are searched from the top. In index mode the first visible GUI sprite
     * whose _index equals the key code or the game action is virtually clicked, and the method
     * returns. In DVD mode a navigation key is passed to navigateDvd.
     */
    @Override
    public final void defaultKeyboardProc(int action, int keyCode) {
        // The initial value serves the GAME_LEFT case, which only sets clearMask.
        int setMask = GAME_LEFT_MASK;
        int gameAction = -1;

        try {
            gameAction = Application.desktop.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // keys without a game action keep -1
        }

        // Only a release records a key, so getClickedKey reports completed clicks; a press resets
        // it to 0.
        this.clickedKey = action == KEY_RELEASED ? keyCode : 0;
        int numKeyMask;
        // The digit, star and pound masks are used only when the key maps to no game action,
        // through the default branch below.
        switch (keyCode) {
            case KEY_POUND:
                numKeyMask = KEY_POUND_MASK;
                break;
            case KEY_STAR:
                numKeyMask = KEY_STAR_MASK;
                break;
            case KEY_NUM0:
                numKeyMask = KEY_NUM0_MASK;
                break;
            case KEY_NUM1:
                numKeyMask = KEY_NUM1_MASK;
                break;
            case KEY_NUM2:
                numKeyMask = KEY_NUM2_MASK;
                break;
            case KEY_NUM3:
                numKeyMask = KEY_NUM3_MASK;
                break;
            case KEY_NUM4:
                numKeyMask = KEY_NUM4_MASK;
                break;
            case KEY_NUM5:
                numKeyMask = KEY_NUM5_MASK;
                break;
            case KEY_NUM6:
                numKeyMask = KEY_NUM6_MASK;
                break;
            case KEY_NUM7:
                numKeyMask = KEY_NUM7_MASK;
                break;
            case KEY_NUM8:
                numKeyMask = KEY_NUM8_MASK;
                break;
            case KEY_NUM9:
                numKeyMask = KEY_NUM9_MASK;
                break;
            default:
                numKeyMask = 0;
                break;
        }

        // pressing a direction releases the opposite one
        int clearMask;
        switch (gameAction) {
            case GAME_UP:
                clearMask = GAME_DOWN_MASK;
                setMask = GAME_UP_MASK;
                break;
            case GAME_LEFT:
                clearMask = GAME_RIGHT_MASK;
                break;
            case GAME_RIGHT:
                clearMask = GAME_LEFT_MASK;
                setMask = GAME_RIGHT_MASK;
                break;
            case GAME_DOWN:
                clearMask = GAME_UP_MASK;
                setMask = GAME_DOWN_MASK;
                break;
            case GAME_ACTION:
                setMask = GAME_ACTION_MASK;
                clearMask = 0;
                break;
            case GAME_A:
                setMask = GAME_A_MASK;
                clearMask = 0;
                break;
            case GAME_B:
                setMask = GAME_B_MASK;
                clearMask = 0;
                break;
            case GAME_C:
                setMask = GAME_C_MASK;
                clearMask = 0;
                break;
            case GAME_D:
                setMask = GAME_D_MASK;
                clearMask = 0;
                break;
            default:
                setMask = numKeyMask;
                clearMask = 0;
                break;
        }

        // A press sets its own bit and then drops the opposite direction. With DOWN held (2),
        // pressing UP gives 2|1=3 and then 3&~2=1. A release clears only the key's own bit.
        if (action == KEY_PRESSED) {
            this.pressedKeys = setMask | this.pressedKeys;
            this.pressedKeys = ~clearMask & this.pressedKeys;
        } else {
            this.pressedKeys &= ~setMask;
        }

        boolean isNavigationKey = true;
        if (gameAction != GAME_LEFT && gameAction != GAME_RIGHT && gameAction != GAME_UP && gameAction != GAME_DOWN && gameAction != GAME_ACTION) {
            isNavigationKey = false;
        }

        // A repeated press of the same key is ignored until that key is released, so holding a key
        // clicks an index item only once. Releases (action 0) always pass. With continuousDvdAction
        // set, held navigation keys keep moving the focus. lastNavigationKey becomes non-zero only
        // when a press clicks an index item, and any release clears it.
        if (this.lastNavigationKey != keyCode || action == KEY_RELEASED || isNavigationKey && this.continuousDvdAction) {
            // Top scene first; hidden scenes and 3D scenes are skipped.
            for (int i = this.scenes.size - 1; i >= 0; --i) {
                Scene scene = (Scene) this.scenes.elementAt(i);
                if (scene.visible && scene.type == 0) {
                    boolean indexMode;
                    if (((SceneSprite) scene).keyboardNavigationMode == 0) {
                        indexMode = true;
                    } else {
                        indexMode = false;
                    }

                    if (indexMode) {
                        ArrayList groups = scene.groups;
                        int count = groups.size;

                        for (int j = 0; j < count; ++j) {
                            Sprite sprite = (Sprite) groups.elementAt(j);
                            int index = sprite._index;
                            // _index holds either a game action or the character of the template's
                            // "index" text, so "5" matches raw key code 53, which is KEY_NUM5, and
                            // "UP" matches game action 1. Index 0 means that no index is set.
                            if (sprite.visible && sprite.guiType != 0 && index != 0 && (index == keyCode || index == gameAction)) {
                                this.virtuallyClickButton(sprite, action == KEY_RELEASED ? MOUSE_STATUS_UP : MOUSE_STATUS_DOWN);
                                this.pressedKeys = 0;
                                this.clickedKey = 0;
                                this.lastNavigationKey = action == KEY_RELEASED ? 0 : keyCode;
                                return;
                            }
                        }
                    } else if (isNavigationKey) {
                        this.navigateDvd((SceneSprite) scene, action, gameAction);
                    }

                    // A DVD-mode scene always ends the search, whatever happened in it. An
                    // index-mode scene without a match ends it only when pickingInTopScene is set;
                    // otherwise lower scenes are tried.
                    if (this.pickingInTopScene || !indexMode) {
                        this.lastNavigationKey = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs the GUI behaviour of the sprite picked by the before-listener or by
     * virtuallyClickButton; drags are ignored. When a tip box is open, autoCloseTipBox is false
     * and the action is a press, that press only closes the box. Only picked sprites with
     * groupType 0 and a non-zero guiType are handled, and afterwards buffered scenes are refreshed
     * and update is called.
     */
    @Override
    public final void defaultMouseProcAfterEventListener(int action, int mouseX, int mouseY) {
        if (action != MOUSE_STATUS_DRAG) {
            if (!this.autoCloseTipBox && _pPoppedOutTipBox != null && action == MOUSE_STATUS_DOWN) {
                _pPoppedOutTipBox.visible = false;
                _pPoppedOutTipBox = null;
                this.update();
            } else {
                Sprite picked = this.currentPickedSprite;
                if (picked != null) {
                    if (picked.groupType != 0) {
                        return;
                    }

                    int guiType = picked.guiType;
                    if (guiType == 0) {
                        return;
                    }

                    StrBuf extraInfo;
                    // Button: a press shows the bright status 1 and a release returns it to 0.
                    if (guiType == 1) {
                        if (action == MOUSE_STATUS_DOWN) {
                            picked.status = 1;
                        } else if (action == MOUSE_STATUS_UP) {
                            picked.status = 0;
                        }
                    }

                    // Edit box: on release the "<maxLength>,<title>" info built by loadTemplate is
                    // decoded, so "-8,Name" gives at most 8 characters, no empty input and the
                    // title "Name". The input pad is then opened with the sprite's current text.
                    if (guiType == 5) {
                        if (action == MOUSE_STATUS_UP) {
                            // edit box info is "<maxLength>,<title>", a negative length forbids empty input
                            StrBuf editInfo = (StrBuf) picked._extraInfo;
                            int comma = editInfo.indexOf(',');
                            StrBuf lengthText = editInfo.substring(0, comma);
                            int maxLength = lengthText.parseInt();
                            lengthText.destruct();
                            boolean allowEmpty = true;
                            if (maxLength < 0) {
                                allowEmpty = false;
                                maxLength = -maxLength;
                            }

                            StrBuf titleText = editInfo.substring(comma + 1);
                            String title = titleText.toString();
                            InputPad.getUserInput(this, title, picked, picked.getText().toString(), title, maxLength, allowEmpty);
                            titleText.destruct();
                            if (picked._persistent) {
                                this.templateDirty = true;
                            }
                        }
                    } else if (guiType == 2) {
                        if (action == MOUSE_STATUS_DOWN) {
                            extraInfo = (StrBuf) picked._extraInfo;
                            if (extraInfo != null) {
                                this.setCheckboxGroupStatus(extraInfo.toString(), picked);
                            } else {
                                this.setCheckboxStatus(picked, picked.status == 0);
                            }
                        }
                    } else if (guiType == 3) {
                        if (action == MOUSE_STATUS_DOWN) {
                            picked.status = 1;
                        } else if (action == MOUSE_STATUS_UP) {
                            if (picked.status == 1) {
                                picked.status = 0;
                                extraInfo = (StrBuf) picked._extraInfo;
                                if (extraInfo != null && extraInfo.length() != 0) {
                                    this.handleHyperLink(extraInfo);
                                }
                            }
                        }
                    } else if (guiType == 4) {
                        extraInfo = (StrBuf) picked._extraInfo;
                        if (extraInfo != null) {
                            Sprite tipBox = (Sprite) this.getGroup(extraInfo.toString());
                            if (tipBox != null) {
                                if (action == MOUSE_STATUS_DOWN) {
                                    picked.status = 1;
                                    tipBox.visible = true;
                                    _pPoppedOutTipBox = tipBox;
                                } else if (action == MOUSE_STATUS_UP && picked.status == 1) {
                                    picked.status = 0;
                                    if (this.autoCloseTipBox) {
                                        tipBox.visible = false;
                                        _pPoppedOutTipBox = null;
                                    }
                                }
                            }
                        }
                    }

                    this.updateBufferedScenes();
                    this.update();
                }
            }
        }
    }

    /**
     * Picks the sprite under the pointer before the user listener runs, so the after-listener
     * knows the target. A press on a sprite in a DVD-mode scene (keyboardNavigationMode 1) also
     * moves the keyboard focus to it, so pointer and keys agree on the focus.
     */
    @Override
    public final void defaultMouseProcBeforeEventListener(int action, int mouseX, int mouseY) {
        if (action != MOUSE_STATUS_DRAG) {
            Sprite previous = this.currentPickedSprite;
            this.pickSprite(mouseX, mouseY);
            if (this.currentPickedSprite != null) {
                if (action == MOUSE_STATUS_DOWN) {
                    SceneSprite container = (SceneSprite) this.currentPickedSprite.container;
                    if (container.keyboardNavigationMode == 1) {
                        container._setDVDNavigationFocus(this.currentPickedSprite, false);
                    }
                }
            } else if (action == MOUSE_STATUS_UP && previous != null) {
                // released outside any sprite: deliver the release to the previously picked one
                SceneSprite container = (SceneSprite) previous.container;
                // The previous sprite's centre is converted to canvas coordinates by adding its
                // container's origin. Re-picking there means that a button pressed and then
                // released elsewhere still gets the release, which returns its status to 0.
                this.pickSprite(container.x + previous.x + (previous.width >> 1), container.y + previous.y + (previous.height >> 1));
            }
        }

    }

    /**
     * Drops the references to the warehouses and maps and destructs the scenes list object before
     * the Window cleanup. It does not go through clearResources, which is where the individual
     * scenes and the warehouse stock are destructed.
     */
    @Override
    public void destruct() {
        this.imageWarehouse = null;
        this.modelWarehouse = null;
        this.soundWarehouse = null;
        this.userObjects = null;
        this.bitmapFonts = null;
        this.scenes.destruct();
        this.scenes = null;
        super.destruct();
    }

    /**
     * Empty hook; subclasses may override it.
     */
    public void displayLoadingMessage(String message, int progress) {
    }

    /**
     * Empty hook called by animate when the ticker reports that the idle task is due; the argument
     * is the ticker's idle interval scaled by 0.001.
     */
    public void doIdleTask(float interval) {
    }

    /**
     * A null name gives null; otherwise the name is looked up in the font map by its StrBuf key.
     */
    public BitmapFont getBitmapFont(StrBuf name) {
        BitmapFont font;
        if (name == null) {
            font = null;
        } else {
            font = (BitmapFont) this.bitmapFonts.get(name);
        }

        return font;
    }

    /**
     * Wraps the name in a temporary StrBuf for the lookup and destructs it straight afterwards, so
     * the caller owns nothing new.
     */
    public BitmapFont getBitmapFont(String name) {
        BitmapFont font;
        if (name == null) {
            font = null;
        } else {
            StrBuf key = StrBuf.newInstance(name);
            font = this.getBitmapFont(key);
            key.destruct();
        }

        return font;
    }

    /**
     * Counts CHECKBOX sprites (guiType 2) whose group name, kept in _extraInfo, equals groupName
     * across all sprite scenes in list order. This is the same order
     * setCheckboxGroupStatus(String, int) uses to number the items.
     */
    public int getCheckboxGroupItemNumber(String groupName) {
        int sceneCount = this.scenes.size;
        int itemCount = 0;

        for (int i = 0; i < sceneCount; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.type == 0) {
                ArrayList groups = scene.groups;
                int count = groups.size;

                for (int j = 0; j < count; ++j) {
                    Sprite sprite = (Sprite) groups.elementAt(j);
                    if (sprite.guiType == 2) {
                        StrBuf group = (StrBuf) sprite._extraInfo;
                        if (group != null && group.equals(groupName)) {
                            ++itemCount;
                        }
                    }
                }
            }
        }

        return itemCount;
    }

    /**
     * Reads the "selected" attribute that setCheckboxGroupStatus writes into the group's own
     * property, giving -1 when it is absent. The StrBuf returned by the template is destructed
     * after parsing.
     */
    public int getCheckboxGroupStatus(String groupName) {
        StrBuf selected = this.template.getPropertyAttribute(groupName, "selected");
        int index;
        if (selected == null) {
            index = -1;
        } else {
            index = selected.parseInt();
            selected.destruct();
        }

        return index;
    }

    public boolean getCheckboxStatus(String name) {
        return this.getCheckboxStatus(name, false);
    }

    /**
     * Reads the "status" attribute that saveSpriteStatus writes under the sprite name; any
     * non-zero value counts as checked, and defaultValue is used when the attribute is missing.
     */
    public boolean getCheckboxStatus(String name, boolean defaultValue) {
        return this.template.getPropertyAttributeInt(name, "status", defaultValue ? 1 : 0) != 0;
    }

    /**
     * Read-and-clear: a second call returns 0 until the next key release.
     */
    public int getClickedKey() {
        int key = this.clickedKey;
        this.clickedKey = 0;
        return key;
    }

    /**
     * Behaves exactly like getClickedKey: it returns the last released key and clears it.
     */
    public int getCurrentClickedKey() {
        int key = this.clickedKey;
        this.clickedKey = 0;
        return key;
    }

    public Sprite getCurrentPickedSprite() {
        return this.currentPickedSprite;
    }

    public int getCurrentPressedKeys() {
        return this.pressedKeys;
    }

    /**
     * Scenes are searched from the first in the list, which is the opposite of picking order, so a
     * name used in two scenes resolves to the lower one. null means that no scene holds the name.
     */
    public Group getGroup(String name) {
        int count = this.scenes.size;

        for (int i = 0; i < count; ++i) {
            Group group = ((Scene) this.scenes.elementAt(i)).getGroup(name);
            if (group != null) {
                return group;
            }
        }

        return null;
    }

    public int getPressedKeys() {
        return this.pressedKeys;
    }

    /**
     * Looks the scene up by the name addScene gave it; a null name gives null.
     */
    public Scene getScene(String name) {
        return name != null ? (Scene) this.scenes.elementByName(name) : null;
    }

    public ArrayList getScenes() {
        return this.scenes;
    }

    /**
     * Sounds are kept in the user-object map under their template key, so a non-Sound value stored
     * under the same key would fail the cast.
     */
    public Sound getSound(StrBuf name) {
        return name == null ? null : (Sound) this.getUserObject(name);
    }

    public Sound getSound(String name) {
        Sound sound;
        if (name == null) {
            sound = null;
        } else {
            StrBuf key = StrBuf.newInstance(name);
            sound = this.getSound(key);
            key.destruct();
        }

        return sound;
    }

    public Sprite getSprite(String name) {
        return (Sprite) this.getGroup(name);
    }

    public Properties getTemplate() {
        return this.template;
    }

    public String getTemplateDocBase() {
        return this.templateDocBase;
    }

    public String getTemplateName() {
        return this.templateName;
    }

    /**
     * Looks up the StrBuf key in userObjects and returns the stored object, or null when the key
     * is absent.
     */
    public Object getUserObject(StrBuf key) {
        return this.userObjects.get(key);
    }

    /**
     * Loads the linked template from the current document base and unloads the current one. A null
     * link does nothing.
     */
    public void handleHyperLink(StrBuf link) {
        if (link != null) {
            this.loadTemplate(this.templateDocBase, link.toString());
        }

    }

    public void loadTemplate(String docBase, String name) {
        this.loadTemplate(docBase, name, true);
    }

    /**
     * Three load modes. On the first load (template null) all resources are cleared. With
     * unloadCurrent the old template is unloaded, which also saves it when dirty. Otherwise the
     * new entries are merged into the current template and scenes, and the previous name and base
     * are restored at the end so that saving still targets the original file. Entries are
     * processed in the order template.load returns their keys.
     */
    public void loadTemplate(String docBase, String name, boolean unloadCurrent) {
        String previousName;
        String previousDocBase;
        this.pressedKeys = 0;
        this.clickedKey = 0;
        // Default text colours are reset for each load; a PageSetting entry can change them for
        // the sprites that follow it.
        this.defaultTextColor = 16777215;
        this.defaultTextColorBright = 16777215;
        if (this.template == null) {
            this.clearResources();
            this.template = new Properties();
            previousName = null;
            previousDocBase = null;
        } else if (unloadCurrent) {
            this.unloadTemplate();
            this.template = new Properties();
            previousName = null;
            previousDocBase = null;
        } else {
            previousDocBase = this.templateDocBase;
            previousName = this.templateName;
        }

        this.templateName = name;
        this.templateDocBase = docBase;
        Application.gc();
        Application.instance.openWaitingBox("Loading        ");
        this.loading = true;
        ArrayList keys = new ArrayList(128, "GameCanvas._newKeys");
        this.loadedSprites = new ArrayList(64, "GameCanvas._sptLoaded");
        this.template.load(docBase, name, keys);
        int keyCount = keys.size;
        Attributes attributes = new Attributes();

        for (int i = 0; i < keyCount; ++i) {
            StrBuf key = (StrBuf) keys.elementAt(i);
            // Keys that start with "_COMMENT_LINE_" hold comment lines and are skipped, including
            // for progress.
            if (key.indexOf("_COMMENT_LINE_") != 0) {
                StrBuf property = this.template.getProperty(key);
                attributes.load(property);

                // Each entry is built inside its own try, so a faulty entry is logged and the
                // remaining entries still load.
                try {
                    boolean handled = true;
                    StrBuf type = attributes.getAttribute("type");
                    if (type != null) {
                        if (type.equals("PageSetting")) {
                            this.defaultTextColor = attributes.getAttributeColor("defaultTextColor", this.defaultTextColor);
                            this.defaultTextColorBright = attributes.getAttributeColor("defaultTextColorBright", this.defaultTextColorBright);
                        } else if (type.equals("SceneSprite")) {
                            this.loadScene(key, attributes, 0);
                        } else if (type.equals("Scene3D")) {
                            this.loadScene(key, attributes, 1);
                        } else if (type.equals("Sprite")) {
                            // A missing width or height is read as -1. Later, requestedWidth < 0
                            // or requestedHeight < 0 tells the code to take the texture's size and
                            // convert it to desktop units.
                            int requestedWidth = Desktop.virtualToDesktop(attributes.getAttributeInt("width", -1));
                            int requestedHeight = Desktop.virtualToDesktop(attributes.getAttributeInt("height", -1));
                            Sprite sprite = new Sprite(0, 0, requestedWidth, requestedHeight);
                            StrBuf guiType = attributes.getAttribute("GUIType");
                            if (guiType != null) {
                                if (guiType.equalsIgnoreCase("BUTTON")) {
                                    sprite.guiType = 1;
                                } else if (guiType.equalsIgnoreCase("EDITBOX")) {
                                    sprite.guiType = 5;
                                    sprite._persistent = attributes.getAttributeBool("persistent", false);
                                    // Edit box limits are packed into _extraInfo: a maxLength of 0
                                    // or less becomes 1, and a forbidden empty input turns it
                                    // negative. maxLength 8 with allowEmpty false and title "Name"
                                    // gives "-8,Name"; a missing title gives "-8, ".
                                    int maxLength = attributes.getAttributeInt("maxLength", 10);
                                    if (maxLength <= 0) {
                                        maxLength = 1;
                                    }

                                    boolean allowEmpty = attributes.getAttributeBool("allowEmpty", true);
                                    StrBuf title = attributes.getAttribute("title");
                                    StringBuffer buffer = new StringBuffer();
                                    if (!allowEmpty) {
                                        maxLength = -maxLength;
                                    }

                                    StrBuf editInfo = StrBuf.newInstance(buffer.append(maxLength).append(",").toString());
                                    if (title != null) {
                                        editInfo.append(title);
                                    } else {
                                        editInfo.append(" ");
                                    }

                                    sprite._extraInfo = editInfo;
                                } else if (guiType.equalsIgnoreCase("CHECKBOX")) {
                                    sprite.guiType = 2;
                                    // A checkbox keeps a copy of its group name in _extraInfo;
                                    // null means a standalone checkbox that toggles.
                                    sprite._extraInfo = StrBuf.newInstance(attributes.getAttribute("group"));
                                    sprite._persistent = attributes.getAttributeBool("persistent", false);
                                } else if (guiType.equalsIgnoreCase("HYPERLINK") || guiType.equalsIgnoreCase("TIPLINK")) {
                                    // HYPERLINK and TIPLINK both keep their href in _extraInfo. A
                                    // hyperlink's href is a template to load, while a tip link's
                                    // href is the name of the sprite to show.
                                    sprite.guiType = guiType.equalsIgnoreCase("hyperlink") ? 3 : 4;
                                    sprite._extraInfo = StrBuf.newInstance(attributes.getAttribute("href"));
                                }
                            }

                            boolean hasLocalizedText = false;
                            StrBuf localizedText = null;
                            // Text from the language table, keyed by the LTID attribute, is used
                            // in place of the "text" attribute only when a table is loaded and the
                            // entry is non-empty.
                            if (Application.languageTable != null) {
                                StrBuf ltId = attributes.getAttribute("LTID");
                                if (ltId != null) {
                                    StrBuf text = (StrBuf) Application.languageTable.get(ltId);
                                    if (text != null && text.length() != 0) {
                                        localizedText = text;
                                        hasLocalizedText = true;
                                    }
                                }
                            }

                            sprite.setText(hasLocalizedText ? localizedText : attributes.getAttribute("text"));
                            sprite.textSize = Desktop.virtualToDesktop(attributes.getAttributeInt("textSize", 16));
                            // Links are underlined unless the template says otherwise; the font
                            // style is then assembled from the bold, underline and italic bits.
                            boolean underline = attributes.getAttributeBool("textUnderline", sprite.guiType == 3 || sprite.guiType == 4);
                            boolean italic = attributes.getAttributeBool("textItalic", false);
                            int bold = attributes.getAttributeBool("textBold", false) ? Font.STYLE_BOLD : 0;
                            sprite.textFontStyle = bold | (underline ? Font.STYLE_UNDERLINED : 0) | (italic ? Font.STYLE_ITALIC : 0);
                            sprite.textOffsetX = Desktop.virtualToDesktop(attributes.getAttributeInt("textOffsetX", 0));
                            sprite.textOffsetY = Desktop.virtualToDesktop(attributes.getAttributeInt("textOffsetY", 0));
                            sprite.textPadding = Desktop.virtualToDesktop(attributes.getAttributeInt("textPadding", 0));
                            sprite.textFormatted = attributes.getAttributeBool("textFormatted", false);
                            sprite.textColor = attributes.getAttributeColor("textColor", this.defaultTextColor);
                            sprite.textColorBright = attributes.getAttributeColor("textColorBright", this.defaultTextColorBright);
                            sprite.textShadow = attributes.getAttributeColor("textShadow", -1);
                            StrBuf alignment = attributes.getAttribute("textAlignment");
                            // Any recognised alignment also turns on textFormatted; unrecognised
                            // alignment text leaves both alignment and formatting as they were.
                            if (alignment != null) {
                                boolean aligned;
                                if (alignment.equalsIgnoreCase("LEFT")) {
                                    sprite.textAlignment = 0;
                                    aligned = true;
                                } else if (alignment.equalsIgnoreCase("CENTER")) {
                                    sprite.textAlignment = 1;
                                    aligned = true;
                                } else if (alignment.equalsIgnoreCase("RIGHT")) {
                                    sprite.textAlignment = 2;
                                    aligned = true;
                                } else {
                                    aligned = false;
                                }

                                if (aligned) {
                                    sprite.textFormatted = true;
                                }
                            }

                            StrBuf fontName = attributes.getAttribute("bitmapFont");
                            if (fontName != null) {
                                sprite.bitmapFont = this.getBitmapFont(fontName);
                            }

                            // With no bright font given, the normal font is reused, and it may
                            // itself be null.
                            StrBuf brightFontName = attributes.getAttribute("bitmapFontBright");
                            if (brightFontName != null) {
                                sprite.bitmapFontBright = this.getBitmapFont(brightFontName);
                            } else {
                                sprite.bitmapFontBright = sprite.bitmapFont;
                            }

                            sprite.visible = attributes.getAttributeBool("visible", true);
                            sprite.color = attributes.getAttributeColor("color", -1);
                            // Bright colour and bright frame fall back to the normal values, so a
                            // sprite looks the same in both states unless both are given.
                            sprite.colorBright = attributes.getAttributeColor("colorBright", sprite.color);
                            sprite.frame = attributes.getAttributeColor("frame", -1);
                            sprite.frameBright = attributes.getAttributeColor("frameBright", sprite.frame);
                            sprite.frameBevel = attributes.getAttributeInt("frameBevel", 0);
                            sprite.frameBevelBright = attributes.getAttributeInt("frameBevelBright", 0);
                            sprite.frameBevelThickness = attributes.getAttributeInt("frameBevelThickness", 1);
                            int status = 0;
                            StrBuf statusText = attributes.getAttribute("status");
                            if (statusText != null) {
                                // "STATUS_NORMAL" gives 0 and "STATUS_BRIGHT" gives 1; other text
                                // is parsed as a number.
                                status = statusText.equals("STATUS_NORMAL") ? 0 : (statusText.equals("STATUS_BRIGHT") ? 1 : statusText.parseInt());
                            }

                            sprite.status = status;
                            boolean firstFrameOnly = attributes.getAttributeBool("firstFrameOnly", false);
                            StrBuf textureName = attributes.getAttribute("texture");
                            Texture texture;
                            if (textureName != null) {
                                texture = this.imageWarehouse.getTexture(this.templateDocBase, textureName.toString(), false, firstFrameOnly);
                            } else {
                                texture = null;
                            }

                            StrBuf brightTextureName = attributes.getAttribute("textureBright");
                            Texture textureBright;
                            if (brightTextureName != null) {
                                textureBright = this.imageWarehouse.getTexture(this.templateDocBase, brightTextureName.toString(), false, firstFrameOnly);
                            } else {
                                textureBright = null;
                            }

                            StrBuf alphaTextureName = attributes.getAttribute("textureAlpha");
                            Texture textureAlpha;
                            if (alphaTextureName != null) {
                                textureAlpha = this.imageWarehouse.getTexture(this.templateDocBase, alphaTextureName.toString(), false, firstFrameOnly);
                            } else {
                                textureAlpha = null;
                            }

                            sprite.textureTransparency = attributes.getAttributeInt("textureTransparency", 0);
                            sprite.textureTiling = attributes.getAttributeBool("textureTiling", false);
                            boolean animationEnabled = attributes.getAttributeBool("animationEnabled", true);
                            // If only a normal texture is given, it also serves as the bright
                            // texture, and then the loop below sets the animation flag on the same
                            // texture twice. A clip value of -1 is passed when the attribute is
                            // missing.
                            if (texture != null || textureBright != null) {
                                if (textureBright == null) {
                                    textureBright = texture;
                                }

                                Texture[] textures = new Texture[]{texture, textureBright};

                                for (int t = 0; t < 2; ++t) {
                                    Texture current = textures[t];
                                    if (current != null) {
                                        current.animationEnabled = animationEnabled;
                                    }
                                }

                                sprite.setTextures(texture, textureBright, textureAlpha, attributes.getAttributeInt("clipX", -1), attributes.getAttributeInt("clipY", -1), attributes.getAttributeInt("clipW", -1), attributes.getAttributeInt("clipH", -1), true);
                                if (requestedWidth < 0) {
                                    sprite.width = Desktop.virtualToDesktop(sprite.width);
                                }
                                if (requestedHeight < 0) {
                                    sprite.height = Desktop.virtualToDesktop(sprite.height);
                                }
                            }

                            // wideScreenAutoFit stretches a sprite by 400/320 along one axis when
                            // the device's aspect ratio is 1: width when the orientation is 2,
                            // height when it is 0. It applies only if the sprite is under 400
                            // virtual units on that axis, so a width of 160 becomes 200.
                            if (attributes.getAttributeBool("wideScreenAutoFit", false) && VirtualDevice.screenAspectratio == 1) {
                                if (VirtualDevice.screenOrientation == 2) {
                                    if (Desktop.desktopToVirtual(sprite.width) < 400) {
                                        sprite.width = sprite.width * 400 / 320;
                                    }
                                } else if (VirtualDevice.screenOrientation == 0 && Desktop.desktopToVirtual(sprite.height) < 400) {
                                    sprite.height = sprite.height * 400 / 320;
                                }
                            }

                            // Sprites must be placed in a SceneSprite that is already loaded.
                            // "CENTER" centres the sprite within that container, not within the
                            // canvas.
                            SceneSprite container = (SceneSprite) this.getContainerScene(attributes);
                            StrBuf xText = attributes.getAttribute("x");
                            if (xText != null) {
                                sprite.x = xText.equals("CENTER") ? container.width - sprite.width >> 1 : Desktop.virtualToDesktop(xText.parseInt());
                            }

                            StrBuf yText = attributes.getAttribute("y");
                            if (yText != null) {
                                sprite.y = yText.equals("CENTER") ? container.height - sprite.height >> 1 : Desktop.virtualToDesktop(yText.parseInt());
                            }

                            StrBuf zText = attributes.getAttribute("z");
                            boolean hasZ;
                            int z;
                            // Without an explicit z, a sprite gets the number of groups already in
                            // its container, so each new sprite gets the next value. Clones below
                            // get consecutive values in the same way.
                            if (zText != null) {
                                hasZ = true;
                                z = zText.parseInt();
                            } else {
                                hasZ = false;
                                z = 0;
                            }

                            // Index keys only apply in index-mode scenes. The names LEFT, RIGHT,
                            // UP, DOWN, ACTION and ENTER map to game actions; any other text uses
                            // the code of its first character, so "#" gives 35, which is
                            // KEY_POUND.
                            if (container.keyboardNavigationMode == 0) {
                                StrBuf indexText = attributes.getAttribute("index");
                                if (indexText != null) {
                                    int gameAction = 0;
                                    if (indexText.compareTo("LEFT") == 0) {
                                        gameAction = GAME_LEFT;
                                    } else if (indexText.compareTo("RIGHT") == 0) {
                                        gameAction = GAME_RIGHT;
                                    } else if (indexText.compareTo("UP") == 0) {
                                        gameAction = GAME_UP;
                                    } else if (indexText.compareTo("DOWN") == 0) {
                                        gameAction = GAME_DOWN;
                                    } else if (indexText.compareTo("ACTION") == 0 || indexText.compareTo("ENTER") == 0) {
                                        gameAction = GAME_ACTION;
                                    }

                                    if (gameAction != 0) {
                                        sprite._index = gameAction;
                                    } else {
                                        sprite._index = indexText.charAt(0);
                                    }
                                }

                                // both offsets biased by 10000 and packed into one int
                                sprite._indexXY = Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetX", 0)) + 10000 << 16 | Desktop.virtualToDesktop(attributes.getAttributeInt("indexOffsetY", 0)) + 10000;
                            }

                            // Textures are normalised only when the desktop scaling is not 65536,
                            // the entry or autoNormalizeTexture asks for it, and the sprite is not
                            // tiled.
                            if (Desktop.scaling != 65536 && (attributes.getAttributeBool("normalizeTexture", false) || this.autoNormalizeTexture) && !sprite.textureTiling) {
                                sprite._normalizeTexture(this.autoNormalizeTexture);
                            }

                            ArrayList siblings = container.groups;
                            int number = attributes.getAttributeInt("number", 0);
                            // With number > 0, sprites are named key plus index, starting with the
                            // original and followed by clones. Every copy goes into loadedSprites
                            // so its clip can be rescaled.
                            if (number > 0) {
                                String baseName = key.toString();

                                for (int n = 0; n < number; ++n) {
                                    Sprite copy;
                                    if (n == 0) {
                                        copy = sprite;
                                    } else {
                                        copy = sprite.getClone();
                                    }

                                    copy.z = hasZ ? z : siblings.size;
                                    container.addGroup((new StringBuffer()).append(baseName).append(n).toString(), copy);
                                    this.loadedSprites.addElement(copy);
                                }
                            } else {
                                sprite.z = hasZ ? z : siblings.size;
                                container.addGroup(key.toString(), sprite);
                                this.loadedSprites.addElement(sprite);
                            }

                            // Only GUI sprites can take the default focus, and a later
                            // defaultFocus entry in the same container replaces an earlier one.
                            if (sprite.guiType != 0 && attributes.getAttributeBool("defaultFocus", false)) {
                                container.focusedItem = sprite;
                            }
                        } else if (!type.equals("Group3D") && !type.equals("Chip3D")) {
                            if (type.equals("Fog")) {
                                // Fog is attached to the container, which must be a Scene3D; front
                                // defaults to 100 and back to 200.
                                int front = attributes.getAttributeInt("front", 100);
                                int back = attributes.getAttributeInt("back", 200);
                                int fogColor = attributes.getAttributeColor("color", 16777215);
                                ((Scene3D) this.getContainerScene(attributes)).fog = new Scene3D.Fog(front, back, fogColor);
                            } else if (type.equals("Light")) {
                                // Light direction defaults to (0,-1,0); a "dir" value such as
                                // "(1,-1,0)" is stripped of its parentheses and parsed into the
                                // vector. The one colour is passed for both colour arguments of
                                // the light.
                                Vector3f direction = new Vector3f(0.0F, -1.0F, 0.0F);
                                StrBuf directionText = attributes.getAttribute("dir");
                                if (directionText != null) {
                                    directionText.trim("()");
                                    StrBuf vectorText = StrBuf.newInstance(directionText);
                                    vectorText.toVector3f(direction);
                                    vectorText.destruct();
                                }

                                int lightColor = attributes.getAttributeColor("color", 16777215);
                                Light light = new Light(direction, lightColor, lightColor);
                                ((Scene3D) this.getContainerScene(attributes)).addLight(key.toString(), light);
                            } else if (type.equals("LOD")) {
                                this.loadLOD(attributes);
                            } else if (type.equals("Sound")) {
                                // The sound is stored as a user object under a copy of the entry
                                // key, which is how getSound finds it; an entry without "src"
                                // stores nothing.
                                StrBuf source = attributes.getAttribute("src");
                                boolean prepared = attributes.getAttributeBool("prepared", true);
                                if (source != null) {
                                    this.putUserObject(key, this.soundWarehouse.getSound(this.templateDocBase, source.toString(), prepared));
                                }
                            } else if (type.equals("BitmapFont")) {
                                // A font already in the map is kept, so the same font across
                                // merged loads is created only once. Both columns and rows must be
                                // positive, and the map gets its own copy of the key.
                                if (!disableBitmapFont && this.getBitmapFont(key) == null) {
                                    StrBuf bitmap = attributes.getAttribute("bitmap");
                                    if (bitmap != null) {
                                        int columns = attributes.getAttributeInt("columns", 0);
                                        int rows = attributes.getAttributeInt("rows", 0);
                                        int caseConversion = attributes.getAttributeInt("caseConvertion", 1);
                                        int startCode = attributes.getAttributeInt("startCode", 32);
                                        int transparency = attributes.getAttributeInt("transparency", 0);
                                        boolean monospace = attributes.getAttributeBool("monospace", true);
                                        if (bitmap != null && columns > 0 && rows > 0) {
                                            BitmapFont font = new BitmapFont(this.templateDocBase, bitmap.toString(), columns, rows, caseConversion, startCode, transparency, monospace);
                                            this.addBitmapFont(StrBuf.newInstance(key), font);
                                            if (Desktop.scaling != 65536 && attributes.getAttributeBool("normalizeBitmap", false)) {
                                                font.resize(Desktop.scaling);
                                            }
                                        }
                                    }
                                }
                            } else if (type.equals("checkboxGroup")) {
                                // A checkboxGroup entry creates no object. Its property line
                                // exists so that setCheckboxGroupStatus has somewhere to write
                                // "selected", since that attribute is written only when the
                                // group's property is present.
                                this.getContainerScene(attributes);
                            } else {
                                handled = false;
                                // Unknown types go to the processUnknownProperty hook and do not
                                // count towards progress.
                                this.processUnknownProperty(this.template, key);
                            }
                        } else {
                            this.loadGroup3D(key, attributes);
                        }
                    }

                    // Progress is reported only for every fourth handled key, when the two low
                    // bits of i are zero. With 40 keys, key 8 reports 8*100/40 = 20.
                    if (handled && (i & 1) == 0 && (i >> 1 & 1) == 0) {
                        this.setLoadingProgress(i * 100 / keyCount);
                    }
                } catch (Exception e) {
                    // The failing key and its raw property text are logged, and the stack trace is
                    // printed.
                    Application.println((new StringBuffer()).append("Exception in loading template:\t").append(key).append(" = ").append(property).toString());
                    e.printStackTrace();
                }

                // One Attributes object is reused for all entries, so it is cleared before the
                // next key is parsed.
                attributes.clear();
            }
        }

        // Clips are rescaled after all sprites exist, because only then have their textures been
        // loaded and scaled.
        if (Desktop.scaling != 65536) {
            this.rescaleSpriteClips();
        }

        // loading is cleared before the buffered scenes are refreshed. The refresh runs once
        // before templateOnLoad so the hook sees current buffers, and once after it so changes
        // made by the hook become visible.
        this.setLoadingProgress(100);
        keys.destruct();
        this.loadedSprites.destruct();
        this.loading = false;
        this.updateBufferedScenes();
        this.templateOnLoad();
        this.updateBufferedScenes();
        int sceneCount = this.scenes.size;

        // Each sprite scene with a focused item and a focus listener is told about the initial
        // focus, with null as the previous item.
        for (int i = 0; i < sceneCount; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.type == 0) {
                SceneSprite sceneSprite = (SceneSprite) scene;
                if (sceneSprite.pFocusItemActiveListener != null && sceneSprite.focusedItem != null) {
                    sceneSprite.pFocusItemActiveListener.onItemGetFocus(null, sceneSprite.focusedItem);
                }
            }
        }

        // A merge load keeps the outer template's name and base and points the template file at
        // them, so a later save writes to the original file.
        if (unloadCurrent) {
            this.currentPickedSprite = null;
        } else {
            if (previousName != null) {
                this.templateName = previousName;
                this.templateDocBase = previousDocBase;
            }

            this.template.setFileName(this.templateDocBase, this.templateName);
        }

        // Events are cleared and lastNavigationKey is reset so that a key held while the template
        // loaded is not treated as a repeat afterwards.
        Application.clearAllEvents();
        this.lastNavigationKey = 0;
        Application.gc();
        Application.instance.closeWaitingBox();
    }

    /**
     * Outside loading, render runs with repaint true, which passes an interval of 0, so a repaint
     * redraws without advancing animations. While loading, the waiting-box text shows one dot plus
     * one per 16 percent: progress 48 gives 3, so four dots, and 100 gives seven dots. Spaces pad
     * it to the same 15 characters as the text given to openWaitingBox.
     */
    @Override
    public void paint() {
        if (!this.loading) {
            this.render(true);
            if (!Desktop.hasDoubleBuffer) {
                this.swapRenderBuffers();
            }

        } else if (this.displayDefaultLoadingProgressBar) {
            this.loadingMessage.set("Loading ");
            int dots = this.loadingProgress >> 4;

            for (int i = 0; i < 7; ++i) {
                this.loadingMessage.append(i <= dots ? '.' : ' ');
            }

            String message = this.loadingMessage.toString();
            Application.instance.setWaitingBoxMessage(message);
        }

    }

    /**
     * Empty hook called by animate after render and any buffer swap, with the same interval.
     */
    public void postRender(float interval) {
    }

    /**
     * Empty hook called by animate before render, with the interval that render will also receive.
     */
    public void preRender(float interval) {
    }

    /**
     * Empty hook that receives every template entry whose type this class does not recognise, with
     * the template and the entry key.
     */
    public void processUnknownProperty(Properties properties, StrBuf key) {
    }

    /**
     * The key is copied, so the caller keeps ownership of its own StrBuf; the copies are
     * destructed by clearResources.
     */
    public void putUserObject(StrBuf key, Object value) {
        this.userObjects.put(StrBuf.newInstance(key), value);
    }

    /**
     * Only unlinks the scene from the list; the scene is not destructed here, and its container
     * and name are left as they were.
     */
    public void removeScene(Scene scene) {
        this.scenes.removeElement(scene);
    }

    /**
     * Renders visible scenes in list order, so later scenes draw over earlier ones. A repaint
     * passes an interval of 0 and a frame passes frameInterval. Buffered scenes show their stored
     * buffer instead of rendering again, and each scene's pre- and post-render listeners run
     * around it.
     */
    public void render(boolean repaint) {
        int count = this.scenes.size;

        for (int i = 0; i < count; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.visible) {
                float interval;
                if (repaint) {
                    interval = 0.0F;
                } else {
                    interval = this.frameInterval;
                }

                if (scene.pScenePreRenderListener != null) {
                    scene.pScenePreRenderListener.preRender(scene, interval);
                }

                if (!scene.buffered) {
                    scene.render(interval);
                } else {
                    scene.flipBuffer();
                }

                if (scene.pScenePostRenderListener != null) {
                    scene.pScenePostRenderListener.postRender(scene, interval);
                }
            }
        }

    }

    /**
     * Forces a write even when nothing was flagged, by setting the dirty flag and calling
     * saveIfDirty.
     */
    public void saveTemplate() {
        this.templateDirty = true;
        this.saveIfDirty();
    }

    /**
     * Finds the checkbox at position selectedIndex among the group's members, counted across all
     * sprite scenes in list order, and selects it. An index out of range changes nothing.
     */
    public void setCheckboxGroupStatus(String groupName, int selectedIndex) {
        int sceneCount = this.scenes.size;
        int itemIndex = 0;

        for (int i = 0; i < sceneCount; ++i) {
            Scene scene = (Scene) this.scenes.elementAt(i);
            if (scene.type == 0) {
                ArrayList groups = scene.groups;
                int count = groups.size;

                for (int j = 0; j < count; ++j) {
                    Sprite sprite = (Sprite) groups.elementAt(j);
                    if (sprite.guiType == 2) {
                        StrBuf group = (StrBuf) sprite._extraInfo;
                        if (group != null && group.equals(groupName)) {
                            if (itemIndex == selectedIndex) {
                                this.setCheckboxGroupStatus(groupName, sprite);
                                return;
                            }

                            ++itemIndex;
                        }
                    }
                }
            }
        }

    }

    /**
     * Radio-style selection within the selected sprite's own scene: group members there are
     * numbered, the selected one gets status 1 and all others 0, and only changed statuses are
     * written to the template. Positions are counted within that scene only. If selected is not a
     * member, all members become 0 and -1 is stored.
     */
    public void setCheckboxGroupStatus(String groupName, Sprite selected) {
        ArrayList groups = ((SceneSprite) selected.container).groups;
        int count = groups.size;
        int selectedIndex = -1;
        int itemIndex = 0;

        for (int i = 0; i < count; ++i) {
            Sprite sprite = (Sprite) groups.elementAt(i);
            if (sprite.guiType == 2) {
                StrBuf group = (StrBuf) sprite._extraInfo;
                if (group != null && group.equals(groupName)) {
                    if (sprite == selected) {
                        selectedIndex = itemIndex;
                    }

                    int status;
                    // Members before the selected one see selectedIndex still at -1, so they
                    // correctly get 0.
                    if (itemIndex == selectedIndex) {
                        status = 1;
                    } else {
                        status = 0;
                    }

                    if (sprite.status != status) {
                        sprite.status = status;
                        this.saveSpriteStatus(sprite);
                    }

                    ++itemIndex;
                    // Any persistent member of the group marks the template dirty, even if its own
                    // status did not change.
                    if (sprite._persistent) {
                        this.templateDirty = true;
                    }
                }
            }
        }

        String selectedText = String.valueOf(selectedIndex);
        if (this.template.getProperty(groupName) != null) {
            this.template.setPropertyAttribute(groupName, "selected", selectedText);
        }

    }

    /**
     * The status is always written into the in-memory template; only a persistent checkbox marks
     * the template dirty so that it is saved to the file.
     */
    public void setCheckboxStatus(Sprite sprite, boolean checked) {
        sprite.status = checked ? 1 : 0;
        this.saveSpriteStatus(sprite);
        if (sprite._persistent) {
            this.templateDirty = true;
        }

    }

    /**
     * The name must resolve to a sprite through getGroup; a missing name gives null to the Sprite
     * overload, which then fails.
     */
    public void setCheckboxStatus(String name, boolean checked) {
        this.setCheckboxStatus((Sprite) this.getGroup(name), checked);
    }

    /**
     * Simulates a DOWN press. With no focus it starts at (-16,-16), so the item with the lowest
     * distanceX*priority + distanceY wins, which favours the top-left item. With an existing focus
     * it simply moves focus downward.
     */
    public void setFocusOnFirstItem(SceneSprite scene) {
        this.navigateDvd(scene, KEY_PRESSED, GAME_DOWN);
    }

    public void templateOnLoad() {
    }

    public void templateOnUnload() {
    }

    /**
     * templateOnUnload runs before the save, so changes the hook makes to the template are still
     * written. Resources are cleared even when no template is loaded.
     */
    public void unloadTemplate() {
        if (this.template != null) {
            this.templateOnUnload();
            this.saveIfDirty();
            this.template.unload();
            this.template = null;
        }

        this.clearResources();
    }

    /**
     * Turns a keyboard click into the pointer path. The sprite's centre is converted from scene to
     * canvas coordinates, and a press also moves the DVD focus there. The user mouse listener
     * receives the point in outer coordinates (this.x and this.y added), while the after-listener
     * is called directly with canvas coordinates and the preset currentPickedSprite, without
     * re-picking. The sprite must belong to a SceneSprite.
     */
    public final void virtuallyClickButton(Sprite sprite, int action) {
        this.currentPickedSprite = sprite;
        SceneSprite container = (SceneSprite) this.currentPickedSprite.container;
        int centerX = container.x + sprite.x + (sprite.width >> 1);
        int centerY = container.y + sprite.y + (sprite.height >> 1);
        if (action == MOUSE_STATUS_DOWN) {
            container._setDVDNavigationFocus(this.currentPickedSprite, false);
        }

        if (this.pMouseListener != null) {
            this.pMouseListener.handleMouseEvent(this, action, 0, this.x + centerX, this.y + centerY);
        }

        this.defaultMouseProcAfterEventListener(action, centerX, centerY);
        // Key state is cleared after the click so the key that caused it is not also seen as held
        // or clicked.
        this.pressedKeys = 0;
        this.clickedKey = 0;
    }

    /**
     * Called by navigateDvd with the original key action and game direction when a direction press
     * finds no candidate in that direction.
     */
    public interface DvdNavigationBoundaryListener {
        void onReachBoundary(SceneSprite scene, int action, int direction);
    }

    /**
     * Receives the template name and a progress value from 0 to 100; when a listener is set, the
     * default progress display is not used.
     */
    public interface TemplateLoadingProgressListener {
        void handleProgressEvent(String templateName, int progress);
    }
}
