/*
 * A fighter built on Sprite. init loads its row of GameData.actionRows, picks its animation
 * sequence and resets its gauges. changeState moves it between numbered states, each mapped
 * through stateFrames to an animation start, plus per-state movement, push and path tables.
 * requestState runs one tick through stepFrame, which applies movement, updates attached Layer
 * effects, advances the path cursor and key buffer, then the animation. A finished animation or a
 * higher actionPriority lets the requested state replace the current one.
 */
package game.core;

public class Actor extends Sprite
{
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_8 = 8;
	public static final byte STATE_9 = 9;
	public static final byte STATE_10 = 10;
	public static final byte STATE_11 = 11;
	public static final byte STATE_12 = 12;
	public static final byte STATE_13 = 13;
	public static final byte STATE_14 = 14;
	public static final byte STATE_15 = 15;
	public static final byte STATE_16 = 16;
	public static final byte STATE_17 = 17;
	public static final byte STATE_18 = 18;
	public static final byte STATE_19 = 19;
	public static final byte STATE_20 = 20;
	public static final byte STATE_21 = 21;
	public static final byte STATE_22 = 22;
	public static final byte STATE_23 = 23;
	public static final byte STATE_24 = 24;
	public static final byte STATE_25 = 25;
	public static final byte STATE_26 = 26;
	public static final byte STATE_27 = 27;
	public static final byte STATE_28 = 28;
	public static final byte STATE_29 = 29;

	public Actor()
	{
		guardGauge = 50;
		moveIndex = -1;
		moveLength = 0;
		attackIndex = 0;
		attackLength = 0;
		knockback = 0;
		pushX = 0;
		energy = 0;
		maxEnergy = 0;
		counter = 0;
		moveMode = 0;
		animIndex = 0;
		sameStateCount = 0;
		hitLevel = 0;
		speedX = 0;
		speedY = 0;
		recoilX = 0;
		recoilY = 0;
		hitCooldown = 0;
		energyPercent = 100;
		hitDamage = 0;
		slowTimer = 0;
		stateFlag = 0;
		comboCount = 0;
		gravity = 0;
		canCombo = 0;
		counterChance = 0;
		stateGroup = 0;
		actionType = 0;
		landingFrames = 0;
		airTime = 0;
		lastX = 0;
		lastY = 0;
		lane = 0;
		ticksUntilIdle = 0;
		effect = null;
		pushOffset = 0;
		bodyMode = 0;
		bodyType = 0;
		damage = 0;
		deathHandled = 0;
		lowEnergyFlag = 0;
	}

	/**
	 * Reads actionRows first at row playerIndex and then switches sequenceId to that row's entry
	 * 0. The move speed and the reread action type below therefore come from the new sequenceId's
	 * row, while gravity comes from the playerIndex row.
	 */
	public void init(int playerIndex, int mode, int lane, int originX, int originY, int hitDamage, int actionCode)
	{
		comboCount = 0;
		pathCursor = new PathCursor();
		keyBuffer = new KeyBuffer();
		keyBuffer.clear();
		this.actionCode = actionCode;
		slowTimer = 0;
		this.originX = originX;
		this.originY = originY;
		sequenceId = playerIndex;
		facing = (byte)(mode & 0xff);
		// Facing 0 walks with MOVE_MODE_2, which adds speedX to x. Any other facing uses
		// MOVE_MODE_0, which subtracts it.
		moveMode = facing == 0 ? MOVE_MODE_2 : MOVE_MODE_0;
		actionType = GameData.actionRows[sequenceId * GameData.ACTION_COUNT + 1];
		if (actionType >= 0)
			gravity = GameData.actionRows[sequenceId * GameData.ACTION_COUNT + 5];
		sequenceId = GameData.actionRows[sequenceId * GameData.ACTION_COUNT];
		// Animations are laid out 29 per sequence, so state s of sequence 3 sits at 87 + s.
		animIndex = (short)(sequenceId * 29 + 0);
		prevState = 0;
		state = 0;
		requestedState = 0;
		moveLength = 0;
		attackLength = 0;
		hitCount = 0;
		super.setFrame(GameData.stateFrames[animIndex]);
		guardGauge = 50;
		guardMax = 50;
		active = true;
		maxEnergy = 100;
		energy = 100;
		this.originX = originX;
		this.originY = originY;
		frameCount = 0;
		sameStateCount = 0;
		setMoveSpeed(GameData.actionRows[sequenceId * GameData.ACTION_COUNT + 3]);
		prevState = 0;
		energyPercent = 100;
		this.hitDamage = (byte)hitDamage;
		moveLength = 0;
		attackLength = 0;
		stateFlag = stateMode[state];
		actionType = GameData.actionRows[sequenceId * GameData.ACTION_COUNT + 1];
		// Sequences above 19 count as aerial and get a looping effect Layer, which stepFrame keeps
		// on the actor's origin.
		isAerial = (byte)(sequenceId > 19 ? 1 : 0);
		this.lane = (byte)(lane & 0xff);
		ticksUntilIdle = 0;
		// A restarted actor has taken no damage yet and runs its death and low-energy handling
		// again.
		damage = 0;
		deathHandled = 0;
		lowEnergyFlag = 0;
		effect = null;
		if (isAerial > 0)
		{
			effect = new Layer();
			effect.spawn(34,72,this.originX,this.originY,-1,0);
		}
		extraShot = null;
	}

	/**
	 * Passes the source's current sequenceId as the playerIndex argument, so init looks it up
	 * again as a row of actionRows.
	 */
	public void cloneFrom(Actor actor)
	{
		init(actor.sequenceId,actor.facing,actor.lane,actor.originX,actor.originY,actor.hitDamage,actor.actionCode);
	}

	public void copyFrom(Sprite sprite)
	{
		cloneFrom((Actor)sprite);
	}

	public void setLastPosition(int x, int y)
	{
		lastX = x;
		lastY = y;
	}

	public void setEnergy(int e)
	{
		maxEnergy = e;
		energy = e;
	}

	/**
	 * Restarts at a new position with the other settings kept. sequenceId goes through the same
	 * actionRows lookup in init.
	 */
	public void resetAt(int originX, int originY)
	{
		init(sequenceId,facing,lane,originX,originY,hitDamage,actionCode);
	}

	/**
	 * Vertical speed is one less than horizontal: mode 5 gives speedX 5 and speedY 4.
	 */
	public void setMoveSpeed(int mode)
	{
		speedX = (byte)mode;
		speedY = (byte)(speedX - 1);
	}

	/**
	 * Movement reads frameCount before it is incremented. Attached layers then follow the new
	 * origin, and the animation step comes last so its result tells the caller whether the
	 * animation ended.
	 */
	private boolean stepFrame()
	{
		applyMovement();
		if (effect != null)
		{
			effect.update();
			effect.originX = originX;
			effect.originY = originY;
		}
		if (extraShot != null)
		{
			extraShot.update();
			extraShot.originX = originX;
			extraShot.originY = originY;
			// The extra shot lives only while KEY_0 stays in the key buffer. When tick below
			// expires that key, the shot is dropped on the following frame.
			if (keyBuffer.indexOf(KeyBuffer.KEY_0) < 0)
				extraShot = null;
		}
		actionTimer--;
		frameCount++;
		pathCursor.advance();
		keyBuffer.tick();
		return super.advanceFrame();
	}

	public void changeState(int i)
	{
		// Negative energy is held at -1 before the percentage below is computed.
		if (energy < 0)
			energy = -1;
		animIndex = (short)(sequenceId * 29 + i);
		// Fall back to state 0 when this actor has no animation for the state
		if (GameData.stateFrames[animIndex] == -1)
		{
			i = 0;
			animIndex = (short)(sequenceId * 29 + i);
		}
		prevState = state;
		state = (byte)(i & 0xff);
		stateFlag = stateMode[state];
		if (prevState == state)
			sameStateCount++;
		else
			sameStateCount = 0;
		super.setFrame(GameData.stateFrames[animIndex]);
		frameCount = 0;
		// Only actors with a negative actionCode get a hitLevel from the state: 1 for state 0, 2
		// to 4 for states 10 to 12 and 24 to 26, and 0 otherwise.
		if (actionCode < 0)
		{
			hitLevel = 0;
			if (state == 0)
				hitLevel = 1;
			else if (state == 10 || state == 24)
				hitLevel = 2;
			else if (state == 11 || state == 25)
				hitLevel = 3;
			else if (state == 12 || state == 26)
				hitLevel = 4;
		}
		moveLength = 0;
		// hitGroups picks a moveTable row for x displacement, and effectIndexes picks an
		// effectFrames row for pushOffset. A -1 means none, and the matching length stays 0.
		moveIndex = GameData.hitGroups[animIndex];
		attackLength = 0;
		attackIndex = GameData.effectIndexes[animIndex];
		if (moveIndex >= 0)
			moveLength = (byte)GameData.moveTable[moveIndex].length;
		if (attackIndex >= 0)
			attackLength = (byte)GameData.effectFrames[attackIndex].length;
		pathCursor.reset(GameData.pathIds[animIndex],actionCode);
		hitCooldown = 0;
		// For example, energy 40 of maxEnergy 80 gives 50. maxEnergy has to be non-zero here.
		energyPercent = (byte)((energy * 100) / maxEnergy);
		if (energyPercent < 0)
			energyPercent = 0;
		canCombo = 0;
		// Only sequences below 6 in states 10 to 19 roll against counterChance using
		// GameState.randomRange(0,100).
		if (sequenceId < 6 && state >= 10 && state <= 19 && GameState.randomRange(0,100) < counterChance)
			canCombo = 1;
		// In effect, states 10 to 12 get group 1, state 20 gets group 3, and every other state
		// gets group 2.
		if (state > 20 && state < 10)
			stateGroup = 0;
		else if (state >= 10 && state < 13)
			stateGroup = 1;
		else if (state == 20)
			stateGroup = 3;
		else
			stateGroup = 2;
		// Leaving state 28 drops KEY_8 for action types 4 and 8, and KEY_7 for action types 1 and
		// 5.
		if (prevState == STATE_28)
		{
			if (actionType == 4 || actionType == 8)
				removeKey(KeyBuffer.KEY_8);
			if (actionType == 1 || actionType == 5)
				removeKey(KeyBuffer.KEY_7);
		}
	}

	/**
	 * An actor with a negative actionCode idling in state 0 switches to state 1 at once, without
	 * running a tick. Otherwise one tick runs, and the state changes if the animation just ended
	 * or if the requested state has a strictly higher priority. For example, from state 1
	 * (priority 1), a request for state 2 (priority 87) changes the state after the tick.
	 */
	public void requestState(int state)
	{
		if (actionCode < 0 && state == STATE_1 && this.state == 0)
			changeState(state);
		else if (stepFrame())
			changeState(state);
		else if (actionPriority[state] > actionPriority[this.state])
			changeState(state);
	}

	/**
	 * True on the final tick of the current animation, when the requested state in requestedState is
	 * about to replace it. GameState waits for this before feeding the next entry of an attack
	 * Animation into requestedState, so each step of a combo plays to its end.
	 */
	public boolean canAct()
	{
		return active && isLastFrame();
	}

	public int[] getPathFrame()
	{
		return pathCursor.getFrame(originX,originY,facing);
	}

	private void applyMovement()
	{
		// Actors with an actionCode of 0 or more mirror movement by their current facing; the
		// others keep their previous bodyMode.
		if (actionCode >= 0)
			bodyMode = facing;
		pushOffset = 0;
		// pushOffset takes one effectFrames entry per frame and returns to 0 once frameCount
		// passes the row's length.
		if (attackLength > 0 && frameCount < attackLength)
			pushOffset = GameData.effectFrames[attackIndex][frameCount];
		// State 1 moves by speed in the direction of moveMode. Every other state follows its
		// moveTable row instead, mirrored by bodyMode.
		if (state == 1)
		{
			switch (moveMode)
			{
			case MOVE_MODE_0:
				originX -= speedX;
				break;
			case MOVE_MODE_1:
				originY -= speedY;
				break;
			case MOVE_MODE_2:
				originX += speedX;
				break;
			case MOVE_MODE_3:
				originY += speedY;
				break;
			}
		} else
		{
			if (moveLength == 0)
				return;
			if (frameCount < moveLength)
			{
				originX += facingSign[bodyMode] * GameData.moveTable[moveIndex][frameCount];
				// State 4 also applies recoil, with recoilX against the facing and recoilY added
				// to y.
				if (state == 4)
				{
					originX -= facingSign[bodyMode] * recoilX;
					originY += recoilY;
				}
			}
		}
	}

	public void doAction(int i)
	{
		// Action 0 also spawns an extra shot Layer, which stepFrame drops once KEY_0 leaves the
		// buffer.
		keyBuffer.push(i);
		if (i == 0)
		{
			extraShot = new Layer();
			extraShot.spawn(34,74,originX,originY,-1,0);
		}
	}

	public void removeKey(int i)
	{
		byte existing = keyBuffer.indexOf(i);
		if (existing >= 0)
			keyBuffer.removeAt(existing);
	}

	/**
	 * Indexed by state, 0 to 28. requestState lets a state interrupt the current one only when its
	 * value here is strictly higher.
	 */
	private static final byte[] actionPriority = {
		10, 1, 87, 80, 88, 81, 82, 89, 89, 80, 
		70, 70, 70, 70, 71, 71, 71, 71, 71, 71, 
		71, 20, 20, 87, 70, 70, 70, 70, 70
	};
	/**
	 * Indexed by state and copied into stateFlag on every state change.
	 */
	private static final byte[] stateMode = {
		1, 0, 0, 2, 2, 2, 2, 2, 2, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0
	};	
	public static final byte MOVE_MODE_0 = 0;
	public static final byte MOVE_MODE_1 = 1;
	public static final byte MOVE_MODE_2 = 2;
	public static final byte MOVE_MODE_3 = 3;
	/**
	 * Multiplier for x offsets: index 0 keeps the sign and index 1 negates it.
	 */
	public static byte[] facingSign = {
		1,-1
	};
	public int guardGauge;
	public int guardMax;
	public short moveIndex;
	public byte moveLength;
	public short attackIndex;
	private byte attackLength;
	public int knockback;
	public int pushX;
	public int energy;
	public int maxEnergy;
	public int counter;
	public byte hitCount;
    public byte actionTimer;
	public int frameCount;
	public int requestedState;
	public int state;
	public int prevState;
    public short animIndex;
	public int moveMode;
    public short sameStateCount;
	public byte hitLevel;
	public byte speedX;
	public byte speedY;
	public byte recoilX;
	public byte recoilY;
	public byte hitCooldown;
	public byte energyPercent;
	public byte hitDamage;
	public byte slowTimer;
	public byte stateFlag;
	public byte comboCount;
	public byte gravity;
	public byte canCombo;
	public byte counterChance;
	public byte stateGroup;
	public byte actionType;
	public byte landingFrames;
	public byte airTime;
	public byte stunFrames;
	public int lastX;
	public int lastY;
	public byte lane;
	public byte ticksUntilIdle;
	/**
	 * effect follows the actor every tick, and extraShot does too while KEY_0 stays buffered.
	 */
	public Layer effect;
	public Layer extraShot;
	public byte variant;
	public byte isAerial;
	public PathCursor pathCursor;
	public KeyBuffer keyBuffer;
	public short pushOffset;
	public byte bodyMode;
	/**
	 * GameState bookkeeping, all cleared by init. damage holds the amount of the last hit taken,
	 * for the floating number. deathHandled latches to 1 once the kill rewards for this life have
	 * been given. lowEnergyFlag latches to 1 once the low-energy reaction of the AI has fired.
	 */
	public int damage;
	public byte deathHandled;
	public byte lowEnergyFlag;
}
