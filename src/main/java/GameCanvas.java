/*
 * Runs the game's frame loop on its own thread and draws every screen of the game on a full-screen
 * canvas. The constructor builds a GameState and starts the loop. Each pass calls state.tick, then
 * repaint and serviceRepaints, and paint stores the Graphics and a DirectGraphics wrapper in
 * fields before calling state.paint; the draw methods here draw through those fields, so they work
 * inside that call. Key events are turned into small action numbers before GameState sees them.
 * Images are cached by group number after loading from packed resource files, and animated parts
 * are drawn from 5-value frame records in GameData tables, where a mirror row and a transform
 * field pick anchors and DirectGraphics flags. Most screens share helpers for bevelled panels,
 * digit images, icon rows, bouncing arrows and wrapped text, and many animations step off
 * state.frameCount.
 */
import game.core.Actor;
import game.core.Drawable;
import game.core.GameData;
import game.core.GameState;
import game.core.Layer;
import game.core.Sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏画布：主循环、按键映射以及各个界面的绘制
public class GameCanvas extends FullCanvas implements Drawable, Runnable
{
    /**
     * All drawing reads its data from this object, and paint hands control to its paint method
     * after setting up the graphics fields.
     */
    GameState state;
    GameMIDlet midlet;
    /**
     * Target length of one loop pass in milliseconds. run overwrites it with 70 or 150 at the
     * start of every pass, so this initial 150 never governs a pass.
     */
    public int frameDelay = 150;
    // 屏幕宽高与中心点
    public int screenWidth;
    /**
     * The screen fields are copied once from state in the constructor, and the draw code uses them
     * instead of querying the canvas size.
     */
    public int screenHeight;
    /**
     * Taken from state.viewSpan rather than computed from screenWidth here. Menus centre text,
     * icons and arrows on this value.
     */
    public int centerX;
    public int centerY;
    // 按键码常量
    final int KEY_SOFTKEY1 = -6;
    /**
     * Raw codes for soft keys and arrows. keyToAction gives each arrow and its number key (2, 4,
     * 6, 8) the same action, so either can be used.
     */
    final int KEY_SOFTKEY2 = -7;
    final int KEY_SEND = -10;
    final int KEY_SOFTKEY3 = -5;
    final int KEY_LEFT_ARROW = -3;
    final int KEY_RIGHT_ARROW = -4;
    final int KEY_DOWN_ARROW = -2;
    final int KEY_UP_ARROW = -1;
    /**
     * Replaced on every paint call. Before the first paint it is null, which is why a few screens
     * return early when it is missing.
     */
    Graphics graphics;
    /**
     * Wrapper over the same Graphics, rebuilt on every paint. Every draw that needs a non-zero
     * transform, and every draw from a multi-image group, goes through it.
     */
    DirectGraphics directGraphics;
    /**
     * Set in paint to a small system font. drawWrappedText takes its fixed character advance from
     * this font, and title placement measures strings with it.
     */
    Font font;
    // 图片缓存：[图片组编号][子图编号]
    Image[][] imageCache;
    // 图片组编号常量
    final byte code0;
    final byte code1;
    final byte code2;
    final byte code3;
    final byte code4;
    final byte code5;
    final byte code6;
    final byte code7;
    final byte code8;
    final byte code9;
    final byte tickSlot;
    final byte code13;
    final byte code14;
    final byte code15;
    final byte code16;
    final byte code17;
    final byte code18;
    final byte code20;
    final byte code21;
    final byte code22;
    final byte code23;
    final byte code25;
    final byte code26;
    final byte code27;
    final byte code28;
    final byte code29;
    final byte code30;
    final byte code31;
    final byte code32;
    final byte code33;
    final byte code34;
    final byte code35;
    final byte code36;
    final byte code37;
    final byte code39;
    final byte code42;
    final byte code43;
    final byte code44;
    final byte code45;
    final byte code46;
    final byte code47;
    final byte code48;
    final byte code49;
    // 需要预加载的图片组编号表
    public int[] keyCodes;
    // 锚点常量
    private final int ANCHOR_TOP_LEFT;
    private final int ANCHOR_TOP_RIGHT;
    private final int ANCHOR_BOTTOM_LEFT;
    private final int ANCHOR_BOTTOM_RIGHT;
    private final int ANCHOR_BOTTOM_CENTER;
    private final int ANCHOR_TOP_CENTER;
    private final int ANCHOR_CENTER;
    private final int ANCHOR_RIGHT_CENTER;
    private final int ANCHOR_LEFT_CENTER;
    // 镜像表：{变换标志, 锚点, X 方向}
    private short[][] mirrorTable;
    // DirectGraphics 变换表
    int[] transforms;
    // 锚点表：[镜像][变换编号]
    private int[][] anchorTable;
    /**
     * Set by stopLoop. run tests it once per pass, so the current frame finishes before the loop
     * ends and GameMIDlet.quit runs.
     */
    public boolean stopped;
    // 颜色常量
    private int textColor;
    private int borderColor;
    private int borderColor2;
    private int grayColor;
    private int shadowColor;
    private int darkColor;
    private int highlightColor;
    byte[] offsets;
    // 远景背景图
    public Image backgroundImage;
    /**
     * Holds 0 before any background load and -1 when the stage has no background. drawMainGame
     * tiles the background image only while this is positive.
     */
    public short backgroundWidth;
    /**
     * Fill colour painted under the background image, taken from a five-entry table in
     * loadEarthImage.
     */
    public int backgroundColor;
    // 菜单滚动图
    public Image scrollImage;
    // 启动画面图片
    public Image logoImage;
    // 各图片组的子图裁剪区域
    public short[][][] frameRects;
    /**
     * yesImage and noImage load on the first drawStartMenu call rather than in the constructor.
     */
    Image yesImage;
    Image noImage;
    /**
     * Set by drawMainGame each frame. -1 means no full-screen fill, and a value of 0 or more makes
     * the frame use the flat-fill branch instead of tiles and HUD.
     */
    private int flashColor;
    // 进度条颜色表
    private int[] barColors;
    // 增益图标：{图片, x, y}
    private int[][] buffIcons;
    // 教学提示文字
    private String[] tutorialTexts;
    /**
     * transform and frameIndex are scratch fields shared by drawSpriteLayer, drawSpriteLayerMapped
     * and drawSpriteFrames. Each loop rewrites both on every record, so their values only mean
     * something inside one loop.
     */
    int transform;
    int frameIndex;
    // 角色头顶标记帧表
    public byte[] markFrames;
    // 绘制地图图块时的临时值
    private int tileStart;
    /**
     * Per-tile scratch written by drawTileRow. tileRight and tileBottom are the tile's far edges,
     * and they feed the screen-overlap test.
     */
    private int tileEnd;
    private int tileOffset;
    private int tileX;
    private int tileRight;
    private int tileY;
    private int tileBottom;
    // 面板配色表
    private int[][] frameColors;
    // 面板样式常量
    private final byte PANEL_STYLE_0;
    private final byte PANEL_STYLE_1;
    private final byte PANEL_STYLE_2;
    private final byte PANEL_STYLE_3;
    private final byte PANEL_STYLE_4;
    private final byte PANEL_STYLE_5;
    private final byte PANEL_STYLE_6;
    private final byte PANEL_STYLE_7;
    private final byte PANEL_STYLE_8;
    // 箭头动画偏移表
    private byte[] arrowOffsets;
    /**
     * Bounce distances 7, 3, 0 for door arrows, stepped every 4 frames by drawDoorArrow.
     */
    private byte[] pointerOffsets;
    /**
     * Frame order 0, 1, 2, 1, so the chapter marker animation swings back and forth instead of
     * jumping back to frame 0.
     */
    public byte[] blinkFrames;
    /**
     * Icon in group 35 for each chapter, indexed by state.level in drawHeroPortrait. The table has
     * ten entries, one per level 0 to 9.
     */
    public byte[] chapterIcons;
    private final byte CONST_20;
    private final byte CONST_30;
    private final byte CONST_37;
    public byte[] chapterOffsets;
    // 特效画面图片
    public Image zoomImage;

    // 初始化各数据表并启动主循环线程
    public GameCanvas(final GameMIDlet midlet) {
        this.imageCache = (Image[][])null;
        this.code0 = 0;
        this.code1 = 1;
        this.code2 = 2;
        this.code3 = 3;
        this.code4 = 4;
        this.code5 = 5;
        this.code6 = 6;
        this.code7 = 7;
        this.code8 = 8;
        this.code9 = 9;
        this.tickSlot = 12;
        this.code13 = 13;
        this.code14 = 14;
        this.code15 = 15;
        this.code16 = 16;
        this.code17 = 17;
        this.code18 = 18;
        this.code20 = 20;
        this.code21 = 21;
        this.code22 = 22;
        this.code23 = 23;
        this.code25 = 25;
        this.code26 = 26;
        this.code27 = 27;
        this.code28 = 28;
        this.code29 = 29;
        this.code30 = 30;
        this.code31 = 31;
        this.code32 = 32;
        this.code33 = 33;
        this.code34 = 34;
        this.code35 = 35;
        this.code36 = 36;
        this.code37 = 37;
        this.code39 = 39;
        this.code42 = 42;
        this.code43 = 43;
        this.code44 = 44;
        this.code45 = 45;
        this.code46 = 46;
        this.code47 = 47;
        this.code48 = 48;
        this.code49 = 49;
        // Group numbers preloaded during the data-loading screen. The same array object becomes
        // state.loadSteps below, and drawDataLoading uses its length of 23 as the 100% mark.
        this.keyCodes = new int[] { 35, 43, 36, 7, 14, 42, 44, 33, 45, 18, 20, 22, 23, 26, 34, 25, 15, 16, 17, 21, 46, 47, 48 };
        this.ANCHOR_TOP_LEFT = 20;
        this.ANCHOR_TOP_RIGHT = 24;
        this.ANCHOR_BOTTOM_LEFT = 36;
        this.ANCHOR_BOTTOM_RIGHT = 40;
        this.ANCHOR_BOTTOM_CENTER = 33;
        this.ANCHOR_TOP_CENTER = 17;
        this.ANCHOR_CENTER = 3;
        this.ANCHOR_RIGHT_CENTER = 10;
        this.ANCHOR_LEFT_CENTER = 6;
        // Row 0 is unmirrored: XOR value 0, anchor 20 and x sign -1, so a record's x offset is
        // added. Row 1 XORs 8192 into the transform, uses anchor 24 and sign +1, so the offset is
        // subtracted. A record offset of 5 drawn at x 100 lands at 105 in row 0 and at 95 in row
        // 1.
        this.mirrorTable = new short[][] { { 0, 20, -1 }, { 8192, 24, 1 } };
        // Maps the transform field (0–7) of a frame record to DirectGraphics flag combinations.
        // Index 0 means no transform, and that is the case the frame loops send through plain
        // Graphics.
        final int[] transforms = new int[8];
        transforms[0] = 0;
        transforms[1] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
        transforms[2] = DirectGraphics.FLIP_HORIZONTAL;
        transforms[3] = DirectGraphics.ROTATE_180;
        transforms[4] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
        transforms[5] = DirectGraphics.ROTATE_90;
        transforms[6] = DirectGraphics.ROTATE_270;
        transforms[7] = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
        this.transforms = transforms;
        // Indexed [mirror row][transform field]. Row 1 is row 0 with 20 and 24 swapped and 36 and
        // 40 swapped, so a mirrored record anchors on the opposite side of its image.
        this.anchorTable = new int[][] { { 20, 36, 24, 40, 20, 36, 24, 40 }, { 24, 40, 20, 36, 24, 40, 20, 36 } };
        this.stopped = false;
        this.textColor = 0;
        this.borderColor = 13745819;
        this.borderColor2 = 13745819;
        this.grayColor = 8947848;
        this.shadowColor = 1189162;
        this.darkColor = 1580065;
        this.highlightColor = 16711680;
        this.offsets = new byte[] { -2, 2, 0, 0 };
        this.backgroundImage = null;
        this.backgroundWidth = 0;
        this.backgroundColor = 0;
        this.scrollImage = null;
        this.logoImage = null;
        // One slot per image group, each holding {x, y, width, height} rectangles. loadImageGroup
        // fills the slots for sliced groups and group 45, and drawNumberString reads digit widths
        // from slot 26.
        this.frameRects = new short[49][][];
        this.yesImage = null;
        this.noImage = null;
        this.flashColor = -1;
        // Used in pairs: drawGradientBar paints the outer strip with entry k and the inner strip
        // with k+1. With 26 entries, k must stay at 24 or below.
        this.barColors = new int[] { 10485784, 11796489, 11993088, 14944007, 14686208, 15745024, 14690304, 16277504, 15224832, 16287744, 15230976, 16291840, 15759360, 16295936, 15769600, 16306176, 16304128, 16312320, 16308224, 16314368, 16308224, 16314368, 5288176, 61680, 2146304, 5830680 };
        // One row per buff: {image in group 26, x, y}. drawStatusBar pairs row i with
        // state.flopUsed[i], and drawGirlMenu picks a row by girlSelect.
        this.buffIcons = new int[][] { { 97, 122, 0 }, { 98, 149, 0 }, { 99, 121, 22 }, { 100, 150, 14 } };
        // Indexed by tutorialStep in drawTutorial. Step 0 is the yes/no question, and steps past
        // the last entry read GameData.tipTexts instead.
        this.tutorialTexts = new String[] { "是否开启教学", "按5+5+5键攻击$草人$。", "找头顶有$卷轴$的李靖接受任务。", "按$0键$可查看小地图。", "按$7键$发动特殊攻击", "内力已满！|按$9键$发动必杀吧！", "与头顶有$问号$的李靖交任务吧。" };
        this.transform = 0;
        this.frameIndex = 0;
        // Maps an actor's first buffered key (0–9) to a frame in group 48, which drawActorMark
        // shows above the actor's head.
        this.markFrames = new byte[] { 8, 5, 12, 6, 9, 0, 2, 7, 3, 4 };
        this.tileStart = 0;
        this.tileEnd = 0;
        this.tileOffset = 0;
        this.tileX = 0;
        this.tileRight = 0;
        this.tileY = 0;
        this.tileBottom = 0;
        // Eleven colour rows of eight entries each. The row number is the style argument of the
        // panel helpers: drawBorderBox and drawRoundFill read entries 0–5, and fillRoundRect reads
        // all eight.
        this.frameColors = new int[][] { { 149055, 3192437, 2071665, 14286564, 7926720, 11861209, 0, 16777215 }, { 149055, 3192437, 2071665, 11861244, 974828, 5831163, 0, 16777215 }, { 149055, 2336938, 490894, 5699048, 2077103, 3854018, 0, 16777215 }, { 149055, 2336938, 490894, 11598072, 3854018, 4127710, 0, 16777215 }, { 3942657, 9525763, 8080386, 16710567, 15124739, 16314368, 0, 16777215 }, { 149055, 3192437, 2071665, 11861244, 573901, 7798014, 3206896, 5831163 }, { 3942657, 9525763, 8080386, 16710567, 12690435, 16773731, 16309760, 16314368 }, { 11034648, 12566437, 11513741, 16316624, 15395527, 16316624, 0, 16777215 }, { 149055, 3192437, 2071665, 15268087, 10153196, 11598072, 0, 16777215 }, { 10514194, 13475102, 11699729, 16433724, 14524198, 16433724, 14524198, 16433724 }, { 6439687, 12690435, 11372812, 16316624, 16314368, 16316624, 16313600, 16316624 } };
        this.PANEL_STYLE_0 = 0;
        this.PANEL_STYLE_1 = 1;
        this.PANEL_STYLE_2 = 2;
        this.PANEL_STYLE_3 = 3;
        this.PANEL_STYLE_4 = 4;
        this.PANEL_STYLE_5 = 5;
        this.PANEL_STYLE_6 = 6;
        this.PANEL_STYLE_7 = 7;
        this.PANEL_STYLE_8 = 8;
        // Arrow bounce sequence 1, 2, 3, 2, stepped every 2 frames, so an arrow drifts out 3 px
        // and back over 8 frames.
        this.arrowOffsets = new byte[] { 1, 2, 3, 2 };
        this.pointerOffsets = new byte[] { 7, 3, 0 };
        this.blinkFrames = new byte[] { 0, 1, 2, 1 };
        this.chapterIcons = new byte[] { 4, 3, 8, 2, 5, 3, 2, 1, 6, 7 };
        this.CONST_20 = 20;
        this.CONST_30 = 30;
        this.CONST_37 = 37;
        this.chapterOffsets = new byte[] { 0, 5, 11, 13, 16, 19, 22, 25, 28 };
        this.zoomImage = null;
        // 49 group slots, each null until loadImageGroup or loadPackedImage fills it. isImageNull
        // reports exactly this null check.
        this.imageCache = new Image[49][];
        this.midlet = midlet;
        // GameState gets this canvas and the 176×208 size. The screen fields below are copied from
        // it, so it has to exist before they are read.
        this.state = new GameState(this, 176, 208);
        this.screenWidth = this.state.screenWidth;
        this.screenHeight = this.state.screenHeight;
        this.centerX = this.state.viewSpan;
        this.centerY = this.state._centerY;
        this.state.loadSteps = this.keyCodes;
        new Thread(this).start();
        try {
            // Both pictures are plain PNG resources, not packed files. Any failure is printed and
            // leaves the field that failed null.
            this.scrollImage = Image.createImage("/data/pic/b.png");
            this.logoImage = Image.createImage("/data/pic/100.png");
        }
        catch (Exception ex) {
            System.out.println("image create error ");
        }
    }
    
    // 主循环：更新状态、重绘并按帧间隔休眠，结束后退出程序
    public void run() {
        // Any exception from tick, painting or sleep ends the loop. It is printed, and control
        // falls through to GameMIDlet.quit just as after stopLoop.
        try {
            while (!this.stopped) {
                // The frame budget is reset to 70 ms every pass and is raised to 150 ms only while
                // state.stunCountdown is positive, so slow motion ends as soon as that count reaches
                // 0.
                this.frameDelay = 70;
                final long start = System.currentTimeMillis();
                if (this.state.stunCountdown > 0) {
                    this.frameDelay = 150;
                }
                this.state.tick();
                this.repaint();
                this.serviceRepaints();
                // Sleeps only for the unused part of the budget. A pass that took 90 ms of a 70 ms
                // budget starts the next pass at once, with no catch-up afterwards.
                final long elapsed = System.currentTimeMillis() - start;
                if (elapsed < this.frameDelay) {
                    Thread.sleep(this.frameDelay - elapsed);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameMIDlet.quit();
    }
    
    // Canvas 绘制入口
    public void paint(final Graphics graphics) {
        // The Graphics passed to paint is kept in a field along with a DirectGraphics wrapper, so
        // the helper methods can draw without taking it as a parameter.
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);
        // Resets the clip to the whole screen, undoing any clip a helper left set during the
        // previous frame.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Face 0, style 0 and size 8 are the system face, plain style and small size.
        // drawWrappedText and the title placement measure text with this font.
        this.font = Font.getFont(0, 0, 8);
        this.graphics.setFont(this.font);
        this.state.paint();
    }
    
    // 按键按下
    public void keyPressed(final int n) {
        // Unknown keys reach state as action -1 rather than being dropped here.
        this.state.keyPressed(this.keyToAction(n));
    }
    
    // 按键释放
    public void keyReleased(final int n) {
        // Releases go through the same mapping as presses, so a press and its release carry the
        // same action number.
        this.state.keyReleased(this.keyToAction(n));
    }
    
    // 将原始键码转换为游戏内部操作编号，未知键返回 -1
    private int keyToAction(final int n) {
        // Results: up arrow or 2 gives 0, down or 8 gives 1, left or 4 gives 2, right or 6 gives
        // 3, the centre soft key or 5 gives 4. The left soft key gives 5, the right soft key 6,
        // keys 1, 3, 7 and 9 give 10 to 13, 0 gives 14, star 15 and pound 16. Any other code, such
        // as KEY_SEND, stays -1.
        int n2 = -1;
        switch (n) {
            case KEY_SOFTKEY2: {
                n2 = 6;
                break;
            }
            case KEY_SOFTKEY1: {
                n2 = 5;
                break;
            }
            case KEY_SOFTKEY3:
            case KEY_NUM5: {
                n2 = 4;
                break;
            }
            case KEY_RIGHT_ARROW:
            case KEY_NUM6: {
                n2 = 3;
                break;
            }
            case KEY_LEFT_ARROW:
            case KEY_NUM4: {
                n2 = 2;
                break;
            }
            case KEY_DOWN_ARROW:
            case KEY_NUM8: {
                n2 = 1;
                break;
            }
            case KEY_UP_ARROW:
            case KEY_NUM2: {
                n2 = 0;
                break;
            }
            case KEY_POUND: {
                n2 = 16;
                break;
            }
            case KEY_STAR: {
                n2 = 15;
                break;
            }
            case KEY_NUM0: {
                n2 = 14;
                break;
            }
            case KEY_NUM1: {
                n2 = 10;
                break;
            }
            case KEY_NUM3: {
                n2 = 11;
                break;
            }
            case KEY_NUM7: {
                n2 = 12;
                break;
            }
            case KEY_NUM9: {
                n2 = 13;
                break;
            }
        }
        return n2;
    }
    
    // 画布被隐藏时（来电等）记住当前界面并暂停
    protected void hideNotify() {
        // States 0, 1, 10 and 37 are left as they are when the canvas is hidden. Any other state
        // is stored in pendingState before the music stops and setInterruptedState runs, so the
        // saved value is the state that was active before the interruption.
        if (this.state.state != 0) {
            if (this.state.state != 1) {
                if (this.state.state != 10) {
                    if (this.state.state != 37) {
                        this.state.pendingState = this.state.state;
                        this.state.stopMusic();
                        this.state.setInterruptedState();
                    }
                }
            }
        }
    }
    
    // 以 DirectGraphics 变换绘制图像
    protected void drawImageAlpha(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Draws image [group n][sub-image n2] at (n3, n4) with anchor n5 and DirectGraphics
        // transform n6. The body is identical to drawImageScaled.
        this.directGraphics.drawImage(this.imageCache[n][n2], n3, n4, n5, n6);
    }
    
    // 以 DirectGraphics 变换绘制图像（多子图组使用）
    protected void drawImageScaled(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.directGraphics.drawImage(this.imageCache[n][n2], n3, n4, n5, n6);
    }
    
    // 普通图像绘制
    public void drawImageAt(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Plain Graphics draw of image [group n][sub-image n2]. The group must be loaded, because
        // a null slot throws a NullPointerException on indexing.
        this.graphics.drawImage(this.imageCache[n][n2], n3, n4, n5);
    }
    
    // 绘制启动画面（图片组 0）
    public void drawLogoSplash() {
        // Draws nothing until paint has supplied a Graphics at least once.
        if (this.graphics == null) {
            return;
        }
        // The first call loads group 0 (the splash pictures) and group 27, which the loading
        // screen and the menus draw from.
        if (this.imageCache[0] == null) {
            this.loadImageGroup(0);
            this.loadImageGroup(27);
        }
        this.clearScreenBlack();
        this.clearScreenBlack();
        if (this.state.frameCount < 35) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // The clip grows 8 px per frame from x 29 and wipes image 1 in from the left: at
            // frameCount 10 the visible strip is 80 px wide.
            this.graphics.setClip(29, 152, this.state.frameCount * 8, 20);
            this.graphics.drawImage(this.imageCache[0][1], 29, 152, 20);
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Image 0 is added for frames 16 to 34.
            if (this.state.frameCount > 15) {
                this.graphics.drawImage(this.imageCache[0][0], 29, 52, 20);
            }
        }
        else if (this.state.frameCount < 50) {
            this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, 16777215);
            this.graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
        else if (this.state.frameCount < 80 && this.state.frameCount >= 50) {
            // From frame 50 the logo picture is released for collection, and group-0 image 3 is
            // shown until frame 79. Later frames show only the black fill.
            this.logoImage = null;
            this.graphics.drawImage(this.imageCache[0][3], this.screenWidth >> 1, this.screenHeight >> 1, 3);
        }
    }
    
    // 绘制数据加载进度条
    public void drawDataLoading() {
        // Progress is loadCounter over the length of the preload list. With 23 entries and
        // loadCounter 10, the text reads 10*100/23 = 43% and the 140 px bar is 60 px wide.
        final int length = this.keyCodes.length;
        if (this.graphics == null) {
            return;
        }
        final int gQ = this.state.loadCounter;
        // The loading screen stops drawing once loadCounter passes the list length by more than one.
        if (gQ - 1 > length) {
            return;
        }
        this.clearScreenBlack();
        final int[] array = { 11793870, 16317364, 9368060, 365718 };
        // The text colour cycles through the four entries, one step per loadCounter value.
        this.drawWrappedText(this.state.loadingText, 20, 60, this.screenWidth - 40, 100, array[gQ % array.length]);
        this.drawTextColor("数据载入中" + gQ * 100 / length + "%", this.centerX, this.screenHeight - 30, 17, 16777215);
        this.fillRectColor(22, 145, this.calcBarWidth(gQ, length, 140), 18, 16295936);
        this.drawImageAt(27, 33, this.centerX, this.screenHeight - 70, 17);
    }
    
    // 绘制是否开启声音的提示，并释放启动画面图片
    public void drawSoundPrompt() {
        this.clearScreenBlack();
        // Frees splash images 0–2 the first time this runs, because the check is on slot 0. Images
        // 3 and 4 stay for drawCenterImage, and group 0 must already be loaded by drawLogoSplash.
        if (this.imageCache[0][0] != null) {
            this.imageCache[0][0] = null;
            this.imageCache[0][1] = null;
            this.imageCache[0][2] = null;
            this.collectGarbage();
        }
        this.drawBackdrop();
        this.graphics.setColor(16777215);
        this.graphics.drawString("是否开启声音?", this.centerX, this.centerY, 33);
        // "y" and "n" match none of the labels that drawSoftKeysFull tests, so only the two button
        // frames are drawn, and the Chinese yes/no labels are drawn over them next.
        this.drawSoftKeys("y", "n");
        this.drawTextColor("是", 24, this.screenHeight - 5, 33, this.textColor);
        this.drawTextColor("否", this.screenWidth - 24, this.screenHeight - 5, 33, this.textColor);
    }
    
    // 绘制标题动画画面
    public void drawTitleScreen() {
        this.drawBackdrop();
        // frameCount is clamped into a sprite block number: 19–21 reuse block 18, and 22 onward
        // show block 19. The white fill runs only at frameCount 18 and 21, because 19 and 20 are
        // excluded.
        int n = this.state.frameCount;
        if (n > 18 && n < 22) {
            n = 18;
        }
        if (n >= 22) {
            n = 19;
        }
        if (n == 18 && this.state.frameCount != 19 && this.state.frameCount != 20) {
            this.fillScreen(16777215);
        }
        this.drawSpriteBlock(n, 0, 0, 0);
        // From frame 23 the title picture, the studio tag and the press-5 hint appear.
        if (this.state.frameCount > 22) {
            this.drawImageAt(36, 7, this.centerX, this.screenHeight - 83, 17);
            this.drawOutlinedText("（星游）", this.centerX + 40, this.centerY + 60, 17, 149055, 16777215);
            this.drawHintIconA(5, this.centerX, this.screenHeight - 10);
        }
    }
    
    // 绘制主菜单
    public void drawStartMenu() {
        if (this.yesImage == null) {
            // Both pictures load on first use. An IOException is swallowed and leaves them null.
            try {
                this.yesImage = Image.createImage("/data/pic/yes.png");
                this.noImage = Image.createImage("/data/pic/no.png");
            }
            catch (IOException ex) {}
        }
        this.drawBackdrop();
        this.drawSpriteBlock(19, 0, 0, 0);
        this.drawImageAt(36, 7, this.centerX, this.screenHeight - 83, 17);
        this.drawOutlinedText("（星游）", this.centerX + 40, this.centerY + 60, 17, 149055, 16777215);
        this.drawLeftArrow(this.centerX - 50, this.screenHeight - 20, 1);
        this.drawRightArrow(this.centerX + 50, this.screenHeight - 20, 1);
        // mainMenuCursor picks one of six icon rows in group 43. Two-entry rows come out narrower
        // but stay centred, because drawIconRow centres on the row length.
        this.drawIconRow(new int[][] { { 79, 80, 81, 82 }, { 89, 90, 77, 78 }, { 77, 78, 83, 84 }, { 85, 86 }, { 87, 88 }, { 91, 92 } }[this.state.mainMenuCursor], this.centerX, this.screenHeight - 30, 17, 20);
        this.graphics.drawImage(this.yesImage, 2, this.screenHeight - 2, 36);
        this.graphics.drawImage(this.noImage, this.screenWidth - 2, this.screenHeight - 2, 40);
    }
    
    // 绘制重新开始确认画面
    public void drawRestartPrompt() {
        this.drawBackdrop();
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("重新开始，存档清空?", this.centerX, this.centerY, 33);
        this.drawSoftKeys("yes", "no");
    }
    
    // 绘制音量调节画面
    public void drawVolumeMenu() {
        this.drawBackdrop();
        this.fillRoundRect(this.centerX - 50, 8, 100, 30, 5);
        this.drawIconRow(new int[] { 77, 78, 83, 84 }, this.centerX, 12, 17, 20);
        // Ten volume blocks are laid out from x 17. Unselected blocks step 14 px, while the
        // selected block gets 5 px of extra room on each side and uses the highlighted image 60+i.
        // With volume 0, block 0 sits at 22 and block 1 at 41.
        int n = 17;
        for (int i = 0; i < 10; ++i) {
            if (i != this.state.volumeLevel) {
                this.drawImageAt(26, 50 + i, n, 130, 3);
                n += 14;
            }
            else {
                this.drawImageAt(26, 60 + i, n += 5, 130, 3);
                n += 19;
            }
        }
        this.drawImageAt(26, 90, 72, 64, 20);
        this.drawImageAt(26, 60 + this.state.volumeLevel, 108, 84, 3);
        this.drawTextColor("当前音量:", 68, 96, 40, this.textColor);
        // The left arrow shows only above level 0 and the right arrow only below level 9, marking
        // the ends of the 0–9 range.
        if (this.state.volumeLevel > 0) {
            this.drawLeftArrow(11, 132, 1);
        }
        if (this.state.volumeLevel < 9) {
            this.drawRightArrow(160, 132, 1);
        }
        this.drawSoftKeys("", "cancel");
    }
    
    // 绘制帮助画面（分页）
    public void drawHelpMenu() {
        final byte[] array = { 0, 7, 14, 24, 33, 40 };
        final byte eq = this.state.menuIndex;
        this.drawBackdrop();
        this.fillRoundRect(this.centerX - 50, 8, 100, 30, 5);
        this.drawLeftArrow(this.centerX - 55, 20, 1);
        this.drawRightArrow(this.centerX + 55, 20, 1);
        // The counter shows menuIndex+1 over state.rowCursor, which serves as the page total.
        this.drawTextColor(String.valueOf(this.state.helpText[array[eq]]) + "(" + (this.state.menuIndex + 1) + "/" + this.state.rowCursor + ")", this.centerX, 12, 17, this.textColor);
        this.graphics.setColor(16777215);
        for (int i = 1; i < array[eq + 1] - array[eq]; ++i) {
            // Body line i sits at y 36+14i, so the first body line is at y 50, below the title
            // box.
            this.graphics.drawString(this.state.helpText[array[eq] + i], 8, 36 + i * 14, 20);
        }
        this.drawSoftKeys("", "cancel");
    }
    
    // 绘制关于画面
    public void drawCreditsScreen() {
        this.drawBackdrop();
        this.fillRoundRect(this.centerX - 30, 8, 60, 30, 5);
        this.drawIconRow(new int[] { 87, 88 }, this.centerX, 12, 17, 20);
        final String[] array = { "GAMES.EXAMPLE", "示例传媒公司", "明日在线今日再现", "000-00000000", "support@", "publisher.example", "内容提供:", "星游工作室" };
        this.graphics.setColor(16777215);
        for (int i = 0; i < array.length; ++i) {
            // Eight lines, 18 px apart from y 46, left-aligned at x 15.
            this.graphics.drawString(array[i], 15, 46 + i * 18, 4 | 0x10);
        }
        this.drawSoftKeys("", "cancel");
    }
    
    // 绘制按 5 键返回提示
    public void drawBackHint() {
        this.drawBackdrop();
        // Falls back to outlined text when group 43, which holds the hint images, is not loaded.
        if (this.imageCache[43] == null) {
            this.drawOutlinedText("按5键返回", this.centerX, this.centerY, 17, 0, 16777215);
        }
        else {
            this.drawHintIconB(5, this.centerX, this.centerY);
        }
    }
    
    // 绘制菜单选项列表
    public void drawSystemMenu() {
        this.drawBackdrop();
        // Five possible icon rows, where -1 leaves a gap. Rows systemMenuScroll to
        // systemMenuScroll+systemMenuRows-1 are drawn, so that range has to stay inside these
        // five.
        final int[][] array = { { 93, 94, 77, 78 }, { 77, 78, 83, 84 }, { 85, -1, 86 }, { 93, 94, 97, 118 }, { 93, 94, 95, 96 } };
        for (int i = 0; i < this.state.systemMenuRows; ++i) {
            // The selected row is compared relative to systemMenuScroll, and systemMenuRows rows are drawn
            // from systemMenuScroll.
            if (i == this.state.systemMenuCursor - this.state.systemMenuScroll) {
                this.drawSelectedPanel(20, 40 + 32 * i, this.screenWidth - 40);
            }
            else {
                this.drawSmallPanel(20, 40 + 32 * i, this.screenWidth - 40);
            }
            this.drawIconRow(array[this.state.systemMenuScroll + i], this.centerX, 42 + 32 * i, 17, 20);
        }
        this.drawSoftKeys("ok", "cancel");
        // The confirm box is drawn after the list and its soft keys, so the box and its yes/no
        // keys cover them.
        if (this.state.systemMenuConfirming > 0) {
            this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
            this.drawTextColor("返回将失去当前", this.centerX, 100, 17, this.textColor);
            this.drawTextColor("未保存进度。", this.centerX, 130, 17, this.textColor);
            this.drawSoftKeys("yes", "no");
        }
        this.drawUpArrow(this.centerX, 35, 1);
        this.drawDownArrow(this.centerX, 168, 1);
    }
    
    // 绘制闪屏状态下的角色与特效
    public void drawBossKilledFlash() {
        // bossFlashTimer at 10 or above gives a solid fill. Below 10 the fill alternates between
        // two colours on even and odd values, one switch per tick.
        if (this.state.bossFlashTimer >= 10) {
            this.fillScreen(16711680);
        }
        else {
            this.fillScreen((this.state.bossFlashTimer % 2 == 0) ? 16711680 : 16777215);
        }
        // Same layering as the main view but without tiles: sprites, effects, actors, then the
        // overlays, followed by the boss bar and damage numbers.
        final int fs = this.state.cameraX;
        final int fr = this.state.cameraY;
        this.drawSprites(this.state.spriteTypes, fs, fr);
        this.drawSprites(this.state.effects, fs, fr);
        this.drawActorGroup(this.state.player, this.state.enemies, fs, fr);
        this.drawSprites(this.state.effects2, fs, fr);
        this.drawSprites(this.state.bonusTemplates, fs, fr);
        this.drawActorBar(12, this.screenHeight - 30, this.state.enemies[0]);
        this.drawTypeZeroSprites(this.state.spriteTypes);
        this.drawStatusRows(this.state.damageNumbers, this.state.damageNumberLife, 75, 5);
    }
    
    // 绘制章节剧情文字（逐字显示）
    public void drawChapterStory() {
        this.drawBackdrop();
        this.drawPanel(30, 2, this.screenWidth - 60, 30, 1);
        // The first three characters of the title are redrawn in a second colour. x is where the
        // centred title starts, found from the full title's measured width.
        this.drawOutlinedText(GameData.chapterTitles[this.state.level], this.centerX, 10, 17, 5443076, 14944007);
        final int x = this.centerX - this.font.stringWidth(GameData.chapterTitles[this.state.level]) / 2;
        this.drawOutlinedText(GameData.chapterTitles[this.state.level].substring(0, 3), x, 10, 20, 149055, 16777215);
        // Typewriter reveal at one character per two frames, so frameCount 9 shows 4 characters.
        // Hint C shows while text is still appearing, and hint A once all of it is shown.
        final int n = this.state.frameCount / 2;
        if (n < this.state.tollText.length()) {
            if (n > 0) {
                this.drawWrappedText(this.state.tollText.substring(0, n), 5, 40, this.screenWidth - 10, this.screenHeight, 16777215);
            }
            this.drawHintIconC(0, this.centerX, this.screenHeight - 5);
        }
        else {
            this.drawWrappedText(this.state.tollText, 5, 40, this.screenWidth - 10, this.screenHeight, 16777215);
            this.drawHintIconA(0, this.centerX, this.screenHeight - 5);
        }
    }
    
    // 绘制按键提示 A
    private void drawHintIconA(final int n, final int n2, final int n3) {
        // Six slots 20 px apart centred on n2, at n2-50, -30, -10, +10, +30 and +50. Slots 1 and 2
        // are blank, so the blinking key digit that drawHintIconBase places at n2-20, 10 px
        // higher, fills the gap.
        this.drawIconRow(new int[] { 73, -1, -1, 74, 75, 76 }, n2, n3, 33, 20);
        this.drawHintIconBase(n, n2 - 20, n3 - 10);
    }
    
    // 绘制按键提示 B
    private void drawHintIconB(final int n, final int n2, final int n3) {
        // Same layout as hint A with a different final pair of images.
        this.drawIconRow(new int[] { 73, -1, -1, 74, 93, 94 }, n2, n3, 33, 20);
        this.drawHintIconBase(n, n2 - 20, n3 - 10);
    }
    
    // 绘制按键提示 C
    private void drawHintIconC(final int n, final int n2, final int n3) {
        // Same layout as hint A with a third final pair of images.
        this.drawIconRow(new int[] { 73, -1, -1, 74, 89, 90 }, n2, n3, 33, 20);
        this.drawHintIconBase(n, n2 - 20, n3 - 10);
    }
    
    // 绘制主游戏画面（地图、角色、状态栏与提示）
    public void drawMainGame() {
        this.clearScreenBlack();
        // n and n2 are the camera offset added to every world position. The shake below changes
        // these copies and leaves state.cameraX and cameraY as they are.
        int n = this.state.cameraX;
        int n2 = this.state.cameraY;
        final int dw = this.state.currentMap;
        this.flashColor = -1;
        // An even invulnCountdown moves the view by (+1, +1) with a white flash, and an odd one by (-1,
        // 0) with a red flash, so the picture jitters as the timer counts down. flashColor of -1
        // means no flash.
        if (this.state.invulnCountdown > 0) {
            if (this.modPowerOfTwo(this.state.invulnCountdown, 2) == 0) {
                ++n;
                ++n2;
                this.flashColor = 16777215;
            }
            else {
                --n;
                this.flashColor = 16711680;
            }
        }
        // During a fade that hides the map, only the player is drawn, and only while comboTimer is
        // above 1. The final fade frame shows the black screen alone.
        if (!this.state.fadeShowsMap && this.state.comboTimer > 0) {
            if (this.state.player != null && this.state.comboTimer > 1) {
                this.drawSpriteLayer(this.state.player.getFrameBounds(n, n2));
            }
            return;
        }
        // Backdrop colour first, then the background picture three times across at its own width.
        // Its y follows cameraY plus the stage's offset, while its x does not scroll.
        this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, this.backgroundColor);
        if (this.backgroundWidth > 0) {
            for (int i = 0; i < 3; ++i) {
                this.graphics.drawImage(this.backgroundImage, i * this.backgroundWidth, this.state.cameraY + this.state.backgroundOffsetY, 36);
            }
        }
        // A non-negative directionalKey without a shake paints the screen black, using the flash
        // branch, which skips tiles and the HUD.
        if (this.state.directionalKey >= 0 && this.flashColor < 0) {
            this.flashColor = 0;
        }
        if (this.flashColor >= 0) {
            this.fillScreen(this.flashColor);
            this.drawTypeThreeSprites(this.state.spriteTypes, n, n2);
            this.drawActorGroup(this.state.player, this.state.enemies, n, n2);
            this.drawSprites(this.state.effects2, n, n2);
            this.drawSprites(this.state.spriteTypes, n, n2);
            this.drawTypeZeroSprites(this.state.spriteTypes);
            this.drawCharacterInfo();
            this.drawStatusRows(this.state.damageNumbers, this.state.damageNumberLife, 75, 5);
        }
        else {
            // Tile layers 0–2 are drawn under every sprite and actor, and layers 3–4 after them,
            // so scenery in those layers can cover characters. The group passed for the tile
            // images is state.focusCol.
            this.drawTileRow(this.state.focusCol, 0, dw, n, n2);
            this.drawTileRow(this.state.focusCol, 1, dw, n, n2);
            this.drawTileRow(this.state.focusCol, 2, dw, n, n2);
            this.drawTypeThreeSprites(this.state.spriteTypes, n, n2);
            this.drawSprites(this.state.effects, n, n2);
            // Door arrows are drawn after the effects and before the actors, so characters pass in
            // front of them.
            this.drawDoorArrows(n, n2);
            this.drawActorGroup(this.state.player, this.state.enemies, n, n2);
            this.drawSprites(this.state.effects2, n, n2);
            this.drawSprites(this.state.bonusTemplates, n, n2);
            this.drawTileRow(this.state.focusCol, 3, dw, n, n2);
            this.drawTileRow(this.state.focusCol, 4, dw, n, n2);
            this.drawSprites(this.state.spriteTypes, n, n2);
            // The HUD is drawn after the last world layer, so world drawing never covers it.
            this.drawStatusBar();
            this.drawCharacterInfo();
            this.drawStatusRows(this.state.damageNumbers, this.state.damageNumberLife, 75, 5);
            this.drawLabelRow(this.state.messageSlots, this.state.clock, 75, 5);
            this.drawQuestStatus(this.state.goalProgress, this.state.battleMode, this.state.firstAction, this.state.firstTarget);
            this.drawEnemyMarkers(this.state.itemTable, this.state.selectedSpot, n, n2);
            this.drawTypeZeroSprites(this.state.spriteTypes);
            this.drawActorGroupMarks(this.state.player, this.state.enemies, n, n2);
            this.drawCountBadge(this.state.comboHits, this.state.comboWindow);
            this.drawReturnHintAt(0, 50);
            if (!this.state.canInteract) {
                // When no interaction is pending and either the combo bar is full (100) or attack
                // points remain, two bobbing marks (41 and 48) are shown 20 px either side of the
                // player's head while idleTimer is positive.
                if ((this.state.comboProgress == 100 || this.state.attackCount > 0) && this.state.idleTimer > 0) {
                    this.drawFlashMark(41, this.state.player.originX + n - 20, this.state.player.originY + n2 - 60);
                    this.drawFlashMark(48, this.state.player.originX + n + 20, this.state.player.originY + n2 - 60);
                }
            }
            // Tutorial bar text is indexed by tutorialStep. Index 0 is empty, and this list
            // differs from tutorialTexts, which drawTutorial uses.
            if (!this.state.completed && this.state.tutorialStep >= 0 && this.state.hintsDismissed[this.state.tutorialStep] == 0) {
                final String[] array = { "", "请攻击稻草人!", "请到卷轴处接任务!", "请按0键", "7键发动特殊攻击", "请拾取道具", "9键发动必杀", "请到问号处交任务!" };
                this.fillRectColor(0, 44, this.screenWidth, 20, 0);
                this.drawTextColor(array[this.state.tutorialStep], this.centerX, 46, 17, 16777215);
            }
            // The end-of-chapter caption shows on a black band. Levels below 9 get the
            // to-be-continued lines, and level 9 gets the ending line.
            if (this.state.alertLevel > 0) {
                this.fillRectColor(0, 80, this.screenWidth, 40, 0);
                if (this.state.level < 9) {
                    this.drawTextColor("欲知后事如何", this.centerX, 82, 17, 16777215);
                    this.drawTextColor("请听下回分解", this.centerX, 102, 17, 16777215);
                }
                else if (this.state.level == 9) {
                    this.drawTextColor("全剧终!", this.centerX, 92, 17, 16777215);
                }
            }
            // hudMode 0 adds a two-image label in each bottom corner.
            if (this.state.hudMode == 0) {
                this.drawFrameRow(95, 2, 0, this.screenHeight, 36, 20);
                this.drawFrameRow(109, 2, this.screenWidth - 40, this.screenHeight, 36, 20);
            }
        }
    }
    
    // 绘制返回大本营倒计时
    private void drawReturnHintAt(final int n, final int n2) {
        // The count is shown as returnCountdown/16+1, so 40 reads as 3 and 1 to 15 read as 1; the
        // label never shows 0. n is the text x and n2 the band's base y.
        if (this.state.returnCountdown > 0) {
            final String s = "还有" + (this.state.returnCountdown / 16 + 1) + "秒返回大本营";
            this.fillRectColor(0, n2 + 30, this.screenWidth, 26, 0);
            this.drawTextColor(s, n + 6, n2 + 32, 20, this.highlightColor);
        }
    }
    
    // 绘制 NPC 头顶标记
    private void drawEnemyMarkers(final short[][] array, final int n, final int n2, final int n3) {
        // Column 7 of each row picks the marker: above 90 an image from group 26, 0–89 one from
        // group 48, and exactly 90 or a negative value nothing. Row n, the selected spot, gets a
        // bobbing mark 47 instead. Columns 1 and 2 give the row's position before the camera
        // offset.
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                if (n == i) {
                    this.drawFlashMark(47, n2 + this.state.itemTable[n][1], n3 + this.state.itemTable[n][2] - 70);
                }
                else if (array[i][7] > 90) {
                    // The row that is the active quest target (battleMode 1, current map
                    // lastSlotA, index lastPosition) is skipped whenever frameCount/4 is even, so
                    // it blinks in 4-frame steps.
                    if (this.state.battleMode != 1 || this.state.currentMap != this.state.lastSlotA || i != this.state.lastPosition || this.state.frameCount / 4 % 2 != 0) {
                        this.drawImageAt(26, array[i][7], n2 + array[i][1], n3 + array[i][2] - 80, 3);
                    }
                }
                else if (array[i][7] < 90 && array[i][7] >= 0) {
                    // Once the quest is done (battleMode 2), row 0 on map 0 shows image 91 in
                    // place of its own marker.
                    if (this.state.battleMode == 2 && this.state.currentMap == 0 && i == 0) {
                        this.drawImageAt(26, 91, n2 + this.state.itemTable[0][1], n3 + this.state.itemTable[0][2] - 80, 3);
                    }
                    else if (this.state.battleMode != 1 || this.state.currentMap != this.state.lastSlotA || i != this.state.lastPosition || this.state.frameCount / 4 % 2 != 0) {
                        this.drawImageAt(48, array[i][7], n2 + array[i][1], n3 + array[i][2] - 80, 3);
                    }
                }
            }
        }
    }
    
    // 绘制状态栏（头像、生命、内力、等级、必杀点与增益图标）
    private void drawStatusBar() {
        this.drawImageAt(27, 0, -1, -2, 20);
        // Clips to 41×25 so only the top of the portrait, drawn 14 px above the screen, shows. The
        // full clip is restored right after.
        this.graphics.setClip(0, 0, 41, 25);
        this.drawImageAt(42, this.state.player.sequenceId, 0, -14, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.fillRectColor(0, 22, 18, 9, 16777215);
        this.fillRectColor(1, 23, 16, 7, 0);
        // The energy bar's colour pair comes from energyPercent/5, so 47% picks pair 9/10 of
        // barColors.
        this.drawScaledGradientBar(43, 1, 69, 10, this.state.player.energy, this.state.player.maxEnergy, this.state.player.energyPercent);
        // A three-frame icon animation that advances every two frames.
        this.drawImageAt(27, 1 + this.state.frameCount / 2 % 3, 44, 12, 20);
        this.drawBlinkBar(57, 12, 55, 6, this.state.comboProgress, 100);
        // Experience bar measured against expToNextLevel. The level digits next to it show the
        // stored level plus one.
        this.drawOutlinedNumber(18, 26, 89, 4, this.state.heroExperience[this.state.heroIndex], this.state.expToNextLevel);
        this.drawNumberNext(1, 30, this.state.heroLevels[this.state.heroIndex]);
        this.drawSpriteRow(this.state.attackCount, this.state.attackStep);
        // buffIcons and state.flopUsed are indexed together, so flopUsed needs at least 4
        // entries.
        for (int i = 0; i < this.buffIcons.length; ++i) {
            // Each buff icon shows only while its flopUsed entry is positive.
            if (this.state.flopUsed[i] > 0) {
                this.drawImageAt(26, this.buffIcons[i][0], this.buffIcons[i][1], this.buffIcons[i][2], 20);
            }
        }
    }
    
    // 绘制首领生命条与当前目标生命条
    private void drawCharacterInfo() {
        // enemies[0] gets the wide bottom bar, but only when its gravity is 0 (see drawActorBar).
        // activeIndex -1 means no enemy is targeted, and then no small bar is drawn.
        this.drawActorBar(12, this.screenHeight - 30, this.state.enemies[0]);
        if (this.state.activeIndex >= 0) {
            this.drawLifeBar(1, this.screenHeight - 40, this.state.enemies[this.state.activeIndex]);
        }
    }
    
    // 绘制目标角色的名字与生命条
    private void drawLifeBar(final int n, final int n2, final Actor actor) {
        // Bar width depends on gravity: 0 gives 42 px, 1 gives 32 and 2 gives 22. A full-width
        // strip under the fill shows the lost part of the energy.
        final int n3 = 22 + (2 - actor.gravity) * 10;
        this.fillRectColor(n + 2, n2 + 10, n3, 7, 16711680);
        this.drawGradientBar(n + 2, n2 + 10, n3, 7, actor.energy, actor.maxEnergy, 20);
        this.drawOutlinedText(GameData.characterNames[actor.lane], n, n2 - 6, 20, 0, 16777215);
    }
    
    // 绘制首领生命条（仅 rank 为 0 的角色）
    private void drawActorBar(final int n, final int n2, final Actor actor) {
        // Actors with a non-zero gravity get no bottom bar here.
        if (actor.gravity != 0) {
            return;
        }
        this.drawImageAt(27, 34, n, n2, 20);
        this.drawGradientBar(n + 8, n2 + 11, 138, 9, actor.energy, actor.maxEnergy, 20);
    }
    
    // 绘制进度条，颜色由样式值除以 5 得到
    private void drawScaledGradientBar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // Divides the style by 5 before indexing barColors: 100 gives pair 20/21. The value must
        // stay below 125 for the pair to fall inside the table.
        this.drawGradientBar(n, n2, n3, n4, n5, n6, n7 / 5);
    }
    
    // 绘制进度条，满值时闪烁
    private void drawBlinkBar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // At full value the bar shows a plain fill for 4 frames and the normal gradient bar for
        // the next 4, so a full bar flashes.
        if (n5 == n6 && this.state.frameCount / 4 % 2 == 0) {
            this.fillRectColor(n, n2, n3, n4, 16777215);
        }
        else {
            this.drawGradientBar(n, n2, n3, n4, n5, n6, 22);
        }
    }
    
    // 绘制经验进度条
    private void drawOutlinedNumber(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Experience uses colour pair 24/25, the last pair in barColors.
        this.drawGradientBar(n, n2, n3, n4, n5, n6, 24);
    }
    
    // 绘制右对齐的金钱数字及图标
    private void drawTinyNumber(final int n, final int n2, final int n3) {
        // Digits are right-anchored at x n2. drawNumber returns the x just left of the leftmost
        // digit, and the coin icon is right-anchored 2 px left of that.
        this.drawImageAt(27, 14, this.drawNumber(10, n, n2, n3, 40) - 2, n3 + 1, 40);
    }
    
    // 按锚点绘制金钱数字及图标
    private void drawAnchoredNumber(final int n, final int n2, final int n3, final int n4) {
        // Only anchor 40 (number right-aligned with the icon to its left, via drawTinyNumber) and
        // anchor 36 (icon first, number 12 px to its right) draw anything. Other anchors draw
        // nothing.
        if (n4 == 40) {
            this.drawTinyNumber(n, n2, n3);
        }
        if (n4 == 36) {
            this.drawImageAt(27, 14, n2, n3 + 1, 36);
            this.drawNumber(10, n, n2 + 12, n3, 36);
        }
    }
    
    // 绘制等级数字（显示值为传入值加一）
    private void drawNumberNext(final int n, final int n2, final int n3) {
        // Shows n3+1. A single-digit value starts 4 px further right than a two-digit one.
        if (n3 + 1 < 10) {
            this.drawNumber(10, n3 + 1, n + 4, n2, 36);
        }
        else {
            this.drawNumber(10, n3 + 1, n, n2, 36);
        }
    }
    
    // 绘制必杀点：先画空点，再画已有点
    private void drawSpriteRow(final int n, final int n2) {
        // Draws n2 empty slot images first and then overdraws the first n slots. Each filled dot
        // cycles through images 31 down to 25 as 31-(j+frameCount)%7, shifted by its index, so at
        // frameCount 10 dot 0 uses image 28 and dot 1 uses 27.
        for (int i = 0; i < n2; ++i) {
            this.drawImageAt(27, 25, 58 + i * 6, 22, 3);
        }
        for (int j = 0; j < n; ++j) {
            this.drawImageAt(27, 31 - (j + this.state.frameCount) % 7, 58 + j * 6, 22, 3);
        }
    }
    
    // 绘制按比例填充的双色进度条
    private void drawGradientBar(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // Both strips share the width from calcBarWidth. The outer colour covers the full height,
        // and the inner colour a strip inset 1 px top and bottom.
        final int calcBarWidth = this.calcBarWidth(n5, n6, n3);
        this.fillRectColor(n, n2, calcBarWidth, n4, this.barColors[n7]);
        this.fillRectColor(n, n2 + 1, calcBarWidth, n4 - 2, this.barColors[n7 + 1]);
    }
    
    // 绘制角色菜单（属性、英雄卡、道具、任务四个分页）
    public void drawCharacterMenu() {
        this.drawBackdrop();
        final byte bp = this.state.menuTab;
        // Tabs are laid out from x 16. The selected tab is 50 wide and 30 tall from y 0, the
        // others 32 wide and 28 tall from y 2, and each advance adds a 1 px gap. With tab 1
        // selected, the tabs start at x 16, 47, 96 and 127.
        int n = 16;
        final int n2 = 30;
        for (int i = 0; i < 4; ++i) {
            if (bp == i) {
                this.fillRoundRect(n, n2 - 30, 50, 30, 6);
                this.drawFrameRow(109 + i * 2, 2, n + 25, n2 - 7, 33, 20);
                n += 48;
            }
            else {
                this.fillRoundRect(n, n2 - 28, 32, 28, 5);
                this.drawFrameRow(119 + i * 2, 1, n + 16, n2 - 6, 33, 20);
                n += 30;
            }
            ++n;
        }
        this.drawLeftArrow(15, 14, 1);
        this.drawRightArrow(this.screenWidth - 15, 14, 1);
        switch (bp) {
            case 0: {
                // actionType selects the level/energy/experience page (0) or the stat page. Style
                // 6 marks the button of the active page and style 5 the other one.
                final byte statPage = this.state.actionType;
                this.fillRoundRect(0, 107, 44, 26, (statPage == 0) ? 6 : 5);
                this.fillRoundRect(0, 142, 44, 26, (statPage == 0) ? 5 : 6);
                this.drawImageAt(43, 2 + this.state.player.sequenceId, 22, 125, 33);
                this.drawFrameRow(104, 2, 22, 162, 33, 20);
                this.drawPanel(8, 32, 70, 64, 2);
                this.drawPanel(80, 32, 88, 64, 1);
                this.drawPanel(42, 98, 124, 82, 0);
                this.graphics.setClip(11, 35, 64, 56);
                this.drawImageAt(42, 6 + this.state.player.sequenceId, 106, 92, 40);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.drawUpArrow(20, 105, 1);
                this.drawDownArrow(20, 170, 1);
                this.drawAnchoredNumber(this.state.gold, 10, 202, 36);
                if (statPage == 0) {
                    this.drawFrameRow(133, 2, 48, 120, 36, 20);
                    this.drawNumber(10, this.state.heroLevels[this.state.heroIndex] + 1, 96, 115, 36);
                    this.drawFrameRow(98, 2, 48, 140, 36, 20);
                    this.drawImageAt(26, 96, 110, 147, 33);
                    this.drawNumber(0, this.state.player.energy, 105, 146, 40);
                    this.drawNumber(10, this.state.player.maxEnergy, 115, 146, 36);
                    this.drawFrameRow(130, 2, 48, 165, 36, 20);
                    this.drawImageAt(26, 96, 110, 175, 33);
                    // Showing experience also clamps it: a value above expToNextLevel is written
                    // back into state.heroExperience, so drawing this page changes game data.
                    int n6 = this.state.heroExperience[this.state.heroIndex];
                    if (n6 > this.state.expToNextLevel) {
                        n6 = this.state.expToNextLevel;
                        this.state.heroExperience[this.state.heroIndex] = n6;
                    }
                    this.drawNumber(0, n6, 105, 174, 40);
                    this.drawNumber(10, this.state.expToNextLevel, 115, 174, 36);
                }
                else {
                    final short[] array = { 102, 138, 99, 143 };
                    // The stat rows and currentStats[1..4] are paired by index.
                    final int[] array2 = { this.state.player.knockback, this.state.player.pushX, this.state.baseAttack, this.state.baseDefense };
                    for (int i = 0; i < array.length; ++i) {
                        this.drawFrameRow(array[i], 1, 47, 120 + i * 19, 36, 20);
                        this.drawNumber(10, array2[i], 108, 115 + 19 * i, 40);
                        this.drawImageAt(26, 95, 114, 117 + 19 * i, 33);
                        this.drawNumber(0, this.state.currentStats[i + 1], 122, 115 + 19 * i, 36);
                    }
                }
                // A sequenceId above 2 uses row 2. Weapon image and name are indexed armLevel +
                // 7*row, seven levels per row, so armLevel 3 in row 1 gives index 10.
                int n7 = this.state.player.sequenceId;
                if (n7 > 2) {
                    n7 = 2;
                }
                this.drawImageAt(46, this.state.armLevels[this.state.heroIndex] + 7 * n7, 164, 92, 40);
                this.drawTextColor(GameData.weaponNames[this.state.armLevels[this.state.heroIndex] + 7 * n7], 85, 36, 20, this.textColor);
                break;
            }
            case 1: {
                // The card portrait index is attackMode+1.
                this.drawItemCard(4, 46, this.state.attackMode + 1);
                this.drawUpArrow(28, 47, 1);
                this.drawDownArrow(28, 96, 1);
                this.drawImageAt(43, 3 + this.state.attackMode, 28, 139, 33);
                this.drawSmallPanel(58, 105, 112);
                this.drawImageAt(44, 21 + this.state.attackMode, 108, 115, 10);
                this.drawTextColor(GameData.itemNames[21 + this.state.attackMode], 112, 125, 36, this.textColor);
                this.drawImageAt(26, 96, 148, 140, 33);
                // The stored card count is capped at 5 in state while drawing, matching the fixed
                // "/5" total shown next to it.
                if (this.state.cardCounts[this.state.attackMode] > 5) {
                    this.state.cardCounts[this.state.attackMode] = 5;
                }
                this.drawNumber(0, this.state.cardCounts[this.state.attackMode], 143, 138, 40);
                this.drawNumber(10, 5, 156, 138, 36);
                this.drawPanel(58, 32, 114, 64, 1);
                // Each card owns 4 lines of textLines, so card k shows lines 4k..4k+3.
                this.drawStringRange(this.state.textLines, 66, 33, 14, 20, this.textColor, this.state.attackMode * 4, this.state.attackMode * 4 + 4);
                this.drawPanel(8, 140, this.screenWidth - 16, 38, 0);
                // The label explains how to collect card attackMode. drawItemLabel adds 21 to
                // reach the card's entry in GameData.itemNames.
                this.drawItemLabel(10, 140, this.state.attackMode, "集齐【");
                break;
            }
            case 2: {
                // hintIndex rows are shown, starting from list index pauseFlag.
                for (int n8 = 0; n8 < this.state.hintIndex; ++n8) {
                    // The selected row is found relative to pauseFlag, and its icon bobs 1 px
                    // every 4 ticks.
                    if (n8 == this.state.selectedItem - this.state.pauseFlag) {
                        this.drawSelectedPanel(16, 40 + n8 * 32, this.screenWidth - 32);
                        this.drawImageAt(44, this.state.selectedItem, 26, 66 + n8 * 32 - this.state.frameCount / 4 % 2, 36);
                        this.drawOutlinedText(GameData.itemNames[this.state.selectedItem], 64, 62 + n8 * 32, 36, this.textColor, 16777215);
                    }
                    else {
                        this.drawSmallPanel(16, 40 + n8 * 32, this.screenWidth - 32);
                        this.drawImageAt(44, this.state.pauseFlag + n8, 26, 66 + n8 * 32, 36);
                        this.drawTextColor(GameData.itemNames[this.state.pauseFlag + n8], 64, 62 + n8 * 32, 36, this.textColor);
                    }
                    // The count of each listed item is read from state.attributes at the row's
                    // list index pauseFlag+n8.
                    this.drawNumber(10, this.state.attributes[this.state.pauseFlag + n8], 150, 60 + n8 * 32, 40);
                }
                this.drawPanel(16, 136, this.screenWidth - 32, 41, 0);
                this.drawWrappedText(GameData.itemDescriptions[this.state.selectedItem], 20, 138, this.screenWidth - 36, 74, this.textColor);
                this.drawUpArrow(this.centerX, 48, 1);
                this.drawDownArrow(this.centerX, 125, 1);
                // The trade button is hidden once the quest is done (battleMode 2). A tradeStep of
                // 0 or more overlays the trade dialog for that step.
                if (this.state.battleMode != 2) {
                    this.drawLeftButton(2, this.screenHeight - 26, 58);
                    this.drawTextColor("买卖", 32, this.screenHeight - 5, 33, this.textColor);
                }
                if (this.state.tradeStep >= 0) {
                    this.drawTradeMode(this.state.tradeStep);
                }
                break;
            }
            case 3: {
                // Portrait index 6+sequenceId. The abandon button appears only while a quest is
                // active (battleMode 1).
                this.drawQuestDetail(6 + this.state.player.sequenceId);
                if (this.state.battleMode == 1) {
                    this.drawLeftButton(2, this.screenHeight - 26, 58);
                    this.drawTextColor("放弃", 32, this.screenHeight - 5, 33, this.textColor);
                }
                break;
            }
        }
        this.drawRoundFill(83, 296, 72, 16, 8);
        this.drawSoftKeys("", "cancel");
        // The abandon confirmation is drawn last, covering the tab content and the soft keys.
        if (this.state.shopMode > 0) {
            this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
            this.drawTextColor("现在放弃将失去", this.centerX, 100, 17, this.textColor);
            this.drawTextColor("当前任务进度", this.centerX, 130, 17, this.textColor);
            this.drawSoftKeys("yes", "no");
        }
    }
    
    // 绘制滚动的制作名单
    public void drawStaffRoll() {
        this.drawBackdrop();
        // Lines move up 2 px per frame from centerY, 20 px apart, clipped to y 23–184 so they
        // vanish under the border strips.
        this.graphics.setClip(0, 23, this.screenWidth, 162);
        this.drawStringRange(this.state.endText, 10, this.centerY - this.state.frameCount * 2, 20, 20, 16777215, 0, this.state.endText.length);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawSoftKeys("", "cancel");
    }
    
    // 绘制两个居中图标的对话框
    public void drawDeathScreen() {
        this.drawBackdrop();
        this.drawImageAt(43, 64, this.centerX - 30, 82, 3);
        this.drawImageAt(43, 65, this.centerX + 30, 82, 3);
        this.drawSoftKeys("", "cancel");
    }
    
    // 绘制居中的图片（图片组 0）
    public void drawCenterImage() {
        if (this.graphics == null) {
            return;
        }
        this.clearScreenBlack();
        // Up to frame 30, splash image 3 is drawn centred. After that, image 4 sits on a plain
        // fill with its bottom centre at the screen centre.
        if (this.state.frameCount <= 30) {
            this.graphics.drawImage(this.imageCache[0][3], this.centerX, this.centerY, 3);
        }
        else {
            this.fillScreen(16777215);
            this.graphics.drawImage(this.imageCache[0][4], this.centerX, this.centerY, 33);
        }
    }
    
    // 绘制剧情对话（遮罩、头像、说话人与文字）
    public void drawDialogue() {
        // Redraws the whole game view first, then darkens it by drawing a 1 px column of colour 0
        // on every even x.
        this.drawMainGame();
        this.graphics.setColor(0);
        for (int i = 0; i < this.screenWidth; i += 2) {
            this.graphics.fillRect(i, 0, 1, this.screenHeight);
        }
        this.drawPanel(0, 125, this.screenWidth, this.screenHeight - 150 + 25, 0);
        // A page value of 0 or below means the left speaker talks, and its magnitude is the text
        // index, so -12 shows dialogTexts[12]. A positive value shows the right speaker, drawn
        // with transform 8192, and indexes the text directly.
        int n = GameData.eventPages[this.state.eventRow][this.state.eventPage];
        if (n <= 0) {
            // The left portrait and name box appear only while escapeChance is 0 or more, and the
            // right ones only while spriteB is 0 or more.
            if (this.state.escapeChance >= 0) {
                this.drawImageAt(42, this.state.escapeChance, this.screenWidth, 125, 40);
                this.drawRoundFill(20, 105, 60, 20, 8);
                this.drawTextColor(GameData.characterNames[this.state.leftLink], 50, 107, 17, this.textColor);
            }
            n *= -1;
        }
        else if (this.state.spriteB >= 0) {
            this.drawImageAlpha(42, this.state.spriteB, 0, 125, 36, 8192);
            this.drawRoundFill(this.screenWidth - 80, 105, 60, 20, 8);
            this.drawTextColor(GameData.characterNames[this.state.rightLink], this.screenWidth - 50, 107, 17, this.textColor);
        }
        this.drawWrappedText(GameData.dialogTexts[n], 4, 127, this.screenWidth - 8, 64, this.textColor);
        this.drawHintIconC(5, this.centerX, this.screenHeight - 4);
    }
    
    // 绘制教学提示
    public void drawTutorial() {
        this.drawMainGame();
        this.drawSelectedPanel(this.centerX - 40, 50, 80);
        this.drawTextColor("教学", this.centerX, 53, 17, this.textColor);
        this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
        // Step 0 asks the yes/no question from tutorialTexts[0]. Later steps use tutorialTexts
        // while the index is in range and GameData.tipTexts beyond it.
        if (this.state.tutorialStep == 0) {
            this.drawTextColor(this.tutorialTexts[0], this.centerX, 85, 17, this.textColor);
            this.drawSoftKeys("yes", "no");
        }
        else {
            this.drawWrappedText(this.state.tutorialStep < this.tutorialTexts.length ? this.tutorialTexts[this.state.tutorialStep] : GameData.tipTexts[this.state.tutorialStep], 20, 84, this.screenWidth - 40, 100, this.textColor);
            this.drawHintIconC(0, this.centerX, 176);
        }
    }
    
    // 绘制任务奖励画面
    public void drawTaskReward() {
        this.drawBackdrop();
        this.drawPanel(8, 32, 70, 64, 2);
        this.drawBorderBox(80, 32, 88, 64, 8);
        this.drawPanel(8, 98, this.screenWidth - 16, 82, 0);
        this.graphics.setClip(11, 35, 64, 56);
        // The portrait is clipped to the panel's inside, 64×56 from (11, 35), with its
        // bottom-right corner at (106, 92).
        this.drawImageAt(42, GameData.npcPortraits[this.state.questNpc], 106, 92, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawFrameRow(145, 4, 84, 36, 20, 20);
        this.drawTextColor(GameData.questTexts[0], 85, 60, 20, this.textColor);
        this.drawFrameRow(149, 2, 14, 102, 20, 20);
        this.drawFrameRow(135, 2, 30, 126, 20, 20);
        this.drawFrameRow(130, 2, 30, 150, 20, 20);
        // Rewards come from taskRecord: index 3 is drawn in the row paired with image 135 and
        // index 2 in the row paired with image 130, the same two values drawQuestDetail labels as
        // money and experience.
        this.drawNumber(10, this.state.taskRecord[3], 74, 133, 20);
        this.drawNumber(10, this.state.taskRecord[2], 74, 157, 20);
        // An item reward row appears only when musicId is 0 or more, and its icon and name are
        // indexed by that value.
        if (this.state.musicId >= 0) {
            this.drawFrameRow(113, 2, 114, 102, 20, 20);
            this.drawImageAt(44, this.state.musicId, 114, 144, 20);
            this.drawTextColor(GameData.itemNames[this.state.musicId], 114, 124, 20, this.textColor);
        }
        this.drawSoftKeys("ok", "");
    }
    
    public void drawEquipEmpty() {
    }
    
    // 绘制公告条：两端步骤只画白线，中间步骤显示公告文字
    public void drawNoticeBar() {
        // The banner text shows only for steps strictly between 2 and noticeDuration-3. Steps 2 and
        // noticeDuration-3 draw nothing, and all other steps draw a white line.
        if (this.state.noticeTimer >= 2 && this.state.noticeTimer <= this.state.noticeDuration - 3) {
            if (this.state.noticeTimer == 2 || this.state.noticeTimer == this.state.noticeDuration - 3) {
                return;
            }
            this.drawRoundFill(10, 45, this.screenWidth - 20, 20, 8);
            // bannerTexts is indexed by noticeCode. With noticeDuration 20 this text shows for
            // timer values 3 to 16, values 2 and 17 draw nothing, and every other value draws the
            // 2 px line.
            this.drawTextColor(GameData.bannerTexts[this.state.noticeCode], this.centerX, 47, 17, this.textColor);
        }
        else {
            this.fillRectColor(0, 49, this.screenWidth, 2, 16777215);
        }
    }
    
    // 加载图片组：单张图按裁剪表切分，多张图直接保存
    public void loadImageGroup(final int n) {
        // Clears the slot first, then reads /data/pic/NN.png, with numbers under 10 padded to two
        // digits (7 becomes 07.png). Each stored byte is shifted down by 7 on reading.
        this.imageCache[n] = null;
        String s = "" + n;
        if (n < 10) {
            s = "0" + n;
        }
        final Image[] loadSplitImages = this.loadSplitImages("/data/pic/" + s + ".png", 7);
        // A file holding one picture (other than group 45) is cut into sub-images using rectangles
        // from state.loadCollisionData. Group 45 keeps its one picture whole but still loads its
        // rectangles. Multi-image files are stored as read. A failed read returns null, and the
        // .length check then throws.
        if (loadSplitImages.length <= 1 && n != 45) {
            this.frameRects[n] = this.state.loadCollisionData(n);
            this.sliceImage(n, loadSplitImages[0]);
        }
        else if (n == 45) {
            this.imageCache[n] = new Image[1];
            this.imageCache[n][0] = loadSplitImages[0];
            this.frameRects[n] = this.state.loadCollisionData(n);
        }
        else {
            this.imageCache[n] = loadSplitImages;
        }
    }
    
    // 按裁剪表把源图切成子图
    void sliceImage(final int n, final Image image) {
        // Each rectangle is {x, y, width, height} in the source picture, and sub-image i is copied
        // with no transform. The group's image count therefore equals its rectangle count.
        final int length = this.frameRects[n].length;
        this.imageCache[n] = new Image[length];
        for (int i = 0; i < length; ++i) {
            this.imageCache[n][i] = Image.createImage(image, (int)this.frameRects[n][i][0], (int)this.frameRects[n][i][1], (int)this.frameRects[n][i][2], (int)this.frameRects[n][i][3], 0);
        }
    }
    
    // 读取打包资源：头部为数量与各段长度，数据每字节减去偏移量后逐段创建图像
    private Image[] loadSplitImages(final String s, final int n) {
        // Format: a 4-byte big-endian count, then one 4-byte size per image, then the concatenated
        // image bytes, each stored n higher. With sizes 100 and 200 it reads 300 bytes and builds
        // images from offsets 0 and 100.
        final byte[] array = new byte[4];
        int[] sizes;
        byte[] data;
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream(s);
            for (int i = 0; i < 4; ++i) {
                array[i] = (byte)inputStream.read();
            }
            final int count = this.readInt(array);
            final byte[] sizeBytes = new byte[count * 4];
            sizes = new int[count];
            final int length = count * 4;
            for (int j = 0; j < length; ++j) {
                sizeBytes[j] = (byte)inputStream.read();
            }
            int total = 0;
            for (int k = 0; k < sizes.length; ++k) {
                sizes[k] = this.packBytes(sizeBytes[k * 4], sizeBytes[k * 4 + 1], sizeBytes[k * 4 + 2], sizeBytes[k * 4 + 3]);
                total += sizes[k];
            }
            data = new byte[total];
            for (int k = 0; k < total; ++k) {
                // The read value (0–255) minus n is cast to a byte, which wraps: a read of 3 with
                // n 7 becomes byte -4.
                data[k] = (byte)(inputStream.read() - n);
            }
            inputStream.close();
        }
        catch (Exception ex) {
            // Any read error, including a missing resource, prints the trace and returns null.
            ex.printStackTrace();
            return null;
        }
        final Image[] images = new Image[sizes.length];
        int offset = 0;
        try {
            for (int l = 0; l < sizes.length; ++l) {
                // Each image is built from its own slice of the shared buffer. A size that does
                // not form a valid image lands in the second catch and also yields null.
                images[l] = Image.createImage(data, offset, sizes[l]);
                offset += sizes[l];
            }
            return images;
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
            return null;
        }
    }
    
    // 加载替换了调色板的图片
    public void loadPackedImage(final int n, final int n2) {
        // Arguments change order on the way: n is both the slot and the picture file number, and
        // n2 the colour file. The patched bytes become the single image in slot n.
        this.imageCache[n] = null;
        final byte[] data = this.loadCharImage(n2, n);
        final Image[] array = new Image[1];
        array[0] = Image.createImage(data, 0, data.length);
        this.imageCache[n] = new Image[1];
        this.imageCache[n][0] = array[0];
    }
    
    // 释放指定图片组并回收内存
    public void unloadImage(final int n) {
        // Same as clearImage, but also requests garbage collection so the freed pictures can be
        // reclaimed.
        this.imageCache[n] = null;
        this.collectGarbage();
    }

    // 释放指定图片组
    public void clearImage(final int n) {
        this.imageCache[n] = null;
    }

    // 判断指定图片组是否未加载
    public boolean isImageNull(final int n) {
        return this.imageCache[n] == null;
    }
    
    // 回收内存
    public void collectGarbage() {
        // Runtime.gc only requests a collection. The yield then gives other threads a chance to
        // run.
        Runtime.getRuntime().gc();
        Thread.yield();
    }
    
    // 停止主循环
    public void stopLoop() {
        this.stopped = true;
    }
    
    // 将四个字节按大端序拼成整数
    public int packBytes(final byte b, final byte b2, final byte b3, final byte b4) {
        // Masking with 0xFF keeps negative bytes from sign-extending: bytes 0, 0, 1, 2 give 258,
        // and 0, 0, 0, -1 give 255.
        return (b & 0xFF) << 24 | (b2 & 0xFF) << 16 | ((b3 & 0xFF) << 8 | (b4 & 0xFF));
    }
    
    // 读取字节数组前四个字节为整数
    public int readInt(final byte[] array) {
        return this.packBytes(array[0], array[1], array[2], array[3]);
    }
    
    // 按地图资源表加载换色图片组 15、16、17、21
    public void loadEarthImages(final int n) {
        // stageRecord entries 4–7 name the colour files for groups 15, 16, 17 and 21. Each call
        // replaces the images in those slots.
        this.loadPackedImage(15, this.state.stageRecord[4]);
        this.loadPackedImage(16, this.state.stageRecord[5]);
        this.loadPackedImage(17, this.state.stageRecord[6]);
        this.loadPackedImage(21, this.state.stageRecord[7]);
    }
    
    // 绘制左右软键
    public void drawSoftKeys(final String str, final String s) {
        // Shortcut with the third argument fixed at 0.
        this.drawSoftKeysFull(str, s, 0);
    }
    
    // 绘制左右软键的按钮框与图标
    public void drawSoftKeysFull(final String s, final String s2, final int n) {
        // Labels are tested with == and !=, which matches the literals passed throughout this
        // class because equal string literals share one interned object; a string built at run
        // time with the same text would not match. "ok" and "cancel" draw text images from group
        // 43, "yes" and "no" draw images 0 and 1, and any other non-empty label draws only the
        // button frame.
        if (s != "" && s != null) {
            this.drawLeftButton(2, this.screenHeight - 26, 58);
            if (s == "ok") {
                this.drawFrameRow(157, 2, 34, this.screenHeight - 5, 33, 20);
            }
            if (s == "yes") {
                this.drawImageAt(43, 0, 34, this.screenHeight - 5, 33);
            }
        }
        if (s2 != "" && s2 != null) {
            this.drawRightButton(this.screenWidth - 60, this.screenHeight - 26, 58);
            if (s2 == "cancel") {
                this.drawFrameRow(159, 2, this.screenWidth - 34, this.screenHeight - 5, 33, 20);
            }
            if (s2 == "no") {
                this.drawImageAt(43, 1, this.screenWidth - 34, this.screenHeight - 5, 33);
            }
        }
    }
    
    // 填充全屏颜色
    public void fillScreen(final int n) {
        this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, n);
    }
    
    // 清空全屏为黑色
    public void clearScreenBlack() {
        this.fillRectColor(0, 0, this.screenWidth, this.screenHeight, 0);
    }
    
    // 填充指定区域颜色
    private void fillRectColor(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.graphics.setColor(n5);
        this.graphics.fillRect(n, n2, n3, n4);
    }
    
    // 绘制指定颜色文字
    public void drawTextColor(final String s, final int n, final int n2, final int n3, final int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(s, n, n2, n3);
    }
    
    // 计算进度条填充宽度（当前值/总值 × 总宽度，不超过总宽度）
    private int calcBarWidth(final int n, final int n2, final int n3) {
        // Computes n*100*n3/n2/100 in long arithmetic and caps it at n3. Value 30 of 120 across
        // 140 px gives 420000/120 = 3500, then 35. A zero total divides by zero, so callers must
        // pass a non-zero n2.
        final long n4 = n * 100L * n3 / n2 / 100L;
        return (int)((n4 > n3) ? n3 : n4);
    }
    
    // 对 2 的幂取余
    public int modPowerOfTwo(final int n, final int n2) {
        // Correct only when n2 is a power of two. The result is never negative, so -3 with 2 gives
        // 1 where -3 % 2 would give -1.
        return n & n2 - 1;
    }
    
    // 按帧数据表绘制一组子图：{数据编号, 起始, 结束, x, y, 镜像}
    public void drawSpriteLayer(final int[] array) {
        // array is {frame table row, first index, end index, x, y, mirror row}. Records take 5
        // values each: image group, sub-image, x offset, y offset and transform field. Transform 0
        // is drawn through plain Graphics and anything else through DirectGraphics.
        this.frameIndex = array[1];
        while (this.frameIndex < array[2]) {
            this.transform = this.transforms[GameData.frameData[array[0]][this.frameIndex + 4]] ^ this.mirrorTable[array[5]][0];
            if (this.transform == 0) {
                this.drawImageAt(GameData.frameData[array[0]][this.frameIndex], GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]]);
            }
            else {
                this.drawImageAlpha(GameData.frameData[array[0]][this.frameIndex], GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]], this.transform);
            }
            this.frameIndex += 5;
        }
    }
    
    // 绘制主角与敌人头顶的标记
    public void drawActorGroupMarks(final Actor actor, final Actor[] array, final int n, final int n2) {
        // The player's mark is drawn before the enemies' marks, so enemy marks land on top where
        // they overlap.
        this.drawActorMark(actor, n, n2);
        for (int i = 0; i < array.length; ++i) {
            this.drawActorMark(array[i], n, n2);
        }
    }
    
    // 绘制单个角色头顶的标记
    public void drawActorMark(final Actor actor, final int n, final int n2) {
        // Invisible actors and actors whose first buffered key is negative get no mark. The mark
        // is placed 60 px above the actor's origin.
        if (!actor.visible) {
            return;
        }
        if (actor.keyBuffer.keys[0] < 0) {
            return;
        }
        this.drawImageAt(48, this.markFrames[actor.keyBuffer.keys[0]], actor.originX + n, actor.originY - 60 + n2, 33);
    }
    
    // 绘制主角与敌人身上的特效
    public void drawActorGroup(final Actor actor, final Actor[] array, final int n, final int n2) {
        this.drawActorLayer(actor, n, n2);
        for (int i = 0; i < array.length; ++i) {
            this.drawActorLayer(array[i], n, n2);
        }
    }
    
    // 绘制单个角色身上的特效
    public void drawActorLayer(final Actor actor, final int n, final int n2) {
        // Actors whose effect is null draw nothing here.
        if (actor.effect != null) {
            this.drawSpriteLayer(actor.effect.getFrameBounds(n, n2));
        }
    }
    
    // 按帧数据表绘制一组子图，并把图片组 from 替换为 to
    public void drawSpriteLayerMapped(final int from, final int to, final int[] array) {
        // Same loop as drawSpriteLayer, except that any record using group from is drawn from
        // group to, so one frame table can be shown with a different image group. The two calls in
        // this class pass the same value for both.
        this.frameIndex = array[1];
        while (this.frameIndex < array[2]) {
            this.transform = this.transforms[GameData.frameData[array[0]][this.frameIndex + 4]] ^ this.mirrorTable[array[5]][0];
            int group = GameData.frameData[array[0]][this.frameIndex];
            if (group == from) {
                group = to;
            }
            if (this.transform == 0) {
                this.drawImageAt(group, GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]]);
            }
            else {
                this.drawImageAlpha(group, GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]], this.transform);
            }
            this.frameIndex += 5;
        }
    }
    
    // 绘制地图的一层图块，只画与屏幕相交的图块
    public void drawTileRow(final int n, final int n2, final int n3, final int n4, final int n5) {
        // levelInfo holds 10 values per map, a {start, end} tile range for each of 5 layers, so
        // map 2 layer 3 reads entries 26 and 27. Equal start and end means the layer is empty.
        int n6 = n3 * 10 + n2 * 2;
        this.tileStart = GameData.levelInfo[n6++];
        this.tileEnd = GameData.levelInfo[n6];
        if (this.tileStart != this.tileEnd) {
            for (int i = this.tileStart; i < this.tileEnd; ++i) {
                // Each tile is 4 shorts long: x, y, image index, and a fourth entry not read here.
                // imageSizes holds {width, height} pairs per image index, hence the shift by 1.
                this.tileOffset = i * 4;
                this.tileX = GameData.tilePlacements[this.tileOffset] + n4;
                this.tileY = GameData.tilePlacements[this.tileOffset + 1] + n5;
                this.tileRight = this.tileX + GameData.imageSizes[GameData.tilePlacements[this.tileOffset + 2] << 1];
                this.tileBottom = this.tileY + GameData.imageSizes[(GameData.tilePlacements[this.tileOffset + 2] << 1) + 1];
                // Tiles are culled against the screen rectangle, using their size from imageSizes,
                // before drawing.
                if (this.state.rectsOverlap(0, 0, this.screenWidth, this.screenHeight, this.tileX, this.tileY, this.tileRight, this.tileBottom)) {
                    this.graphics.drawImage(this.imageCache[n][GameData.tilePlacements[this.tileOffset + 2]], this.tileX, this.tileY, 20);
                }
            }
        }
    }
    
    // 绘制列表中的全部精灵
    public void drawSprites(final Vector vector, final int n, final int n2) {
        // Every element must be a Sprite. Positions are shifted by the camera offset.
        final int size = vector.size();
        for (int i = 0; i < size; ++i) {
            this.drawSpriteLayer(((Sprite)vector.elementAt(i)).getFrameBounds(n, n2));
        }
    }
    
    // 绘制类型为 1 的特效
    public void drawSprites(final byte[] array, final int n, final int n2) {
        // spriteTypes and state.actorPool share indices. Type 1 entries draw in world space here,
        // type 3 through drawTypeThreeSprites and type 0 in screen space through
        // drawTypeZeroSprites; other values are skipped by all three.
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == 1) {
                this.drawSpriteFrames(this.state.actorPool[i].getFrameBounds(n, n2));
            }
        }
    }
    
    // 绘制类型为 3 的特效
    public void drawTypeThreeSprites(final byte[] array, final int n, final int n2) {
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == 3) {
                this.drawSpriteFrames(this.state.actorPool[i].getFrameBounds(n, n2));
            }
        }
    }
    
    // 绘制覆盖层与类型为 0 的特效（屏幕坐标）
    public void drawTypeZeroSprites(final byte[] array) {
        // The background layer and type-0 entries use offset (0, 0), so they stay fixed on screen
        // whatever the camera does. The background layer is skipped once finished.
        if (!this.state.background.finished) {
            this.drawSpriteLayer(this.state.background.getFrameBounds(0, 0));
        }
        for (int length = array.length, i = 0; i < length; ++i) {
            if (array[i] == 0) {
                this.drawSpriteFrames(this.state.actorPool[i].getFrameBounds(0, 0));
            }
        }
    }
    
    // 按帧数据表绘制一组子图；多子图的图片组总是走变换绘制
    public void drawSpriteFrames(final int[] array) {
        // Groups holding more than one image (multi-image files kept whole by loadImageGroup) go
        // through DirectGraphics even when the transform is 0.
        this.frameIndex = array[1];
        while (this.frameIndex < array[2]) {
            this.transform = this.transforms[GameData.frameData[array[0]][this.frameIndex + 4]] ^ this.mirrorTable[array[5]][0];
            if (this.imageCache[GameData.frameData[array[0]][this.frameIndex]].length > 1) {
                this.drawImageScaled(GameData.frameData[array[0]][this.frameIndex], GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]], this.transform);
            }
            else if (this.transform == 0) {
                this.drawImageAt(GameData.frameData[array[0]][this.frameIndex], GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]]);
            }
            else {
                this.drawImageAlpha(GameData.frameData[array[0]][this.frameIndex], GameData.frameData[array[0]][this.frameIndex + 1], array[3] - GameData.frameData[array[0]][this.frameIndex + 2] * this.mirrorTable[array[5]][2], array[4] + GameData.frameData[array[0]][this.frameIndex + 3], this.anchorTable[array[5]][GameData.frameData[array[0]][this.frameIndex + 4]], this.transform);
            }
            this.frameIndex += 5;
        }
    }
    
    // 绘制红色矩形框 {x1, y1, x2, y2}
    public void drawRedRect(final int[] array, final int n, final int n2) {
        // array is {x1, y1, x2, y2}. The width uses the absolute x difference, so either x order
        // works, while the height is y2-y1 as is.
        this.graphics.setColor(16711680);
        final Graphics graphics = this.graphics;
        final int n3 = array[0] + n;
        final int n4 = array[1] + n2;
        graphics.drawRect(n3, n4, GameState.absInt(array[2] - array[0]), array[3] - array[1]);
    }
    
    // 绘制绿色矩形框 {x1, y1, x2, y2}
    public void drawGreenRect(final int[] array, final int n, final int n2) {
        // Same as drawRedRect in a second colour.
        this.graphics.setColor(65280);
        final Graphics graphics = this.graphics;
        final int n3 = array[0] + n;
        final int n4 = array[1] + n2;
        graphics.drawRect(n3, n4, GameState.absInt(array[2] - array[0]), array[3] - array[1]);
    }
    
    // 绘制带底部阴影的面板底色
    private void drawBorderBox(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Builds a bevelled box from style row n5. Each colour is drawn as two overlapping
        // rectangles, one narrower and one shorter, which trims 1 px off each corner. Colours 1
        // and 2 make a band along the bottom edge that the inner faces (colours 3, 4 and 5) only
        // partly cover.
        this.fillRectColor(n + 1, n2, n3 - 2, n4, this.frameColors[n5][0]);
        this.fillRectColor(n, n2 + 1, n3, n4 - 2, this.frameColors[n5][0]);
        this.fillRectColor(n + 2, n2 + n4 - 8, n3 - 4, 7, this.frameColors[n5][1]);
        this.fillRectColor(n + 1, n2 + n4 - 8, n3 - 2, 6, this.frameColors[n5][1]);
        this.fillRectColor(n + 2, n2 + n4 - 9, n3 - 4, 7, this.frameColors[n5][2]);
        this.fillRectColor(n + 1, n2 + n4 - 9, n3 - 2, 6, this.frameColors[n5][2]);
        this.fillRectColor(n + 2, n2 + 1, n3 - 4, n4 - 4, this.frameColors[n5][3]);
        this.fillRectColor(n + 1, n2 + 2, n3 - 2, n4 - 6, this.frameColors[n5][3]);
        this.fillRectColor(n + 3, n2 + 2, n3 - 6, n4 - 6, this.frameColors[n5][4]);
        this.fillRectColor(n + 2, n2 + 3, n3 - 4, n4 - 8, this.frameColors[n5][4]);
        this.fillRectColor(n + 4, n2 + 3, n3 - 8, n4 - 8, this.frameColors[n5][5]);
        this.fillRectColor(n + 3, n2 + 4, n3 - 6, n4 - 10, this.frameColors[n5][5]);
    }
    
    // 用配色表逐层向内填充矩形
    private void drawRoundFill(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Six nested fills from style row n5. Colours 2 and 3 keep the same top-left as colour 1
        // and shrink only at the bottom, which leaves stacked 1 px lines of colours 0–3 along the
        // bottom edge.
        this.fillRectColor(n, n2, n3, n4, this.frameColors[n5][0]);
        this.fillRectColor(n + 1, n2 + 1, n3 - 2, n4 - 2, this.frameColors[n5][1]);
        this.fillRectColor(n + 1, n2 + 1, n3 - 2, n4 - 3, this.frameColors[n5][2]);
        this.fillRectColor(n + 1, n2 + 1, n3 - 2, n4 - 4, this.frameColors[n5][3]);
        this.fillRectColor(n + 2, n2 + 2, n3 - 4, n4 - 6, this.frameColors[n5][4]);
        this.fillRectColor(n + 3, n2 + 3, n3 - 6, n4 - 8, this.frameColors[n5][5]);
    }
    
    // 从数组参数填充矩形
    private void drawRoundFillAt(final int[] array, final int n) {
        this.drawRoundFill(array[n + 0], array[n + 1], array[n + 2], array[n + 3], array[n + 4]);
    }
    
    // 用配色表逐层向内填充圆角矩形
    private void fillRoundRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Same layering as drawRoundFill plus two more inner layers, using all eight colours of
        // the row. Every layer goes through fillCross, so each one has cut corners.
        this.fillCross(n, n2, n3, n4, this.frameColors[n5][0]);
        this.fillCross(n + 1, n2 + 1, n3 - 2, n4 - 2, this.frameColors[n5][1]);
        this.fillCross(n + 1, n2 + 1, n3 - 2, n4 - 3, this.frameColors[n5][2]);
        this.fillCross(n + 1, n2 + 1, n3 - 2, n4 - 4, this.frameColors[n5][3]);
        this.fillCross(n + 2, n2 + 2, n3 - 4, n4 - 6, this.frameColors[n5][4]);
        this.fillCross(n + 3, n2 + 3, n3 - 6, n4 - 8, this.frameColors[n5][5]);
        this.fillCross(n + 4, n2 + 4, n3 - 8, n4 - 10, this.frameColors[n5][6]);
        this.fillCross(n + 5, n2 + 5, n3 - 10, n4 - 12, this.frameColors[n5][7]);
    }
    
    // 从数组参数填充圆角矩形
    private void fillRoundRectArray(final int[] array, final int n) {
        this.fillRoundRect(array[n + 0], array[n + 1], array[n + 2], array[n + 3], array[n + 4]);
    }
    
    // 以三个矩形拼出切角的实心矩形
    private void fillCross(final int n, final int n2, final int n3, final int n4, final int color) {
        this.graphics.setColor(color);
        // Three rectangles: one inset 1 px on all sides, one inset 2 px left and right at full
        // height, one inset 2 px top and bottom at full width. Together they leave three pixels
        // out of each corner.
        this.graphics.fillRect(n + 1, n2 + 1, n3 - 2, n4 - 2);
        this.graphics.fillRect(n + 2, n2, n3 - 4, n4);
        this.graphics.fillRect(n, n2 + 2, n3, n4 - 4);
    }
    
    // 从数组参数填充切角矩形
    private void fillCrossArray(final int[] array, final int n) {
        this.fillCross(array[n + 0], array[n + 1], array[n + 2], array[n + 3], array[n + 4]);
    }
    
    // 绘制菜单背景：底色、上下滚动花边和滚动图
    private void drawBackdrop() {
        // Border tiles are 70 px apart and slide right with scrollOffset modulo 70, and the scroll
        // picture is drawn twice, one screen width apart. With scrollOffset 100 on a 176 px
        // screen, tiles start at -40, 30, 100 and 170, and the two pictures sit at -100 and 76.
        this.fillScreen(365718);
        final int n = this.state.scrollOffset % 70;
        for (int i = 0; i < 4; ++i) {
            this.drawImageAt(27, 32, -70 + n + i * 70, 2, 20);
            this.drawImageAt(27, 32, -70 + n + i * 70, 190, 20);
        }
        final int n2 = this.state.scrollOffset % this.screenWidth;
        for (int j = 0; j < 2; ++j) {
            this.graphics.drawImage(this.scrollImage, -n2 + this.screenWidth * j, 21, 20);
        }
    }
    
    // 绘制带角饰的面板（最小 54×30，样式 3 固定高 30）
    private void drawPanel(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Sizes under 54×30 are raised to that minimum, and style 3 forces the height to 30
        // whatever is asked. The corner pieces are group 27 images 15+2*style (bottom-left) and
        // 16+2*style (top-right).
        int a = n3;
        int n6 = n4;
        if (n3 < 54) {
            a = 54;
        }
        if (n4 < 30) {
            n6 = 30;
        }
        if (n5 == 3) {
            n6 = 30;
        }
        this.drawBorderBox(n, n2, a, n6, n5);
        this.drawImageAt(27, 15 + n5 * 2, n + 3, n2 + n6 - 5, 36);
        this.drawImageAt(27, 16 + n5 * 2, n + a - 3, n2 + 3, 24);
    }
    
    // 从数组参数绘制面板
    private void drawPanelArray(final int[] array, final int n) {
        this.drawPanel(array[n + 0], array[n + 1], array[n + 2], array[n + 3], array[n + 4]);
    }
    
    // 绘制普通选项框
    private void drawSmallPanel(final int n, final int n2, final int n3) {
        // A 26 px tall row box. The normal and selected versions differ in colour row (5 or 6) and
        // the left ornament (image 5 or 4).
        this.fillRoundRect(n, n2, n3, 26, 5);
        this.drawImageAt(27, 5, n - 2, n2 - 1, 20);
    }
    
    // 绘制选中选项框
    private void drawSelectedPanel(final int n, final int n2, final int n3) {
        this.fillRoundRect(n, n2, n3, 26, 6);
        this.drawImageAt(27, 4, n - 2, n2 - 1, 20);
    }
    
    // 绘制左软键按钮框
    private void drawLeftButton(final int n, final int n2, final int n3) {
        this.fillRoundRect(n, n2, n3, 26, 5);
        this.drawImageAt(27, 6, n - 2, n2 - 1, 20);
    }
    
    // 绘制右软键按钮框
    private void drawRightButton(final int n, final int n2, final int n3) {
        this.fillRoundRect(n, n2, n3, 26, 5);
        this.drawImageAt(27, 7, n + n3 + 2, n2 - 1, 24);
    }
    
    // 绘制左箭头（交易步骤进行中不画）
    private void drawLeftArrow(final int n, final int n2, final int n3) {
        // Hidden while a trade step is open (tradeStep 0 or more); the Small variants draw the
        // same images regardless, and the trade dialog uses those. The offset cycles 1, 2, 3, 2
        // times n3 every 2 frames, so frameCount 4 moves the arrow 3 px.
        if (this.state.tradeStep < 0) {
            final int n4 = n - this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
            this.drawImageAt(27, 10, n4, n2, 10);
            this.drawImageAt(26, 14, n4 - 3, n2, 10);
        }
    }
    
    // 绘制右箭头（交易步骤进行中不画）
    private void drawRightArrow(final int n, final int n2, final int n3) {
        // Mirror of drawLeftArrow, moving right and hidden under the same tradeStep rule.
        if (this.state.tradeStep < 0) {
            final int n4 = n + this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
            this.drawImageAt(27, 12, n4, n2, 6);
            this.drawImageAt(26, 16, n4 + 3, n2, 6);
        }
    }
    
    // 绘制上箭头（交易步骤进行中不画）
    private void drawUpArrow(final int n, final int n2, final int n3) {
        // Moves up by the same bounce sequence and is hidden under the same tradeStep rule.
        if (this.state.tradeStep < 0) {
            final int n4 = n2 - this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
            this.drawImageAt(27, 11, n, n4, 33);
            this.drawImageAt(26, 12, n, n4 - 3, 33);
        }
    }
    
    // 绘制下箭头（交易步骤进行中不画）
    private void drawDownArrow(final int n, final int n2, final int n3) {
        // Moves down by the same bounce sequence and is hidden under the same tradeStep rule.
        if (this.state.tradeStep < 0) {
            final int n4 = n2 + this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
            this.drawImageAt(27, 13, n, n4, 17);
            this.drawImageAt(26, 18, n, n4 + 3, 17);
        }
    }
    
    // 绘制左箭头（始终绘制）
    private void drawLeftArrowSmall(final int n, final int n2, final int n3) {
        // Same images and bounce as drawLeftArrow, with no tradeStep check.
        final int n4 = n - this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
        this.drawImageAt(27, 10, n4, n2, 10);
        this.drawImageAt(26, 14, n4 - 3, n2, 10);
    }
    
    // 绘制右箭头（始终绘制）
    private void drawRightArrowSmall(final int n, final int n2, final int n3) {
        final int n4 = n + this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
        this.drawImageAt(27, 12, n4, n2, 6);
        this.drawImageAt(26, 16, n4 + 3, n2, 6);
    }
    
    // 绘制上箭头（始终绘制）
    private void drawUpArrowSmall(final int n, final int n2, final int n3) {
        final int n4 = n2 - this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
        this.drawImageAt(27, 11, n, n4, 33);
        this.drawImageAt(26, 12, n, n4 - 3, 33);
    }
    
    // 绘制下箭头（始终绘制）
    private void drawDownArrowSmall(final int n, final int n2, final int n3) {
        final int n4 = n2 + this.arrowOffsets[this.state.frameCount / 2 % this.arrowOffsets.length] * n3;
        this.drawImageAt(27, 13, n, n4, 17);
        this.drawImageAt(26, 18, n, n4 + 3, 17);
    }
    
    // 用数字图片绘制整数，负数按 0 处理
    private int drawNumber(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Negative values are shown as 0, so a minus sign never reaches drawNumberString.
        int n6 = n2;
        if (n6 < 0) {
            n6 = 0;
        }
        return this.drawNumberString(n, Integer.toString(n6), n3, n4, n5);
    }
    
    // 逐字符绘制数字字符串；右对齐时返回最左端 x，居中时返回起始 x，其余返回传入的 x
    private int drawNumberString(final int n, final String s, int n2, final int n3, final int n4) {
        final int length = s.length();
        int n5 = n2;
        switch (n4) {
            case 17:
            case 33: {
                // Centred: digits start from x - (len-1)*w/2, where w is the width of digit frame
                // n. For 3 digits with w 8 at x 100, the digits sit at 92, 100 and 108, each
                // centre-anchored, and the method returns 88. Advances between digits use each
                // digit's own width.
                final int start = n2 - (length - 1) * this.frameRects[26][n][2] / 2;
                int n8 = start;
                n2 = start - this.frameRects[26][n][2] / 2;
                for (int j = 0; j < length; ++j) {
                    // Digit image index is n plus the digit value, so n selects a ten-image digit
                    // set in group 26; sets 0, 10, 20, 60, 70 and 80 are used in this class.
                    final int n10 = n + s.charAt(j) - 48;
                    this.drawImageAt(26, n10, n8, n3, n4);
                    n8 = this.advanceNumberX(26, n10, n8, n4);
                }
                break;
            }
            case 20:
            case 36: {
                // Left-anchored: digits go left to right, and the x passed in is returned
                // unchanged.
                for (int i = 0; i < length; ++i) {
                    final int n7 = n + s.charAt(i) - 48;
                    this.drawImageAt(26, n7, n5, n3, n4);
                    n5 = this.advanceNumberX(26, n7, n5, n4);
                }
                break;
            }
            case 24:
            case 40: {
                // Right-anchored: digits are drawn from last to first, moving left, and the x just
                // left of the first digit is returned.
                for (int k = length - 1; k >= 0; --k) {
                    final int n11 = n + s.charAt(k) - 48;
                    this.drawImageAt(26, n11, n5, n3, n4);
                    n5 = this.advanceNumberX(26, n11, n5, n4);
                }
                return n5;
            }
        }
        return n2;
    }
    
    // 按锚点方向移动到下一个数字的 x 坐标
    public int advanceNumberX(final int n, final int n2, int n3, final int n4) {
        // Moves by the width of the frame just drawn: right for left and centre anchors, left for
        // right anchors, and not at all for any other anchor.
        switch (n4) {
            case 17:
            case 20:
            case 33:
            case 36: {
                return n3 + this.frameRects[n][n2][2];
            }
            case 24:
            case 40: {
                return n3 - this.frameRects[n][n2][2];
            }
            default: {
                return n3;
            }
        }
    }
    
    // 按分组记录表绘制一组子图
    private void drawSpriteBlock(final int n, final int n2, final int n3, final int n4) {
        // groupOffsets[n] to groupOffsets[n+1] bounds block n's 5-value records in groupRecords.
        // Every record is drawn through DirectGraphics with its transform and mirrored by row n2.
        final int n5 = GameData.groupOffsets[n];
        final int n6 = GameData.groupOffsets[n + 1];
        for (int i = n5; i < n6; i += 5) {
            this.drawImageAlpha(GameData.groupRecords[i], GameData.groupRecords[i + 1], n3 - GameData.groupRecords[i + 2] * this.mirrorTable[n2][2], n4 + GameData.groupRecords[i + 3], this.anchorTable[n2][GameData.groupRecords[i + 4]], this.transforms[GameData.groupRecords[i + 4]]);
        }
    }
    
    // 绘制分组中的第 n2 条记录，返回记录下标
    private int drawFrameIndex(final int n, final int n2) {
        // Draws record n2 of block n at its stored position. The returned index lets callers read
        // that record's x and y at +2 and +3.
        final int n3 = GameData.groupOffsets[n] + n2 * 5;
        this.drawImageAt(GameData.groupRecords[n3], GameData.groupRecords[n3 + 1], GameData.groupRecords[n3 + 2], GameData.groupRecords[n3 + 3], 20);
        return n3;
    }
    
    // 带偏移绘制分组中的第 n2 条记录，返回记录下标
    private int drawSpriteAt(final int n, final int n2, final int n3, final int n4) {
        // Same as drawFrameIndex, with (n3, n4) added to the stored position.
        final int n5 = GameData.groupOffsets[n] + n2 * 5;
        this.drawImageAt(GameData.groupRecords[n5], GameData.groupRecords[n5 + 1], GameData.groupRecords[n5 + 2] + n3, GameData.groupRecords[n5 + 3] + n4, 20);
        return n5;
    }
    
    // 区域清空后绘制当前地图全部出口的指引箭头
    private void drawDoorArrows(final int n, final int n2) {
        // Arrows appear only once canInteract is set, one per door of the current map.
        if (this.state.canInteract) {
            for (int i = 0; i < GameData.doors[this.state.currentMap].length; ++i) {
                this.drawDoorArrow(GameData.doors[this.state.currentMap][i], n, n2);
            }
        }
    }
    
    // 按出口方向（array[8]）在出口边缘绘制指引箭头
    private void drawDoorArrow(final short[] array, final int n, final int n2) {
        final int n3 = n + array[1];
        final int n4 = n2 + array[2];
        // Direction 0 puts the arrow at the right edge, 1 the top, 2 the left and 3 the bottom,
        // each centred along that edge and shifted by pointerOffsets. The sprite is block
        // 31+direction, alternating records 0 and 1 every 2 frames. For direction 1 on a door from
        // x 100 to 140, the arrow centres on x 120 plus the camera offset.
        switch (array[8]) {
            case 0: {
                this.drawSpriteAt(array[8] + 31, this.state.frameCount / 2 % 2, n3 - this.pointerOffsets[this.state.frameCount / 4 % this.pointerOffsets.length] + (array[3] - array[1]), n4 + (array[4] - array[2] >> 1));
                break;
            }
            case 1: {
                this.drawSpriteAt(array[8] + 31, this.state.frameCount / 2 % 2, n3 + (array[3] - array[1] >> 1), n4 - this.pointerOffsets[this.state.frameCount / 4 % this.pointerOffsets.length]);
                break;
            }
            case 2: {
                this.drawSpriteAt(array[8] + 31, this.state.frameCount / 2 % 2, n3 + this.pointerOffsets[this.state.frameCount / 4 % this.pointerOffsets.length], n4 + (array[4] - array[2] >> 1));
                break;
            }
            case 3: {
                this.drawSpriteAt(array[8] + 31, this.state.frameCount / 2 % 2, n3 + (array[3] - array[1] >> 1), n4 - this.pointerOffsets[this.state.frameCount / 4 % this.pointerOffsets.length] + (array[4] - array[2]));
                break;
            }
        }
    }
    
    // 用绿色框绘制 {_, x1, y1, x2, y2} 形式的区域
    private void drawSpriteBounds(final short[] array, final int n, final int n2) {
        // Rows are {_, x1, y1, x2, y2, ...}; only those four corner values are passed on.
        this.drawGreenRect(new int[] { array[1], array[2], array[3], array[4] }, n, n2);
    }
    
    // 绘制章节选择画面
    public void drawChapterSelect() {
        this.drawBackdrop();
        this.drawPanel(12, 18, 152, 117, 0);
        this.drawImageAt(35, 0, 15, 21, 20);
        this.drawPanel(15, this.screenHeight - 60, 146, 29, 1);
        this.drawUpArrow(this.centerX, 148, 1);
        this.drawDownArrow(this.centerX, 178, 1);
        final String[] array = new String[GameData.chapterTitles.length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = GameData.chapterTitles[i];
        }
        // slotRequired above 0, equal to 0 and below 0 choose three title colour pairs. The first
        // two cases also show a status icon, 36 or 35 of group 44.
        if (this.state.slotRequired[this.state.level] > 0) {
            this.drawOutlinedText(array[this.state.level], this.centerX, this.screenHeight - 55, 17, 5443076, 15767552);
            this.drawImageAt(44, 36, 10, this.screenHeight - 68, 20);
        }
        else if (this.state.slotRequired[this.state.level] == 0) {
            this.drawOutlinedText(array[this.state.level], this.centerX, this.screenHeight - 55, 17, 0, 2221063);
            this.drawImageAt(44, 35, 10, this.screenHeight - 68, 20);
        }
        else {
            this.drawOutlinedText(array[this.state.level], this.centerX, this.screenHeight - 55, 17, 0, 13158600);
        }
        final int x = this.centerX - this.font.stringWidth(array[this.state.level]) / 2;
        // As on the story screen, the first three characters are redrawn in a second colour from
        // the start x of the centred title.
        this.drawOutlinedText(array[this.state.level].substring(0, 3), x, this.screenHeight - 55, 20, 149055, 16777215);
        this.drawHeroPortrait(this.state.level);
        this.drawSoftKeys("ok", "cancel");
    }
    
    // 在章节地图上绘制章节标记与逐步展开的章节图标
    public void drawHeroPortrait(final int n) {
        // The marker sits at block-20 record n, animated through blinkFrames. state.mood picks the
        // record for a second marker drawn with image 5.
        final int drawFrameIndex = this.drawFrameIndex(20, n);
        final short n2 = GameData.groupRecords[drawFrameIndex + 2];
        final short n3 = GameData.groupRecords[drawFrameIndex + 3];
        this.drawImageAt(34, this.blinkFrames[this.state.frameCount % this.blinkFrames.length], n2 + 2, n3 + 6, 36);
        final int n4 = GameData.groupOffsets[20] + this.state.mood * 5;
        this.drawImageAt(34, 5, GameData.groupRecords[n4 + 2] + 8, GameData.groupRecords[n4 + 3] + 10, 33);
        // The box half-width grows 5 px per frameCounter step, so step 0 gives a 10 px box and
        // step 5 a 60 px box. From step 6 the box stays 58 px wide and the chapter icon appears in
        // it.
        if (this.state.frameCounter < 6) {
            final int n5 = 5 * (this.state.frameCounter + 1);
            this.drawRoundFill(n2 + 8 - n5, n3 + 18, n5 * 2, 24, 7);
        }
        else {
            this.drawRoundFill(n2 + 8 - 30, n3 + 18, 58, 24, 7);
            this.drawImageAt(35, this.chapterIcons[this.state.level], n2 + 8, n3 + 20, 17);
        }
    }
    
    // 绘制章节地图与当前任务说明
    public void drawMinimap() {
        this.drawBackdrop();
        this.drawPanel(8, 34, 160, 96, 0);
        this.fillRectColor(11, 37, 154, 88, 15767552);
        this.fillRectColor(12, 38, 152, 86, 16306232);
        this.drawPanel(8, 136, 160, 48, 1);
        // The map is drawn at 155+minimapX, 51+minimapY. Each arrow shows while the map can still
        // scroll that way: left while minimapX is below 30, right while above minimapMinX, up
        // while minimapY is below 0, down while above minimapMinY.
        this.drawEventPanel(this.state.level + 21, 155 + this.state.minimapX, 51 + this.state.minimapY);
        if (this.state.minimapX < 30) {
            this.drawLeftArrow(13, 80, 1);
        }
        if (this.state.minimapY < 0) {
            this.drawUpArrow(this.centerX, 40, 1);
        }
        if (this.state.minimapX > this.state.minimapMinX) {
            this.drawRightArrow(163, 80, 1);
        }
        if (this.state.minimapY > this.state.minimapMinY) {
            this.drawDownArrow(this.centerX, 124, 1);
        }
        this.drawRoundFill(this.centerX - 40, 0, 80, 20, 7);
        String string = "";
        // battleMode 1 shows the quest text, a negative value the go-to-base line and 2 the return
        // line. For 0 the string stays empty, and drawWrappedText then draws nothing.
        if (this.state.battleMode == 1) {
            string = GameData.questTexts[3];
        }
        else if (this.state.battleMode < 0) {
            string = "请到$大本营$接受任务";
        }
        if (this.state.battleMode == 2) {
            string = "任务已$完成$！|请$返回$大本营！";
        }
        this.drawWrappedText(string, 12, 140, 152, 60, this.textColor);
        this.drawHintIconB(0, this.centerX, this.screenHeight);
        this.drawTextColor(GameData.chapterTitles[this.state.level], this.centerX, 2, 17, this.textColor);
    }
    
    // 在裁剪区内绘制地图、当前区域、大本营与任务标记
    private void drawEventPanel(final int n, final int n2, final int n3) {
        // Clips to the inner map area while drawing. Each area owns two consecutive records in
        // block n, so area k starts at record 2k. Area 0 is labelled as the base camp, and the
        // area in lastSlotA blinks between icons 6 and 7 every 4 frames.
        this.graphics.setClip(12, 38, 152, 86);
        this.drawSpriteBlock(n, 0, n2, n3);
        this.drawEventIcons(n2, n3, n, this.state.viewIndex, 1, 4);
        this.drawEventLabel(n2, n3, n, 0, "大本营");
        if (this.state.lastSlotA >= 0) {
            this.drawQuestIcon(n2, n3, n, this.state.lastSlotA, 6 + this.state.frameCount / 4 % 2, 3);
        }
        this.drawQuestIcon(n2, n3, n, this.state.viewIndex, 5, 33);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    // 以不同子图偏移重绘地图上某区域的两条记录
    private void drawEventIcons(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Redraws both records of area n4 with their sub-images shifted by n5 and n6;
        // drawEventPanel uses this with 1 and 4 for the current area.
        int n7 = GameData.groupOffsets[n3] + n4 * 2 * 5;
        this.drawImageAt(GameData.groupRecords[n7], GameData.groupRecords[n7 + 1] + n5, n + GameData.groupRecords[n7 + 2], n2 + GameData.groupRecords[n7 + 3], 20);
        n7 += 5;
        this.drawImageAt(GameData.groupRecords[n7], GameData.groupRecords[n7 + 1] + n6, n + GameData.groupRecords[n7 + 2], n2 + GameData.groupRecords[n7 + 3], 20);
    }
    
    // 在地图某区域上绘制标记图标
    private void drawQuestIcon(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Places the icon 24 px right and 12 px below the first record of area n4.
        final int n7 = GameData.groupOffsets[n3] + n4 * 2 * 5;
        this.drawImageAt(34, n5, n + GameData.groupRecords[n7 + 2] + 24, n2 + GameData.groupRecords[n7 + 3] + 12, n6);
    }
    
    // 在地图某区域上绘制文字标签
    private void drawEventLabel(final int n, final int n2, final int n3, final int n4, final String s) {
        final int n5 = GameData.groupOffsets[n3] + n4 * 2 * 5;
        final int n6 = n + GameData.groupRecords[n5 + 2];
        final int n7 = n2 + GameData.groupRecords[n5 + 3];
        // A 68×28 box drawn 10 px left of the area's record position, with the text centred 24 px
        // right of that position.
        this.fillRoundRect(n6 - 10, n7, 68, 28, 10);
        this.drawTextColor(s, n6 + 24, n7, 17, this.textColor);
    }
    
    // 绘制可见且未隐藏的图层
    public void drawSprites(final Layer[] array, final int n, final int n2) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                // Layers that are hidden or finished are skipped; a null array draws nothing.
                if (array[i].visible && !array[i].finished) {
                    this.drawSpriteLayer(array[i].getFrameBounds(n, n2));
                }
            }
        }
    }
    
    // 绘制英雄选择界面（按模式选择子画面）
    public void drawHeroSelect() {
        // introPhase 0 shows the hero list, 1 the list plus a speech box, and 2 and 3 the entrance
        // animation. Any other value draws only the screen-space sprites added below.
        switch (this.state.introPhase) {
            case 0: {
                this.drawBattleFrame();
                break;
            }
            case 1: {
                this.drawBattleFrame();
                this.drawMinorOverlay();
                break;
            }
            case 2: {
                this.drawMinorFrameAlt();
                break;
            }
            case 3: {
                this.drawMinorFrameAlt();
                break;
            }
        }
        this.drawTypeZeroSprites(this.state.spriteTypes);
    }
    
    // 绘制英雄出场动画（开头闪白）
    private void drawMinorFrameAlt() {
        // For the first 10 frames the screen is filled with one colour, switched to a second
        // colour when frameCount/4 is even (frames 0–3 and 8–9).
        if (this.state.frameCount < 10) {
            this.fillScreen(16777215);
            if (this.state.frameCount / 4 % 2 == 0) {
                this.fillScreen(5831163);
            }
            this.drawSpriteLayerMapped(this.state.heroSequences[this.state.characterChoice], this.state.heroSequences[this.state.characterChoice], this.state.introActor.getFrameBounds(0, 0));
        }
        else {
            this.clearScreenBlack();
            this.drawSpriteLayer(this.state.introActor.getFrameBounds(0, 0));
        }
    }
    
    // 绘制英雄台词框
    private void drawMinorOverlay() {
        this.drawPanel(20, this.screenHeight - 120, this.screenWidth - 40, 75, 0);
        this.graphics.setColor(0);
        // One line per hero, indexed by characterChoice 0–2.
        final String[] array = { "当主角很辛苦！", "惩恶锄奸，义不容辞！", "靠山王，汝等之靠山！" };
        this.drawWrappedText(array[this.state.characterChoice], 25, 96, this.screenWidth - 50, 100, this.textColor);
    }
    
    // 绘制英雄选择列表、头像与说明
    private void drawBattleFrame() {
        // characterChoice 2 maps to image set 3, so the choice and the image index differ for the
        // third hero. Locked heroes (charLocked not 0) show portrait 23 on their card.
        int n = this.state.characterChoice;
        this.drawBackdrop();
        this.drawPanel(53, 16, 120, 64, 2);
        if (n == 2) {
            n = 3;
        }
        this.drawImageAt(42, n + 6, 150, 75, 40);
        if (this.state.charLocked[this.state.characterChoice] == 0) {
            this.drawImageAt(43, 2 + n, 172, 21, 24);
        }
        else {
            this.drawImageAt(44, 20 + n, 172, 21, 24);
        }
        this.drawPanel(52, 144, 120, 40, 0);
        if (n > 0) {
            final String[] array = { this.state.textLines[(n - 1) * 4], this.state.textLines[(n - 1) * 4 + 1], this.state.textLines[(n - 1) * 4 + 2], this.state.textLines[(n - 1) * 4 + 3] };
            this.graphics.setClip(53, 146, 118, 36);
            // The description scrolls up 2 px per frame from y 240 and restarts every 80 frames.
            // At frameCount 50 the first line is at y 140, just above the 146–182 clip, and the
            // second line is visible at 154.
            this.drawStringRange(array, 63, 240 - this.state.frameCount % 80 * 2, 14, 20, this.textColor, 0, 4);
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        this.drawUpArrow(27, 14, 1);
        this.drawDownArrow(27, 167, 1);
        for (int i = 0; i < this.state.charCount; ++i) {
            if (i == this.state.characterChoice) {
                this.drawItemCard(3, 14 + i * 51, (this.state.charLocked[this.state.characterChoice] == 0) ? n : 23);
            }
            else {
                this.drawItemCardPlain(3, 14 + i * 51, (this.state.charLocked[i] == 0) ? ((i == 2) ? 3 : i) : 23);
            }
        }
        // A locked hero other than the first shows how many cards unlock it in place of the hero
        // animation.
        if (this.state.characterChoice > 0 && this.state.charLocked[this.state.characterChoice] == 1) {
            this.drawItemLabel(58, 85, n - 1, "【");
        }
        else {
            this.drawSpriteLayerMapped(this.state.heroSequences[this.state.characterChoice], this.state.heroSequences[this.state.characterChoice], this.state.introActor.getFrameBounds(-35, -35));
        }
        this.drawSoftKeys("ok", "cancel");
    }
    
    // 绘制集齐英雄卡的说明文字
    private void drawItemLabel(final int n, final int n2, final int n3, final String s) {
        // The full prefix-plus-name string is drawn in the highlight colour, then the prefix alone
        // is redrawn over it in the text colour, leaving only the name highlighted. The closing
        // text is placed after the measured width, and the second line uses the same method. The
        // required count is fixed at 5.
        final String string = String.valueOf(s) + GameData.itemNames[21 + n3];
        this.drawTextColor(string, n, n2, 20, this.highlightColor);
        this.drawTextColor(s, n, n2, 20, this.textColor);
        this.drawTextColor("】" + 5 + "个,", n + this.font.stringWidth(string), n2, 20, this.textColor);
        final String string2 = "即可获得【" + GameData.characterNames[2 + n3];
        this.drawTextColor(string2, n, 20 + n2, 20, this.highlightColor);
        this.drawTextColor("即可获得【", n, 20 + n2, 20, this.textColor);
        this.drawTextColor("】！", n + this.font.stringWidth(string2), 20 + n2, 20, this.textColor);
        this.drawTextColor("在任务中允许出战！", n, 40 + n2, 20, this.textColor);
    }
    
    // 绘制选中的头像卡片（闪烁白框）
    public void drawItemCard(final int n, final int n2, final int n3) {
        this.drawImageAt(27, 8, n, n2, 20);
        // The portrait is clipped to the 49×49 inside of the frame and anchored by its
        // bottom-right corner at +47. The 1 px white border shows while frameCount/4 is even.
        this.graphics.setClip(n + 1, n2 + 1, 49, 49);
        this.drawImageAt(42, n3, n + 47, n2 + 47, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.state.frameCount / 4 % 2 == 0) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(n, n2, 1, 50);
            this.graphics.fillRect(n, n2, 50, 1);
            this.graphics.fillRect(n + 49, n2, 1, 50);
            this.graphics.fillRect(n, n2 + 49, 50, 1);
        }
    }
    
    // 绘制未选中的头像卡片
    public void drawItemCardPlain(final int n, final int n2, final int n3) {
        this.drawImageAt(27, 9, n, n2, 20);
        this.graphics.setClip(n + 1, n2 + 1, 49, 49);
        this.drawImageAt(42, n3, n + 47, n2 + 47, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    // 按间距绘制一排文字图片（图片组 43，负数跳过）
    public void drawIconRow(final int[] array, int n, final int n2, final int n3, final int n4) {
        // Spacing is negated for right anchors (24, 40, 10), so those rows grow leftward, and
        // centred anchors (17, 33) start half the span to the left. Four images 20 apart centred
        // at 88 land at 58, 78, 98 and 118. Negative entries leave a gap.
        int n5 = n4;
        if (n3 == 24 || n3 == 40 || n3 == 10) {
            n5 *= -1;
        }
        if (n3 == 17 || n3 == 33) {
            n -= n5 * (array.length - 1) / 2;
        }
        for (int i = 0; i < array.length; ++i) {
            if (array[i] >= 0) {
                this.drawImageAt(43, array[i], n, n2, n3);
            }
            n += n5;
        }
    }
    
    // 按间距绘制连续编号的文字图片（图片组 43）
    public void drawFrameRow(final int n, final int n2, int n3, final int n4, final int n5, final int n6) {
        // Same layout as drawIconRow for n2 consecutive images of group 43, starting at index n.
        int n7 = n6;
        if (n5 == 24 || n5 == 40 || n5 == 10) {
            n7 *= -1;
        }
        if (n5 == 17 || n5 == 33) {
            n3 -= n7 * (n2 - 1) / 2;
        }
        for (int i = n; i < n + n2; ++i) {
            this.drawImageAt(43, i, n3, n4, n5);
            n3 += n7;
        }
    }
    
    // 绘制飘动的伤害数字：{计时, 数值, x, y, 暴击}
    public void drawStatusRows(final int[] array, final int n, final int n2, final int n3) {
        // Walks n2 ints in n3-int steps, so 75/5 gives the 15 slots used by drawMainGame. A
        // negative timer marks a free slot. Critical entries use digit set 60 and, while the timer
        // is at least n-2, image 90 beside the number; other entries use set 0.
        for (int i = 0; i < n2; i += n3) {
            if (array[i] >= 0) {
                if (array[i + 4] > 0) {
                    if (array[i] >= n - 2) {
                        this.drawImageAt(26, 90, array[i + 2] - 8, array[i + 3] + 9, 36);
                    }
                    this.drawNumber(60, array[i + 1], array[i + 2], array[i + 3], 36);
                }
                else {
                    this.drawNumber(0, array[i + 1], array[i + 2], array[i + 3], 36);
                }
            }
        }
    }
    
    // 绘制飘动的文字标签：{计时, 描边色, x, y, 文字色}
    public void drawLabelRow(final int[] array, final int n, final int n2, final int n3) {
        // Entries use the same 5-int stride. The label text is looked up at the entry's start
        // index i, so messageTexts must be as long as the int array.
        for (int i = 0; i < n2; i += n3) {
            if (array[i] >= 0) {
                this.drawOutlinedText(this.state.messageTexts[i], array[i + 2], array[i + 3], 33, array[i + 1], array[i + 4]);
            }
        }
    }
    
    // 绘制连击数
    public void drawCountBadge(final int n, final int n2) {
        if (n > 0) {
            // While comboWindow is above 1 the count shakes by 1 px. After that it blinks on one
            // fade tick in three until comboDecay reaches 20.
            if (n2 > 1) {
                // Digit set 80 is used while the count shakes, and set 70 once it settles.
                this.drawNumber(80, n, 138, 71, 40);
                if (n2 % 2 == 0) {
                    this.drawImageAt(43, 66, 142, 43, 20);
                }
                else {
                    this.drawImageAt(43, 66, 142, 42, 20);
                }
            }
            else if (this.state.comboDecay >= 20 || this.state.comboDecay % 3 != 0) {
                this.drawNumber(70, n, 138, 72, 40);
                this.drawImageAt(43, 66, 142, 44, 20);
            }
        }
    }
    
    // 绘制武器升级画面（当前与下一级对比及升级需求）
    public void drawWeaponUpgrade() {
        this.drawBackdrop();
        this.drawPanel(8, 14, 70, 64, 2);
        this.drawBorderBox(98, 14, 70, 64, 8);
        this.drawTinyNumber(this.state.gold, this.screenWidth - 2, 10);
        this.graphics.setColor(0);
        // Weapon images and names are indexed level + 7*heroIndex. The left side shows the current
        // weapon (image from currentStats[0], name from armLevel) and the right side the next one
        // while nextLevel is above 0.
        this.drawImageAt(46, this.state.currentStats[0] + 7 * this.state.heroIndex, 75, 73, 40);
        final int n = this.state.armLevel + 7 * this.state.heroIndex;
        this.graphics.drawString(GameData.weaponNames[n], 12, 18, 20);
        this.drawImageAt(27, 12, 80, 43, 20);
        if (this.state.nextLevel > 0) {
            this.drawImageAt(46, this.state.statValues[0] + 7 * this.state.heroIndex, 164, 73, 40);
            final int n2 = this.state.nextLevel + 7 * this.state.heroIndex;
            this.graphics.drawString(GameData.weaponNames[n2], 102, 18, 20);
        }
        // storyStage 0 lists all four stat rows and cycles one requirement every 16 frames.
        // Otherwise one stat row cycles every 16 frames and all three requirements are shown.
        if (this.state.storyStage == 0) {
            this.drawPanel(8, 80, this.screenWidth - 16, 80, 0);
            this.drawPanel(8, 162, this.screenWidth - 16, 22, 1);
            for (int i = 0; i < 4; ++i) {
                this.drawNeedRow(i, 100 + i * 18);
            }
            if (this.state.nextLevel > 0) {
                this.drawTextColor("需求", 10, 164, 20, this.textColor);
                switch (this.state.frameCount / 16 % 3) {
                    case 0: {
                        this.drawNeedIcon(0, 62, 167);
                        break;
                    }
                    case 1: {
                        this.drawNeedIcon(1, 53, 164);
                        break;
                    }
                    case 2: {
                        this.drawNeedIcon(2, 67, 182);
                        break;
                    }
                }
            }
            else {
                this.drawTextColor("已到最高级!", this.centerX - 8, this.screenHeight - 20, 33, this.textColor);
            }
        }
        else {
            this.drawPanel(8, 80, this.screenWidth - 16, 30, 0);
            this.drawPanel(8, 112, this.screenWidth - 16, 80, 1);
            this.drawNeedRow(this.state.frameCount / 16 % 4, 100);
            if (this.state.nextLevel > 0) {
                this.drawTextColor("需求", 10, 116, 20, this.textColor);
                this.drawNeedIcon(0, 55, 120);
                this.drawNeedIcon(1, 71, 134);
                this.drawNeedIcon(2, 87, 170);
            }
            else {
                this.drawTextColor("已到最高级!", this.centerX - 8, this.screenHeight - 20, 33, this.textColor);
            }
        }
        this.drawUpArrow(this.centerX, 80, 1);
        this.drawDownArrow(this.centerX, 191, 1);
        // A result of 7 from getPurchaseState means the upgrade can be confirmed, so only then is the
        // ok key shown.
        if (this.state.getPurchaseState() == 7) {
            this.drawSoftKeys("ok", "cancel");
        }
        else {
            if (this.state.nextLevel > 0 && this.state.frameCount / 4 % 2 != 0) {
                this.drawOutlinedText("不能满足需求", 2, this.screenHeight - 2, 36, 16777215, this.textColor);
            }
            this.drawSoftKeys("", "cancel");
        }
    }
    
    // 绘制一行武器属性：当前值与下一级值
    public void drawNeedRow(final int n, final int n2) {
        // Row n shows currentStats[n+1] and, when a next level exists, statValues[n+1] after the
        // arrow image.
        this.drawFrameRow(new short[] { 102, 138, 98, 142 }[n], 2, 12, n2, 36, 20);
        this.drawNumber(10, this.state.currentStats[n + 1], 95, n2 - 5, 40);
        if (this.state.nextLevel > 0) {
            this.drawImageAt(26, 93, 110, n2, 33);
            this.drawNumber(0, this.state.statValues[n + 1], 160, n2 - 5, 40);
        }
    }
    
    // 绘制一项升级需求，未满足时闪烁
    public void drawNeedIcon(final int n, final int n2, final int n3) {
        // A met requirement (unmetRequirements 0 or below) is always drawn. An unmet one is hidden
        // while frameCount/4 is even, so it blinks. Requirement 0 uses label row 133, 1 an item
        // count with icon 17, and 2 money.
        if (this.state.unmetRequirements[n] <= 0 || this.state.frameCount / 4 % 2 != 0) {
            switch (n) {
                case 0: {
                    this.drawFrameRow(133, 2, n2, n3, 20, 20);
                    this.drawNumber(10, this.state.statValues[5], n2 + 48, n3 + 8, 20);
                    break;
                }
                case 1: {
                    this.drawImageAt(44, 17, n2, n3, 20);
                    this.drawNumber(10, this.state.statValues[6], n2 + 32, n3 + 12, 20);
                    break;
                }
                case 2: {
                    this.drawAnchoredNumber(this.state.statValues[7], n2, n3, 36);
                    break;
                }
            }
        }
    }
    
    // 绘制任务列表或当前任务详情
    public void drawQuestPage() {
        this.drawBackdrop();
        // musicId 0 shows the task list, and any other value shows the current quest's details.
        if (this.state.musicId == 0) {
            final String[] array = { "(未开启)", "(已开启)", "(已完成)" };
            final int[] array2 = { 13158600, 2221063, 15767552 };
            final int[] array3 = { 0, 0, 5443076 };
            this.drawPanel(8, 32, 70, 64, 2);
            this.drawBorderBox(80, 32, 88, 64, 8);
            this.graphics.setClip(11, 35, 64, 56);
            this.drawImageAt(42, GameData.npcPortraits[this.state.questNpc], 106, 92, 40);
            this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The title shown in the top box skips its first two characters.
            this.drawTextColor(this.state.taskTitles[this.state.taskCursor].substring(2), 85, 60, 20, this.textColor);
            this.drawFrameRow(145, 4, 84, 36, 20, 20);
            for (int i = 0; i < this.state.taskRowsShown; ++i) {
                // taskMarks values 0–2 pick the status suffix and the two outline colours for each
                // row: not open, open or completed.
                if (i == this.state.taskCursor - this.state.firstQuest) {
                    this.drawSelectedPanel(8, 120 + i * 30, this.screenWidth - 16);
                }
                else {
                    this.drawSmallPanel(8, 120 + i * 30, this.screenWidth - 16);
                }
                this.drawOutlinedText(String.valueOf(this.state.taskTitles[this.state.firstQuest + i]) + array[this.state.taskMarks[this.state.firstQuest + i]], this.centerX, 122 + i * 30, 17, array3[this.state.taskMarks[this.state.firstQuest + i]], array2[this.state.taskMarks[this.state.firstQuest + i]]);
            }
            this.drawUpArrow(this.centerX, 117, 1);
            this.drawDownArrow(this.centerX, 177, 1);
        }
        else {
            this.drawQuestDetail(GameData.npcPortraits[this.state.questNpc]);
            if (this.state.tradeStep >= 0) {
                this.drawTradeMode(this.state.tradeStep);
            }
        }
        this.drawSoftKeys("ok", "cancel");
    }
    
    // 绘制当前任务详情（说明可滚动）
    private void drawQuestDetail(final int n) {
        this.drawPanel(8, 32, 70, 64, 2);
        this.drawBorderBox(80, 32, 88, 64, 8);
        this.drawPanel(8, 98, this.screenWidth - 16, 50, 0);
        this.drawPanel(8, 150, this.screenWidth - 16, 20, 1);
        this.graphics.setClip(11, 35, 64, 56);
        this.drawImageAt(42, n, 106, 92, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Without an accepted quest (chainIndex negative or battleMode 0 or below) only the notice
        // line is drawn.
        if (this.state.chainIndex < 0 || this.state.battleMode <= 0) {
            this.drawTextColor("尚未接受任务!", 12, 100, 20, this.textColor);
            return;
        }
        this.drawFrameRow(145, 4, 84, 36, 20, 20);
        this.drawTextColor(GameData.questTexts[0], 85, 60, 20, this.textColor);
        this.graphics.setClip(12, 100, 150, 40);
        int n2 = 100;
        // Descriptions over 24 characters scroll up 1 px per frame from y 140 and repeat every 120
        // frames, so frameCount 130 places the text at y 130.
        if (GameData.questTexts[2].length() > 24) {
            n2 = 140 - this.state.frameCount % 120;
        }
        this.drawWrappedText(GameData.questTexts[2], 9, n2, this.screenWidth - 18, 100, this.textColor);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawTextColor("金钱+" + this.state.taskRecord[3], 14, 157, 20, this.textColor);
        this.drawTextColor("经验+" + this.state.taskRecord[2], this.centerX, 157, 20, this.textColor);
        if (this.state.musicId >= 0) {
            this.drawImageAt(44, this.state.musicId, 170, 78, 10);
        }
    }
    
    // 绘制文字后紧跟一个数字
    public void drawHintText(final String s, final int n, final int n2, final int n3, final int n4) {
        this.drawTextColor(s, n2, n3, 20, n4);
        // The number starts 2 px after the measured width of the text.
        this.drawNumber(0, n, n2 + (this.font.stringWidth(s) + 2), n3, 20);
    }
    
    // 绘制描边文字
    public void drawOutlinedText(final String s, final int n, final int n2, final int n3, final int color, final int color2) {
        // Four copies offset 1 px left, right, up and down are drawn in color, then the text in
        // color2 on top.
        this.graphics.setColor(color);
        this.graphics.drawString(s, n - 1, n2, n3);
        this.graphics.drawString(s, n + 1, n2, n3);
        this.graphics.drawString(s, n, n2 - 1, n3);
        this.graphics.drawString(s, n, n2 + 1, n3);
        this.graphics.setColor(color2);
        this.graphics.drawString(s, n, n2, n3);
    }
    
    // 读取图片数据并用颜色文件替换其中的调色板（从第 41 字节起）
    public byte[] loadCharImage(final int n, final int n2) {
        // Takes segment 0 of packed picture file n2 and overwrites bytes from offset 41 onward
        // with the payload of colour file n. The payload has to fit inside that segment.
        final byte[] loadSplitBytes = this.loadSplitBytes("/data/pic/" + n2 + ".png", 7, 0);
        final byte[] loadCharData = this.loadCharData(n);
        for (int i = 0; i < loadCharData.length; ++i) {
            loadSplitBytes[41 + i] = loadCharData[i];
        }
        return loadSplitBytes;
    }
    
    // 读取颜色文件（/data/ch/*.data）
    private byte[] loadCharData(final int n) {
        byte[] array = null;
        try {
            // The 4-byte big-endian header counts itself, so the payload is the header value minus
            // 4 bytes: a header of 52 gives 48 bytes. On failure the message is printed and null
            // is returned.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/data/ch/" + this.state.twoDigits(n) + ".data"));
            final byte[] array2 = new byte[4];
            for (int i = 0; i < 4; ++i) {
                array2[i] = dataInputStream.readByte();
            }
            array = new byte[this.readInt(array2) - 4];
            dataInputStream.readFully(array);
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println("getColor ERROR!");
        }
        return array;
    }
    
    // 读取打包资源中的第 n2 段数据
    private byte[] loadSplitBytes(final String s, final int n, final int n2) {
        // Same packed format as loadSplitImages. Returns a copy of segment n2, or null when n2 is
        // out of range or reading fails.
        final byte[] array = new byte[4];
        int[] sizes;
        byte[] data;
        try {
            final InputStream inputStream = this.getClass().getResourceAsStream(s);
            for (int i = 0; i < 4; ++i) {
                array[i] = (byte)inputStream.read();
            }
            final int count = this.readInt(array);
            final byte[] sizeBytes = new byte[count * 4];
            sizes = new int[count];
            final int length = count * 4;
            for (int j = 0; j < length; ++j) {
                sizeBytes[j] = (byte)inputStream.read();
            }
            int total = 0;
            for (int k = 0; k < sizes.length; ++k) {
                sizes[k] = this.packBytes(sizeBytes[k * 4], sizeBytes[k * 4 + 1], sizeBytes[k * 4 + 2], sizeBytes[k * 4 + 3]);
                total += sizes[k];
            }
            data = new byte[total];
            for (int k = 0; k < total; ++k) {
                data[k] = (byte)(inputStream.read() - n);
            }
            inputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (n2 >= sizes.length) {
            return null;
        }
        int offset = 0;
        // A segment's offset is the sum of the sizes before it: with sizes 100, 200 and 50,
        // segment 2 starts at 300.
        for (int l = 0; l < n2; ++l) {
            offset += sizes[l];
        }
        final byte[] result = new byte[sizes[n2]];
        for (int m = 0; m < result.length; ++m) {
            result[m] = data[offset + m];
        }
        return result;
    }
    
    // 自动换行绘制文字：'$' 切换红色高亮，'|' 强制换行，行高 14
    void drawWrappedText(final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (s != null && s.length() != 0) {
            // Fixed advance: every character moves x by the width of one CJK glyph, so narrower
            // Latin characters come out widely spaced.
            final int charWidth = this.font.charWidth('国');
            final int lineHeight = 14;
            // The indent is half of the leftover width, the box width's remainder after whole
            // characters, so a full line sits roughly centred in the box.
            final int indent = n3 % charWidth / 2;
            // A 136 px box with 12 px glyphs leaves 136 % 12 = 4, so the indent is 2.
            int x = n + indent;
            int y = n2;
            int color = n5;
            this.graphics.setColor(n5);
            final char[] charArray = s.toCharArray();
            for (int i = 0; i < charArray.length; ++i) {
                final char c = charArray[i];
                if (c == '$') {
                    if (color == n5) {
                        color = 16711680;
                    }
                    else {
                        color = n5;
                    }
                    this.graphics.setColor(color);
                }
                else if (c == '|') {
                    x = n + indent;
                    y += lineHeight;
                }
                else {
                    this.graphics.drawChar(c, x, y, 20);
                    x += charWidth;
                    // Wraps when the next glyph would cross the right edge. '$' and '|' take no
                    // space on the line.
                    if (x > n + n3 - charWidth) {
                        x = n + indent;
                        y += lineHeight;
                    }
                }
            }
        }
    }
    
    // 加载地图远景图（/data/pic/b/*.png）及其底色与高度偏移
    public void loadEarthImage(final int n) {
        // stageRecord[8] picks both the background file and its fill colour from this five-entry
        // table, so it must be negative (no background) or 0–4.
        final int[] array = { 8958160, 2130064, 11900245, 13815984, 13616273 };
        if (this.state.stageRecord[8] < 0) {
            this.backgroundImage = null;
            this.backgroundWidth = -1;
            this.backgroundColor = 0;
            this.collectGarbage();
            return;
        }
        try {
            this.backgroundImage = Image.createImage("/data/pic/b/" + this.state.stageRecord[8] + ".png");
            this.backgroundWidth = (short)this.backgroundImage.getWidth();
            this.backgroundColor = array[this.state.stageRecord[8]];
            // The vertical offset is entry n of the int list in earth.data. A failure after the
            // picture loads keeps the new picture with the earlier colour and offset.
            this.state.backgroundOffsetY = this.state.readInts("/data/dat/earth.data")[n];
        }
        catch (Exception ex) {
            System.out.println("image create error ");
        }
    }
    
    // 绘制提升功力画面
    public void drawKungfuMenu() {
        this.drawBackdrop();
        this.drawPanel(8, 32, 70, 64, 2);
        this.drawBorderBox(80, 32, 88, 64, 8);
        this.drawPanel(8, 100, this.screenWidth - 16, 80, 1);
        this.drawTinyNumber(this.state.gold, this.screenWidth - 2, 10);
        this.graphics.setClip(11, 35, 64, 56);
        this.drawImageAt(42, GameData.npcPortraits[this.state.armor], 106, 92, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // weaponLevel above 0 means another upgrade exists. The next level is shown as
        // kungfuLevel+2 out of 10.
        if (this.state.weaponLevel > 0) {
            this.drawTextColor("每次提升功力", 85, 36, 20, this.textColor);
            this.drawTextColor("可多放个必杀", 85, 50, 20, this.textColor);
            this.drawTextColor("提升功力:" + (this.state.kungfuLevel + 2) + "成", 85, 70, 20, this.textColor);
        }
        else {
            this.drawTextColor("已达到", 85, 36, 20, this.textColor);
            this.drawTextColor("最高级!", 85, 50, 20, this.textColor);
            this.drawTextColor("当前功力:10成", 85, 70, 20, this.textColor);
        }
        // n and n2 shift coordinates given in another layout, so 220-110 puts the first
        // requirement at y 110.
        final int n = 25;
        final int n2 = 110;
        if (this.state.weaponLevel > 0) {
            this.drawTextColor("需求", 14, 105, 20, this.textColor);
            if (this.state.availableUpgrades[0] <= 0 || this.state.frameCount / 4 % 2 != 0) {
                this.drawFrameRow(133, 2, 80 - n, 220 - n2, 20, 20);
                this.drawNumber(10, this.state.records[1], 128 - n, 228 - n2, 20);
            }
            if (this.state.availableUpgrades[1] <= 0 || this.state.frameCount / 4 % 2 != 0) {
                this.drawImageAt(44, 17, 96 - n, 234 - n2, 20);
                this.drawNumber(10, this.state.records[2], 128 - n, 246 - n2, 20);
            }
            if (this.state.availableUpgrades[2] <= 0 || this.state.frameCount / 4 % 2 != 0) {
                this.drawAnchoredNumber(this.state.records[3], 112 - n, 270 - n2, 36);
            }
        }
        // A kungfuStatus of 7 means the upgrade can go ahead, and only then is the ok key shown.
        if (this.state.kungfuStatus() == 7) {
            this.drawSoftKeys("ok", "cancel");
        }
        else {
            if (this.state.weaponLevel > 0 && this.state.frameCount / 4 % 2 != 0) {
                this.drawOutlinedText("不能满足需求", 2, this.screenHeight - 2, 36, 16777215, this.textColor);
            }
            this.drawSoftKeys("", "cancel");
        }
    }
    
    // 按下标表绘制字符串列表
    public void drawStringsIndexed(final String[] array, final int n, final int n2, final int n3, final int n4, final int color, final byte[] array2) {
        this.graphics.setColor(color);
        for (int i = 0; i < array2.length; ++i) {
            this.graphics.drawString(array[array2[i]], n, n2 + i * n3, n4);
        }
    }
    
    // 绘制字符串列表中 [n5, n6) 范围的行
    public void drawStringRange(final String[] array, final int n, final int n2, final int n3, final int n4, final int color, final int n5, final int n6) {
        // Draws array[n5] to array[n6-1], the first at y n2 and each later line n3 lower.
        this.graphics.setColor(color);
        int n7 = 0;
        for (int i = n5; i < n6; ++i) {
            this.graphics.drawString(array[i], n, n2 + n7 * n3, n4);
            ++n7;
        }
    }
    
    // 绘制药品商店画面
    public void drawFoodMenu() {
        // expTable rows are stageIndex values long. Within row i, entry 3 is the item (icon index
        // = value-25), entry 4 the heal percentage and entry 5 the price. Rows 0 and 1 supply the
        // percentages for the first two labels.
        final String[] array = { "生命回复" + this.state.expTable[this.state.stageIndex * 0 + 4] + "%", "生命回复" + this.state.expTable[this.state.stageIndex * 1 + 4] + "%", "内力全满", "生命内力全满" };
        final byte de = this.state.foodMenuSize;
        final byte eC = this.state.foodCursor;
        // Heroes other than index 0 see a speed label in place of the first heal text.
        if (this.state.heroIndex > 0) {
            array[0] = "速度提升";
        }
        this.drawBackdrop();
        this.graphics.setClip(0, 0, this.screenWidth, 31);
        this.drawStatusBar();
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawPanel(8, 32, 70, 64, 2);
        this.drawBorderBox(8, 98, 70, 64, 8);
        this.graphics.setClip(11, 35, 64, 56);
        // The seller portrait is clipped to the upper panel's inside, as on the other shop pages.
        this.drawImageAt(42, GameData.npcPortraits[this.state.foodId], 85, 92, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        for (int i = 0; i < 4; ++i) {
            final int n = this.state.expTable[this.state.stageIndex * i + 3] - 25;
            if (i == eC) {
                this.drawSelectedPanel(85, 50 + i * 30, 83);
                this.drawImageAt(44, n, 90, 75 + i * 30 - this.state.frameCount / 4 % 2, 36);
            }
            else {
                this.drawSmallPanel(85, 50 + i * 30, 83);
                this.drawImageAt(44, n, 90, 75 + i * 30, 36);
            }
            // Items below foodMenuSize show a price, and the rest show a 3-image locked label.
            if (i < de) {
                this.drawTinyNumber(this.state.expTable[this.state.stageIndex * i + 5], 162, 68 + i * 30);
            }
            else {
                this.drawFrameRow(127, 3, 155, 152 + i * 38, 36, 20);
            }
        }
        this.drawUpArrow(125, 51, 1);
        this.drawDownArrow(125, 164, 1);
        final int n2 = this.state.expTable[this.state.stageIndex * eC + 3] - 25;
        this.drawTextColor(GameData.itemNames[n2], 12, 102, 20, this.textColor);
        // The selected label is split after its fourth character, so a heal label shows its
        // four-character head on one line and the percentage on the next.
        this.drawTextColor(array[eC].substring(0, 4), 12, 122, 20, this.textColor);
        if (array[eC].length() > 4) {
            this.drawTextColor(array[eC].substring(4, array[eC].length()), 12, 142, 20, this.textColor);
        }
        this.drawAnchoredNumber(this.state.gold, 10, 174, 36);
        this.drawSoftKeys("ok", "cancel");
    }
    
    // 绘制增益购买画面
    public void drawGirlMenu() {
        // girlTable rows are girlRecordSize values long: entry 3 is the cost, entry 5 the bonus
        // percentage and entry 6 the character shown. girlSelect 0–3 also picks the matching buff
        // icon.
        final String[] array = { "攻击" + this.state.girlTable[this.state.girlRecordSize * 0 + 5] + "%", "生命" + this.state.girlTable[this.state.girlRecordSize * 1 + 5] + "%", "经验" + this.state.girlTable[this.state.girlRecordSize * 2 + 5] + "%", "内力无限" };
        final byte gf = this.state.girlSelect;
        this.drawBackdrop();
        this.graphics.setClip(0, 0, this.screenWidth, 31);
        this.drawStatusBar();
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawPanel(8, 32, 112, 64, 2);
        this.drawBorderBox(8, 98, this.screenWidth - 16, 64, 8);
        this.graphics.setClip(11, 35, 90, 56);
        this.drawImageAt(42, GameData.npcPortraits[this.state.girlTable[this.state.girlRecordSize * gf + 6]], 101, 97, 40);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawImageAt(26, this.buffIcons[gf][0], 30, 118, 3);
        final int n = this.state.girlTable[this.state.girlRecordSize * gf + 6];
        this.drawOutlinedText(GameData.characterNames[n], 118, 36, 24, this.textColor, 16777215);
        this.drawTextColor("一次任务内", 52, 100, 20, this.textColor);
        this.drawTextColor(array[gf], 52, 120, 20, this.textColor);
        this.drawTextColor("花费:", 20, 140, 20, this.textColor);
        this.drawAnchoredNumber(this.state.girlTable[this.state.girlRecordSize * gf + 3], 52, 153, 36);
        this.drawAnchoredNumber(this.state.gold, 10, 174, 36);
        this.drawSoftKeys("ok", "cancel");
    }
    
    // 绘制等级提升画面（新旧属性对比）
    public void drawLevelPage() {
        // Five stat rows: old values from damageTable left of the arrow image, new values from
        // statsAfter right of it.
        this.drawMainGame();
        this.drawSelectedPanel(this.centerX - 40, 19, 80);
        this.drawTextColor("等级提升", this.centerX, 22, 17, this.textColor);
        this.drawPanel(16, 50, this.screenWidth - 32, 131, 4);
        final short[] array = { 133, 102, 138, 98, 142 };
        for (int i = 0; i < array.length; ++i) {
            this.drawFrameRow(array[i], 2, 20, 74 + i * 19, 36, 20);
            this.drawNumber(10, this.state.damageTable[i], 99, 69 + 19 * i, 40);
            this.drawImageAt(26, 93, 107, 74 + 19 * i, 33);
            this.drawNumber(0, this.state.statsAfter[i], 153, 69 + 19 * i, 40);
        }
        this.drawHintIconC(0, this.centerX, 176);
    }
    
    // 绘制任务进度提示
    private void drawQuestStatus(final int[] array, final int n, final int n2, final int n3) {
        // Only battleMode 1 and 2 show anything. With firstAction 0 or more, the counter
        // progress[firstAction]/firstTarget is drawn at the same spot as the kill-all line, over
        // it when both apply.
        if (n == 1) {
            if (this.state.onGoalMap > 0) {
                this.drawOutlinedText("杀死全部敌人！", 3, 33, 20, this.textColor, 16777215);
            }
            if (n2 >= 0) {
                this.drawOutlinedText(String.valueOf(GameData.questTexts[4]) + array[n2] + "/" + n3, 3, 33, 20, this.textColor, 1048575);
            }
        }
        else if (n == 2) {
            this.drawOutlinedText("任务已完成！", 3, 33, 20, this.textColor, 1048575);
        }
    }
    
    // 绘制闪烁的按键数字
    private void drawHintIconBase(final int n, final int n2, final int n3) {
        // Key digit n from digit set 70 or 80, switching every 4 frames.
        this.drawImageAt(26, ((this.state.frameCount / 4 % 2 == 0) ? 70 : 80) + n, n2, n3, 3);
    }
    
    // 绘制道具交易的各个步骤
    private void drawTradeMode(final int n) {
        switch (n) {
            case 0: {
                // The chooser sits beside the selected list row: row k from the top
                // (selectedItem-pauseFlag) puts it at y 36+32k. tradeDirection 0 highlights the
                // sell box and 1 the buy box.
                final int n2 = 36 + 32 * (this.state.selectedItem - this.state.pauseFlag);
                this.fillRoundRect(100, n2, 48, 28, 5);
                this.fillRoundRect(100, n2 + 30, 48, 28, 5);
                this.fillRoundRect(100, n2 + this.state.tradeDirection * 30, 48, 28, 6);
                this.drawUpArrowSmall(124, n2, 1);
                this.drawDownArrowSmall(124, n2 + 58, 1);
                this.drawTextColor("卖出", 105, n2 + 2, 20, this.textColor);
                this.drawTextColor("买入", 105, n2 + 32, 20, this.textColor);
                break;
            }
            case 1: {
                this.drawPanel(16, 32, this.screenWidth - 32, 102, 0);
                this.graphics.setColor(this.textColor);
                this.drawImageAt(44, this.state.selectedItem, 26, 60, 36);
                this.graphics.drawString(GameData.itemNames[this.state.selectedItem], 66, 59, 36);
                this.graphics.drawString("现有数量:", 20, 60, 20);
                this.drawNumber(10, this.state.attributes[this.state.selectedItem], 90, 72, 36);
                this.graphics.drawString(String.valueOf((this.state.tradeDirection == 0) ? "卖出" : "买入") + "数量:", 20, 76, 20);
                this.drawNumber(20, this.state.tradeQuantity, 134, 89, 40);
                this.drawLeftArrowSmall(90, 84, 1);
                this.drawRightArrowSmall(140, 84, 1);
                this.graphics.drawString("交易金额:", 20, 92, 20);
                // The price is quantity times elapsedTime per unit, doubled when buying: 3 units
                // at 40 sell for 120 and buy for 240.
                int n3 = this.state.tradeQuantity * this.state.elapsedTime;
                if (this.state.tradeDirection > 0) {
                    n3 *= 2;
                }
                this.drawAnchoredNumber(n3, 84, 104, 36);
                this.graphics.drawString("现有金额:", 20, 108, 20);
                this.drawAnchoredNumber(this.state.gold, 84, 120, 36);
                break;
            }
            case 2: {
                this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
                this.drawWrappedText(String.valueOf((this.state.tradeDirection == 0) ? "卖出" : "买入") + GameData.itemNames[this.state.selectedItem] + this.state.tradeQuantity + "个", 20, 84, this.screenWidth - 40, 100, this.textColor);
                this.drawHintIconC(5, this.centerX, 176);
                break;
            }
            case 3: {
                // Hero names indexed by heroIndex 0–2.
                final String[] array = { "风云", "秦琼", "杨林" };
                this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
                this.drawTextColor("当前主角为" + array[this.state.heroIndex], this.centerX, 100, 17, this.textColor);
                this.drawTextColor("是否更换!", this.centerX, 130, 17, this.textColor);
                this.drawSoftKeys("yes", "no");
                break;
            }
        }
    }
    
    // 重绘主游戏画面
    public void refreshFrame() {
        this.drawMainGame();
    }
    
    // 加载特效图片（/data/pic/z/*.png），失败时关闭显示
    public void loadZoomImage(final int i) {
        try {
            // On failure loopFlag is cleared, so drawPrologue, which draws zoomImage only while
            // loopFlag is above 0, does not try to draw the missing picture.
            this.zoomImage = Image.createImage("/data/pic/z/" + i + ".png");
        }
        catch (Exception ex) {
            this.zoomImage = null;
            this.state.loopFlag = 0;
        }
    }
    
    // 释放特效图片
    public void clearZoomImage() {
        this.zoomImage = null;
        this.collectGarbage();
    }
    
    // 按过场记录表绘制一组子图
    private void drawEffectSprites(final int n, final int n2, final int n3, final int n4) {
        // dialogLines[n] and dialogLines[n+1] bound a run of 5-value records in outroFrames, laid
        // out like the records drawSpriteBlock reads.
        final int n5 = this.state.dialogLines[n];
        final int n6 = this.state.dialogLines[n + 1];
        for (int i = n5; i < n6; i += 5) {
            this.drawImageAlpha(this.state.outroFrames[i], this.state.outroFrames[i + 1], n3 - this.state.outroFrames[i + 2] * this.mirrorTable[n2][2], n4 + this.state.outroFrames[i + 3], this.anchorTable[n2][this.state.outroFrames[i + 4]], this.transforms[this.state.outroFrames[i + 4]]);
        }
    }
    
    // 绘制过场画面
    public void drawPrologue() {
        // The fill uses the colour value held in state.bestCombo. The caption is drawn first, so
        // the zoom picture and the effects can cover it.
        this.fillScreen(this.state.bestCombo);
        this.drawOutlinedText(this.state.dialogText[this.state.helpPage], this.centerX, this.centerY - 20, 33, 16777148, 11029248);
        if (this.state.loopFlag > 0) {
            this.graphics.drawImage(this.zoomImage, 0, 0, 20);
        }
        if (this.state.markerState > 0) {
            this.drawEffectSprites(this.state.scriptTimer, 0, 0, 0);
        }
        if (this.state.scriptActive) {
            this.drawTextColor("0键跳过", this.centerX, this.screenHeight - 2, 33, 255);
        }
    }
    
    // 绘制关卡资源加载进度
    public void drawLoadingStep() {
        this.clearScreenBlack();
        // Uses step+1 so the last step reads 100%: with a 4-step route, step 3 gives 4*100/4 =
        // 100% and a full 140 px bar.
        final int gQ = this.state.loadCounter;
        final int[] array = { 11793870, 16317364, 9368060, 365718 };
        this.drawWrappedText(this.state.loadingText, 20, 60, this.screenWidth - 40, 100, array[gQ % array.length]);
        this.drawTextColor("数据载入中" + (gQ + 1) * 100 / this.state.routeTable[this.state.flashTimer].length + "%", this.centerX, this.screenHeight - 30, 17, 16777215);
        this.fillRectColor(22, 145, this.calcBarWidth(gQ + 1, this.state.routeTable[this.state.flashTimer].length, 140), 18, 16295936);
        this.drawImageAt(27, 33, this.centerX, this.screenHeight - 70, 17);
    }
    
    // 绘制上下跳动的图标及其底座
    public void drawFlashMark(final int n, final int n2, final int n3) {
        // Switches every 4 frames between base 45 with the icon 10 px up and base 46 with the icon
        // 6 px up, so the icon bobs 4 px.
        if (this.state.frameCount / 4 % 2 == 0) {
            this.drawImageAt(44, 45, n2, n3, 33);
            this.drawImageAt(44, n, n2, n3 - 10, 33);
        }
        else {
            this.drawImageAt(44, 46, n2, n3, 33);
            this.drawImageAt(44, n, n2, n3 - 6, 33);
        }
    }
    
    // 绘制获得英雄卡或解锁英雄的提示
    public void drawHeroCardWon() {
        // stageGroup 0 or 1 picks the hero. animState 0 shows the card item with its name, and 1
        // the hero portrait clipped to the top panel. The count reads cardCounts[stageGroup*2] out
        // of 5.
        final byte d7 = this.state.stageGroup;
        final byte gh = this.state.animState;
        final short[][] array = { { 44, (short)(21 + d7 * 2), (short)this.centerX, 61 }, { 42, (short)(1 + d7 * 2), (short)this.centerX, 61 } };
        final String[] array2 = { "秦琼", "杨林" };
        final String[] array3 = { "二", "五" };
        final String[] array4 = { "秦琼马鞍", "杨林虎符" };
        final String[] array5 = { "恭喜您获得贵重道具！|只要集满" + 5 + "个，就能获得这位【英雄】！|推荐在第" + array3[d7] + "章最后一个任务反复获得", "恭喜您获得【$" + array2[d7] + "$】！|在任务中可以使用了！|全新的武器，全新的必杀技|再次体验升级的快感吧！" };
        this.drawMainGame();
        this.drawPanel(16, 48, this.screenWidth - 32, 30, 4);
        if (gh == 0) {
            this.drawTextColor(array4[d7], 20, 50, 20, this.textColor);
        }
        this.drawPanel(16, 80, this.screenWidth - 32, 100, 4);
        if (gh == 1) {
            this.graphics.setClip(16, 48, this.screenWidth - 32, 30);
        }
        this.drawImageAt(array[gh][0], array[gh][1], array[gh][2], array[gh][3], 3);
        this.drawImageAt(26, 96, 128, 70, 33);
        this.drawNumber(0, this.state.cardCounts[d7 * 2], 123, 68, 40);
        this.drawNumber(10, 5, 136, 68, 36);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.drawWrappedText(array5[gh], 20, 82, this.screenWidth - 40, 100, this.textColor);
        this.drawHintIconC(0, this.centerX, 176);
    }
    
    // 绘制结局画面（动画与文字）
    public void drawSpriteScene() {
        this.clearScreenBlack();
        // The ending sprites are drawn with a fixed offset of (-30, -50) above the text panel.
        this.drawSprites(this.state.sprites, -30, -50);
        this.drawPanel(8, 126, this.screenWidth - 16, 60, 0);
        this.drawWrappedText(this.state.cartFile, 10, 128, this.screenWidth - 20, 100, this.textColor);
        this.drawFrameRow(159, 2, this.screenWidth - 40, this.screenHeight, 36, 20);
    }
    
    // 绘制奖励提示文字（0：经验，1：金钱已达上限）
    public void drawMinorOverlayAt(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Nothing shows unless n3 is positive. Type 0 shows the experience gained and type 1 the
        // money-cap message.
        if (n3 > 0) {
            switch (n) {
                case 0: {
                    this.drawTextColor("经验+" + n2, n4, n5, n6, this.textColor);
                    break;
                }
                case 1: {
                    this.drawTextColor("金钱上限不足！", n4, n5, n6, this.textColor);
                    break;
                }
            }
        }
    }
    
    public void drawNothing() {
    }
    
    public void drawEmptyScreen() {
    }
    
    public void drawEmptyOverlay() {
    }
    
    public void drawEmptyPage() {
    }
    
    // 通过平台接口打开游戏下载页面
    public void openWebsite() {
        // platformRequest passes a fixed address to the device. A ConnectionNotFoundException is
        // printed and otherwise ignored.
        try {
            this.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
        }
        catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    public void drawBlankScreen() {
    }
    
    // 绘制退出确认画面
    public void drawExitConfirm() {
        // Uses only plain Graphics calls, so it needs no image group to be loaded. The bottom-left
        // corner shows "no" and the bottom-right "yes".
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(16777215);
        this.graphics.drawString("确认退出？", this.centerX, this.centerY, 0x20 | 1);
        this.graphics.drawString("否", 2, this.screenHeight - 2, 4 | 0x20);
        this.graphics.drawString("是", this.screenWidth - 2, this.screenHeight - 2, 8 | 0x20);
    }
}
