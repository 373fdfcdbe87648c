/*
 * Holds the whole mutable state of a running game: the player and enemy actors, several pools of
 * Layer sprites, timers, combo counters and a queue of floating damage numbers. Resource loaders
 * read a 4-byte big-endian total length, then the body, and parse it into static GameData tables.
 * Each frame, updateGame runs the timers, sprite and pickup passes in a fixed order, and
 * updateEnemies2 resolves hit and box rectangles between the player and every enemy. Hits lower
 * hp, queue damage numbers and extend the combo window. checkTriggers moves the player through
 * doors by placing them at the linked door before startLevel switches maps.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GameState {
    public final int width;
    public final int height;
    public static final byte
            STATE_AIR = 5,
            ACTION_HIT = 13,
            STATE_JUMP = 19,
            STATE_HIT = 21,
            STATE_SHOOT = 24;
    private byte[] buffer;
    public byte gameMode;
    public int cameraX;
    public int cameraY;
    final byte stepX;
    final byte stepY;
    final byte tileWidth;
    final byte tileHeight;
    final byte columns;
    final byte rows;
    final byte margin;
    /**
     * Index of the current map into GameData.doors, GameData.mapSpots and mapItems.
     */
    public int currentStage2;
    /**
     * With the three bounds below, this is the area that spawnSprite clamps effect sprites into,
     * each side pulled in by 10.
     */
    public int minSpriteX;
    public int maxSpriteX;
    public int minSpriteY;
    public int maxSpriteY;
    public byte loadStep;
    /**
     * Set only while a loader is reading and reset to null after close or on any load failure.
     */
    private InputStream resourceStream;
    /**
     * Index into enemies of the last hit partner: the enemy that struck the player, or the chosen
     * target among the enemies the player hit.
     */
    public int activeIndex;
    public boolean hasInput;
    public Actor player;
    public Actor[] enemies;
    /**
     * Refreshed from canActNow at the start of every checkTriggers call.
     */
    public boolean canInteract;
    public int frameCount;
    /**
     * While nonzero, updateEnemies2 and updateUiSprites skip every hp subtraction from the player.
     */
    public byte invincible;
    private byte pauseState;
    public final byte maxLevel;
    public byte menuIndex;
    public byte menuOffset;
    public byte menuSize;
    public int score;
    public int highScore;
    public byte[] saveData;
    public int[] settings;
    /**
     * updateEnemies2 resolves hits only while this is negative, and canActNow requires it to be
     * zero or below.
     */
    public short comboCount;
    public byte soundVolume;
    private final byte maxEnemies;
    public byte[] damageTable2;
    public byte[] attrTable;
    public short timeLeft;
    /**
     * Recreated by resetAttacks; playerAttack.active decides damage doubling, whether the player
     * keeps its hurt box, and whether pooled kinds 8 and 65 can hurt.
     */
    public Animation playerAttack;
    public Animation enemyAttack;
    public byte attackTarget;
    public byte attackState;
    /**
     * Stun timer: -1 means idle, tryStun starts it only when idle, and decayStun counts it down to
     * -1.
     */
    public byte flashTimer;
    /**
     * Invulnerability timer, set by setInvuln and counted down to -1 by decayInvuln.
     */
    public byte flashTimeline;
    public byte comboTimer;
    public int comboTimeline;
    /**
     * comboHits grows per landed hit, maxCombo keeps its peak, and comboWindow and comboDecay are
     * the countdowns that updateCombo2 uses to reset comboHits.
     */
    public short comboHits;
    public short maxCombo;
    public byte comboWindow;
    public byte comboDecay;
    /**
     * Starting life given to each new damage number; an entry starts rising once its remaining
     * life drops below this value minus 2.
     */
    public byte actionCode2;
    /**
     * 15 records of 5 ints: remaining life (-1 marks a free record), value, world x, world y and
     * colour; every loop stops at 75, so the array needs at least that length.
     */
    public int[] effectQueue;
    public Layer[] actorPool;
    /**
     * Parallel to actorPool: -1 for a finished sprite, otherwise GameData.shotTypes of its kind.
     */
    public byte[] actorFlags;
    /**
     * Built by updateRects from map spots of type 1; null when the map has none.
     */
    public Layer[] activeActors;
    public Layer[] defenders;
    /**
     * Built by updateRects from map spots of type 3; null when the map has none, which tickSprites
     * tolerates.
     */
    public Layer[] bonusTemplates;
    public Layer[] effects;
    public final byte maxItems;
    public byte directionalKey;
    /**
     * Set by applyControl and counted down once per updateGame until it reaches -1.
     */
    public byte focusIndex;
    /**
     * Indexed [map][item][field]: field 0 is passed as the second spawn argument and a negative
     * value skips the item, fields 1 and 2 are the position, field 4 goes to shotSpeed and field 5
     * is the last spawn argument.
     */
    public short[][][] mapItems;
    /**
     * Base damage the player takes, per enemy kind; index 7 is used for hits from pooled sprites.
     */
    public int[] dropItems;
    /**
     * Damage dealt to an enemy, per enemy kind; attackPower3 replaces it when player.canCombo is
     * above zero.
     */
    public int[] attackPower2;
    public int[] attackPower3;
    public int[] dropValues;
    /**
     * Hp the player loses on every updateEnemies2 call while its keyBuffer contains 4.
     */
    public int attackPower;
    /**
     * Consumed one per player hit in applyAttackHit; once it is zero, each further hit resets
     * hitStreak.
     */
    public byte freeHits;
    public byte attackLevel;
    public int hitStreak;
    /**
     * Passed to addComboTime: A when the player hits an enemy, B when an enemy hits the player.
     */
    public byte actionIndexA;
    public byte actionIndexB;
    public byte continues;
    public byte lives;
    public byte weaponLevel;
    public byte[] unlockedStages;
    public byte[] records;
    public byte stageIndex;
    public Layer screenEffect;
    public byte dialogIndex;
    public short[] dialogLines;
    public byte cursor;
    public int tick;
    public int keyState;
    public byte loadProgress;
    /**
     * Indexed by contract - 46, so contracts 46 and 48 use entries 0 and 2; spawnSprite stops
     * spawning those effects once an entry reaches 5.
     */
    public int[] hitCounters;
    public final byte maxSlots;
    private byte[] tempBuffer;
    /**
     * At 0, the random guards and the special enemy actions in updateEnemies2 are all disabled.
     */
    public byte difficultyLevel;
    public int lastRandom;
    public byte vibration;
    public int elapsedTime;

    // Map files start with a 4-byte total length (header included), followed by the body.
    private void loadMapFile(int mapIndex) {
        // The first 4 bytes give the total file length; the body is that length minus 4, e.g. 1004
        // gives a 1000-byte body.
        byte[] header = new byte[4];
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream(
                    new StringBuffer().append("/data/map/m").append(this.twoDigits(mapIndex)).append(".en").toString());
            this.resourceStream.read(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            this.resourceStream.read(body);
            this.resourceStream.close();
            this.resourceStream = null;
            in = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            // On any failure the method returns before allocFlags, so GameData.mapRects keeps its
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
            GameData.mapRects = new short[in.readShort()][][];

            for (int i = 0; i < GameData.mapRects.length; ++i) {
                GameData.mapRects[i] = new short[in.readShort()][];

                for (int j = 0; j < GameData.mapRects[i].length; ++j) {
                    GameData.mapRects[i][j] = new short[10];

                    for (int k = 0; k < GameData.mapRects[i][j].length; ++k) {
                        // A body that ends early stops parsing without an error, and rects not yet
                        // reached stay null.
                        GameData.mapRects[i][j][k] = in.readShort();
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Same format and failure handling as loadMapFile, but fills GameData.mapRectsX, and the path
     * uses mapIndex as it is, with an X before the extension.
     */
    private void loadMapVariant(int mapIndex) {
        byte[] header = new byte[4];
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream(
                    new StringBuffer().append("/data/map/m").append(mapIndex).append("X.en").toString());
            this.resourceStream.read(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            this.resourceStream.read(body);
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
            GameData.mapRectsX = new short[in.readShort()][][];

            for (int i = 0; i < GameData.mapRectsX.length; ++i) {
                GameData.mapRectsX[i] = new short[in.readShort()][];

                for (int j = 0; j < GameData.mapRectsX[i].length; ++j) {
                    GameData.mapRectsX[i][j] = new short[10];

                    for (int k = 0; k < GameData.mapRectsX[i][j].length; ++k) {
                        GameData.mapRectsX[i][j][k] = in.readShort();
                    }
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * True only when enemies[0] has a nonzero guardGauge, no combo is counting (comboCount at or
     * below 0), and enemies[0] is dead or inactive.
     */
    public boolean canActNow() {
        if (this.enemies[0].guardGauge == 0) {
            return false;
        } else if (this.comboCount > 0) {
            return false;
        } else {
            return this.enemies[0].hp <= 0 || !this.enemies[0].isActive;
        }
    }

    // Moves the player to the linked door when standing in a door rect facing its direction.
    private void checkTriggers() {
        this.canInteract = this.canActNow();
        // Doors are checked only with input pending, interaction allowed and the player in state
        // 1.
        if (this.hasInput && this.canInteract && this.player.state == 1) {
            for (int i = 0; i < GameData.doors[this.currentStage2].length; ++i) {
                // Door record: [0] must be nonzero, [1]-[4] are the rect, [5] the target door, [6]
                // the target map, and [8] the side, which must equal the player's moveMode; the
                // player is tested as a 2x2 box around its origin.
                if (GameData.doors[this.currentStage2][i][5] >= -1 && GameData.doors[this.currentStage2][i][0] != 0
                        && this.player.moveMode == GameData.doors[this.currentStage2][i][8]
                        && this.rectsOverlap(this.player.originX - 1, this.player.originY - 1, this.player.originX + 1, this.player.originY + 1,
                        GameData.doors[this.currentStage2][i][1], GameData.doors[this.currentStage2][i][2],
                        GameData.doors[this.currentStage2][i][3], GameData.doors[this.currentStage2][i][4])) {
                    byte targetMap = (byte) GameData.doors[this.currentStage2][i][6];
                    byte targetDoor = (byte) GameData.doors[this.currentStage2][i][5];
                    // The player is placed using the target door's record before startLevel
                    // switches to targetMap, and the method returns after the first matching door,
                    // so at most one transition happens per call.
                    this.alignActor(GameData.doors[targetMap][targetDoor]);
                    this.startLevel(targetMap);
                    this.beginWait();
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
        this.attackTarget = -1;
        this.attackState = -1;
    }

    /**
     * Does nothing unless anim is active; a negative actor slot takes the first branch, which is
     * the same sign test that canOwnerAct treats as the player.
     */
    private void applyAttackHit(Animation anim, Actor actor) {
        if (anim.active) {
            if (actor.slot < 0) {
                byte level = this.attackLevel;
                // Frame rows are laid out per spriteId in blocks of attackFrameCount, two attack
                // levels per row: spriteId 1, attackFrameCount 4 and level 3 give index 4 + 1 = 5.
                anim.sequence = GameData.attackFrames[this.player.spriteId * GameData.attackFrameCount + level / 2];
                actor.action = anim.play(GameData.attackFrames[actor.spriteId * GameData.attackFrameCount + level / 2], -1);
                // Effect id 13 + spriteId * 10 + level, e.g. spriteId 1 and level 3 give 26.
                this.spawnHitEffect(this.findEffectSlot(), 13 + actor.spriteId * 10 + level, actor.slot);
                this.player.hitCount = 1;
                this.startAction(actor);
                if (this.freeHits > 0) {
                    this.freeHits--;
                } else {
                    this.hitStreak = 0;
                }
            } else {
                // Other actors take their action and effect from GameData.enemyStats, columns 5
                // and 6 of the row for their kind.
                actor.action = anim.play(GameData.enemyStats[GameData.enemyStatsStride * actor.kind + 5], actor.slot);
                this.spawnHitEffect(this.findEffectSlot(), GameData.enemyStats[GameData.enemyStatsStride * actor.kind + 6], actor.slot);
            }
        }
    }

    private void applyAnimationFrame(Animation anim) {
        // Advances the frame only after anim has stopped being active and its owner can act; a
        // negative owner writes to the player.
        if (!anim.active && this.canOwnerAct(anim.owner)) {
            if (anim.owner < 0) {
                this.player.action = anim.nextFrame();
            } else {
                this.enemies[anim.owner].action = anim.nextFrame();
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
     * On the first call at deathTimerStart the player gets action 4, and after that action 2 while
     * the timer counts down; with a start of 30, onPlayerDeath fires and the player is deactivated
     * on the 30th call.
     */
    private void updatePlayerDeath() {
        if (this.player.hp <= 0) {
            if (this.player.deathTimer == this.player.deathTimerStart) {
                this.player.action = 4;
                this.player.deathTimer--;
            } else {
                this.player.deathTimer--;
                this.player.action = 2;
                if (this.player.deathTimer <= 0) {
                    this.onPlayerDeath();
                    this.player.isActive = false;
                }
            }
        }
    }

    /**
     * Runs once per frame: input and actors first, then the timers, combo and damage numbers, then
     * the sprite pools, and the item, bullet, drop and message passes last.
     */
    private void updateGame() {
        this.updateInput();
        this.updateActors();
        if (!this.screenEffect.finished) {
            this.screenEffect.update();
        }
        if (this.focusIndex >= 0) {
            this.focusIndex--;
        }
        this.decayStun();
        this.decayInvuln();
        this.decayFlash();
        this.updateCombo2();
        this.updateEffects();
        this.updateEvents();
        this.tickSprites(this.actorPool);
        this.tickSprites(this.activeActors);
        this.tickSprites(this.defenders);
        this.tickSprites(this.bonusTemplates);
        this.tickSprites(this.effects);
        this.updateUiSprites();
        this.updateItemSprites();
        this.showPickupLabels();
        this.updateBullets();
        this.updateSpots();
        this.updateExplosions();
        this.updateDrops();
        this.updateMessages();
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
        if (this.invincible == 0) {
            if (this.player.keyBuffer.indexOf(4) >= 0) {
                this.player.hp -= this.attackPower;
            }

            if (this.player.keyBuffer.indexOf(1) >= 0) {
                this.player.hp--;
            }
        }

        if (this.comboCount < 0) {
            for (int i = 0; i < this.enemies.length; ++i) {
                // Player hits enemy
                if (this.player.hasHit && this.enemies[i].hasBox && this.rectsIntersect(this.player.getHitRect(), this.enemies[i].getBoxRect())) {
                    // Only living enemies take damage, but dead ones still get recoil or the
                    // spawned sprite, and their hitCount still rises.
                    if (this.enemies[i].hp > 0) {
                        // Among all enemies hit this frame, the one with the lowest guardGauge
                        // becomes the target.
                        if (target < 0 || this.enemies[i].guardGauge < this.enemies[target].guardGauge) {
                            target = i;
                        }

                        hit = 1;
                        this.enemies[i].facing = this.mergeFlag(this.player.facing, this.enemies[i].facing);
                        if (this.difficultyLevel > 0) {
                            // A guard roll for kind 12 (randomChance 20 at level 1, 50 at level
                            // 2), or for kind 6 while playerAttack is active; continue skips the
                            // damage, recoil and hitCount below and this enemy's attack on the
                            // player.
                            if (this.enemies[i].kind == 12 && (this.difficultyLevel == 1 && this.randomChance(20, 0, 100)
                                    || this.difficultyLevel == 2 && this.randomChance(50, 0, 100))) {
                                this.enemies[i].hitCount = 1;
                                this.enemies[i].action = 28;
                                this.startAction(this.enemies[i]);
                                continue;
                            }

                            if (this.enemies[i].kind == 6 && this.playerAttack.active && this.randomChance(50, 0, 100)) {
                                this.enemies[i].hitCount = 1;
                                this.enemies[i].action = 28;
                                this.startAction(this.enemies[i]);
                                continue;
                            }
                        }

                        // E.g. attackPower2 10 and attackPower3 15 with canCombo 1 give 15,
                        // doubled to 30 when playerAttack is inactive.
                        this.enemies[i].damage = this.attackPower2[this.enemies[i].kind];
                        if (this.player.canCombo > 0) {
                            this.enemies[i].damage = this.attackPower3[this.enemies[i].kind];
                        }

                        if (!this.playerAttack.active) {
                            this.enemies[i].damage *= 2;
                        }

                        this.enemies[i].hp -= this.enemies[i].damage;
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
                        this.enemies[i].recoil = this.rollDamage(this.player);
                    } else {
                        this.placeSpriteAt(this.findFreeSprite(this.actorPool), 34, 71, this.enemies[i].originX, this.enemies[i].originY + 4, 1, 0);
                    }

                    ++this.enemies[i].hitCount;
                }

                // Once playerAttack is inactive the player loses its hurt box, so the
                // enemy-hits-player test below can't pass for any enemy this frame.
                if (!this.playerAttack.active) {
                    this.player.hasBox = false;
                }

                // Enemy hits player
                if (this.enemies[i].hasHit && this.player.hasBox && this.rectsIntersect(this.enemies[i].getHitRect(), this.player.getBoxRect())) {
                    target = i;
                    this.player.hitFacing = this.mergeFlag(this.enemies[i].facing, this.player.facing);
                    this.player.action = this.rollSpeed(this.enemies[i]);
                    this.startAction(this.player);
                    this.pushBack(this.player, -1);
                    // Integer half-steps: base 10 becomes 15 when the enemy's keyBuffer has 3, and
                    // 22 when the player's weakness also applies.
                    this.player.damage = this.dropItems[this.enemies[i].kind];
                    if (this.enemies[i].keyBuffer.indexOf(3) >= 0) {
                        this.player.damage += this.player.damage / 2;
                    }

                    if (weakIndex >= 0) {
                        this.player.damage += this.player.damage / 2;
                    }

                    if (this.invincible == 0) {
                        this.player.hp -= this.player.damage;
                    }

                    this.activeIndex = i;
                    this.addComboTime(this.actionIndexB);
                    // Special effects only after a hit from an enemy in state 28 with difficulty
                    // on; the roll for kinds 0-2 is made only for enemies[0] and passes when
                    // lastRandom % 10 is exactly 0.
                    if (this.enemies[i].state == 28 && this.difficultyLevel > 0) {
                        if (this.enemies[i].kind == 10) {
                            this.player.doAction(4);
                        }

                        if (i == 0) {
                            this.lastRandom = randomInt();
                            if (this.enemies[i].kind == 0 && this.lastRandom % 10 == 0) {
                                this.player.doAction(2);
                            }

                            if (this.enemies[i].kind == 1 && this.lastRandom % 10 == 0) {
                                this.player.doAction(1);
                            }

                            if (this.enemies[i].kind == 2 && this.lastRandom % 10 == 0) {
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
        return this.damageFor(actor.spriteId, actor.state);
    }

    /**
     * Both lookups share GameData.tableIndex(sprite, state) but read different tables:
     * damageTable2 gives recoil and attrTable gives the player's hit action.
     */
    private byte damageFor(int sprite, int state) {
        return this.damageTable2[GameData.tableIndex(sprite, state)];
    }

    private byte rollSpeed(Actor actor) {
        return this.pointsFor(actor.spriteId, actor.state);
    }

    private byte pointsFor(int sprite, int state) {
        return this.attrTable[GameData.tableIndex(sprite, state)];
    }

    /**
     * -1 marks each timer as idle for the decay methods; comboTimeline is a plain value and is
     * zeroed.
     */
    public void resetTimers() {
        this.flashTimer = -1;
        this.flashTimeline = -1;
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
        if (this.flashTimer >= 0) {
            return false;
        }
        // The byte cast wraps values above 127, and a wrapped negative value counts as idle.
        this.flashTimer = (byte) time;
        return true;
    }

    /**
     * Decrements the stun timer by one frame, unless it's already below 0
     */
    public void decayStun() {
        if (this.flashTimer >= 0) {
            this.flashTimer--;
        }
    }

    /**
     * As in tryStun, the byte cast wraps: 200 becomes -56, which decayInvuln treats as already
     * expired.
     */
    public void setInvuln(int time) {
        this.flashTimeline = (byte) time;
    }

    /**
     * Decrements the invulnerability timer by one frame, unless it's already below 0
     */
    public void decayInvuln() {
        if (this.flashTimeline >= 0) {
            this.flashTimeline--;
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
    public void updateCombo2() {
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
        // With actionCode2 at 20, a new entry drops to 19, 18 and then 17, and from that third
        // call on its y falls by 2 per call until its life passes below 0.
        for (int i = 0; i < 75; i += 5) {
            if (this.effectQueue[i] >= 0) {
                this.effectQueue[i]--;
                if (this.effectQueue[i] < this.actionCode2 - 2) {
                    this.effectQueue[i + 3] -= 2;
                }
            }
        }
    }

    public void clearEffects() {
        for (int i = 0; i < 75; i += 5) {
            this.effectQueue[i] = -1;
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
        for (slot = 0; slot < 75 && this.effectQueue[slot] >= 0; slot += 5) {
        }

        // With all 15 records in use, record 0 is overwritten.
        if (slot >= 75) {
            slot = 0;
        }

        this.effectQueue[slot] = this.actionCode2;   // effect time
        this.effectQueue[slot + 1] = value;
        // Stored in world coordinates by adding the camera offset, with x moved 10 to the left.
        this.effectQueue[slot + 2] = x - 10 + this.cameraX;
        this.effectQueue[slot + 3] = y + this.cameraY;
        this.effectQueue[slot + 4] = color;
    }

    private void loadUiData() {
        byte[] header = new byte[4];
        // Cleared first, so a failed load leaves hitTable null instead of stale.
        GameData.hitTable = null;
        DataInputStream in;

        try {
            this.resourceStream = this.getClass().getResourceAsStream("/data/other/ui.data");
            this.resourceStream.read(header);
            byte[] body = new byte[(new DataInputStream(
                    new ByteArrayInputStream(header))).readInt() - header.length];
            this.resourceStream.read(body);
            this.resourceStream.close();
            this.resourceStream = null;
            in = new DataInputStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            ex.printStackTrace();
            this.resourceStream = null;
            return;
        }

        try {
            // Format: an int count followed by that many shorts for hitTable, then the same for
            // rangeTable; unlike the map files, the counts here are ints.
            GameData.hitTable = new short[in.readInt()];

            for (int i = 0; i < GameData.hitTable.length; ++i) {
                GameData.hitTable[i] = in.readShort();
            }

            GameData.rangeTable = new short[in.readInt()];

            for (int i = 0; i < GameData.rangeTable.length; ++i) {
                GameData.rangeTable[i] = in.readShort();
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
     * Null arrays are skipped because activeActors and bonusTemplates are null on maps without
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

    private void placeSpriteAt(int index, int kind, int contract, int x, int y, int flip1, int flip2) {
        this.actorPool[index].spawn(kind, contract, x, y, flip1, flip2);
    }

    /**
     * Updates the pooled sprites' flags and lets the harmful ones hit the player.
     */
    private void updateUiSprites() {
        // Harm comes only from kinds 8 and 65 while playerAttack is active; their rects are
        // refreshed just before the test, and kind 65 also triggers doAction(4).
        for (int i = 0; i < this.actorPool.length; ++i) {
            if (this.actorPool[i].finished) {
                this.actorFlags[i] = -1;
            } else {
                this.actorFlags[i] = GameData.shotTypes[this.actorPool[i].kind];
                if ((this.actorPool[i].kind == 8 || this.actorPool[i].kind == 65) && this.playerAttack.active) {
                    this.tickSprite(this.actorPool[i]);
                    if (this.rectsIntersect(this.player.getBoxRect(), this.actorPool[i].getHitRect())) {
                        if (this.actorPool[i].kind == 65) {
                            this.player.doAction(4);
                        }

                        this.player.hitFacing = this.mergeFlag(this.actorPool[i].facing, this.player.facing);
                        this.player.action = 3;
                        this.player.damage = this.dropItems[7];
                        if (this.invincible == 0) {
                            this.player.hp -= this.player.damage;
                        }

                        this.startAction(this.player);
                        this.pushBack(this.player, -1);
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
        if (spriteId == 34 && (contract == 46 || contract == 48) && this.hitCounters[contract - 46] >= 5) {
            // The counter is held at 5 and nothing is spawned.
            this.hitCounters[contract - 46] = 5;
            return;
        }

        this.effects[slot].spawn(spriteId, contract, x, y, h, horizontalFX);

        // E.g. with bounds 0..320 the origin is held within 10..310.
        this.effects[slot].originX = clampInt(this.effects[slot].originX,
                this.minSpriteX + 10,
                this.maxSpriteX - 10);

        this.effects[slot].originY = clampInt(this.effects[slot].originY,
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
        if (applyEffect(this.effects[slot].kind,
                this.effects[slot].spawnDelay)) {
            this.effects[slot].finished = true;
        }
    }

    /**
     * Checks for every effect sprite whether the player touches it, applies it and
     * shows its label above the player.
     */
    private void showPickupLabels() {
        for (int i = 0; i < this.effects.length; ++i) {
            // A sprite can be collected only after more than 10 on its missCount, within a 20x20
            // box around its origin.
            if (!this.effects[i].finished && this.effects[i].missCount > 10
                    && rectsIntersect(this.player.getBoxRect(),
                    new int[]{this.effects[i].originX - 10,
                            this.effects[i].originY - 10,
                            this.effects[i].originX + 10,
                            this.effects[i].originY + 10})) {
                this.killBullet(i);
                // Labels come from levelNames at kind - 25, so effect kinds start at 25; kinds up
                // to 50 show "+1", and kind 69 shows "+" with its spawnDelay.
                String label = GameData.levelNames[this.effects[i].kind - 25];
                if (this.effects[i].kind <= 50) {
                    label = new StringBuffer().append(label).append("+1").toString();
                }

                if (this.effects[i].kind == 69) {
                    label = new StringBuffer().append(label).append("+").append(
                            this.effects[i].spawnDelay).toString();
                }

                // The label shows 50 above the player even when killBullet left the sprite active.
                addMessage(0, this.player.originX, this.player.originY - 50, 16777215, label);
            }
        }
    }

    private void updateItemSprites() {
        for (int i = 0; i < this.defenders.length; ++i) {
            // Only unfinished kinds below 6 can be struck, and only by the player's hit rect.
            if (this.defenders[i].kind < 6 && !this.defenders[i].finished) {
                this.tickSprite(this.defenders[i]);

                if (this.player.hasHit && rectsIntersect(this.player.getHitRect(), this.defenders[i].getBoxRect())) {
                    this.handleItemPickup(i);
                }
            }

            if (this.defenders[i].kind == 75 && this.defenders[i].missCount > 20) {
                this.defenders[i].setFrame(5);
            }
        }
    }

    private void handleItemPickup(int index) {
        // Kind 1 spawns flop effects and kind 4 an effect sprite carrying its shotSpeed; kind 5
        // changes frame and returns without the respawn below, and all other kinds go straight to
        // the respawn.
        switch (this.defenders[index].kind) {
            case 1:
                spawnFlopEffects(15, this.defenders[index].originX, this.defenders[index].originY, this.dropValues[9]);
                break;
            case 4:
                this.spawnSprite(findFreeSprite(this.effects), 35, this.defenders[index].shotSpeed, this.defenders[index].originX, this.defenders[index].originY, -1, this.defenders[index].facing);
                break;
            case 5:
                this.defenders[index].setFrame(75);
                return;
            default:
                break;
        }
        // Switch the item to its opened state
        this.defenders[index].spawn(
                this.defenders[index].spriteId,
                this.defenders[index].kind + 70,
                this.defenders[index].originX,
                this.defenders[index].originY, 1,
                this.defenders[index].facing);
    }

    /**
     * Builds the spot and bonus sprites of the current map and places its items.
     */
    private void updateRects() {
        // First pass counts type 1 and type 3 spots so the arrays can be sized exactly; an array
        // stays null when its count is zero.
        int spotCount = 0;
        int bonusCount = 0;

        for (int i = 0; i < GameData.mapSpots[currentStage2].length; ++i) {
            if (GameData.mapSpots[currentStage2][i][3] == 1) {
                ++spotCount;
            } else if (GameData.mapSpots[currentStage2][i][3] == 3) {
                ++bonusCount;
            }
        }

        this.activeActors = null;
        this.bonusTemplates = null;
        if (spotCount > 0) {
            this.activeActors = new Layer[spotCount];
        }

        if (bonusCount > 0) {
            this.bonusTemplates = new Layer[bonusCount];
        }

        int spotIndex = 0;
        int bonusIndex = 0;

        for (int i = 0; i < GameData.mapSpots[currentStage2].length; ++i) {
            if (GameData.mapSpots[currentStage2][i][3] == 1) {
                this.activeActors[spotIndex] = new Layer();
                this.activeActors[spotIndex++].spawn(35, GameData.mapSpots[currentStage2][i][0], GameData.mapSpots[currentStage2][i][1], GameData.mapSpots[currentStage2][i][2], -1, 0);
            } else if (GameData.mapSpots[currentStage2][i][3] == 3) {
                this.bonusTemplates[bonusIndex] = new Layer();
                this.bonusTemplates[bonusIndex++].spawn(35, GameData.mapSpots[currentStage2][i][0], GameData.mapSpots[currentStage2][i][1], GameData.mapSpots[currentStage2][i][2], -1, 0);
            }
        }

        // Items with a non-negative field 0 fill defenders from index 0 in order, so defenders
        // must be at least that long; entries past the last item keep their previous state.
        int itemIndex = 0;

        for (int i = 0; i < this.mapItems[currentStage2].length; ++i) {
            if (this.mapItems[currentStage2][i][0] >= 0) {
                this.defenders[itemIndex].spawn(35, this.mapItems[currentStage2][i][0], this.mapItems[currentStage2][i][1], this.mapItems[currentStage2][i][2], -1, this.mapItems[currentStage2][i][5]);
                this.defenders[itemIndex].shotSpeed = this.mapItems[currentStage2][i][4];
                ++itemIndex;
            }
        }

        // Runs only after all three sprite sets for the map have been rebuilt.
        buildSpots();
    }

    public void applyControl(Actor attacker, int levelId, int L_opt) {
        // Only levelIds 17 to 21 have an effect: 17 sets key 99, 18 sets invulnerability (e.g.
        // L_opt 30 gives 30 frames), 19 keys on the attacker's slot, 20 sets key -2, and 21 knocks
        // back the others; any other id is ignored.
        switch (levelId - 17) {
            case 0:
                this.directionalKey = 99;
                this.focusIndex = (byte) L_opt;
                break;
            case 1:
                this.setInvuln((byte) L_opt);
                break;
            case 2:
                this.directionalKey = (byte) attacker.slot;
                this.focusIndex = (byte) L_opt;
                break;
            case 3:
                this.directionalKey = -2;
                this.focusIndex = (byte) L_opt;
                break;
            case 4:
                this.knockbackOthers(-1);
                break;
            default:
                break;
        }
    }
}
