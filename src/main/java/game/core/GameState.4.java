/*
 * Handles key input and screen sequencing for the battle menu, tutorial hints, scripted events,
 * scroll view, character select, arm upgrades and the stage task list. Each handler takes a small
 * key code: 0 and 1 step a list backward and forward, 2 and 3 cycle another value, 4 and 5
 * confirm, and 6 backs out. Most screen changes go through setState with a screen number and 2.
 * Scripted events are rows of GameData.tileIds, LINE_COUNT entries each, and bossHp points at the
 * next row to run. Tutorial progress lives in keyFlags and eventFlags, and upgrade requirements
 * come from rows of up_arm.data read into currentStats and frameIndices.
 */
package game.core;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Game state: menu and cursor handling, event and trigger sequencing, character and upgrade
// screens, and the battle state transitions.
public class GameState {
    public Drawable display;
    /**
     * Starts at -1 and is reset to 0 by the detail and purchase screens; updateTriggers fires its
     * timed tutorial steps once it passes 10 or 20.
     */
    public int cursorTimer = -1;
    public int frameCount = -1;
    public final int baseLimit;
    public final int baseOffset;
    public final int baseStep;
    boolean viewMoved;
    public static final byte CMD_FIRE = 7;
    public static final byte CMD_MENU = 12;
    public static final byte ACTION_HIT = 13;
    public static final byte ACTION_DONE = 14;
    public static final byte ACTION_RESET = 18;
    public static final byte MODE_ENDING = 20;
    public static final byte STATE_HIT = 21;
    public static final byte STATE_DEAD = 24;
    public static final byte STATE_END2 = 50;
    /**
     * Copied into savedState by enterState, so the event screen knows which screen to return to;
     * selectState sets it to 8 before chaining into a follow-up event.
     */
    public byte pendingState;
    public byte screenId;
    public int stateCounter;
    private byte storedMode;
    public int tickTotal;
    final byte cmdLeft;
    final byte keyDown;
    final byte cmdRight;
    final byte healRate;
    final byte keyClear;
    final byte attackSoundId;
    final byte keyMenu;
    public int currentStage2;
    public byte tabIndex;
    public byte subIndex;
    public int extraValue;
    public int flags;
    public int levelValue;
    private RecordStore recordStore;
    public boolean hasInput;
    public Actor player;
    public boolean canInteract;
    public byte heroIndex;
    public int[] expCaps;
    public int gold;
    public byte idleTimer;
    byte recordSize;
    public byte listCursor2;
    private byte cachedSlot;
    public byte hudVisible;
    public final byte difficulty;
    /**
     * In handleKey this acts as the focused column, 0 to 3, which keys 2 and 3 cycle with
     * wrap-around.
     */
    public byte invulnCooldown;
    public byte rowCursor;
    /**
     * First visible row of the list driven by moveCursor; itemLimit is the number of rows shown at
     * once.
     */
    public byte rowOffset;
    public byte rowCount;
    public byte itemLimit;
    public byte attackMode;
    public byte actionType;
    public String[] textLines;
    /**
     * When above zero, handleKey treats every key as an answer to a confirmation prompt before
     * anything else.
     */
    public byte pendingAction;
    /**
     * Row of GameData.tileIds that the event screen is showing; also picks the follow-up in
     * selectState.
     */
    public int currentState;
    /**
     * Page within the current event; frameCount2 is its page count, taken from the length of that
     * event's entityPositions entry.
     */
    public byte frameIndex3;
    public byte stateKind;
    public byte savedState;
    public byte frameCount2;
    public byte escapeChance;
    public byte spriteB;
    public short leftLink;
    public short rightLink;
    /**
     * Index of the next event row to run; -1 once the rows run out or stop matching the current
     * chain and stage.
     */
    public int bossHp;
    /**
     * Set to true when advanceEvent finds no further matching row, and from then on blocks
     * tryTriggerEvent and advanceIfActive.
     */
    public boolean cutscenePlaying;
    public byte hintIndex;
    public boolean completed;
    /**
     * One entry per tutorial hint, set to 1 once that hint is dismissed; markCompleted checks
     * entries from index 1 upward.
     */
    public byte[] keyFlags;
    public byte[] eventFlags;
    public byte level;
    public byte mood;
    /**
     * Horizontal view offset, clamped to the range minScrollX to 30; posX is the vertical offset,
     * clamped to minScrollY to 0.
     */
    public int blockSize;
    public int posX;
    public int scrollStep;
    public int minScrollX;
    public int minScrollY;
    public int viewIndex;
    public byte charIndex;
    public byte charCount;
    public Actor charSprite;
    public byte[] charFrames;
    public byte charMode;
    public byte[] charLocked;
    public byte dataStride;
    public int[] frameIndices;
    public int[] currentStats;
    public byte armLevel;
    public byte nextLevel;
    public byte[] armLevels;
    public byte[] armOffsets;
    public byte[] ammo;
    public byte toggle;
    public int[] frameDelays;
    public final byte rowsLimit;
    public final byte colsLimit;
    public int[] itemCounts;
    public byte[] itemIndex;
    public byte battleMode;
    /**
     * Absolute task index; -1 means no task has been chosen, and handleAdvance then starts at
     * stageBase.
     */
    public int chainIndex;
    public byte keyCodeCache;
    public byte lastSlotA;
    public byte lastPosition;
    public byte lastSlotC;
    public byte direction;
    public byte menuIndex;
    /**
     * Scroll offset of the task list; menuRowCount and flipX bound it the same way rowCount and
     * itemLimit bound rowOffset.
     */
    public byte bufferFlag;
    public byte menuRowCount;
    public byte flipX;
    public byte[] slotStates;
    private VolumeControl volumeControl;
    public boolean finished;
    private final byte rollLimit;
    public byte stageBase;
    public byte cycleCount;
    public byte chainPos;
    public GameCanvas currentTile;
    public final byte layerLimit;
    public final byte layerStep;
    public Layer[] frontLayers;
    public Layer[] defenders;
    public Layer[] backLayers;
    public final byte layerCount;
    public short[][][] frameTables;
    public int[] attributes;
    public byte attackStep;
    public final byte stepLimit;
    public byte activeSlot;
    public byte groupIndex;
    public short[][] itemTable;
    /**
     * When 0 or more, enterState uses it as the return screen once in place of pendingState and
     * then clears it back to -1.
     */
    private byte queuedState;
    public byte effectKind;
    public byte[] kungfuLevels;
    public final byte bonusLimit;
    public byte[] flopUsed;
    public byte retryCount;
    public byte pageIndex;
    public byte[] byteBuffer;
    /**
     * While 0 or more, a submenu is open and handleKey and handleGridKey pass every key to
     * handleMenuKey.
     */
    public byte lastCode;
    public Layer focusLayer;
    public String[] messageLines;
    public byte markerState;
    public int runningTotal;
    public int[] progressCounts;
    public int[] slotRequired;
    public int[] achievements;
    public byte optionIndex;
    public byte alertLevel;
    public byte flashTimer;
    public byte choiceIndex;

    /**
     * Keys are checked in priority order: an open confirmation prompt first, then an open submenu,
     * then the column held in invulnCooldown.
     */
    private void handleKey(int key) {
        if (pendingAction > 0) {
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
                    if (chainIndex == 0) {
                        // At task 0 this undoes what handleGridKey set for the first task:
                        // attackStep goes back to the hero's kungfu level and flopUsed[3] is
                        // cleared.
                        attackStep = kungfuLevels[heroIndex];
                        flopUsed[3] = 0;
                    }
                    validateSelection();
                    // The player is rebuilt after validateSelection because heroIndex may have
                    // fallen back to 0.
                    player.init(charFrames[heroIndex], 0, 0, player.originX, player.originY, 0, -1);
                    recalcBattle();
                    lastSlotA = -1;
                    lastPosition = -1;
                    lastSlotC = -1;
                    break;
                case 6:
                    pendingAction = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        if (lastCode >= 0) {
            handleMenuKey(key);
            return;
        }
        // Column 0 toggles actionType, column 1 toggles attackMode and column 2 moves the row
        // cursor; keys 0 and 1 do nothing in column 3.
        switch (key) {
            case 0:
            case 1:
                if (invulnCooldown == 0) {
                    toggleFlagA(key);
                }
                if (invulnCooldown == 1) {
                    setFrame(key);
                }
                if (invulnCooldown == 2) {
                    moveCursor(key);
                }
                break;
            case 2:
                // Wraps between 0 and 3; from column 0, key 2 gives -1, which becomes 3.
                if (--invulnCooldown < 0) {
                    invulnCooldown = 3;
                }
                break;
            case 3:
                if (++invulnCooldown > 3) {
                    invulnCooldown = 0;
                }
                break;
            case 5:
                // Confirm in column 2 queues action 18 during battleMode 2, and otherwise opens
                // submenu 0 if none is open.
                if (invulnCooldown == 2) {
                    if (battleMode == 2) {
                        queueAction(18);
                    } else if (lastCode < 0) {
                        setLastCode(0);
                    }
                }
                // The confirmation prompt can only be opened from column 3 while battleMode is 1.
                if (invulnCooldown == 3 && battleMode == 1) {
                    pendingAction = 1;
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
     * Keeps rowCursor in 0 to rowCount-1 and keeps it inside the itemLimit-row window starting at
     * rowOffset. With 8 rows and 3 visible, moving up from 0 wraps to row 7 with offset 5, and
     * moving down from row 2 to row 3 at offset 0 gives 0 < 3-3+1, so the offset becomes 1.
     */
    private void moveCursor(int key) {
        switch (key) {
            case 0:
                if (--rowCursor < 0) {
                    rowCursor = (byte) (rowCount - 1);
                    rowOffset = (byte) (rowCount - itemLimit);
                    break;
                }
                if (rowOffset > rowCursor) {
                    rowOffset = rowCursor;
                }
                break;
            case 1:
                if (++rowCursor >= rowCount) {
                    rowCursor = 0;
                    rowOffset = 0;
                    break;
                }
                if (rowOffset < rowCursor - itemLimit + 1) {
                    rowOffset = (byte) (rowCursor - itemLimit + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * lastCode is cleared first so that keys on the new screen are not routed to a stale submenu.
     */
    private void initMenu() {
        lastCode = -1;
        setState(14, 2);
        // The portrait is only set for sequence ids below 11, taken from that character's block of
        // TILES_PER_CHAR frames at half the hero's kungfu level.
        if (player.sequenceId < 11) {
            currentTile.portraitId = GameData.animFrames[player.sequenceId * GameData.TILES_PER_CHAR + kungfuLevels[heroIndex] / 2];
        }
        textLines = loadTextLines("/data/other/man.xtx");
        pendingAction = 0;
    }

    private void resetMenu() {
        setState(8, 2);
        // Drops the loaded text so it is read again the next time the menu opens.
        textLines = null;
    }

    /**
     * Scans tileIds one LINE_COUNT-wide row at a time and returns the first row number whose
     * entries 1 and 2 equal col and row, or -1 if none do.
     */
    public int findCharIndex(int col, int row) {
        for (int idx = 0; idx < GameData.tileIds.length; idx += GameData.LINE_COUNT) {
            if (GameData.tileIds[idx + 1] == col && GameData.tileIds[idx + 2] == row) {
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
        if (cutscenePlaying || bossHp < 0) {
            return;
        }
        int hit = -1;
        switch (GameData.tileIds[bossHp * GameData.LINE_COUNT]) {
            case 0:
                if (actor.visible) {
                    hit = bossHp;
                }
                break;
            case 2:
                if (actor.energyPercent <= 50) {
                    hit = bossHp;
                }
                break;
            case 3:
                if (actor.energyPercent <= 25) {
                    hit = bossHp;
                }
                break;
            default:
                break;
        }
        // hit only records whether the condition held; it always equals bossHp when set.
        if (hit >= 0) {
            advanceEvent();
        }
    }

    public void advanceIfActive() {
        if (cutscenePlaying || bossHp < 0) {
            return;
        }
        advanceEvent();
    }

    /**
     * Runs the pending row, then keeps bossHp armed only if the next row exists and its entries 1
     * and 2 match chainIndex and currentStage2. For example, if rows 3 and 4 both belong to chain
     * 1 and stage 0, running row 3 leaves bossHp at 4. Otherwise events stop for good.
     */
    public void advanceEvent() {
        enterState(bossHp);
        bossHp++;
        if (bossHp * GameData.LINE_COUNT < GameData.tileIds.length) {
            if (GameData.tileIds[(bossHp * GameData.LINE_COUNT) + 1] != chainIndex || GameData.tileIds[(bossHp * GameData.LINE_COUNT) + 2] != currentStage2) {
                cutscenePlaying = true;
                bossHp = -1;
            }
        } else {
            cutscenePlaying = true;
            bossHp = -1;
        }
    }

    /**
     * Key 4 turns the page; past the last page the index is stepped back so it stays on the last
     * valid page, and selectState leaves the event.
     */
    private void handleStateKey(int key) {
        switch (key) {
            case 4:
                frameIndex3++;
                if (isFinished()) {
                    frameIndex3--;
                    selectState();
                }
                break;
            default:
                break;
        }
    }

    private void enterState(int state) {
        currentState = state;
        // Resets the page counter and takes the page count from this event's entityPositions
        // entry.
        stateKind = (byte) GameData.tileIds[currentState * GameData.LINE_COUNT];
        frameIndex3 = 0;
        frameCount2 = (byte) GameData.entityPositions[currentState].length;
        savedState = pendingState;
        spriteB = -1;
        escapeChance = -1;
        // Entries 3 and 5 pass through a byte cast, so stored values above 127 become negative and
        // count as no link, leaving escapeChance or spriteB at -1.
        leftLink = (short) (byte) GameData.tileIds[(currentState * GameData.LINE_COUNT) + 3];
        rightLink = (short) (byte) GameData.tileIds[(currentState * GameData.LINE_COUNT) + 5];
        if (rightLink >= 0) {
            spriteB = GameData.typeFlags[rightLink];
        }
        if (leftLink >= 0) {
            escapeChance = GameData.typeFlags[leftLink];
        }
        if (queuedState >= 0) {
            savedState = queuedState;
            queuedState = -1;
        }
        setState(18, 2);
    }

    /**
     * Returns to the saved screen, then chains some events: 1 leads to 2, and 4 leads to 5 and
     * then 6, each with return screen 8. Events 0, 2 and 6 end by showing hints 1, 2 and 6.
     */
    private void selectState() {
        setState(savedState, 2);
        if (currentState == 0) {
            showHint(1);
        } else if (currentState == 1) {
            pendingState = 8;
            enterState(2);
        } else if (currentState == 2) {
            showHint(2);
        } else if (currentState == 4) {
            pendingState = 8;
            enterState(5);
        } else if (currentState == 5) {
            pendingState = 8;
            enterState(6);
        } else if (currentState == 6) {
            showHint(6);
        }
    }

    public boolean isFinished() {
        return frameIndex3 >= frameCount2;
    }

    /**
     * True only for kind 4 events on their last page, the page just before isFinished would become
     * true.
     */
    public boolean isLastFrame2() {
        return stateKind == 4 && frameIndex3 == frameCount2 - 1;
    }

    /**
     * flags toggles between 0 and 1 with keys 2 and 3. Confirming with 0 starts over from level 0:
     * it clears the selection, writes record 1 and loads stage 1. Any other value, or the back
     * key, goes to confirmSelection.
     */
    private void handleSoftKey(int key) {
        switch (key) {
            case 2:
            case 3:
                flags = (byte) (flags == 0 ? 1 : 0);
                break;
            case 4:
            case 5:
                if (flags == 0) {
                    clearSelection();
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

    private void enterMode() {
        setState(5, 2);
    }

    private void confirmAction() {
        confirmSelection();
    }

    private void resetFrameFlags() {
        hintIndex = 0;
        // A nonzero level marks the tutorial as done, so updateTriggers only runs hints on level
        // 0.
        completed = level != 0;
        fillBytes(keyFlags, 0);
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
        if (currentStage2 == 0 && hintIndex > 0) {
            canInteract = false;
            if (battleMode == 1) {
                canInteract = true;
            }
        }
        // Until hint 0 has been answered, nothing else is checked; the hint itself waits for
        // hasInput.
        if (keyFlags[0] == 0 && hintIndex == 0) {
            if (hasInput) {
                showHint(0);
            }
            return;
        }
        if (keyFlags[1] == 0 && cursorTimer > 10) {
            enterState(0);
            return;
        }
        // Each step waits for the previous keyFlags entry to be 1, and at most one branch of this
        // chain is tried per call. Event 1 needs one of defenders 2 to 4 finished on stage 0.
        if (keyFlags[2] == 0 && keyFlags[1] == 1) {
            if (currentStage2 == 0 && (defenders[2].finished || defenders[3].finished || defenders[4].finished)) {
                enterState(1);
                eventFlags[1] = 1;
                return;
            }
        } else if (keyFlags[3] == 0 && keyFlags[2] == 1) {
            if (battleMode == 1 && cursorTimer > 20) {
                showHint(3);
                return;
            }
        } else if (keyFlags[6] == 0 && keyFlags[3] == 1 && currentStage2 == 0 && battleMode == 2 && hasInput) {
            enterState(4);
            return;
        }
        // These flags are recorded on every pass that gets this far, whether or not a hint fires.
        if (alertLevel > 0) {
            eventFlags[6] = 1;
        }
        if (screenId == 22) {
            eventFlags[3] = 1;
        }
        // Hints 5 and 4 are tied to stages 1 and 2 and need tickSlot, input and a comboState of 0
        // or more.
        if (keyFlags[5] == 0 && currentTile.tickSlot && comboState() >= 0 && currentStage2 == 1 && hasInput) {
            showHint(5);
            return;
        }
        if (keyFlags[4] == 0 && currentTile.tickSlot && comboState() >= 0 && currentStage2 == 2 && hasInput) {
            showHint(4);
            return;
        }
    }

    /**
     * Hint 0 is the opening prompt: confirm runs the tutorial (completed false) and back skips it
     * (completed true), and both mark hint 0 as answered. Any other hint closes only on key 14.
     */
    private void handleMenuKey3(int key) {
        if (hintIndex == 0) {
            switch (key) {
                case 4:
                case 5:
                    completed = false;
                    keyFlags[0] = 1;
                    setState(8, 2);
                    break;
                case 6:
                    completed = true;
                    keyFlags[0] = 1;
                    setState(8, 2);
                    break;
                default:
                    break;
            }
        } else if (key == 14) {
            markCompleted();
        }
    }

    private void showHint(int index) {
        hintIndex = (byte) index;
        setState(19, 2);
    }

    /**
     * Multiplies keyFlags from index 1 onward, so one 0 makes the product 0. Flags {1,1,1,0,1,1,1}
     * give 0 and leave completed false. Entry 0 does not count.
     */
    private void markCompleted() {
        keyFlags[hintIndex] = 1;
        int product = 1;
        for (int i = 1; i < keyFlags.length; i++) {
            product *= keyFlags[i];
        }
        if (product > 0) {
            completed = true;
        }
        setState(8, 2);
    }

    private void enterShop2() {
        setState(17, 2);
    }

    private void resetToStart() {
        onCancel();
    }

    private void enterResults() {
        loadRecord();
        setState(21, 2);
    }

    /**
     * level wraps over the length of GameData.animations, and frameCount restarts so the preview
     * animates from frame 0.
     */
    private void handleMove(int key) {
        switch (key) {
            case 0:
                if (--level < 0) {
                    level = (byte) (GameData.animations.length - 1);
                }
                frameCount = 0;
                break;
            case 1:
                if (++level >= GameData.animations.length) {
                    level = 0;
                }
                frameCount = 0;
                break;
            case 4:
            case 5:
                // A negative slotRequired entry means the level cannot start yet; action 3 is
                // queued and no stage loads.
                if (slotRequired[level] < 0) {
                    queueAction(3);
                    return;
                }
                loadStage(level + 1, 8);
                mood = level;
                applyLevelSpawn();
                break;
            case 6:
                setState(4, 2);
                break;
            default:
                break;
        }
    }

    private void doNothing() {}

    /**
     * Scans 5-entry rows of rangeTable between hitTable[base] and hitTable[base+1] for the largest
     * entry 2 and entry 3. The lower bounds follow from these: maxX 200 gives minScrollX
     * -(200+170+15-146) = -239, and maxY 100 gives minScrollY -75.
     */
    private void updateScrollBounds() {
        clearQueue();
        setState(22, 2);
        int base = level + 21;
        short firstIndex = GameData.hitTable[base];
        short char_R_xy = GameData.hitTable[base + 1];
        short maxX = 0;
        short maxY = 0;
        for (int k = firstIndex; k < char_R_xy; k += 5) {
            if (maxX < GameData.rangeTable[k + 2]) {
                maxX = GameData.rangeTable[k + 2];
            }
            if (maxY < GameData.rangeTable[k + 3]) {
                maxY = GameData.rangeTable[k + 3];
            }
        }
        minScrollX = -(maxX + 170 + 15 - 146);
        minScrollY = -(maxY + 0 - 25);
        setViewOffset(base, currentStage2);
        // Same clamp as in scrollView. The lower bound is applied last, so it wins if minScrollX
        // is above 30 or minScrollY is above 0.
        if (blockSize > 30) {
            blockSize = 30;
        }
        if (posX > 0) {
            posX = 0;
        }
        if (blockSize < minScrollX) {
            blockSize = minScrollX;
        }
        if (posX < minScrollY) {
            posX = minScrollY;
        }
    }

    /**
     * view steps over two 5-entry rows at a time, so view 1 reads the row starting 10 entries
     * after hitTable[stage]. Its entries 2 and 3 give blockSize -85-x and posX 34-y.
     */
    private void setViewOffset(int stage, int view) {
        this.viewIndex = view;
        int offset = GameData.hitTable[stage] + 5 * view * 2;
        blockSize = -35 - GameData.rangeTable[offset + 2] - 50;
        posX = 74 - GameData.rangeTable[offset + 3] - 40;
    }

    /**
     * Keys 0 and 1 move posX and keys 2 and 3 move blockSize by scrollStep, clamped afterward.
     * Keys 6 and 14 leave the view, and viewMoved is set even then.
     */
    private void scrollView(int key) {
        viewMoved = true;
        switch (key) {
            case 0:
                posX += scrollStep;
                break;
            case 1:
                posX -= scrollStep;
                break;
            case 2:
                blockSize += scrollStep;
                break;
            case 3:
                blockSize -= scrollStep;
                break;
            case 6:
            case 14:
                enterIdle();
                break;
            default:
                break;
        }
        if (blockSize > 30) {
            blockSize = 30;
        }
        if (posX > 0) {
            posX = 0;
        }
        if (blockSize < minScrollX) {
            blockSize = minScrollX;
        }
        if (posX < minScrollY) {
            posX = minScrollY;
        }
    }

    private void enterIdle() {
        setState(8, 2);
    }

    private void initCharacterSelect() {
        charLocked = new byte[charCount];
        // Heroes 1 and 2 stay locked until progressCounts[0] and progressCounts[2] reach 5, the
        // same rule validateSelection applies.
        if (progressCounts[0] < 5) {
            charLocked[1] = 1;
        }
        if (progressCounts[2] < 5) {
            charLocked[2] = 1;
        }
        setState(23, 2);
        charSprite = new Actor();
        charSprite.init(charFrames[charIndex], 0, 0, 130, 180, 0, -1);
        charMode = 0;
        textLines = loadTextLines("/data/other/man.xtx");
    }

    /**
     * charMode 0 is the list and 1 the detail view; in mode 2, reached after confirming, keys are
     * ignored here.
     */
    private void handleSelectKey(int key) {
        switch (charMode) {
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
     * cursorTimer.
     */
    private void handleDetailKey(int key) {
        switch (key) {
            case 4:
            case 5:
                charMode = 2;
                charSprite.changeState(22);
                queueSound(43 + charSprite.sequenceId);
                cursorTimer = 0;
                break;
            case 6:
                charMode = 0;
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
                if (--charIndex < 0) {
                    charIndex = (byte) (charCount - 1);
                }
                charSprite.init(charFrames[charIndex], 0, 0, 130, 180, 0, -1);
                break;
            case 1:
                if (++charIndex >= charCount) {
                    charIndex = 0;
                }
                charSprite.init(charFrames[charIndex], 0, 0, 130, 180, 0, -1);
                break;
            case 4:
            case 5:
                if (charLocked[charIndex] > 0) {
                    queueAction(15);
                    return;
                }
                charMode = 1;
                break;
            case 6:
                loadStage(12, 0);
                break;
            default:
                break;
        }
    }

    private void closeScreen() {
        setState(8, 2);
        textLines = null;
        // Drops the text and preview sprite so they are built again when the select screen
        // reopens.
        charSprite = null;
        updateCamera();
        setupPanel();
        resetCombo();
        display.handleY();
    }

    /**
     * Keeps entry 5 of each recordSize-wide row, one byte per row. The row count comes from
     * integer division, so a partial last row is ignored; recordSize must be nonzero.
     */
    private void loadUpgradeArmData() {
        int[] data = readIntArray("/data/dat/up_arm.data");
        this.dataStride = this.recordSize;
        this.armOffsets = new byte[data.length / this.dataStride];
        for (int i = 0; i < this.armOffsets.length; i++) {
            this.armOffsets[i] = (byte) data[(i * this.dataStride) + 5];
        }
    }

    private void enterUpgrade() {
        setState(24, 2);
        computeUpgradeCosts();
    }

    /**
     * The current arm level is clamped to 0 to 6. Row armLevel goes to currentStats and row
     * armLevel+1, if below 7, goes to frameIndices. With recordSize 8 and level 2, the rows are
     * data[16..23] and data[24..31].
     */
    private void computeUpgradeCosts() {
        if (this.armLevels[this.heroIndex] < 0) {
            this.armLevels[this.heroIndex] = 0;
        }
        int[] data = readIntArray("/data/dat/up_arm.data");
        this.dataStride = this.recordSize;
        this.ammo = new byte[3];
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
        this.frameIndices = new int[this.dataStride];
        for (int i = 0; i < this.dataStride; i++) {
            this.currentStats[i] = data[(this.dataStride * this.armLevel) + i];
        }
        // At level 6 nextLevel stays -1, so frameIndices stays all zero and no requirement flags
        // are set.
        if (this.nextLevel > 0) {
            for (int i = 0; i < this.dataStride; i++) {
                this.frameIndices[i] = data[(this.dataStride * this.nextLevel) + i];
            }
            // ammo marks each unmet requirement: 0 for hero exp (expCaps plus 1 below entry 5), 1
            // for attributes[17] below entry 6, and 2 for gold below entry 7.
            if (this.expCaps[this.heroIndex] + 1 < this.frameIndices[5]) {
                this.ammo[0] = 1;
            }
            if (attributes[17] < this.frameIndices[6]) {
                this.ammo[1] = 1;
            }
            if (gold < this.frameIndices[7]) {
                this.ammo[2] = 1;
            }
        }
    }

    private void closeUpgrade() {
        setState(8, 2);
        this.frameIndices = null;
    }

    private void handlePurchase(int key) {
        switch (key) {
            case 0:
            case 1:
                // Keys 0 and 1 flip between the two options, and cursorTimer restarts.
                this.toggle = (byte) (this.toggle == 0 ? 1 : 0);
                this.cursorTimer = 0;
                break;
            case 4:
            case 5:
                {
                    // The purchase result code is always queued, so a refusal shows its reason.
                    // Only code 7 with a successful spend applies the new level and recomputes
                    // costs and battle values.
                    byte result = getPurchaseState();
                    queueAction(result);
                    if (result == 7 && trySpend(this.frameIndices[7])) {
                        attributes[17] -= this.frameIndices[5];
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
        if (gold < this.frameIndices[7]) {
            return 4;
        }
        if (this.expCaps[this.heroIndex] + 1 < this.frameIndices[5]) {
            return 10;
        }
        if (attributes[17] < this.frameIndices[6]) {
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
     * chain moves on: the first call starts at stageBase, and later calls step forward until
     * chainPos reaches cycleCount.
     */
    private void handleAdvance(int code) {
        clearQueue();
        this.lastCode = -1;
        switch (this.battleMode) {
            case 1:
                queueAction(1);
                break;
            case 2:
                beginEncounter();
                break;
            case 3:
                break;
            default:
                this.direction = 0;
                if (this.chainIndex < 0) {
                    this.chainIndex = this.stageBase;
                    this.chainPos = 0;
                } else {
                    this.chainIndex++;
                    this.chainPos++;
                    if (this.chainPos >= this.cycleCount) {
                        // This early return also skips the slotStates refresh below.
                        return;
                    }
                }
                this.menuIndex = this.chainPos;
                // Stepping back and then forward leaves menuIndex where it was but pulls
                // bufferFlag into a window that shows it. From 0 it wraps to the end and back to 0
                // with offset 0.
                handleGridKey(0);
                handleGridKey(1);
                this.keyCodeCache = (byte) code;
                // On level 0 the list is skipped: direction 1 goes straight to the confirm view
                // for the task.
                if (this.level == 0) {
                    this.direction = 1;
                    loadTask(this.chainIndex);
                }
                setState(25, 2);
                break;
        }
        for (int i = 0; i < this.slotStates.length; i++) {
            // Maps achievements to 0, 1 or 2: -1 becomes 0, 0 becomes 1, and anything from 1 up
            // becomes 2.
            this.slotStates[i] = (byte) (this.achievements[this.stageBase + i] + 1);
            if (this.slotStates[i] > 2) {
                this.slotStates[i] = 2;
            }
        }
    }

    /**
     * Turns the highlighted row into an absolute task index and switches handleGridKey to its
     * confirm view.
     */
    private void selectCurrent() {
        this.chainPos = this.menuIndex;
        this.chainIndex = (byte) (this.stageBase + this.chainPos);
        loadTask(this.chainIndex);
        this.direction = 1;
    }

    private void cancelSelection() {
        // Steps back to the previous task so that handleAdvance steps forward onto the same one
        // again.
        this.chainIndex--;
        this.chainPos--;
        this.battleMode = -1;
        setState(8, 2);
    }

    private void setupPanel() {
        queueSound(60);
        // Action 13 is queued only after level 0, and event 2 is flagged only while the tutorial
        // is still running.
        if (this.level > 0) {
            queueAction(13);
        }
        if (!this.completed) {
            this.eventFlags[2] = 1;
        }
    }

    private void handleGridKey(int key) {
        if (this.lastCode >= 0) {
            handleMenuKey(key);
            return;
        }
        // direction 0 is the task list, with the same wrap and window rules as moveCursor. A task
        // with a negative achievements entry cannot be chosen and only queues action 19.
        if (this.direction == 0) {
            switch (key) {
                case 0:
                    if (--this.menuIndex < 0) {
                        this.menuIndex = (byte) (this.cycleCount - 1);
                        this.bufferFlag = (byte) (this.menuRowCount - this.flipX);
                        break;
                    }
                    if (this.bufferFlag > this.menuIndex) {
                        this.bufferFlag = this.menuIndex;
                    }
                    break;
                case 1:
                    if (++this.menuIndex >= this.cycleCount) {
                        this.menuIndex = 0;
                        this.bufferFlag = 0;
                        break;
                    }
                    if (this.bufferFlag < this.menuIndex - this.flipX + 1) {
                        this.bufferFlag = (byte) (this.menuIndex - this.flipX + 1);
                    }
                    break;
                case 4:
                case 5:
                    if (this.achievements[this.stageBase + this.menuIndex] < 0) {
                        queueAction(19);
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
                // Confirm starts the battle. If a later task has both itemCounts 6 and 7 negative,
                // submenu 3 opens and the rest is skipped.
                this.battleMode = 1;
                loadMapFile(this.frameDelays[6]);
                updateBattle();
                if (this.chainIndex > 0 && this.itemCounts[6] < 0 && this.itemCounts[7] < 0) {
                    this.lastCode = 3;
                    break;
                }
                // A stored hero for slot 6 replaces the current hero before battle values are
                // recomputed.
                if (this.itemCounts[6] >= 0 && this.itemIndex[6] >= 0) {
                    this.heroIndex = this.itemIndex[6];
                    refreshSelection();
                    this.player.init(this.charFrames[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
                    recalcBattle();
                }
                // Task 0 forces attackStep to 9 and sets flopUsed[3]; confirming the abandon
                // prompt in handleKey undoes both.
                if (this.chainIndex == 0) {
                    this.attackStep = 9;
                    resetCombo();
                    this.flopUsed[3] = 1;
                    setFrame(GameData.animationData[1][0]);
                    startLevel(1);
                }
                setState(8, 2);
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
            if (newIndex == 1 && this.progressCounts[0] < 5) {
                newIndex = 0;
            }
            if (newIndex == 2 && this.progressCounts[2] < 5) {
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
        // Sends these codes to display.handleNewInt in this fixed order, then calls handleY once.
        byte[] order = {5, 6, 8, 12, 1, 3, 9, 2, 4, 13, 37, 39};
        for (int i = 0; i < order.length; i++) {
            this.display.handleNewInt(order[i]);
        }
        this.display.handleY();
    }

    private void refreshLabels() {
        // Sends two commands for each of heroes 0 to 2; any other index sends nothing.
        switch (this.heroIndex) {
            case 0:
                sendCommand(5);
                sendCommand(6);
                break;
            case 1:
                sendCommand(37);
                sendCommand(2);
                break;
            case 2:
                sendCommand(39);
                sendCommand(9);
                break;
            default:
                break;
        }
    }
}
