/*
 * Holds the whole mutable state of the game as public and package fields, plus fixed index and
 * state codes kept as byte and int constants. The constructor first lets the declared initializers
 * run, then gives nearly every field its starting value, records the screen size and its centre,
 * and replaces the shared random generator. After that it fills the data tables in a fixed order:
 * allocateFrameTables, loadNpcData once per entry of GameData.labelStrings, loadUiData, resetSaveData,
 * and finally the music list read. Other code works by reading and writing these fields directly,
 * so the values set here are the only defaults any reader can rely on.
 */
package game.core;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field is public and has no accessors, so any change to a default below changes the
 * starting state for all code that reads it; many unset values use -1, the same value as NONE and
 * NO_ACTION.
 */
public class GameState {
    /**
     * The render target passed to the constructor; it is stored as given and never replaced here.
     */
    /**
     * Receives every paint call and resource load or unload, and also supplies readInt and
     * collectGarbage to the file readers.
     */
    public Drawable display;
    /**
     * These four start at -1 through their declared initializers, which run before the constructor
     * body; the body then sets only frameCount to 0, so frameCounter, battleTimer and levelTimer keep -1.
     */
    /**
     * The four timers start at -1 so the first update raises them to 0. frameCount is reset on
     * every state switch, battleTimer by beginBattleIntro, and levelTimer by startLevel;
     * levelTimer advances only in state 8.
     */
    /**
     * Starts at -1; the selection and reset paths set it to 0, and the toll-text screen compares
     * half of it against the text length.
     */
    /**
     * Starts at -1 and is reset to 0 by the detail and purchase screens; updateTriggers fires its
     * timed tutorial steps once it passes 10 or 20.
     */
    /**
     * Starts at -1; updateTimer skips all goal checks until this reaches 20.
     */
    /**
     * Starts at -1; checkLevelUp acts only once this exceeds 20.
     */
    public int frameCount = -1;
    /**
     * Starts at -1; the enemy AI branch of updateActors runs only once this reaches 20 while
     * hasInput is set.
     */
    public int frameCounter = -1;
    public int battleTimer = -1;
    public int levelTimer = -1;
    /**
     * Static, so every GameState shares one generator; each construction replaces it with a fresh
     * Random, and any reference taken earlier still points to the old generator.
     */
    /**
     * Shared by randomInt and randomRange, so it must be assigned before either is keyUp.
     */
    public static Random RND = null;
    public int screenWidth;
    public int screenHeight;
    /**
     * Derived once in the constructor from the screen size by a right shift and never updated, so
     * they go stale if screenWidth or screenHeight is later changed.
     */
    public int viewSpan;
    public int _centerY;
    /**
     * Blank finals, so Java requires the constructor to assign each exactly once; they are
     * instance fields, so each GameState carries its own copy. NONE is -1, and kind through
     * T_CHEST run without gaps from 0 to 16.
     */
    public final int cycleCount;
    public final int kind;
    public final int mapWidth;
    public final int T_EVENT;
    public final int T_TALK;
    public final int T_MERCHANT;
    public final int T_EQUIP;
    public final int T_INN;
    public final int T_COMBAT;
    public final int T_MENU;
    public final int T_WORLDMAP;
    public final int T_BOOK;
    public final int T_OVERLAY;
    public final int T_NPC;
    public final int T_ITEM;
    public final int T_TILESET;
    public final int T_EFFECT;
    public final int T_CHEST;
    /**
     * Package-private, unlike most fields; keyPending starts as true, not false.
     */
    /**
     * Set by keyPressed. keyReleased clears it to -1 only when the same key is released, and
     * changeState also clears it, so a key pressed before a switch is not delivered to the new
     * state.
     */
    int pressedKey;
    /**
     * keyHeld makes tick call handleKey. keyPending limits each press to one dispatch, because
     * handleKey clears it before dispatching.
     */
    /**
     * Set whenever the quantity picker in handleMenuKey moves its cursor.
     */
    boolean keyHeld;
    boolean keyPending;
    /**
     * Byte codes for the state field. The values run 0 to 37 with no repeats, then NO_ACTION is -1
     * and the last two are 49 and 50, so 38 to 48 belong to no constant here; keyG shares the 0 to
     * 37 run with value 9.
     */
    /**
     * These constants name some of the values held in state; update, paint and handleKey switch on
     * the literal numbers.
     */
    public static final byte STATE_INIT = 0;
    public static final byte STATE_SPAWN = 1;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_RUN = 3;
    public static final byte STATE_GUARD = 4;
    public static final byte STATE_AIR = 5;
    /**
     * Command and action codes compared with incoming key or event values; for example,
     * handlePlayKey treats 12, 13 and 14 as distinct events.
     */
    public static final byte CMD_BACK = 6;
    public static final byte CMD_FIRE = 7;
    public static final byte STATE_PARRY = 8;
    public static final byte keyG = 9;
    public static final byte STATE_DEFEND = 10;
    public static final byte STATE_BLOCK = 11;
    public static final byte CMD_MENU = 12;
    public static final byte ACTION_HIT = 13;
    public static final byte ACTION_DONE = 14;
    public static final byte ACTION_WAIT = 15;
    public static final byte ACTION_SKIP = 16;
    public static final byte STATE_FALL = 17;
    public static final byte ACTION_RESET = 18;
    public static final byte STATE_JUMP = 19;
    public static final byte MODE_ENDING = 20;
    public static final byte STATE_HIT = 21;
    public static final byte STATE_VICTORY = 22;
    public static final byte STATE_TALK = 23;
    public static final byte STATE_DEAD = 24;
    public static final byte STATE_LEAP = 25;
    public static final byte STATE_LEVEL_START = 26;
    public static final byte STATE_ENDING_ANIM = 27;
    public static final byte STATE_PRAY = 28;
    public static final byte STATE_RETREAT = 29;
    public static final byte STATE_STAGGER = 30;
    public static final byte STATE_FLINCH = 31;
    public static final byte STATE_INPUT = 32;
    public static final byte STATE_DODGE = 33;
    public static final byte STATE_GRAB = 34;
    public static final byte STATE_BURST = 35;
    public static final byte STATE_RISE = 36;
    public static final byte STATE_SLIDE = 37;
    public static final byte NO_ACTION = -1;
    public static final byte CODE_SPECIAL = 49;
    public static final byte STATE_VOLUME2 = 50;
    /**
     * state ends the constructor at 0, the value of STATE_INIT, while defaultKey, pendingState and
     * overlayState start at -1 and so match no non-negative code.
     */
    public byte state;
    /**
     * Holds the state that was left by the last switch. It is not updated when changeState leaves
     * state 10, or when applyPendingState leaves overlayState.
     */
    public byte defaultKey;
    /**
     * Copied into menuCursor by enterState, so the event screen knows which screen to return to;
     * selectState sets it to 8 before chaining into a follow-up event.
     */
    public byte pendingState;
    public byte overlayState;
    /**
     * Both start at -1, outside any valid row or column index.
     */
    public int scrollOffset;
    public int selectedColumn;
    /**
     * Private pair: mapFlags starts null and deltaY at 10.
     */
    private byte[] mapFlags;
    private byte deltaY;
    /**
     * Read in rows of attackRangeStride bytes indexed by an enemy's actionType. The first byte of a row
     * is the horizontal reach and the next is the vertical reach, both used by the attack check in
     * updateActors.
     */
    public byte[] attackRanges;
    public byte attackRangeStride;
    public int cameraX;
    public int cameraY;
    /**
     * The lowest allowed scroll values, equal to screen size minus map size; startLevel clamps
     * cameraX and cameraY against these and 0.
     */
    public int minCameraX;
    public int minCameraY;
    public int scrollSpan;
    /**
     * Final byte indexes, all distinct, but not contiguous: 10, 11, 19, 24, 38, 40 and 41 are
     * skipped, so the constant count is not one more than the largest value, 49.
     */
    final byte keyUp;
    final byte cmdLeft;
    final byte menuSpacing;
    final byte cmdRight;
    final byte healRate;
    final byte keyClear;
    final byte cmdEnter;
    final byte attackSoundId;
    final byte hitRate;
    final byte keyMenu;
    final byte iconWidth;
    final byte iconHeight;
    final byte IMG_BUTTON;
    final byte IMG_PANEL;
    final byte IMG_SHADOW;
    final byte IMG_HP;
    final byte IMG_MP;
    final byte IMG_EXP;
    final byte IMG_GOLD;
    final byte IMG_ITEM;
    final byte IMG_WEAPON;
    final byte IMG_ARMOR;
    final byte IMG_SKILL;
    final byte IMG_MAP;
    final byte IMG_TILE;
    final byte IMG_NPC;
    final byte IMG_HERO;
    final byte IMG_ENEMY;
    final byte IMG_BOSS;
    final byte IMG_EFFECT;
    final byte IMG_HIT;
    final byte IMG_MAGIC;
    final byte IMG_FIRE;
    final byte IMG_ICE;
    final byte IMG_THUNDER;
    final byte IMG_HEAL;
    final byte IMG_STAR;
    final byte IMG_CHEST;
    final byte IMG_DOOR;
    final byte IMG_PORTAL;
    final byte IMG_SAVE;
    final byte IMG_SHOP;
    final byte IMG_INN;
    /**
     * loadSteps starts null with currentMap and minSpriteX at 0, so code must check for null
     * before indexing it.
     */
    /**
     * Resource ids that state 1 loads one per frame; loadCounter counts how many have been used.
     */
    public int[] loadSteps;
    /**
     * Index of the current map into GameData.doors, GameData.mapSpots and animations.
     */
    public int currentMap;
    /**
     * With the three bounds below, this is the area that spawnSprite clamps effect sprites into,
     * each side pulled in by 10.
     */
    public int minSpriteX;
    public byte tabIndex;
    public int maxSpriteX;
    public int mapHeight;
    public int minSpriteY;
    public int maxSpriteY;
    public int levelBackground;
    public int levelTileset;
    public int levelTimeLimit;
    public byte loadStep;
    public byte focusCol;
    /**
     * A value of 0 or less means no transition. changeState in mode 0 sets 1, applyPendingState
     * commits at 2 and then sets 3. Keys and further changeState calls are ignored while it is
     * above 0.
     */
    public int transitionPhase;
    public int transitionTimer;
    /**
     * Private I/O handles. The constructor sets inputStream to null, does not assign recordStore,
     * and leaves it at Java's default of null.
     */
    /**
     * Open only while a binary loader reads a file; it is set back to null right after close so no
     * stream stays referenced between loads.
     */
    /**
     * Set only while a loader is reading and reset to null after close or on any load failure.
     */
    private InputStream resourceStream;
    /**
     * Index into enemies of the last hit partner: the enemy that struck the player, or the chosen
     * target among the enemies the player hit.
     */
    public int activeIndex;
    public int recordId;
    private RecordStore recordStore;
    /**
     * hasInput, battleEnding, bannerFinished and bannerTimer together drive the countdown in
     * updateBattleBanner.
     */
    public boolean hasInput;
    public boolean battleEnding;
    public boolean bannerFinished;
    public byte bannerTimer;
    /**
     * Both start null, so hero and actors must be assigned before anything dereferences them.
     */
    public Actor player;
    public Actor[] enemies;
    /**
     * Plain byte defaults: levelInfoStride 10, frameWidth 7, stepSize 5, animDelay 4, animFrames 2.
     */
    public byte levelInfoStride;
    public byte frameWidth;
    public byte stepSize;
    public byte animDelay;
    public byte animFrames;
    /**
     * Refreshed from canActNow at the start of every checkTriggers call.
     */
    public boolean canInteract;
    /**
     * FACING_RIGHT is 1 and FACING_LEFT is 0; facing starts at 0, equal to FACING_LEFT.
     */
    public final byte FACING_RIGHT;
    public final byte FACING_LEFT;
    public byte heroIndex;
    /**
     * Each is given a new three-element zero array, so the two never share storage.
     */
    /**
     * Per-hero level index: the shown level is this value plus one, and upgrade caps it at 98.
     */
    public int[] heroLevels;
    /**
     * Indexed by heroIndex; updateDying adds kill rewards here while the matching heroLevels entry is
     * below 98.
     */
    /**
     * Experience gathered per hero; tryUpgrade spends it against expToNextLevel.
     */
    public int[] heroExperience;
    /**
     * Experience needed for the next level, from statFormula record 5.
     */
    public int expToNextLevel;
    public int gold;
    public int baseAttack;
    public int baseDefense;
    public int loadCounter;
    /**
     * While nonzero, updateEnemies2 and updateUiSprites skip every hp subtraction from the player.
     */
    public byte actionTimer;
    public byte[] stateFlags;
    /**
     * streak starts at -1 while idleTimer, hitTimer, eventCount and eventTimer start at 0,
     * and eventData and eventParams stay null.
     */
    public byte idleTimer;
    public int hitTimer;
    public byte[] eventData;
    public byte eventCount;
    public short[] eventParams;
    public byte streak;
    public short eventTimer;
    public byte dialogType;
    public byte dialogLine;
    /**
     * readBytes, readInts and readShorts set this from the file's trailing byte, or to -1 on
     * failure. readByteTable and readShortTable leave it unchanged, so a stride must be copied
     * immediately after the read that set it.
     */
    /**
     * Copied as a record width right after a data file is read: into scriptStride in loadStageData and
     * into recordLength in loadStage.
     */
    byte recordSize;
    /**
     * Private. mainMenuItems has six entries, the last being -1, the same value as NONE; actorActions
     * and actorNextActions both have five entries, so one index can read both in step.
     */
    private byte[] mainMenuItems;
    public byte mainMenuCursor;
    private byte[] actorActions;
    private byte[] actorNextActions;
    /**
     * Consumed by the key-4 branch of updateActorAction: a positive value triggers one special
     * animation and is then cleared to 0.
     */
    /**
     * Latched to 1 by checkRegionEnter and never cleared in this class.
     */
    private byte keyState;
    public byte menuPage;
    private byte cachedSlot;
    /**
     * systemMenuSize is not set to a literal; it is taken from systemMenuItems.length, so it follows the
     * list when entries are added or removed. Example: five entries give systemMenuSize 5, one more
     * than systemMenuRows's 4.
     */
    private byte[] systemMenuItems;
    public byte systemMenuCursor;
    public byte systemMenuConfirming;
    public byte systemMenuScroll;
    public byte systemMenuSize;
    public byte systemMenuRows;
    public String[] endText;
    public String tollText;
    /**
     * stageTotal is 2 and MAX_LINES is 5; rowCursor also starts at 5, equal to MAX_LINES, and
     * renderMode is 21.
     */
    public final byte stageTotal;
    /**
     * The help page and the page count.
     */
    public byte menuIndex;
    public byte rowCursor;
    /**
     * In handleCharacterMenuKey this acts as the focused column, 0 to 3, which keys 2 and 3 cycle with
     * wrap-around.
     */
    public byte menuTab;
    public byte selectedItem;
    public String[] helpText;
    /**
     * First visible row of the list driven by moveCursor; hintIndex is the number of rows shown at
     * once.
     */
    public byte pauseFlag;
    public byte renderMode;
    public byte hintIndex;
    public byte attackMode;
    public byte actionType;
    public int elapsedTime;
    public final byte MAX_LINES;
    /**
     * textLines starts null with shopMode 0; the selected fields all start at -1, outside valid
     * array indexes, while escapeChance starts at 0.
     */
    public byte hudMode;
    public byte shopPage;
    public String[] textLines;
    /**
     * When above zero, handleCharacterMenuKey treats every key as an answer to a confirmation prompt before
     * anything else.
     */
    public byte shopMode;
    /**
     * Row of GameData.eventRows that the event screen is showing; also picks the follow-up in
     * selectState.
     */
    public int eventRow;
    /**
     * Page within the current event; eventPageCount is its page count, taken from the length of that
     * event's eventPages entry.
     */
    public byte eventPage;
    public byte menuRow;
    public byte menuCursor;
    public byte eventPageCount;
    public byte escapeChance;
    /**
     * spriteB, battleAction, leftLink, rightLink and nextEventRow start at -1; eventsFinished
     * and completed start false, and tutorialStep at 0.
     */
    public byte spriteB;
    public byte battleAction;
    public short leftLink;
    public short rightLink;
    /**
     * Index of the next event row to run; -1 once the rows run out or stop matching the current
     * chain and stage.
     */
    public int nextEventRow;
    /**
     * Set to true when advanceEvent finds no further matching row, and from then on blocks
     * tryTriggerEvent and advanceIfActive.
     */
    public boolean eventsFinished;
    public byte tutorialStep;
    public boolean completed;
    /**
     * Each status array gets seven zero entries, while level and mode start at 0, so the
     * counts, not the array lengths, say how many entries are in use.
     */
    /**
     * One entry per tutorial hint, set to 1 once that hint is dismissed; markCompleted checks
     * entries from index 1 upward.
     */
    public byte[] hintsDismissed;
    public byte[] eventFlags;
    public byte level;
    public byte mode;
    public byte mood;
    public byte aliveCount;
    /**
     * minimapX, minimapY, minimapMinX, minimapMinY and viewIndex start at 0;
     * scrollStep is 8 and charCount 3.
     */
    /**
     * Horizontal view offset, clamped to the range minimapMinX to 30; minimapY is the vertical offset,
     * clamped to minimapMinY to 0.
     */
    public int minimapX;
    public int minimapY;
    public int scrollStep;
    public int minimapMinX;
    public int minimapMinY;
    public int viewIndex;
    /**
     * Copied into heroIndex when the intro ends; choice 2 is passed to player.init as 3.
     */
    public byte characterChoice;
    public byte charCount;
    public Actor introActor;
    /**
     * PANEL_WIDTH is a short of 130 and PANEL_ROWS a byte of 5, both fixed per instance.
     */
    public final short PANEL_WIDTH;
    public final byte PANEL_ROWS;
    /**
     * Three three-entry icon arrays, each starting with 0; charLocked starts null and dataStride is 8.
     */
    public byte[] heroSequences;
    public byte[] armorIcons;
    public byte[] accessoryIcons;
    public byte introPhase;
    public byte[] charLocked;
    public byte dataStride;
    /**
     * statValues and currentStats start null and nextLevel starts at -1; levelCount is fixed at
     * 6.
     */
    public int[] statValues;
    public int[] currentStats;
    public byte armLevel;
    public byte nextLevel;
    public final byte levelCount;
    /**
     * armLevels gets three zero entries; the skill arrays start null with storyStage 0, next to
     * MAX_SKILLS 7.
     */
    public byte[] armLevels;
    public byte[] armOffsets;
    public byte[] unmetRequirements;
    public byte storyStage;
    public final byte MAX_SKILLS;
    /**
     * Seven-int task record copied from task.data: [0] is the first row in t_c.data, [1] the
     * number of goal rows, and [4] and [5] the music choices.
     */
    public int[] taskRecord;
    public final byte rowsLimit;
    /**
     * taskGoals starts null, even though rowsLimit (3) and colsLimit (9) are fixed.
     */
    /**
     * One row per task goal: {goal type, target, required count}.
     */
    public byte[][] taskGoals;
    public final byte colsLimit;
    /**
     * goalProgress and goalTargets start null; battleMode and chainIndex start at -1, savedTimer at 176,
     * and npcCount at 0.
     */
    /**
     * Progress per goal type 0..8; -1 marks a type this task does not use, and the counting
     * methods skip such types.
     */
    public int[] goalProgress;
    /**
     * Target value for each goal type; if a task lists a type twice, the last row wins.
     */
    public byte[] goalTargets;
    public byte battleMode;
    /**
     * Countdown after a task completes; -1 means no countdown is running, and while it is zero or
     * above, checkTrigger takes the transition branch.
     */
    /**
     * updateEnemies2 resolves hits only while this is negative, and canActNow requires it to be
     * zero or below.
     */
    public short returnCountdown;
    public short savedTimer;
    /**
     * Absolute task index; -1 means no task has been chosen, and handleAdvance then starts at
     * chapterFirstTask.
     */
    public int chainIndex;
    public int npcCount;
    public byte lastSlotA;
    /**
     * All six portal fields start at -1.
     */
    public byte lastPosition;
    public byte portalTarget;
    public byte lastSlotC;
    public int firstAction;
    public int firstTarget;
    public byte musicId;
    /**
     * taskRows is 7 and taskRowsShown 2; taskMarks is a new seven-entry array that Java fills with
     * zeros.
     */
    public byte taskCursor;
    /**
     * firstQuest is the task list's scroll offset and onGoalMap goal type 0's flag; taskRows (rows)
     * and taskRowsShown (rows shown) bound firstQuest as renderMode and hintIndex bound pauseFlag.
     */
    public byte goalMap;
    public byte onGoalMap;
    public byte firstQuest;
    public byte taskRows;
    public byte taskRowsShown;
    public byte[] taskMarks;
    /**
     * taskTitles starts null; helpIndex and helpPage2 start at -1 and helpLines at 0.
     */
    public String[] taskTitles;
    public byte helpIndex;
    public byte helpPage2;
    public byte helpLines;
    /**
     * musicTable is the last field the constructor fills, by the read at its end; currentMusic
     * starts at -1 and volumeLevel at 4.
     */
    public byte[] musicTable;
    public byte currentMusic;
    /**
     * The constructor does not assign musicPlayer or volumeControl, so both stay null until code
     * outside this constructor sets them.
     */
    public Player musicPlayer;
    public boolean musicEnabled;
    /**
     * Kept in the range 0 to 9 by handleVolumeKey and multiplied by 10 for VolumeControl, so the
     * player level runs from 0 to 90.
     */
    public int volumeLevel;
    private VolumeControl volumeControl;
    /**
     * finished starts false; repaintStates has seven entries and terrainMusic ten, and
     * pendingMusic starts at -1.
     */
    public boolean finished;
    /**
     * Entering any state in this list sets finished.
     */
    public byte[] repaintStates;
    private byte[] terrainMusic;
    /**
     * Track saved by stopMusic; updateMusic falls back to it when the table entry is 99 and
     * nothing is playing.
     */
    private byte pendingMusic;
    /**
     * Private SND codes run 0 to 10 without gaps, and animDefaults has eleven entries, one
     * position for each of these codes.
     */
    private final byte rollLimit;
    private final byte SND_SELECT;
    private final byte SND_CANCEL;
    private final byte SND_ERROR;
    private final byte SND_STEP;
    private final byte SND_ATTACK;
    private final byte SND_HIT;
    private final byte SND_MAGIC;
    private final byte SND_ITEM;
    private final byte SND_LEVEL_UP;
    private final byte SND_GAME_OVER;
    private byte[] animDefaults;
    /**
     * equipment and attrTable both have seven entries, so one index can read both in step;
     * parryStride is 2 and parryData starts null.
     */
    public byte[] equipment;
    public byte[] attrTable;
    public byte parryStride;
    public byte[] parryData;
    /**
     * animFlags is a 29-entry byte array; entries after index 9 are all 0.
     */
    public byte[] animFlags;
    /**
     * A raw Vector created empty in the constructor, so it is never null after construction;
     * effectCount starts at 0 and recordLength at 9.
     */
    /**
     * Draw list rebuilt each time by rebuildRenderQueue; copyFrom and insertSprite keep it ordered
     * by ascending originY.
     */
    public Vector effects2;
    private int effectCount;
    public byte recordLength;
    public byte[] stageRecord;
    public byte chapterFirstTask;
    public byte chainPos;
    public byte chapterTaskCount;
    public byte chainPos2;
    /**
     * experience, startY2 and startDir start at 0; cutsceneActor and cutsceneTarget
     * start at -1.
     */
    public short experience;
    public short startY2;
    public short startDir;
    public byte cutsceneActor;
    public byte cutsceneTarget;
    /**
     * Apart from arrays, the Vector and the Random, these two AnimationState instances are the
     * only objects the constructor creates; both are non-null from the start.
     */
    /**
     * Recreated by resetAttacks; playerAttack.active decides damage doubling, whether the player
     * keeps its hurt box, and whether pooled kinds 8 and 65 can hurt.
     */
    public Animation playerAttack;
    public Animation enemyAttack;
    public byte armorIndex;
    public byte alignment;
    /**
     * stunCountdown, invulnCountdown and comboTimer start at -1; comboTimeline, comboHits and maxCombo
     * start at 0.
     */
    /**
     * Stun timer: -1 means idle, tryStun starts it only when idle, and decayStun counts it down to
     * -1.
     */
    public byte stunCountdown;
    /**
     * Invulnerability timer, set by setInvuln and counted down to -1 by decayInvuln.
     */
    public byte invulnCountdown;
    public byte comboTimer;
    public int comboTimeline;
    /**
     * comboHits grows per landed hit, maxCombo keeps its peak, and comboWindow and comboDecay are
     * the countdowns that updateComboWindow uses to reset comboHits.
     */
    public short comboHits;
    public short maxCombo;
    /**
     * comboWindow starts at -1 and comboDecay at 0; skillCount is 60 and itemCount 4.
     */
    public byte comboWindow;
    public final byte skillCount;
    public byte comboDecay;
    public final byte itemCount;
    /**
     * damageNumberLife starts at 2 and shakeDuration at 12.
     */
    public byte damageNumberLife;
    public byte shakeDuration;
    /**
     * FLAG_COUNT is 75, but flags is created with the literal 75, not FLAG_COUNT, so the two must
     * be changed together to stay equal.
     */
    public final byte FLAG_COUNT;
    public final byte FLAG_GROUPS;
    /**
     * 15 records of 5 ints: remaining life (-1 marks a free record), value, world x, world y and
     * colour; every loop stops at 75, so the array needs at least that length.
     */
    public int[] damageNumbers;
    /**
     * All map-object arrays start null; the constructor creates none of them.
     */
    public Layer[] actorPool;
    /**
     * Parallel to actorPool, one entry per layer, filled with -1 by startLevel.
     */
    /**
     * Parallel to actorPool; only entries whose flag is 2 are added to the draw list.
     */
    /**
     * Parallel to actorPool: -1 for a finished sprite, otherwise GameData.shotTypes of its kind.
     */
    public byte[] spriteTypes;
    /**
     * Built by updateRects from map spots of type 1; null when the map has none.
     */
    public Layer[] defenders;
    public Layer[] effects;
    /**
     * Built by updateRects from map spots of type 3; null when the map has none, which tickSprites
     * tolerates.
     */
    public Layer[] bonusTemplates;
    public Layer[] labels;
    /**
     * enemyCount is 34 and LAYER_OBJECTS 35; LAYER_TOP and LAYER_MAX share the value 40.
     * focusActor and directionalKey start at -1 and animations starts null.
     */
    public final byte enemyCount;
    public final byte LAYER_OBJECTS;
    public final byte LAYER_TOP;
    public final byte LAYER_MAX;
    public byte focusActor;
    /**
     * Set by applyControl and counted down once per updateGame until it reaches -1.
     */
    public byte directionalKey;
    /**
     * Indexed [map][item][field]: field 0 is passed as the second spawn argument and a negative
     * value skips the item, fields 1 and 2 are the position, field 4 goes to shotSpeed and field 5
     * is the last spawn argument.
     */
    /**
     * One list per stage of the type-2 object records, each trimmed to 10 shorts; buildSkillTable
     * fills it.
     */
    public short[][][] animations;
    /**
     * Six parallel enemy arrays of fourteen zero entries each, so one index addresses the same
     * slot in all of them; drainDamage is a single int, not an array.
     */
    /**
     * Base damage the player takes, per enemy kind; index 7 is used for hits from pooled sprites.
     */
    public int[] damageToPlayer;
    /**
     * Damage dealt to an enemy, per enemy kind; comboDamageToEnemy replaces it when player.canCombo is
     * above zero.
     */
    public int[] damageToEnemy;
    public int[] comboDamageToEnemy;
    public int[] speedArr;
    public int[] expRewards;
    public int[] dropValues;
    /**
     * Hp the player loses on every updateEnemies2 call while its keyBuffer contains 4.
     */
    public int drainDamage;
    /**
     * attributes has 21 zero entries, a different size from stepLimit's 9; attackStep starts at 9
     * and maxEnergy is 100.
     */
    public int[] attributes;
    /**
     * Consumed one per player hit in applyAttackHit; once it is zero, each further hit resets
     * comboProgress.
     */
    public byte attackCount;
    public byte attackStep;
    public final byte stepLimit;
    public int comboProgress;
    public final byte maxEnergy;
    /**
     * actionIndexA, actionIndexB, continues and hitRangeSpan start at 0; roundCount is 8 and
     * itemTable starts null.
     */
    /**
     * Passed to addComboTime: A when the player hits an enemy, B when an enemy hits the player.
     */
    public byte actionIndexA;
    public byte actionIndexB;
    public byte continues;
    public byte hitRangeSpan;
    public final byte roundCount;
    /**
     * One row of 8 shorts per spot: type, x, y, record values 6 and 7 (7 is the action id), index
     * in the stage list, then record values 8 and 9.
     */
    public short[][] itemTable;
    /**
     * ally starts at 0, while selectedSpot and the private queuedState start at -1, so the two
     * differ from mapId at the start.
     */
    public byte ally;
    /**
     * Index of the selected spot in itemTable, or -1 when none.
     */
    public byte selectedSpot;
    /**
     * When 0 or more, enterState uses it as the return screen once in place of pendingState and
     * then clears it back to -1.
     */
    private byte queuedState;
    public byte damage;
    /**
     * records starts null; damage is 5, weaponLevel -1, kungfuLevels three zeros, and bonusLimit 9.
     */
    public int[] records;
    public byte kungfuLevel;
    public byte weaponLevel;
    public byte[] kungfuLevels;
    public final byte bonusLimit;
    /**
     * armor starts at 0 and stageIndex at 6; heroFlags, availableUpgrades and expTable start null
     * before resetSaveData runs at the end of the constructor.
     */
    public byte armor;
    public byte[] heroFlags;
    public byte[] availableUpgrades;
    public byte stageIndex;
    public int[] expTable;
    /**
     * Load bookkeeping starts at 0 except girlRecordSize, which is 7; girlTable starts null.
     */
    public byte foodMenuSize;
    public byte foodId;
    public byte foodCursor;
    public byte foodCount;
    public byte girlRecordSize;
    public int[] girlTable;
    /**
     * flopUsed is a new four-entry zero array; flopData starts null even though
     * shopSize is fixed at 5, and retryCount is 13.
     */
    public byte girlLevel;
    public byte girlSelect;
    public byte girlTotal;
    /**
     * Bought-bonus state, indices 0 to 3; applyBuffs and the charge refill read them.
     */
    public byte[] flopUsed;
    public byte retryCount;
    public byte[] flopData;
    public final byte shopSize;
    /**
     * damageTable and statsAfter start null and noticeCode at -1; noticeDuration is 64.
     */
    public int[] damageTable;
    public int[] statsAfter;
    /**
     * Code now on show from the action queue, or -1 when none; noticeTimer counts up to
     * noticeDuration.
     */
    public byte noticeCode;
    public byte noticeTimer;
    public byte noticeDuration;
    /**
     * noticeQueue has nine entries, all -1, the same value as NONE; tradeStep also starts at -1.
     */
    /**
     * FIFO of pending action codes, where -1 marks a free slot. clearNotices must run before first
     * use so that free slots read as -1.
     */
    public byte[] noticeQueue;
    /**
     * While 0 or more, a submenu is open and handleCharacterMenuKey and handleTaskListKey pass every key to
     * handleMenuKey.
     */
    /**
     * Step of the trade menu in handleMenuKey. 0 picks the direction, 1 picks a quantity, 2 waits
     * to close, 3 offers a stage load or closing, and -1 means the menu is closed.
     */
    public byte tradeStep;
    /**
     * In the trade menu, 0 selects the branch that turns held units into gold and 1 the branch
     * that turns gold into units.
     */
    public byte tradeDirection;
    /**
     * Quantity chosen in the trade menu; it wraps within 1..menuMax.
     */
    public int tradeQuantity;
    /**
     * menuMax is 10 and channels is created with the literal 10, so changing one does not resize
     * or update the other; the cells array is private and its entries start null.
     */
    public int menuMax;
    /**
     * Fixed pool of path cursors; every slot is filled by createChannels, and the other channel
     * methods index it without null checks.
     */
    private PathCursor[] channels;
    /**
     * background starts null and bossFlashTimer at -1; FOCUS_RANGE is 40.
     */
    public Layer background;
    /**
     * Countdown started at 40 by startBossKilledFlash and decremented by updateBossKilledFlash.
     */
    public byte bossFlashTimer;
    public final byte FOCUS_RANGE;
    /**
     * Jump sequence phase driven by updateBossPan: 0 pans out, 1 plays the enemy animation, 2 pans
     * back. phaseTimer counts ticks within a phase and bossPanStep is the pan per tick.
     */
    public byte bossPanPhase;
    public byte phaseTimer;
    public short bossPanStep;
    /**
     * MAX_DROPS is 10, scriptStride starts at 3, and bossPanShown and script start null.
     */
    public final byte MAX_DROPS;
    /**
     * One flag per map, indexed by currentMap, so startBossPan can start the sequence only once per
     * map until allocFlags clears them.
     */
    public byte[] bossPanShown;
    /**
     * Cutscene records of scriptStride ints each, laid out as step number, opcode, argument. scriptRecord
     * indexes the next record, and branchTarget holds that record's step number, or -1 when none
     * remain.
     */
    public int[] script;
    public byte scriptStride;
    public String[] dialogText;
    public int bestCombo;
    public short[] dialogLines;
    public short[] outroFrames;
    public byte markerState;
    public byte loopFlag;
    /**
     * scriptStep, scriptRecord, scriptEndStep and branchTarget all start at 0, and scriptActive starts false.
     */
    public int scriptStep;
    public int scriptRecord;
    public int scriptEndStep;
    public byte helpPage;
    public int branchTarget;
    public int scriptTimer;
    public boolean scriptActive;
    /**
     * The element arrays start null; optionIndex is 2 and clock 12.
     */
    public byte tipIndex;
    /**
     * Indexed by contract - 46, so contracts 46 and 48 use entries 0 and 2; spawnSprite stops
     * spawning those labels once an entry reaches 5.
     */
    public int[] cardCounts;
    public int[] slotRequired;
    public int[] taskStates;
    public byte optionIndex;
    public byte clock;
    /**
     * mapVariant is 75, and messageSlots and messageTexts are both created with the literal 75, so all
     * three must change together; messageTexts entries start null.
     */
    public final byte mapVariant;
    public final byte RECORD_GROUPS;
    /**
     * 75 ints forming fifteen message slots. A slot is free while its timer is negative, and
     * messageTexts is indexed by the same base index.
     */
    public int[] messageSlots;
    public String[] messageTexts;
    public byte alertLevel;
    /**
     * loadingText starts null with flashTimer and choiceIndex at 0.
     */
    public String loadingText;
    public byte flashTimer;
    public byte choiceIndex;
    /**
     * A fourteen-row byte table; rows have different lengths, and the row at index 12 is an empty
     * array, not null, so reading its length gives 0.
     */
    /**
     * Per-stage routes: entries with magnitude below 100 are resource ids, and the rest are
     * commands handled in advanceStage.
     */
    public byte[][] routeTable;
    /**
     * TAB constants run 0 to 9 without gaps.
     */
    public final byte startPhase;
    public final byte TAB_ITEMS;
    public final byte TAB_EQUIP;
    public final byte TAB_SKILLS;
    public final byte TAB_QUESTS;
    public final byte TAB_MAP;
    public final byte TAB_SAVE;
    public final byte TAB_LOAD;
    public final byte TAB_OPTIONS;
    public final byte TAB_EXIT;
    /**
     * Private. priorityTable has nine entries, matching aiInputStride's value of 9; aiInputs, aiInputTable and
     * aiActions start null, and aiActionStride is 3.
     */
    /**
     * Rows are aiInputStride wide and indexed by sequenceId*aiInputStride+state. Each value is an
     * aiInputTable index, or negative when that state has no sequence.
     */
    private byte[] aiInputs;
    private byte aiInputStride;
    public byte[][] aiInputTable;
    /**
     * Indexed by state. A state can only replace one whose priority is strictly lower.
     */
    private byte[] priorityTable;
    /**
     * At 0, the random guards and the special enemy actions in updateEnemies2 are all disabled.
     */
    public byte aiLevel;
    public int aiTimer;
    int randomRoll;
    private byte[] aiActions;
    private byte aiActionStride;
    public final byte TAB_HEIGHT;
    /**
     * lowEnergyRules has three rows of three entries, and cartExtraStride starts at 2, the largest valid
     * row index; sprites, cartData and cartExtraData start null.
     */
    public byte vibration;
    public byte[][] lowEnergyRules;
    public Vector sprites;
    public short[] cartData;
    public byte cartCounter;
    /**
     * Holds cartExtraStride entries per stage: the first item index, then the frame count. The next
     * stage's first entry is this stage's end index.
     */
    public short[] cartExtraData;
    public byte cartExtraStride;
    /**
     * The bonus fields start at 0 and cartFile at null; stageGroup and endingStep start at 0.
     */
    public int dialogTimer;
    public int bestScore;
    public int lastScore;
    public byte animState;
    public int stageFrames;
    public String cartFile;
    public byte stageGroup;
    public byte endingStep;
    /**
     * Read by the screen: the fade mode (false draws only the player while comboTimer runs), the
     * distant background's y offset that the screen loads from earth.data, and the quest giver's
     * character code that the task list and reward screens show.
     */
    public boolean fadeShowsMap;
    public int backgroundOffsetY;
    public byte questNpc;

    /**
     * screenW and screenH should be the drawable's size, since the centre values are derived from
     * them once here. The body assigns defaults first, then geometry and the generator, then calls
     * the loading steps, so those steps see every default already in place.
     */
    public GameState(Drawable drawable, int screenW, int screenH) {
        cycleCount = -1;
        kind = 0;
        mapWidth = 1;
        T_EVENT = 2;
        T_TALK = 3;
        T_MERCHANT = 4;
        T_EQUIP = 5;
        T_INN = 6;
        T_COMBAT = 7;
        T_MENU = 8;
        T_WORLDMAP = 9;
        T_BOOK = 10;
        T_OVERLAY = 11;
        T_NPC = 12;
        T_ITEM = 13;
        T_TILESET = 14;
        T_EFFECT = 15;
        T_CHEST = 16;
        // Many assignments below repeat Java's own defaults, such as null, 0 and false, so each
        // field's starting value is visible here in one place.
        pressedKey = 0;
        keyHeld = false;
        keyPending = true;
        // state is set to 0 here and again near the end of the constructor; nothing in between
        // changes it, so it finishes at 0.
        state = 0;
        defaultKey = -1;
        pendingState = -1;
        overlayState = -1;
        scrollOffset = -1;
        selectedColumn = -1;
        mapFlags = null;
        deltaY = 10;
        attackRanges = null;
        attackRangeStride = 3;
        cameraX = 0;
        cameraY = 0;
        minCameraX = 0;
        minCameraY = 0;
        scrollSpan = 0;
        keyUp = 0;
        cmdLeft = 1;
        menuSpacing = 2;
        cmdRight = 3;
        healRate = 4;
        keyClear = 5;
        cmdEnter = 6;
        attackSoundId = 7;
        hitRate = 8;
        keyMenu = 9;
        iconWidth = 12;
        iconHeight = 13;
        IMG_BUTTON = 14;
        IMG_PANEL = 15;
        IMG_SHADOW = 16;
        IMG_HP = 17;
        IMG_MP = 18;
        IMG_EXP = 20;
        IMG_GOLD = 21;
        IMG_ITEM = 22;
        IMG_WEAPON = 23;
        IMG_ARMOR = 25;
        IMG_SKILL = 26;
        IMG_MAP = 27;
        IMG_TILE = 28;
        IMG_NPC = 29;
        IMG_HERO = 30;
        IMG_ENEMY = 31;
        IMG_BOSS = 32;
        IMG_EFFECT = 33;
        IMG_HIT = 34;
        IMG_MAGIC = 35;
        IMG_FIRE = 36;
        IMG_ICE = 37;
        IMG_THUNDER = 39;
        IMG_HEAL = 42;
        IMG_STAR = 43;
        IMG_CHEST = 44;
        IMG_DOOR = 45;
        IMG_PORTAL = 46;
        IMG_SAVE = 47;
        IMG_SHOP = 48;
        IMG_INN = 49;
        loadSteps = null;
        currentMap = 0;
        minSpriteX = 0;
        tabIndex = 0;
        maxSpriteX = 0;
        mapHeight = 0;
        minSpriteY = 0;
        maxSpriteY = 0;
        levelBackground = 0;
        levelTileset = 0;
        levelTimeLimit = 0;
        loadStep = 0;
        focusCol = 0;
        transitionPhase = 0;
        transitionTimer = 0;
        resourceStream = null;
        activeIndex = 0;
        recordId = -1;
        hasInput = false;
        battleEnding = false;
        bannerFinished = false;
        player = null;
        enemies = null;
        levelInfoStride = 10;
        frameWidth = 7;
        stepSize = 5;
        animDelay = 4;
        animFrames = 2;
        canInteract = true;
        FACING_RIGHT = 1;
        FACING_LEFT = 0;
        heroIndex = 0;
        heroLevels = new int[]{0, 0, 0};
        heroExperience = new int[]{0, 0, 0};
        expToNextLevel = 0;
        gold = 0;
        baseAttack = 0;
        baseDefense = 0;
        loadCounter = 0;
        actionTimer = 0;
        stateFlags = null;
        idleTimer = 0;
        hitTimer = 0;
        eventData = null;
        eventCount = 0;
        eventParams = null;
        streak = -1;
        eventTimer = 0;
        dialogType = 0;
        dialogLine = 0;
        recordSize = 0;
        mainMenuItems = new byte[]{5, 8, 6, 7, 9, -1};
        mainMenuCursor = 0;
        actorActions = new byte[]{0, 0, 24, 25, 26};
        actorNextActions = new byte[]{10, 10, 11, 12, 13};
        keyState = 0;
        menuPage = 0;
        cachedSlot = 0;
        systemMenuItems = new byte[]{8, 6, 7, 21, 3};
        systemMenuCursor = 0;
        systemMenuConfirming = 0;
        systemMenuScroll = 0;
        // Derived from the list created just above, so this line must stay after the systemMenuItems
        // assignment or it would throw a NullPointerException.
        systemMenuSize = (byte) systemMenuItems.length;
        systemMenuRows = 4;
        endText = null;
        tollText = null;
        stageTotal = 2;
        menuIndex = 0;
        rowCursor = 5;
        menuTab = 0;
        selectedItem = 0;
        helpText = null;
        pauseFlag = 0;
        renderMode = 21;
        hintIndex = 3;
        attackMode = 0;
        actionType = 3;
        elapsedTime = 0;
        MAX_LINES = 5;
        hudMode = 0;
        shopPage = 0;
        textLines = null;
        shopMode = 0;
        eventRow = -1;
        eventPage = -1;
        menuRow = -1;
        menuCursor = -1;
        eventPageCount = -1;
        escapeChance = 0;
        spriteB = -1;
        battleAction = -1;
        leftLink = -1;
        rightLink = -1;
        nextEventRow = -1;
        eventsFinished = false;
        tutorialStep = 0;
        completed = false;
        hintsDismissed = new byte[]{0, 0, 0, 0, 0, 0, 0};
        eventFlags = new byte[]{0, 0, 0, 0, 0, 0, 0};
        level = 0;
        mode = 0;
        mood = 0;
        aliveCount = 0;
        minimapX = 0;
        minimapY = 0;
        scrollStep = 8;
        minimapMinX = 0;
        minimapMinY = 0;
        viewIndex = 0;
        characterChoice = 0;
        charCount = 3;
        introActor = null;
        PANEL_WIDTH = 130;
        PANEL_ROWS = 5;
        heroSequences = new byte[]{0, 37, 39};
        armorIcons = new byte[]{0, 2, 9};
        accessoryIcons = new byte[]{0, 1, 3};
        introPhase = 0;
        charLocked = null;
        dataStride = 8;
        statValues = null;
        currentStats = null;
        armLevel = 0;
        nextLevel = -1;
        levelCount = 6;
        armLevels = new byte[]{0, 0, 0};
        armOffsets = null;
        unmetRequirements = null;
        storyStage = 0;
        MAX_SKILLS = 7;
        taskRecord = null;
        rowsLimit = 3;
        taskGoals = null;
        colsLimit = 9;
        goalProgress = null;
        goalTargets = null;
        battleMode = -1;
        returnCountdown = 0;
        savedTimer = 176;
        chainIndex = -1;
        npcCount = 0;
        lastSlotA = 0;
        lastPosition = -1;
        portalTarget = -1;
        lastSlotC = -1;
        firstAction = -1;
        firstTarget = -1;
        musicId = -1;
        taskCursor = 0;
        goalMap = 0;
        onGoalMap = 0;
        firstQuest = 0;
        taskRows = 7;
        taskRowsShown = 2;
        taskMarks = new byte[7];
        taskTitles = null;
        helpIndex = -1;
        helpPage2 = -1;
        helpLines = 0;
        musicTable = null;
        currentMusic = -1;
        musicEnabled = false;
        volumeLevel = 4;
        finished = false;
        repaintStates = new byte[]{3, 8, 15, 16, 1, 32, 30};
        terrainMusic = new byte[]{4, 3, 3, 4, 3, 4, 4, 3, 3, 4};
        pendingMusic = -1;
        rollLimit = 0;
        SND_SELECT = 1;
        SND_CANCEL = 2;
        SND_ERROR = 3;
        SND_STEP = 4;
        SND_ATTACK = 5;
        SND_HIT = 6;
        SND_MAGIC = 7;
        SND_ITEM = 8;
        SND_LEVEL_UP = 9;
        SND_GAME_OVER = 10;
        animDefaults = new byte[]{0, 6, 7, 5, 9, 3, 22, 4, 8, 27, 0};
        equipment = new byte[]{5, 7, 3, 1, 2, 8, 4};
        attrTable = new byte[]{3, 4, 5, 6, 7, 8, 9};
        parryStride = 2;
        parryData = null;
        animFlags = new byte[]{0, 0, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        effects2 = new Vector<>();
        effectCount = 0;
        recordLength = 9;
        stageRecord = null;
        chainPos = 0;
        chapterTaskCount = 0;
        chainPos2 = 0;
        experience = 0;
        startY2 = 0;
        startDir = 0;
        cutsceneActor = -1;
        cutsceneTarget = -1;
        playerAttack = new Animation();
        enemyAttack = new Animation();
        armorIndex = 0;
        alignment = 0;
        stunCountdown = -1;
        invulnCountdown = -1;
        comboTimer = -1;
        comboTimeline = 0;
        comboHits = 0;
        maxCombo = 0;
        comboWindow = -1;
        skillCount = 60;
        comboDecay = 0;
        itemCount = 4;
        damageNumberLife = 2;
        shakeDuration = 12;
        FLAG_COUNT = 75;
        FLAG_GROUPS = 5;
        // Creates exactly 75 zeroed ints, the size written out rather than read from FLAG_COUNT.
        damageNumbers = new int[75];
        actorPool = null;
        spriteTypes = null;
        defenders = null;
        effects = null;
        bonusTemplates = null;
        labels = null;
        enemyCount = 34;
        LAYER_OBJECTS = 35;
        LAYER_TOP = 40;
        LAYER_MAX = 40;
        focusActor = -1;
        directionalKey = -1;
        animations = (short[][][]) null;
        damageToPlayer = new int[14];
        damageToEnemy = new int[14];
        comboDamageToEnemy = new int[14];
        speedArr = new int[14];
        expRewards = new int[14];
        dropValues = new int[14];
        drainDamage = 0;
        attributes = new int[21];
        attackCount = 0;
        attackStep = 9;
        stepLimit = 9;
        comboProgress = 0;
        maxEnergy = 100;
        actionIndexA = 0;
        actionIndexB = 0;
        continues = 0;
        hitRangeSpan = 0;
        roundCount = 8;
        itemTable = (short[][]) null;
        ally = 0;
        selectedSpot = -1;
        queuedState = -1;
        damage = 5;
        records = null;
        kungfuLevel = 0;
        weaponLevel = -1;
        kungfuLevels = new byte[]{0, 0, 0};
        bonusLimit = 9;
        armor = 0;
        heroFlags = null;
        availableUpgrades = null;
        stageIndex = 6;
        expTable = null;
        foodMenuSize = 0;
        foodId = 0;
        foodCursor = 0;
        foodCount = 0;
        girlRecordSize = 7;
        girlTable = null;
        girlLevel = 0;
        girlSelect = 0;
        girlTotal = 0;
        flopUsed = new byte[4];
        retryCount = 13;
        flopData = null;
        shopSize = 5;
        damageTable = null;
        statsAfter = null;
        noticeCode = -1;
        noticeTimer = 0;
        noticeDuration = 64;
        // Nine -1 entries, one per slot, each holding the NONE value.
        noticeQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        tradeStep = -1;
        tradeDirection = 0;
        tradeQuantity = 0;
        menuMax = 10;
        // Only the array is created; its ten PathCursor entries stay null.
        channels = new PathCursor[10];
        background = null;
        bossFlashTimer = -1;
        FOCUS_RANGE = 40;
        bossPanPhase = 0;
        phaseTimer = 0;
        bossPanStep = 0;
        MAX_DROPS = 10;
        bossPanShown = null;
        script = null;
        scriptStride = 3;
        dialogText = null;
        bestCombo = 0;
        dialogLines = null;
        outroFrames = null;
        markerState = 0;
        loopFlag = 0;
        scriptStep = 0;
        scriptRecord = 0;
        scriptEndStep = 0;
        helpPage = 0;
        branchTarget = 0;
        scriptTimer = 0;
        scriptActive = false;
        tipIndex = 0;
        cardCounts = null;
        slotRequired = null;
        taskStates = null;
        optionIndex = 2;
        clock = 12;
        mapVariant = 75;
        RECORD_GROUPS = 5;
        // Both arrays are created with 75 entries, the same number as mapVariant.
        messageSlots = new int[75];
        messageTexts = new String[75];
        alertLevel = -1;
        loadingText = null;
        flashTimer = 0;
        choiceIndex = 0;
        // Each row is its own array even where the contents are identical, so writing to one row
        // never changes another.
        routeTable = new byte[][]{{102, -101, 102, -102, 102, -103, 102, 102, 35, 102, 36},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -101, 102, -102, 102, -103, 102, 101, 102, -35, 102, 104, 102},
                {102, -102, 102, 102, 9, 102, 2, 102, 37, 102, 39, 102, 5, 102, 6, 102}, new byte[0],
                {102, -103, 1, 102, 2, 102, 3, 102, 4, 102, 7, 102, 8, 102, 9, 102, 12, 102, 13, 102, 15, 102, 16, 102,
                17, 102, 18, 102, 21, 102, 26, 102, 22, 102, 23, 102, 36, 102, 35, 102}};
        startPhase = 0;
        TAB_ITEMS = 1;
        TAB_EQUIP = 2;
        TAB_SKILLS = 3;
        TAB_QUESTS = 4;
        TAB_MAP = 5;
        TAB_SAVE = 6;
        TAB_LOAD = 7;
        TAB_OPTIONS = 8;
        TAB_EXIT = 9;
        aiInputs = null;
        aiInputStride = 9;
        aiInputTable = null;
        priorityTable = new byte[]{10, 20, 80, 99, 80, 40, 80, 80, 90};
        aiLevel = 0;
        aiTimer = 0;
        randomRoll = 0;
        aiActions = null;
        aiActionStride = 3;
        TAB_HEIGHT = 30;
        vibration = 0;
        lowEnergyRules = new byte[][]{{30, 20, 8}, {30, 50, 8}, {30, 100, 8}};
        sprites = null;
        cartData = null;
        cartCounter = 7;
        cartExtraData = null;
        cartExtraStride = 2;
        dialogTimer = 0;
        bestScore = 0;
        lastScore = 0;
        animState = 0;
        stageFrames = 0;
        cartFile = null;
        stageGroup = 0;
        endingStep = 0;
        // Sets state to 0 a second time, just before the geometry is stored.
        state = 0;
        this.display = drawable;
        this.screenWidth = screenW;
        this.screenHeight = screenH;
        // Halving by a right shift rounds down for odd sizes. For example, a width of 240 gives
        // 120, and 241 also gives 120.
        viewSpan = this.screenWidth >> 1;
        _centerY = this.screenHeight >> 1;
        // Replaces the static generator, seeded by Random's default constructor, so every
        // GameState built later discards the earlier sequence.
        RND = new Random();
        frameCount = 0;
        // allocateFrameTables receives the same count that the loop below uses, and it runs first.
        // loadNpcData is then called once for each index from 0 to length minus 1; an empty
        // labelStrings makes the loop run zero times.
        allocateFrameTables(GameData.labelStrings.length);
        for (int i = 0; i < GameData.labelStrings.length; i++) {
            loadNpcData(i);
        }
        // Both calls come after the per-index loop, and resetSaveData comes after loadUiData.
        loadUiData();
        resetSaveData();
        // music track list
        musicTable = readBytes("/data/mid/mlist.data");
    }

/*
 * Runs the game as a numeric state machine driven by the host. Key events are recorded by
 * keyPressed and keyReleased; tick handles a pending key and then advances one frame through
 * update; paint draws the current state through the Drawable. changeState either switches state at
 * once or records a pending state, which applyPendingState commits at the end of update once
 * transitionPhase equals 2. In state 1 the loader walks loadSteps one entry per frame and fills
 * GameData through the shared file readers, which pass each file's trailing stride back in
 * dataStride. startLevel builds a level from one row of GameData.levelInfo, then spawns enemies
 * and sprite layers.
 */

    /**
     * Creates each GameData frame table with count rows. The rows stay null until filled
     * elsewhere, so every id below count must be filled before it is drawn.
     */
    public void allocateFrameTables(int count) {
        GameData.hitBoxes = new short[count][];
        GameData.hurtBoxes = new short[count][];
        GameData.frameData = new short[count][];
        GameData.frameRects = new short[count][];
        GameData.frameTable = new short[count][];
        GameData.sequenceStarts = new short[count][];
    }

    /**
     * Reads every binary table in a fixed order. Each stride assignment sits directly after the
     * read that produced it, because the next read overwrites dataStride.
     */
    private void loadGameData() {
        GameData.actionRows = readBytes("/data/dat/act.data");
        GameData.ACTION_COUNT = recordSize;
        GameData.hitGroups = readShorts("/data/dat/move.data");
        // readByteTable does not touch dataStride, so no stride follows this read or the other
        // table reads.
        GameData.moveTable = readByteTable("/data/dat/moveR.data");
        GameData.effectIndexes = readShorts("/data/dat/y.data");
        GameData.effectFrames = readByteTable("/data/dat/yR.data");
        GameData.frameSequences = readByteTable("/data/dat/bang_base.data");
        GameData.stateFrames = readBytes("/data/dat/bang.data");
        GameData.bangStride = recordSize;
        GameData.enemyStats = readBytes("/data/dat/man.data");
        GameData.enemyStatsStride = recordSize;
        GameData.respData = readBytes("/data/dat/resp.data");
        GameData.respStride = recordSize;
        GameData.pathIds = readShorts("/data/dat/a_e_b.data");
        GameData.ACTION_COUNT = recordSize;
        GameData.pathOffsets = readShorts("/data/dat/a_e_m.data");
        GameData.pathData = readShorts("/data/dat/a_e.data");
        GameData.animFrames = readBytes("/data/dat/a_e_p.data");
        GameData.TILES_PER_CHAR = recordSize;
        GameData.statFormula = readShorts("/data/dat/f.data");
        GameData.BUTTON_COUNT = recordSize;
        GameData.patternTable = readShorts("/data/dat/man_1.data");
        GameData.GRID_SIZE = recordSize;
        GameData.propData = readInts("/data/dat/prop.data");
        GameData.propStride = recordSize;
        parryData = readBytes("/data/dat/parry.data");
        parryStride = recordSize;
        // comboDamageToEnemy must already be allocated, since it is only cleared here.
        fillInts(comboDamageToEnemy, 0);
        GameData.eventRows = readShorts("/data/dat/d1.data");
        GameData.LINE_COUNT = recordSize;
        cartData = readShorts("/data/dat/cart1.data");
        cartCounter = recordSize;
        cartExtraData = readShorts("/data/dat/cart2.data");
        cartExtraStride = recordSize;
        GameData.eventPages = readShortTable("/data/dat/d2.data");
        GameData.typeFlags = readBytes("/data/dat/e_icon.data");
        // One drawing layer a pooled effect kind: 0 on screen, 1 over the actors, 2 sorted with
        // them, 3 under them.
        GameData.shotTypes = readBytes("/data/dat/shot.data");
        // reverseAllTables runs only after the three AI tables.
        aiActions = readBytes("/data/dat/aia.data");
        aiActionStride = recordSize;
        aiInputs = readBytes("/data/dat/ain1.data");
        aiInputStride = recordSize;
        aiInputTable = readByteTable("/data/dat/ain2.data");
        reverseAllTables();
    }

    /**
     * Fills the GameData text tables from the .xtx resources through loadTextLines. The loader calls it
     * once, at load step 5.
     */
    private void loadTexts() {
        GameData.bannerTexts = loadTextLines("/data/other/war.xtx");
        GameData.itemNames = loadTextLines("/data/other/prop.xtx");
        GameData.characterNames = loadTextLines("/data/other/head.xtx");
        GameData.dialogTexts = loadTextLines("/data/other/dialog.xtx");
        GameData.tipTexts = loadTextLines("/data/other/tips.xtx");
        GameData.itemDescriptions = loadTextLines("/data/other/desc.xtx");
        GameData.chapterTitles = loadTextLines("/data/other/map.xtx");
        GameData.weaponNames = loadTextLines("/data/other/arm.xtx");
    }

    /**
     * Clears the previous level, then loads the level row, clamps the scroll, creates fresh layer
     * pools, spawns enemies and runs the remaining setup before music starts.
     */
    private void startLevel(int currentMap) {
        levelTimer = 0;
        clearMessages();
        resetTimers();
        background = new Layer();
        background.finished = true;
        canInteract = true;
        idleTimer = 0;
        hitTimer = 0;
        // The old id must be saved before levelId is overwritten.
        minSpriteX = this.currentMap;
        this.currentMap = currentMap;
        // In story stage 2, entering level 0 sets returnCountdown to -1.
        if (storyStage == 2 && currentMap == 0) {
            returnCountdown = -1;
        }
        if (level > 4) {
            streak = 0;
        }
        // each level has ten entries in the level table
        maxSpriteX = GameData.levelInfo[currentMap * 10];
        // Only offsets 0 to 7 of the row are read here; for levelId 3 the values come from indices
        // 30 to 37.
        mapHeight = GameData.levelInfo[currentMap * 10 + 1];
        minSpriteY = GameData.levelInfo[currentMap * 10 + 2];
        maxSpriteY = GameData.levelInfo[currentMap * 10 + 3];
        levelBackground = GameData.levelInfo[currentMap * 10 + 4];
        levelTileset = GameData.levelInfo[currentMap * 10 + 5];
        levelTimeLimit = GameData.levelInfo[currentMap * 10 + 6];
        tabIndex = (byte) GameData.levelInfo[currentMap * 10 + 7];
        // Scroll values are non-positive offsets. With screenWidth 240 and mapWidth 400,
        // minCameraX is -160, so a cameraX of -200 becomes -160 and a cameraX of 10 becomes 0.
        minCameraX = screenWidth - maxSpriteX;
        minCameraY = screenHeight - mapHeight;
        scrollSpan = viewSpan;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        // The lower clamp runs last and wins. If the map is narrower than the screen, for example
        // 200 against 240, minCameraX is 40 and cameraX ends at 40.
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        activeIndex = -1;
        // Three pools of 40 layers are created anew for each level, while projectiles and pickups
        // start as null.
        actorPool = createSprites(40);
        spriteTypes = new byte[40];
        fillBytes(spriteTypes, -1);
        defenders = null;
        effects = createSprites(40);
        bonusTemplates = null;
        labels = createSprites(40);
        // Reset before initEnemies, which sets it to 1 when the first enemy's category is 0. The
        // sprite preload below runs only if it stays 0.
        eventCount = 0;
        updateRects();
        createChannels();
        initEnemies();
        resetAttacks();
        if (eventCount == 0) {
            display.clearImage(8);
            display.clearImage(12);
            display.clearImage(1);
            display.clearImage(3);
            display.clearImage(4);
            display.clearImage(13);
            display.collectGarbage();
        }
        finished = true;
    }

    /**
     * Builds the enemy array from the level's fixed list plus one randomly chosen group. It falls
     * back to a single inactive actor, so enemies[0] always exists for the category check below.
     */
    private void initEnemies() {
        enemies = null;
        if (GameData.levelEnemies[currentMap] != null && GameData.levelEnemies[currentMap].length > 0) {
            int spawnCount = 0;
            int spawnRow = 0;
            int spawnColumn = 0;
            int fixedCount = GameData.levelEnemies[currentMap].length;
            // The group index is randomInt() modulo the number of groups. The array holds the fixed
            // entries followed by the group's entries; 3 fixed entries and a 2-entry group give 5
            // actors.
            int group = randomInt() % GameData.enemyGroups.length;
            int groupCount = GameData.enemyGroups[group].length;
            enemies = new Actor[fixedCount + groupCount];
            int spawnX = 0;
            int spawnY = 0;
            int index;
            for (index = 0; index < fixedCount; index++) {
                enemies[index] = new Actor();
                short enemyType = GameData.levelEnemies[currentMap][index][0];
                // Columns 0, 4, 1, 2 and 5 of each row become init arguments, with the array index
                // last. Stats are looked up by the actor's type after init sets it.
                enemies[index].init(enemyType, GameData.levelEnemies[currentMap][index][4], 0,
                        GameData.levelEnemies[currentMap][index][1], GameData.levelEnemies[currentMap][index][2],
                        GameData.levelEnemies[currentMap][index][5], index);
                enemies[index].damage = damageToEnemy[enemies[index].lane];
            }
            // the random group starts off screen
            for (; index < fixedCount + groupCount; index++) {
                enemies[index] = new Actor();
                short enemyType = GameData.enemyGroups[group][index - fixedCount][0];
                // Group actors get -1 and -100 where fixed actors take 0 and column 1. Their
                // indices continue past the fixed ones, so group entry 0 becomes actor 3 when
                // there are 3 fixed entries.
                enemies[index].init(enemyType, GameData.enemyGroups[group][index - fixedCount][4], -1, -100,
                        GameData.enemyGroups[group][index - fixedCount][2],
                        GameData.enemyGroups[group][index - fixedCount][5], index);
                enemies[index].damage = damageToEnemy[enemies[index].lane];
            }
        } else {
            // The placeholder is an actor of type 12 that is initialised and then marked inactive.
            enemies = new Actor[1];
            enemies[0] = new Actor();
            enemies[0].init(12, 0, 0, 150, -15000, 0, 0);
            enemies[0].active = false;
        }
        // Category 0 switches to battle mode. All five resources, and each next id whose unlock id
        // is loaded, are released; then only the first enemy's resource is loaded. This indexes by
        // sequenceId minus 6, so sequenceId must be 6 to 10; sequenceId 8 selects resource 8.
        if (enemies[0].gravity == 0) {
            eventCount = 1;
            finished = true;
            byte[] resourceIds = {1, 3, 8, 10, 12};
            byte[] unlockIds = {37, 38, 39, 40, 41};
            for (int i = 0; i < resourceIds.length; i++) {
                display.unloadImage(resourceIds[i]);
                if (!display.isImageNull(unlockIds[i])) {
                    display.unloadImage(resourceIds[i] + 1);
                }
            }
            display.loadImageGroup(resourceIds[enemies[0].sequenceId - 6]);
            if (!display.isImageNull(resourceIds[enemies[0].sequenceId - 6] + 1)) {
                display.loadImageGroup(resourceIds[enemies[0].sequenceId - 6] + 1);
            }
            // In battle mode the player gets control mode 1 and action 0, and is reset before the
            // banner starts.
            player.moveMode = 1;
            player.requestedState = 0;
        }
        // Both branches end here, so every level begins with the battle banner.
        beginBattleIntro();
    }

    /**
     * Arms the banner countdown and restarts battleTimer, which update then advances every frame.
     */
    private void beginBattleIntro() {
        hasInput = true;
        bannerFinished = false;
        bannerTimer = 0;
        battleTimer = 0;
    }

    /**
     * Marks the banner as closing. It does not touch battleTimer.
     */
    private void beginBattleOutro() {
        hasInput = false;
        battleEnding = true;
        bannerFinished = false;
        bannerTimer = 0;
    }

    /**
     * Each call raises bannerTimer until it exceeds 5. Starting from 0, six calls raise it to 6
     * and the seventh acts. Once bannerFinished is set, calls return at once until
     * beginBattleIntro or beginBattleOutro clears it.
     */
    private void updateBattleBanner() {
        if (bannerFinished) {
            return;
        }
        if (bannerTimer > 5) {
            // When both flags are set, only battleEnding is cleared and the count restarts, so the
            // banner runs a second cycle before startBattle.
            if (battleEnding && hasInput) {
                battleEnding = false;
                bannerTimer = 0;
            } else {
                // Level 0 always adds hint 17. In chapters 1 and 2 it also adds hint 5 when
                // storyStage is 0 or lower, or hint 6 when storyStage is 2.
                if (currentMap == 0) {
                    queueNotice(17);
                    if (level > 0 && level < 3) {
                        if (storyStage <= 0) {
                            queueNotice(5);
                        }
                        if (storyStage == 2) {
                            queueNotice(6);
                        }
                    }
                }
                hasInput = false;
                battleEnding = false;
                bannerFinished = true;
                bannerTimer = 0;
            }
        } else {
            bannerTimer++;
        }
    }

    /**
     * Handles the key first, so a press acts on the state as it stood before this frame's update.
     */
    public void tick() {
        if (keyHeld) {
            handleKey();
        }
        update();
    }

    /**
     * Advances the timers and runs the current state's frame logic. It then always calls
     * tickNotice (the notice bar, on every screen), applyPendingState and updateMusic, so a state
     * committed this frame runs its own logic from the next frame on.
     */
    public void update() {
        battleTimer++;
        frameCount++;
        frameCounter++;
        switch (state) {
            case 0:
                if (frameCount > 80) {
                    changeState(1, 2);
                }
                break;
            case 1:
                // loadCounter is raised first, so entry loadCounter-1 is loaded. With 6 entries, frames
                // 1 to 6 load, frame 4 also reads the game data, frame 5 the texts, and frame 6
                // creates the player; frame 7 finishes loading.
                loadCounter++;
                if (loadCounter - 1 < loadSteps.length) {
                    loadResource(loadSteps[loadCounter - 1]);
                    if (loadCounter == 4) {
                        loadGameData();
                    }
                    if (loadCounter == 5) {
                        loadTexts();
                    }
                    if (loadCounter == 6) {
                        player = new Actor();
                        player.init(0, 0, 0, 100, 100, 0, -1);
                    }
                    break;
                }
                loadingText = null;
                finishLoading();
                break;
            case 6:
                // Starts music once, only when music is enabled and no player exists yet.
                // VolumeControl levels run 0 to 100, so volume values 0 to 10 cover the range.
                if (musicEnabled && musicPlayer == null) {
                    currentMusic = musicTable[3];
                    playMusic(currentMusic);
                    startMusic();
                    volumeControl.setLevel(volumeLevel * 10);
                }
                break;
            case 8:
                // Input is read before the player moves, and actors move before projectiles,
                // effects and items. The camera follows positions updated this frame, and the
                // banner counts last.
                levelTimer++;
                updateGame();
                updateFrame();
                updateEnemies();
                updateCamera();
                updateTimer();
                tickCombo();
                checkTriggers();
                updateDeath();
                // Enough EXP opens the level-up page, unless this frame already left play (boss
                // flash, death screen).
                if (state == 8) {
                    tryUpgrade();
                }
                checkLevelUp();
                rebuildRenderQueue();
                break;
            case 12:
                updateBossKilledFlash();
                break;
            case 14:
                if (menuTab == 2) {
                    // On the items tab the price is column 1 of the selected item's propData row.
                    elapsedTime = GameData.propData[GameData.propStride * selectedItem + 1];
                }
                break;
            case 15:
                // The story ends after (lines × 20 + viewSpan) / 2 frames; 5 lines and a viewSpan
                // of 160 give 130 frames.
                if (frameCount > (endText.length * 20 + viewSpan) / 2) {
                    closeStaffRoll();
                }
                break;
            case 17:
                if (frameCount > 60) {
                    resetToStart();
                }
                break;
            case 30:
                updateBossPan();
                break;
            case 31:
                advanceScript();
                break;
            case 32:
                advanceStage();
                break;
            case 23:
                // After 5 on the detail view the chosen hero's pose (state 22) plays; when it is
                // over, that hero replaces the player as a task's stored hero does, and play goes on.
                if (introPhase == 2) {
                    introActor.requestState(0);
                    if (introActor.state == 0) {
                        heroIndex = characterChoice;
                        refreshSelection();
                        player.init(heroSequences[heroIndex], 0, 0, player.originX, player.originY, 0, -1);
                        recalcBattle();
                        loadStage(12, 0);
                    }
                }
                break;
            case 33:
                updateSpriteScene();
                break;
            default:
                break;
        }
        tickNotice();
        applyPendingState();
        updateMusic();
    }

    /**
     * Draws the current state. Every state except 18 and 19 then gets the overlay, and soft keys
     * are drawn only when noticeCode is 0 or more.
     */
    public void paint() {
        switch (state) {
            case -1:
                display.drawExitConfirm();
                break;
            case 0:
                display.drawLogoSplash();
                break;
            case 1:
                display.drawDataLoading();
                break;
            case 2:
                display.drawSoundPrompt();
                break;
            case 3:
                display.drawTitleScreen();
                break;
            case 4:
                display.drawStartMenu();
                break;
            case 5:
                display.drawRestartPrompt();
                break;
            case 6:
                display.drawVolumeMenu();
                break;
            case 7:
                display.drawHelpMenu();
                break;
            case 8:
                display.drawMainGame();
                break;
            case 9:
                display.drawCreditsScreen();
                break;
            case 10:
                display.drawBackHint();
                break;
            case 11:
                display.drawSystemMenu();
                break;
            case 12:
                display.drawBossKilledFlash();
                break;
            case 13:
                display.drawChapterStory();
                break;
            case 14:
                display.drawCharacterMenu();
                break;
            case 15:
                display.drawStaffRoll();
                break;
            case 16:
                display.drawDeathScreen();
                break;
            case 17:
                display.drawCenterImage();
                break;
            case 18:
                display.drawDialogue();
                break;
            case 19:
                display.drawTutorial();
                break;
            case 20:
                display.drawTaskReward();
                break;
            case 21:
                display.drawChapterSelect();
                break;
            case 22:
                display.drawMinimap();
                break;
            case 23:
                display.drawHeroSelect();
                break;
            case 24:
                display.drawWeaponUpgrade();
                break;
            case 25:
                display.drawQuestPage();
                break;
            case 26:
                display.drawKungfuMenu();
                break;
            case 27:
                display.drawFoodMenu();
                break;
            case 28:
                display.drawGirlMenu();
                break;
            case 29:
                display.drawLevelPage();
                break;
            case 30:
                display.refreshFrame();
                break;
            case 31:
                display.drawPrologue();
                break;
            case 32:
                display.drawLoadingStep();
                break;
            case 33:
                display.drawSpriteScene();
                break;
            case 34:
                display.drawHeroCardWon();
                break;
            case 35:
                display.drawNothing();
                break;
            case 36:
                display.drawEmptyScreen();
                break;
            case 37:
                display.drawEmptyOverlay();
                break;
            case 49:
                display.drawBlankScreen();
                break;
            default:
                break;
        }
        if (state != 18 && state != 19) {
            paintOverlay();
            if (noticeCode >= 0) {
                display.drawNoticeBar();
            }
        }
    }

    /**
     * Advances a transition started by changeState mode 0 one step a frame: phase 1 becomes 2, which
     * applyPendingState commits, and phase 3 ends it.
     */
    private void paintOverlay() {
        if (transitionPhase == 1 || transitionPhase == 3) {
            transitionPhase = (transitionPhase + 1) % 4;
        }
    }

    public void keyPressed(int pressedKey) {
        this.pressedKey = pressedKey;
        keyHeld = true;
        keyPending = true;
    }

    /**
     * Releasing any key clears both flags, but pressedKey is kept when a different key was
     * released.
     */
    public void keyReleased(int key) {
        keyHeld = false;
        keyPending = false;
        if (pressedKey == key) {
            pressedKey = -1;
        }
    }

    /**
     * keyPending is cleared before the switch, so states without a case, such as 0, 1, 12, 30 and
     * 32, use up the press with no effect. Handlers for states -1 and 49 take no key.
     */
    public void handleKey() {
        // keys are ignored while a state transition is running
        if (keyPending && transitionPhase <= 0) {
            keyPending = false;
            switch (state) {
                case -1:
                    handleExitConfirmKey();
                    break;
                case 2:
                    handleSoundPromptKey(pressedKey);
                    break;
                case 3:
                    handleTitleKey(pressedKey);
                    break;
                case 4:
                    handleMainMenuKey(pressedKey);
                    break;
                case 5:
                    handleRestartPromptKey(pressedKey);
                    break;
                case 6:
                    handleVolumeKey(pressedKey);
                    break;
                case 7:
                    handleHelpKey(pressedKey);
                    break;
                case 8:
                    handlePlayKey(pressedKey);
                    break;
                case 9:
                    handleAboutKey(pressedKey);
                    break;
                case 10:
                    handleInterruptedKey(pressedKey);
                    break;
                case 11:
                    handleSystemMenuKey(pressedKey);
                    break;
                case 13:
                    handleChapterStoryKey(pressedKey);
                    break;
                case 14:
                    handleCharacterMenuKey(pressedKey);
                    break;
                case 15:
                    handleStaffRollKey(pressedKey);
                    break;
                case 16:
                    handleDeathScreenKey(pressedKey);
                    break;
                case 18:
                    handleDialogKey(pressedKey);
                    break;
                case 19:
                    handleTutorialKey(pressedKey);
                    break;
                case 20:
                    handleTaskRewardKey(pressedKey);
                    break;
                case 21:
                    handleChapterSelectKey(pressedKey);
                    break;
                case 22:
                    handleMinimapKey(pressedKey);
                    break;
                case 23:
                    handleHeroSelectKey(pressedKey);
                    break;
                case 24:
                    handleWeaponUpgradeKey(pressedKey);
                    break;
                case 25:
                    handleTaskListKey(pressedKey);
                    break;
                case 26:
                    handleKungfuMenu(pressedKey);
                    break;
                case 27:
                    handleFoodMenu(pressedKey);
                    break;
                case 28:
                    handleGirlMenu(pressedKey);
                    break;
                case 29:
                    handleLevelUpKey(pressedKey);
                    break;
                case 31:
                    handlePrologueKey(pressedKey);
                    break;
                case 33:
                    handleSpriteSceneKey(pressedKey);
                    break;
                case 34:
                    handleHeroCardKey(pressedKey);
                    break;
                case 49:
                    handleWebsitePromptKey();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void loadResource(int id) {
        display.loadImageGroup(id);
    }

    private void unloadResource(int id) {
        display.unloadImage(id);
    }

    /**
     * Does nothing while a transition runs. Mode 0 only records the target and starts phase 1; any
     * other mode switches at once and resets frameCount.
     */
    private void changeState(int newState, int mode) {
        if (transitionPhase > 0) {
            return;
        }
        pressedKey = -1;
        // mode 0 switches through a transition, applied in applyPendingState
        if (mode == 0) {
            pendingState = (byte) newState;
            transitionTimer = 0;
            transitionPhase = 1;
            return;
        }
        // Leaving state 10 keeps the older defaultKey, so state 10 never becomes the previous
        // state through this path.
        if (state != 10) {
            defaultKey = state;
        }
        state = (byte) newState;
        frameCount = 0;
        if (containsByte(state, repaintStates)) {
            finished = true;
        }
    }

    /**
     * Commits the pending state when transitionPhase is 2. If the target equals the current state,
     * it still resets frameCount and moves to phase 3.
     */
    private void applyPendingState() {
        if (transitionPhase == 2) {
            if (pendingState != state) {
                if (state != overlayState) {
                    defaultKey = state;
                }
                state = pendingState;
            }
            transitionPhase = 3;
            frameCount = 0;
            if (containsByte(state, repaintStates)) {
                finished = true;
            }
        }
    }

    // Data files: a 4-byte length header, then an element count, the elements and a trailing stride byte.
    public byte[] readBytes(String path) {
        // Reads the whole resource into memory and parses it from there. On IOException it returns
        // null and sets dataStride to -1.
        byte[] header = new byte[4];
        int index = 0;
        Object input = null;
        Object data = null;
        byte[] result;
        try {
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(header);
            // The header length counts its own four bytes. A length of 20 gives a 16-byte body: a
            // 4-byte count of 11, 11 elements and the stride byte.
            byte[] body = new byte[display.readInt(header) - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new byte[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readByte();
            }
            // The stride is read after the elements, so callers copy it only after the call
            // returns.
            recordSize = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            recordSize = -1;
            return null;
        }
        // Runs after each file so that stream and body buffers can be reclaimed before the next
        // read.
        display.collectGarbage();
        return result;
    }

    /**
     * Uses the same header and count as readBytes, but each row is a one-byte length followed by
     * that many bytes, with no trailing stride; returns null on IOException.
     */
    public byte[][] readByteTable(String path) {
        byte[] header = new byte[4];
        int index = 0;
        Object input = null;
        byte[][] emptyTable = null;
        byte[][] result;
        try {
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(header);
            byte[] body = new byte[display.readInt(header) - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new byte[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new byte[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readByte();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            return null;
        }
        display.collectGarbage();
        return result;
    }

    /**
     * Uses the same layout as readBytes, with each element read as a 4-byte int.
     */
    public int[] readInts(String path) {
        byte[] header = new byte[4];
        int index = 0;
        Object input = null;
        Object data = null;
        int[] result;
        try {
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(header);
            byte[] body = new byte[display.readInt(header) - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new int[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readInt();
            }
            recordSize = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            recordSize = -1;
            return null;
        }
        display.collectGarbage();
        return result;
    }

    /**
     * Uses the same layout as readBytes, with each element read as a 2-byte short.
     */
    public short[] readShorts(String path) {
        byte[] header = new byte[4];
        int index = 0;
        Object input = null;
        Object data = null;
        short[] result;
        try {
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(header);
            byte[] body = new byte[display.readInt(header) - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new short[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readShort();
            }
            recordSize = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            recordSize = -1;
            return null;
        }
        display.collectGarbage();
        return result;
    }

    /**
     * Uses the layout of readByteTable with short elements: a one-byte length per row and no
     * stride byte, so dataStride is left as it was.
     */
    public short[][] readShortTable(String path) {
        byte[] header = new byte[4];
        int index = 0;
        Object input = null;
        short[][] emptyTable = null;
        short[][] result;
        try {
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(header);
            byte[] body = new byte[display.readInt(header) - 4];
            new DataInputStream(resourceStream).readFully(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new short[stream.readInt()][];
            for (int i = 0; i < result.length; i++) {
                result[i] = new short[stream.readByte()];
                for (int j = 0; j < result[i].length; j++) {
                    result[i][j] = stream.readShort();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            return null;
        }
        display.collectGarbage();
        return result;
    }

/*
 * Holds the game's shared mutable state and turns key presses on each screen into state changes,
 * cursor moves and resource loads. Screen handlers read and wrap cursor fields, then move to
 * another screen through changeState, using a menu or list entry's own value as the target screen
 * where no special case applies. Binary loaders read a resource whose four-byte header gives the
 * total length, then parse tables of shorts, each preceded by a negated count, into returned
 * arrays or into GameData's per-NPC arrays. Text resources become line arrays through
 * loadTextLines. The display field must be set before any loader or handler that calls into it
 * runs.
 */

   /**
    * If the resource is missing or reading fails, text stays empty and the result is a single
    * empty string. Example: "ab\r\ncd" finds the newline at 3, adds substring(0,2) "ab", then adds
    * "\ncd" from the tail, whose leading newline is stripped, giving {"ab","cd"}.
    */
   public String[] loadTextLines(String path) {
      String text = "";
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Data is copied in 10 KB chunks into the byte stream, so files of any size are read whole
      // before UTF-8 decoding.
      byte[] buffer = new byte[10240];

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         if (in != null) {
            int read;
            while((read = in.read(buffer)) > 0) {
               out.write(buffer, 0, read);
            }

            byte[] data = bytes.toByteArray();
            text = new String(data, "UTF-8");
            in.close();
         }

         out.close();
         bytes.close();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("getTextByUTF Error:").append(e.toString()).toString());
      }

      Vector lines = new Vector();
      int start = 0;
      // The search begins one past start so that, after the first line, it skips the newline at
      // start and finds the next one.
      int newline = text.indexOf("\n", start + 1);

      // each line ends with "\r\n"; the character before the newline is dropped
      while(newline != -1) {
         lines.addElement(text.substring(start, newline - 1));
         start = newline;
         newline = text.indexOf("\n", start + 1);
      }

      // The text after the last newline is always added, so a file ending in a newline yields a
      // trailing empty line.
      lines.addElement(text.substring(start, text.length()));
      String[] result = new String[lines.size()];

      for(int index = 0; index < result.length; ++index) {
         result[index] = (String)lines.elementAt(index);
         // Every line but the first still begins with the newline found by the previous search;
         // that newline is removed here.
         if (result[index].length() != 0 && result[index].charAt(0) == '\n') {
            result[index] = result[index].substring(1);
         }
      }

      return result;
   }

   /**
    * Fills the whole array in order, so the array's length decides how many values are consumed;
    * it pairs with writeBytes for the same layout.
    */
   public void readBytes(DataInputStream stream, byte[] values) throws IOException {
      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readByte();
      }
   }

   /**
    * Reads four bytes per element in big-endian order, the same layout writeInts produces, so
    * equal-length arrays round-trip.
    */
   public void readInts(DataInputStream stream, int[] values) throws IOException {
      for(int index = 0; index < values.length; ++index) {
         values[index] = stream.readInt();
      }
   }

   public void writeBytes(DataOutputStream stream, byte[] values) throws IOException {
      for(int index = 0; index < values.length; ++index) {
         stream.writeByte(values[index]);
      }
   }

   public void writeInts(DataOutputStream stream, int[] values) throws IOException {
      for(int index = 0; index < values.length; ++index) {
         stream.writeInt(values[index]);
      }
   }

   public void fillInts(int[] values, int value) {
      for(int index = 0; index < values.length; ++index) {
         values[index] = value;
      }
   }

   /**
    * Each value is cast to byte, so values above 127 wrap; for example 300 is stored as 44.
    */
   public void fillBytes(byte[] values, int value) {
      for(int index = 0; index < values.length; ++index) {
         values[index] = (byte)value;
      }
   }

   /**
    * A null array is treated as empty and gives false instead of throwing.
    */
   public boolean containsInt(int value, int[] values) {
      if (values == null) {
         return false;
      } else {
         for(int index = 0; index < values.length; ++index) {
            if (value == values[index]) {
               return true;
            }
         }

         return false;
      }
   }

   public boolean containsByte(byte value, byte[] values) {
      if (values == null) {
         return false;
      } else {
         for(int index = 0; index < values.length; ++index) {
            if (value == values[index]) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * All four edges are inclusive, so a point lying exactly on the border counts as inside.
    */
   public boolean inRect(int x, int y, int left, int top, int right, int bottom) {
      return x >= left && x <= right && y >= top && y <= bottom;
   }

   /**
    * The comparisons are strict, so rectangles that only share an edge do not overlap: (0,0,10,10)
    * and (10,0,20,10) fail at 10 > 10.
    */
   public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
   }

   /**
    * Same strict test as rectsOverlap, with each array laid out as left, top, right, bottom.
    */
   public boolean rectsIntersect(int[] first, int[] second) {
      return first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1];
   }

   /**
    * Debug output in array-literal form; every value, including the last, is followed by a comma.
    */
   public void printInts(int[] values) {
      System.out.print("int {");

      for(int index = 0; index < values.length; ++index) {
         System.out.print(new StringBuffer().append(values[index]).append(",").toString());
      }

      System.out.println("}");
   }

   public void printShorts(short[] values) {
      System.out.print("short {");

      for(int index = 0; index < values.length; ++index) {
         System.out.print(new StringBuffer().append(values[index]).append(",").toString());
      }

      System.out.println("}");
   }

   public void printBytes(byte[] values) {
      System.out.print("byte {");

      for(int index = 0; index < values.length; ++index) {
         System.out.print(new StringBuffer().append(values[index]).append(",").toString());
      }

      System.out.println("}");
   }

   /**
    * Returns null if the file cannot be opened or its header and body cannot be read. The body
    * length is the value readInt returns for the header minus the four header bytes already
    * read.
    */
   public short[][] loadCollisionData(int mapId) {
      byte[] header = new byte[4];
      byte[] bitmap = null;
      DataInputStream stream = null;

      try {
         // The map id is zero-padded to two digits, so map 7 reads "/data/other/m07.data".
         this.resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(this.twoDigits(mapId)).append(".data").toString());
         new DataInputStream(this.resourceStream).readFully(header);
         int size = this.display.readInt(header);
         bitmap = new byte[size - 4];
         new DataInputStream(this.resourceStream).readFully(bitmap);
         this.resourceStream.close();
         this.resourceStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(bitmap));
      } catch (Exception e) {
         e.printStackTrace();
         return (short[][])null;
      }

      short[][] rects = (short[][])null;

      try {
         // the record count is stored negated
         rects = new short[-stream.readShort()][4];

         for(int row = 0; row < rects.length; ++row) {
            for(int col = 0; col < rects[row].length; ++col) {
               rects[row][col] = stream.readShort();
            }
         }
      } catch (IOException e) {
      }

      this.display.collectGarbage();
      return rects;
   }

   /**
    * Values below 10 get a leading zero (7 gives "07"); larger values are returned as they are (12
    * gives "12").
    */
   public String twoDigits(int value) {
      return value < 10 ? new StringBuffer().append("0").append(value).toString() : new StringBuffer().append("").append(value).toString();
   }

   /**
    * Fills six GameData tables for one NPC, indexed by npcId, in a fixed file order; each table's
    * length depends on the count read just before it, so the order of reads must match the file
    * layout.
    */
   private void loadNpcData(int npcId) {
      byte[] header = new byte[4];
      byte[] data = null;
      DataInputStream stream = null;

      try {
         // The file name comes from GameData.labelStrings at the same npcId index that the tables
         // are stored under.
         this.resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.labelStrings[npcId]).append(".data").toString());
         new DataInputStream(this.resourceStream).readFully(header);
         int size = this.display.readInt(header);
         data = new byte[size - 4];
         new DataInputStream(this.resourceStream).readFully(data);
         this.resourceStream.close();
         this.resourceStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(data));
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }

      try {
         // each table starts with its record count stored negated
         GameData.hitBoxes[npcId] = new short[-stream.readShort() * 4];

         int index;
         for(index = 0; index < GameData.hitBoxes[npcId].length; ++index) {
            GameData.hitBoxes[npcId][index] = stream.readShort();
         }

         GameData.hurtBoxes[npcId] = new short[-stream.readShort() * 4];

         for(index = 0; index < GameData.hurtBoxes[npcId].length; ++index) {
            GameData.hurtBoxes[npcId][index] = stream.readShort();
         }

         // Offsets take five shorts per record, frameRects and sequenceStarts one, and frameTable
         // two.
         GameData.frameData[npcId] = new short[-stream.readShort() * 5];

         for(index = 0; index < GameData.frameData[npcId].length; ++index) {
            GameData.frameData[npcId][index] = stream.readShort();
         }

         GameData.frameRects[npcId] = new short[-stream.readShort()];

         for(index = 0; index < GameData.frameRects[npcId].length; ++index) {
            GameData.frameRects[npcId][index] = stream.readShort();
         }

         GameData.frameTable[npcId] = new short[-stream.readShort() * 2];

         for(index = 0; index < GameData.frameTable[npcId].length; ++index) {
            GameData.frameTable[npcId][index] = stream.readShort();
         }

         GameData.sequenceStarts[npcId] = new short[-stream.readShort()];

         for(index = 0; index < GameData.sequenceStarts[npcId].length; ++index) {
            GameData.sequenceStarts[npcId][index] = stream.readShort();
         }
      } catch (IOException e) {
      }

   }

   /**
    * Keys 4 and 5 turn music on at volume 4 and update it before the reset; key 6 sets volume 0
    * with music off. Both paths zero frameCount and then call resetGame.
    */
   public void handleSoundPromptKey(int key) {
      if (key == 5 || key == 4) {
         this.frameCount = 0;
         this.musicEnabled = true;
         this.volumeLevel = 4;
         this.finished = true;
         this.updateMusic();
         this.resetGame();
      } else if (key == 6) {
         this.frameCount = 0;
         this.volumeLevel = 0;
         this.musicEnabled = false;
         this.resetGame();
      }

   }

   /**
    * The first load ends at the sound prompt; the load that follows the prologue (route 13, which
    * resetGame starts) ends at the title.
    */
   private void finishLoading() {
      if (this.flashTimer == 13) {
         this.onCancel();
      } else {
         this.requestReset();
      }
   }

   public void requestReset() {
      this.state = 2;
   }

   public void resetGame() {
      // frameCount is cleared again after loadStage, and the record store is initialised before
      // loadRecord reads from it.
      this.loadStage(13, 31);
      this.frameCount = 0;
      this.initRecordStore();
      this.loadRecord();
      this.display.collectGarbage();
   }

   public void handleTitleKey(int key) {
      if (key == 4) {
         this.confirmSelection();
      }

   }

   public void handleExitConfirmKey() {
      // Screens 4 and 5 share one behaviour, and screen 6 another; on any other screen the key is
      // ignored.
      if (this.pressedKey == 5 || this.pressedKey == 4) {
         this.changeState(4, 2);
      } else if (this.pressedKey == 6) {
         this.display.stopLoop();
      }

   }

   public void handleWebsitePromptKey() {
      if (this.pressedKey == 5 || this.pressedKey == 4) {
         this.display.openWebsite();
         this.display.stopLoop();
      } else if (this.pressedKey == 6) {
         this.display.stopLoop();
      }

   }

   public void onCancel() {
      this.changeState(3, 2);
   }

   /**
    * The cursor starts at 1 when any actor is alive and at 0 otherwise, so the first menu entry is
    * preselected only when nothing is alive.
    */
   private void confirmSelection() {
      this.changeState(4, 2);
      if (this.aliveCount > 0) {
         this.mainMenuCursor = 1;
      } else {
         this.mainMenuCursor = 0;
      }

   }

   /**
    * Keys 2 and 3 move the cursor with wrap-around: with four items, moving up from 0 gives -1 and
    * wraps to 3. Keys 4 and 5 act on the value of the selected item, and key 6 leaves the menu.
    */
   private void handleMainMenuKey(int key) {
      switch(key) {
      case 2:
         --this.mainMenuCursor;
         if (this.mainMenuCursor < 0) {
            this.mainMenuCursor = (byte)(this.mainMenuItems.length - 1);
         }
         break;
      case 3:
         ++this.mainMenuCursor;
         if (this.mainMenuCursor >= this.mainMenuItems.length) {
            this.mainMenuCursor = 0;
         }
         break;
      case 4:
      case 5:
         switch(this.mainMenuItems[this.mainMenuCursor]) {
         case -1:
            this.display.stopLoop();
            break;
         case 5:
            if (this.aliveCount > 0) {
               this.openRestartPrompt();
            } else {
               this.activeIndex = 0;
               this.handleRestartPromptKey(5);
            }
            break;
         case 7:
            this.showHelp();
            break;
         case 8:
            // When nothing is alive, the cursor resets and action 2 is queued, and the return
            // skips openChapterSelect.
            if (this.aliveCount == 0) {
               this.mainMenuCursor = 0;
               this.queueNotice(2);
               return;
            }

            this.openChapterSelect();
            break;
         case 50:
            this.display.openWebsite();
            break;
         default:
            // Any item value without its own case is used directly as the target screen.
            this.changeState(this.mainMenuItems[this.mainMenuCursor], 2);
         }
         break;
      case 6:
         this.selectNext();
      }

   }

   private void selectNext() {
      this.changeState(3, 2);
   }

   private void refreshCurrent() {
      this.updateActorAction(this.pressedKey);
   }

   /**
    * Does nothing unless the current tile's tickSlot is set. Each key value sets the player's
    * requestedState and moveMode; keys 2 and 3 also turn the player, but only while its state is 1 or
    * less.
    */
   private void updateActorAction(int key) {
      if (this.playerAttack.atLastFrame) {
         switch(key) {
         case -1:
            this.player.requestedState = 0;
            if (this.player.state < 14) {
               // The timer comes from actorActions indexed by hitLevel, and only for states below
               // 14; from state 14 up it stays 0.
               this.player.requestedState = this.actorActions[this.player.hitLevel];
            }
            break;
         case 0:
            this.player.requestedState = 1;
            this.player.moveMode = 1;
            break;
         case 1:
            this.player.requestedState = 1;
            this.player.moveMode = 3;
            break;
         case 2:
            if (this.player.state <= 1) {
               this.player.facing = 1;
            }

            this.player.requestedState = 1;
            this.player.moveMode = 0;
            break;
         case 3:
            if (this.player.state <= 1) {
               this.player.facing = 0;
            }

            this.player.requestedState = 1;
            this.player.moveMode = 2;
            break;
         case 4:
            // A positive alertLevel blocks this action entirely, before keyState is checked or
            // cleared.
            if (this.alertLevel > 0) {
               return;
            }

            if (this.keyState > 0) {
               this.player.bodyMode = this.player.facing;
               this.player.requestedState = 20;
               this.keyState = 0;
               this.animateSprite(this.player);
            } else if (!this.trySpotAction()) {
               this.player.bodyMode = this.player.facing;
               // Used only when trySpotAction returns false; the timer value comes from
               // actorNextActions indexed by hitLevel.
               this.player.requestedState = this.actorNextActions[this.player.hitLevel];
            }
            break;
         default:
            this.player.requestedState = 0;
         }

      }
   }

   private void handlePlayKey(int event) {
      switch(event) {
      case 5:
         this.openSystemMenu();
         break;
      case 6:
         this.initMenu();
         break;
      case 12:
         // This runs only when the tile allows it, comboState is not negative and the player is
         // not already in state 28; a comboState of 0 resets comboProgress, and any higher value
         // spends one attack instead.
         if (this.playerAttack.atLastFrame && this.comboState() >= 0 && this.player.state != 28) {
            this.idleTimer = 0;
            this.player.requestedState = 28;
            this.player.hitCooldown = 1;
            this.animateSprite(this.player);
            if (this.heroIndex == 2) {
               this.player.keyBuffer.clear();
               this.hitOtherEnemies(-1);
            }

            if (this.comboState() == 0) {
               this.comboProgress = 0;
            } else {
               --this.attackCount;
            }

            if (this.flopUsed[3] > 0) {
               this.resetCombo();
            }
         }

         // This runs even when the condition above fails, so the body always turns to face the
         // current facing.
         this.player.bodyMode = this.player.facing;
         break;
      case 13:
         // A negative energy or state 2 returns without changing bodyMode or attempting the
         // attack.
         if (this.player.energy >= 0 && this.player.state != 2) {
            if (this.playerAttack.atLastFrame) {
               this.player.bodyMode = this.player.facing;
            }

            this.tryAttack();
            break;
         }

         return;
      case 14:
         this.updateScrollBounds();
      }

   }

   /**
    * A negative lane is normalised to 1 first, so that actor is also checked for respawn in the
    * same pass.
    */
   public void updateEnemies() {
      for(int index = 0; index < this.enemies.length; ++index) {
         if (this.enemies[index].lane < 0) {
            this.enemies[index].lane = 1;
         }

         if (this.enemies[index].lane > 0 && this.enemies[index].energy <= 0) {
            // With currentMap 240 the midpoint is 120: a player at x 100 respawns the enemy at
            // -120, and one at x 200 respawns it at 360. The sequence, originY and hitDamage are
            // kept, and the slot index is passed along.
            this.enemies[index].init(this.enemies[index].sequenceId, 0, 1, this.player.originX < this.currentMap / 2 ? -120 : this.currentMap + 120, this.enemies[index].originY, this.enemies[index].hitDamage, index);
         }
      }

   }

   private void startLevel() {
      this.idleTimer = 1;
      // The player is rebuilt with the hero's frames at its old position; applyLevelSpawn later
      // moves it to the stage start.
      this.player.init(this.heroSequences[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
      this.resetFrameFlags();
      this.loadTollText();
      this.loadStage2(this.level);
      this.loadMapFile(this.level * 10);
      this.loadMapVariant(this.level);
      this.startLevel(0);
      this.display.loadEarthImage(this.level);
      this.loadManual(this.level);
      this.loadFlops(this.level);
      this.loadUpgradeArmData();
      this.loadKungfuCosts();
      this.applyLevelSpawn();
      this.resetFlops();
      this.actionTimer = 0;
      this.recalcBattle();
      this.battleMode = -1;
      this.clearLevelUp();
      // The sum is cast to byte, so it wraps once level reaches 10: 30 + 100 = 130 becomes -126,
      // which is below 30 and is replaced by 110. Level 9 gives 120 and is kept.
      this.cachedSlot = (byte)(30 + this.level * 10);
      if (this.cachedSlot < 30) {
         this.cachedSlot = 110;
      }

      // Levels 0 to 2 map to tier 0, 3 to 6 map to tier 1, and 7 and above map to tier 2.
      this.aiLevel = 0;
      if (this.level > 2) {
         this.aiLevel = 1;
      }

      if (this.level > 6) {
         this.aiLevel = 2;
      }

      // Level 0 has no task text; other levels read "/data/task/toll" plus the level number, for
      // example toll3.xtx.
      if (this.level > 0) {
         this.taskTitles = this.loadTextLines(new StringBuffer().append("/data/task/toll").append(this.level).append(".xtx").toString());
      }

   }

   private void applyLevelSpawn() {
      this.player.originX = this.experience;
      this.player.originY = this.startY2;
      this.player.facing = (byte)this.startDir;
   }

   private void clearHooks() {
   }

   /**
    * systemMenuConfirming selects the mode: 0 scrolls the list, and any other value confirms or cancels the
    * chosen entry.
    */
   private void handleSystemMenuKey(int key) {
      if (this.systemMenuConfirming == 0) {
         this.handleSystemMenuListKey(key);
      } else {
         this.handleSystemMenuConfirmKey(key);
      }

   }

   /**
    * Keeps systemMenuScroll as the first visible row of a systemMenuRows-row window around systemMenuCursor. With
    * size 10 and 4 visible rows, moving up from 0 wraps to cursor 9 and scroll 6, and moving down
    * from 3 with scroll 0 gives cursor 4 and scroll 1.
    */
   private void handleSystemMenuListKey(int key) {
      switch(key) {
      case 0:
         --this.systemMenuCursor;
         if (this.systemMenuCursor < 0) {
            this.systemMenuCursor = (byte)(this.systemMenuSize - 1);
            this.systemMenuScroll = (byte)(this.systemMenuSize - this.systemMenuRows);
         } else if (this.systemMenuScroll > this.systemMenuCursor) {
            this.systemMenuScroll = this.systemMenuCursor;
         }
         break;
      case 1:
         ++this.systemMenuCursor;
         if (this.systemMenuCursor >= this.systemMenuSize) {
            this.systemMenuCursor = 0;
            this.systemMenuScroll = 0;
         } else if (this.systemMenuScroll < this.systemMenuCursor - this.systemMenuRows + 1) {
            this.systemMenuScroll = (byte)(this.systemMenuCursor - this.systemMenuRows + 1);
         }
         break;
      case 4:
      case 5:
         switch(this.systemMenuItems[this.systemMenuCursor]) {
         case 3:
         case 21:
            // Entries 3 and 21 switch to confirm mode instead of changing screen; handleSystemMenuConfirmKey
            // then receives the following keys.
            this.systemMenuConfirming = 1;
            return;
         case 7:
            this.showHelp();
            return;
         default:
            this.changeState(this.systemMenuItems[this.systemMenuCursor], 2);
            return;
         }
      case 6:
         this.closeSystemMenu();
      }

   }

   private void handleSystemMenuConfirmKey(int key) {
      switch(key) {
      case 4:
      case 5:
         // Progress is saved before the selected entry's value is passed to loadStage.
         this.saveRecord(1);
         this.loadStage(0, this.systemMenuItems[this.systemMenuCursor]);
         break;
      case 6:
         this.systemMenuConfirming = 0;
      }

   }

   /**
    * The queue is cleared before the screen change, and the list state is reset so the map list
    * always opens at the top in scroll mode.
    */
   private void openSystemMenu() {
      this.clearNotices();
      this.changeState(11, 2);
      this.systemMenuCursor = 0;
      this.systemMenuConfirming = 0;
      this.systemMenuScroll = 0;
   }

   private void closeSystemMenu() {
      this.changeState(8, 2);
   }

   private void handleInterruptedKey(int key) {
      if (key == 4 || key == 5) {
         this.resumeInterrupted();
      }

   }

   private void resumeInterrupted() {
      // Marks the sequence finished before returning to the screen stored in pendingState.
      this.finished = true;
      this.changeState(this.pendingState, 2);
   }

   public void setInterruptedState() {
      this.state = 10;
   }

   private void handleDeathScreenKey(int key) {
      if (key == 6) {
         this.closeDeathScreen();
      }

   }

   private void openDeathScreen() {
      this.changeState(16, 2);
   }

   private void closeDeathScreen() {
      this.changeState(8, 2);
      // The player is re-initialised with its current sequence, facing, position and damage, so it
      // resets its other state in place, and recalcBattle runs before finishLevel.
      this.player.init(this.player.sequenceId, this.player.facing, 0, this.player.originX, this.player.originY, this.player.hitDamage, -1);
      this.recalcBattle();
      this.finishLevel(1);
   }

   private void handleStaffRollKey(int key) {
      if (key == 6) {
         this.closeStaffRoll();
      }

   }

   private void openStaffRoll() {
      this.endText = this.loadTextLines("/data/other/end.xtx");
      this.changeState(15, 2);
   }

   private void closeStaffRoll() {
      this.showEndPicture();
      this.endText = null;
   }

   /**
    * Only keys 4 and 5 act: they pay out gold and hero experience from taskRecord, charge any
    * attribute cost, advance the achievement chain, save, and then resolve the turn.
    */
   private void handleTaskRewardKey(int key) {
      switch(key) {
      case 4:
      case 5:
         this.returnCountdown = 0;
         this.battleMode = -1;
         this.gold += this.taskRecord[3];
         this.heroExperience[this.heroIndex] += this.taskRecord[2];
         this.resetFlops();
         this.actionTimer = 0;
         if (this.goalProgress[4] > 0) {
            // The attribute index comes from goalTargets at taskGoals[0][0], and the amount taken
            // is taskGoals[0][2].
            this.attributes[this.goalTargets[this.taskGoals[0][0]]] -= this.taskGoals[0][2];
         }

         this.taskStates[this.chainIndex]++;
         // The next chain entry is unlocked by raising a negative value to 0, and only when a next
         // entry exists.
         if (this.chainIndex < this.taskStates.length - 1) {
            if (this.taskStates[this.chainIndex + 1] < 0) {
               this.taskStates[this.chainIndex + 1] = 0;
            }
         }

         this.saveRecord(1);
         // A level-up happens when chainPos has reached chapterTaskCount - 1; for example, chapterTaskCount 5 needs
         // chainPos 4 or more.
         if (this.chainPos >= this.chapterTaskCount - 1) {
            this.setLevelUp();
         }

         this.closeTaskReward();
      default:
      }
   }

   private void openTaskReward() {
      this.changeState(20, 2);
      this.validateSelection();
      this.player.init(this.heroSequences[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
      this.recalcBattle();
      // Set to -1 here, while handleTaskRewardKey sets it to 0, so the two paths leave different
      // markers.
      this.returnCountdown = -1;
   }

   private void closeTaskReward() {
      this.changeState(8, 2);
      // A positive musicId is consumed once: its count is added at index musicId - 21, saved, and
      // then cleared to -1. Otherwise reset runs.
      if (this.musicId > 0) {
         this.addCount(this.musicId - 21, 0);
         this.saveRecord(1);
         this.musicId = -1;
      } else {
         this.reset();
      }

   }

   private void handleChapterStoryKey(int key) {
      if (key == 14) {
         // The first press fast-forwards, and a second press moves on. For a 20-character text
         // with frameCount 15, 7 < 20 sets frameCount to 50; the next press sees 25 >= 20 and
         // shows a hint.
         if (this.frameCount / 2 >= this.tollText.length()) {
            this.showRandomHint();
         } else {
            this.frameCount = this.tollText.length() * 2 + 10;
         }
      }

   }

   private void loadTollText() {
      this.changeState(13, 2);
      // The screen changes first, and the level number then selects one line of toll.xtx, so level
      // must be less than the number of lines in that file.
      this.tollText = this.loadTextLines("/data/other/toll.xtx")[this.level];
   }

   private void showRandomHint() {
      this.changeState(8, 2);
      this.tollText = null;
      byte[] hints = new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 23};
      // Indexed by level, so level must be below 11. Levels 0 and 1 hold -1 and show no hint; any
      // other level shows a random entry from the hints table, not its own entry.
      byte[] levelHints = new byte[]{-1, -1, 23, 9, 5, 11, 7, 10, 8, 14, 0};
      if (levelHints[this.level] >= 0) {
         this.showHint(hints[randomInt() % hints.length]);
      }

   }

   private void handleAboutKey(int key) {
      if (key == 6) {
         this.returnToMainMenu();
      }

   }

   private void clearHooks2() {
   }

   private void returnToMainMenu() {
      this.changeState(4, 2);
   }

   /**
    * The cursor wraps within rowCursor entries; key 6 closes the help screen.
    */
   private void handleHelpKey(int key) {
      switch(key) {
      case 2:
         --this.menuIndex;
         if (this.menuIndex < 0) {
            this.menuIndex = (byte)(this.rowCursor - 1);
         }
         break;
      case 3:
         ++this.menuIndex;
         if (this.menuIndex >= this.rowCursor) {
            this.menuIndex = 0;
         }
         break;
      case 6:
         this.closeHelp();
      }

   }

   private void showHelp() {
      this.helpText = this.loadTextLines("/data/other/help.xtx");
      this.menuIndex = 0;
      this.rowCursor = 5;
      this.changeState(7, 2);
   }

   private void closeHelp() {
      this.helpText = null;
      this.display.collectGarbage();
      // When state is 4, help text is cleared but the screen is not changed here.
      if (state != 4) {
         this.changeState(this.defaultKey, 2);
      }
   }

   /**
    * Key 2 lowers the volume and key 3 raises it, clamped to 0 and 9; the level is scaled by 10
    * for VolumeControl. Reaching 0 stops music, and raising the volume while music is off restarts
    * it with musicTable entry 6.
    */
   private void handleVolumeKey(int key) {
      switch(key) {
      case 2:
         --this.volumeLevel;
         if (this.volumeLevel < 0) {
            this.volumeLevel = 0;
         }

         // Because the volume was just lowered and clamped, this branch is reached only if music
         // was off with a level above 0; it then clears currentMusic.
         if (!this.musicEnabled && this.volumeLevel > 0) {
            this.currentMusic = -1;
         }

         this.musicEnabled = this.volumeLevel != 0;
         if (this.musicEnabled) {
            this.volumeControl.setLevel(this.volumeLevel * 10);
         } else {
            this.stopMusic();
         }
         break;
      case 3:
         ++this.volumeLevel;
         if (this.volumeLevel > 9) {
            this.volumeLevel = 9;
         }

         // Turning music back on picks a track and plays it before the volume is applied below.
         if (!this.musicEnabled) {
            this.musicEnabled = true;
            this.currentMusic = this.musicTable[6];
            this.playMusic(this.currentMusic);
            this.startMusic();
         }

         this.volumeControl.setLevel(this.volumeLevel * 10);
         break;
      case 6:
         this.sendDefaultKey();
      }

   }

   private void clearHooks3() {
   }

   private void sendDefaultKey() {
      // Mirrors closeHelp: no screen change happens while state is 4.
      if (state != 4) {
         this.changeState(this.defaultKey, 2);
      }
   }

/*
 * Handles key input and screen sequencing for the battle menu, tutorial hints, scripted events,
 * scroll view, character select, arm upgrades and the stage task list. Each handler takes a small
 * key code: 0 and 1 step a list backward and forward, 2 and 3 cycle another value, 4 and 5
 * confirm, and 6 backs out. Most screen changes go through changeState with a screen number and 2.
 * Scripted events are rows of GameData.eventRows, LINE_COUNT entries each, and nextEventRow points at the
 * next row to run. Tutorial progress lives in hintsDismissed and eventFlags, and upgrade requirements
 * come from rows of up_arm.data read into currentStats and statValues.
 */

    /**
     * Keys are checked in priority order: an open confirmation prompt first, then an open submenu,
     * then the column held in menuTab.
     */
    private void handleCharacterMenuKey(int key) {
        if (shopMode > 0) {
            switch (key) {
                case 5:
                    // Confirming the prompt abandons the current task: battleMode goes back to -1
                    // and chainIndex and chainPos step back one, so the same task can be chosen
                    // again.
                    finishLevel(1);
                    battleMode = -1;
                    chainIndex--;
                    chainPos--;
                    resetMenu();
                    if (chainIndex == -1) {
                        // At task 0 (chainIndex is now one below it) this undoes what
                        // handleTaskListKey set for the first task: attackStep goes back to the
                        // hero's kungfu level and flopUsed[3] is cleared.
                        attackStep = kungfuLevels[heroIndex];
                        flopUsed[3] = 0;
                    }
                    validateSelection();
                    // The player is rebuilt after validateSelection because heroIndex may have
                    // fallen back to 0.
                    player.init(heroSequences[heroIndex], 0, 0, player.originX, player.originY, 0, -1);
                    recalcBattle();
                    lastPosition = -1;
                    portalTarget = -1;
                    lastSlotC = -1;
                    break;
                case 6:
                    shopMode = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (tradeStep >= 0) {
            handleMenuKey(key);
            return;
        }
        // Column 0 toggles actionType, column 1 toggles attackMode and column 2 moves the row
        // cursor; keys 0 and 1 do nothing in column 3.
        switch (key) {
            case 0:
            case 1:
                if (menuTab == 0) {
                    toggleFlagA(key);
                }
                if (menuTab == 1) {
                    setFrame(key);
                }
                if (menuTab == 2) {
                    moveCursor(key);
                }
                break;
            case 2:
                // Wraps between 0 and 3; from column 0, key 2 gives -1, which becomes 3.
                if (--menuTab < 0) {
                    menuTab = 3;
                }
                break;
            case 3:
                if (++menuTab > 3) {
                    menuTab = 0;
                }
                break;
            case 5:
                // Confirm in column 2 queues action 18 during battleMode 2, and otherwise opens
                // submenu 0 if none is open.
                if (menuTab == 2) {
                    if (battleMode == 2) {
                        queueNotice(18);
                    } else if (tradeStep < 0) {
                        setTradeStep(0);
                    }
                }
                // The confirmation prompt can only be opened from column 3 while battleMode is 1.
                if (menuTab == 3 && battleMode == 1) {
                    shopMode = 1;
                }
                break;
            case 6:
                resetMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Ignores the key and flips actionType between 0 and 2.
     */
    private void toggleFlagA(int key) {
        actionType = (byte) (actionType == 0 ? 2 : 0);
    }

    /**
     * Ignores the key and flips attackMode between 0 and 2, so any argument passed in has the same
     * effect.
     */
    private void setFrame(int key) {
        attackMode = (byte) (attackMode == 0 ? 2 : 0);
    }

    /**
     * Keeps selectedItem in 0 to renderMode-1 and keeps it inside the hintIndex-row window starting at
     * pauseFlag. With 8 rows and 3 visible, moving up from 0 wraps to row 7 with offset 5, and
     * moving down from row 2 to row 3 at offset 0 gives 0 < 3-3+1, so the offset becomes 1.
     */
    private void moveCursor(int key) {
        switch (key) {
            case 0:
                if (--selectedItem < 0) {
                    selectedItem = (byte) (renderMode - 1);
                    pauseFlag = (byte) (renderMode - hintIndex);
                    break;
                }
                if (pauseFlag > selectedItem) {
                    pauseFlag = selectedItem;
                }
                break;
            case 1:
                if (++selectedItem >= renderMode) {
                    selectedItem = 0;
                    pauseFlag = 0;
                    break;
                }
                if (pauseFlag < selectedItem - hintIndex + 1) {
                    pauseFlag = (byte) (selectedItem - hintIndex + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * tradeStep is cleared first so that keys on the new screen are not routed to a stale submenu.
     */
    private void initMenu() {
        tradeStep = -1;
        changeState(14, 2);
        // The portrait is only set for sequence ids below 11, taken from that character's block of
        // TILES_PER_CHAR frames at half the hero's kungfu level.
        if (player.sequenceId < 11) {
            playerAttack.sequenceIndex = GameData.animFrames[player.sequenceId * GameData.TILES_PER_CHAR + kungfuLevels[heroIndex] / 2];
        }
        textLines = loadTextLines("/data/other/man.xtx");
        shopMode = 0;
    }

    private void resetMenu() {
        changeState(8, 2);
        // Drops the loaded text so it is read again the next time the menu opens.
        textLines = null;
    }

    /**
     * Scans eventRows one LINE_COUNT-wide row at a time and returns the first row number whose
     * entries 1 and 2 equal col and row, or -1 if none do.
     */
    public int findCharIndex(int col, int row) {
        for (int idx = 0; idx < GameData.eventRows.length; idx += GameData.LINE_COUNT) {
            if (GameData.eventRows[idx + 1] == col && GameData.eventRows[idx + 2] == row) {
                return idx / GameData.LINE_COUNT;
            }
        }
        return -1;
    }

    /**
     * The kind in entry 0 of the pending row decides the condition: kind 0 needs a visible actor,
     * kind 2 needs energy at or below 50 percent and kind 3 at or below 25 percent. Any other kind
     * never fires here and can only be started by advanceIfActive.
     */
    public void tryTriggerEvent(Actor actor) {
        if (eventsFinished || nextEventRow < 0) {
            return;
        }
        int hit = -1;
        switch (GameData.eventRows[nextEventRow * GameData.LINE_COUNT]) {
            case 0:
                if (actor.visible) {
                    hit = nextEventRow;
                }
                break;
            case 2:
                if (actor.energyPercent <= 50) {
                    hit = nextEventRow;
                }
                break;
            case 3:
                if (actor.energyPercent <= 25) {
                    hit = nextEventRow;
                }
                break;
            default:
                break;
        }
        // hit only records whether the condition held; it always equals nextEventRow when set.
        if (hit >= 0) {
            advanceEvent();
        }
    }

    public void advanceIfActive() {
        if (eventsFinished || nextEventRow < 0) {
            return;
        }
        advanceEvent();
    }

    /**
     * Runs the pending row, then keeps nextEventRow armed only if the next row exists and its entries 1
     * and 2 match chainIndex and currentMap. For example, if rows 3 and 4 both belong to chain
     * 1 and stage 0, running row 3 leaves nextEventRow at 4. Otherwise events stop for good.
     */
    public void advanceEvent() {
        enterState(nextEventRow);
        nextEventRow++;
        if (nextEventRow * GameData.LINE_COUNT < GameData.eventRows.length) {
            if (GameData.eventRows[(nextEventRow * GameData.LINE_COUNT) + 1] != chainIndex || GameData.eventRows[(nextEventRow * GameData.LINE_COUNT) + 2] != currentMap) {
                eventsFinished = true;
                nextEventRow = -1;
            }
        } else {
            eventsFinished = true;
            nextEventRow = -1;
        }
    }

    /**
     * Key 4 turns the page; past the last page the index is stepped back so it stays on the last
     * valid page, and selectState leaves the event.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case 4:
                eventPage++;
                if (isFinished()) {
                    eventPage--;
                    selectState();
                }
                break;
            default:
                break;
        }
    }

    private void enterState(int state) {
        eventRow = state;
        // Resets the page counter and takes the page count from this event's eventPages
        // entry.
        menuRow = (byte) GameData.eventRows[eventRow * GameData.LINE_COUNT];
        eventPage = 0;
        eventPageCount = (byte) GameData.eventPages[eventRow].length;
        menuCursor = pendingState;
        spriteB = -1;
        escapeChance = -1;
        // Entries 3 and 5 pass through a byte cast, so stored values above 127 become negative and
        // count as no link, leaving escapeChance or spriteB at -1.
        leftLink = (short) (byte) GameData.eventRows[(eventRow * GameData.LINE_COUNT) + 3];
        rightLink = (short) (byte) GameData.eventRows[(eventRow * GameData.LINE_COUNT) + 5];
        if (rightLink >= 0) {
            spriteB = GameData.typeFlags[rightLink];
        }
        if (leftLink >= 0) {
            escapeChance = GameData.typeFlags[leftLink];
        }
        if (queuedState >= 0) {
            menuCursor = queuedState;
            queuedState = -1;
        }
        changeState(18, 2);
    }

    /**
     * Returns to the saved screen, then chains some events: 1 leads to 2, and 4 leads to 5 and
     * then 6, each with return screen 8. Events 0, 2 and 6 end by showing hints 1, 2 and 6.
     */
    private void selectState() {
        changeState(menuCursor, 2);
        if (eventRow == 0) {
            showHint(1);
        } else if (eventRow == 1) {
            pendingState = 8;
            enterState(2);
        } else if (eventRow == 2) {
            showHint(2);
        } else if (eventRow == 4) {
            pendingState = 8;
            enterState(5);
        } else if (eventRow == 5) {
            pendingState = 8;
            enterState(6);
        } else if (eventRow == 6) {
            showHint(6);
        }
    }

    public boolean isFinished() {
        return eventPage >= eventPageCount;
    }

    /**
     * True only for kind 4 events on their last page, the page just before isFinished would become
     * true.
     */
    public boolean isLastFrame2() {
        return menuRow == 4 && eventPage == eventPageCount - 1;
    }

    /**
     * flags toggles between 0 and 1 with keys 2 and 3. Confirming with 0 starts over from level 0:
     * it clears the selection, writes record 1 and loads stage 1. Any other value, or the back
     * key, goes to confirmSelection.
     */
    private void handleRestartPromptKey(int key) {
        switch (key) {
            case 2:
            case 3:
                transitionTimer = (byte) (transitionTimer == 0 ? 1 : 0);
                break;
            case 4:
            case 5:
                if (transitionTimer == 0) {
                    resetSaveData();
                    saveRecord(1);
                    level = 0;
                    loadStage(level + 1, 8);
                    break;
                }
                confirmAction();
                break;
            case 6:
                confirmAction();
                break;
            default:
                break;
        }
    }

    private void openRestartPrompt() {
        changeState(5, 2);
    }

    private void confirmAction() {
        confirmSelection();
    }

    private void resetFrameFlags() {
        tutorialStep = 0;
        // A nonzero level marks the tutorial as done, so updateTriggers only runs hints on level
        // 0.
        completed = level != 0;
        fillBytes(hintsDismissed, 0);
        fillBytes(eventFlags, 0);
        // Events 0, 4 and 5 start out flagged, before any trigger runs.
        eventFlags[0] = 1;
        eventFlags[4] = 1;
        eventFlags[5] = 1;
    }

    // Checks the tutorial conditions in order and starts the first hint or event that is due.
    private void updateTriggers() {
        if (completed) {
            return;
        }
        // On stage 0, once a hint has been reached, interaction is only allowed during battleMode
        // 1.
        if (currentMap == 0 && tutorialStep > 0) {
            canInteract = false;
            if (battleMode == 1) {
                canInteract = true;
            }
        }
        // Until hint 0 has been answered, nothing else is checked; the hint itself waits for
        // hasInput.
        if (hintsDismissed[0] == 0 && tutorialStep == 0) {
            if (hasInput) {
                showHint(0);
            }
            return;
        }
        if (hintsDismissed[1] == 0 && frameCount > 10) {
            enterState(0);
            return;
        }
        // Each step waits for the previous hintsDismissed entry to be 1, and at most one branch of this
        // chain is tried per call. Event 1 needs one of the map items 2 to 4 broken on stage 0.
        if (hintsDismissed[2] == 0 && hintsDismissed[1] == 1) {
            if (currentMap == 0 && (effects[2].finished || effects[3].finished || effects[4].finished)) {
                enterState(1);
                eventFlags[1] = 1;
                return;
            }
        } else if (hintsDismissed[3] == 0 && hintsDismissed[2] == 1) {
            if (battleMode == 1 && frameCount > 20) {
                showHint(3);
                return;
            }
        } else if (hintsDismissed[6] == 0 && hintsDismissed[3] == 1 && currentMap == 0 && battleMode == 2 && hasInput) {
            enterState(4);
            return;
        }
        // These flags are recorded on every pass that gets this far, whether or not a hint fires.
        if (alertLevel > 0) {
            eventFlags[6] = 1;
        }
        if (overlayState == 22) {
            eventFlags[3] = 1;
        }
        // Hints 5 and 4 are tied to stages 1 and 2 and need tickSlot, input and a comboState of 0
        // or more.
        if (hintsDismissed[5] == 0 && playerAttack.atLastFrame && comboState() >= 0 && currentMap == 1 && hasInput) {
            showHint(5);
            return;
        }
        if (hintsDismissed[4] == 0 && playerAttack.atLastFrame && comboState() >= 0 && currentMap == 2 && hasInput) {
            showHint(4);
            return;
        }
    }

    /**
     * Hint 0 is the opening prompt: confirm runs the tutorial (completed false) and back skips it
     * (completed true), and both mark hint 0 as answered. Any other hint closes only on key 14.
     */
    private void handleTutorialKey(int key) {
        if (tutorialStep == 0) {
            switch (key) {
                case 4:
                case 5:
                    completed = false;
                    hintsDismissed[0] = 1;
                    changeState(8, 2);
                    break;
                case 6:
                    completed = true;
                    hintsDismissed[0] = 1;
                    changeState(8, 2);
                    break;
                default:
                    break;
            }
        } else if (key == 14) {
            markCompleted();
        }
    }

    private void showHint(int index) {
        tutorialStep = (byte) index;
        changeState(19, 2);
    }

    /**
     * Multiplies hintsDismissed from index 1 onward, so one 0 makes the product 0. Flags {1,1,1,0,1,1,1}
     * give 0 and leave completed false. Entry 0 does not count.
     */
    private void markCompleted() {
        if (tutorialStep < hintsDismissed.length) {
            hintsDismissed[tutorialStep] = 1;
        }
        int product = 1;
        for (int i = 1; i < hintsDismissed.length; i++) {
            product *= hintsDismissed[i];
        }
        if (product > 0) {
            completed = true;
        }
        changeState(8, 2);
    }

    private void showEndPicture() {
        changeState(17, 2);
    }

    private void resetToStart() {
        onCancel();
    }

    private void openChapterSelect() {
        loadRecord();
        changeState(21, 2);
    }

    /**
     * level wraps over the length of GameData.chapterTitles, and frameCount restarts so the preview
     * animates from frame 0.
     */
    private void handleChapterSelectKey(int key) {
        switch (key) {
            case 0:
                if (--level < 0) {
                    level = (byte) (GameData.chapterTitles.length - 1);
                }
                frameCounter = 0;
                break;
            case 1:
                if (++level >= GameData.chapterTitles.length) {
                    level = 0;
                }
                frameCounter = 0;
                break;
            case 4:
            case 5:
                // A negative slotRequired entry means the level cannot start yet; action 3 is
                // queued and no stage loads.
                if (slotRequired[level] < 0) {
                    queueNotice(3);
                    return;
                }
                loadStage(level + 1, 8);
                mood = level;
                applyLevelSpawn();
                break;
            case 6:
                changeState(4, 2);
                break;
            default:
                break;
        }
    }

    private void doNothing() {}

    /**
     * Scans 5-entry rows of groupRecords between groupOffsets[base] and groupOffsets[base+1] for the largest
     * entry 2 and entry 3. The lower bounds follow from these: maxX 200 gives minimapMinX
     * -(200+170+15-146) = -239, and maxY 100 gives minimapMinY -75.
     */
    private void updateScrollBounds() {
        clearNotices();
        changeState(22, 2);
        int base = level + 21;
        short firstIndex = GameData.groupOffsets[base];
        short char_R_xy = GameData.groupOffsets[base + 1];
        short maxX = 0;
        short maxY = 0;
        for (int k = firstIndex; k < char_R_xy; k += 5) {
            if (maxX < GameData.groupRecords[k + 2]) {
                maxX = GameData.groupRecords[k + 2];
            }
            if (maxY < GameData.groupRecords[k + 3]) {
                maxY = GameData.groupRecords[k + 3];
            }
        }
        minimapMinX = -(maxX + 170 + 15 - 146);
        minimapMinY = -(maxY + 0 - 25);
        setViewOffset(base, currentMap);
        // Same clamp as in handleMinimapKey. The lower bound is applied last, so it wins if minimapMinX
        // is above 30 or minimapMinY is above 0.
        if (minimapX > 30) {
            minimapX = 30;
        }
        if (minimapY > 0) {
            minimapY = 0;
        }
        if (minimapX < minimapMinX) {
            minimapX = minimapMinX;
        }
        if (minimapY < minimapMinY) {
            minimapY = minimapMinY;
        }
    }

    /**
     * view steps over two 5-entry rows at a time, so view 1 reads the row starting 10 entries
     * after groupOffsets[stage]. Its entries 2 and 3 give minimapX -85-x and minimapY 34-y.
     */
    private void setViewOffset(int stage, int view) {
        this.viewIndex = view;
        int offset = GameData.groupOffsets[stage] + 5 * view * 2;
        minimapX = -35 - GameData.groupRecords[offset + 2] - 50;
        minimapY = 74 - GameData.groupRecords[offset + 3] - 40;
    }

    /**
     * Keys 0 and 1 move minimapY and keys 2 and 3 move minimapX by scrollStep, clamped afterward.
     * Keys 6 and 14 leave the view, and keyHeld is set even then.
     */
    private void handleMinimapKey(int key) {
        keyHeld = true;
        switch (key) {
            case 0:
                minimapY += scrollStep;
                break;
            case 1:
                minimapY -= scrollStep;
                break;
            case 2:
                minimapX += scrollStep;
                break;
            case 3:
                minimapX -= scrollStep;
                break;
            case 6:
            case 14:
                closeMinimap();
                break;
            default:
                break;
        }
        if (minimapX > 30) {
            minimapX = 30;
        }
        if (minimapY > 0) {
            minimapY = 0;
        }
        if (minimapX < minimapMinX) {
            minimapX = minimapMinX;
        }
        if (minimapY < minimapMinY) {
            minimapY = minimapMinY;
        }
    }

    private void closeMinimap() {
        changeState(8, 2);
    }

    private void initCharacterSelect() {
        charLocked = new byte[charCount];
        // Heroes 1 and 2 stay locked until cardCounts[0] and cardCounts[2] reach 5, the
        // same rule validateSelection applies.
        if (cardCounts[0] < 5) {
            charLocked[1] = 1;
        }
        if (cardCounts[2] < 5) {
            charLocked[2] = 1;
        }
        changeState(23, 2);
        introActor = new Actor();
        introActor.init(heroSequences[characterChoice], 0, 0, 130, 180, 0, -1);
        introPhase = 0;
        textLines = loadTextLines("/data/other/man.xtx");
    }

    /**
     * introPhase 0 is the list and 1 the detail view; in mode 2, reached after confirming, keys are
     * ignored here.
     */
    private void handleHeroSelectKey(int key) {
        switch (introPhase) {
            case 0:
                handleListKey(key);
                break;
            case 1:
                handleDetailKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm plays sequence 22 with sound 43 plus the sprite's sequence id and restarts
     * frameCount.
     */
    private void handleDetailKey(int key) {
        switch (key) {
            case 4:
            case 5:
                introPhase = 2;
                introActor.changeState(22);
                queueSound(43 + introActor.sequenceId);
                frameCount = 0;
                break;
            case 6:
                introPhase = 0;
                break;
            default:
                break;
        }
    }

    /**
     * The index wraps over charCount and the preview sprite is rebuilt at 130,180 for each new
     * hero; confirming a locked hero only queues action 15.
     */
    private void handleListKey(int key) {
        switch (key) {
            case 0:
                if (--characterChoice < 0) {
                    characterChoice = (byte) (charCount - 1);
                }
                introActor.init(heroSequences[characterChoice], 0, 0, 130, 180, 0, -1);
                break;
            case 1:
                if (++characterChoice >= charCount) {
                    characterChoice = 0;
                }
                introActor.init(heroSequences[characterChoice], 0, 0, 130, 180, 0, -1);
                break;
            case 4:
            case 5:
                if (charLocked[characterChoice] > 0) {
                    queueNotice(15);
                    return;
                }
                introPhase = 1;
                break;
            case 6:
                loadStage(12, 0);
                break;
            default:
                break;
        }
    }

    private void closeScreen() {
        changeState(8, 2);
        textLines = null;
        // Drops the text and preview sprite so they are built again when the select screen
        // reopens.
        introActor = null;
        updateCamera();
        setupPanel();
        resetCombo();
        display.collectGarbage();
    }

    /**
     * Keeps entry 5 of each recordSize-wide row, one byte per row. The row count comes from
     * integer division, so a partial last row is ignored; recordSize must be nonzero.
     */
    private void loadUpgradeArmData() {
        int[] data = readInts("/data/dat/up_arm.data");
        this.dataStride = this.recordSize;
        this.armOffsets = new byte[data.length / this.dataStride];
        for (int i = 0; i < this.armOffsets.length; i++) {
            this.armOffsets[i] = (byte) data[(i * this.dataStride) + 5];
        }
    }

    private void enterUpgrade() {
        changeState(24, 2);
        computeUpgradeCosts();
    }

    /**
     * The current arm level is clamped to 0 to 6. Row armLevel goes to currentStats and row
     * armLevel+1, if below 7, goes to statValues. With recordSize 8 and level 2, the rows are
     * data[16..23] and data[24..31].
     */
    private void computeUpgradeCosts() {
        if (this.armLevels[this.heroIndex] < 0) {
            this.armLevels[this.heroIndex] = 0;
        }
        int[] data = readInts("/data/dat/up_arm.data");
        this.dataStride = this.recordSize;
        this.unmetRequirements = new byte[3];
        this.armLevel = this.armLevels[this.heroIndex];
        this.nextLevel = -1;
        if (this.armLevel > 6) {
            this.armLevels[this.heroIndex] = 6;
            this.armLevel = 6;
        }
        if (this.armLevel < 6) {
            this.nextLevel = (byte) (this.armLevel + 1);
        }
        this.currentStats = new int[this.dataStride];
        this.statValues = new int[this.dataStride];
        for (int i = 0; i < this.dataStride; i++) {
            this.currentStats[i] = data[(this.dataStride * this.armLevel) + i];
        }
        // At level 6 nextLevel stays -1, so statValues stays all zero and no requirement flags
        // are set.
        if (this.nextLevel > 0) {
            for (int i = 0; i < this.dataStride; i++) {
                this.statValues[i] = data[(this.dataStride * this.nextLevel) + i];
            }
            // unmetRequirements marks each unmet requirement: 0 for hero exp (heroLevels plus 1 below entry 5), 1
            // for attributes[17] below entry 6, and 2 for gold below entry 7.
            if (this.heroLevels[this.heroIndex] + 1 < this.statValues[5]) {
                this.unmetRequirements[0] = 1;
            }
            if (attributes[17] < this.statValues[6]) {
                this.unmetRequirements[1] = 1;
            }
            if (gold < this.statValues[7]) {
                this.unmetRequirements[2] = 1;
            }
        }
    }

    private void closeUpgrade() {
        changeState(8, 2);
        this.statValues = null;
    }

    private void handleWeaponUpgradeKey(int key) {
        switch (key) {
            case 0:
            case 1:
                // Keys 0 and 1 flip between the two options, and frameCount restarts.
                this.storyStage = (byte) (this.storyStage == 0 ? 1 : 0);
                this.frameCount = 0;
                break;
            case 4:
            case 5:
                {
                    // The purchase result code is always queued, so a refusal shows its reason.
                    // Only code 7 with a successful spend applies the new level and recomputes
                    // costs and battle values.
                    byte result = getPurchaseState();
                    queueNotice(result);
                    if (result == 7 && trySpend(this.statValues[7])) {
                        attributes[17] -= this.statValues[6];
                        this.armLevels[this.heroIndex] = this.nextLevel;
                        computeUpgradeCosts();
                        reset();
                        recalcBattle();
                        resetCombo();
                    }
                    break;
                }
            case 6:
                closeUpgrade();
                break;
            default:
                break;
        }
    }

    /**
     * Checks in a fixed order and reports only the first failure: 9 at max level, 4 for gold, 10
     * for exp, 8 for attributes[17], and otherwise 7.
     */
    public byte getPurchaseState() {
        if (this.nextLevel < 0) {
            return 9;
        }
        if (gold < this.statValues[7]) {
            return 4;
        }
        if (this.heroLevels[this.heroIndex] + 1 < this.statValues[5]) {
            return 10;
        }
        if (attributes[17] < this.statValues[6]) {
            return 8;
        }
        return 7;
    }

    /**
     * Returns the first itemTable row whose entry 3 equals code, or -1 when there is no table or
     * code is negative.
     */
    public byte findIndexByCode(int code) {
        if (this.itemTable == null || code < 0) {
            return -1;
        }
        for (byte idx = 0; idx < this.itemTable.length; idx++) {
            if (this.itemTable[idx][3] == code) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * In battleMode 1 or 2 this only queues action 1 or starts the encounter. Otherwise the task
     * chain moves on: the first call starts at chapterFirstTask, and later calls step forward until
     * chainPos reaches chapterTaskCount.
     */
    private void handleAdvance(int code) {
        clearNotices();
        this.tradeStep = -1;
        switch (this.battleMode) {
            case 1:
                queueNotice(1);
                break;
            case 2:
                openTaskReward();
                break;
            case 3:
                break;
            default:
                this.musicId = 0;
                if (this.chainIndex < 0) {
                    this.chainIndex = this.chapterFirstTask;
                    this.chainPos = 0;
                } else {
                    this.chainIndex++;
                    this.chainPos++;
                    if (this.chainPos >= this.chapterTaskCount) {
                        // This early return also skips the taskMarks refresh below.
                        return;
                    }
                }
                this.taskCursor = this.chainPos;
                // Stepping back and then forward leaves taskCursor where it was but pulls
                // firstQuest into a window that shows it. From 0 it wraps to the end and back to 0
                // with offset 0.
                handleTaskListKey(0);
                handleTaskListKey(1);
                this.questNpc = (byte) code;
                // On level 0 the list is skipped: direction 1 goes straight to the confirm view
                // for the task.
                if (this.level == 0) {
                    this.musicId = 1;
                    loadTask(this.chainIndex);
                }
                changeState(25, 2);
                break;
        }
        for (int i = 0; i < this.taskMarks.length; i++) {
            // Maps taskStates to 0, 1 or 2: -1 becomes 0, 0 becomes 1, and anything from 1 up
            // becomes 2.
            this.taskMarks[i] = (byte) (this.taskStates[this.chapterFirstTask + i] + 1);
            if (this.taskMarks[i] > 2) {
                this.taskMarks[i] = 2;
            }
        }
    }

    /**
     * Turns the highlighted row into an absolute task index and switches handleTaskListKey to its
     * confirm view.
     */
    private void selectCurrent() {
        this.chainPos = this.taskCursor;
        this.chainIndex = (byte) (this.chapterFirstTask + this.chainPos);
        this.musicId = 1;
        loadTask(this.chainIndex);
    }

    private void cancelSelection() {
        // Steps back to the previous task so that handleAdvance steps forward onto the same one
        // again.
        this.chainIndex--;
        this.chainPos--;
        this.battleMode = -1;
        changeState(8, 2);
    }

    private void setupPanel() {
        queueSound(60);
        // Action 13 is queued only after level 0, and event 2 is flagged only while the tutorial
        // is still running.
        if (this.level > 0) {
            queueNotice(13);
        }
        if (!this.completed) {
            this.eventFlags[2] = 1;
        }
    }

    private void handleTaskListKey(int key) {
        if (this.tradeStep >= 0) {
            handleMenuKey(key);
            return;
        }
        // direction 0 is the task list, with the same wrap and window rules as moveCursor. A task
        // with a negative taskStates entry cannot be chosen and only queues action 19.
        if (this.musicId == 0) {
            switch (key) {
                case 0:
                    if (--this.taskCursor < 0) {
                        this.taskCursor = (byte) (this.chapterTaskCount - 1);
                        this.firstQuest = (byte) (this.taskRows - this.taskRowsShown);
                        break;
                    }
                    if (this.firstQuest > this.taskCursor) {
                        this.firstQuest = this.taskCursor;
                    }
                    break;
                case 1:
                    if (++this.taskCursor >= this.chapterTaskCount) {
                        this.taskCursor = 0;
                        this.firstQuest = 0;
                        break;
                    }
                    if (this.firstQuest < this.taskCursor - this.taskRowsShown + 1) {
                        this.firstQuest = (byte) (this.taskCursor - this.taskRowsShown + 1);
                    }
                    break;
                case 4:
                case 5:
                    if (this.taskStates[this.chapterFirstTask + this.taskCursor] < 0) {
                        queueNotice(19);
                        return;
                    }
                    selectCurrent();
                    break;
                case 6:
                    cancelSelection();
                    break;
                default:
                    break;
            }
            return;
        }
        switch (key) {
            case 4:
            case 5:
                // Confirm starts the battle. If a later task has both goalProgress 6 and 7 negative,
                // submenu 3 opens and the rest is skipped.
                this.battleMode = 1;
                loadMapFile(this.taskRecord[6]);
                updateBattle();
                if (this.chainIndex > 0 && this.goalProgress[6] < 0 && this.goalProgress[7] < 0) {
                    this.tradeStep = 3;
                    break;
                }
                // A stored hero for slot 6 replaces the current hero before battle values are
                // recomputed.
                if (this.goalProgress[6] >= 0 && this.goalTargets[6] >= 0) {
                    this.heroIndex = this.goalTargets[6];
                    refreshSelection();
                    this.player.init(this.heroSequences[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
                    recalcBattle();
                }
                // Task 0 forces attackStep to 9 and sets flopUsed[3]; confirming the abandon
                // prompt in handleCharacterMenuKey undoes both.
                if (this.chainIndex == 0) {
                    this.attackStep = 9;
                    resetCombo();
                    this.flopUsed[3] = 1;
                    alignActor(GameData.doors[1][0]);
                    startLevel(1);
                }
                changeState(8, 2);
                setupPanel();
                break;
            case 6:
                cancelSelection();
                break;
            default:
                break;
        }
    }

    private void refreshSelection() {
        refreshIcons();
        refreshLabels();
    }

    // Falls back to the first hero when the selected one is not unlocked yet.
    private void validateSelection() {
        byte newIndex = this.heroIndex;
        if (newIndex > 0) {
            if (newIndex == 1 && this.cardCounts[0] < 5) {
                newIndex = 0;
            }
            if (newIndex == 2 && this.cardCounts[2] < 5) {
                newIndex = 0;
            }
        }
        // Icons and labels are refreshed only when the hero actually changes.
        if (newIndex != this.heroIndex) {
            this.heroIndex = newIndex;
            refreshIcons();
            refreshLabels();
        }
    }

    private void refreshIcons() {
        // Sends these codes to display.clearImage in this fixed order, then calls collectGarbage once.
        byte[] order = {5, 6, 8, 12, 1, 3, 9, 2, 4, 13, 37, 39};
        for (int i = 0; i < order.length; i++) {
            this.display.clearImage(order[i]);
        }
        this.display.collectGarbage();
    }

    private void refreshLabels() {
        // Sends two commands for each of heroes 0 to 2; any other index sends nothing.
        switch (this.heroIndex) {
            case 0:
                loadResource(5);
                loadResource(6);
                break;
            case 1:
                loadResource(37);
                loadResource(2);
                break;
            case 2:
                loadResource(39);
                loadResource(9);
                break;
            default:
                break;
        }
    }

/*
 * Holds the running game's shared state and drives one stage: loading stage and task data from
 * bundled resources, stepping the camera and actors, tracking task goals, switching background
 * music and building the depth-sorted draw list. Data flows from resource files into the static
 * GameData tables and the per-task arrays. The per-frame pass then reads those tables:
 * updateCamera moves every actor, updateDying feeds kills into the task counters, and updateTimer
 * checks the goals through checkStepConditions. Music changes are requested by setting finished
 * and applied once in updateMusic. rebuildRenderQueue must run after movement so that effects2
 * reflects the new positions.
 */

    /**
     * Resets the task state, then loads task i. The 7-int record at task.data[7*i..7*i+6] goes
     * into taskRecord, and taskRecord[1] three-byte rows, starting at row taskRecord[0] of
     * t_c.data, go into taskGoals. For example, with i=2 and taskRecord {10,2,...}, bytes 30..35
     * become two goal rows. Each listed goal type gets count 0 and its target; every other type
     * stays at -1. Goal types 5, 7 and 8 also fill goalMap, lastSlotC and lastSlotA.
     */
    private void loadTask(int i) {
        idleTimer = 1;
        firstAction = -1;
        firstTarget = -1;
        nextEventRow = -1;
        eventsFinished = false;

        byte[] text = readBytes("/data/dat/t_c.data");
        int[] data = readInts("/data/dat/task.data");
        taskRecord = null;
        taskGoals = null;
        goalTargets = null;
        goalProgress = null;
        goalMap = -1;
        battleMode = 1;
        taskRecord = new int[7];
        lastSlotA = -1;
        lastPosition = -1;
        lastSlotC = -1;
        for (int i2 = 0; i2 < taskRecord.length; i2++) {
            taskRecord[i2] = data[(taskRecord.length * i) + i2];
        }
        musicId = -1;
        // A negative taskRecord[4] means no task music. An odd taskStates entry for the current
        // chain picks the alternate track, and a track whose cardCounts entry has reached 5 is
        // dropped. The musicId - 21 index requires these track numbers to be at least 21.
        if (taskRecord[4] >= 0) {
            musicId = (byte) taskRecord[4];
            if (taskRecord[5] >= 0 && taskStates[chainIndex] % 2 == 1) {
                musicId = (byte) taskRecord[5];
            }
            if (cardCounts[musicId - 21] >= 5) {
                musicId = -1;
            }
        }
        taskGoals = new byte[taskRecord[1]][3];
        goalProgress = new int[9];
        // Only types present in taskGoals are reset to 0 below, so absent types keep -1 and the
        // counters ignore them.
        fillInts(goalProgress, -1);
        goalTargets = new byte[9];
        for (int i3 = 0; i3 < taskGoals.length; i3++) {
            taskGoals[i3][0] = text[(taskRecord[0] + i3) * 3];
            taskGoals[i3][1] = text[((taskRecord[0] + i3) * 3) + 1];
            taskGoals[i3][2] = text[((taskRecord[0] + i3) * 3) + 2];
            if (taskGoals[i3][0] == 5) {
                goalMap = taskGoals[i3][1];
            }
            // Goal types are used directly as indexes into the 9-slot arrays, so a type above 8 in
            // t_c.data would throw.
            goalProgress[taskGoals[i3][0]] = 0;
            if (taskGoals[i3][0] == 7) {
                lastSlotC = taskGoals[i3][1];
            }
            if (taskGoals[i3][0] == 8) {
                lastSlotA = taskGoals[i3][1];
            }
            goalTargets[taskGoals[i3][0]] = taskGoals[i3][1];
        }
        // A task whose first row has type 1-4 records that row's type and its required count as
        // the first goal.
        if (indexOfByte(taskGoals[0][0], new byte[]{1, 2, 3, 4}) >= 0) {
            firstAction = taskGoals[0][0];
            firstTarget = taskGoals[0][2];
        }

        GameData.questTexts = loadTextLines(new StringBuffer().append("/data/task/task").append(twoDigits(i)).append(".xtx").toString());
    }

    /**
     * Counts one step of goal type i when the reported value equals that type's target. For
     * example, goalTargets[1]=3 and a kill of lane 3 raises goalProgress[1] from 0 to 1 and returns
     * true. Unused types (count -1) are never advanced.
     */
    public boolean advanceStepIfMatches(int i, int i2) {
        if (goalProgress[i] >= 0 && i2 == goalTargets[i]) {
            goalProgress[i] = goalProgress[i] + 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same counting rule as advanceStepIfMatches without the result; updateDying uses it to report
     * kills by lane and by gravity.
     */
    public void getFrameBounds(int i, int i2) {
        if (goalProgress[i] >= 0 && i2 == goalTargets[i]) {
            goalProgress[i] = goalProgress[i] + 1;
        }
    }

    /**
     * Evaluates every goal row and completes the task only when all of them are met. The slot
     * array starts at zeros and each row may set its slot to 1. Multiplying slot 0 by each slot
     * then leaves 1 only if every slot is 1, and a type 7 row leaves its slot at 0.
     */
    public void checkStepConditions() {
        if (chainIndex < 0 && battleMode != 1) {
            return;
        }
        byte[] bArr = new byte[taskGoals.length];
        onGoalMap = 0;
        for (int i = 0; i < taskGoals.length; i++) {
            switch (taskGoals[i][0]) {
                case 0:
                    // Type 0: onGoalMap shows whether the current stage is the turn stage, but is
                    // reset to 0 once the stage is clear.
                    if (goalMap == currentMap) {
                        onGoalMap = 1;
                    } else {
                        onGoalMap = 0;
                    }
                    if (isClear()) {
                        bArr[i] = 1;
                        onGoalMap = 0;
                        break;
                    } else {
                        break;
                    }
                case 4:
                    // Type 4 reads its progress from attributes at the target index, rather than
                    // from counted events.
                    goalProgress[taskGoals[i][0]] = attributes[goalTargets[taskGoals[i][0]]];
                    if (goalProgress[taskGoals[i][0]] >= taskGoals[i][2]) {
                        bArr[i] = 1;
                        break;
                    }
                    break;
                case 5:
                    if (currentMap == goalTargets[taskGoals[i][0]]) {
                        bArr[i] = 1;
                        break;
                    } else {
                        bArr[i] = 0;
                        break;
                    }
                case 6:
                    bArr[i] = 1;
                    break;
                case 7:
                    break;
                case 8:
                    bArr[i] = 1;
                    break;
                default:
                    // Types 1-3 compare the counted events against the required count in column 2.
                    if (goalProgress[taskGoals[i][0]] >= taskGoals[i][2]) {
                        bArr[i] = 1;
                        break;
                    }
                    break;
            }
            // the first slot ends up 1 only if every condition is met
            bArr[0] = (byte) (bArr[0] * bArr[i]);
        }
        if (bArr[0] > 0) {
            completeLevel();
        }
    }

    /**
     * Switches the task to its finished mode and starts the savedTimer countdown that updateTimer
     * later turns into finishLevel. Stage 0 has no countdown and instead restores the player's
     * energy at once.
     */
    private void completeLevel() {
        battleMode = 2;
        advanceIfActive();
        returnCountdown = savedTimer;
        queueSound(61);
        if (currentMap == 0) {
            returnCountdown = -1;
            player.energy = player.maxEnergy;
        }
    }

    private void updateBattle() {
        if (battleMode == 1) {
            // While a task is active, this refreshes the boss index for the current chain and
            // stage and, on the lastSlotA stage, the position of lastSlotC.
            nextEventRow = findCharIndex(chainIndex, currentMap);
            if (lastSlotA == currentMap) {
                lastPosition = findIndexByCode((int) lastSlotC);
            }
        }
    }

    private void updateTimer() {
        if (frameCount < 20) {
            return;
        }
        if (battleMode == 1) {
            checkStepConditions();
        }
        // The countdown ticks once per call; reaching 0 in battle mode 2 ends the level with the
        // player's energy restored.
        if (returnCountdown >= 0) {
            returnCountdown--;
            if (returnCountdown == 40 && battleMode == 2) {
            }
            if (returnCountdown == 0 && battleMode == 2) {
                finishLevel(1);
            }
        }
    }

    /**
     * Returns to level 0 at its spawn point and marks the level done; any positive i also restores
     * the player's energy.
     */
    private void finishLevel(int i) {
        idleTimer = 1;
        startLevel(0);
        applyLevelSpawn();
        canInteract = true;
        if (i > 0) {
            player.energy = player.maxEnergy;
        }
    }

    /**
     * Applies a pending music change once per request. The table entry for state is resolved
     * first; an entry of 99 means keep the current track, or, if none is playing, the track
     * stopMusic saved. state 8 overrides this with track 5 during an alert or the level's
     * terrain track. A player is rebuilt only when the resolved track differs from the current
     * one.
     */
    private void updateMusic() {
        if (finished && musicEnabled) {
            byte b = musicTable[state];
            if (b == 99 && currentMusic >= 0) {
                b = currentMusic;
            }
            if (b == 99 && pendingMusic >= 0) {
                b = pendingMusic;
            }
            if (state == 8) {
                if (actionTimer > 0) {
                    b = 5;
                } else {
                    b = terrainMusic[level];
                }
            }
            if (b != currentMusic) {
                currentMusic = b;
                playMusic(currentMusic);
                startMusic();
            }
            finished = false;
        }
    }

    /**
     * Loads track i as a MIDI player without starting it; i=-1 stops playback instead. The number
     * is appended after "0", so i=3 opens /data/mid/03.mid and i=12 opens /data/mid/012.mid. Any
     * previous player is closed first. Volume is volumeLevel*10, so 5 gives 50 on VolumeControl's
     * 0-100 scale. Failures are only printed.
     */
    void playMusic(int i) {
        if (i == -1) {
            stopMusic();
            return;
        }
        if (!musicEnabled) {
            return;
        }

        try {
            InputStream openRead = null;
            openRead = getClass().getResourceAsStream(new StringBuffer().append("/data/mid/0").append(i).append(".mid").toString());
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
                display.collectGarbage();
            }
            musicPlayer = Manager.createPlayer(openRead, "audio/midi");
            musicPlayer.realize();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volumeLevel * 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startMusic() {
        try {
            if (musicEnabled) {
                // A loop count of -1 makes the player repeat until it is stopped or closed.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.close();
            musicPlayer = null;
            // Saving the track before clearing currentMusic lets updateMusic resume it through the
            // 99 fallback.
            pendingMusic = currentMusic;
            currentMusic = -1;
            display.collectGarbage();
            return;
        }
    }

    /**
     * Consumes the actor's pending action code, which is always reset to 0 afterwards. Code 7 sets
     * a random recoil: X is one of 0, 3, 5 or 7, and Y uses the same magnitudes but is negated
     * when the player's originY is greater than the actor's. Code 10 applies enemyAttack to the
     * actor, and other codes take their stun value from animDefaults.
     */
    public void applyAction(Actor actor) {
        switch (actor.comboCount) {
            case 0:
                break;
            case 7:
                byte[] bArr = {0, 3, 5, 7};
                actor.recoilX = bArr[randomRange(0, 4)];
                actor.recoilY = (byte) ((player.originY > actor.originY ? -1 : 1) * bArr[randomRange(0, 4)]);
                actor.requestedState = 4;
                break;
            case 10:
                applyAttackHit(enemyAttack, actor);
                break;
            default:
                actor.requestedState = animDefaults[actor.comboCount];
                break;
        }
        actor.comboCount = 0;
    }

    private void updateVisibility(Actor actor, int i) {
        if (actor.updateRects()) {
            // The visible box extends 100 px past each side and 32 px past the top and bottom of
            // the screen, measured in screen coordinates after adding the camera offset.
            actor.visible = inRect(actor.originX + cameraX, actor.originY + cameraY, -100, -32, screenWidth + 100, screenHeight + 32);
        }
    }

    public void checkTrigger(Actor actor, int collisionArg, int collisionArg2, int collisionArg3) {
        if (returnCountdown >= 0) {
            // While the post-task countdown runs, any trigger sends the actor to transition 3.
            // Otherwise the new rules apply only below cachedSlot and inside the lane's region
            // row, whose Y limit has a 10 px margin.
            transition(actor, 3, alertLevel);
        } else if (collisionArg3 < cachedSlot && collisionArg < attackRanges[(actor.lane * attackRangeStride) + 0] && collisionArg2 < attackRanges[(actor.lane * attackRangeStride) + 1] + 10) {
            applyNewRules(actor);
        }
    }

    public void updateSprite(Actor spriteArg) {
        if (spriteArg.hitCooldown > 0) {
            updateActorKind(spriteArg);
        }
    }

    public void checkRegionEnter(Actor collisionArg, int collisionArg2, int collisionArg3) {
        // Latches keyState only for a hit actor inside its lane's region whose frameCount lies
        // within the lane's inclusive parryData window [lo, hi].
        if (keyState == 0 && collisionArg.stateGroup == 1 && collisionArg2 < attackRanges[(collisionArg.lane * attackRangeStride) + 0] && collisionArg3 < attackRanges[(collisionArg.lane * attackRangeStride) + 1] && collisionArg.frameCount >= parryData[(collisionArg.lane * parryStride) + 0] && collisionArg.frameCount <= parryData[(collisionArg.lane * parryStride) + 1]) {
            keyState = 1;
        }
    }

    public static int randomInt() {
        return absInt(RND.nextInt());
    }

    public static int randomRange(int i, int i2) {
        // Returns a value from i to i+i2-1, so randomRange(0,4) yields 0..3; i2 must be positive.
        return i + (randomInt() % i2);
    }

    /**
     * Returns the first matching index, or -1 when the value is absent.
     */
    public static byte indexOfByte(int i, byte[] bArr) {
        for (int i2 = 0; i2 < bArr.length; i2++) {
            if (i == bArr[i2]) {
                return (byte) i2;
            }
        }
        return -1;
    }

    public static int absInt(int i) {
        if (i < 0) {
            i *= -1;
        }
        return i;
    }

    public int minInt(int i, int i2) {
        return i > i2 ? i2 : i;
    }

    public int maxInt(int i, int i2) {
        return i < i2 ? i2 : i;
    }

    /**
     * Sets the camera offset to anchor minus player position, clamped to lie between minCameraX
     * and 0 on X and between deltaY and 0 on Y. For example, viewSpan 120 with the player at X 50
     * gives 70, which is clamped to 0, so the view stops at the map's left edge. Actors are
     * updated after the camera is set.
     */
    private void updateCamera() {
        cameraX = viewSpan - player.originX;
        cameraY = scrollSpan - player.originY;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        updatePlayerSprites();
        updateNpcs();
    }

    private void updatePlayerSprites() {
        applyAnimationFrame(playerAttack);
        animateSprite(player);
        clampToBounds(player);
    }

    private void updateNpcs() {
        for (int i = 0; i < enemies.length; i++) {
            updateNpc(enemies[i]);
        }
    }

    private void updateNpc(Actor actor) {
        if (updateDying(actor)) {
            if (actor.actionCode == 0) {
                advanceIfActive();
            }
            actor.active = false;
            if (actionTimer > 0 && actor.actionCode > 0 && actor.gravity == 2) {
                // During an alert, a dead actor with a positive action code and gravity 2 is
                // revived one screen width to the left or right of the player, alternating sides
                // with frame parity.
                actor.resetAt(frameCount % 2 == 0 ? player.originX - screenWidth : player.originX + screenWidth, actor.originY);
            }
            if (actor.actionCode == activeIndex) {
                activeIndex = -1;
            }
        }
        if (actor.actionCode == 0 && actor.gravity == 0 && actor.energy > 0) {
            applyAnimationFrame(enemyAttack);
        }
        animateSprite(actor);
        clampToBounds(actor);
    }

    private void clampToBounds(Actor actor) {
        // Only actors with a negative action code are kept inside the horizontal limits; every
        // actor is clamped vertically.
        if (actor.actionCode < 0) {
            if (actor.originX < minSpriteX) {
                actor.originX = minSpriteX;
            }
            if (actor.originX > maxSpriteX) {
                actor.originX = maxSpriteX;
            }
        }
        if (actor.originY < minSpriteY) {
            actor.originY = minSpriteY;
        }
        if (actor.originY > maxSpriteY) {
            actor.originY = maxSpriteY;
        }
    }

    private void animateSprite(Actor actor) {
        if (!actor.active) {
            return;
        }
        // An actor advances only when hit, when no direction key is held, or when focusActor is 99
        // or equals its own action code.
        if (actor.hitCooldown != 0 || directionalKey < 0 || focusActor == 99 || focusActor == actor.actionCode) {
            if (actor.hitCooldown > 0) {
                actor.changeState(actor.requestedState);
            } else {
                actor.requestState(actor.requestedState);
            }

            // spawn every path frame that is due
            while (!actor.pathCursor.isDone() && actor.pathCursor.isElapsed()) {
                // Each due frame of the actor's path takes a free pool slot and is placed there.
                int freeSlot = findFreeSprite(actorPool);
                int[] shotFrame = actor.getPathFrame();

                // For shot types marked 0, the frame's position fields are zeroed. Frame types 17
                // and above also clear field 5, and for lower types a field 5 of 1 moves the X
                // field to screenWidth.
                if (GameData.shotTypes[shotFrame[1]] == 0) {
                    shotFrame[2] = 0;
                    shotFrame[3] = 0;
                    if (shotFrame[1] >= 17) {
                        shotFrame[5] = 0;
                    } else if (shotFrame[5] == 1) {
                        shotFrame[2] = screenWidth;
                    }
                }
                placeSprite(freeSlot, shotFrame);
                int i3 = actorPool[freeSlot].frame;

                // Pool frames 17..21 also apply a control effect to the shooting actor, using
                // field 4.
                if (i3 < 22 && i3 >= 17) {
                    applyControl(actor, i3, shotFrame[4]);
                }
                actor.pathCursor.next();
            }
        }
    }

    /**
     * Returns true when a dying actor has finished its death sequence. The first call after energy
     * hits 0 runs the kill effects once, guarded by cardCounts: drops, the experience reward and
     * its message, and task counting by lane and gravity. Later calls drive guardGauge down as a
     * countdown. With requestedState 4 or 5 the gauge is not lowered again here; otherwise each call
     * lowers it by one, and the result is true once it drops below 0.
     */
    private boolean updateDying(Actor actor) {
        if (actor.energy <= 0 && actor.deathHandled == 0) {
            actor.deathHandled = 1;
            spawnFlopEffects(actor.lane, actor.originX, actor.originY, dropValues[actor.lane]);
            if (heroLevels[heroIndex] < 98) {
                heroExperience[heroIndex] += expRewards[actor.lane];
                // Shows the experience gained above the player as a floating label with the reward
                // amount.
                addMessage(16711680, player.originX, player.originY - 50, 16777215, new StringBuffer().append("\u7ecf\u9a8c+").append(expRewards[actor.lane]).toString());
            }
            if (actor.state == 2) {
                actor.keyBuffer.clear();
                actor.effect = null;
                actor.extraShot = null;
            }
            if (battleMode == 1) {
                getFrameBounds(1, actor.lane);
                getFrameBounds(3, actor.gravity);
            }
            if (actor.gravity == 0) {
                startBossKilledFlash();
            } else if (actor.gravity == 1) {
                queueSound(63);
            }
        }
        // Once the hit reaction is over, a dead actor in a state flagged 1 waits for the last
        // frame of its sequence before slowTimer allows the countdown; other states start it at
        // once.
        if (actor.deathHandled > 0 && actor.hitCooldown == 0 && animFlags[actor.requestedState] == 0) {
            if (animFlags[actor.state] != 1) {
                actor.slowTimer = 1;
                actor.requestedState = 4;
            } else {
                actor.slowTimer = 0;
                if (actor.frameCursor + 1 >= actor.sequenceLength) {
                    actor.slowTimer = 1;
                }
            }
        }
        if (actor.slowTimer == 1) {
            // The first countdown step at a full gauge picks stun 2 for states 4 and 5 and stun 4
            // otherwise.
            if (actor.guardGauge == actor.guardMax) {
                if (actor.state == 4 || actor.state == 5) {
                    actor.requestedState = 2;
                } else {
                    actor.requestedState = 4;
                }
                actor.guardGauge--;
            }
            if (actor.requestedState == 4 || actor.requestedState == 5) {
                return actor.guardGauge < 0;
            }
            actor.requestedState = 2;
            actor.guardGauge--;
            return actor.guardGauge < 0;
        }
        return false;
    }

    // keeps the render list sorted by originY
    private void copyFrom(Sprite sprite) {
        effectCount = effects2.size();
        if (effectCount == 0) {
            effects2.addElement(sprite);
            return;
        }
        // Appends when the sprite lies below the last entry; otherwise it goes before the first
        // entry with an equal or greater originY. For example, with Y values [10,30,50] a sprite
        // at 30 lands at index 1.
        if (((Sprite) effects2.elementAt(effectCount - 1)).originY < sprite.originY) {
            effects2.addElement(sprite);
            return;
        }
        for (int i = 0; i < effectCount; i++) {
            if (((Sprite) effects2.elementAt(i)).originY >= sprite.originY) {
                effects2.insertElementAt(sprite, i);
                return;
            }
        }
    }

    /**
     * Uses the same placement rule as copyFrom, keyed on the actor's own originY only.
     */
    private void insertSprite(Actor drawActor) {
        effectCount = effects2.size();
        if (effectCount == 0) {
            insertAt(drawActor, -1);
            return;
        }
        if (((Sprite) effects2.elementAt(effectCount - 1)).originY < drawActor.originY) {
            insertAt(drawActor, -1);
            return;
        }
        for (int i = 0; i < effectCount; i++) {
            if (((Sprite) effects2.elementAt(i)).originY >= drawActor.originY) {
                insertAt(drawActor, i);
                return;
            }
        }
    }

    /**
     * Keeps an actor's effect directly after the actor, whether appended or inserted at index, so
     * the two are always drawn together.
     */
    private void insertAt(Actor actor, int index) {
        if (index < 0) {
            effects2.addElement(actor);
            if (actor.effect != null) {
                effects2.addElement(actor.effect);
            }
        } else {
            effects2.insertElementAt(actor, index);
            if (actor.effect != null) {
                effects2.insertElementAt(actor.effect, index + 1);
            }
        }
    }

    /**
     * Appends without sorting, so callers that need depth order must add in order themselves.
     */
    public void addAllRenderables(Vector vector) {
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            effects2.addElement(vector.elementAt(i));
        }
    }

    public void addSprites(Layer[] layers) {
        if (layers == null) {
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            if (!layers[i].finished) {
                copyFrom((Sprite) layers[i]);
            }
        }
    }

    private void addFlaggedSprites() {
        for (int i = 0; i < spriteTypes.length; i++) {
            if (spriteTypes[i] == 2) {
                copyFrom((Sprite) actorPool[i]);
            }
        }
    }

    /**
     * Rebuilds the draw list from scratch: the player first, then active visible enemies, then
     * defenders when both ships have tickSlot set, then effects and flagged pool sprites. All
     * except addAllRenderables are placed by originY.
     */
    private void rebuildRenderQueue() {
        effects2.removeAllElements();
        insertSprite(player);
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].active && enemies[i].visible) {
                    insertSprite(enemies[i]);
                }
            }
        }
        if (enemyAttack.atLastFrame && playerAttack.atLastFrame) {
            addSprites(defenders);
        }
        addSprites(labels);
        addFlaggedSprites();
    }

    /**
     * Loads stage stageIndex. Its recordSize-byte row from toll.data gives the music codes and
     * focus column, and three shorts from pos.data give the start X, Y and direction. Per-stage
     * map flags and regions share recordSize as their row stride. The map file is then parsed into
     * the GameData tables in a fixed order, each block prefixed by a short count, so the reads
     * below must stay in file order.
     */
    private void loadStage2(int stageIndex) {
        byte[] tollData = readBytes("/data/dat/toll.data");
        recordLength = recordSize;
        stageRecord = new byte[recordLength];
        for (int i = 0; i < stageRecord.length; i++) {
            stageRecord[i] = tollData[(recordLength * stageIndex) + i];
        }

        chapterFirstTask = stageRecord[2];
        chapterTaskCount = stageRecord[3];
        chainPos = 0;
        chainIndex = -1;
        short[] posData = readShorts("/data/dat/pos.data");
        experience = posData[(stageIndex * 3) + 0];
        startY2 = posData[(stageIndex * 3) + 1];
        startDir = posData[(stageIndex * 3) + 2];

        computeUpgradeCosts();
        byte[] fileBuffer = new byte[4];
        GameData.levelInfo = null;
        GameData.spriteFrames = null;
        GameData.doors = null;
        loadStep = 0;
        focusCol = stageRecord[1];
        mapFlags = readBytes(new StringBuffer().append("/data/dat/gx").append(stageIndex).append(".data").toString());
        deltaY = recordSize;
        attackRanges = readBytes(new StringBuffer().append("/data/dat/r").append(stageIndex).append(".data").toString());
        attackRangeStride = recordSize;

        DataInputStream dataInputStream;
        try {
            resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/data/map/m").append(stageIndex).append(".data").toString());
            new DataInputStream(resourceStream).readFully(fileBuffer);
            // the first four bytes hold the total size, header included
            int readInt = new DataInputStream(new ByteArrayInputStream(fileBuffer)).readInt();
            byte[] chunkBuffer = new byte[readInt - 4];
            new DataInputStream(resourceStream).readFully(chunkBuffer);
            resourceStream.close();
            resourceStream = null;
            dataInputStream = new DataInputStream(new ByteArrayInputStream(chunkBuffer));
        } catch (Exception e) {
            e.printStackTrace();
            resourceStream = null;
            return;
        }

        try {
            short s6 = dataInputStream.readShort();
            // The weight table holds count * levelInfoStride shorts.
            GameData.levelInfo = new short[s6 * levelInfoStride];
            for (int s7 = 0; s7 < GameData.levelInfo.length; s7++) {
                GameData.levelInfo[s7] = dataInputStream.readShort();
            }

            short s8 = dataInputStream.readShort();
            GameData.spriteFrames = new short[s8][frameWidth];
            for (int s7 = 0; s7 < GameData.spriteFrames.length; s7++) {
                for (int i3 = 0; i3 < GameData.spriteFrames[s7].length; i3++) {
                    GameData.spriteFrames[s7][i3] = dataInputStream.readShort();
                }
            }

            GameData.tilePlacements = new short[dataInputStream.readShort()];
            for (int i4 = 0; i4 < GameData.tilePlacements.length; i4++) {
                GameData.tilePlacements[i4] = dataInputStream.readShort();
            }

            GameData.groupCodes = new byte[dataInputStream.readShort()];
            for (int i5 = 0; i5 < GameData.groupCodes.length; i5++) {
                GameData.groupCodes[i5] = dataInputStream.readByte();
            }

            GameData.imageSizes = new short[dataInputStream.readShort()];
            for (int i6 = 0; i6 < GameData.imageSizes.length; i6++) {
                GameData.imageSizes[i6] = dataInputStream.readShort();
            }

            short s9 = dataInputStream.readShort();
            GameData.doors = new short[s9][][];
            for (int s10 = 0; s10 < GameData.doors.length; s10++) {
                short s11 = dataInputStream.readShort();
                GameData.doors[s10] = new short[s11][];
                for (int s12 = 0; s12 < GameData.doors[s10].length; s12++) {
                    // Animation rows are 11 shorts each, and their first field is forced to 1
                    // after reading.
                    GameData.doors[s10][s12] = new short[11];
                    for (int i7 = 0; i7 < GameData.doors[s10][s12].length; i7++) {
                        GameData.doors[s10][s12][i7] = dataInputStream.readShort();
                    }
                    GameData.doors[s10][s12][0] = 1;
                }
            }

            short s13 = dataInputStream.readShort();
            GameData.levelScripts = new short[s13][][];
            for (int s14 = 0; s14 < GameData.levelScripts.length; s14++) {
                short s15 = dataInputStream.readShort();
                GameData.levelScripts[s14] = new short[s15][];
                for (int s16 = 0; s16 < GameData.levelScripts[s14].length; s16++) {
                    GameData.levelScripts[s14][s16] = new short[10];
                    for (int i8 = 0; i8 < GameData.levelScripts[s14][s16].length; i8++) {
                        GameData.levelScripts[s14][s16][i8] = dataInputStream.readShort();
                    }
                }
            }

            short s17 = dataInputStream.readShort();
            GameData.mapSpots = new short[s17][][];
            for (int s18 = 0; s18 < GameData.mapSpots.length; s18++) {
                short s19 = dataInputStream.readShort();
                GameData.mapSpots[s18] = new short[s19][];
                for (int s20 = 0; s20 < GameData.mapSpots[s18].length; s20++) {
                    GameData.mapSpots[s18][s20] = new short[10];
                    for (int i9 = 0; i9 < GameData.mapSpots[s18][s20].length; i9++) {
                        GameData.mapSpots[s18][s20][i9] = dataInputStream.readShort();
                    }
                }
            }

            // Called between the layer block and the combo block of the stream, so it runs before
            // the combo table is read.
            buildSkillTable();
            GameData.npcPortraits = null;
            GameData.npcPortraits = new short[dataInputStream.readShort()];
            for (int i10 = 0; i10 < GameData.npcPortraits.length; i10++) {
                GameData.npcPortraits[i10] = dataInputStream.readShort();
            }
        } catch (IOException e) {
        }
    }

/*
 * Holds the whole mutable state of a running game: the player and enemy actors, several pools of
 * Layer sprites, timers, combo counters and a queue of floating damage numbers. Resource loaders
 * read a 4-byte big-endian total length, then the body, and parse it into static GameData tables.
 * Each frame, updateGame runs the timers, sprite and pickup passes in a fixed order, and
 * updateEnemies2 resolves hit and box rectangles between the player and every enemy. Hits lower
 * hp, queue damage numbers and extend the combo window. checkTriggers moves the player through
 * doors by placing them at the linked door before startLevel switches maps.
 */

    // Map files start with a 4-byte total length (header included), followed by the body.
    private void loadMapFile(int mapIndex) {
        // The first 4 bytes give the total file length; the body is that length minus 4, e.g. 1004
        // gives a 1000-byte body.
        byte[] header = new byte[4];
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream(
                    new StringBuffer().append("/data/map/m").append(this.twoDigits(mapIndex)).append(".en").toString());
            new DataInputStream(this.resourceStream).readFully(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            new DataInputStream(this.resourceStream).readFully(body);
            this.resourceStream.close();
            this.resourceStream = null;
            in = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            // On any failure the method returns before allocFlags, so GameData.levelEnemies keeps its
            // earlier contents.
            ex.printStackTrace();
            this.resourceStream = null;
            return;
        }

        this.allocFlags();

        try {
            // Format: a short group count, then for each group a short rect count followed by
            // exactly 10 shorts per rect; e.g. 1, 2 and then 20 shorts give one group of two
            // rects.
            GameData.levelEnemies = new short[in.readShort()][][];

            for (int i = 0; i < GameData.levelEnemies.length; ++i) {
                GameData.levelEnemies[i] = new short[in.readShort()][];

                for (int j = 0; j < GameData.levelEnemies[i].length; ++j) {
                    GameData.levelEnemies[i][j] = new short[10];

                    for (int k = 0; k < GameData.levelEnemies[i][j].length; ++k) {
                        // A body that ends early stops parsing without an error, and rects not yet
                        // reached stay null.
                        GameData.levelEnemies[i][j][k] = in.readShort();
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Same format and failure handling as loadMapFile, but fills GameData.enemyGroups, and the path
     * uses mapIndex as it is, with an X before the extension.
     */
    private void loadMapVariant(int mapIndex) {
        byte[] header = new byte[4];
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream(
                    new StringBuffer().append("/data/map/m").append(mapIndex).append("X.en").toString());
            new DataInputStream(this.resourceStream).readFully(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            new DataInputStream(this.resourceStream).readFully(body);
            this.resourceStream.close();
            this.resourceStream = null;
            in = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            this.resourceStream = null;
            return;
        }

        this.allocFlags();

        try {
            GameData.enemyGroups = new short[in.readShort()][][];

            for (int i = 0; i < GameData.enemyGroups.length; ++i) {
                GameData.enemyGroups[i] = new short[in.readShort()][];

                for (int j = 0; j < GameData.enemyGroups[i].length; ++j) {
                    GameData.enemyGroups[i][j] = new short[10];

                    for (int k = 0; k < GameData.enemyGroups[i][j].length; ++k) {
                        GameData.enemyGroups[i][j][k] = in.readShort();
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * True only when enemies[0] has a nonzero guardGauge, no return countdown runs (returnCountdown at or
     * below 0), and enemies[0] is dead or inactive.
     */
    public boolean canActNow() {
        if (this.enemies[0].guardGauge == 0) {
            return false;
        } else if (this.returnCountdown > 0) {
            return false;
        } else {
            return this.enemies[0].energy <= 0 || !this.enemies[0].active;
        }
    }

    // Moves the player to the linked door when standing in a door rect facing its direction.
    private void checkTriggers() {
        this.canInteract = this.canActNow();
        // Doors are checked only with input pending, interaction allowed and the player in state
        // 1.
        if (this.hasInput && this.canInteract && this.player.state == 1) {
            for (int i = 0; i < GameData.doors[this.currentMap].length; ++i) {
                // Door record: [0] must be nonzero, [1]-[4] are the rect, [5] the target door, [6]
                // the target map, and [8] the side, which must equal the player's moveMode; the
                // player is tested as a 2x2 box around its origin.
                if (GameData.doors[this.currentMap][i][5] >= -1 && GameData.doors[this.currentMap][i][0] != 0
                        && this.player.moveMode == GameData.doors[this.currentMap][i][8]
                        && this.rectsOverlap(this.player.originX - 1, this.player.originY - 1, this.player.originX + 1, this.player.originY + 1,
                        GameData.doors[this.currentMap][i][1], GameData.doors[this.currentMap][i][2],
                        GameData.doors[this.currentMap][i][3], GameData.doors[this.currentMap][i][4])) {
                    byte targetMap = (byte) GameData.doors[this.currentMap][i][6];
                    byte targetDoor = (byte) GameData.doors[this.currentMap][i][5];
                    // The player is placed using the target door's record before startLevel
                    // switches to targetMap, and the method returns after the first matching door,
                    // so at most one transition happens per call.
                    this.alignActor(GameData.doors[targetMap][targetDoor]);
                    this.startLevel(targetMap);
                    return;
                }
            }
        }
    }

    // Places the player at the given door rect's edge, depending on the door's side.
    private void alignActor(short[] data) {
        // Side 0 places the player on the rect's left edge, 1 on the top, 2 on the right and 3 on
        // the bottom; moveMode becomes the opposite side. E.g. rect (100,40)-(120,80) with side 0
        // gives origin (100,60) and moveMode 2.
        switch (data[8]) {
            case 0:
                this.player.originX = data[1];
                this.player.originY = data[2] + (data[4] - data[2] >> 1);
                this.player.moveMode = 2;
                this.player.facing = 0;
                break;
            case 1:
                this.player.originX = data[1] + (data[3] - data[1] >> 1);
                this.player.originY = data[2];
                this.player.moveMode = 3;
                break;
            case 2:
                this.player.originX = data[3];
                this.player.originY = data[2] + (data[4] - data[2] >> 1);
                this.player.moveMode = 0;
                this.player.facing = 1;
                break;
            case 3:
                this.player.originX = data[1] + (data[3] - data[1] >> 1);
                this.player.originY = data[4];
                this.player.moveMode = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Fresh Animation objects for both sides, with target and state marked as none (-1).
     */
    private void resetAttacks() {
        this.playerAttack = null;
        this.enemyAttack = null;
        this.playerAttack = new Animation();
        this.enemyAttack = new Animation();
        this.armorIndex = -1;
        this.alignment = -1;
    }

    /**
     * Does nothing unless anim is active; a negative actor slot takes the first branch, which is
     * the same sign test that canOwnerAct treats as the player.
     */
    private void applyAttackHit(Animation anim, Actor actor) {
        if (anim.atLastFrame) {
            if (actor.actionCode < 0) {
                byte level = this.attackStep;
                // Frame rows are laid out per spriteId in blocks of TILES_PER_CHAR, two attack
                // levels per row: spriteId 1, TILES_PER_CHAR 4 and level 3 give index 4 + 1 = 5.
                anim.sequenceIndex = GameData.animFrames[this.player.sequenceId * GameData.TILES_PER_CHAR + level / 2];
                actor.requestedState = anim.play(GameData.animFrames[actor.sequenceId * GameData.TILES_PER_CHAR + level / 2], -1);
                // Effect id 13 + spriteId * 10 + level, e.g. spriteId 1 and level 3 give 26.
                this.setChannel(this.findFreeChannel(), 13 + actor.sequenceId * 10 + level, actor.actionCode);
                this.player.hitCount = 1;
                this.animateSprite(actor);
                if (this.attackCount > 0) {
                    this.attackCount--;
                } else {
                    this.comboProgress = 0;
                }
            } else {
                // Other actors take their action and effect from GameData.enemyStats, columns 5
                // and 6 of the row for their kind.
                actor.requestedState = anim.play(GameData.enemyStats[GameData.enemyStatsStride * actor.lane + 5], actor.actionCode);
                this.setChannel(this.findFreeChannel(), GameData.enemyStats[GameData.enemyStatsStride * actor.lane + 6], actor.actionCode);
            }
        }
    }

    private void applyAnimationFrame(Animation anim) {
        // Advances the frame only after anim has stopped being active and its owner can act; a
        // negative owner writes to the player.
        if (!anim.atLastFrame && this.canOwnerAct(anim.variant)) {
            if (anim.variant < 0) {
                this.player.requestedState = anim.nextFrame();
            } else {
                this.enemies[anim.variant].requestedState = anim.nextFrame();
            }
        }
    }

    // A negative owner stands for the player.
    private boolean canOwnerAct(int owner) {
        return owner < 0 ? this.player.canAct() : this.enemies[owner].canAct();
    }

    private void updateDeath() {
        this.updatePlayerDeath();
    }

    /**
     * On the first call at guardMax the player gets action 4, and after that action 2 while
     * the timer counts down; with a start of 30, openDeathScreen fires and the player is deactivated
     * on the 30th call.
     */
    private void updatePlayerDeath() {
        if (this.player.energy <= 0) {
            if (this.player.guardGauge == this.player.guardMax) {
                this.player.requestedState = 4;
                this.player.guardGauge--;
            } else {
                this.player.guardGauge--;
                this.player.requestedState = 2;
                if (this.player.guardGauge <= 0) {
                    this.openDeathScreen();
                    this.player.active = false;
                }
            }
        }
    }

    /**
     * Runs once per frame: input and actors first, then the timers, combo and damage numbers, then
     * the sprite pools, and the item, bullet, drop and message passes last.
     */
    private void updateGame() {
        this.refreshCurrent();
        this.updateActors();
        if (!this.background.finished) {
            this.background.update();
        }
        if (this.directionalKey >= 0) {
            this.directionalKey--;
        }
        this.decayStun();
        this.decayInvuln();
        this.decayFlash();
        this.updateComboWindow();
        this.updateEffects();
        this.updateTriggers();
        this.tickSprites(this.actorPool);
        this.tickSprites(this.defenders);
        this.tickSprites(this.effects);
        this.tickSprites(this.bonusTemplates);
        this.tickSprites(this.labels);
        this.updateUiSprites();
        this.updateItemSprites();
        this.showPickupLabels();
        this.updateChannels();
        this.findSpot();
        this.tickMessages();
    }

    private void updateFrame() {
        this.updateEnemies2();
    }

    // Equal values flip between 0 and 1, otherwise the second value is kept.
    private byte mergeFlag(byte first, byte second) {
        // For 0/1 values the result is always the opposite of first: (0,0)->1, (1,1)->0, (0,1)->1,
        // (1,0)->0; hits use it to turn the victim away from the attacker's facing.
        return first == second ? (first == 0 ? (byte) 1 : 0) : second;
    }

    private void updateEnemies2() {
        int hit = 0;
        int target = -1;
        // A 2 in the player's keyBuffer makes every enemy hit this frame deal half again as much
        // damage.
        byte weakIndex = this.player.keyBuffer.indexOf(2);

        // Ongoing drains from the player's keyBuffer (4 and 1), applied before any collision and
        // skipped while invincible.
        if (this.actionTimer == 0) {
            if (this.player.keyBuffer.indexOf(4) >= 0) {
                this.player.energy -= this.drainDamage;
            }

            if (this.player.keyBuffer.indexOf(1) >= 0) {
                this.player.energy--;
            }
        }

        if (this.returnCountdown < 0) {
            for (int i = 0; i < this.enemies.length; ++i) {
                // Player hits enemy
                if (this.player.hasHit && this.enemies[i].hasBox && this.rectsIntersect(this.player.getHitRect(), this.enemies[i].getBoxRect())) {
                    // Only living enemies take damage, but dead ones still get recoil or the
                    // spawned sprite, and their hitCount still rises.
                    if (this.enemies[i].energy > 0) {
                        // Among all enemies hit this frame, the one with the lowest guardGauge
                        // becomes the target.
                        if (target < 0 || this.enemies[i].guardGauge < this.enemies[target].guardGauge) {
                            target = i;
                        }

                        hit = 1;
                        this.enemies[i].facing = this.mergeFlag(this.player.facing, this.enemies[i].facing);
                        if (this.aiLevel > 0) {
                            // A guard roll for kind 12 (isOutOfRange 20 at level 1, 50 at level
                            // 2), or for kind 6 while playerAttack is active; continue skips the
                            // damage, recoil and hitCount below and this enemy's attack on the
                            // player.
                            if (this.enemies[i].lane == 12 && (this.aiLevel == 1 && this.isOutOfRange(20, 0, 100)
                                    || this.aiLevel == 2 && this.isOutOfRange(50, 0, 100))) {
                                this.enemies[i].hitCount = 1;
                                this.enemies[i].requestedState = 28;
                                this.animateSprite(this.enemies[i]);
                                continue;
                            }

                            if (this.enemies[i].lane == 6 && this.playerAttack.atLastFrame && this.isOutOfRange(50, 0, 100)) {
                                this.enemies[i].hitCount = 1;
                                this.enemies[i].requestedState = 28;
                                this.animateSprite(this.enemies[i]);
                                continue;
                            }
                        }

                        // E.g. damageToEnemy 10 and comboDamageToEnemy 15 with canCombo 1 give 15,
                        // doubled to 30 when playerAttack is inactive.
                        this.enemies[i].damage = this.damageToEnemy[this.enemies[i].lane];
                        if (this.player.canCombo > 0) {
                            this.enemies[i].damage = this.comboDamageToEnemy[this.enemies[i].lane];
                        }

                        if (!this.playerAttack.atLastFrame) {
                            this.enemies[i].damage *= 2;
                        }

                        this.enemies[i].energy -= this.enemies[i].damage;
                        // The damage number floats 50 above the enemy, and canCombo is passed as
                        // its colour.
                        this.addEffect(this.enemies[i].damage, this.enemies[i].originX, this.enemies[i].originY - 50, this.player.canCombo);
                        this.incrementCombo();
                        this.addComboTime(this.actionIndexA);
                    }

                    // Without a 0 in its keyBuffer the enemy gets recoil from the damage table for
                    // the player's sprite and state; otherwise a pooled sprite appears just below
                    // the enemy.
                    if (this.enemies[i].keyBuffer.indexOf(0) < 0) {
                        this.enemies[i].comboCount = this.rollDamage(this.player);
                    } else {
                        this.placeSpriteAt(this.findFreeSprite(this.actorPool), 34, 71, this.enemies[i].originX, this.enemies[i].originY + 4, 1, 0);
                    }

                    ++this.enemies[i].hitCount;
                }

                // Once playerAttack is inactive the player loses its hurt box, so the
                // enemy-hits-player test below can't pass for any enemy this frame.
                if (!this.playerAttack.atLastFrame) {
                    this.player.hasBox = false;
                }

                // Enemy hits player
                if (this.enemies[i].hasHit && this.player.hasBox && this.rectsIntersect(this.enemies[i].getHitRect(), this.player.getBoxRect())) {
                    target = i;
                    this.player.bodyMode = this.mergeFlag(this.enemies[i].facing, this.player.facing);
                    this.player.requestedState = this.rollSpeed(this.enemies[i]);
                    this.animateSprite(this.player);
                    // The struck hero's swing ends with its state, so later enemies this frame are
                    // not hit by it (its recoil lookup needs an attack state).
                    this.player.hasHit = false;
                    // Integer half-steps: base 10 becomes 15 when the enemy's keyBuffer has 3, and
                    // 22 when the player's weakness also applies.
                    this.player.damage = this.damageToPlayer[this.enemies[i].lane];
                    if (this.enemies[i].keyBuffer.indexOf(3) >= 0) {
                        this.player.damage += this.player.damage / 2;
                    }

                    if (weakIndex >= 0) {
                        this.player.damage += this.player.damage / 2;
                    }

                    if (this.actionTimer == 0) {
                        this.player.energy -= this.player.damage;
                    }

                    this.activeIndex = i;
                    this.addComboTime(this.actionIndexB);
                    // Special effects only after a hit from an enemy in state 28 with difficulty
                    // on; the roll for kinds 0-2 is made only for enemies[0] and passes when
                    // aiTimer % 10 is exactly 0.
                    if (this.enemies[i].state == 28 && this.aiLevel > 0) {
                        if (this.enemies[i].lane == 10) {
                            this.player.doAction(4);
                        }

                        if (i == 0) {
                            this.aiTimer = randomInt();
                            if (this.enemies[i].lane == 0 && this.aiTimer % 10 == 0) {
                                this.player.doAction(2);
                            }

                            if (this.enemies[i].lane == 1 && this.aiTimer % 10 == 0) {
                                this.player.doAction(1);
                            }

                            if (this.enemies[i].lane == 2 && this.aiTimer % 10 == 0) {
                                this.enemies[i].doAction(3);
                            }
                        }
                    }
                }
            }
        }

        // After any player hit: a 2-frame stun attempt if the player is past state 1, the peak
        // combo is recorded, and the combo window restarts at 60 with a 4-frame decay.
        if (hit != 0) {
            if (this.player.state > 1) {
                this.tryStun(2);
            }

            if (this.comboHits > this.maxCombo) {
                this.maxCombo = this.comboHits;
            }

            this.comboWindow = 60;
            this.comboDecay = 4;
            this.activeIndex = target;
        }
    }

    private byte rollDamage(Actor actor) {
        return this.damageFor(actor.sequenceId, actor.state);
    }

    /**
     * Both lookups share GameData.tableIndex(sprite, state) but read different tables:
     * animDefaults gives recoil and attrTable gives the player's hit action.
     */
    private byte damageFor(int sprite, int state) {
        return this.animDefaults[GameData.tableIndex(sprite, state)];
    }

    private byte rollSpeed(Actor actor) {
        return this.pointsFor(actor.sequenceId, actor.state);
    }

    private byte pointsFor(int sprite, int state) {
        return this.equipment[GameData.tableIndex(sprite, state)];
    }

    /**
     * -1 marks each timer as idle for the decay methods; comboTimeline is a plain value and is
     * zeroed.
     */
    public void resetTimers() {
        this.stunCountdown = -1;
        this.invulnCountdown = -1;
        this.comboTimer = -1;
        this.comboTimeline = 0;
    }

    /**
     * Starts the stun timer unless it is already running.
     *
     * @param time
     * @return true on success, false otherwise
     */
    public boolean tryStun(int time) {
        if (this.stunCountdown >= 0) {
            return false;
        }
        // The byte cast wraps values above 127, and a wrapped negative value counts as idle.
        this.stunCountdown = (byte) time;
        return true;
    }

    /**
     * Decrements the stun timer by one frame, unless it's already below 0
     */
    public void decayStun() {
        if (this.stunCountdown >= 0) {
            this.stunCountdown--;
        }
    }

    /**
     * As in tryStun, the byte cast wraps: 200 becomes -56, which decayInvuln treats as already
     * expired.
     */
    public void setInvuln(int time) {
        this.invulnCountdown = (byte) time;
    }

    /**
     * Decrements the invulnerability timer by one frame, unless it's already below 0
     */
    public void decayInvuln() {
        if (this.invulnCountdown >= 0) {
            this.invulnCountdown--;
        }
    }

    /**
     * Sets the combo timer and its timeline value.
     *
     * @param comboTime
     * @param flashTime
     */
    public void setFlash(byte comboTime, int flashTime) {
        this.comboTimer = comboTime;
        this.comboTimeline = flashTime;
    }

    /**
     * Decrements the combo timer by one frame, unless it's already below 0
     */
    public void decayFlash() {
        if (this.comboTimer >= 0) {
            this.comboTimer--;
        }
    }

    /**
     * Increments the combo hit count by 1.
     */
    public void incrementCombo() {
        this.comboHits++;
    }

    /**
     * Counts down the combo window; once it runs out, the combo hits are reset.
     */
    public void updateComboWindow() {
        // After a hit sets 60/4, the first 4 calls run out comboDecay while comboWindow keeps
        // falling; on the 60th call comboWindow reaches 0, becomes -1 and comboHits resets. A new
        // hit within that time restarts the window.
        if (this.comboWindow > 0) {
            this.comboWindow--;
        }
        if (this.comboDecay > 0) {
            this.comboDecay--;
        } else if (this.comboWindow == 0) {
            this.comboWindow = -1;
            this.comboHits = 0;
        }
    }

    /**
     * Ages the queued damage numbers; older ones float upward.
     */
    public void updateEffects() {
        // With damageNumberLife at 20, a new entry drops to 19, 18 and then 17, and from that third
        // call on its y falls by 2 per call until its life passes below 0.
        for (int i = 0; i < 75; i += 5) {
            if (this.damageNumbers[i] >= 0) {
                this.damageNumbers[i]--;
                if (this.damageNumbers[i] < this.damageNumberLife - 2) {
                    this.damageNumbers[i + 3] -= 2;
                }
            }
        }
    }

    public void clearEffects() {
        for (int i = 0; i < 75; i += 5) {
            this.damageNumbers[i] = -1;
        }
    }

    /**
     * value / 10 sets a random bonus range: 35 gives spread 3 and adds randomRange(0, 3); values
     * below 10 get no bonus.
     */
    public void addEffect(int value, int x, int y, int color) {
        int spread = 0;
        if ((spread = value / 10) > 0) {
            value += randomRange(0, spread);
        }

        int slot;
        for (slot = 0; slot < 75 && this.damageNumbers[slot] >= 0; slot += 5) {
        }

        // With all 15 records in use, record 0 is overwritten.
        if (slot >= 75) {
            slot = 0;
        }

        this.damageNumbers[slot] = this.damageNumberLife;   // effect time
        this.damageNumbers[slot + 1] = value;
        // Stored in world coordinates by adding the camera offset, with x moved 10 to the left.
        this.damageNumbers[slot + 2] = x - 10 + this.cameraX;
        this.damageNumbers[slot + 3] = y + this.cameraY;
        this.damageNumbers[slot + 4] = color;
    }

    private void loadUiData() {
        byte[] header = new byte[4];
        // Cleared first, so a failed load leaves groupOffsets null instead of stale.
        GameData.groupOffsets = null;
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream("/data/other/ui.data");
            new DataInputStream(this.resourceStream).readFully(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            new DataInputStream(this.resourceStream).readFully(body);
            this.resourceStream.close();
            this.resourceStream = null;
            in = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            this.resourceStream = null;
            return;
        }

        try {
            // Format: an int count followed by that many shorts for groupOffsets, then the same for
            // groupRecords; unlike the map files, the counts here are ints.
            GameData.groupOffsets = new short[in.readInt()];

            for (int i = 0; i < GameData.groupOffsets.length; ++i) {
                GameData.groupOffsets[i] = in.readShort();
            }

            GameData.groupRecords = new short[in.readInt()];

            for (int i = 0; i < GameData.groupRecords.length; ++i) {
                GameData.groupRecords[i] = in.readShort();
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Refreshes the rectangles of the given sprite.
     *
     * @param sprite the sprite to update
     */
    private void tickSprite(Layer sprite) {
        sprite.updateRects();
    }

    /**
     * Null arrays are skipped because defenders and bonusTemplates are null on maps without
     * those spots; this calls update, not the updateRects that tickSprite calls.
     */
    private void tickSprites(Layer[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].update();
            }
        }
    }

    /**
     * Helper method to cause less trouble creating arrays of {@linkplain Layer}.
     * First, a new {@code Layer[]} with the given {@code count} will be created.
     * Then each entry will be initialized with a new {@code Layer} defaulting to the
     * finished state.
     *
     * @param count the number of {@code Layer} to create
     * @return an array containing the number of requested {@code Layer}
     */
    public Layer[] createSprites(int count) {
        Layer[] sprites = new Layer[count];
        for (int i = 0; i < count; ++i) {
            sprites[i] = null;
            sprites[i] = new Layer();
            sprites[i].finished = true;
        }
        return sprites;
    }

    /**
     * Finds a sprite slot that is finished and can be reused.
     *
     * @param array the array to traverse
     * @return the index of a finished sprite, ({@code 0} if there isn't any)
     */
    private int findFreeSprite(Layer[] array) {
        // A full pool gives 0, so callers then overwrite the sprite in slot 0.
        for (int i = 0; i < array.length; ++i) {
            if (array[i].finished) {
                return i;
            }
        }

        return 0;
    }

    /**
     * An empty array counts as all free.
     */
    private boolean allSpritesFree(Layer[] array) {
        for (int i = 0; i < array.length; ++i) {
            if (!array[i].finished) {
                return false;
            }
        }

        return true;
    }

    /**
     * data needs at least six entries, which are passed to spawn in order.
     */
    private void placeSprite(int index, int[] data) {
        this.actorPool[index].spawn(data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    private void placeSpriteAt(int index, int kindValue, int contract, int x, int y, int flip1, int flip2) {
        this.actorPool[index].spawn(kindValue, contract, x, y, flip1, flip2);
    }

    /**
     * Updates the pooled sprites' flags and lets the harmful ones hit the player.
     */
    private void updateUiSprites() {
        // Harm comes only from kinds 8 and 65 while playerAttack is active; their rects are
        // refreshed just before the test, and kind 65 also triggers doAction(4).
        for (int i = 0; i < this.actorPool.length; ++i) {
            if (this.actorPool[i].finished) {
                this.spriteTypes[i] = -1;
            } else {
                this.spriteTypes[i] = GameData.shotTypes[this.actorPool[i].frame];
                if ((this.actorPool[i].frame == 8 || this.actorPool[i].frame == 65) && this.playerAttack.atLastFrame) {
                    this.tickSprite(this.actorPool[i]);
                    if (this.rectsIntersect(this.player.getBoxRect(), this.actorPool[i].getHitRect())) {
                        if (this.actorPool[i].frame == 65) {
                            this.player.doAction(4);
                        }

                        this.player.bodyMode = this.mergeFlag(this.actorPool[i].facing, this.player.facing);
                        this.player.requestedState = 3;
                        this.player.damage = this.damageToPlayer[7];
                        if (this.actionTimer == 0) {
                            this.player.energy -= this.player.damage;
                        }

                        this.animateSprite(this.player);
                    }
                }
            }
        }
    }

    /**
     * Spawns an effect sprite in the given slot and keeps it inside the sprite bounds.
     */
    private void spawnSprite(int slot, int spriteId, int contract, int x, int y, int h, int horizontalFX) {
        // At most five of these effects are counted
        if (spriteId == 34 && (contract == 46 || contract == 48) && this.cardCounts[contract - 46] >= 5) {
            // The counter is held at 5 and nothing is spawned.
            this.cardCounts[contract - 46] = 5;
            return;
        }

        this.labels[slot].spawn(spriteId, contract, x, y, h, horizontalFX);

        // E.g. with bounds 0..320 the origin is held within 10..310.
        this.labels[slot].originX = clampInt(this.labels[slot].originX,
                this.minSpriteX + 10,
                this.maxSpriteX - 10);

        this.labels[slot].originY = clampInt(this.labels[slot].originY,
                this.minSpriteY + 10,
                this.maxSpriteY - 10);
    }

    /**
     * value <= min is tested first, so when min exceeds max, small values give min and all others
     * give max.
     */
    private int clampInt(int value, int min, int max) {
        if (value <= min) {
            return min;
        } else if (value >= max) {
            return max;
        } else {
            return value;
        }
    }

    /**
     * The sprite is finished only when applyEffect reports true; otherwise it stays and can be
     * touched again on a later frame.
     */
    private void killBullet(int slot) {
        if (applyEffect(this.labels[slot].frame,
                this.labels[slot].spawnDelay)) {
            this.labels[slot].finished = true;
        }
    }

    /**
     * Checks for every effect sprite whether the player touches it, applies it and
     * shows its label above the player.
     */
    private void showPickupLabels() {
        for (int i = 0; i < this.labels.length; ++i) {
            // A sprite can be collected only after more than 10 on its missCount, within a 20x20
            // box around its origin.
            if (!this.labels[i].finished && this.labels[i].missCount > 10
                    && rectsIntersect(this.player.getBoxRect(),
                    new int[]{this.labels[i].originX - 10,
                            this.labels[i].originY - 10,
                            this.labels[i].originX + 10,
                            this.labels[i].originY + 10})) {
                this.killBullet(i);
                // Labels come from itemNames at kind - 25, so effect kinds start at 25; kinds up
                // to 50 show "+1", and kind 69 shows "+" with its spawnDelay.
                String label = GameData.itemNames[this.labels[i].frame - 25];
                if (this.labels[i].frame <= 50) {
                    label = new StringBuffer().append(label).append("+1").toString();
                }

                if (this.labels[i].frame == 69) {
                    label = new StringBuffer().append(label).append("+").append(
                            this.labels[i].spawnDelay).toString();
                }

                // The label shows 50 above the player even when killBullet left the sprite active.
                addMessage(0, this.player.originX, this.player.originY - 50, 16777215, label);
            }
        }
    }

    private void updateItemSprites() {
        for (int i = 0; i < this.effects.length; ++i) {
            // Only unfinished kinds below 6 can be struck, and only by the player's hit rect.
            if (this.effects[i].frame < 6 && !this.effects[i].finished) {
                this.tickSprite(this.effects[i]);

                if (this.player.hasHit && rectsIntersect(this.player.getHitRect(), this.effects[i].getBoxRect())) {
                    this.handleItemPickup(i);
                }
            }

            if (this.effects[i].frame == 75 && this.effects[i].missCount > 20) {
                this.effects[i].setFrame(5);
            }
        }
    }

    private void handleItemPickup(int index) {
        // Kind 1 spawns flop effects and kind 4 an effect sprite carrying its shotSpeed; kind 5
        // changes frame and returns without the respawn below, and all other kinds go straight to
        // the respawn.
        switch (this.effects[index].frame) {
            case 1:
                spawnFlopEffects(15, this.effects[index].originX, this.effects[index].originY, this.dropValues[9]);
                break;
            case 4:
                this.spawnSprite(findFreeSprite(this.labels), 35, this.effects[index].shotSpeed, this.effects[index].originX, this.effects[index].originY, -1, this.effects[index].facing);
                break;
            case 5:
                this.effects[index].setFrame(75);
                return;
            default:
                break;
        }
        // Switch the item to its opened state
        this.effects[index].spawn(
                this.effects[index].sequenceId,
                this.effects[index].frame + 70,
                this.effects[index].originX,
                this.effects[index].originY, 1,
                this.effects[index].facing);
    }

    /**
     * Builds the spot and bonus sprites of the current map and places its items.
     */
    private void updateRects() {
        // First pass counts type 1 and type 3 spots so the arrays can be sized exactly; an array
        // stays null when its count is zero.
        int spotCount = 0;
        int bonusCount = 0;

        for (int i = 0; i < GameData.mapSpots[currentMap].length; ++i) {
            if (GameData.mapSpots[currentMap][i][3] == 1) {
                ++spotCount;
            } else if (GameData.mapSpots[currentMap][i][3] == 3) {
                ++bonusCount;
            }
        }

        this.defenders = null;
        this.bonusTemplates = null;
        if (spotCount > 0) {
            this.defenders = new Layer[spotCount];
        }

        if (bonusCount > 0) {
            this.bonusTemplates = new Layer[bonusCount];
        }

        int spotIndex = 0;
        int bonusIndex = 0;

        for (int i = 0; i < GameData.mapSpots[currentMap].length; ++i) {
            if (GameData.mapSpots[currentMap][i][3] == 1) {
                this.defenders[spotIndex] = new Layer();
                this.defenders[spotIndex++].spawn(35, GameData.mapSpots[currentMap][i][0], GameData.mapSpots[currentMap][i][1], GameData.mapSpots[currentMap][i][2], -1, 0);
            } else if (GameData.mapSpots[currentMap][i][3] == 3) {
                this.bonusTemplates[bonusIndex] = new Layer();
                this.bonusTemplates[bonusIndex++].spawn(35, GameData.mapSpots[currentMap][i][0], GameData.mapSpots[currentMap][i][1], GameData.mapSpots[currentMap][i][2], -1, 0);
            }
        }

        // Items with a non-negative field 0 fill defenders from index 0 in order, so defenders
        // must be at least that long; entries past the last item keep their previous state.
        int goalTargets = 0;

        for (int i = 0; i < this.animations[currentMap].length; ++i) {
            if (this.animations[currentMap][i][0] >= 0) {
                this.effects[goalTargets].spawn(35, this.animations[currentMap][i][0], this.animations[currentMap][i][1], this.animations[currentMap][i][2], -1, this.animations[currentMap][i][5]);
                this.effects[goalTargets].shotSpeed = this.animations[currentMap][i][4];
                ++goalTargets;
            }
        }

        // Runs only after all three sprite sets for the map have been rebuilt.
        buildSpots();
    }

    public void applyControl(Actor attacker, int levelId, int L_opt) {
        // Only levelId 17 to 21 have an effect: 17 sets key 99, 18 sets invulnerability (e.g.
        // L_opt 30 gives 30 frames), 19 keys on the attacker's slot, 20 sets key -2, and 21 knocks
        // back the others; any other id is ignored.
        switch (levelId - 17) {
            case 0:
                this.focusActor = 99;
                this.directionalKey = (byte) L_opt;
                break;
            case 1:
                this.setInvuln((byte) L_opt);
                break;
            case 2:
                this.focusActor = (byte) attacker.actionCode;
                this.directionalKey = (byte) L_opt;
                break;
            case 3:
                this.focusActor = -2;
                this.directionalKey = (byte) L_opt;
                break;
            case 4:
                this.hitOtherEnemies(-1);
                break;
            default:
                break;
        }
    }

/*
 * Keeps the hero's battle and progression state and the shop and menu logic that changes it.
 * Level-based stats come from GameData.statFormula. recalcBattle turns them into the player's
 * energy, the per-enemy damage and experience tables, and the attack-charge limits. Interaction
 * spots are taken from the stage records built by buildSkillTable and then picked by player
 * overlap. The kung-fu, food and bonus menus spend gold and then rebuild the battle values.
 * Feedback codes go into a small FIFO in noticeQueue, which tickNotice shows one at a time. Each file
 * loader copies recordSize right after its read, so that value must be the width of the file just
 * read.
 */

	// Every active, hittable enemy except the given one takes its boosted damage.
	private void hitOtherEnemies(int skipIndex) {
		for (int i = 0; i < this.enemies.length; i++) {
			if (i != skipIndex && this.enemies[i].active && this.enemies[i].hasBox) {
				// The hurt state and its 20-tick timer are set before the damage, and the number
				// pops up 50 units above the enemy on the player's layer.
				this.enemies[i].requestedState = 7;
				this.enemies[i].actionTimer = 20;
				this.enemies[i].damage = this.comboDamageToEnemy[this.enemies[i].lane];
				this.enemies[i].energy -= this.comboDamageToEnemy[this.enemies[i].lane];
				addEffect(this.enemies[i].damage, this.enemies[i].originX,
						this.enemies[i].originY - 50, player.canCombo);
			}
		}
	}

	// Collects, per stage, the objects of type 2 and shifts their fifth value by 25.
	public void buildSkillTable() {
		// The stage count is levelInfo length over levelInfoStride, so mapSpots must not hold more
		// stages than that. Each stage is scanned twice: once to size its array, once to copy.
		this.animations = new short[GameData.levelInfo.length
				/ this.levelInfoStride][][];
		int i = 0;
		for (i = 0; i < GameData.mapSpots.length; i++) {
			int count = 0;
			for (int j = 0; j < GameData.mapSpots[i].length; j++) {
				if (GameData.mapSpots[i][j][3] == 2) {
					count++;
				}
			}
			this.animations[i] = new short[count][10];
			int idx = 0;
			for (int j = 0; j < GameData.mapSpots[i].length; j++) {
				if (GameData.mapSpots[i][j][3] == 2) {
					for (int k = 0; k < this.animations[i][idx].length; k++) {
						// Only the first 10 values are copied, so every source record must have at
						// least 10.
						this.animations[i][idx][k] = GameData.mapSpots[i][j][k];
					}
					
					// The fifth value is shifted on the copy only; for example, a stored 30
					// becomes 55.
					this.animations[i][idx][4] += 25;
					idx++;
				}
			}
		}
	}

	/**
	 * Counts, over all stages, the copied records whose first value equals acId; buildSkillTable
	 * must have run first.
	 */
	public int countSkillsOf(int acId) {
		int count = 0;
		for (int i = 0; i < this.animations.length; i++) {
			for (int j = 0; j < this.animations[i].length; j++) {
				if (this.animations[i][j][0] == acId) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Record i of statFormula is read as a + b * resolveStat(c) * resolveStat(d). For example,
	 * with {10, 2, 9, 1} at level index 4 the result is 10 + 2 * 4 * 1 = 18.
	 */
	public int calcDamage(int i) {
		return GameData.statFormula[GameData.BUTTON_COUNT*i]
			+ GameData.statFormula[GameData.BUTTON_COUNT*i+1]
			 * this.resolveStat(GameData.statFormula[GameData.BUTTON_COUNT*i+2])
			 * this.resolveStat(GameData.statFormula[GameData.BUTTON_COUNT*i+3]);
	}

	// Codes -2, 9, 10 and 20 stand for values derived from the hero's level.
	private int resolveStat(int code) {
		// Worked example at level index 19: -2 gives 10, 9 gives 19, 10 gives 20 and 20 gives 3.
		// Any other code is used as a constant.
		int n = code;
		switch (code) {
		case -2:
			n = (this.heroLevels[this.heroIndex] + 1) / 2;
			break;
		case 9:
			n = heroLevels[heroIndex];
			break;
		case 10:
			n = this.heroLevels[this.heroIndex] + 1;
			break;
		case 20:
			n = (this.heroLevels[this.heroIndex] + 1) / 10 + 1;
			break;
		default:
			break;
		}
		return n;
	}

	// Raises the hero's level by one, capped at 98.
	public void upgrade() {
		this.heroLevels[this.heroIndex]++;
		if (this.heroLevels[this.heroIndex] > 98) {
			this.heroLevels[this.heroIndex] = 98;
		}
		// recalcBattle runs applyStageBonus, which empties the charges, so they are refilled after
		// it.
		recalcBattle();
		if (this.heroLevels[this.heroIndex] == 98) {
			// At the cap, heroExperience is set to the threshold itself.
			this.heroExperience[this.heroIndex] = expToNextLevel;
		}
		this.attackCount = this.attackStep;
		this.comboProgress = 100;
	}

	public void loadStats() {
		// Records 0 and 2 to 5 are used; record 1 is not read here.
		this.baseAttack = calcDamage(0);
		player.knockback = calcDamage(2);
		player.pushX = calcDamage(3);
		this.baseDefense = calcDamage(4);
		this.expToNextLevel = calcDamage(5);
	}

	private void loadManual(int id) {
		GameData.damageTable = readInts(
				new StringBuffer().append("/data/dat/man").append(id).append(".data").toString());

		// The width of a damage-table record is taken from the file just read.
		GameData.SPEED_LIMIT = recordSize;
		this.recalcBattle();
	}

	// Rebuilds the hero's combat values and the per-enemy damage and experience tables.
	private void recalcBattle() {
		loadStats();
		damageToPlayer = new int[14];
		damageToEnemy = new int[14];
		comboDamageToEnemy = new int[14];
		speedArr = new int[14];
		expRewards = new int[14];
		dropValues = new int[14];

		// These copies hold the level values before the sequence multipliers below change
		// knockback.
		int tempAttack = player.knockback;
		int tempDef = player.pushX;
		computeUpgradeCosts();
		int str = tempAttack + currentStats[1];
		int dex = tempDef + currentStats[2];
		// The byte cast wraps any sum above 127.
		player.counterChance = (byte) (this.baseDefense + currentStats[4]);
		player.maxEnergy = this.baseAttack + currentStats[3];
		applyStageBonus(player.sequenceId);
		int enemyMod = 100;
		// This is worked out before the sequence bonus, so it uses the unboosted energy: 2500
		// gives 2, and 800 is raised to 1.
		this.drainDamage = player.maxEnergy / 1000;
		if (this.drainDamage < 1) {
			this.drainDamage = 1;
		}
		// Percent bonuses are taken from knockback alone, not from str with its equipment part.
		// For example, with knockback 100, case 3 adds 50 to str and sets knockback to 150.
		// enemyMod scales experience, so 200 doubles it.
		switch (player.sequenceId) {
		case 1:
			player.maxEnergy += player.maxEnergy*50/100;
			str += player.knockback*20/100;
			player.knockback += player.knockback*20/100;
			enemyMod = 200;
			break;
		case 2:
			player.maxEnergy += player.maxEnergy*50/100;
			str -= player.knockback*20/100;
			player.knockback -= player.knockback*20/100;
			break;
		case 3:
			player.maxEnergy += player.maxEnergy;
			str += player.knockback*50/100;
			player.knockback += player.knockback*50/100;
			enemyMod = 300;
			break;
		case 4:
			player.maxEnergy += player.maxEnergy*200/100;
			str += player.knockback*200/100;
			player.knockback += player.knockback*200/100;
			break;
		case 5:
			player.maxEnergy += player.maxEnergy*100/100;
			str -= player.knockback*20/100;
			player.knockback -= player.knockback*20/100;
			enemyMod = 200;
			break;
		default:
			break;
		}
		// The table holds 14 enemy types, one record of SPEED_LIMIT ints each.
		for (int i = 0; i < this.damageToPlayer.length; i++) {
			this.speedArr[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i];
			this.speedArr[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i];
			// Enemy damage is its attack squared over dex; for example, 40 * 40 / 20 = 80. dex
			// must not be zero.
			this.damageToPlayer[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i + 1]
					* GameData.damageTable[GameData.SPEED_LIMIT
							 * i + 1] / dex;

			this.expRewards[i] = GameData.damageTable[GameData.SPEED_LIMIT
					 * i + 3];
			// For example, 30 experience with enemyMod 200 gives 60.
			this.expRewards[i] = this.expRewards[i] * enemyMod / 100;
			this.dropValues[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i + 4];
			// Player damage is str squared over the enemy's defense value, which must not be zero.
			// For example, str 50 against 25 gives 100, and the boosted value is then 150.
			this.damageToEnemy[i] = (str) * (str) / GameData.damageTable[GameData.SPEED_LIMIT
																  * i + 2];
			this.comboDamageToEnemy[i] = this.damageToEnemy[i]
					+ this.damageToEnemy[i] / 2;
		}
		// Buffs apply after the base tables are built, and energy is refilled to the final
		// maximum.
		applyBuffs();
		player.energy = player.maxEnergy;
	}

	public boolean isClear() {
		// A missing enemy list counts as cleared. An enemy only blocks clearing while it is active
		// and has hit points left.
		if (this.enemies == null)
			return true;
		for (int i = 0; i < this.enemies.length; i++) {
			if (this.enemies[i].energy > 0	&&this.enemies[i].active) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only sequences 0 to 5 have a pattern record. Its values 4 to 7 set the charge gain, the
	 * energy threshold and two action indexes. The charge limit follows the kung-fu level, capped
	 * at 9.
	 */
	private void applyStageBonus(int sequenceId) {
		if (sequenceId < 6) {
			int p = sequenceId * GameData.GRID_SIZE;
			this.attackStep = this.kungfuLevels[this.heroIndex];
			if (this.attackStep > 9)
				this.attackStep = 9;
			this.attackCount = 0;
			this.comboProgress = 0;
			this.actionIndexA = (byte) GameData.patternTable[p + 6];
			this.actionIndexB = (byte) GameData.patternTable[p + 7];
			this.continues = (byte) GameData.patternTable[p + 5];
			this.hitRangeSpan = (byte) GameData.patternTable[p + 4];
			// Bonus 3 starts the stage with all charges full instead of empty.
			if (this.flopUsed[3] > 0) {
				resetCombo();
			}
		}
	}

	// Every full 100 points of progress adds one attack charge up to the step limit.
	private void addComboTime(int n) {
		// For example, progress 90 plus 30 gives 120; with 2 of 3 charges this becomes 3 charges
		// and 20 progress. At the limit, progress is pinned at 100. One call never adds more than
		// one charge.
		if (!this.playerAttack.atLastFrame)
			return;
		this.comboProgress += n;
		if (this.comboProgress >= 100) {
			if (this.attackCount < this.attackStep) {
				this.attackCount++;
				this.comboProgress -= 100;
			} else {
				this.comboProgress = 100;
			}
		}
	}

	private void tickCombo() {
		// Charges only build up while the player's energy percent is below continues.
		if (this.player.energyPercent < this.continues) {
			addComboTime(this.hitRangeSpan);
		}
	}

	private void resetCombo() {
		this.attackCount = this.attackStep;
		this.comboProgress = 100;
	}

	/**
	 * Returns the charge count when there are charges, 0 for no charges with a full bar, and -1
	 * otherwise; tryAttack attacks on any value of 0 or more.
	 */
	private byte comboState() {
		if (this.attackCount > 0)
			return this.attackCount;
		else if (this.comboProgress >= 100)
			return 0;
		else
			return -1;
	}

	private void tryAttack() {
		if (comboState() >= 0) {
			applyAttackHit(playerAttack, player);
			idleTimer = 0;
			if (this.flopUsed[3] > 0) {
				resetCombo();
			}
		}
	}

	// Gathers the current stage's objects of types 12 to 24 as interaction spots.
	private void buildSpots() {
		// With no spots, itemTable stays null and ally stays 0, which findSpot and
		// trySpotAction check first.
		this.itemTable = (short[][]) null;
		this.selectedSpot = -1;
		this.ally = 0;
		int count = 0;
		int i = 0;
		for (i = 0; i < this.animations[this.currentMap].length; i++) {
			if (this.animations[this.currentMap][i][0] >= 12
					&& this.animations[this.currentMap][i][0] <= 24) {
				count++;
			}
		}

		if (count <= 0)
			return;

		this.itemTable = new short[count][8];
		this.ally = 1;
		int idx = 0;
		for (i = 0; i < this.animations[this.currentMap].length; i++) {
			if (this.animations[this.currentMap][i][0] >= 12
					&& this.animations[this.currentMap][i][0] <= 24) {
				this.itemTable[idx][0] = this.animations[this.currentMap][i][0];
				this.itemTable[idx][1] = this.animations[this.currentMap][i][1];
				this.itemTable[idx][2] = this.animations[this.currentMap][i][2];
				this.itemTable[idx][3] = this.animations[this.currentMap][i][6];
				this.itemTable[idx][4] = this.animations[this.currentMap][i][7];
				this.itemTable[idx][5] = (short) i;
				this.itemTable[idx][6] = this.animations[this.currentMap][i][8];
				this.itemTable[idx][7] = this.animations[this.currentMap][i][9];
				idx++;
			}
		}
	}

	// Selects the first spot whose area overlaps the player's box.
	private void findSpot() {
		if (this.ally == 0)
			return;
		// While the alert level is raised, no spot can be selected.
		if (this.alertLevel > 0) {
			this.selectedSpot = -1;
			return;
		}
		byte spot = -1;

		for (int i = 0; i < this.itemTable.length; i++) {
			// Each spot's area is 30 by 20 around its point (±15, ±10).
			if (!rectsOverlap(player.boxLeft, player.boxTop,
					player.boxRight, player.boxBottom, this.itemTable[i][1]
							- 15, this.itemTable[i][2] - 10,
							this.itemTable[i][1] + 15, this.itemTable[i][2] + 10))
				continue;

			// The first overlapping spot in table order wins, whether or not it was already
			// selected.
			spot = (byte) i;
			if (i == this.selectedSpot)
				break;
			this.selectedSpot = spot;
			break;
		}
		if (spot == -1)
			this.selectedSpot = -1;
	}

	private boolean trySpotAction() {
		this.queuedState = -1;
		if (this.ally > 0 && this.selectedSpot >= 0) {
			// A spot whose record value 8 is 0 or less runs its action at once. Otherwise its
			// state is entered first and the action id waits in queuedState.
			if (this.itemTable[this.selectedSpot][6] <= 0) {
				return runSpotAction(this.itemTable[this.selectedSpot][4]);
			} else {
				this.queuedState = (byte) this.itemTable[this.selectedSpot][4];
				enterState(this.itemTable[this.selectedSpot][6]);
				return true;
			}
		} else {
			return false;
		}
	}

	private boolean runSpotAction(int id) {
		// The marked stage and spot complete the level once in battle mode 1; the marker is then
		// set to -1 so it cannot match again.
		if (battleMode == 1 && currentMap == lastSlotA && selectedSpot == lastPosition) {
			completeLevel();
			lastSlotA = -1;
			lastPosition = -1;
		}
		switch (id) { 
		case 24:
			enterUpgrade();
			return true;
		case 25:
			// The exit spot works only after completion or with key flag 2 set; otherwise false is
			// returned as unhandled.
			if (this.completed
					|| this.hintsDismissed[2] != 0) {
				handleAdvance(this.itemTable[this.selectedSpot][3]);
				return true;
			} else {
				return false;
			}
		case 26:
			learnKungfu(this.itemTable[this.selectedSpot][3]);
			return true;
		case 27:
			openFood(this.itemTable[this.selectedSpot][3]);
			return true;
		case 28:
			openGirl();
			// The bonus slot is record value 9 minus 97, so 98 selects slot 1.
			this.girlSelect = (byte) (this.itemTable[this.selectedSpot][7] - 97);
			return true;
		default:
			return false;
		}
	}
	
	private void loadKungfuCosts() {
		int[] r = readInts("/data/dat/up_kungfu.data");
		this.damage = this.recordSize;
		this.heroFlags = new byte[r.length
				/ this.damage];

		for (int i = 0; i < this.heroFlags.length; i++) {
			// Value 1 of each kung-fu record is the shown level that the record needs;
			// checkUpgrades compares it with the next level.
			this.heroFlags[i] = (byte) r[i
					* this.damage + 1];
		}
	}

	private void learnKungfu(int slot) {
		this.changeState(26, 2);
		this.armor = (byte) slot;
		this.loadKungfuRecord();
	}

	// Loads the record of the next kung-fu level and marks which requirements are not met.
	private void loadKungfuRecord() {
		int[] r = readInts("/data/dat/up_kungfu.data");
		this.damage = this.recordSize;
		// A negative stored level is raised to 0 before use.
		if (this.kungfuLevels[this.heroIndex] < 0)
			this.kungfuLevels[this.heroIndex] = 0;
		this.availableUpgrades = new byte[3];
		this.kungfuLevel = this.kungfuLevels[this.heroIndex];
		this.records = new int[this.damage];
		// At level 9 there is no next record: the current one is shown and enemyCount is -1 to
		// mark the maximum.
		if (this.kungfuLevel >= 9) {
			this.kungfuLevels[this.heroIndex] = 9;
			this.kungfuLevel = 9;
			this.weaponLevel = -1;
			for (int j = 0; j < this.damage; j++) {
				this.records[j] = r[this.damage
						* this.kungfuLevel + j];
			}
		} else {
			if (this.kungfuLevel < 9)
				this.weaponLevel = (byte) (this.kungfuLevel + 1);
			if (this.weaponLevel > 0) {
				for (int i = 0; i < this.damage; i++) {
					// The record after the current level is loaded; record values 1, 2 and 3 are
					// the level, attribute 17 and gold it needs.
					this.records[i] = r[this.damage
							* this.weaponLevel + i];
				}
				if (this.heroLevels[this.heroIndex] + 1 < this.records[1]) {
					// A flag of 1 marks a requirement that is not met.
					this.availableUpgrades[0] = 1;
				}

				if (this.attributes[17] < this.records[2]) {
					this.availableUpgrades[1] = 1;
				}

				if (this.gold < this.records[3]) {
					this.availableUpgrades[2] = 1;
				}
			}
		}
	}

	private void clearKungfu() {
		this.changeState(8, 2);
		this.records = null;
	}

	private void handleKungfuMenu(int key) {
		switch (key) {
		case 4: case 5:
			byte result = kungfuStatus();
			// The status code is always queued as feedback, and only code 7 goes on to the
			// purchase.
			queueNotice(result);
			if (result == 7) {
				if (trySpend(this.records[3])) {
					// After the purchase the next record is loaded, and then the battle values are
					// rebuilt so the new charge limit applies. Charges are refilled last, because
					// the rebuild empties them.
					this.kungfuLevels[this.heroIndex] = this.weaponLevel;
					this.attributes[17] -= this.records[2];
					loadKungfuRecord();
					reset();
					recalcBattle();
					resetCombo();
					System.out.println(new StringBuffer().append("kf_next = ").append(weaponLevel).toString());
				}
			}
			break;
		case 6:
			clearKungfu();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order: maxed gives 9, then too little gold 4, too low level 10, too
	 * little attribute 17 8, and otherwise 7. So a player short of both gold and level sees 4.
	 */
	public byte kungfuStatus() {
		if (this.weaponLevel < 0)
			return 9;
		if (this.gold < this.records[3])
			return 4;
		if (this.heroLevels[this.heroIndex] + 1 < this.records[1])
			return 10;
		if (this.attributes[17] < this.records[2])
			return 8;
		return 7;
	}

	private void openFood(int menuIndex) {
		this.changeState(27, 2);
		this.foodId = (byte) menuIndex;
		this.expTable = readInts("/data/dat/up_food.data");
		this.stageIndex = this.recordSize;
		this.foodCount = (byte) (this.expTable.length / this.stageIndex);
		if (this.foodMenuSize <= 0)
			this.foodMenuSize = 1;
		// Price sits at record value 5, so for any hero but the first this makes entry 0 cost 999.
		if (this.heroIndex > 0)
			this.expTable[5] = 999;
		// The size is always 4 here, whatever the check above set.
		this.foodMenuSize = 4;
		this.stateFlags = new byte[this.foodMenuSize];
	}

	private void closeFood() {
		this.changeState(8, 2);
		this.expTable = null;
		this.stateFlags = null;
	}

	// Marks entries whose effect would be wasted, then handles the menu key.
	private void handleFoodMenu(int menuIndex) {
		// A flag, once set, stays set until openFood makes a new array.
		for (int i = 0; i < this.stateFlags.length; i++) {
			if (this.stateFlags[i] != 0)
				continue;
			switch (i) {
			case 0:
				// Entry 0 is wasted at full energy for hero 0. For other heroes it is wasted once
				// speed exceeds the role's base value.
				if (this.heroIndex == 0 && player.energy >= player.maxEnergy 
						|| this.heroIndex > 0 && player.speedX > GameData.actionRows[3+player.sequenceId*GameData.ACTION_COUNT]) {
					this.stateFlags[0] = 1;
				}
				break;
			case 1:
				if (player.energy >= player.maxEnergy) {
					this.stateFlags[1] = 1;
				}
				break;
			case 2:
				if (this.comboProgress >= 100 && this.attackCount == this.attackStep) {
					this.stateFlags[2] = 1;
				}
				break;
			case 3:
				if (player.energy >= player.maxEnergy && this.comboProgress >= 100	&& this.attackCount == this.attackStep) {
					this.stateFlags[3] = 1;
				}
				break;
			default:
				break;
			}
		}

		switch (menuIndex) {
		case 0:
			// The cursor wraps: going up from 0 moves to foodCount - 1.
			this.foodCursor--;
			if (this.foodCursor < 0)
				this.foodCursor = (byte) (this.foodCount - 1);
			break;
		case 1:
			this.foodCursor++;
			if (this.foodCursor >= this.foodCount)
				this.foodCursor = 0;
			break;
		case 4: case 5:
			// Feedback codes: 24 for a wasted item, 14 for a purchase and 4 for too little gold.
			if (this.stateFlags[this.foodCursor] > 0) {
				queueNotice(24);
				return;
			} else if (trySpend(this.expTable[this.stageIndex
							* this.foodCursor + 5])) {
				if (this.heroIndex > 0 && this.foodCursor == 0) {
					// For heroes other than the first, entry 0 raises move speed by 4 instead of
					// applying an item effect.
					player.setMoveSpeed(player.speedX + 4);
				} else {
					applyEffect(
							this.expTable[this.stageIndex
									* this.foodCursor + 3], 0);
				}
				queueNotice(14);
			} else {
				queueNotice(4);
			}
			break;
		case 6:
			closeFood();
			break;
		default:
			break;
		}
	}

	private void openGirl() {
		this.changeState(28, 2);
		this.girlTable = readInts("/data/dat/up_girl.data");
		this.girlRecordSize = this.recordSize;
		this.girlTotal = (byte) (this.girlTable.length / this.girlRecordSize);
		if (this.girlLevel <= 0)
			this.girlLevel = 1;
		// The level is always 4 here, whatever the check above set.
		this.girlLevel = 4;
	}

	private void closeGirl() {
		this.changeState(8, 2);
		this.girlTable = null;
	}

	private void handleGirlMenu(int menuIndex) {
		switch (menuIndex) {
		case 4: case 5:
			useGirl(this.girlSelect);
			break;
		case 6:
			closeGirl();
			break;
		default:
			break;
		}
	}

	private void resetFlops() {
		fillBytes(this.flopUsed, 0);
	}

	private void useGirl(int slot) {
		// A bonus can be bought only once per flag reset; a repeat queues code 16.
		if (this.flopUsed[slot] != 0) {
			queueNotice(16);
			return;
		}

		if (trySpend(this.girlTable[this.girlRecordSize * slot + 3])) {
			queueNotice(14);
			// The flag is set before the rebuild so that applyBuffs counts the new bonus.
			this.flopUsed[slot] = 1;
			recalcBattle();
			resetCombo();
		} else {
			queueNotice(4);
		}
	}

	// Each bought bonus raises its value by half.
	private void applyBuffs() {
		// For example, attack 100 becomes 150 and its boosted value 225. Bonus 3 changes no value
		// here; it only refills charges in other methods.
		for (int i = 0; i < 4; i++) {
			if (this.flopUsed[i] > 0) {
				switch (i) {
				case 0:
					for (int j = 0; j < this.damageToEnemy.length; j++) {
						this.damageToEnemy[j] += this.damageToEnemy[j] / 2;
						this.comboDamageToEnemy[j] = this.damageToEnemy[j]
								+ this.damageToEnemy[j] / 2;
					}
					break;
				case 1:
					player.maxEnergy += player.maxEnergy / 2;
					break;
				case 2:
					for (int j = 0; j < this.expRewards.length; j++) {
						this.expRewards[j] += this.expRewards[j] / 2;
					}

					break;
				default:
					break;
				}
			}
		}
	}

	private void loadFlops(int fileId) {
		this.flopData = readBytes("/data/dat/flop" + fileId
				+ ".data");
		this.retryCount = this.recordSize;
	}

	// Spawns the drops of one entry, kept inside the sprite bounds; negative entries only drop below the energy threshold.
	private void spawnFlopEffects(int flopType, int x, int y, int delay) {
		// The entry's first byte is the drop count, and drop ids are read from other offsets of
		// the same entry chosen by randomRange.
		byte flopCount = this.flopData[this.retryCount * flopType];
		int flopEffect = -1;
		short flopAlpha = 0;
		// The point is first kept 5 units inside the sprite bounds, then 10 units inside when
		// anything drops.
		int baseX = minInt(maxInt(x, this.minSpriteX + 5), this.maxSpriteX - 5);
		int baseY = minInt(maxInt(y, this.minSpriteY + 5), this.maxSpriteY - 5);
		int originX = 0;
		int originY = 0;
		int dropX = baseX;
		int dropY = baseY;
		
		if (flopCount > 0) {
			dropX = minInt(maxInt(dropX, this.minSpriteX + 10),
					this.maxSpriteX - 10);
			dropY = minInt(maxInt(dropY, this.minSpriteY + 10),
					this.maxSpriteY - 10);
			originX = dropX - 10;
			originY = dropY - 10;

		}
		for (int j = 0; j < flopCount; j++) {
			flopEffect = this.flopData[this.retryCount * flopType
					+ randomRange(1, 10)];
			// The first drop lands on the point, and later ones scatter from a corner 10 units up
			// and left of it.
			if (j > 0) {
				dropX = randomRange(originX, 10);
				dropY = randomRange(originY, 10);
			}
			// A negative id is replaced by another random value of the entry, and only while
			// energy is below continues.
			if (flopEffect < 0) {
				if (player.energyPercent < this.continues) {
					flopAlpha = this.flopData[this.retryCount
							* flopType + randomRange(11, 2)];
					int slot = findFreeSprite(labels);
					spawnSprite(slot, 35, flopAlpha, dropX, dropY,
							-1, 0);
					labels[slot].spawnDelay = delay;
				}
			} else {
				int slot = findFreeSprite(labels);
				spawnSprite(slot, 35, flopEffect, dropX, dropY,
						-1, 0);
				// The delay goes into each spawned effect's spawnDelay.
				labels[slot].spawnDelay = delay;
			}
		}
	}

	// Counts up one slot; the fifth hit caps it and switches to the second state.
	public void addCount(int slot, int playSfx) {
		this.cardCounts[slot]++;
		if (playSfx > 0) {
			queueSound(64);
		}
		// Two slots share a group; for example, slot 3 is group 1.
		this.stageGroup = (byte) (slot/2);
		if (this.cardCounts[slot] < 5) {
			this.animState = 0;
			loadSpecialState();
		} 
		if (this.cardCounts[slot] >= 5) {
			this.cardCounts[slot] = 5;
			this.animState = 1;
			loadSpecialState();
		}
	}

	// Id 69 adds the amount to the gold; other ids are looked up in the item effect table.
	private boolean applyEffect(int effectIdValue, int slotId) {
		if (effectIdValue == 69) {
			this.gold += slotId;
		} else {
			// The id minus 25 is the row of the item-effect table, so id 30 reads row 5.
			effectIdValue -= 25;
			switch (GameData.propData[GameData.propStride*effectIdValue]) {
			case 0: case 1: case 2:
				this.attributes[effectIdValue]++;
				break;

			case 3:
				// Only rows 21 to 25 map to counter slots 0 to 4.
				if (effectIdValue - 21 <= 4
						&& effectIdValue - 21 >= 0)
					this.addCount(
							effectIdValue - 21, 1);
				break;

			case 4: case 5:
				int d = GameData.propData[GameData.propStride*effectIdValue + 1];
				// A value of 0 restores energy and charges. A positive value heals that percent:
				// 30 of 500 adds 150, up to the maximum. -100 refills only charges, and other
				// negatives do nothing.
				if (d == 0) {
					this.attackCount = this.attackStep;
					this.comboProgress = 100;
					player.energy = player.maxEnergy;
				} else if (d > 0) {
					player.energy += player.maxEnergy
							* d / 100;
					if (player.energy > player.maxEnergy) {
						player.energy = player.maxEnergy;
					}
				} else if (d == -100) {
					this.attackCount = this.attackStep;
					this.comboProgress = 100;
				}
				break;
			case 6:
				break;

			default:
				// An unknown effect type returns false; every other path returns true.
				return false;
			}

		}
		return true;
	}

	// Records the stats before and after the level-up for display.
	private void levelUp() {
		if (heroLevels[heroIndex] >= 98)
			return;

		this.changeState(29, 2);
		this.loadStats();
		// This instance table holds the values before the level-up, and statsAfter holds them
		// after.
		this.damageTable = new int[5];
		this.damageTable[0] = heroLevels[heroIndex] + 1;
		this.damageTable[1] = player.knockback;
		this.damageTable[2] = player.pushX;
		this.damageTable[3] = this.baseAttack;
		this.damageTable[4] = this.baseDefense;
		this.upgrade();
		this.statsAfter = new int[5];
		this.statsAfter[0] = heroLevels[heroIndex] + 1;
		this.statsAfter[1] = player.knockback;
		this.statsAfter[2] = player.pushX;
		this.statsAfter[3] = this.baseAttack;
		this.statsAfter[4] = this.baseDefense;
	}

	private void handleLevelUpKey(int newState) {
		if (newState == 14) {
			checkUpgrades();
		}

	}

	private void checkUpgrades() {
		this.changeState(8, 2);
		// A new level that matches the next unlock level queues code 11 for arms or 12 for
		// kung-fu. For example, kung-fu level 2 with heroFlags[3] of 10 matches at level index
		// 9.
		if (this.armLevels[this.heroIndex] < 6
				&& this.armOffsets[this.armLevels[this.heroIndex] + 1] - 1 == heroLevels[heroIndex]) {
			queueNotice(11);
		}
		if (this.kungfuLevels[this.heroIndex] < 9
				&& this.heroFlags[this.kungfuLevels[this.heroIndex] + 1] - 1 == heroLevels[heroIndex]) {
			queueNotice(12);
		}

		// While chainIndex is 0, the charge limit is forced to 9 and filled.
		if (this.chainIndex == 0) {
			attackStep = 9;
			resetCombo();
		}
		
	}

	private void tryUpgrade() {
		// One level per call is taken; the rest of the experience carries over.
		if (this.heroLevels[this.heroIndex] < 98
				&& this.heroExperience[this.heroIndex] >= expToNextLevel) {
			heroExperience[heroIndex] -= expToNextLevel;
			levelUp();
		}
	}

	public void showNotice(byte code) {
		noticeCode = code;
		noticeTimer = 0;
		noticeDuration = 32;
		// Code 17 shows the current level's title and stays on screen twice as long.
		if (noticeCode == 17) {
			GameData.bannerTexts[17] = GameData.chapterTitles[this.level];
			noticeDuration = 64;
		}
	}

	// Puts the code into the first free slot unless the previous slot holds the same code.
	public void queueNotice(int code) {
		// For example, with [14, -1, ...], queueing 14 is dropped, while queueing 4 fills slot 1.
		// Only the last used slot is checked for repeats, and a full queue drops the code.
		for (int i = 0; i < noticeQueue.length; i++) {
			if (noticeQueue[i] < 0) {
				if (i == 0) {
					noticeQueue[i] = (byte) code;
				} else {
					if (i > 0 && noticeQueue[i - 1] != code)
						noticeQueue[i] = (byte) code;
				}
				break;
			}
		}
	}

	public void clearNotices() {
		for (int i = 0; i < noticeQueue.length; i++) {
			noticeQueue[i] = -1;
		}
		noticeCode = -1;
		noticeTimer = 0;
	}

	public void tickNotice() {
		if (this.noticeCode >= 0) {
			this.noticeTimer++;
			// A code stays for noticeDuration + 1 ticks; the next one starts on the call after it
			// clears.
			if (this.noticeTimer > this.noticeDuration) {
				this.noticeTimer = 0;
				this.noticeCode = -1;
			}
		} else {
			if (this.noticeQueue[0] >= 0) {
				showNotice(noticeQueue[0]);
				// Popping shifts every slot forward and frees the last one.
				for (int i = 0; i < this.noticeQueue.length - 1; i++) {
					this.noticeQueue[i] = this.noticeQueue[i + 1];
				}
				this.noticeQueue[this.noticeQueue.length - 1] = -1;
			}
		}
	}

	private void setTradeStep(int code) {
		tradeStep = (byte) code;
	}

/*
 * Keeps the game's shared mutable state and runs the per-tick logic that reads and changes it: a
 * trade menu driven by key codes, pooled path channels that spawn sprites, a stepped cutscene
 * script, a jump sequence that pans the camera, floating messages, stage routing and enemy AI.
 * Almost every method works through the public fields rather than through parameters, so call
 * order matters. Channels must be created before use, the save arrays must exist before a record
 * is written, and loadStage sets a stage's record and route before advanceStage walks them. Saved
 * progress goes to record 1 of a record store, written and read field by field in one fixed order.
 */

    /**
     * Trade menu state machine keyed on tradeStep. Example with elapsedTime 30 and quantity 3: the
     * tradeDirection 0 branch removes 3 units and adds 90 gold, while the other branch charges 180
     * gold, twice the rate. When gold is short, trySpend leaves everything unchanged and
     * queueNotice(4) is called instead.
     */
    private void handleMenuKey(int keyCode) {
        switch (tradeStep) {
            case 0:
                switch (keyCode) {
                    case 0:
                        // Keys 0 and 1 both toggle the direction, so either one flips it.
                        tradeDirection = (byte) (tradeDirection == 0 ? 1 : 0 );
                        return;
                    case 1:
                        tradeDirection = (byte) (tradeDirection == 0 ? 1 : 0 );
                        return;
                    case 4:
                    case 5:
                        if (tradeDirection == 0) {
                            // When turning units into gold, the quantity cannot exceed the units
                            // held in the selected row; when buying, it is capped at 100.
                            menuMax = attributes[selectedItem];
                            tradeQuantity = 1;
                            tradeStep = 1;
                            return;
                        } else {
                            menuMax = 100;
                            tradeQuantity = 1;
                            tradeStep = 1;
                            return;
                        }
                    case 6:
                        cancelMenu();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (keyCode) {
                    case 2:
                        // Wraps around: at 1, pressing key 2 gives 0, which is replaced by
                        // menuMax.
                        tradeQuantity--;
                        if (tradeQuantity <= 0) {
                            tradeQuantity = menuMax;
                        }
                        keyHeld = true;
                        return;
                    case 3:
                        tradeQuantity++;
                        if (tradeQuantity > menuMax) {
                            tradeQuantity = 1;
                        }
                        keyHeld = true;
                        return;
                    case 4:
                    case 5:
                        if (tradeDirection == 0) {
                            // If fewer units are held than requested, the key is ignored and the
                            // picker stays open.
                            if (attributes[selectedItem] >= tradeQuantity) {
                                attributes[selectedItem] -= tradeQuantity;
                                gold += tradeQuantity * elapsedTime;
                                queueNotice(23);
                                tradeStep = 2;
                                return;
                            }
                            return;
                        } else if (!trySpend(tradeQuantity * elapsedTime * 2)) {
                            queueNotice(4);
                            return;
                        } else {
                            attributes[selectedItem] += tradeQuantity;
                            queueNotice(23);
                            tradeStep = 2;
                            return;
                        }
                    case 6:
                        tradeStep = 0;
                        return;
                    default:
                        return;
                }
            case 2:
                if (keyCode == 4) {
                    // After a completed trade, only key 4 closes the menu.
                    tradeStep = -1;
                    return;
                }
                return;
            case 3:
                if (keyCode == 5) {
                    tradeStep = -1;
                    loadStage(11, 0);
                }
                if (keyCode == 6) {
                    tradeStep = -1;
                    closeScreen();
                }
                return;
            default:
                return;
        }
    }

    private void cancelMenu() {
        tradeStep = -1;
    }

    private boolean trySpend(int n) {
        // A balance exactly equal to n is enough; on failure gold is untouched.
        if (gold < n) {
            return false;
        }
        gold -= n;
        return true;
    }

    private void createChannels() {
        // Must run before any other channel method, since they dereference every slot.
        for (int i = 0; i < channels.length; i++) {
            PathCursor one = new PathCursor();
            channels[i] = one;
        }
    }

    private void setChannel(int i, int i2, int i3) {
        channels[i].reset(i2, i3);
    }

    /**
     * Returns the first finished channel, or 0 when all are busy, so a new path then overwrites
     * channel 0.
     */
    private int findFreeChannel() {
        int i = 0;
        while (true) {
            if (i >= channels.length) {
                i = 0;
                break;
            }
            if (channels[i].isDone()) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Each running channel drains every entry that has come due within this one tick. Entries
     * whose second value is 9 go to background.spawn; all others are placed into a free actorPool
     * sprite.
     */
    private void updateChannels() {
        for (int i2 = 0; i2 < channels.length; i2++) {
            if (!channels[i2].isDone()) {
                while (!channels[i2].isDone() && channels[i2].isElapsed()) {
                    int findFreeSprite = findFreeSprite(actorPool);
                    int[] frame = channels[i2].getFrame(0, 0, 0);
                    if (frame[1] == 9) {
                        background.spawn(frame[0], frame[1], frame[2], frame[3], 1, frame[5]);
                        channels[i2].next();
                    } else {
                        placeSprite(findFreeSprite, frame);
                        int i3 = actorPool[findFreeSprite].frame;
                        // A placed sprite whose frame is 17..21 also drives an actor: the player
                        // when the channel's mode is negative, otherwise enemies[mode].
                        if (i3 < 22 && i3 >= 17) {
                            if (channels[i2].mode < 0) {
                                applyControl(player, i3, frame[4]);
                            } else {
                                applyControl(enemies[channels[i2].mode], i3, frame[4]);
                            }
                        }
                        channels[i2].next();
                    }
                }
            } else {
                // A finished channel clears armorIndex and alignment if they still point at
                // it, so stale indices are not reused.
                if (i2 == armorIndex) {
                    armorIndex = -1;
                }
                if (i2 == alignment) {
                    alignment = -1;
                }
            }
            // Every channel, finished or not, is advanced once per tick.
            channels[i2].advance();
        }
    }

    private void queueSound(int i) {
        // Takes a free pool sprite and places an entry carrying the given id, so the id travels
        // through the sprite pool like any other placed sprite.
        placeSpriteAt(findFreeSprite(actorPool), 34, i, 0, 0, 1, 0);
    }

    /**
     * With bossFlashTimer started at 40, the tenth tick reaches 30 and queues the entry chosen by
     * enemies[0].actionType. Once it reaches -1, every later tick calls playDeathSound.
     */
    private void updateBossKilledFlash() {
        tickSprites(actorPool);
        updateUiSprites();
        if (bossFlashTimer >= 0) {
            bossFlashTimer--;
        } else {
            playDeathSound();
        }
        if (bossFlashTimer == 30) {
            queueSound(55 + enemies[0].actionType);
        }
    }

    private void startBossKilledFlash() {
        changeState(12, 2);
        bossFlashTimer = 40;
    }

    private void playDeathSound() {
        changeState(8, 2);
    }

    private void allocFlags() {
        // One flag per ten entries of GameData.levelInfo; a length of 50 gives 5 flags.
        bossPanShown = null;
        bossPanShown = new byte[GameData.levelInfo.length / 10];
    }

    private void startBossPan() {
        // Refused while enemies[0] has positive gravity or this hero already used it.
        if (enemies[0].gravity > 0 || bossPanShown[currentMap] > 0) {
            return;
        }
        changeState(30, 2);
        bossPanPhase = 0;
        phaseTimer = 0;
        clearEffects();
        // Half a tenth of the horizontal gap, truncated toward zero. A gap of 400 gives 20 per
        // tick; over the 10 ticks of phase 0 that pans the camera by 200 before the clamp.
        bossPanStep = (short) ((player.originX - enemies[0].originX) / 10 / 2);
        bossPanShown[currentMap] = 1;
        rebuildDrawList();
    }

    private void resetPlayer() {
        changeState(8, 2);
        clearEffects();
    }

    private void loadStageData() {
        // Resets every script cursor so advanceScript restarts from record 0. The first record
        // always runs at step 0, because branchTarget starts at 0 rather than being read from the
        // script.
        script = readInts("/data/dat/zero.data");
        scriptStride = recordSize;
        dialogText = loadTextLines("/data/other/zero.xtx");
        scriptStep = 0;
        markerState = 0;
        loopFlag = 0;
        bestCombo = 0;
        scriptRecord = 0;
        branchTarget = 0;
        scriptTimer = 0;
        changeState(31, 2);
    }

    private void enterStage() {
        // Drops the cutscene data before switching to the stage scene; only entries of route 13
        // whose magnitude is below 100 are preloaded.
        dialogText = null;
        script = null;
        dialogLines = null;
        outroFrames = null;
        display.clearZoomImage();
        state = 1;
        loadCounter = 0;
        pickHint();
        for (int i2 = 0; i2 < routeTable[13].length; i2++) {
            if (absInt(routeTable[13][i2]) < 100) {
                display.clearImage(routeTable[13][i2]);
            }
        }
    }

    private void handlePrologueKey(int key) {
        // Key 14 skips the rest of a running cutscene.
        if (scriptActive && key == 14) {
            enterStage();
        }
    }

    private void advanceScript() {
        // Runs every record scheduled for the current step before moving on. Once records run out,
        // branchTarget becomes -1 and never matches, because scriptStep only grows.
        while (scriptStep == branchTarget) {
            runScriptStep();
        }
        scriptStep++;
        // scriptEndStep is the step count at which the cutscene ends; opcode 8 sets it.
        if (scriptStep >= scriptEndStep) {
            enterStage();
            return;
        }
        if (markerState > 0) {
            scriptActive = true;
            scriptTimer++;
            // Plays the loaded intro frames once. With 6 frames the timer runs 1..5, and at 5
            // (greater than 4) it returns to 0 and clears fired and loopFlag. dialogLines must
            // have been loaded by opcode 2 before opcode 3, since its length is read here.
            if (scriptTimer > dialogLines.length - 2) {
                scriptTimer = 0;
                markerState = 0;
                loopFlag = 0;
            }
        }
    }

    private void runScriptStep() {
        // Reads the opcode and argument from the record at scriptRecord; the record's first int, its
        // step, was already used as branchTarget.
        int i = script[(scriptRecord * scriptStride) + 1];
        int i2 = script[(scriptRecord * scriptStride) + 2];
        switch (i) {
            case 0:
                bestCombo = i2;
                break;
            case 1:
                helpPage = (byte) i2;
                break;
            case 2:
                loadIntroFrames(i2);
                scriptTimer = 0;
                break;
            case 3:
                markerState = 1;
                scriptTimer = 0;
                break;
            case 4:
                markerState = 0;
                break;
            case 5:
                display.loadZoomImage(i2);
                break;
            case 6:
                loopFlag = 1;
                break;
            case 7:
                loopFlag = 0;
                break;
            case 8:
                scriptEndStep = i2;
                break;
            default:
                break;
        }
        scriptRecord++;
        // Looks ahead so branchTarget always holds the step of the next unread record.
        if (scriptRecord * scriptStride >= script.length) {
            branchTarget = -1;
        } else {
            branchTarget = script[scriptRecord * scriptStride];
        }
    }

    /**
     * Body layout after the length header: an int count followed by that many shorts for
     * dialogLines, then the same for outroFrames. If the file cannot be opened or read,
     * dialogLines stays null; a truncated body leaves the arrays partly filled.
     */
    private void loadIntroFrames(int n) {
        byte[] bArr = new byte[4];
        dialogLines = null;
        DataInputStream dataInputStream;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/zero" + n + ".data");
            new DataInputStream(resourceStream).readFully(bArr);
            // the first four bytes hold the total length, header included
            byte[] bArr2 = new byte[new DataInputStream(new ByteArrayInputStream(bArr)).readInt() - 4];
            new DataInputStream(resourceStream).readFully(bArr2);
            resourceStream.close();
            resourceStream = null;
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bArr2));
        } catch (Exception e2) {
            e2.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            dialogLines = new short[dataInputStream.readInt()];
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = dataInputStream.readShort();
            }
            outroFrames = new short[dataInputStream.readInt()];
            for (int i2 = 0; i2 < outroFrames.length; i2++) {
                outroFrames[i2] = dataInputStream.readShort();
            }
        } catch (IOException e) {
        }
    }

    private void rebuildDrawList() {
        // Order matters for drawing: player first, then enemies, defenders and effects, before the
        // render queue is rebuilt.
        effects2.removeAllElements();
        copyFrom((Sprite) player);
        int i = 1;
        // enemies[0] is left out of the list except during the jump sequence, when bossPanPhase is above
        // 0.
        if (bossPanPhase > 0) {
            i = 0;
        }
        if (enemies != null) {
            for (int i2 = i; i2 < enemies.length; i2++) {
                if (enemies[i2].active) {
                    copyFrom((Sprite) enemies[i2]);
                }
            }
        }
        addSprites(defenders);
        addSprites(effects);
        rebuildRenderQueue();
    }

    private void updateBossPan() {
        switch (bossPanPhase) {
            case 0:
                // Phase 0 pans for 10 ticks, counting phaseTimer up to 10; phase 2 counts it back
                // down and pans back for 10 ticks, so the two pans cancel unless a clamp cut one
                // short.
                phaseTimer++;
                if (phaseTimer >= 10) {
                    bossPanPhase = 1;
                    enemies[0].setFrame(21);
                    enemies[0].requestedState = 0;
                }
                cameraX += bossPanStep;
                break;
            case 1:
                animateSprite(enemies[0]);
                if (enemies[0].isLastFrame()) {
                    bossPanPhase = 2;
                    break;
                }
                break;
            case 2:
                phaseTimer--;
                if (phaseTimer <= 0) {
                    resetPlayer();
                }
                cameraX -= bossPanStep;
                break;
            default:
                break;
        }
        // The camera stays within minCameraX..0.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraX < minCameraX) {
            cameraX = minCameraX;
        }
        rebuildDrawList();
        startBossPan();
    }

    public void initSaveData() {
        resetSaveData();
    }

    private void loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("glue6", true);
            // Fields are read in exactly the order saveRecord writes them. A change to one method
            // must be mirrored in the other, or every later field shifts. A failure midway leaves
            // the earlier fields loaded and the rest as they were.
            byte[] data = new byte[recordStore.getRecordSize(1)];
            data = recordStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dais = new DataInputStream(bais);
            readInts(dais, heroLevels);
            readInts(dais, heroExperience);
            gold = dais.readInt();
            level = dais.readByte();
            mode = dais.readByte();
            mood = dais.readByte();
            readBytes(dais, armLevels);
            readBytes(dais, kungfuLevels);
            foodMenuSize = dais.readByte();
            tipIndex = dais.readByte();
            girlLevel = dais.readByte();
            readInts(dais, cardCounts);
            readInts(dais, attributes);
            readInts(dais, slotRequired);
            readInts(dais, taskStates);
            // The trailing byte written by saveRecord is read back here into aliveCount.
            aliveCount = dais.readByte();
            dais.close();
            bais.close();
        } catch (Exception ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private void initRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("glue6", true);
            // A first run adds a one-byte placeholder, which becomes record 1, and then overwrites
            // it with default save data and a trailing 0.
            if (recordStore.getNumRecords() <= 0) {
                byte[] data = {0};
                recordStore.addRecord(data, 0, data.length);
                initSaveData();
                saveRecord(0);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("rms_Init_Record have error.").append(e.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    private void saveRecord(int n) {
        try {
            recordStore = RecordStore.openRecordStore("glue6", true);
            byte[] bArr = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(stream);
            this.writeInts(output, this.heroLevels);
            this.writeInts(output, this.heroExperience);
            output.writeInt(gold);
            output.writeByte(level);
            output.writeByte(mode);
            output.writeByte(mood);
            this.writeBytes(output, this.armLevels);
            this.writeBytes(output, this.kungfuLevels);
            output.writeByte(foodMenuSize);
            output.writeByte(tipIndex);
            output.writeByte(girlLevel);
            this.writeInts(output, this.cardCounts);
            this.writeInts(output, this.attributes);
            this.writeInts(output, this.slotRequired);
            this.writeInts(output, this.taskStates);
            // The caller's flag is appended last: 0 from initRecordStore and 1 from checkLevelUp.
            output.writeByte((byte) n);
            bArr = stream.toByteArray();
            // Always overwrites record 1, so initRecordStore must have created it.
            recordStore.setRecord(1, bArr, 0, bArr.length);
            output.close();
            stream.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public void resetSaveData() {
        heroLevels = new int[3];
        heroExperience = new int[3];
        gold = 0;
        level = mode = mood = 0;
        armLevels = new byte[3];
        kungfuLevels = new byte[3];
        foodMenuSize = tipIndex = girlLevel = 0;
        cardCounts = new int[5];
        attributes = new int[21];
        slotRequired = new int[10];
        // -1 marks a locked slot; only slot 0 starts at 0.
        fillInts(slotRequired, -1);
        slotRequired[0] = 0;
        taskStates = new int[64];
        fillInts(taskStates, -1);
        taskStates[0] = 0;
        // Zeroes every index i with (i - 1) divisible by 7, that is 1, 8, 15 … 57, so with index 0
        // ten entries start open and the rest stay -1.
        for (int i = 1; i < taskStates.length; i++) {
            if ((i - 1) % 7 == 0) {
                taskStates[i] = 0;
            }
        }
        // Replaces the gold value of 0 set above with 5000.
        resetGold();
    }

    public void resetGold() {
        gold = 5000;
    }

    // each message takes five slots: timer, value, x, y, anchor
    public void tickMessages() {
        for (int i = 0; i < 75; i += 5) {
            if (messageSlots[i] >= 0) {
                messageSlots[i] = messageSlots[i] - 1;
                // A message rests for its first three ticks, then rises 2 units per tick. For
                // example, a message started at clock 10 begins moving when its timer reaches 7,
                // and frees itself when the timer passes 0.
                if (messageSlots[i] < clock - 2) {
                    messageSlots[i + 3] = messageSlots[i + 3] - 2;
                }
            }
        }
    }

    public void clearMessages() {
        for (int i = 0; i < 75; i += 5) {
            messageSlots[i] = -1;
            messageTexts[i] = "";
        }
    }

    public void addMessage(int anchor, int x, int y, int hp, String text) {
        int i = 0;
        // Pushes every occupied slot before the first free one up by 16 so the new text does not
        // overlap them. When all fifteen are busy, slot 0 is overwritten.
        while (i < 75) {
            if (messageSlots[i] < 0) {
                break;
            }
            messageSlots[i + 3] = messageSlots[i + 3] - 16;
            i += 5;
        }
        if (i >= 75) {
            i = 0;
        }
        messageSlots[i] = clock;
        messageSlots[i + 1] = hp;
        // Stored in world coordinates, shifted left by 10, by adding the camera offset.
        messageSlots[i + 2] = (x - 10) + cameraX;
        messageSlots[i + 3] = y + cameraY;
        messageSlots[i + 4] = anchor;
        messageTexts[i] = text;
    }

    private void clearLevelUp() {
        alertLevel = -1;
    }

    private void setLevelUp() {
        alertLevel = 1;
    }

    private void checkLevelUp() {
        // Requires a pending alert, more than 20 frames and a negative noticeCode.
        if (alertLevel <= 0 || frameCount <= 20 || noticeCode >= 0) {
            return;
        }
        slotRequired[level]++;
        level++;
        // With ten slots, going from level 9 to 10 is out of range, so level returns to 9 and act
        // 15 is loaded instead of 21. advanceStage later turns act 21 into openChapterSelect and act 15
        // into openStaffRoll.
        if (level < slotRequired.length) {
            // Unlocks the new level's slot if it was still -1.
            if (slotRequired[level] < 0) {
                slotRequired[level] = 0;
            }
            loadStage(0, 21);
        } else {
            level--;
            loadStage(0, 15);
        }
        saveRecord(1);
        alertLevel = -1;
    }

    public void pickHint() {
        String[] ss = loadTextLines("/data/other/ss.xtx");
        // Picks a random line from the hint file each time a stage is entered or loaded.
        loadingText = ss[randomInt() % ss.length];
    }

    private void loadStage(int flashTimer, int choiceIndex) {
        loadCounter = 0;
        // Stage 12 writes settings and closes the screen without loading any stage data.
        if (flashTimer == 12) {
            writeSettings();
            closeScreen();
            return;
        }
        this.flashTimer = (byte) flashTimer;
        this.choiceIndex = (byte) choiceIndex;
        changeState(32, 2);
        byte[] data = readBytes("/data/dat/toll.data");
        recordLength = recordSize;
        stageRecord = new byte[recordLength];
        // Copies the record for the current level. With recordLength 8 and level 3, bytes 24..31
        // are copied.
        for (int i = 0; i < stageRecord.length; i++) {
            stageRecord[i] = data[(recordLength * level) + i];
        }
        // Byte 1 of the record is the id that route command 101 later shows.
        loadStep = stageRecord[1];
        pickHint();
    }

    private void advanceStage() {
        loadCounter++;
        // When the route is exhausted, the next screen is chosen from the stage and act set by
        // loadStage.
        if (loadCounter >= routeTable[flashTimer].length) {
            loadingText = null;
            if (flashTimer == 0) {
                if (choiceIndex == 3) {
                    onCancel();
                } else if (choiceIndex == 21) {
                    openChapterSelect();
                } else if (choiceIndex == 15) {
                    openStaffRoll();
                }
            }
            if (flashTimer > 0 && flashTimer < 11 && choiceIndex == 8) {
                startLevel();
            }
            if (flashTimer == 11) {
                initCharacterSelect();
            }
            if (flashTimer == 12) {
                closeScreen();
            }
            if (flashTimer == 13) {
                loadStageData();
            }
            if (state == (byte) 8) {
                startBossPan();
                return;
            }
            return;
        }
        byte route = routeTable[flashTimer][loadCounter];
        int abs = absInt(route);
        // magnitudes below 100 are resource ids, the rest are commands
        if (abs < 100) {
            // The sign picks the operation: positive shows the resource and negative hides it.
            if (route > 0) {
                display.loadImageGroup(abs);
            } else {
                display.unloadImage(abs);
            }
        } else {
            switch (route) {
                case -102:
                    refreshIcons();
                    return;
                case -101:
                    byte[] bArr = new byte[]{(byte) 28, (byte) 29, (byte) 30, (byte) 31, (byte) 32, (byte) 36};
                    for (int i4 = 0; i4 < bArr.length; i4++) {
                        display.clearImage(bArr[i4]);
                    }
                    display.collectGarbage();
                    return;
                case 101:
                    display.loadImageGroup(loadStep);
                    return;
                case 102:
                    display.collectGarbage();
                    return;
                case 103:
                    display.loadEarthImages(level);
                    return;
                case 104:
                    // A chosen hero is reset to 0 if its counter, cardCounts[0] for 1 or
                    // cardCounts[2] for 2, is below 5.
                    if (heroIndex > (byte) 0) {
                        if (heroIndex == (byte) 1 && cardCounts[0] < 5) {
                            heroIndex = 0;
                        }
                        if (heroIndex == (byte) 2 && cardCounts[2] < 5) {
                            heroIndex = 0;
                        }
                    }
                    refreshLabels();
                    return;
                default:
                    return;
            }
        }
    }

    public void applyHit(Actor actor) {
        switch (actor.landingFrames) {
            default:
                return;
        }
    }

    public void updateActors() {
        if (!player.active) {
            return;
        }
        updateVisibility(player, -1);
        // The full AI runs only with input enabled and frameCounter at 20 or more; otherwise enemies
        // merely turn to face the player.
        if (hasInput && frameCounter >= 20) {
            if (battleMode == 1 && (chainIndex == 20 || chainIndex == 32)) {
                advanceIfActive();
            }
            keyState = 0;
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if (enemies[i2].requestedState != 2 && enemies[i2].active) {
                    if (enemies[i2].lane < 0) {
                        enemies[i2].requestedState = 0;
                        return;
                    }
                    updateVisibility(enemies[i2], i2);
                    if (i2 == 0) {
                        tryTriggerEvent(enemies[i2]);
                    }
                    int abs = absInt(enemies[i2].originX - player.originX);
                    int abs2 = absInt(enemies[i2].originY - player.originY);
                    int roll = randomRange(0, 100);
                    if (enemies[i2].stateFlag <= 1 && enemies[i2].landingFrames != 3) {
                        // An enemy faces 1 when its box lies right of the player and 0 when it
                        // lies left; facing is unchanged while the player is inside the box.
                        if (enemies[i2].boxLeft > player.originX) {
                            enemies[i2].facing = 1;
                        } else if (enemies[i2].boxRight < player.originX) {
                            enemies[i2].facing = 0;
                        }
                    }
                    checkRegionEnter(enemies[i2], abs, abs2);
                    transition(enemies[i2], 1, aiLevel);
                    // Only action types 1, 7 and 8 use the range row. With attackRangeStride 2 and type
                    // 7, attackRanges[14] minus 20 is the horizontal reach and attackRanges[15] the vertical
                    // reach; an attackRanges[14] of 60 allows gaps up to 39.
                    if ((enemies[i2].actionType == 1 || enemies[i2].actionType == 8 || enemies[i2].actionType == 7)
                            && abs < attackRanges[enemies[i2].actionType * attackRangeStride] - 20
                            && abs2 < attackRanges[enemies[i2].actionType * attackRangeStride + 1]) {
                        transition(enemies[i2], 4, aiLevel);
                    }
                    checkTrigger(enemies[i2], abs, abs2, roll);
                    updateSprite(enemies[i2]);
                    advanceSequence(enemies[i2]);
                    applyAction(enemies[i2]);
                }
            }
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].boxLeft > player.originX) {
                enemies[i].facing = 1;
            } else if (enemies[i].boxRight < player.originX) {
                enemies[i].facing = 0;
            }
        }
    }

    public void updateActorKind(Actor actor) {
        // Dispatches on gravity: 0, 1 and 2 select a rule set, and other values do nothing.
        switch (actor.gravity) {
            case 0:
                applyCaseRules(actor);
                return;
            case 1:
                applyGotoRules(actor);
                return;
            case 2:
                applyTimedRules(actor);
                return;
            default:
                return;
        }
    }

    public boolean isOutOfRange(int i, int i2, int i3) {
        // True when a randomRange(i2, i3) draw falls below i, so i works as a chance threshold
        // within that range.
        return randomRange(i2, i3) < i;
    }

/*
 * Drives enemy decision making and a timed sprite stage. Each Actor has a state in landingFrames
 * and a cursor in airTime into a byte sequence: aiInputs maps sequenceId and state to a row of
 * aiInputTable, and that row is read from its last index downward. transition enters a state and
 * advanceSequence steps the cursor. The apply*Rules methods choose target states from actionType,
 * aiLevel, energy and random rolls. loadStage, updateSpriteScene and unloadStage run a stage that
 * spawns Layer sprites on set frames; loadStage must run before updateSpriteScene, because sprites is
 * null otherwise.
 */

	/**
	 * In cases 5 and 7, lowEnergyFlag works as a one-shot latch, so the low-energy check fires once
	 * until something clears it. In case 5 the break means state 7 is tried only when the state 3
	 * check fails.
	 */
	public void applyTimedRules(Actor actor) {
		switch (actor.actionType) {
		case 5 :
			if (this.aiLevel >= 0 && actor.lowEnergyFlag == 0 && actor.energyPercent < 30) {
				actor.lowEnergyFlag = 1;
				if (isOutOfRange(20, 0, 100)) {
					transition(actor, 3, this.aiLevel);
					break;
				}

				if (this.aiLevel > 0 && isOutOfRange(20, 0, 100)) {
					transition(actor, 7, this.aiLevel);
					this.updateEnemies();
				}
			}
			break;
		case 6 :
			if (actor.energyPercent < 30 && this.aiLevel > 0) {
				// Only levels 1 and 2 can switch to state 5, and they pass different chance
				// arguments. Higher levels make no change here.
				if (this.aiLevel == 1 && isOutOfRange(20, 0, 100)) {
					transition(actor, 5, this.aiLevel);
				} else if (this.aiLevel == 2 && isOutOfRange(60, 0, 100)) {
					transition(actor, 5, this.aiLevel);
				}
			}
			break;
		case 7 :
			if (this.aiLevel > 0 && actor.energyPercent < 20) {
				if (actor.lowEnergyFlag == 0) {
					actor.lowEnergyFlag = 1;
					if (isOutOfRange(20, 0, 100)) {
						transition(actor, 3, this.aiLevel);
					}
				}
			}
			break;
		default :
			break;
		}

	}

	/**
	 * Below 30 percent energy the actor is rebuilt once through runSubtask, latched by
	 * lowEnergyFlag.
	 */
	public void applyCaseRules(Actor actor) {

		if (actor.energyPercent < 30 && actor.lowEnergyFlag == 0) {
			this.runSubtask(actor);
			actor.lowEnergyFlag = 1;
		}

		if (actor.actionType == 2 && this.randomInt() % 100 < 10) {
			transition(actor, 7, this.aiLevel);
		}

		if (actor.actionType == 4 && actor.isAerial > 0 && actor.extraShot == null) {
			actor.doAction(0);
		}

	}

	public void applyGotoRules(Actor actor) {

		int step = 0;
		byte level = this.aiLevel;
		// per level: energy threshold, chance and target state
		if (actor.energyPercent < this.lowEnergyRules[level][0]
				&& this.isOutOfRange(this.lowEnergyRules[level][1], 0, 100)) {
			transition(actor, this.lowEnergyRules[level][2], this.aiLevel);
		}

		switch (actor.actionType) {
		case 10 :
			if (actor.lowEnergyFlag == 0 && actor.energyPercent < 30) {
				// The chance argument drops by 20 per level: 60 at level 0, 40 at level 1, 20 at
				// level 2.
				if (this.isOutOfRange(60 - this.aiLevel * 20, 0, 100)) {
					actor.lowEnergyFlag = 1;
					transition(actor, 5, this.aiLevel);
				}
			}
			break;
		case 11 :
			if (this.aiLevel > 0 && actor.lowEnergyFlag == 0 && actor.isAerial > 0) {
				actor.lowEnergyFlag = 1;
			}

			if (actor.isAerial > 0 && actor.extraShot == null) {
				actor.doAction(0);
			}
			break;
		default :
			break;
		}

	}

	/**
	 * The roll is stored so that applyNewRules can use the same value for both the state choice
	 * and the parity test.
	 */
	private void rollRandomValue() {
		this.randomRoll = this.randomRange(0, 101);
	}

	/**
	 * The actor always attempts a transition: to 7 when the roll is below
	 * aiActions[aiActionStride*actionType+aiLevel], otherwise to 2. For example, aiActionStride 3,
	 * actionType 2 and level 1 read index 7. The attempt can still be refused by priority.
	 */
	public void applyNewRules(Actor actor) {

		this.rollRandomValue();
		if (this.randomRoll < this.aiActions[this.aiActionStride * actor.actionType + this.aiLevel]) {
			this.transition(actor, 7, this.aiLevel);
		} else {
			this.transition(actor, 2, this.aiLevel);
		}

		switch (actor.gravity) {
		case 0 :
			// airTime equal to the last index means the state 7 sequence has not advanced yet.
			if (actor.landingFrames == 7
					&& (actor.airTime == this.aiInputTable[this.aiInputs[this.aiInputStride * actor.sequenceId + actor.landingFrames]].length
							- 1)
					&& this.randomRoll % 2 == 0 && actor.actionType != 1) {
				actor.hitCount = 10;
			}

			if (actor.actionType == 1 && actor.landingFrames == 7) {
				this.updateEnemies();
			}
			break;
		default :
			break;
		}

	}
	
	/**
	 * Returns a new array in reverse order and leaves source untouched. For example, {1,2,3} gives
	 * {3,2,1}, and an empty array gives an empty array.
	 */
	public byte[] reverseBytes(byte[] source) {

		byte[] reversed = new byte[source.length];
		int from = source.length - 1;
		int length = source.length;

		for (int to = 0; to < length; --from) {
			reversed[to] = source[from];
			++to;
		}

		return reversed;
	}

	/**
	 * Sequences are read from the end, so after this they play in their stored order. Calling it
	 * twice restores the original arrays.
	 */
	public void reverseAllTables() {
		for (int i = 0; i < this.aiInputTable.length; i++) {
			this.aiInputTable[i] = this.reverseBytes(this.aiInputTable[i]);
		}
	}

	/**
	 * Leaving state 5 or 6 removes the key that entering it added, doAction(9) or doAction(6).
	 */
	public void handleHitAction(Actor actor) {
		switch (actor.landingFrames) {
		case 5 :
			actor.removeKey(9);
			break;
		case 6 :
			actor.removeKey(6);
			break;
		default :
			break;
		}
	}

	/**
	 * Guards run in order: actionCode 0 refuses state 3, a negative table entry means no sequence,
	 * and equal or higher current priority keeps the current state. State -1 skips the priority
	 * check.
	 */
	public void transition(Actor actor, int state, int level) {
		
		if(actor.actionCode == 0 && state == 3) return;

		// This steering runs before the guards, so it happens even when the transition is refused.
		if (actor.landingFrames == 1 && actor.isLastFrame()) {
			this.steerTowards(actor, this.randomRange(0, 100) % 2);
		}
		
		byte tableIndex = this.aiInputs[actor.sequenceId * this.aiInputStride + state];

		// no sequence for this state
		if (tableIndex < 0) {
			return;
		}

		if (actor.landingFrames >= 0 && this.priorityTable[actor.landingFrames] >= this.priorityTable[state]) {
			return;
		}

		// When leaving state 3, the per-state setup below is skipped. Only the state, target and
		// cursor change.
		boolean wasState3 = false;
		if (actor.landingFrames == 3) {
			wasState3 = true;
		}

		this.handleHitAction(actor);
		actor.landingFrames = (byte) state;
		actor.setLastPosition(this.player.originX, this.player.originY);
		actor.airTime = (byte) (this.aiInputTable[tableIndex].length - 1);

		if (wasState3) {
			return;
		}

		switch (state) {
		case 1 :
			this.steerTowards(actor, this.randomRange(0, 100) % 2);
			break;
		case 2 :
			actor.moveMode = actor.facing == 0 ? 2 : 0;
			break;
		// This is the opposite of steerTowards on the x axis, so the actor moves away from its
		// target and faces that way.
		case 3 :
			actor.doAction(5);
			actor.moveMode = actor.originX > actor.lastX ? 2 : 0;
			actor.facing = (byte) (actor.moveMode == 2 ? 0 : 1);
			break;
		case 4 :
			actor.moveMode = actor.facing == 0 ? 0 : 2;
			break;
		case 5 :
			actor.doAction(9);
			actor.moveMode = actor.facing == 0 ? 2 : 0;
			break;
		case 6 :
			actor.doAction(6);
			break;
		case 7 :
			if (actor.actionType == 4 || actor.actionType == 8) {
				actor.moveMode = actor.facing == 0 ? 0 : 2;
				actor.doAction(8);
				break;
			}

			if (actor.actionType == 1 || actor.actionType == 5) {
				actor.moveMode = actor.originX > actor.lastX ? 2 : 0;
				actor.doAction(7);
				break;
			}

			actor.moveMode = actor.facing == 0 ? 0 : 2;
			break;
		default :
			break;
		}

	}

	/**
	 * Runs only when the actor's current animation ends. It copies the sequence value into
	 * requestedState and moves the cursor down. In state 6 the cursor moves only when applyRangeRule
	 * sets it.
	 */
	public void advanceSequence(Actor actor) {

		if (actor.isLastFrame()) {

			byte value;
			if ((value = this.currentTableValue(actor)) != -99) {
				actor.requestedState = value;

				if (actor.landingFrames == 6) {
					this.applyRangeRule(actor, actor.airTime);
				} else {
					--actor.airTime;
				}

				// In state 2 with nonzero gravity, a random entry replaces the step value. airTime
				// -1 then ends the sequence on the next call.
				if(actor.landingFrames == 2 && actor.gravity != 0) {
					byte tableIndex = this.aiInputs[actor.sequenceId * this.aiInputStride + actor.landingFrames];
					if(this.aiInputTable[tableIndex].length > 1) {
						actor.requestedState = this.aiInputTable[tableIndex][this.randomInt() % this.aiInputTable[tableIndex].length];
						actor.airTime = -1;
					}
				}

			} else {
				if (actor.landingFrames == 3) {
					this.transition(actor, 3, this.aiLevel);
				} else {
					// Otherwise the actor returns to state 0, aimed at the player's current
					// position.
					actor.setLastPosition(this.player.originX, this.player.originY);
					actor.landingFrames = 0;
					actor.requestedState = 0;
				}
			}
		}
	}

	// returns -99 once the sequence is exhausted
	public byte currentTableValue(Actor actor) {

		// Because -99 is the end marker, sequences must not store -99 as data.
		if(actor.airTime < 0) {
			return -99;
		}
		return this.aiInputTable[this.aiInputs[this.aiInputStride * actor.sequenceId + actor.landingFrames]][actor.airTime];
	}

	/**
	 * The value is the current cursor. When a case's position test passes, the cursor moves to
	 * value-1. For example, at cursor 3, an actor more than 30 left of its target gets moveMode 1
	 * and cursor 2.
	 */
	public void applyRangeRule(Actor actor, int value) {

		switch (value) {
		case 0 :
			this.transition(actor, 2, this.aiLevel);
			break;
		case 1 :
			if (actor.originX - actor.lastX < 30) {
				actor.airTime = 0;
			}
			break;
		case 2 :
			if (this.absInt(actor.originY - actor.lastY) < 20) {
				actor.airTime = 1;
				actor.moveMode = 2;
			}
			break;
		case 3 :
			if (actor.originX < actor.lastX - 30) {
				actor.moveMode = 1;
				actor.airTime = 2;
			}
			break;
		case 4 :
			// moveMode 3 applies by default and becomes 0 when the vertical gap exceeds 20.
			actor.moveMode = 3;

			if (this.absInt(actor.originY - actor.lastY) > 20) {
				actor.airTime = 3;
				actor.moveMode = 0;
			}
			break;
		case 5 :
			if (actor.originX > actor.lastX) {
			}
			break;
		default :
			break;
		}
	}

	/**
	 * Grounded actors only. The actor is rebuilt as sequenceId+14 with its position, facing, lane,
	 * damage and actionCode. Energy is saved and restored around init.
	 */
	private void runSubtask(Actor actor) {
		if (actor.isAerial == 0) {
		int energy = actor.energy;
		int maxEnergy = actor.maxEnergy;
		actor.init(actor.sequenceId + 14,actor.facing,actor.lane,actor.originX,actor.originY,actor.hitDamage,actor.actionCode);
		actor.energy = energy;
		actor.maxEnergy = maxEnergy;
		actor.requestedState = 27;
		// State -1 lets the next transition skip the priority check.
		actor.landingFrames = -1;
		this.animateSprite(actor);
		}
	}

	/**
	 * On axis 0, moveMode 2 means the target has a larger x and 0 a smaller x. On axis 1, 1 or 3
	 * is set only for a gap over 11.
	 */
	public void steerTowards(Actor actor, int axis) {

		if (axis == 0) {
			if (actor.originX < actor.lastX) {
				actor.moveMode = 2;
			} else if (actor.originX > actor.lastX) {
				actor.moveMode = 0;
			}
		} else {
			if (actor.originY - actor.lastY > 11) {
				actor.moveMode = 1;
			} else if (actor.lastY - actor.originY > 11) {
				actor.moveMode = 3;
			}
		}
	}

	/**
	 * With cartExtraStride 2 and stage 1: items run from cartExtraData[2] up to cartExtraData[4], exclusive,
	 * over cartExtraData[3] frames. dialogTimer starts at -1 so the first update is frame 0.
	 */
	public void loadStage(int stage) {

		this.clearNotices();
		this.dialogTimer = -1;

		this.animState = (byte) stage;
		this.bestScore = this.cartExtraData[stage * this.cartExtraStride];
		this.lastScore = this.cartExtraData[(stage + 1) * this.cartExtraStride];
		this.stageFrames = this.cartExtraData[stage * this.cartExtraStride + 1];
		this.changeState(33, 2);

		this.sprites = new Vector();
		this.cartFile = this.loadTextLines("/data/other/cart.xtx")[stage];
	}

	public void updateSpriteScene() {
		if (++this.dialogTimer >= this.stageFrames) {
			this.unloadStage();
			return;
		}

		for (int i = 0; i < this.sprites.size(); ++i) {
			((Layer) this.sprites.elementAt(i)).update();
			if (!((Layer) this.sprites.elementAt(i)).active) {
				this.sprites.removeElementAt(i--);
			}
		}

		// cartData rows are cartCounter wide, with the spawn frame in column 0. The rows must be
		// sorted by frame, because a row whose frame has passed stops spawning for the rest of the
		// stage.
		while (this.bestScore < this.lastScore && this.dialogTimer == this.cartData[this.bestScore * this.cartCounter]) {
			this.spawnSprite();
			++this.bestScore;
		}

	}

	/**
	 * Columns 1 to 6 go to Layer.init in the order 1,2,4,5,3,6, so cartCounter must be at least 7.
	 */
	public void spawnSprite() {
		Layer layer = new Layer();
		int[] values = new int[this.cartCounter];

		for (int i = 0; i < values.length; ++i) {
			values[i] = this.cartData[this.bestScore * this.cartCounter + i];
		}

		this.printInts(values);

		layer.init(values[1], values[2], values[4], values[5], values[3], values[6], 0);
		this.sprites.addElement(layer);
	}

	/**
	 * After this, sprites is null, so updateSpriteScene must not run until the next loadStage.
	 */
	public void unloadStage() {
		this.changeState(this.defaultKey, 2);
		this.sprites.removeAllElements();
		this.sprites = null;
		this.cartFile = null;
	}

	/**
	 * Key 6 ends the stage early.
	 */
	public void handleSpriteSceneKey(int key) {
		switch (key) {
		case 6 :
			unloadStage();
			break;
		default :
		}

	}

	public void reset() {
		queueNotice(21);
		saveRecord(1);
	}

	private void loadSpecialState() {
		changeState(34, 2);
	}

	private void handleHeroCardKey(int value) {
		if (value == 14) {
			loadFallbackState();
		}
	}

	private void loadFallbackState() {
		changeState(8, 2);
	}

	/**
	 * The fixed codes always go first. Then each hero other than heroIndex adds its pair; for
	 * example, heroIndex 1 sends 5,6 and 39,9 but not 37,2. collectGarbage comes last.
	 */
	private void writeSettings() {
		this.display.clearImage(8);
		this.display.clearImage(12);
		this.display.clearImage(1);
		this.display.clearImage(3);
		this.display.clearImage(4);
		this.display.clearImage(13);
		if (this.heroIndex != 0) {
			this.display.clearImage(5);
			this.display.clearImage(6);
		}

		if (this.heroIndex != 1) {
			this.display.clearImage(37);
			this.display.clearImage(2);
		}

		if (this.heroIndex != 2) {
			this.display.clearImage(39);
			this.display.clearImage(9);
		}

		this.display.collectGarbage();
	}
}
