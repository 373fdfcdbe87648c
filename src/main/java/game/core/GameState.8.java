/*
 * Keeps the game's shared mutable state and runs the per-tick logic that reads and changes it: a
 * trade menu driven by key codes, pooled path channels that spawn sprites, a stepped cutscene
 * script, a jump sequence that pans the camera, floating messages, stage routing and enemy AI.
 * Almost every method works through the public fields rather than through parameters, so call
 * order matters. Channels must be created before use, the save arrays must exist before a record
 * is written, and loadStage sets a stage's record and route before advanceStage walks them. Saved
 * progress goes to record 1 of a record store, written and read field by field in one fixed order.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameState {

    public Drawable display;

    /**
     * Starts at -1; checkLevelUp acts only once this exceeds 20.
     */
    public int frameCount = -1;

    /**
     * Starts at -1; the enemy AI branch of updateActors runs only once this reaches 20 while
     * hasInput is set.
     */
    public int cycleTimer = -1;

    public final int gridCols;

    public final int kind;

    /**
     * Set whenever the quantity picker in handleMenuKey moves its cursor.
     */
    boolean dirty;

    public static final byte keyG = 9;

    public static final byte ACTION_HIT = 13;
    public static final byte ACTION_DONE = 14;

    public static final byte STATE_JUMP = 19;

    public static final byte MODE_ENDING = 20;

    public static final byte STATE_MENU = 22;

    public static final byte STATE_DEAD = 24;

    public static final byte STATE_DIALOG = 26;

    public byte sceneId;
    /**
     * Read in rows of rangeStride bytes indexed by an enemy's actionType. The first byte of a row
     * is the horizontal reach and the next is the vertical reach, both used by the attack check in
     * updateActors.
     */
    public byte[] ammo;
    public byte rangeStride;
    public int cameraX;
    public int cameraY;
    public int cameraMinX;
    public int deltaY;
    final byte keyUp;
    final byte cmdLeft;
    final byte keyLeft;
    final byte keyRight2;
    final byte keyDown;
    final byte keyClear;
    final byte fireKey;
    final byte keyMenu2;
    public int heroIndex;
    public byte stageType;
    public byte actionType;
    private InputStream resourceStream;
    public int loadStep;
    private RecordStore recordStore;
    public boolean hasInput;
    public byte menuIndex;
    public Actor player;
    public Actor[] enemies;
    public byte heroChoice;
    public int[] expCaps;
    public int[] accumulated;
    public int score;
    public int gold;
    public int bestScore;
    public int scriptPos;
    /**
     * Copied as a record width right after a data file is read: into stride in loadStageData and
     * into recordLength in loadStage.
     */
    byte recordSize;
    private byte aiCounter;
    public byte hudVisible;
    public final byte selectKey;
    public byte rowCursor;
    public byte subState;
    public int itemCost;
    public byte hudMode;
    public int hudTimer;
    public byte[] levelFlags;
    public byte level;
    public byte mode;
    public byte mood;
    public byte aliveCount;
    public int tickCount;
    public byte selectedSlot;
    public byte[] unlockFlags;
    public int[] positions;
    public byte[] armLevels;
    public byte[] itemFlags;
    public byte battleMode;
    public int chainIndex;
    public byte attackType;
    public boolean paused;
    private VolumeControl volumeControl;
    public boolean soundOn;
    public byte[] soundFlags;
    public Vector effects2;
    public byte recordLength;
    public byte[] stageRecord;
    public Loader loader;
    public byte lastAttackIndex;
    public byte alignment;
    public byte pressedKey;
    public final byte softKeyLeft;
    public final byte softKeyRight;
    public Effect[] actorPool;
    public byte[] spriteFlags;
    public Effect[] defenders;
    public Effect[] effects;
    public short[][][] frameTables;
    public int[] frameOffsets;
    public int[] attributes;
    public byte animIndex;
    public short[][] shapeTable;
    public byte[] kungfuLevels;
    public byte[] bgFlags;
    public byte foodMenuSize;
    public byte girlLevel;
    public byte bossState;
    public byte[] orderList;
    /**
     * Step of the trade menu in handleMenuKey. 0 picks the direction, 1 picks a quantity, 2 waits
     * to close, 3 offers a stage load or closing, and -1 means the menu is closed.
     */
    public byte lastCode;
    /**
     * In the trade menu, 0 selects the branch that turns held units into gold and 1 the branch
     * that turns gold into units.
     */
    public byte animFrame;
    /**
     * Quantity chosen in the trade menu; it wraps within 1..menuMax.
     */
    public int menuCursor;
    public int menuMax;
    /**
     * Fixed pool of path cursors; every slot is filled by createChannels, and the other channel
     * methods index it without null checks.
     */
    private PathCursor[] channels;
    public Effect focusObject;
    /**
     * Countdown started at 40 by startRespawn and decremented by updateFrame2.
     */
    public byte difficultyBonus;
    /**
     * Jump sequence phase driven by updatePhase: 0 pans out, 1 plays the enemy animation, 2 pans
     * back. phaseTimer counts ticks within a phase and jumpSpeed is the pan per tick.
     */
    public byte phase2;
    public byte phaseTimer;
    public short jumpSpeed;
    /**
     * One flag per hero, indexed by heroIndex, so tryJump can start the sequence only once per
     * hero until allocFlags clears them.
     */
    public byte[] flags3;
    /**
     * Cutscene records of stride ints each, laid out as step number, opcode, argument. bonusScore
     * indexes the next record, and branchTarget holds that record's step number, or -1 when none
     * remain.
     */
    public int[] script;
    public byte stride;
    public String[] dialogText;
    public int counter;
    public short[] introFrames;
    public short[] outroFrames;
    public byte fired;
    public byte loopFlag;
    public int stepCount;
    public int bonusScore;
    public int coinCount2;
    public byte combo;
    public int branchTarget;
    public int scriptTimer;
    public boolean scriptActive;
    public byte healthBar;
    public int[] hitCounters;
    public int[] slotRequired;
    public int[] achievements;
    public byte blinkTimer;
    public byte clock;
    /**
     * 75 ints forming fifteen message slots. A slot is free while its timer is negative, and
     * messageTexts is indexed by the same base index.
     */
    public int[] hitPoints;
    public String[] messageTexts;
    public byte alertLevel;
    public String hintText;
    public byte currentStage;
    public byte currentAct;
    /**
     * Per-stage routes: entries with magnitude below 100 are resource ids, and the rest are
     * commands handled in advanceStage.
     */
    public byte[][] routeTable;
    public byte cameraX2;
    public int loopCount;

    /**
     * Trade menu state machine keyed on lastCode. Example with itemCost 30 and quantity 3: the
     * animFrame 0 branch removes 3 units and adds 90 gold, while the other branch charges 180
     * gold, twice the rate. When gold is short, trySpend leaves everything unchanged and
     * queueAction(4) is called instead.
     */
    private void handleMenuKey(int keyCode) {
        switch (lastCode) {
            case 0:
                switch (keyCode) {
                    case 0:
                        // Keys 0 and 1 both toggle the direction, so either one flips it.
                        animFrame = (byte) (animFrame == 0 ? 1 : 0 );
                        return;
                    case 1:
                        animFrame = (byte) (animFrame == 0 ? 1 : 0 );
                        return;
                    case 4:
                    case 5:
                        if (animFrame == 0) {
                            // When turning units into gold, the quantity cannot exceed the units
                            // held in the selected row; when buying, it is capped at 100.
                            menuMax = attributes[rowCursor];
                            menuCursor = 1;
                            lastCode = 1;
                            return;
                        } else {
                            menuMax = 100;
                            menuCursor = 1;
                            lastCode = 1;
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
                        menuCursor--;
                        if (menuCursor <= 0) {
                            menuCursor = menuMax;
                        }
                        dirty = true;
                        return;
                    case 3:
                        menuCursor++;
                        if (menuCursor > menuMax) {
                            menuCursor = 1;
                        }
                        dirty = true;
                        return;
                    case 4:
                    case 5:
                        if (animFrame == 0) {
                            // If fewer units are held than requested, the key is ignored and the
                            // picker stays open.
                            if (attributes[rowCursor] >= menuCursor) {
                                attributes[rowCursor] -= menuCursor;
                                gold += menuCursor * itemCost;
                                queueAction(23);
                                lastCode = 2;
                                return;
                            }
                            return;
                        } else if (!trySpend(menuCursor * itemCost * 2)) {
                            queueAction(4);
                            return;
                        } else {
                            attributes[rowCursor] += menuCursor;
                            queueAction(23);
                            lastCode = 2;
                            return;
                        }
                    case 6:
                        lastCode = 0;
                        return;
                    default:
                        return;
                }
            case 2:
                if (keyCode == 4) {
                    // After a completed trade, only key 4 closes the menu.
                    lastCode = -1;
                    return;
                }
                return;
            case 3:
                if (keyCode == 5) {
                    lastCode = -1;
                    loadStage(11, 0);
                }
                if (keyCode == 6) {
                    closeScreen();
                }
                return;
            default:
                return;
        }
    }

    private void cancelMenu() {
        lastCode = -1;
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
     * whose second value is 9 go to focusObject.spawn; all others are placed into a free actorPool
     * sprite.
     */
    private void updateChannels() {
        for (int i2 = 0; i2 < channels.length; i2++) {
            if (!channels[i2].isDone()) {
                while (!channels[i2].isDone() && channels[i2].isElapsed()) {
                    int findFreeSprite = findFreeSprite(actorPool);
                    int[] frame = channels[i2].getFrame(0, 0, 0);
                    if (frame[1] == 9) {
                        focusObject.spawn(frame[0], frame[1], frame[2], frame[3], 1, frame[5]);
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
                // A finished channel clears lastAttackIndex and alignment if they still point at
                // it, so stale indices are not reused.
                if (i2 == lastAttackIndex) {
                    lastAttackIndex = -1;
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
     * With difficultyBonus started at 40, the tenth tick reaches 30 and queues the entry chosen by
     * enemies[0].actionType. Once it reaches -1, every later tick calls playDeathSound.
     */
    private void updateFrame2() {
        tickSprites(actorPool);
        updateUiSprites();
        if (difficultyBonus >= 0) {
            difficultyBonus--;
        } else {
            playDeathSound();
        }
        if (difficultyBonus == 30) {
            queueSound(55 + enemies[0].actionType);
        }
    }

    private void startRespawn() {
        setState(12, 2);
        difficultyBonus = 40;
    }

    private void playDeathSound() {
        setState(8, 2);
    }

    private void allocFlags() {
        // One flag per ten entries of GameData.weightTable; a length of 50 gives 5 flags.
        flags3 = null;
        flags3 = new byte[GameData.weightTable.length / 10];
    }

    private void tryJump() {
        // Refused while enemies[0] has positive gravity or this hero already used it.
        if (enemies[0].gravity > 0 || flags3[heroIndex] > 0) {
            return;
        }
        setState(30, 2);
        phase2 = (byte) 0;
        phaseTimer = 0;
        clearEffects();
        // Half a tenth of the horizontal gap, truncated toward zero. A gap of 400 gives 20 per
        // tick; over the 10 ticks of phase 0 that pans the camera by 200 before the clamp.
        jumpSpeed = (short) ((player.posX - enemies[0].posX) / 10 / 2);
        flags3[heroIndex] = 1;
        rebuildDrawList();
    }

    private void resetPlayer() {
        setState(8, 2);
        clearEffects();
    }

    private void loadStageData() {
        // Resets every script cursor so advanceScript restarts from record 0. The first record
        // always runs at step 0, because branchTarget starts at 0 rather than being read from the
        // script.
        script = readIntArray("/data/dat/zero.data");
        stride = recordSize;
        dialogText = loadTextLines("/data/other/zero.xtx");
        stepCount = 0;
        fired = (byte) 0;
        loopFlag = (byte) 0;
        counter = 0;
        bonusScore = 0;
        branchTarget = 0;
        scriptTimer = 0;
        setState(31, 2);
    }

    private void enterStage() {
        // Drops the cutscene data before switching to the stage scene; only entries of route 13
        // whose magnitude is below 100 are preloaded.
        dialogText = null;
        script = null;
        introFrames = null;
        outroFrames = null;
        display.clear();
        sceneId = (byte) 1;
        scriptPos = 0;
        pickHint();
        for (int i2 = 0; i2 < routeTable[13].length; i2++) {
            if (absInt(routeTable[13][i2]) < 100) {
                display.preload(routeTable[13][i2]);
            }
        }
    }

    private void onKey(int key) {
        // Key 14 skips the rest of a running cutscene.
        if (scriptActive && key == 14) {
            enterStage();
        }
    }

    private void advanceScript() {
        // Runs every record scheduled for the current step before moving on. Once records run out,
        // branchTarget becomes -1 and never matches, because stepCount only grows.
        while (stepCount == branchTarget) {
            runScriptStep();
        }
        stepCount++;
        // coinCount2 is the step count at which the cutscene ends; opcode 8 sets it.
        if (stepCount >= coinCount2) {
            enterStage();
            return;
        }
        if (fired > 0) {
            scriptActive = true;
            scriptTimer++;
            // Plays the loaded intro frames once. With 6 frames the timer runs 1..5, and at 5
            // (greater than 4) it returns to 0 and clears fired and loopFlag. introFrames must
            // have been loaded by opcode 2 before opcode 3, since its length is read here.
            if (scriptTimer > introFrames.length - 2) {
                scriptTimer = 0;
                fired = (byte) 0;
                loopFlag = (byte) 0;
            }
        }
    }

    private void runScriptStep() {
        // Reads the opcode and argument from the record at bonusScore; the record's first int, its
        // step, was already used as branchTarget.
        int i = script[(bonusScore * stride) + 1];
        int i2 = script[(bonusScore * stride) + 2];
        switch (i) {
            case 0:
                counter = i2;
                break;
            case 1:
                combo = (byte) i2;
                break;
            case 2:
                loadIntroFrames(i2);
                scriptTimer = 0;
                break;
            case 3:
                fired = (byte) 1;
                scriptTimer = 0;
                break;
            case 4:
                fired = (byte) 0;
                break;
            case 5:
                display.setTrack(i2);
                break;
            case 6:
                loopFlag = (byte) 1;
                break;
            case 7:
                loopFlag = (byte) 0;
                break;
            case 8:
                coinCount2 = i2;
                break;
            default:
                break;
        }
        bonusScore++;
        // Looks ahead so branchTarget always holds the step of the next unread record.
        if (bonusScore * stride >= script.length) {
            branchTarget = -1;
        } else {
            branchTarget = script[bonusScore * stride];
        }
    }

    /**
     * Body layout after the length header: an int count followed by that many shorts for
     * introFrames, then the same for outroFrames. If the file cannot be opened or read,
     * introFrames stays null; a truncated body leaves the arrays partly filled.
     */
    private void loadIntroFrames(int n) {
        byte[] bArr = new byte[4];
        introFrames = null;
        DataInputStream dataInputStream;
        try {
            resourceStream = getClass().getResourceAsStream("/data/other/zero" + n + ".data");
            resourceStream.read(bArr);
            // the first four bytes hold the total length, header included
            byte[] bArr2 = new byte[new DataInputStream(new ByteArrayInputStream(bArr)).readInt() - 4];
            resourceStream.read(bArr2);
            resourceStream.close();
            resourceStream = null;
            dataInputStream = new DataInputStream(new ByteArrayInputStream(bArr2));
        } catch (Exception e2) {
            e2.printStackTrace();
            resourceStream = null;
            return;
        }
        try {
            introFrames = new short[dataInputStream.readInt()];
            for (int i = 0; i < introFrames.length; i++) {
                introFrames[i] = dataInputStream.readShort();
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
        // enemies[0] is left out of the list except during the jump sequence, when phase2 is above
        // 0.
        if (phase2 > 0) {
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

    private void updatePhase() {
        switch (phase2) {
            case 0:
                // Phase 0 pans for 10 ticks, counting phaseTimer up to 10; phase 2 counts it back
                // down and pans back for 10 ticks, so the two pans cancel unless a clamp cut one
                // short.
                phaseTimer++;
                if (phaseTimer >= 10) {
                    phase2 = (byte) 1;
                    enemies[0].setFrame(21);
                    enemies[0].aiState = 0;
                }
                cameraX += jumpSpeed;
                break;
            case 1:
                animateSprite(enemies[0]);
                if (enemies[0].isLastFrame()) {
                    phase2 = (byte) 2;
                    break;
                }
                break;
            case 2:
                phaseTimer--;
                if (phaseTimer <= 0) {
                    resetPlayer();
                }
                cameraX -= jumpSpeed;
                break;
            default:
                break;
        }
        // The camera stays within cameraMinX..0.
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        }
        rebuildDrawList();
        updateWaitState();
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
            readInts(dais, expCaps);
            readInts(dais, accumulated);
            gold = dais.readInt();
            level = dais.readByte();
            mode = dais.readByte();
            mood = dais.readByte();
            readBytes(dais, armLevels);
            readBytes(dais, kungfuLevels);
            foodMenuSize = dais.readByte();
            healthBar = dais.readByte();
            girlLevel = dais.readByte();
            readInts(dais, hitCounters);
            readInts(dais, attributes);
            readInts(dais, slotRequired);
            readInts(dais, achievements);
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
            this.writeInts(output, this.expCaps);
            this.writeInts(output, this.accumulated);
            output.writeInt(gold);
            output.writeByte(level);
            output.writeByte(mode);
            output.writeByte(mood);
            this.writeBytes(output, this.armLevels);
            this.writeBytes(output, this.kungfuLevels);
            output.writeByte(foodMenuSize);
            output.writeByte(healthBar);
            output.writeByte(girlLevel);
            this.writeInts(output, this.hitCounters);
            this.writeInts(output, this.attributes);
            this.writeInts(output, this.slotRequired);
            this.writeInts(output, this.achievements);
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
        expCaps = new int[3];
        accumulated = new int[3];
        gold = 0;
        level = mode = mood = (byte) 0;
        armLevels = new byte[3];
        kungfuLevels = new byte[3];
        foodMenuSize = healthBar = girlLevel = (byte) 0;
        hitCounters = new int[5];
        attributes = new int[21];
        slotRequired = new int[10];
        // -1 marks a locked slot; only slot 0 starts at 0.
        fillInts(slotRequired, -1);
        slotRequired[0] = 0;
        achievements = new int[64];
        fillInts(achievements, -1);
        achievements[0] = 0;
        // Zeroes every index i with (i - 1) divisible by 7, that is 1, 8, 15 … 57, so with index 0
        // ten entries start open and the rest stay -1.
        for (int i = 1; i < achievements.length; i++) {
            if ((i - 1) % 7 == 0) {
                achievements[i] = 0;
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
            if (hitPoints[i] >= 0) {
                hitPoints[i] = hitPoints[i] - 1;
                // A message rests for its first three ticks, then rises 2 units per tick. For
                // example, a message started at clock 10 begins moving when its timer reaches 7,
                // and frees itself when the timer passes 0.
                if (hitPoints[i] < clock - 2) {
                    hitPoints[i + 3] = hitPoints[i + 3] - 2;
                }
            }
        }
    }

    public void clearMessages() {
        for (int i = 0; i < 75; i += 5) {
            hitPoints[i] = -1;
            messageTexts[i] = "";
        }
    }

    public void addMessage(int anchor, int x, int y, int hp, String text) {
        int i = 0;
        // Pushes every occupied slot before the first free one up by 16 so the new text does not
        // overlap them. When all fifteen are busy, slot 0 is overwritten.
        while (i < 75) {
            if (hitPoints[i] < 0) {
                break;
            }
            hitPoints[i + 3] = hitPoints[i + 3] - 16;
            i += 5;
        }
        if (i >= 75) {
            i = 0;
        }
        hitPoints[i] = clock;
        hitPoints[i + 1] = hp;
        // Stored in world coordinates, shifted left by 10, by adding the camera offset.
        hitPoints[i + 2] = (x - 10) + cameraX;
        hitPoints[i + 3] = y + cameraY;
        hitPoints[i + 4] = anchor;
        messageTexts[i] = text;
    }

    private void clearLevelUp() {
        alertLevel = (byte) -1;
    }

    private void setLevelUp() {
        alertLevel = (byte) 1;
    }

    private void checkLevelUp() {
        // Requires a pending alert, more than 20 frames and a negative bossState.
        if (alertLevel <= 0 || frameCount <= 20 || bossState >= 0) {
            return;
        }
        slotRequired[level]++;
        level++;
        // With ten slots, going from level 9 to 10 is out of range, so level returns to 9 and act
        // 15 is loaded instead of 21. advanceStage later turns act 21 into enterResults and act 15
        // into loadEndScreen.
        if (level < slotRequired.length) {
            clearSlot(0);
            clearSlot(1);
            // Unlocks the new level's slot if it was still -1.
            if (slotRequired[level] < 0) {
                slotRequired[level] = 0;
            }
            loadStage(0, 21);
        } else {
            level--;
            clearSlot(0);
            clearSlot(1);
            loadStage(0, 15);
        }
        saveRecord(1);
        alertLevel = (byte) -1;
    }

    public void pickHint() {
        String[] ss = loadTextLines("/data/other/ss.xtx");
        // Picks a random line from the hint file each time a stage is entered or loaded.
        hintText = ss[randomInt() % ss.length];
    }

    private void loadStage(int currentStage, int currentAct) {
        scriptPos = 0;
        // Stage 12 writes settings and closes the screen without loading any stage data.
        if (currentStage == 12) {
            writeSettings();
            closeScreen();
            return;
        }
        this.currentStage = (byte) currentStage;
        this.currentAct = (byte) currentAct;
        setState(32, 2);
        byte[] data = readByteArray("/data/dat/toll.data");
        recordLength = recordSize;
        stageRecord = new byte[recordLength];
        // Copies the record for the current level. With recordLength 8 and level 3, bytes 24..31
        // are copied.
        for (int i = 0; i < stageRecord.length; i++) {
            stageRecord[i] = data[(recordLength * level) + i];
        }
        // Byte 1 of the record is the id that route command 101 later shows.
        actionType = stageRecord[1];
        pickHint();
    }

    private void advanceStage() {
        scriptPos++;
        // When the route is exhausted, the next screen is chosen from the stage and act set by
        // loadStage.
        if (scriptPos >= routeTable[currentStage].length) {
            hintText = null;
            if (currentStage == 0) {
                if (currentAct == 3) {
                    onCancel();
                } else if (currentAct == 21) {
                    enterResults();
                } else if (currentAct == 15) {
                    loadEndScreen();
                }
            }
            if (currentStage > 0 && currentStage < 11 && currentAct == 8) {
                startLevel();
            }
            if (currentStage == 11) {
                initCharacterSelect();
            }
            if (currentStage == 12) {
                closeScreen();
            }
            if (currentStage == 13) {
                loadStageData();
            }
            if (sceneId == (byte) 8) {
                refreshScene();
                return;
            }
            return;
        }
        byte route = routeTable[currentStage][scriptPos];
        int abs = absInt(route);
        // magnitudes below 100 are resource ids, the rest are commands
        if (abs < 100) {
            // The sign picks the operation: positive shows the resource and negative hides it.
            if (route > 0) {
                display.show(abs);
            } else {
                display.hide(abs);
            }
        } else {
            switch (route) {
                case -102:
                    refreshIcons();
                    return;
                case -101:
                    byte[] bArr = new byte[]{(byte) 28, (byte) 29, (byte) 30, (byte) 31, (byte) 32, (byte) 36};
                    for (int i4 = 0; i4 < bArr.length; i4++) {
                        display.preload(bArr[i4]);
                    }
                    display.apply();
                    return;
                case 101:
                    display.show(actionType);
                    return;
                case 102:
                    display.apply();
                    return;
                case 103:
                    display.showLevel(level);
                    return;
                case 104:
                    // A chosen hero is reset to 0 if its counter, hitCounters[0] for 1 or
                    // hitCounters[2] for 2, is below 5.
                    if (heroChoice > (byte) 0) {
                        if (heroChoice == (byte) 1 && hitCounters[0] < 5) {
                            heroChoice = (byte) 0;
                        }
                        if (heroChoice == (byte) 2 && hitCounters[2] < 5) {
                            heroChoice = (byte) 0;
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
        switch (actor.behavior) {
            default:
                return;
        }
    }

    public void updateActors() {
        if (!player.active) {
            return;
        }
        updateVisibility(player, -1);
        // The full AI runs only with input enabled and cycleTimer at 20 or more; otherwise enemies
        // merely turn to face the player.
        if (hasInput && cycleTimer >= 20) {
            if (battleMode == 1 && (chainIndex == 20 || chainIndex == 32)) {
                advanceIfActive();
            }
            aiCounter = 0;
            for (int i2 = 0; i2 < enemies.length; i2++) {
                if (enemies[i2].aiState != 2 && enemies[i2].active) {
                    if (enemies[i2].lane < 0) {
                        enemies[i2].aiState = 0;
                        return;
                    }
                    updateVisibility(enemies[i2], i2);
                    if (i2 == 0) {
                        tryTriggerEvent(enemies[i2]);
                    }
                    int abs = absInt(enemies[i2].posX - player.posX);
                    int abs2 = absInt(enemies[i2].posY - player.posY);
                    int roll = randomRange(0, 100);
                    if (enemies[i2].aiType <= 1 && enemies[i2].behavior != 3) {
                        // An enemy faces 1 when its box lies right of the player and 0 when it
                        // lies left; facing is unchanged while the player is inside the box.
                        if (enemies[i2].boxLeft > player.posX) {
                            enemies[i2].facing = 1;
                        } else if (enemies[i2].boxRight < player.posX) {
                            enemies[i2].facing = 0;
                        }
                    }
                    checkRegionEnter(enemies[i2], abs, abs2);
                    transition(enemies[i2], 1, cameraX2);
                    // Only action types 1, 7 and 8 use the range row. With rangeStride 2 and type
                    // 7, ammo[14] minus 20 is the horizontal reach and ammo[15] the vertical
                    // reach; an ammo[14] of 60 allows gaps up to 39.
                    if ((enemies[i2].actionType == 1 || enemies[i2].actionType == 8 || enemies[i2].actionType == 7)
                            && abs < ammo[enemies[i2].actionType * rangeStride] - 20
                            && abs2 < ammo[enemies[i2].actionType * rangeStride + 1]) {
                        transition(enemies[i2], 4, cameraX2);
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
            if (enemies[i].boxLeft > player.posX) {
                enemies[i].facing = 1;
            } else if (enemies[i].boxRight < player.posX) {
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

}
