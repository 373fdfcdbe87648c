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
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game state: loads the data files, runs the per-state update,
 * paint and key dispatch, and sets up levels.
 */
public class GameState {
    /**
     * Receives every paint call and resource load or unload, and also supplies readLength and
     * collectGarbage to the file readers.
     */
    public Drawable display;
    /**
     * The four timers start at -1 so the first update raises them to 0. stateTimer is reset on
     * every state switch, battleTimer by beginBattleIntro, and levelTimer by startLevel;
     * levelTimer advances only in state 8.
     */
    public int stateTimer = -1;
    public int frameCounter = -1;
    public int battleTimer = -1;
    public int levelTimer = -1;
    public int screenWidth;
    public int screenHeight;
    public int viewSpan;
    public final int displayWidth;
    public final int displayHeight;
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
    boolean keyHeld;
    boolean keyPending;
    /**
     * These constants name some of the values held in state; update, paint and handleKey switch on
     * the literal numbers.
     */
    public static final byte STATE_INIT = 0;
    public static final byte STATE_OPTIONS = 7;
    public static final byte STATE_PAUSED = 13;
    public static final byte STATE_RESET = 18;
    public static final byte STATE_ENDING = 20;
    public static final byte STATE_VICTORY = 22;
    public static final byte STATE_DEATH = 24;
    public static final byte STATE_LEVEL_START = 26;
    public static final byte STATE_ENDING_ANIM = 27;
    public static final byte STATE_INPUT = 32;
    public static final byte STATE_VOLUME2 = 50;
    public byte state;
    /**
     * Holds the state that was left by the last switch. It is not updated when changeState leaves
     * state 10, or when applyPendingState leaves overlayState.
     */
    public byte previousState;
    public byte pendingState;
    public byte overlayState;
    public int scrollOffset;
    public int scrollX;
    public int scrollY;
    /**
     * The lowest allowed scroll values, equal to screen size minus map size; startLevel clamps
     * scrollX and scrollY against these and 0.
     */
    public int minScrollX;
    public int minScrollY;
    public int scrollSpan;
    final byte menuTop;
    final byte menuLeft;
    final byte menuSpacing;
    final byte menuWidth;
    final byte menuHeight;
    final byte titleTop;
    final byte titleHeight;
    final byte listTop;
    final byte listSpacing;
    final byte listRows;
    final byte iconWidth;
    final byte iconHeight;
    /**
     * Resource ids that state 1 loads one per frame; loadStep counts how many have been used.
     */
    public int[] loadSteps;
    public int levelId;
    public int previousLevelId;
    public byte levelType;
    public int mapWidth;
    public int mapHeight;
    public int levelStartX;
    public int levelStartY;
    public int levelBackground;
    public int levelTileset;
    public int levelTimeLimit;
    /**
     * A value of 0 or less means no transition. changeState in mode 0 sets 1, applyPendingState
     * commits at 2 and then sets 3. Keys and further changeState calls are ignored while it is
     * above 0.
     */
    public int transitionPhase;
    public int transitionTimer;
    private InputStream resourceStream;
    public int focusIndex;
    private RecordStore recordStore;
    /**
     * battleStarting, battleEnding, bannerFinished and bannerTimer together drive the countdown in
     * updateBattleBanner.
     */
    public boolean battleStarting;
    public boolean battleEnding;
    public boolean bannerFinished;
    public byte bannerTimer;
    public Actor player;
    public Actor[] enemies;
    public boolean levelActive;
    public byte selectedCharacter;
    public int points;
    public int bonusPoints;
    public byte[] stateFlags;
    public byte hitCount;
    public int hitTimer;
    public byte battleMode;
    public byte streak;
    public int loadStep;
    /**
     * readBytes, readInts and readShorts set this from the file's trailing byte, or to -1 on
     * failure. readByteTable and readShortTable leave it unchanged, so a stride must be copied
     * immediately after the read that set it.
     */
    byte dataStride;
    /**
     * Indexed by introActor.stepIndex to pick the pose in intro phase 0 of state 23.
     */
    private byte[] introPoses;
    private byte pendingSound;
    public byte menuPage;
    public String[] textLines;
    public byte shopMode;
    public byte itemIndex;
    public byte menuRow;
    public byte menuCursor;
    public int itemPrice;
    public byte menuCount;
    public byte chapter;
    public int gold;
    /**
     * Copied into selectedCharacter when the intro ends; choice 2 is passed to player.init as 3.
     */
    public byte characterChoice;
    public Actor introActor;
    public byte introPhase;
    public int[] statValues;
    public int[] statBonuses;
    public final byte levelCount;
    public byte storyStage;
    public short questState;
    public byte difficulty;
    public byte[] inventory;
    public byte[] settings;
    public byte currentSong;
    public Player musicPlayer;
    public boolean musicEnabled;
    public int volume;
    private VolumeControl volumeControl;
    public boolean fullRepaint;
    /**
     * Entering any state in this list sets fullRepaint.
     */
    public byte[] repaintStates;
    public byte[] equipment;
    public byte parryStride;
    public byte[] parryData;
    public byte weaponIndex;
    public short experience;
    public short nextExperience;
    public LevelScript script;
    public byte armorIndex;
    public byte skillIndex;
    public final byte skillCount;
    public byte skillPoints;
    public final byte itemCount;
    public Layer[] effects;
    /**
     * Parallel to effects, one entry per layer, filled with -1 by startLevel.
     */
    public byte[] effectSlots;
    public Layer[] projectiles;
    public Layer[] particles;
    public Layer[] pickups;
    public Layer[] labels;
    public final byte enemyCount;
    public short[][][] animations;
    public int[] playerStats;
    public int[] enemyStats;
    public int[] levelCounters;
    public byte floor;
    public byte stage;
    public byte round;
    public final byte roundCount;
    public byte ally;
    public int[] records;
    public byte softKeyIndex;
    public byte[] unlocked;
    public Layer background;
    public byte saveSlot;
    public short combo;
    public int bestCombo;
    public int kills;
    public int totalKills;
    public byte helpPage;
    public byte tipIndex;
    public int[] highScores;
    public String loadingText;
    private byte[] aiInputs;
    private byte aiInputStride;
    public byte[][] aiInputTable;
    public int aiTimer;
    private byte[] aiActions;
    private byte aiActionStride;
    public byte[][] dialogTable;
    public short[] cartData;
    public byte cartStride;
    public short[] cartExtraData;
    public byte cartExtraStride;

    /**
     * Creates each GameData frame table with count rows. The rows stay null until filled
     * elsewhere, so every id below count must be filled before it is drawn.
     */
    public void allocateFrameTables(int count) {
        GameData.frameImageIds = new short[count][];
        GameData.frameClipX = new short[count][];
        GameData.frameClipY = new short[count][];
        GameData.frameClipWidth = new short[count][];
        GameData.frameClipHeight = new short[count][];
        GameData.frameAnchors = new short[count][];
    }

    /**
     * Reads every binary table in a fixed order. Each stride assignment sits directly after the
     * read that produced it, because the next read overwrites dataStride.
     */
    private void loadGameData() {
        GameData.actData = readBytes("/data/dat/act.data");
        GameData.actStride = dataStride;
        GameData.moveData = readShorts("/data/dat/move.data");
        // readByteTable does not touch dataStride, so no stride follows this read or the other
        // table reads.
        GameData.moveTable = readByteTable("/data/dat/moveR.data");
        GameData.yOffsets = readShorts("/data/dat/y.data");
        GameData.yOffsetTable = readByteTable("/data/dat/yR.data");
        GameData.bangBase = readByteTable("/data/dat/bang_base.data");
        GameData.bangData = readBytes("/data/dat/bang.data");
        GameData.bangStride = dataStride;
        GameData.manData = readBytes("/data/dat/man.data");
        GameData.manStride = dataStride;
        GameData.respData = readBytes("/data/dat/resp.data");
        GameData.respStride = dataStride;
        GameData.aeBase = readShorts("/data/dat/a_e_b.data");
        GameData.actStride = dataStride;
        GameData.aeMove = readShorts("/data/dat/a_e_m.data");
        GameData.aeData = readShorts("/data/dat/a_e.data");
        GameData.aePoints = readBytes("/data/dat/a_e_p.data");
        GameData.aePointStride = dataStride;
        GameData.fData = readShorts("/data/dat/f.data");
        GameData.fStride = dataStride;
        GameData.manAltData = readShorts("/data/dat/man_1.data");
        GameData.manAltStride = dataStride;
        GameData.propData = readInts("/data/dat/prop.data");
        GameData.propStride = dataStride;
        parryData = readBytes("/data/dat/parry.data");
        parryStride = dataStride;
        // levelCounters must already be allocated, since it is only cleared here.
        fillInts(levelCounters, 0);
        GameData.d1Data = readShorts("/data/dat/d1.data");
        GameData.d1Stride = dataStride;
        cartData = readShorts("/data/dat/cart1.data");
        cartStride = dataStride;
        cartExtraData = readShorts("/data/dat/cart2.data");
        cartExtraStride = dataStride;
        GameData.d2Data = readShortTable("/data/dat/d2.data");
        GameData.iconData = readBytes("/data/dat/e_icon.data");
        // buildActionTables and buildPropTables run only after all the tables above have been
        // read, and initAi only after the three AI tables.
        buildActionTables();
        buildPropTables();
        aiActions = readBytes("/data/dat/aia.data");
        aiActionStride = dataStride;
        aiInputs = readBytes("/data/dat/ain1.data");
        aiInputStride = dataStride;
        aiInputTable = readByteTable("/data/dat/ain2.data");
        initAi();
    }

    /**
     * Fills the GameData text tables from the .xtx resources through readText. The loader calls it
     * once, at load step 5.
     */
    private void loadTexts() {
        GameData.warTexts = readText("/data/other/war.xtx");
        GameData.propTexts = readText("/data/other/prop.xtx");
        GameData.headTexts = readText("/data/other/head.xtx");
        GameData.dialogTexts = readText("/data/other/dialog.xtx");
        GameData.tipTexts = readText("/data/other/tips.xtx");
        GameData.descTexts = readText("/data/other/desc.xtx");
        GameData.mapTexts = readText("/data/other/map.xtx");
        GameData.armTexts = readText("/data/other/arm.xtx");
    }

    /**
     * Clears the previous level, then loads the level row, clamps the scroll, creates fresh layer
     * pools, spawns enemies and runs the remaining setup before music starts.
     */
    private void startLevel(int levelId) {
        levelTimer = 0;
        clearLevel();
        resetKeys();
        background = new Layer();
        background.enabled = true;
        levelActive = true;
        hitCount = 0;
        hitTimer = 0;
        // The old id must be saved before levelId is overwritten.
        previousLevelId = this.levelId;
        this.levelId = levelId;
        // In story stage 2, entering level 0 sets questState to -1.
        if (storyStage == 2 && levelId == 0) {
            questState = -1;
        }
        if (chapter > 4) {
            streak = 0;
        }
        // each level has ten entries in the level table
        mapWidth = GameData.levelInfo[levelId * 10];
        // Only offsets 0 to 7 of the row are read here; for levelId 3 the values come from indices
        // 30 to 37.
        mapHeight = GameData.levelInfo[levelId * 10 + 1];
        levelStartX = GameData.levelInfo[levelId * 10 + 2];
        levelStartY = GameData.levelInfo[levelId * 10 + 3];
        levelBackground = GameData.levelInfo[levelId * 10 + 4];
        levelTileset = GameData.levelInfo[levelId * 10 + 5];
        levelTimeLimit = GameData.levelInfo[levelId * 10 + 6];
        levelType = (byte) GameData.levelInfo[levelId * 10 + 7];
        // Scroll values are non-positive offsets. With screenWidth 240 and mapWidth 400,
        // minScrollX is -160, so a scrollX of -200 becomes -160 and a scrollX of 10 becomes 0.
        minScrollX = screenWidth - mapWidth;
        minScrollY = screenHeight - mapHeight;
        scrollSpan = viewSpan;
        if (scrollX > 0) {
            scrollX = 0;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
        // The lower clamp runs last and wins. If the map is narrower than the screen, for example
        // 200 against 240, minScrollX is 40 and scrollX ends at 40.
        if (scrollX < minScrollX) {
            scrollX = minScrollX;
        }
        if (scrollY < minScrollY) {
            scrollY = minScrollY;
        }
        focusIndex = -1;
        // Three pools of 40 layers are created anew for each level, while projectiles and pickups
        // start as null.
        effects = createSprites(40);
        effectSlots = new byte[40];
        fillBytes(effectSlots, -1);
        projectiles = null;
        particles = createSprites(40);
        pickups = null;
        labels = createSprites(40);
        // Reset before initEnemies, which sets it to 1 when the first enemy's category is 0. The
        // sprite preload below runs only if it stays 0.
        battleMode = 0;
        createLevelObjects();
        initEnemies();
        initHud();
        initCamera();
        initPickups();
        initTriggers();
        if (battleMode == 0) {
            display.loadSprite(8);
            display.loadSprite(12);
            display.loadSprite(1);
            display.loadSprite(3);
            display.loadSprite(4);
            display.loadSprite(13);
            display.collectGarbage();
        }
        startLevelMusic();
    }

    /**
     * Builds the enemy array from the level's fixed list plus one randomly chosen group. It falls
     * back to a single inactive actor, so enemies[0] always exists for the category check below.
     */
    private void initEnemies() {
        enemies = null;
        if (GameData.levelEnemies[levelId] != null && GameData.levelEnemies[levelId].length > 0) {
            int spawnCount = 0;
            int spawnRow = 0;
            int spawnColumn = 0;
            int fixedCount = GameData.levelEnemies[levelId].length;
            // The group index is random() modulo the number of groups. The array holds the fixed
            // entries followed by the group's entries; 3 fixed entries and a 2-entry group give 5
            // actors.
            int group = random() % GameData.enemyGroups.length;
            int groupCount = GameData.enemyGroups[group].length;
            enemies = new Actor[fixedCount + groupCount];
            int spawnX = 0;
            int spawnY = 0;
            int index;
            for (index = 0; index < fixedCount; index++) {
                enemies[index] = new Actor();
                short enemyType = GameData.levelEnemies[levelId][index][0];
                // Columns 0, 4, 1, 2 and 5 of each row become init arguments, with the array index
                // last. Stats are looked up by the actor's type after init sets it.
                enemies[index].init(enemyType, GameData.levelEnemies[levelId][index][4], 0,
                        GameData.levelEnemies[levelId][index][1], GameData.levelEnemies[levelId][index][2],
                        GameData.levelEnemies[levelId][index][5], index);
                enemies[index].setStats(enemyStats[enemies[index].type]);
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
                enemies[index].setStats(enemyStats[enemies[index].type]);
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
        // characterId minus 6, so characterId must be 6 to 10; characterId 8 selects resource 8.
        if (enemies[0].category == 0) {
            battleMode = 1;
            fullRepaint = true;
            byte[] resourceIds = {1, 3, 8, 10, 12};
            byte[] unlockIds = {37, 38, 39, 40, 41};
            for (int i = 0; i < resourceIds.length; i++) {
                display.unloadResource(resourceIds[i]);
                if (display.isResourceLoaded(unlockIds[i])) {
                    display.unloadResource(resourceIds[i] + 1);
                }
            }
            display.loadResource(resourceIds[enemies[0].characterId - 6]);
            if (display.isResourceLoaded(resourceIds[enemies[0].characterId - 6] + 1)) {
                display.loadResource(resourceIds[enemies[0].characterId - 6] + 1);
            }
            // In battle mode the player gets control mode 1 and action 0, and is reset before the
            // banner starts.
            player.controlMode = 1;
            player.action = 0;
            resetActor(player);
        }
        // Both branches end here, so every level begins with the battle banner.
        beginBattleIntro();
    }

    /**
     * Arms the banner countdown and restarts battleTimer, which update then advances every frame.
     */
    private void beginBattleIntro() {
        battleStarting = true;
        bannerFinished = false;
        bannerTimer = 0;
        battleTimer = 0;
    }

    /**
     * Marks the banner as closing. It does not touch battleTimer.
     */
    private void beginBattleOutro() {
        battleStarting = false;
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
            if (battleEnding && battleStarting) {
                battleEnding = false;
                bannerTimer = 0;
            } else {
                startBattle();
                // Level 0 always adds hint 17. In chapters 1 and 2 it also adds hint 5 when
                // storyStage is 0 or lower, or hint 6 when storyStage is 2.
                if (levelId == 0) {
                    addHint(17);
                    if (chapter > 0 && chapter < 3) {
                        if (storyStage <= 0) {
                            addHint(5);
                        }
                        if (storyStage == 2) {
                            addHint(6);
                        }
                    }
                }
                battleStarting = false;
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
     * applyPendingState and updateAudio, so a state committed this frame runs its own logic from
     * the next frame on.
     */
    public void update() {
        battleTimer++;
        stateTimer++;
        frameCounter++;
        switch (state) {
            case 0:
                if (stateTimer > 80) {
                    endSplash();
                }
                break;
            case 1:
                // loadStep is raised first, so entry loadStep-1 is loaded. With 6 entries, frames
                // 1 to 6 load, frame 4 also reads the game data, frame 5 the texts, and frame 6
                // creates the player; frame 7 finishes loading.
                loadStep++;
                if (loadStep - 1 < loadSteps.length) {
                    loadResource(loadSteps[loadStep - 1]);
                    if (loadStep == 4) {
                        loadGameData();
                    }
                    if (loadStep == 5) {
                        loadTexts();
                    }
                    if (loadStep == 6) {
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
                    currentSong = settings[3];
                    loadSong(currentSong);
                    playSong();
                    volumeControl.setLevel(volume * 10);
                }
                break;
            case 8:
                // Input is read before the player moves, and actors move before projectiles,
                // effects and items. The camera follows positions updated this frame, and the
                // banner counts last.
                levelTimer++;
                updateTimers();
                updatePlayerInput();
                updatePlayer();
                updateEnemies();
                updateProjectiles();
                updateEffects();
                updateItems();
                updateCamera();
                updateBattleBanner();
                break;
            case 12:
                updateSelection();
                break;
            case 14:
                if (shopMode == 2) {
                    // In shop mode 2 the price is column 1 of the selected item's propData row.
                    itemPrice = GameData.propData[GameData.propStride * itemIndex + 1];
                }
                break;
            case 15:
                // The story ends after (lines × 20 + viewSpan) / 2 frames; 5 lines and a viewSpan
                // of 160 give 130 frames.
                if (stateTimer > (textLines.length * 20 + viewSpan) / 2) {
                    endStory();
                }
                break;
            case 17:
                if (stateTimer > 60) {
                    endResults();
                }
                break;
            case 23:
                // Phase 0 poses the actor at x 130, and phase 1 has no step here. Phase 2 uses
                // action 0 for 10 frames and then action 1, wrapping to x -100 and phase 3 once
                // the actor passes screenWidth + 32. Phase 3 creates the player at the actor's
                // position after it passes x 50, then queues state 12.
                if (introPhase == 0) {
                    introActor.action = introPoses[introActor.stepIndex];
                    introActor.setAction(introActor.action);
                    introActor.posX = 130;
                } else if (introPhase == 2) {
                    introActor.action = 0;
                    if (stateTimer >= 10) {
                        introActor.action = 1;
                    }
                    introActor.setAction(introActor.action);
                    if (introActor.posX > screenWidth + 32) {
                        introActor.posX = -100;
                        introPhase = 3;
                    }
                } else if (introPhase == 3) {
                    introActor.action = 1;
                    introActor.setAction(introActor.action);
                    if (introActor.posX > 50) {
                        byte character = this.characterChoice;
                        if (character == 2) {
                            character = 3;
                        }
                        player.init(character, 0, 0, introActor.posX, introActor.posY, 0, -1);
                        selectedCharacter = this.characterChoice;
                        applyCharacter();
                        queueState(12, 0);
                    }
                }
                animateLayers(effects);
                cleanupLayers();
                break;
            case 30:
                updateTown();
                break;
            case 31:
                updateMessage();
                break;
            case 32:
                updateTextInput();
                break;
            case 33:
                updateDialog();
                break;
            default:
                break;
        }
        applyPendingState();
        updateAudio();
    }

    /**
     * Draws the current state. Every state except 18 and 19 then gets the overlay, and soft keys
     * are drawn only when softKeyIndex is 0 or more.
     */
    public void paint() {
        switch (state) {
            case -1:
                display.paintExitPrompt();
                break;
            case 0:
                display.paintSplash();
                break;
            case 1:
                display.paintLoading();
                break;
            case 2:
                display.paintMainMenu();
                break;
            case 3:
                display.paintSettings();
                break;
            case 4:
                display.paintHelp();
                break;
            case 5:
                display.paintAbout();
                break;
            case 6:
                display.paintSoundPrompt();
                break;
            case 7:
                display.paintOptions();
                break;
            case 8:
                display.paintGameplay();
                break;
            case 9:
                display.paintInventory();
                break;
            case 10:
                display.paintPopup();
                break;
            case 11:
                display.paintEquip();
                break;
            case 12:
                display.paintSelection();
                break;
            case 13:
                display.paintPause();
                break;
            case 14:
                display.paintShop();
                break;
            case 15:
                display.paintStory();
                break;
            case 16:
                display.paintSave();
                break;
            case 17:
                display.paintResults();
                break;
            case 18:
                display.paintReset();
                break;
            case 19:
                display.paintHint();
                break;
            case 20:
                display.paintEnding();
                break;
            case 21:
                display.paintStatus();
                break;
            case 22:
                display.paintVictory();
                break;
            case 23:
                display.paintCharacterIntro();
                break;
            case 24:
                display.paintDeath();
                break;
            case 25:
                display.paintRecords();
                break;
            case 26:
                display.paintLevelStart();
                break;
            case 27:
                display.paintEndingAnim();
                break;
            case 28:
                display.paintUpgrade();
                break;
            case 29:
                display.paintWorldMap();
                break;
            case 30:
                display.paintTown();
                break;
            case 31:
                display.paintMessage();
                break;
            case 32:
                display.paintTextInput();
                break;
            case 33:
                display.paintDialog();
                break;
            case 34:
                display.paintReward();
                break;
            case 35:
                display.paintShopList();
                break;
            case 36:
                display.paintRecruit();
                break;
            case 37:
                display.paintInn();
                break;
            case 49:
                display.paintVolume();
                break;
            default:
                break;
        }
        if (state != 18 && state != 19) {
            paintOverlay();
            if (softKeyIndex >= 0) {
                display.paintSoftKeys();
            }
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
                    onExitKey();
                    break;
                case 2:
                    onMainMenuKey(pressedKey);
                    break;
                case 3:
                    onSettingsKey(pressedKey);
                    break;
                case 4:
                    onHelpKey(pressedKey);
                    break;
                case 5:
                    onAboutKey(pressedKey);
                    break;
                case 6:
                    onSoundKey(pressedKey);
                    break;
                case 7:
                    onOptionsKey(pressedKey);
                    break;
                case 8:
                    onGameplayKey(pressedKey);
                    break;
                case 9:
                    onInventoryKey(pressedKey);
                    break;
                case 10:
                    onPopupKey(pressedKey);
                    break;
                case 11:
                    onEquipKey(pressedKey);
                    break;
                case 13:
                    onPauseKey(pressedKey);
                    break;
                case 14:
                    onShopKey(pressedKey);
                    break;
                case 15:
                    onStoryKey(pressedKey);
                    break;
                case 16:
                    onSaveKey(pressedKey);
                    break;
                case 18:
                    onResetKey(pressedKey);
                    break;
                case 19:
                    onHintKey(pressedKey);
                    break;
                case 20:
                    onEndingKey(pressedKey);
                    break;
                case 21:
                    onStatusKey(pressedKey);
                    break;
                case 22:
                    onVictoryKey(pressedKey);
                    break;
                case 23:
                    onCharacterIntroKey(pressedKey);
                    break;
                case 24:
                    onDeathKey(pressedKey);
                    break;
                case 25:
                    onRecordsKey(pressedKey);
                    break;
                case 26:
                    onLevelStartKey(pressedKey);
                    break;
                case 27:
                    onEndingAnimKey(pressedKey);
                    break;
                case 28:
                    onUpgradeKey(pressedKey);
                    break;
                case 29:
                    onWorldMapKey(pressedKey);
                    break;
                case 31:
                    onMessageKey(pressedKey);
                    break;
                case 33:
                    onDialogKey(pressedKey);
                    break;
                case 34:
                    onRewardKey(pressedKey);
                    break;
                case 49:
                    onVolumeKey();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void loadResource(int id) {
        display.loadResource(id);
    }

    private void unloadResource(int id) {
        display.unloadResource(id);
    }

    /**
     * Does nothing while a transition runs. Mode 0 only records the target and starts phase 1; any
     * other mode switches at once and resets stateTimer.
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
        // Leaving state 10 keeps the older previousState, so state 10 never becomes the previous
        // state through this path.
        if (state != 10) {
            previousState = state;
        }
        state = (byte) newState;
        stateTimer = 0;
        if (containsState(state, repaintStates)) {
            fullRepaint = true;
        }
    }

    /**
     * Commits the pending state when transitionPhase is 2. If the target equals the current state,
     * it still resets stateTimer and moves to phase 3.
     */
    private void applyPendingState() {
        if (transitionPhase == 2) {
            if (pendingState != state) {
                if (state != overlayState) {
                    previousState = state;
                }
                state = pendingState;
            }
            transitionPhase = 3;
            stateTimer = 0;
            if (containsState(state, repaintStates)) {
                fullRepaint = true;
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
            resourceStream.read(header);
            // The header length counts its own four bytes. A length of 20 gives a 16-byte body: a
            // 4-byte count of 11, 11 elements and the stride byte.
            byte[] body = new byte[display.readLength(header) - 4];
            resourceStream.read(body);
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
            dataStride = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            dataStride = -1;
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
            resourceStream.read(header);
            byte[] body = new byte[display.readLength(header) - 4];
            resourceStream.read(body);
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
            resourceStream.read(header);
            byte[] body = new byte[display.readLength(header) - 4];
            resourceStream.read(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new int[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readInt();
            }
            dataStride = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            dataStride = -1;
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
            resourceStream.read(header);
            byte[] body = new byte[display.readLength(header) - 4];
            resourceStream.read(body);
            resourceStream.close();
            resourceStream = null;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(body));
            Object reader = null;
            result = new short[stream.readInt()];
            for (int i = 0; i < result.length; i++) {
                result[i] = stream.readShort();
            }
            dataStride = stream.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            Object reader = null;
            dataStride = -1;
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
            resourceStream.read(header);
            byte[] body = new byte[display.readLength(header) - 4];
            resourceStream.read(body);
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
}
