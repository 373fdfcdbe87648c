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
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameState {
    public Drawable display;
    /**
     * Starts at -1; updateTimer skips all goal checks until this reaches 20.
     */
    public int frameCount = -1;
    /**
     * Shared by randomInt and randomRange, so it must be assigned before either is called.
     */
    public static Random RND = null;
    public int screenWidth;
    public int screenHeight;
    public int viewX;
    public final int baseWidth;
    public final int baseHeight;
    public static final byte CMD_BACK = 6;
    public static final byte CMD_MENU = 12;
    public static final byte ACTION_HIT = 13;
    public static final byte ACTION_DONE = 14;
    public static final byte MODE_ENDING = 20;
    public byte musicIndex;
    private byte[] mapFlags;
    private byte mapFlagStride;
    public byte[] regions;
    public byte regionStride;
    public int cameraX;
    public int cameraY;
    public int currentMode;
    public int deltaY;
    public int previousAnchorY;
    final byte called;
    final byte cmdLeft;
    final byte cmdRight;
    public int currentStage2;
    public int minSpriteX;
    public int maxSpriteX;
    public int minSpriteY;
    public int maxSpriteY;
    public byte direction2;
    public byte focusCol;
    private InputStream resourceStream;
    public int activeIndex;
    public Actor player;
    public Actor[] enemies;
    public byte layerCount;
    public byte frameWidth;
    public boolean levelDone;
    public byte heroIndex;
    public int[] expCaps;
    /**
     * Indexed by heroIndex; updateDying adds kill rewards here while the matching expCaps entry is
     * below 98.
     */
    public int[] accumulated;
    public byte alertLevel;
    public byte idleTimer;
    byte recordSize;
    /**
     * Latched to 1 by checkRegionEnter and never cleared in this class.
     */
    private byte keyState;
    private byte triggerLimit;
    public final byte kind;
    public byte difficulty;
    public byte actionType;
    public int bossHp;
    public boolean cutscenePlaying;
    public byte level;
    public int counter;
    public int[] slotValues;
    public byte[] slotFlags;
    /**
     * Seven-int task record copied from task.data: [0] is the first row in t_c.data, [1] the
     * number of goal rows, and [4] and [5] the music choices.
     */
    public int[] frameDelays;
    /**
     * One row per task goal: {goal type, target, required count}.
     */
    public byte[][] eventTable;
    /**
     * Progress per goal type 0..8; -1 marks a type this task does not use, and the counting
     * methods skip such types.
     */
    public int[] itemCounts;
    /**
     * Target value for each goal type; if a task lists a type twice, the last row wins.
     */
    public byte[] itemIndex;
    public byte battleMode;
    /**
     * Countdown after a task completes; -1 means no countdown is running, and while it is zero or
     * above, checkTrigger takes the transition branch.
     */
    public short comboCount;
    public short savedTimer;
    public int chainIndex;
    public byte lastSlotA;
    public byte lastPosition;
    public byte lastSlotC;
    public int firstAction;
    public int firstTarget;
    public byte musicId;
    public byte dialogState;
    public byte stepTurn;
    public byte stepDone;
    public byte[] musicTable;
    public byte currentMusic;
    public Player musicPlayer;
    public boolean musicEnabled;
    public int volumeLevel;
    private VolumeControl volumeControl;
    public boolean finished;
    private byte[] terrainMusic;
    /**
     * Track saved by stopMusic; updateMusic falls back to it when the table entry is 99 and
     * nothing is playing.
     */
    private byte pendingMusic;
    private final byte maxSlots;
    private byte[] animDefaults;
    public byte[] unlockFlags;
    public byte fZStride;
    public byte[] parryData;
    public byte[] animFlags;
    /**
     * Draw list rebuilt each time by rebuildRenderQueue; copyFrom and insertSprite keep it ordered
     * by ascending originY.
     */
    public Vector effects2;
    private int effectCount;
    public byte recordLength;
    public byte[] stageRecord;
    public byte bgmCode;
    public byte bgmAlt;
    public byte chainPos2;
    public short startX2;
    public short startY2;
    public short startDir2;
    public Ship currentTile;
    public Ship enemyAttack;
    public short timerLimit;
    public byte menuMode;
    public Layer[] actorPool;
    /**
     * Parallel to actorPool; only entries whose flag is 2 are added to the draw list.
     */
    public byte[] actorFlags;
    public Layer[] defenders;
    public Layer[] effects;
    public byte focusActor;
    public byte directionalKey;
    public int[] baseStats;
    public int[] expRewards;
    public int[] dropValues;
    public int[] attributes;
    public byte shopCursor;
    public final byte baseIndex;
    public byte[] saveBytes;
    public final byte maxColumns;
    public short[] outroFrames;
    public int coinCount;
    public int[] hitCounters;
    public int[] achievements;
    public byte buffTurns;
    public final byte mapVariant;
    public byte knockbackLevel;
    public byte actorKind;
    public byte soundMode;

    /**
     * Resets the task state, then loads task i. The 7-int record at task.data[7*i..7*i+6] goes
     * into frameDelays, and frameDelays[1] three-byte rows, starting at row frameDelays[0] of
     * t_c.data, go into eventTable. For example, with i=2 and frameDelays {10,2,...}, bytes 30..35
     * become two goal rows. Each listed goal type gets count 0 and its target; every other type
     * stays at -1. Goal types 5, 7 and 8 also fill stepTurn, lastSlotC and lastSlotA.
     */
    private void loadTask(int i) {
        idleTimer = 1;
        firstAction = -1;
        firstTarget = -1;
        bossHp = -1;
        cutscenePlaying = false;

        byte[] text = readByteArray("/data/dat/t_c.data");
        int[] data = readIntArray("/data/dat/task.data");
        frameDelays = null;
        eventTable = null;
        itemIndex = null;
        itemCounts = null;
        stepTurn = -1;
        battleMode = 1;
        frameDelays = new int[7];
        lastSlotA = -1;
        lastPosition = -1;
        lastSlotC = -1;
        for (int i2 = 0; i2 < frameDelays.length; i2++) {
            frameDelays[i2] = data[(frameDelays.length * i) + i2];
        }
        musicId = -1;
        // A negative frameDelays[4] means no task music. An odd achievements entry for the current
        // chain picks the alternate track, and a track whose hitCounters entry has reached 5 is
        // dropped. The musicId - 21 index requires these track numbers to be at least 21.
        if (frameDelays[4] >= 0) {
            musicId = (byte) frameDelays[4];
            if (frameDelays[5] >= 0 && achievements[chainIndex] % 2 == 1) {
                musicId = (byte) frameDelays[5];
            }
            if (hitCounters[musicId - 21] >= 5) {
                musicId = -1;
            }
        }
        eventTable = new byte[frameDelays[1]][3];
        itemCounts = new int[9];
        // Only types present in eventTable are reset to 0 below, so absent types keep -1 and the
        // counters ignore them.
        fillInts(itemCounts, -1);
        itemIndex = new byte[9];
        for (int i3 = 0; i3 < eventTable.length; i3++) {
            eventTable[i3][0] = text[(frameDelays[0] + i3) * 3];
            eventTable[i3][1] = text[((frameDelays[0] + i3) * 3) + 1];
            eventTable[i3][2] = text[((frameDelays[0] + i3) * 3) + 2];
            if (eventTable[i3][0] == 5) {
                stepTurn = eventTable[i3][1];
            }
            // Goal types are used directly as indexes into the 9-slot arrays, so a type above 8 in
            // t_c.data would throw.
            itemCounts[eventTable[i3][0]] = 0;
            if (eventTable[i3][0] == 7) {
                lastSlotC = eventTable[i3][1];
            }
            if (eventTable[i3][0] == 8) {
                lastSlotA = eventTable[i3][1];
            }
            itemIndex[eventTable[i3][0]] = eventTable[i3][1];
        }
        // A task whose first row has type 1-4 records that row's type and its required count as
        // the first goal.
        if (indexOfByte(eventTable[0][0], new byte[]{1, 2, 3, 4}) >= 0) {
            firstAction = eventTable[0][0];
            firstTarget = eventTable[0][2];
        }

        GameData.menuItems = loadTextLines(new StringBuffer().append("/data/task/task").append(twoDigits(i)).append(".xtx").toString());
    }

    /**
     * Counts one step of goal type i when the reported value equals that type's target. For
     * example, itemIndex[1]=3 and a kill of lane 3 raises itemCounts[1] from 0 to 1 and returns
     * true. Unused types (count -1) are never advanced.
     */
    public boolean advanceStepIfMatches(int i, int i2) {
        if (itemCounts[i] >= 0 && i2 == itemIndex[i]) {
            itemCounts[i] = itemCounts[i] + 1;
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
        if (itemCounts[i] >= 0 && i2 == itemIndex[i]) {
            itemCounts[i] = itemCounts[i] + 1;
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
        byte[] bArr = new byte[eventTable.length];
        stepDone = 0;
        for (int i = 0; i < eventTable.length; i++) {
            switch (eventTable[i][0]) {
                case 0:
                    // Type 0: stepDone shows whether the current stage is the turn stage, but is
                    // reset to 0 once the stage is clear.
                    if (stepTurn == currentStage2) {
                        stepDone = 1;
                    } else {
                        stepDone = 0;
                    }
                    if (isClear()) {
                        bArr[i] = 1;
                        stepDone = 0;
                        break;
                    } else {
                        break;
                    }
                case 4:
                    // Type 4 reads its progress from attributes at the target index, rather than
                    // from counted events.
                    itemCounts[eventTable[i][0]] = attributes[itemIndex[eventTable[i][0]]];
                    if (itemCounts[eventTable[i][0]] >= eventTable[i][2]) {
                        bArr[i] = 1;
                        break;
                    }
                    break;
                case 5:
                    if (currentStage2 == itemIndex[eventTable[i][0]]) {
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
                    if (itemCounts[eventTable[i][0]] >= eventTable[i][2]) {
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
        comboCount = savedTimer;
        queueSound(61);
        if (currentStage2 == 0) {
            comboCount = -1;
            player.energy = player.maxEnergy;
        }
    }

    private void updateBattle() {
        if (battleMode == 1) {
            // While a task is active, this refreshes the boss index for the current chain and
            // stage and, on the lastSlotA stage, the position of lastSlotC.
            bossHp = findCharIndex(chainIndex, currentStage2);
            if (lastSlotA == currentStage2) {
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
        if (comboCount >= 0) {
            comboCount--;
            if (comboCount == 40 && battleMode == 2) {
            }
            if (comboCount == 0 && battleMode == 2) {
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
        levelDone = true;
        if (i > 0) {
            player.energy = player.maxEnergy;
        }
    }

    /**
     * Applies a pending music change once per request. The table entry for musicIndex is resolved
     * first; an entry of 99 means keep the current track, or, if none is playing, the track
     * stopMusic saved. musicIndex 8 overrides this with track 5 during an alert or the level's
     * terrain track. A player is rebuilt only when the resolved track differs from the current
     * one.
     */
    private void updateMusic() {
        if (finished && musicEnabled) {
            byte b = musicTable[musicIndex];
            if (b == 99 && currentMusic >= 0) {
                b = currentMusic;
            }
            if (b == 99 && pendingMusic >= 0) {
                b = pendingMusic;
            }
            if (musicIndex == 8) {
                if (alertLevel > 0) {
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
                display.handleY();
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
            display.handleY();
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
                actor.stunTimer = 4;
                break;
            case 10:
                applyAttack(enemyAttack, actor);
                break;
            default:
                actor.stunTimer = animDefaults[actor.comboCount];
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
        if (comboCount >= 0) {
            // While the post-task countdown runs, any trigger sends the actor to transition 3.
            // Otherwise the new rules apply only below triggerLimit and inside the lane's region
            // row, whose Y limit has a 10 px margin.
            transition(actor, 3, knockbackLevel);
        } else if (collisionArg3 < triggerLimit && collisionArg < regions[(actor.lane * regionStride) + 0] && collisionArg2 < regions[(actor.lane * regionStride) + 1] + 10) {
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
        if (keyState == 0 && collisionArg.hitFlag == 1 && collisionArg2 < regions[(collisionArg.lane * regionStride) + 0] && collisionArg3 < regions[(collisionArg.lane * regionStride) + 1] && collisionArg.frameCount >= parryData[(collisionArg.lane * fZStride) + 0] && collisionArg.frameCount <= parryData[(collisionArg.lane * fZStride) + 1]) {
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
     * Sets the camera offset to anchor minus player position, clamped to lie between currentMode
     * and 0 on X and between deltaY and 0 on Y. For example, viewX 120 with the player at X 50
     * gives 70, which is clamped to 0, so the view stops at the map's left edge. Actors are
     * updated after the camera is set.
     */
    private void updateCamera() {
        cameraX = viewX - player.originX;
        cameraY = previousAnchorY - player.originY;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < currentMode) {
            cameraX = currentMode;
        }
        if (cameraY < deltaY) {
            cameraY = deltaY;
        }
        updatePlayerSprites();
        updateNpcs();
    }

    private void updatePlayerSprites() {
        updateShip(currentTile);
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
            if (alertLevel > 0 && actor.actionCode > 0 && actor.gravity == 2) {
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
            updateShip(enemyAttack);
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
                actor.changeState(actor.stunTimer);
            } else {
                actor.requestState(actor.stunTimer);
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
     * hits 0 runs the kill effects once, guarded by hitCounters: drops, the experience reward and
     * its message, and task counting by lane and gravity. Later calls drive guardGauge down as a
     * countdown. With stunTimer 4 or 5 the gauge is not lowered again here; otherwise each call
     * lowers it by one, and the result is true once it drops below 0.
     */
    private boolean updateDying(Actor actor) {
        if (actor.energy <= 0 && actor.hitCounters == 0) {
            actor.hitCounters = 1;
            spawnFlopEffects(actor.lane, actor.originX, actor.originY, dropValues[actor.lane]);
            if (expCaps[heroIndex] < 98) {
                accumulated[heroIndex] += expRewards[actor.lane];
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
                startRespawn();
            } else if (actor.gravity == 1) {
                queueSound(63);
            }
        }
        // Once the hit reaction is over, a dead actor in a state flagged 1 waits for the last
        // frame of its sequence before slowTimer allows the countdown; other states start it at
        // once.
        if (actor.hitCounters > 0 && actor.hitCooldown == 0 && animFlags[actor.stunTimer] == 0) {
            if (animFlags[actor.state] != 1) {
                actor.slowTimer = 1;
                actor.stunTimer = 4;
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
                    actor.stunTimer = 2;
                } else {
                    actor.stunTimer = 4;
                }
                actor.guardGauge--;
            }
            if (actor.stunTimer == 4 || actor.stunTimer == 5) {
                return actor.guardGauge < 0;
            }
            actor.stunTimer = 2;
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
        for (int i = 0; i < actorFlags.length; i++) {
            if (actorFlags[i] == 2) {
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
        if (enemyAttack.tickSlot && currentTile.tickSlot) {
            addSprites(defenders);
        }
        addSprites(effects);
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
        byte[] tollData = readByteArray("/data/dat/toll.data");
        recordLength = recordSize;
        stageRecord = new byte[recordLength];
        for (int i = 0; i < stageRecord.length; i++) {
            stageRecord[i] = tollData[(recordLength * stageIndex) + i];
        }

        bgmCode = stageRecord[2];
        bgmAlt = stageRecord[3];
        chainPos2 = 0;
        chainIndex = -1;
        short[] posData = readShortArray("/data/dat/pos.data");
        startX2 = posData[(stageIndex * 3) + 0];
        startY2 = posData[(stageIndex * 3) + 1];
        startDir2 = posData[(stageIndex * 3) + 2];

        computeUpgradeCosts();
        byte[] fileBuffer = new byte[4];
        GameData.weightTable = null;
        GameData.spriteFrames = null;
        GameData.animationData = null;
        direction2 = 0;
        focusCol = stageRecord[1];
        mapFlags = readByteArray(new StringBuffer().append("/data/dat/gx").append(stageIndex).append(".data").toString());
        mapFlagStride = recordSize;
        regions = readByteArray(new StringBuffer().append("/data/dat/r").append(stageIndex).append(".data").toString());
        regionStride = recordSize;

        DataInputStream dataInputStream;
        try {
            resourceStream = getClass().getResourceAsStream(new StringBuffer().append("/data/map/m").append(stageIndex).append(".data").toString());
            resourceStream.read(fileBuffer);
            // the first four bytes hold the total size, header included
            int readInt = new DataInputStream(new ByteArrayInputStream(fileBuffer)).readInt();
            byte[] chunkBuffer = new byte[readInt - 4];
            resourceStream.read(chunkBuffer);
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
            // The weight table holds count * layerCount shorts.
            GameData.weightTable = new short[s6 * layerCount];
            for (int s7 = 0; s7 < GameData.weightTable.length; s7++) {
                GameData.weightTable[s7] = dataInputStream.readShort();
            }

            short s8 = dataInputStream.readShort();
            GameData.spriteFrames = new short[s8][frameWidth];
            for (int s7 = 0; s7 < GameData.spriteFrames.length; s7++) {
                for (int i3 = 0; i3 < GameData.spriteFrames[s7].length; i3++) {
                    GameData.spriteFrames[s7][i3] = dataInputStream.readShort();
                }
            }

            GameData.speedTable = new short[dataInputStream.readShort()];
            for (int i4 = 0; i4 < GameData.speedTable.length; i4++) {
                GameData.speedTable[i4] = dataInputStream.readShort();
            }

            GameData.groupCodes = new byte[dataInputStream.readShort()];
            for (int i5 = 0; i5 < GameData.groupCodes.length; i5++) {
                GameData.groupCodes[i5] = dataInputStream.readByte();
            }

            GameData.actionIds = new short[dataInputStream.readShort()];
            for (int i6 = 0; i6 < GameData.actionIds.length; i6++) {
                GameData.actionIds[i6] = dataInputStream.readShort();
            }

            short s9 = dataInputStream.readShort();
            GameData.animationData = new short[s9][][];
            for (int s10 = 0; s10 < GameData.animationData.length; s10++) {
                short s11 = dataInputStream.readShort();
                GameData.animationData[s10] = new short[s11][];
                for (int s12 = 0; s12 < GameData.animationData[s10].length; s12++) {
                    // Animation rows are 11 shorts each, and their first field is forced to 1
                    // after reading.
                    GameData.animationData[s10][s12] = new short[11];
                    for (int i7 = 0; i7 < GameData.animationData[s10][s12].length; i7++) {
                        GameData.animationData[s10][s12][i7] = dataInputStream.readShort();
                    }
                    GameData.animationData[s10][s12][0] = 1;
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
            GameData.layerData = new short[s17][][];
            for (int s18 = 0; s18 < GameData.layerData.length; s18++) {
                short s19 = dataInputStream.readShort();
                GameData.layerData[s18] = new short[s19][];
                for (int s20 = 0; s20 < GameData.layerData[s18].length; s20++) {
                    GameData.layerData[s18][s20] = new short[10];
                    for (int i9 = 0; i9 < GameData.layerData[s18][s20].length; i9++) {
                        GameData.layerData[s18][s20][i9] = dataInputStream.readShort();
                    }
                }
            }

            // Called between the layer block and the combo block of the stream, so it runs before
            // the combo table is read.
            buildSkillTable();
            GameData.comboTable = null;
            GameData.comboTable = new short[dataInputStream.readShort()];
            for (int i10 = 0; i10 < GameData.comboTable.length; i10++) {
                GameData.comboTable[i10] = dataInputStream.readShort();
            }
        } catch (IOException e) {
        }
    }
}
