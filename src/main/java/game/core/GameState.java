/*
 * Holds the whole mutable state of the game as public and package fields, plus fixed index and
 * state codes kept as byte and int constants. The constructor first lets the declared initializers
 * run, then gives nearly every field its starting value, records the screen size and its centre,
 * and replaces the shared random generator. After that it fills the data tables in a fixed order:
 * allocateTables, loadNpcData once per entry of GameData.labelStrings, loadUiData, resetSaveData,
 * and finally the music list read. Other code works by reading and writing these fields directly,
 * so the values set here are the only defaults any reader can rely on.
 */
package game.core;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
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
    public Drawable _drawable;
    /**
     * These four start at -1 through their declared initializers, which run before the constructor
     * body; the body then sets only _counter to 0, so _cursor, _timer and _ticks keep -1.
     */
    public int _counter = -1;
    public int _cursor = -1;
    public int _timer = -1;
    public int _ticks = -1;
    /**
     * Static, so every GameState shares one generator; each construction replaces it with a fresh
     * Random, and any reference taken earlier still points to the old generator.
     */
    public static Random _rng = null;
    public int _screenW;
    public int _screenH;
    /**
     * Derived once in the constructor from the screen size by a right shift and never updated, so
     * they go stale if _screenW or _screenH is later changed.
     */
    public int _centerX;
    public int _centerY;
    /**
     * Blank finals, so Java requires the constructor to assign each exactly once; they are
     * instance fields, so each GameState carries its own copy. NONE is -1, and T_ACTION through
     * T_CHEST run without gaps from 0 to 16.
     */
    public final int NONE;
    public final int T_ACTION;
    public final int T_FLOOR;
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
     * Package-private, unlike most fields; bossIntroPlayed starts as true, not false.
     */
    int screen;
    boolean itemSelected;
    boolean bossIntroPlayed;
    /**
     * Byte codes for the state field. The values run 0 to 37 with no repeats, then NO_ACTION is -1
     * and the last two are 49 and 50, so 38 to 48 belong to no constant here; keyG shares the 0 to
     * 37 run with value 9.
     */
    public static final byte STATE_INIT = 0;
    public static final byte STATE_SPAWN = 1;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_RUN = 3;
    public static final byte STATE_GUARD = 4;
    public static final byte STATE_IDLE = 5;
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
    public static final byte STATE_MENU = 22;
    public static final byte STATE_TALK = 23;
    public static final byte STATE_DEAD = 24;
    public static final byte STATE_LEAP = 25;
    public static final byte STATE_DIALOG = 26;
    public static final byte STATE_END = 27;
    public static final byte STATE_PRAY = 28;
    public static final byte STATE_RETREAT = 29;
    public static final byte STATE_STAGGER = 30;
    public static final byte STATE_FLINCH = 31;
    public static final byte STATE_CUTSCENE = 32;
    public static final byte STATE_DODGE = 33;
    public static final byte STATE_GRAB = 34;
    public static final byte STATE_BURST = 35;
    public static final byte STATE_RISE = 36;
    public static final byte STATE_SLIDE = 37;
    public static final byte NO_ACTION = -1;
    public static final byte CODE_SPECIAL = 49;
    public static final byte STATE_END2 = 50;
    /**
     * state ends the constructor at 0, the value of STATE_INIT, while stateFrame, savedState and
     * nextState start at -1 and so match no non-negative code.
     */
    public byte state;
    public byte stateFrame;
    public byte savedState;
    public byte nextState;
    /**
     * Both start at -1, outside any valid row or column index.
     */
    public int selectedRow;
    public int selectedColumn;
    /**
     * Private pair: pendingData starts null and pendingLimit at 10.
     */
    private byte[] pendingData;
    private byte pendingLimit;
    public byte[] mapData;
    public byte lifeCount;
    public int scrollX;
    public int scrollY;
    public int offsetX;
    public int offsetY;
    public int frameCounter;
    /**
     * Final byte indexes, all distinct, but not contiguous: 10, 11, 19, 24, 38, 40 and 41 are
     * skipped, so the constant count is not one more than the largest value, 49.
     */
    final byte IMG_LOGO;
    final byte IMG_TITLE;
    final byte IMG_MENU;
    final byte IMG_FRAME;
    final byte IMG_ARROW;
    final byte IMG_CURSOR;
    final byte IMG_FONT;
    final byte IMG_NUMBER;
    final byte IMG_ICON;
    final byte IMG_BAR;
    final byte IMG_FACE;
    final byte IMG_DIALOG;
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
     * valueTable starts null with valueCount and valueIndex at 0, so code must check for null
     * before indexing it.
     */
    public int[] valueTable;
    public int valueCount;
    public int valueIndex;
    public byte stepIndex;
    public int moveX;
    public int moveY;
    public int targetX;
    public int targetY;
    public int destX;
    public int destY;
    public int moveTimer;
    public byte direction;
    public byte lastDirection;
    public int posX;
    public int posY;
    /**
     * Private I/O handles. The constructor sets inputStream to null, does not assign recordStore,
     * and leaves it at Java's default of null.
     */
    private InputStream inputStream;
    public int readPosition;
    public int recordId;
    private RecordStore recordStore;
    public boolean loading;
    public boolean saving;
    public boolean paused;
    public byte pauseIndex;
    /**
     * Both start null, so hero and actors must be assigned before anything dereferences them.
     */
    public GameObject hero;
    public GameObject[] actors;
    /**
     * Plain byte defaults: walkSpeed 10, runSpeed 7, stepSize 5, animDelay 4, animFrames 2.
     */
    public byte walkSpeed;
    public byte runSpeed;
    public byte stepSize;
    public byte animDelay;
    public byte animFrames;
    public boolean visible;
    /**
     * FACING_RIGHT is 1 and FACING_LEFT is 0; facing starts at 0, equal to FACING_LEFT.
     */
    public final byte FACING_RIGHT;
    public final byte FACING_LEFT;
    public byte facing;
    /**
     * Each is given a new three-element zero array, so the two never share storage.
     */
    public int[] baseStats;
    public int[] bonusStats;
    public int cameraX;
    public int cameraY;
    public int mapWidth;
    public int mapHeight;
    public byte layerCount;
    public byte[] layerData;
    /**
     * eventState starts at -1 while eventType, eventIndex, eventCount and eventTimer start at 0,
     * and eventData and eventParams stay null.
     */
    public byte eventType;
    public int eventIndex;
    public byte[] eventData;
    public byte eventCount;
    public short[] eventParams;
    public byte eventState;
    public short eventTimer;
    public byte dialogType;
    public byte dialogLine;
    public int dialogTimer;
    byte dialogPage;
    /**
     * Private. menuItems has six entries, the last being -1, the same value as NONE; attackFrames
     * and attackSprites both have five entries, so one index can read both in step.
     */
    private byte[] menuItems;
    public byte menuIndex;
    private byte[] attackFrames;
    private byte[] attackSprites;
    private byte attackIndex;
    public byte attackStep;
    private byte attackTimer;
    /**
     * optionCount is not set to a literal; it is taken from optionList.length, so it follows the
     * list when entries are added or removed. Example: five entries give optionCount 5, one more
     * than optionsVisible's 4.
     */
    private byte[] optionList;
    public byte optionIndex;
    public byte optionOffset;
    public byte optionScroll;
    public byte optionCount;
    public byte optionsVisible;
    public String[] optionLabels;
    public String titleText;
    /**
     * TEXT_MARGIN is 2 and MAX_LINES is 5; textLines also starts at 5, equal to MAX_LINES, and
     * lineHeight is 21.
     */
    public final byte TEXT_MARGIN;
    public byte textIndex;
    public byte textLines;
    public String[] textBuffer;
    public byte textOffset;
    public byte textScroll;
    public byte textPage;
    public byte lineHeight;
    public byte textSpeed;
    public int textTimer;
    public final byte MAX_LINES;
    /**
     * shopItems starts null with shopCount 0; the selected fields all start at -1, outside valid
     * array indexes, while equipSlot starts at 0.
     */
    public byte shopIndex;
    public byte shopPage;
    public String[] shopItems;
    public byte shopCount;
    public int selectedItem;
    public byte selectedWeapon;
    public byte selectedArmor;
    public byte selectedAccessory;
    public byte selectedSkill;
    public byte equipSlot;
    /**
     * battleTarget, battleAction, battleDamage, battleHeal and battleResult start at -1; battleWon
     * and battleEnded start false, and battlePhase at 0.
     */
    public byte battleTarget;
    public byte battleAction;
    public short battleDamage;
    public short battleHeal;
    public int battleResult;
    public boolean battleWon;
    public byte battlePhase;
    public boolean battleEnded;
    /**
     * Each status array gets seven zero entries, while partySize and enemyCount start at 0, so the
     * counts, not the array lengths, say how many entries are in use.
     */
    public byte[] partyStatus;
    public byte[] enemyStatus;
    public byte partySize;
    public byte enemyCount;
    public byte turnIndex;
    public byte turnCount;
    /**
     * experience, gold, inventoryCount, inventoryScroll and inventoryCursor start at 0;
     * inventorySize is 8 and inventoryColumns 3.
     */
    public int experience;
    public int gold;
    public int inventorySize;
    public int inventoryCount;
    public int inventoryScroll;
    public int inventoryCursor;
    public byte inventoryPage;
    public byte inventoryColumns;
    public GameObject targetActor;
    /**
     * PANEL_WIDTH is a short of 130 and PANEL_ROWS a byte of 5, both fixed per instance.
     */
    public final short PANEL_WIDTH;
    public final byte PANEL_ROWS;
    /**
     * Three three-entry icon arrays, each starting with 0; iconData starts null and iconSize is 8.
     */
    public byte[] weaponIcons;
    public byte[] armorIcons;
    public byte[] accessoryIcons;
    public byte iconIndex;
    public byte[] iconData;
    public byte iconSize;
    /**
     * questFlags and questValues start null and activeQuest starts at -1; MAX_QUESTS is fixed at
     * 6.
     */
    public int[] questFlags;
    public int[] questValues;
    public byte questIndex;
    public byte activeQuest;
    public final byte MAX_QUESTS;
    /**
     * keyItems gets three zero entries; the skill arrays start null with skillCount 0, next to
     * MAX_SKILLS 7.
     */
    public byte[] keyItems;
    public byte[] skillLevels;
    public byte[] skillIds;
    public byte skillCount;
    public final byte MAX_SKILLS;
    public int[] skillCosts;
    public final byte SKILL_COLUMNS;
    /**
     * skillTable starts null, even though SKILL_COLUMNS (3) and SKILL_ROWS (9) are fixed.
     */
    public byte[][] skillTable;
    public final byte SKILL_ROWS;
    /**
     * npcPositions and npcStates start null; npcIndex and npcTarget start at -1, npcRange at 176,
     * and npcCount at 0.
     */
    public int[] npcPositions;
    public byte[] npcStates;
    public byte npcIndex;
    public short npcTimer;
    public short npcRange;
    public int npcTarget;
    public int npcCount;
    public byte npcFacing;
    /**
     * All six portal fields start at -1.
     */
    public byte portalIndex;
    public byte portalTarget;
    public byte portalMap;
    public int portalX;
    public int portalY;
    public byte portalDirection;
    /**
     * dayLength is 7 and nightLength 2; dayFlags is a new seven-entry array that Java fills with
     * zeros.
     */
    public byte weatherType;
    public byte weatherTimer;
    public byte weatherFrame;
    public byte dayLength;
    public byte nightLength;
    public byte[] dayFlags;
    /**
     * helpText starts null; helpIndex and helpPage start at -1 and helpLines at 0.
     */
    public String[] helpText;
    public byte helpIndex;
    public byte helpPage;
    public byte helpLines;
    /**
     * musicList is the last field the constructor fills, by the read at its end; currentMusic
     * starts at -1 and volumeLevel at 4.
     */
    public byte[] musicList;
    public byte currentMusic;
    /**
     * The constructor does not assign musicPlayer or volumeControl, so both stay null until code
     * outside this constructor sets them.
     */
    public Player musicPlayer;
    public boolean musicPlaying;
    public int volumeLevel;
    private VolumeControl volumeControl;
    /**
     * soundEnabled starts false; soundTable has seven entries and soundLengths ten, and
     * currentSound starts at -1.
     */
    public boolean soundEnabled;
    public byte[] soundTable;
    private byte[] soundLengths;
    private byte currentSound;
    /**
     * Private SND codes run 0 to 10 without gaps, and soundMapping has eleven entries, one
     * position for each of these codes.
     */
    private final byte SND_MENU;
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
    private byte[] soundMapping;
    /**
     * keyOrder and keyValues both have seven entries, so one index can read both in step;
     * keyRepeat is 2 and keyStates starts null.
     */
    public byte[] keyOrder;
    public byte[] keyValues;
    public byte keyRepeat;
    public byte[] keyStates;
    /**
     * keyTypes is a 29-entry byte array; entries after index 9 are all 0.
     */
    public byte[] keyTypes;
    /**
     * A raw Vector created empty in the constructor, so it is never null after construction;
     * messageTimer starts at 0 and messageLimit at 9.
     */
    public Vector messageQueue;
    private int messageTimer;
    public byte messageLimit;
    public byte[] messageData;
    public byte messageIndex;
    public byte messageType;
    public byte messageFlag;
    /**
     * cutsceneId, cutsceneStep and cutsceneTimer start at 0; cutsceneActor and cutsceneTarget
     * start at -1.
     */
    public short cutsceneId;
    public short cutsceneStep;
    public short cutsceneTimer;
    public byte cutsceneActor;
    public byte cutsceneTarget;
    /**
     * Apart from arrays, the Vector and the Random, these two AnimationState instances are the
     * only objects the constructor creates; both are non-null from the start.
     */
    public AnimationState mainAnimation;
    public AnimationState effectAnimation;
    public byte animationIndex;
    public byte animationFrame;
    /**
     * effectType, effectTarget and effectSource start at -1; effectTimer, effectX and effectY
     * start at 0.
     */
    public byte effectType;
    public byte effectTarget;
    public byte effectSource;
    public int effectTimer;
    public short effectX;
    public short effectY;
    /**
     * trapType starts at -1 and trapCount at 0; TRAP_DELAY is 60 and TRAP_DAMAGE 4.
     */
    public byte trapType;
    public final byte TRAP_DELAY;
    public byte trapCount;
    public final byte TRAP_DAMAGE;
    /**
     * shakeAmount starts at 2 and shakeDuration at 12.
     */
    public byte shakeAmount;
    public byte shakeDuration;
    /**
     * FLAG_COUNT is 75, but flags is created with the literal 75, not FLAG_COUNT, so the two must
     * be changed together to stay equal.
     */
    public final byte FLAG_COUNT;
    public final byte FLAG_GROUPS;
    public int[] flags;
    /**
     * All map-object arrays start null; the constructor creates none of them.
     */
    public MapObject[] mapObjects;
    public byte[] objectStates;
    public MapObject[] doors;
    public MapObject[] chests;
    public MapObject[] signs;
    public MapObject[] triggers;
    /**
     * LAYER_GROUND is 34 and LAYER_OBJECTS 35; LAYER_TOP and LAYER_MAX share the value 40.
     * layerIndex and layerFrame start at -1 and tileLayers starts null.
     */
    public final byte LAYER_GROUND;
    public final byte LAYER_OBJECTS;
    public final byte LAYER_TOP;
    public final byte LAYER_MAX;
    public byte layerIndex;
    public byte layerFrame;
    public short[][][] tileLayers;
    /**
     * Six parallel enemy arrays of fourteen zero entries each, so one index addresses the same
     * slot in all of them; enemyGold is a single int, not an array.
     */
    public int[] enemyHp;
    public int[] enemyMaxHp;
    public int[] enemyAttack;
    public int[] enemyDefense;
    public int[] enemySpeed;
    public int[] enemyExp;
    public int enemyGold;
    /**
     * heroStats has 21 zero entries, a different size from STAT_COUNT's 9; heroClass starts at 9
     * and MAX_LEVEL is 100.
     */
    public int[] heroStats;
    public byte heroLevel;
    public byte heroClass;
    public final byte STAT_COUNT;
    public int heroExp;
    public final byte MAX_LEVEL;
    /**
     * levelUpTimer, levelUpStep, statusIndex and statusPage start at 0; STATUS_ROWS is 8 and
     * statusTable starts null.
     */
    public byte levelUpTimer;
    public byte levelUpStep;
    public byte statusIndex;
    public byte statusPage;
    public final byte STATUS_ROWS;
    public short[][] statusTable;
    /**
     * mapId starts at 0, while previousMapId and the private loadedMapId start at -1, so the two
     * differ from mapId at the start.
     */
    public byte mapId;
    public byte previousMapId;
    private byte loadedMapId;
    public byte mapLayers;
    /**
     * mapColors starts null; mapLayers is 5, mapEvent -1, mapFlags three zeros, and MAP_VIEW 9.
     */
    public int[] mapColors;
    public byte mapFrame;
    public byte mapEvent;
    public byte[] mapFlags;
    public final byte MAP_VIEW;
    /**
     * saveSlot starts at 0 and saveSlots at 6; saveData, saveHeader and saveTimes start null
     * before resetSaveData runs at the end of the constructor.
     */
    public byte saveSlot;
    public byte[] saveData;
    public byte[] saveHeader;
    public byte saveSlots;
    public int[] saveTimes;
    /**
     * Load bookkeeping starts at 0 except loadSteps, which is 7; loadProgress starts null.
     */
    public byte loadIndex;
    public byte loadStep;
    public byte loadPhase;
    public byte loadTarget;
    public byte loadSteps;
    public int[] loadProgress;
    /**
     * battleCommands is a new four-entry zero array; battleItems starts null even though
     * BATTLE_ITEMS is fixed at 5, and battleMenuWidth is 13.
     */
    public byte battleMenuIndex;
    public byte battleMenuPage;
    public byte battleMenuScroll;
    public byte[] battleCommands;
    public byte battleMenuWidth;
    public byte[] battleItems;
    public final byte BATTLE_ITEMS;
    /**
     * comboTimes and comboHits start null and comboIndex at -1; comboWindow is 64.
     */
    public int[] comboTimes;
    public int[] comboHits;
    public byte comboIndex;
    public byte comboCount;
    public byte comboWindow;
    /**
     * slotOwners has nine entries, all -1, the same value as NONE; slotIndex also starts at -1.
     */
    public byte[] slotOwners;
    public byte slotIndex;
    public byte slotCount;
    public int slotTimer;
    /**
     * cellCapacity is 10 and cells is created with the literal 10, so changing one does not resize
     * or update the other; the cells array is private and its entries start null.
     */
    public int cellCapacity;
    private Cell[] cells;
    /**
     * focusObject starts null and focusIndex at -1; FOCUS_RANGE is 40.
     */
    public MapObject focusObject;
    public byte focusIndex;
    public final byte FOCUS_RANGE;
    public byte focusTimer;
    public byte focusState;
    public short focusAngle;
    /**
     * MAX_DROPS is 10, dropCount starts at 3, and dropItems and dropChances start null.
     */
    public final byte MAX_DROPS;
    public byte[] dropItems;
    public int[] dropChances;
    public byte dropCount;
    public String[] itemNames;
    public int itemPrice;
    public short[] itemPrices;
    public short[] itemEffects;
    public byte itemType;
    public byte itemTarget;
    /**
     * hp, maxHp, mp and maxMp all start at 0, and poisoned starts false.
     */
    public int hp;
    public int maxHp;
    public int mp;
    public byte statusEffect;
    public int maxMp;
    public int statusTimer;
    public boolean poisoned;
    /**
     * The element arrays start null; difficulty is 2 and encounterRate 12.
     */
    public byte elementType;
    public int[] elementResist;
    public int[] elementBonus;
    public int[] elementDamage;
    public byte difficulty;
    public byte encounterRate;
    /**
     * RECORD_COUNT is 75, and records and recordNames are both created with the literal 75, so all
     * three must change together; recordNames entries start null.
     */
    public final byte RECORD_COUNT;
    public final byte RECORD_GROUPS;
    public int[] records;
    public String[] recordNames;
    public byte recordIndex;
    /**
     * playerName starts null with nameCursor and nameLength at 0.
     */
    public String playerName;
    public byte nameCursor;
    public byte nameLength;
    /**
     * A fourteen-row byte table; rows have different lengths, and the row at index 12 is an empty
     * array, not null, so reading its length gives 0.
     */
    public byte[][] scriptTable;
    /**
     * TAB constants run 0 to 9 without gaps.
     */
    public final byte TAB_STATUS;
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
     * Private. tabWeights has nine entries, matching tabCount's value of 9; tabStates, tabData and
     * tabIcons start null, and tabColumns is 3.
     */
    private byte[] tabStates;
    private byte tabCount;
    public byte[][] tabData;
    private byte[] tabWeights;
    public byte tabIndex;
    public int tabTimer;
    int tabScroll;
    private byte[] tabIcons;
    private byte tabColumns;
    public final byte TAB_HEIGHT;
    /**
     * rewardTable has three rows of three entries, and rewardTier starts at 2, the largest valid
     * row index; pendingRewards, rewardValues and rewardIds start null.
     */
    public byte rewardIndex;
    public byte[][] rewardTable;
    public Vector pendingRewards;
    public short[] rewardValues;
    public byte rewardSlots;
    public short[] rewardIds;
    public byte rewardTier;
    /**
     * The bonus fields start at 0 and bonusText at null; endingIndex and endingStep start at 0.
     */
    public int bonusTimer;
    public int bonusX;
    public int bonusY;
    public byte bonusType;
    public int bonusValue;
    public String bonusText;
    public byte endingIndex;
    public byte endingStep;

    /**
     * screenW and screenH should be the drawable's size, since the centre values are derived from
     * them once here. The body assigns defaults first, then geometry and the generator, then calls
     * the loading steps, so those steps see every default already in place.
     */
    public GameState(Drawable drawable, int screenW, int screenH) {
        NONE = -1;
        T_ACTION = 0;
        T_FLOOR = 1;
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
        screen = 0;
        itemSelected = false;
        bossIntroPlayed = true;
        // state is set to 0 here and again near the end of the constructor; nothing in between
        // changes it, so it finishes at 0.
        state = 0;
        stateFrame = -1;
        savedState = -1;
        nextState = -1;
        selectedRow = -1;
        selectedColumn = -1;
        pendingData = null;
        pendingLimit = 10;
        mapData = null;
        lifeCount = 3;
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        offsetY = 0;
        frameCounter = 0;
        IMG_LOGO = 0;
        IMG_TITLE = 1;
        IMG_MENU = 2;
        IMG_FRAME = 3;
        IMG_ARROW = 4;
        IMG_CURSOR = 5;
        IMG_FONT = 6;
        IMG_NUMBER = 7;
        IMG_ICON = 8;
        IMG_BAR = 9;
        IMG_FACE = 12;
        IMG_DIALOG = 13;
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
        valueTable = null;
        valueCount = 0;
        valueIndex = 0;
        stepIndex = 0;
        moveX = 0;
        moveY = 0;
        targetX = 0;
        targetY = 0;
        destX = 0;
        destY = 0;
        moveTimer = 0;
        direction = 0;
        lastDirection = 0;
        posX = 0;
        posY = 0;
        inputStream = null;
        readPosition = 0;
        recordId = -1;
        loading = false;
        saving = false;
        paused = false;
        hero = null;
        actors = null;
        walkSpeed = 10;
        runSpeed = 7;
        stepSize = 5;
        animDelay = 4;
        animFrames = 2;
        visible = true;
        FACING_RIGHT = 1;
        FACING_LEFT = 0;
        facing = 0;
        baseStats = new int[]{0, 0, 0};
        bonusStats = new int[]{0, 0, 0};
        cameraX = 0;
        cameraY = 0;
        mapWidth = 0;
        mapHeight = 0;
        layerCount = 0;
        layerData = null;
        eventType = 0;
        eventIndex = 0;
        eventData = null;
        eventCount = 0;
        eventParams = null;
        eventState = -1;
        eventTimer = 0;
        dialogType = 0;
        dialogLine = 0;
        dialogTimer = 0;
        dialogPage = 0;
        menuItems = new byte[]{5, 8, 6, 7, 9, -1};
        menuIndex = 0;
        attackFrames = new byte[]{0, 0, 24, 25, 26};
        attackSprites = new byte[]{10, 10, 11, 12, 13};
        attackIndex = 0;
        attackStep = 0;
        attackTimer = 0;
        optionList = new byte[]{8, 6, 7, 21, 3};
        optionIndex = 0;
        optionOffset = 0;
        optionScroll = 0;
        // Derived from the list created just above, so this line must stay after the optionList
        // assignment or it would throw a NullPointerException.
        optionCount = (byte) optionList.length;
        optionsVisible = 4;
        optionLabels = null;
        titleText = null;
        TEXT_MARGIN = 2;
        textIndex = 0;
        textLines = 5;
        textBuffer = null;
        textOffset = 0;
        textScroll = 0;
        textPage = 0;
        lineHeight = 21;
        textSpeed = 3;
        textTimer = 0;
        MAX_LINES = 5;
        shopIndex = 0;
        shopPage = 0;
        shopItems = null;
        shopCount = 0;
        selectedItem = -1;
        selectedWeapon = -1;
        selectedArmor = -1;
        selectedAccessory = -1;
        selectedSkill = -1;
        equipSlot = 0;
        battleTarget = -1;
        battleAction = -1;
        battleDamage = -1;
        battleHeal = -1;
        battleResult = -1;
        battleWon = false;
        battlePhase = 0;
        battleEnded = false;
        partyStatus = new byte[]{0, 0, 0, 0, 0, 0, 0};
        enemyStatus = new byte[]{0, 0, 0, 0, 0, 0, 0};
        partySize = 0;
        enemyCount = 0;
        turnIndex = 0;
        turnCount = 0;
        experience = 0;
        gold = 0;
        inventorySize = 8;
        inventoryCount = 0;
        inventoryScroll = 0;
        inventoryCursor = 0;
        inventoryPage = 0;
        inventoryColumns = 3;
        targetActor = null;
        PANEL_WIDTH = 130;
        PANEL_ROWS = 5;
        weaponIcons = new byte[]{0, 37, 39};
        armorIcons = new byte[]{0, 2, 9};
        accessoryIcons = new byte[]{0, 1, 3};
        iconIndex = 0;
        iconData = null;
        iconSize = 8;
        questFlags = null;
        questValues = null;
        questIndex = 0;
        activeQuest = -1;
        MAX_QUESTS = 6;
        keyItems = new byte[]{0, 0, 0};
        skillLevels = null;
        skillIds = null;
        skillCount = 0;
        MAX_SKILLS = 7;
        skillCosts = null;
        SKILL_COLUMNS = 3;
        skillTable = (byte[][]) null;
        SKILL_ROWS = 9;
        npcPositions = null;
        npcStates = null;
        npcIndex = -1;
        npcTimer = 0;
        npcRange = 176;
        npcTarget = -1;
        npcCount = 0;
        npcFacing = 0;
        portalIndex = -1;
        portalTarget = -1;
        portalMap = -1;
        portalX = -1;
        portalY = -1;
        portalDirection = -1;
        weatherType = 0;
        weatherTimer = 0;
        weatherFrame = 0;
        dayLength = 7;
        nightLength = 2;
        dayFlags = new byte[7];
        helpText = null;
        helpIndex = -1;
        helpPage = -1;
        helpLines = 0;
        musicList = null;
        currentMusic = -1;
        musicPlaying = false;
        volumeLevel = 4;
        soundEnabled = false;
        soundTable = new byte[]{3, 8, 15, 16, 1, 32, 30};
        soundLengths = new byte[]{4, 3, 3, 4, 3, 4, 4, 3, 3, 4};
        currentSound = -1;
        SND_MENU = 0;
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
        soundMapping = new byte[]{0, 6, 7, 5, 9, 3, 22, 4, 8, 27, 0};
        keyOrder = new byte[]{5, 7, 3, 1, 2, 8, 4};
        keyValues = new byte[]{3, 4, 5, 6, 7, 8, 9};
        keyRepeat = 2;
        keyStates = null;
        keyTypes = new byte[]{0, 0, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        messageQueue = new Vector<>();
        messageTimer = 0;
        messageLimit = 9;
        messageData = null;
        messageIndex = 0;
        messageType = 0;
        messageFlag = 0;
        cutsceneId = 0;
        cutsceneStep = 0;
        cutsceneTimer = 0;
        cutsceneActor = -1;
        cutsceneTarget = -1;
        mainAnimation = new AnimationState();
        effectAnimation = new AnimationState();
        animationIndex = 0;
        animationFrame = 0;
        effectType = -1;
        effectTarget = -1;
        effectSource = -1;
        effectTimer = 0;
        effectX = 0;
        effectY = 0;
        trapType = -1;
        TRAP_DELAY = 60;
        trapCount = 0;
        TRAP_DAMAGE = 4;
        shakeAmount = 2;
        shakeDuration = 12;
        FLAG_COUNT = 75;
        FLAG_GROUPS = 5;
        // Creates exactly 75 zeroed ints, the size written out rather than read from FLAG_COUNT.
        flags = new int[75];
        mapObjects = null;
        objectStates = null;
        doors = null;
        chests = null;
        signs = null;
        triggers = null;
        LAYER_GROUND = 34;
        LAYER_OBJECTS = 35;
        LAYER_TOP = 40;
        LAYER_MAX = 40;
        layerIndex = -1;
        layerFrame = -1;
        tileLayers = (short[][][]) null;
        enemyHp = new int[14];
        enemyMaxHp = new int[14];
        enemyAttack = new int[14];
        enemyDefense = new int[14];
        enemySpeed = new int[14];
        enemyExp = new int[14];
        enemyGold = 0;
        heroStats = new int[21];
        heroLevel = 0;
        heroClass = 9;
        STAT_COUNT = 9;
        heroExp = 0;
        MAX_LEVEL = 100;
        levelUpTimer = 0;
        levelUpStep = 0;
        statusIndex = 0;
        statusPage = 0;
        STATUS_ROWS = 8;
        statusTable = (short[][]) null;
        mapId = 0;
        previousMapId = -1;
        loadedMapId = -1;
        mapLayers = 5;
        mapColors = null;
        mapFrame = 0;
        mapEvent = -1;
        mapFlags = new byte[]{0, 0, 0};
        MAP_VIEW = 9;
        saveSlot = 0;
        saveData = null;
        saveHeader = null;
        saveSlots = 6;
        saveTimes = null;
        loadIndex = 0;
        loadStep = 0;
        loadPhase = 0;
        loadTarget = 0;
        loadSteps = 7;
        loadProgress = null;
        battleMenuIndex = 0;
        battleMenuPage = 0;
        battleMenuScroll = 0;
        battleCommands = new byte[4];
        battleMenuWidth = 13;
        battleItems = null;
        BATTLE_ITEMS = 5;
        comboTimes = null;
        comboHits = null;
        comboIndex = -1;
        comboCount = 0;
        comboWindow = 64;
        // Nine -1 entries, one per slot, each holding the NONE value.
        slotOwners = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotIndex = -1;
        slotCount = 0;
        slotTimer = 0;
        cellCapacity = 10;
        // Only the array is created; its ten Cell entries stay null.
        cells = new Cell[10];
        focusObject = null;
        focusIndex = -1;
        FOCUS_RANGE = 40;
        focusTimer = 0;
        focusState = 0;
        focusAngle = 0;
        MAX_DROPS = 10;
        dropItems = null;
        dropChances = null;
        dropCount = 3;
        itemNames = null;
        itemPrice = 0;
        itemPrices = null;
        itemEffects = null;
        itemType = 0;
        itemTarget = 0;
        hp = 0;
        maxHp = 0;
        mp = 0;
        statusEffect = 0;
        maxMp = 0;
        statusTimer = 0;
        poisoned = false;
        elementType = 0;
        elementResist = null;
        elementBonus = null;
        elementDamage = null;
        difficulty = 2;
        encounterRate = 12;
        RECORD_COUNT = 75;
        RECORD_GROUPS = 5;
        // Both arrays are created with 75 entries, the same number as RECORD_COUNT.
        records = new int[75];
        recordNames = new String[75];
        recordIndex = -1;
        playerName = null;
        nameCursor = 0;
        nameLength = 0;
        // Each row is its own array even where the contents are identical, so writing to one row
        // never changes another.
        scriptTable = new byte[][]{{102, -101, 102, -102, 102, -103, 102, 102, 35, 102, 36},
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
        TAB_STATUS = 0;
        TAB_ITEMS = 1;
        TAB_EQUIP = 2;
        TAB_SKILLS = 3;
        TAB_QUESTS = 4;
        TAB_MAP = 5;
        TAB_SAVE = 6;
        TAB_LOAD = 7;
        TAB_OPTIONS = 8;
        TAB_EXIT = 9;
        tabStates = null;
        tabCount = 9;
        tabData = (byte[][]) null;
        tabWeights = new byte[]{10, 20, 80, 99, 80, 40, 80, 80, 90};
        tabIndex = 0;
        tabTimer = 0;
        tabScroll = 0;
        tabIcons = null;
        tabColumns = 3;
        TAB_HEIGHT = 30;
        rewardIndex = 0;
        rewardTable = new byte[][]{{30, 20, 8}, {30, 50, 8}, {30, 100, 8}};
        pendingRewards = null;
        rewardValues = null;
        rewardSlots = 7;
        rewardIds = null;
        rewardTier = 2;
        bonusTimer = 0;
        bonusX = 0;
        bonusY = 0;
        bonusType = 0;
        bonusValue = 0;
        bonusText = null;
        endingIndex = 0;
        endingStep = 0;
        // Sets state to 0 a second time, just before the geometry is stored.
        state = 0;
        this._drawable = drawable;
        this._screenW = screenW;
        this._screenH = screenH;
        // Halving by a right shift rounds down for odd sizes. For example, a width of 240 gives
        // 120, and 241 also gives 120.
        _centerX = this._screenW >> 1;
        _centerY = this._screenH >> 1;
        // Replaces the static generator, seeded by Random's default constructor, so every
        // GameState built later discards the earlier sequence.
        _rng = new Random();
        _counter = 0;
        // allocateTables receives the same count that the loop below uses, and it runs first.
        // loadNpcData is then called once for each index from 0 to length minus 1; an empty
        // labelStrings makes the loop run zero times.
        allocateTables(GameData.labelStrings.length);
        for (int i = 0; i < GameData.labelStrings.length; i++) {
            loadNpcData(i);
        }
        // Both calls come after the per-index loop, and resetSaveData comes after loadUiData.
        loadUiData();
        resetSaveData();
        // music track list
        musicList = readByteArray("/data/mid/mlist.data");
    }
}
