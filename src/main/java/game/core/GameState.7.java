/*
 * Keeps the hero's battle and progression state and the shop and menu logic that changes it.
 * Level-based stats come from GameData.statFormula. recalcBattle turns them into the player's
 * energy, the per-enemy damage and experience tables, and the attack-charge limits. Interaction
 * spots are taken from the stage records built by buildSkillTable and then picked by player
 * overlap. The kung-fu, food and bonus menus spend gold and then rebuild the battle values.
 * Feedback codes go into a small FIFO in buffer, which tickAction shows one at a time. Each file
 * loader copies recordSize right after its read, so that value must be the width of the file just
 * read.
 */
package game.core;

import javax.microedition.media.control.VolumeControl;

public class GameState {
	public static final byte ACTION_HIT = 13;
	public static final byte ACTION_DONE = 14;
	public static final byte ACTION_RESET = 18;

	public final int cycleCount;
	public byte flags;
	private byte localFlags;
	public byte[] flags2;
	final byte keyRight;
	final byte headBias;
	final byte keyFire;
	final byte keyDown;
	final byte healRate;
	final byte cmdEnter;
	final byte attackSoundId;
	final byte hitRate;
	final byte keyMenu;
	public int currentStage2;
	public int minSpriteX;
	public int maxSpriteX;
	public int minSpriteY;
	public int maxSpriteY;
	public int bonusPoints;
	public Actor player;
	public Actor[] enemies;
	public byte layerCount;

	public byte heroIndex;
	/**
	 * Per-hero level index: the shown level is this value plus one, and upgrade caps it at 98.
	 */
	public int[] expCaps;
	/**
	 * Experience gathered per hero; tryUpgrade spends it against cameraX2.
	 */
	public int[] accumulated;
	/**
	 * Experience needed for the next level, from statFormula record 5.
	 */
	public int cameraX2;
	public int gold;
	public int baseAttack;
	public int baseDefense;
	public byte[] foodReady;
	public byte idleTimer;
	byte recordSize;
	public byte attackMode;
	public byte escapeChance;
	public boolean cutscenePlaying;
	public boolean completed;
	public byte[] keyFlags;

	public byte level;
	public int[] currentStats;
	
	public byte[] armLevels;
	public byte[] armOffsets;
	public byte[] ammo;
	public byte[][] EQUIPMENT;
	public final byte colsLimit;
	public byte battleMode;
	public int chainIndex;
	public byte lastSlotA;
	public byte lastPosition;
	public byte flipX;
	public byte chainPos;

	public GameCanvas currentTile;
	public short animFrame2;
	public byte actionCode2;
	public Layer[] activeActors;
	public Layer[] defenders;
	public Layer[] bonusTemplates;
	public Layer[] effects;
	/**
	 * One list per stage of the type-2 object records, each trimmed to 10 shorts; buildSkillTable
	 * fills it.
	 */
	public short[][][] animations;
	public int[] dropItems;
	public int[] attackPower2;
	public int[] boostedAttack;
	public int[] speedArr;
	public int[] expRewards;
	public int[] dropValues;
	public int ammoCost;
	public int[] attributes;
	public byte attackCount;
	public byte attackStep;
	public int comboProgress;
	public final byte maxEnergy;
	public byte actionIndexA;
	public byte actionIndexB;
	public byte farRange;
	public byte hitRangeSpan;
	/**
	 * One row of 8 shorts per spot: type, x, y, record values 6 and 7 (7 is the action id), index
	 * in the stage list, then record values 8 and 9.
	 */
	public short[][] itemTable;
	public byte facing2;
	/**
	 * Index of the selected spot in itemTable, or -1 when none.
	 */
	public byte attackPower;
	private byte queuedState;
	public byte kungfuRecordSize;
	public int[] kungfuRecord;
	public byte kungfuLevel;
	public byte enemyCount;
	public byte[] kungfuLevels;
	public byte armor;
	public byte[] upgradeCosts;
	public byte[] availableUpgrades;
	public byte foodRecordSize;
	public int[] foodTable;
	public byte foodMenuSize;
	public byte foodId;
	public byte foodCursor;
	public byte foodCount;
	public byte girlRecordSize;
	public int[] girlTable;
	public byte girlLevel;
	public byte girlSelect;
	public byte girlTotal;
	/**
	 * Bought-bonus flags, indices 0 to 3; applyBuffs and the charge refill read them.
	 */
	public byte[] flopUsed;
	public byte flopRecordSize;
	public byte[] flopData;
	public int[] damageTable;
	public int[] statsAfter;
	/**
	 * Code now on show from the action queue, or -1 when none; actionTimer counts up to
	 * actionDuration.
	 */
	public byte bossState;
	public byte actionTimer;
	public byte actionDuration;
	/**
	 * FIFO of pending action codes, where -1 marks a free slot. clearQueue must run before first
	 * use so that free slots read as -1.
	 */
	public byte[] buffer;
	public byte lastCode;
	public String[] dialogText;
	public int coinCount2;
	public byte damage;
	public int[] hitCounters;
	public byte alertLevel;
	public final byte startPhase;
	public byte comboFlag;
	public byte cartCounter;
	public int bestScore;
	public byte animState;
	public byte stageGroup;
	private VolumeControl volumeControl;

	// Every active, hittable enemy except the given one takes its boosted damage.
	private void hitOtherEnemies(int skipIndex) {
		for (int i = 0; i < this.enemies.length; i++) {
			if (i != skipIndex && this.enemies[i].active && this.enemies[i].hittable) {
				// The hurt state and its 20-tick timer are set before the damage, and the number
				// pops up 50 units above the enemy on the player's layer.
				this.enemies[i].actionState = 7;
				this.enemies[i].actionTimer = 20;
				this.enemies[i].lastDamage = this.boostedAttack[this.enemies[i].typeIndex];
				this.enemies[i].energy -= this.boostedAttack[this.enemies[i].typeIndex];
				addEffect(this.enemies[i].lastDamage, this.enemies[i].posX,
						this.enemies[i].posY - 50, player.layerIndex);
			}
		}
	}

	// Collects, per stage, the objects of type 2 and shifts their fifth value by 25.
	public void buildSkillTable() {
		// The stage count is stageData length over layerCount, so stageObjects must not hold more
		// stages than that. Each stage is scanned twice: once to size its array, once to copy.
		this.animations = new short[GameData.stageData.length
				/ this.layerCount][][];
		int i = 0;
		for (i = 0; i < GameData.stageObjects.length; i++) {
			int count = 0;
			for (int j = 0; j < GameData.stageObjects[i].length; j++) {
				if (GameData.stageObjects[i][j][3] == 2) {
					count++;
				}
			}
			this.animations[i] = new short[count][10];
			int idx = 0;
			for (int j = 0; j < GameData.stageObjects[i].length; j++) {
				if (GameData.stageObjects[i][j][3] == 2) {
					for (int k = 0; k < this.animations[i][idx].length; k++) {
						// Only the first 10 values are copied, so every source record must have at
						// least 10.
						this.animations[i][idx][k] = GameData.stageObjects[i][j][k];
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
			n = (this.expCaps[this.heroIndex] + 1) / 2;
			break;
		case 9:
			n = expCaps[heroIndex];
			break;
		case 10:
			n = this.expCaps[this.heroIndex] + 1;
			break;
		case 20:
			n = (this.expCaps[this.heroIndex] + 1) / 10 + 1;
			break;
		default:
			break;
		}
		return n;
	}

	// Raises the hero's level by one, capped at 98.
	public void upgrade() {
		this.expCaps[this.heroIndex]++;
		if (this.expCaps[this.heroIndex] > 98) {
			this.expCaps[this.heroIndex] = 98;
		}
		// recalcBattle runs applyStageBonus, which empties the charges, so they are refilled after
		// it.
		recalcBattle();
		if (this.expCaps[this.heroIndex] == 98) {
			// At the cap, accumulated is set to the threshold itself.
			this.accumulated[this.heroIndex] = cameraX2;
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
		this.cameraX2 = calcDamage(5);
	}

	private void loadManual(int id) {
		GameData.damageTable = readIntArray(
				new StringBuffer().append("/data/dat/man").append(id).append(".data").toString());

		// The width of a damage-table record is taken from the file just read.
		GameData.SPEED_LIMIT = recordSize;
		this.recalcBattle();
	}

	// Rebuilds the hero's combat values and the per-enemy damage and experience tables.
	private void recalcBattle() {
		loadStats();
		dropItems = new int[14];
		attackPower2 = new int[14];
		boostedAttack = new int[14];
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
		this.ammoCost = player.maxEnergy / 1000;
		if (this.ammoCost < 1) {
			this.ammoCost = 1;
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
		for (int i = 0; i < this.dropItems.length; i++) {
			this.speedArr[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i];
			this.speedArr[i] = GameData.damageTable[GameData.SPEED_LIMIT
					* i];
			// Enemy damage is its attack squared over dex; for example, 40 * 40 / 20 = 80. dex
			// must not be zero.
			this.dropItems[i] = GameData.damageTable[GameData.SPEED_LIMIT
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
			this.attackPower2[i] = (str) * (str) / GameData.damageTable[GameData.SPEED_LIMIT
																  * i + 2];
			this.boostedAttack[i] = this.attackPower2[i]
					+ this.attackPower2[i] / 2;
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
			if (this.enemies[i].hitPoints > 0	&&this.enemies[i].active) {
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
			this.farRange = (byte) GameData.patternTable[p + 5];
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
		if (!this.currentTile.tickSlot)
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
		// Charges only build up while the player's energy percent is below farRange.
		if (this.player.energyPercent < this.farRange) {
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
			applyAttack(currentTile, player);
			idleTimer = 0;
			if (this.flopUsed[3] > 0) {
				resetCombo();
			}
		}
	}

	// Gathers the current stage's objects of types 12 to 24 as interaction spots.
	private void buildSpots() {
		// With no spots, itemTable stays null and facing2 stays 0, which findSpot and
		// trySpotAction check first.
		this.itemTable = (short[][]) null;
		this.attackPower = -1;
		this.facing2 = 0;
		int count = 0;
		int i = 0;
		for (i = 0; i < this.animations[this.currentStage2].length; i++) {
			if (this.animations[this.currentStage2][i][0] >= 12
					&& this.animations[this.currentStage2][i][0] <= 24) {
				count++;
			}
		}

		if (count <= 0)
			return;

		this.itemTable = new short[count][8];
		this.facing2 = 1;
		int idx = 0;
		for (i = 0; i < this.animations[this.currentStage2].length; i++) {
			if (this.animations[this.currentStage2][i][0] >= 12
					&& this.animations[this.currentStage2][i][0] <= 24) {
				this.itemTable[idx][0] = this.animations[this.currentStage2][i][0];
				this.itemTable[idx][1] = this.animations[this.currentStage2][i][1];
				this.itemTable[idx][2] = this.animations[this.currentStage2][i][2];
				this.itemTable[idx][3] = this.animations[this.currentStage2][i][6];
				this.itemTable[idx][4] = this.animations[this.currentStage2][i][7];
				this.itemTable[idx][5] = (short) i;
				this.itemTable[idx][6] = this.animations[this.currentStage2][i][8];
				this.itemTable[idx][7] = this.animations[this.currentStage2][i][9];
				idx++;
			}
		}
	}

	// Selects the first spot whose area overlaps the player's box.
	private void findSpot() {
		if (this.facing2 == 0)
			return;
		// While the alert level is raised, no spot can be selected.
		if (this.alertLevel > 0) {
			this.attackPower = -1;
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
			if (i == this.attackPower)
				break;
			this.attackPower = spot;
			break;
		}
		if (spot == -1)
			this.attackPower = -1;
	}

	private boolean trySpotAction() {
		this.queuedState = -1;
		if (this.facing2 > 0 && this.attackPower >= 0) {
			// A spot whose record value 8 is 0 or less runs its action at once. Otherwise its
			// state is entered first and the action id waits in queuedState.
			if (this.itemTable[this.attackPower][6] <= 0) {
				return runSpotAction(this.itemTable[this.attackPower][4]);
			} else {
				this.queuedState = (byte) this.itemTable[this.attackPower][4];
				enterState(this.itemTable[this.attackPower][6]);
				return true;
			}
		} else {
			return false;
		}
	}

	private boolean runSpotAction(int id) {
		// The marked stage and spot complete the level once in battle mode 1; the marker is then
		// set to -1 so it cannot match again.
		if (battleMode == 1 && currentStage2 == lastSlotA && attackPower == lastPosition) {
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
					|| this.keyFlags[2] != 0) {
				handleAdvance(this.itemTable[this.attackPower][3]);
				return true;
			} else {
				return false;
			}
		case 26:
			learnKungfu(this.itemTable[this.attackPower][3]);
			return true;
		case 27:
			openFood(this.itemTable[this.attackPower][3]);
			return true;
		case 28:
			openGirl();
			// The bonus slot is record value 9 minus 97, so 98 selects slot 1.
			this.girlSelect = (byte) (this.itemTable[this.attackPower][7] - 97);
			return true;
		default:
			return false;
		}
	}
	
	private void loadKungfuCosts() {
		int[] r = readIntArray("/data/dat/up_kungfu.data");
		this.kungfuRecordSize = this.recordSize;
		this.upgradeCosts = new byte[r.length
				/ this.kungfuRecordSize];

		for (int i = 0; i < this.upgradeCosts.length; i++) {
			// Value 1 of each kung-fu record is the shown level that the record needs;
			// checkUpgrades compares it with the next level.
			this.upgradeCosts[i] = (byte) r[i
					* this.kungfuRecordSize + 1];
		}
	}

	private void learnKungfu(int slot) {
		this.setState(26, 2);
		this.armor = (byte) slot;
		this.loadKungfuRecord();
	}

	// Loads the record of the next kung-fu level and marks which requirements are not met.
	private void loadKungfuRecord() {
		int[] r = readIntArray("/data/dat/up_kungfu.data");
		this.kungfuRecordSize = this.recordSize;
		// A negative stored level is raised to 0 before use.
		if (this.kungfuLevels[this.heroIndex] < 0)
			this.kungfuLevels[this.heroIndex] = 0;
		this.availableUpgrades = new byte[3];
		this.kungfuLevel = this.kungfuLevels[this.heroIndex];
		this.kungfuRecord = new int[this.kungfuRecordSize];
		// At level 9 there is no next record: the current one is shown and enemyCount is -1 to
		// mark the maximum.
		if (this.kungfuLevel >= 9) {
			this.kungfuLevels[this.heroIndex] = 9;
			this.kungfuLevel = 9;
			this.enemyCount = -1;
			for (int j = 0; j < this.kungfuRecordSize; j++) {
				this.kungfuRecord[j] = r[this.kungfuRecordSize
						* this.kungfuLevel + j];
			}
		} else {
			if (this.kungfuLevel < 9)
				this.enemyCount = (byte) (this.kungfuLevel + 1);
			if (this.enemyCount > 0) {
				for (int i = 0; i < this.kungfuRecordSize; i++) {
					// The record after the current level is loaded; record values 1, 2 and 3 are
					// the level, attribute 17 and gold it needs.
					this.kungfuRecord[i] = r[this.kungfuRecordSize
							* this.enemyCount + i];
				}
				if (this.expCaps[this.heroIndex] + 1 < this.kungfuRecord[1]) {
					// A flag of 1 marks a requirement that is not met.
					this.availableUpgrades[0] = 1;
				}

				if (this.attributes[17] < this.kungfuRecord[2]) {
					this.availableUpgrades[1] = 1;
				}

				if (this.gold < this.kungfuRecord[3]) {
					this.availableUpgrades[2] = 1;
				}
			}
		}
	}

	private void clearKungfu() {
		this.setState(8, 2);
		this.kungfuRecord = null;
	}

	private void handleKungfuMenu(int key) {
		switch (key) {
		case 4: case 5:
			byte result = kungfuStatus();
			// The status code is always queued as feedback, and only code 7 goes on to the
			// purchase.
			queueAction(result);
			if (result == 7) {
				if (trySpend(this.kungfuRecord[3])) {
					// After the purchase the next record is loaded, and then the battle values are
					// rebuilt so the new charge limit applies. Charges are refilled last, because
					// the rebuild empties them.
					this.kungfuLevels[this.heroIndex] = this.enemyCount;
					this.attributes[17] -= this.kungfuRecord[2];
					loadKungfuRecord();
					reset();
					recalcBattle();
					resetCombo();
					System.out.println(new StringBuffer().append("kf_next = ").append(enemyCount).toString());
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
		if (this.enemyCount < 0)
			return 9;
		if (this.gold < this.kungfuRecord[3])
			return 4;
		if (this.expCaps[this.heroIndex] + 1 < this.kungfuRecord[1])
			return 10;
		if (this.attributes[17] < this.kungfuRecord[2])
			return 8;
		return 7;
	}

	private void openFood(int menuIndex) {
		this.setState(27, 2);
		this.foodId = (byte) menuIndex;
		this.foodTable = readIntArray("/data/dat/up_food.data");
		this.foodRecordSize = this.recordSize;
		this.foodCount = (byte) (this.foodTable.length / this.foodRecordSize);
		if (this.foodMenuSize <= 0)
			this.foodMenuSize = 1;
		// Price sits at record value 5, so for any hero but the first this makes entry 0 cost 999.
		if (this.heroIndex > 0)
			this.foodTable[5] = 999;
		// The size is always 4 here, whatever the check above set.
		this.foodMenuSize = 4;
		this.foodReady = new byte[this.foodMenuSize];
	}

	private void closeFood() {
		this.setState(8, 2);
		this.foodTable = (int[]) null;
		this.foodReady = null;
	}

	// Marks entries whose effect would be wasted, then handles the menu key.
	private void handleFoodMenu(int menuIndex) {
		// A flag, once set, stays set until openFood makes a new array.
		for (int i = 0; i < this.foodReady.length; i++) {
			if (this.foodReady[i] != 0)
				continue;
			switch (i) {
			case 0:
				// Entry 0 is wasted at full energy for hero 0. For other heroes it is wasted once
				// speed exceeds the role's base value.
				if (this.heroIndex == 0 && player.energy >= player.maxEnergy 
						|| this.heroIndex > 0 && player.speedX > GameData.roleStats[3+player.sequenceId*GameData.ACTION_COUNT]) {
					this.foodReady[0] = 1;
				}
				break;
			case 1:
				if (player.energy >= player.maxEnergy) {
					this.foodReady[1] = 1;
				}
				break;
			case 2:
				if (this.comboProgress >= 100 && this.attackCount == this.attackStep) {
					this.foodReady[2] = 1;
				}
				break;
			case 3:
				if (player.energy >= player.maxEnergy && this.comboProgress >= 100	&& this.attackCount == this.attackStep) {
					this.foodReady[3] = 1;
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
			if (this.foodReady[this.foodCursor] > 0) {
				queueAction(24);
				return;
			} else if (trySpend(this.foodTable[this.foodRecordSize
							* this.foodCursor + 5])) {
				if (this.heroIndex > 0 && this.foodCursor == 0) {
					// For heroes other than the first, entry 0 raises move speed by 4 instead of
					// applying an item effect.
					player.setMoveSpeed(player.speedX + 4);
				} else {
					applyEffect(
							this.foodTable[this.foodRecordSize
									* this.foodCursor + 3], 0);
				}
				queueAction(14);
			} else {
				queueAction(4);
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
		this.setState(28, 2);
		this.girlTable = readIntArray("/data/dat/up_girl.data");
		this.girlRecordSize = this.recordSize;
		this.girlTotal = (byte) (this.girlTable.length / this.girlRecordSize);
		if (this.girlLevel <= 0)
			this.girlLevel = 1;
		// The level is always 4 here, whatever the check above set.
		this.girlLevel = 4;
	}

	private void closeGirl() {
		this.setState(8, 2);
		this.girlTable = (int[]) null;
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
			queueAction(16);
			return;
		}

		if (trySpend(this.girlTable[this.girlRecordSize * slot + 3])) {
			queueAction(14);
			// The flag is set before the rebuild so that applyBuffs counts the new bonus.
			this.flopUsed[slot] = (byte) 1;
			recalcBattle();
			resetCombo();
		} else {
			queueAction(4);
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
					for (int j = 0; j < this.attackPower2.length; j++) {
						this.attackPower2[j] += this.attackPower2[j] / 2;
						this.boostedAttack[j] = this.attackPower2[j]
								+ this.attackPower2[j] / 2;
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
		this.flopData = readByteArray("/data/dat/flop" + fileId
				+ ".data");
		this.flopRecordSize = this.recordSize;
	}

	// Spawns the drops of one entry, kept inside the sprite bounds; negative entries only drop below the energy threshold.
	private void spawnFlopEffects(int flopType, int x, int y, int delay) {
		// The entry's first byte is the drop count, and drop ids are read from other offsets of
		// the same entry chosen by randomRange.
		byte flopCount = this.flopData[this.flopRecordSize * flopType];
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
			flopEffect = this.flopData[this.flopRecordSize * flopType
					+ randomRange(1, 10)];
			// The first drop lands on the point, and later ones scatter from a corner 10 units up
			// and left of it.
			if (j > 0) {
				dropX = randomRange(originX, 10);
				dropY = randomRange(originY, 10);
			}
			// A negative id is replaced by another random value of the entry, and only while
			// energy is below farRange.
			if (flopEffect < 0) {
				if (player.energyPercent < this.farRange) {
					flopAlpha = this.flopData[this.flopRecordSize
							* flopType + randomRange(11, 2)];
					int slot = findFreeSprite(effects);
					spawnBullet(slot, 35, flopAlpha, dropX, dropY,
							-1, 0);
					effects[slot].effectId = delay;
				}
			} else {
				int slot = findFreeSprite(effects);
				spawnBullet(slot, 35, flopEffect, dropX, dropY,
						-1, 0);
				// The delay goes into each spawned effect's effectId.
				effects[slot].effectId = delay;
			}
		}
	}

	// Counts up one slot; the fifth hit caps it and switches to the second state.
	public void addCount(int slot, int playSfx) {
		this.hitCounters[slot]++;
		if (playSfx > 0) {
			queueSound(64);
		}
		// Two slots share a group; for example, slot 3 is group 1.
		this.stageGroup = (byte) (slot/2);
		if (this.hitCounters[slot] < 5) {
			this.animState = 0;
			loadSpecialState();
		} 
		if (this.hitCounters[slot] >= 5) {
			this.hitCounters[slot] = 5;
			this.animState = 1;
			loadSpecialState();
		}
	}

	// Id 69 adds the amount to the gold; other ids are looked up in the item effect table.
	private boolean applyEffect(int effectId, int slotId) {
		if (effectId == 69) {
			this.gold += slotId;
		} else {
			// The id minus 25 is the row of the item-effect table, so id 30 reads row 5.
			effectId -= 25;
			switch (GameData.itemEffects[GameData.CHANNEL_COUNT*effectId]) {
			case 0: case 1: case 2:
				this.attributes[effectId]++;
				break;

			case 3:
				// Only rows 21 to 25 map to counter slots 0 to 4.
				if (effectId - 21 <= 4
						&& effectId - 21 >= 0)
					this.addCount(
							effectId - 21, 1);
				break;

			case 4: case 5:
				int d = GameData.itemEffects[GameData.CHANNEL_COUNT*effectId + 1];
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
		if (expCaps[heroIndex] >= 98)
			return;

		this.setState(29, 2);
		this.loadStats();
		// This instance table holds the values before the level-up, and statsAfter holds them
		// after.
		this.damageTable = new int[5];
		this.damageTable[0] = expCaps[heroIndex] + 1;
		this.damageTable[1] = player.knockback;
		this.damageTable[2] = player.pushX;
		this.damageTable[3] = this.baseAttack;
		this.damageTable[4] = this.baseDefense;
		this.upgrade();
		this.statsAfter = new int[5];
		this.statsAfter[0] = expCaps[heroIndex] + 1;
		this.statsAfter[1] = player.knockback;
		this.statsAfter[2] = player.pushX;
		this.statsAfter[3] = this.baseAttack;
		this.statsAfter[4] = this.baseDefense;
	}

	private void onStateChange(int newState) {
		if (newState == 14) {
			checkUpgrades();
		}

	}

	private void checkUpgrades() {
		this.setState(8, 2);
		// A new level that matches the next unlock level queues code 11 for arms or 12 for
		// kung-fu. For example, kung-fu level 2 with upgradeCosts[3] of 10 matches at level index
		// 9.
		if (this.armLevels[this.heroIndex] < 6
				&& this.armOffsets[this.armLevels[this.heroIndex] + 1] - 1 == expCaps[heroIndex]) {
			queueAction(11);
		}
		if (this.kungfuLevels[this.heroIndex] < 9
				&& this.upgradeCosts[this.kungfuLevels[this.heroIndex] + 1] - 1 == expCaps[heroIndex]) {
			queueAction(12);
		}

		// While chainIndex is 0, the charge limit is forced to 9 and filled.
		if (this.chainIndex == 0) {
			attackStep = 9;
			resetCombo();
		}
		
	}

	private void tryUpgrade() {
		// One level per call is taken; the rest of the experience carries over.
		if (this.expCaps[this.heroIndex] < 98
				&& this.accumulated[this.heroIndex] >= cameraX2) {
			accumulated[heroIndex] -= cameraX2;
			levelUp();
		}
	}

	public void setAction(byte code) {
		bossState = code;
		actionTimer = 0;
		actionDuration = 32;
		// Code 17 shows the current level's title and stays on screen twice as long.
		if (bossState == 17) {
			GameData.debugNames[17] = GameData.titleStrings[this.level];
			actionDuration = 64;
		}
	}

	// Puts the code into the first free slot unless the previous slot holds the same code.
	public void queueAction(int code) {
		// For example, with [14, -1, ...], queueing 14 is dropped, while queueing 4 fills slot 1.
		// Only the last used slot is checked for repeats, and a full queue drops the code.
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] < 0) {
				if (i == 0) {
					buffer[i] = (byte) code;
				} else {
					if (i > 0 && buffer[i - 1] != code)
						buffer[i] = (byte) code;
				}
				break;
			}
		}
	}

	public void clearQueue() {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = -1;
		}
		bossState = -1;
	}

	public void tickAction() {
		if (this.bossState >= 0) {
			this.actionTimer++;
			// A code stays for actionDuration + 1 ticks; the next one starts on the call after it
			// clears.
			if (this.actionTimer > this.actionDuration) {
				this.actionTimer = 0;
				this.bossState = -1;
			}
		} else {
			if (this.buffer[0] >= 0) {
				setAction(buffer[0]);
				// Popping shifts every slot forward and frees the last one.
				for (int i = 0; i < this.buffer.length - 1; i++) {
					this.buffer[i] = this.buffer[i + 1];
				}
				this.buffer[this.buffer.length - 1] = -1;
			}
		}
	}

	private void setLastCode(int code) {
		lastCode = (byte) code;
	}
}
