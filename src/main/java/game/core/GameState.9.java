/*
 * Drives enemy decision making and a timed sprite stage. Each Actor has a state in landingFrames
 * and a cursor in airTime into a byte sequence: ain1Data maps sequenceId and state to a row of
 * ain2Data, and that row is read from its last index downward. transition enters a state and
 * advanceSequence steps the cursor. The apply*Rules methods choose target states from actionType,
 * currentLevel, energy and random rolls. loadStage, updateFrame3 and unloadStage run a stage that
 * spawns Layer sprites on set frames; loadStage must run before updateFrame3, because sprites is
 * null otherwise.
 */
package game.core;
import java.util.Vector;

public class GameState {
	public Drawable display;
	public final int cycleCount;
	public static final byte ACTION_HIT = 13;
	public byte defaultKey;
	public int currentMode;

	final byte keyUp;
	final byte cmdLeft;
	final byte modeFlag;
	final byte healRate;
	final byte dieSoundId;
	final byte attackSoundId;

	public Actor player;
	public byte heroIndex;
	public int cameraX2;
	public int gold;
	public byte bonusFlag;
	public byte listCursor2;
	public byte[] eventFlags;
	public int blockSize;
	public int posX;
	public byte[] charLocked;
	public byte direction;
	public byte bufferFlag;
	public boolean finished;
	private final byte baseIndex;
	public byte[] attrTable;
	public GameCanvas currentTile;
	public byte alignment;
	public byte actionCode2;

	public short[][][] animations;
	public int[] intTable;

	public byte armor;

	public byte girlLevel;
	public byte[] buffer;
	/**
	 * Rows are ain1Status wide and indexed by sequenceId*ain1Status+state. Each value is an
	 * ain2Data index, or negative when that state has no sequence.
	 */
	private byte[] ain1Data;
	private byte ain1Status;
	public byte[][] ain2Data;
	/**
	 * Indexed by state. A state can only replace one whose priority is strictly lower.
	 */
	private byte[] priorityTable;
	public byte currentLevel;
	int randomRoll;
	private byte[] aiaData;
	private byte aiaStatus;
	public byte[][] soundTable;
	public Vector sprites;
	public short[] cartItems;
	public byte cartCounter;
	/**
	 * Holds coinCount entries per stage: the first item index, then the frame count. The next
	 * stage's first entry is this stage's end index.
	 */
	public short[] cartSlots;
	public byte coinCount;
	public int frameIndex2;
	public int bestScore;
	public int lastScore;
	public byte stageIndex;
	public int stageFrames;
	public String cartFile;

	/**
	 * In cases 5 and 7, pendingHits works as a one-shot latch, so the low-energy check fires once
	 * until something clears it. In case 5 the break means state 7 is tried only when the state 3
	 * check fails.
	 */
	public void applyTimedRules(Actor actor) {
		switch (actor.actionType) {
		case 5 :
			if (this.currentLevel >= 0 && actor.pendingHits == 0 && actor.energyPercent < 30) {
				actor.pendingHits = 1;
				if (isOutOfRange(20, 0, 100)) {
					transition(actor, 3, this.currentLevel);
					break;
				}

				if (this.currentLevel > 0 && isOutOfRange(20, 0, 100)) {
					transition(actor, 7, this.currentLevel);
					this.updateEnemies();
				}
			}
			break;
		case 6 :
			if (actor.energyPercent < 30 && this.currentLevel > 0) {
				// Only levels 1 and 2 can switch to state 5, and they pass different chance
				// arguments. Higher levels make no change here.
				if (this.currentLevel == 1 && isOutOfRange(20, 0, 100)) {
					transition(actor, 5, this.currentLevel);
				} else if (this.currentLevel == 2 && isOutOfRange(60, 0, 100)) {
					transition(actor, 5, this.currentLevel);
				}
			}
			break;
		case 7 :
			if (this.currentLevel > 0 && actor.energyPercent < 20) {
				if (actor.pendingHits == 0) {
					actor.pendingHits = 1;
					if (isOutOfRange(20, 0, 100)) {
						transition(actor, 3, this.currentLevel);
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
	 * pendingHits.
	 */
	public void applyCaseRules(Actor actor) {

		if (actor.energyPercent < 30 && actor.pendingHits == 0) {
			this.runSubtask(actor);
			actor.pendingHits = 1;
		}

		if (actor.actionType == 2 && this.randomInt() % 100 < 10) {
			transition(actor, 7, this.currentLevel);
		}

		if (actor.actionType == 4 && actor.isAerial > 0 && actor.extraShot == null) {
			actor.doAction(0);
		}

	}

	public void applyGotoRules(Actor actor) {

		int step = 0;
		byte level = this.currentLevel;
		// per level: energy threshold, chance and target state
		if (actor.energyPercent < this.soundTable[level][0]
				&& this.isOutOfRange(this.soundTable[level][1], 0, 100)) {
			transition(actor, this.soundTable[level][2], this.currentLevel);
		}

		switch (actor.actionType) {
		case 10 :
			if (actor.pendingHits == 0 && actor.energyPercent < 30) {
				// The chance argument drops by 20 per level: 60 at level 0, 40 at level 1, 20 at
				// level 2.
				if (this.isOutOfRange(60 - this.currentLevel * 20, 0, 100)) {
					actor.pendingHits = 1;
					transition(actor, 5, this.currentLevel);
				}
			}
			break;
		case 11 :
			if (this.currentLevel > 0 && actor.pendingHits == 0 && actor.isAerial > 0) {
				actor.pendingHits = 1;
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
	 * aiaData[aiaStatus*actionType+currentLevel], otherwise to 2. For example, aiaStatus 3,
	 * actionType 2 and level 1 read index 7. The attempt can still be refused by priority.
	 */
	public void applyNewRules(Actor actor) {

		this.rollRandomValue();
		if (this.randomRoll < this.aiaData[this.aiaStatus * actor.actionType + this.currentLevel]) {
			this.transition(actor, 7, this.currentLevel);
		} else {
			this.transition(actor, 2, this.currentLevel);
		}

		switch (actor.gravity) {
		case 0 :
			// airTime equal to the last index means the state 7 sequence has not advanced yet.
			if (actor.landingFrames == 7
					&& (actor.airTime == this.ain2Data[this.ain1Data[this.ain1Status * actor.sequenceId + actor.landingFrames]].length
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
		for (int i = 0; i < this.ain2Data.length; i++) {
			this.ain2Data[i] = this.reverseBytes(this.ain2Data[i]);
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
		
		byte tableIndex = this.ain1Data[actor.sequenceId * this.ain1Status + state];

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
		actor.airTime = (byte) (this.ain2Data[tableIndex].length - 1);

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
			actor.facing = actor.moveMode == 2 ? 0 : 1;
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
	 * stunTimer and moves the cursor down. In state 6 the cursor moves only when applyRangeRule
	 * sets it.
	 */
	public void advanceSequence(Actor actor) {

		if (actor.isLastFrame()) {

			byte value;
			if ((value = this.currentTableValue(actor)) != -99) {
				actor.stunTimer = value;

				if (actor.landingFrames == 6) {
					this.applyRangeRule(actor, actor.airTime);
				} else {
					--actor.airTime;
				}

				// In state 2 with nonzero gravity, a random entry replaces the step value. airTime
				// -1 then ends the sequence on the next call.
				if(actor.landingFrames == 2 && actor.gravity != 0) {
					byte tableIndex = this.ain1Data[actor.sequenceId * this.ain1Status + actor.landingFrames];
					if(this.ain2Data[tableIndex].length > 1) {
						actor.stunTimer = this.ain2Data[tableIndex][this.randomInt() % this.ain2Data[tableIndex].length];
						actor.airTime = -1;
					}
				}

			} else {
				if (actor.landingFrames == 3) {
					this.transition(actor, 3, this.currentLevel);
				} else {
					// Otherwise the actor returns to state 0, aimed at the player's current
					// position.
					actor.setLastPosition(this.player.originX, this.player.originY);
					actor.landingFrames = 0;
					actor.stunTimer = 0;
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
		return this.ain2Data[this.ain1Data[this.ain1Status * actor.sequenceId + actor.landingFrames]][actor.airTime];
	}

	/**
	 * The value is the current cursor. When a case's position test passes, the cursor moves to
	 * value-1. For example, at cursor 3, an actor more than 30 left of its target gets moveMode 1
	 * and cursor 2.
	 */
	public void applyRangeRule(Actor actor, int value) {

		switch (value) {
		case 0 :
			this.transition(actor, 2, this.currentLevel);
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
		actor.stunTimer = 27;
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
	 * With coinCount 2 and stage 1: items run from cartSlots[2] up to cartSlots[4], exclusive,
	 * over cartSlots[3] frames. frameIndex2 starts at -1 so the first update is frame 0.
	 */
	public void loadStage(int stage) {

		this.clearQueue();
		this.frameIndex2 = -1;

		this.stageIndex = (byte) stage;
		this.bestScore = this.cartSlots[stage * this.coinCount];
		this.lastScore = this.cartSlots[(stage + 1) * this.coinCount];
		this.stageFrames = this.cartSlots[stage * this.coinCount + 1];
		this.setState(33, 2);

		this.sprites = new Vector();
		this.cartFile = this.loadTextLines("/data/other/cart.xtx")[stage];
	}

	public void updateFrame3() {
		if (++this.frameIndex2 >= this.stageFrames) {
			this.unloadStage();
			return;
		}

		for (int i = 0; i < this.sprites.size(); ++i) {
			((Layer) this.sprites.elementAt(i)).update();
			if (!((Layer) this.sprites.elementAt(i)).active) {
				this.sprites.removeElementAt(i);
			}
		}

		// cartItems rows are cartCounter wide, with the spawn frame in column 0. The rows must be
		// sorted by frame, because a row whose frame has passed stops spawning for the rest of the
		// stage.
		while (this.bestScore < this.lastScore && this.frameIndex2 == this.cartItems[this.bestScore * this.cartCounter]) {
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
			values[i] = this.cartItems[this.bestScore * this.cartCounter + i];
		}

		this.printInts(values);

		layer.init(values[1], values[2], values[4], values[5], values[3], values[6], 0);
		this.sprites.addElement(layer);
	}

	/**
	 * After this, sprites is null, so updateFrame3 must not run until the next loadStage.
	 */
	public void unloadStage() {
		this.setState(this.defaultKey, 2);
		this.sprites.removeAllElements();
		this.sprites = null;
		this.cartFile = null;
	}

	/**
	 * Key 6 ends the stage early.
	 */
	public void onEvent(int key) {
		switch (key) {
		case 6 :
			unloadStage();
			break;
		default :
		}

	}

	public void reset() {
		queueAction(21);
		saveRecord(1);
	}

	private void loadSpecialState() {
		setState(34, 2);
	}

	private void onEventCode(int value) {
		if (value == 14) {
			loadFallbackState();
		}
	}

	private void loadFallbackState() {
		setState(8, 2);
	}

	/**
	 * The fixed codes always go first. Then each hero other than heroIndex adds its pair; for
	 * example, heroIndex 1 sends 5,6 and 39,9 but not 37,2. handleY comes last.
	 */
	private void writeSettings() {
		this.display.handleNewInt(8);
		this.display.handleNewInt(12);
		this.display.handleNewInt(1);
		this.display.handleNewInt(3);
		this.display.handleNewInt(4);
		this.display.handleNewInt(13);
		if (this.heroIndex != 0) {
			this.display.handleNewInt(5);
			this.display.handleNewInt(6);
		}

		if (this.heroIndex != 1) {
			this.display.handleNewInt(37);
			this.display.handleNewInt(2);
		}

		if (this.heroIndex != 2) {
			this.display.handleNewInt(39);
			this.display.handleNewInt(9);
		}

		this.display.handleY();
	}

}
