/*
 * Holds the game's shared mutable state and turns key presses on each screen into state changes,
 * cursor moves and resource loads. Screen handlers read and wrap cursor fields, then move to
 * another screen through setState, using a menu or list entry's own value as the target screen
 * where no special case applies. Binary loaders read a resource whose four-byte header gives the
 * total length, then parse tables of shorts, each preceded by a negated count, into returned
 * arrays or into GameData's per-NPC arrays. Text resources become line arrays through
 * loadTextLines. The display field must be set before any loader or handler that calls into it
 * runs.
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

public class GameState {
   public Drawable display;
   /**
    * Starts at -1; the selection and reset paths set it to 0, and the toll-text screen compares
    * half of it against the text length.
    */
   public int frameCount = -1;
   public final int subKind;
   public final int kind;
   public final int mapWidth;
   public final int cycleCount;
   int currentScreen;
   /**
    * Command and action codes compared with incoming key or event values; for example,
    * handleTimerEvent treats 12, 13 and 14 as distinct events.
    */
   public static final byte CMD_BACK = 6;
   public static final byte CMD_FIRE = 7;
   public static final byte CMD_MENU = 12;
   public static final byte ACTION_HIT = 13;
   public static final byte ACTION_DONE = 14;
   public static final byte ACTION_RESET = 18;
   public byte pendingScreen;
   public byte defaultKey;
   public byte fallbackState;
   public int scrollX;
   private byte deltaY;
   public byte[] stageFlags;
   public int scrollY;
   public int scrollLimit;
   final byte keyUp;
   final byte cmdDown;
   final byte cmdLeft;
   final byte cmdRight;
   final byte dieSoundId;
   final byte cmdSoftLeft;
   final byte cmdEnter;
   final byte attackSoundId;
   public int screenTime;
   public byte focusCol;
   /**
    * Open only while a binary loader reads a file; it is set back to null right after close so no
    * stream stays referenced between loads.
    */
   private InputStream resourceStream;
   public int cursorIndex;
   public byte controls;
   public Actor player;
   public Actor[] enemies;
   public byte spriteFrames;
   public byte heroIndex;
   public int[] accumulated;
   public int cameraX2;
   public int gold;
   public byte actionTimer;
   public byte[] slotFlags;
   public byte buttonPressed;
   private byte[] menuItems;
   public byte menuCursor2;
   private byte[] actorActions;
   private byte[] actorNextActions;
   /**
    * Consumed by the key-4 branch of updateActorAction: a positive value triggers one special
    * animation and is then cleared to 0.
    */
   private byte keyState;
   private byte cachedSlot;
   private byte[] listItems;
   public byte listCursor;
   public byte hudVisible;
   public byte listScroll;
   public byte listSize;
   public byte listVisible;
   public String[] endText;
   public String tollText;
   public final byte stageTotal;
   public byte optionCursor;
   public byte optionCount;
   public String[] helpText;
   public byte pauseFlag;
   public byte renderMode;
   public byte hintIndex;
   public int elapsedTime;
   public boolean paused;
   public byte level;
   public byte aliveCount;
   public int bestScore;
   public int lastScore;
   public byte[] charFrames;
   public int[] frameDelays;
   public byte[][] eventTable;
   public final byte maxHeroes;
   public int[] dropItems;
   public byte[] itemIndex;
   public byte battleMode;
   public short comboCount;
   public int chainIndex;
   public byte musicId;
   public byte soundFlag;
   public byte bonusFlag;
   public String[] levelText;
   public byte[] musicTable;
   public byte currentMusic;
   public boolean musicEnabled;
   /**
    * Kept in the range 0 to 9 by handleVolumeKey and multiplied by 10 for VolumeControl, so the
    * player level runs from 0 to 90.
    */
   public int volumeLevel;
   private VolumeControl volumeControl;
   public boolean finished;
   public byte bgmAlt;
   public byte chainPos;
   public short startX;
   public short startY2;
   public short startDir;
   public byte idleTimer;
   public Tile currentTile;
   public final byte slotCount;
   public byte enterFlag;
   public final byte itemCount;
   public byte[] itemStock;
   public Entity[] entities;
   public final byte enemyLimit;
   public short[][][] animData;
   public int[] stageScores;
   public int[] stageTimes;
   public int spawnTimer;
   public int[] attributes;
   public byte attackCount;
   public int comboProgress;
   public byte shakeTimer;
   public byte flashTimer;
   public short[][] mapLayers;
   public byte weather;
   public byte effectId;
   public byte damage;
   public int[] bonusTable;
   public byte lives;
   public byte[] skillLevels;
   public byte[] heroFlags;
   public int[] expTable;
   public byte tipIndex;
   public byte[] shopItems;
   public final byte shopSize;
   public byte bossFlag;
   public int bossHealth;
   public byte hitCombo;
   public int[] achievements;
   public byte alertLevel;
   public byte currentLevel;
   public short[] pathPoints;
   public byte dialogIndex;
   public int dialogTimer;
   public int fadeTimer;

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
    * length is the value handleBytes returns for the header minus the four header bytes already
    * read.
    */
   public short[][] loadCollisionData(int mapId) {
      byte[] header = new byte[4];
      byte[] bitmap = null;
      DataInputStream stream = null;

      try {
         // The map id is zero-padded to two digits, so map 7 reads "/data/other/m07.data".
         this.resourceStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(this.twoDigits(mapId)).append(".data").toString());
         this.resourceStream.read(header);
         int size = this.display.handleBytes(header);
         bitmap = new byte[size - 4];
         this.resourceStream.read(bitmap);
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

      this.display.handleY();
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
         this.resourceStream.read(header);
         int size = this.display.handleBytes(header);
         data = new byte[size - 4];
         this.resourceStream.read(data);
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
         GameData.boxOffsets[npcId] = new short[-stream.readShort() * 5];

         for(index = 0; index < GameData.boxOffsets[npcId].length; ++index) {
            GameData.boxOffsets[npcId][index] = stream.readShort();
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
   public void onSelect(int key) {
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

   public void requestReset() {
      this.pendingScreen = 2;
   }

   public void resetGame() {
      // frameCount is cleared again after loadStage, and the record store is initialised before
      // loadRecord reads from it.
      this.loadStage(13, 31);
      this.frameCount = 0;
      this.initRecordStore();
      this.loadRecord();
      this.display.handleY();
   }

   public void onFire(int key) {
      if (key == 4) {
         this.confirmSelection();
      }

   }

   public void onLeftKey() {
      // Screens 4 and 5 share one behaviour, and screen 6 another; on any other screen the key is
      // ignored.
      if (this.currentScreen == 5 || this.currentScreen == 4) {
         this.setState(4, 2);
      } else if (this.currentScreen == 6) {
         this.display.handleByte();
      }

   }

   public void onRightKey() {
      if (this.currentScreen == 5 || this.currentScreen == 4) {
         this.display.handleTry();
         this.display.handleByte();
      } else if (this.currentScreen == 6) {
         this.display.handleByte();
      }

   }

   public void onCancel() {
      this.setState(3, 2);
   }

   /**
    * The cursor starts at 1 when any actor is alive and at 0 otherwise, so the first menu entry is
    * preselected only when nothing is alive.
    */
   private void confirmSelection() {
      this.setState(4, 2);
      if (this.aliveCount > 0) {
         this.menuCursor2 = 1;
      } else {
         this.menuCursor2 = 0;
      }

   }

   /**
    * Keys 2 and 3 move the cursor with wrap-around: with four items, moving up from 0 gives -1 and
    * wraps to 3. Keys 4 and 5 act on the value of the selected item, and key 6 leaves the menu.
    */
   private void handleMenuKey2(int key) {
      switch(key) {
      case 2:
         --this.menuCursor2;
         if (this.menuCursor2 < 0) {
            this.menuCursor2 = (byte)(this.menuItems.length - 1);
         }
         break;
      case 3:
         ++this.menuCursor2;
         if (this.menuCursor2 >= this.menuItems.length) {
            this.menuCursor2 = 0;
         }
         break;
      case 4:
      case 5:
         switch(this.menuItems[this.menuCursor2]) {
         case -1:
            this.display.handleByte();
            break;
         case 5:
            if (this.aliveCount > 0) {
               this.enterMode();
            } else {
               this.cursorIndex = 0;
               this.handleSoftKey(5);
            }
            break;
         case 7:
            this.showHelp();
            break;
         case 8:
            // When nothing is alive, the cursor resets and action 2 is queued, and the return
            // skips enterResults.
            if (this.aliveCount == 0) {
               this.menuCursor2 = 0;
               this.queueAction(2);
               return;
            }

            this.enterResults();
            break;
         case 50:
            this.display.handleTry();
            break;
         default:
            // Any item value without its own case is used directly as the target screen.
            this.setState(this.menuItems[this.menuCursor2], 2);
         }
         break;
      case 6:
         this.selectNext();
      }

   }

   private void selectNext() {
      this.setState(3, 2);
   }

   private void refreshCurrent() {
      this.updateActorAction(this.currentScreen);
   }

   /**
    * Does nothing unless the current tile's tickSlot is set. Each key value sets the player's
    * stunTimer and moveMode; keys 2 and 3 also turn the player, but only while its state is 1 or
    * less.
    */
   private void updateActorAction(int key) {
      if (this.currentTile.tickSlot) {
         switch(key) {
         case -1:
            this.player.stunTimer = 0;
            if (this.player.state < 14) {
               // The timer comes from actorActions indexed by hitLevel, and only for states below
               // 14; from state 14 up it stays 0.
               this.player.stunTimer = this.actorActions[this.player.hitLevel];
            }
            break;
         case 0:
            this.player.stunTimer = 1;
            this.player.moveMode = 1;
            break;
         case 1:
            this.player.stunTimer = 1;
            this.player.moveMode = 3;
            break;
         case 2:
            if (this.player.state <= 1) {
               this.player.facing = 1;
            }

            this.player.stunTimer = 1;
            this.player.moveMode = 0;
            break;
         case 3:
            if (this.player.state <= 1) {
               this.player.facing = 0;
            }

            this.player.stunTimer = 1;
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
               this.player.stunTimer = 20;
               this.keyState = 0;
               this.animateSprite(this.player);
            } else if (!this.trySpotAction()) {
               this.player.bodyMode = this.player.facing;
               // Used only when trySpotAction returns false; the timer value comes from
               // actorNextActions indexed by hitLevel.
               this.player.stunTimer = this.actorNextActions[this.player.hitLevel];
            }
            break;
         default:
            this.player.stunTimer = 0;
         }

      }
   }

   private void handleTimerEvent(int event) {
      switch(event) {
      case 5:
         this.enterMap();
         break;
      case 6:
         this.initMenu();
         break;
      case 12:
         // This runs only when the tile allows it, comboState is not negative and the player is
         // not already in state 28; a comboState of 0 resets comboProgress, and any higher value
         // spends one attack instead.
         if (this.currentTile.tickSlot && this.comboState() >= 0 && this.player.state != 28) {
            this.buttonPressed = 0;
            this.player.stunTimer = 28;
            this.player.hitCooldown = 1;
            this.animateSprite(this.player);
            if (this.heroIndex == 2) {
               this.player.keyBuffer.clear();
               this.knockbackOthers(-1);
            }

            if (this.comboState() == 0) {
               this.comboProgress = 0;
            } else {
               --this.attackCount;
            }

            if (this.skillLevels[3] > 0) {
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
            if (this.currentTile.tickSlot) {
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
            // With screenTime 240 the midpoint is 120: a player at x 100 respawns the enemy at
            // -120, and one at x 200 respawns it at 360. The sequence, originY and hitDamage are
            // kept, and the slot index is passed along.
            this.enemies[index].init(this.enemies[index].sequenceId, 0, 1, this.player.originX < this.screenTime / 2 ? -120 : this.screenTime + 120, this.enemies[index].originY, this.enemies[index].hitDamage, index);
         }
      }

   }

   private void startLevel() {
      this.buttonPressed = 1;
      // The player is rebuilt with the hero's frames at its old position; applyLevelSpawn later
      // moves it to the stage start.
      this.player.init(this.charFrames[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
      this.resetFrameFlags();
      this.loadTollText();
      this.loadStage2(this.level);
      this.loadMapFile(this.level * 10);
      this.loadMapVariant(this.level);
      this.initStage(0);
      this.display.handleIfInt(this.level);
      this.loadManual(this.level);
      this.loadFlops(this.level);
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
      this.currentLevel = 0;
      if (this.level > 2) {
         this.currentLevel = 1;
      }

      if (this.level > 6) {
         this.currentLevel = 2;
      }

      // Level 0 has no task text; other levels read "/data/task/toll" plus the level number, for
      // example toll3.xtx.
      if (this.level > 0) {
         this.levelText = this.loadTextLines(new StringBuffer().append("/data/task/toll").append(this.level).append(".xtx").toString());
      }

   }

   private void applyLevelSpawn() {
      this.player.originX = this.startX;
      this.player.originY = this.startY2;
      this.player.facing = (byte)this.startDir;
   }

   private void clearHooks() {
   }

   /**
    * hudVisible selects the mode: 0 scrolls the list, and any other value confirms or cancels the
    * chosen entry.
    */
   private void handleStateKey(int key) {
      if (this.hudVisible == 0) {
         this.handleScroll(key);
      } else {
         this.handleSelectKey2(key);
      }

   }

   /**
    * Keeps listScroll as the first visible row of a listVisible-row window around listCursor. With
    * size 10 and 4 visible rows, moving up from 0 wraps to cursor 9 and scroll 6, and moving down
    * from 3 with scroll 0 gives cursor 4 and scroll 1.
    */
   private void handleScroll(int key) {
      switch(key) {
      case 0:
         --this.listCursor;
         if (this.listCursor < 0) {
            this.listCursor = (byte)(this.listSize - 1);
            this.listScroll = (byte)(this.listSize - this.listVisible);
         } else if (this.listScroll > this.listCursor) {
            this.listScroll = this.listCursor;
         }
         break;
      case 1:
         ++this.listCursor;
         if (this.listCursor >= this.listSize) {
            this.listCursor = 0;
            this.listScroll = 0;
         } else if (this.listScroll < this.listCursor - this.listVisible + 1) {
            this.listScroll = (byte)(this.listCursor - this.listVisible + 1);
         }
         break;
      case 4:
      case 5:
         switch(this.listItems[this.listCursor]) {
         case 3:
         case 21:
            // Entries 3 and 21 switch to confirm mode instead of changing screen; handleSelectKey2
            // then receives the following keys.
            this.hudVisible = 1;
            return;
         case 7:
            this.showHelp();
            return;
         default:
            this.setState(this.listItems[this.listCursor], 2);
            return;
         }
      case 6:
         this.openMenuAction();
      }

   }

   private void handleSelectKey2(int key) {
      switch(key) {
      case 4:
      case 5:
         // Progress is saved before the selected entry's value is passed to loadStage.
         this.saveRecord(1);
         this.loadStage(0, this.listItems[this.listCursor]);
         break;
      case 6:
         this.hudVisible = 0;
      }

   }

   /**
    * The queue is cleared before the screen change, and the list state is reset so the map list
    * always opens at the top in scroll mode.
    */
   private void enterMap() {
      this.clearQueue();
      this.setState(11, 2);
      this.listCursor = 0;
      this.hudVisible = 0;
      this.listScroll = 0;
   }

   private void openMenuAction() {
      this.setState(8, 2);
   }

   private void onCommandA(int key) {
      if (key == 4 || key == 5) {
         this.playIntro();
      }

   }

   private void playIntro() {
      // Marks the sequence finished before returning to the screen stored in fallbackState.
      this.finished = true;
      this.setState(this.fallbackState, 2);
   }

   public void setTimeoutState() {
      this.pendingScreen = 10;
   }

   private void onSubmit(int key) {
      if (key == 6) {
         this.buyItem();
      }

   }

   private void enterShop() {
      this.setState(16, 2);
   }

   private void buyItem() {
      this.setState(8, 2);
      // The player is re-initialised with its current sequence, facing, position and damage, so it
      // resets its other state in place, and recalcBattle runs before finishLevel.
      this.player.init(this.player.sequenceId, this.player.facing, 0, this.player.originX, this.player.originY, this.player.hitDamage, -1);
      this.recalcBattle();
      this.finishLevel(1);
   }

   private void onConfirmB(int key) {
      if (key == 6) {
         this.closeEndScreen();
      }

   }

   private void loadEndScreen() {
      this.endText = this.loadTextLines("/data/other/end.xtx");
      this.setState(15, 2);
   }

   private void closeEndScreen() {
      this.enterShop2();
      this.endText = null;
   }

   /**
    * Only keys 4 and 5 act: they pay out gold and hero experience from frameDelays, charge any
    * attribute cost, advance the achievement chain, save, and then resolve the turn.
    */
   private void handleVictory(int key) {
      switch(key) {
      case 4:
      case 5:
         this.comboCount = 0;
         this.battleMode = -1;
         this.gold += this.frameDelays[3];
         this.accumulated[this.heroIndex] += this.frameDelays[2];
         this.resetFlops();
         this.actionTimer = 0;
         if (this.dropItems[4] > 0) {
            // The attribute index comes from itemIndex at eventTable[0][0], and the amount taken
            // is eventTable[0][2].
            this.attributes[this.itemIndex[this.eventTable[0][0]]] -= this.eventTable[0][2];
         }

         this.achievements[this.chainIndex]++;
         // The next chain entry is unlocked by raising a negative value to 0, and only when a next
         // entry exists.
         if (this.chainIndex < this.achievements.length - 1) {
            if (this.achievements[this.chainIndex + 1] < 0) {
               this.achievements[this.chainIndex + 1] = 0;
            }
         }

         this.saveRecord(1);
         // A level-up happens when chainPos has reached bgmAlt - 1; for example, bgmAlt 5 needs
         // chainPos 4 or more.
         if (this.chainPos >= this.bgmAlt - 1) {
            this.setLevelUp();
         }

         this.resolveTurn();
      default:
      }
   }

   private void beginEncounter() {
      this.setState(20, 2);
      this.validateSelection();
      this.player.init(this.charFrames[this.heroIndex], 0, 0, this.player.originX, this.player.originY, 0, -1);
      this.recalcBattle();
      // Set to -1 here, while handleVictory sets it to 0, so the two paths leave different
      // markers.
      this.comboCount = -1;
   }

   private void resolveTurn() {
      this.setState(8, 2);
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

   private void onTextScroll(int key) {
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
      this.setState(13, 2);
      // The screen changes first, and the level number then selects one line of toll.xtx, so level
      // must be less than the number of lines in that file.
      this.tollText = this.loadTextLines("/data/other/toll.xtx")[this.level];
   }

   private void showRandomHint() {
      this.setState(8, 2);
      this.tollText = null;
      byte[] hints = new byte[]{0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 23};
      // Indexed by level, so level must be below 11. Levels 0 and 1 hold -1 and show no hint; any
      // other level shows a random entry from the hints table, not its own entry.
      byte[] levelHints = new byte[]{-1, -1, 23, 9, 5, 11, 7, 10, 8, 14, 0};
      if (levelHints[this.level] >= 0) {
         this.showHint(hints[randomInt() % hints.length]);
      }

   }

   private void onCancelKey(int key) {
      if (key == 6) {
         this.returnToMap();
      }

   }

   private void clearHooks2() {
   }

   private void returnToMap() {
      this.setState(4, 2);
   }

   /**
    * The cursor wraps within optionCount entries; key 6 closes the help screen.
    */
   private void handleOptionKey(int key) {
      switch(key) {
      case 2:
         --this.optionCursor;
         if (this.optionCursor < 0) {
            this.optionCursor = (byte)(this.optionCount - 1);
         }
         break;
      case 3:
         ++this.optionCursor;
         if (this.optionCursor >= this.optionCount) {
            this.optionCursor = 0;
         }
         break;
      case 6:
         this.closeHelp();
      }

   }

   private void showHelp() {
      this.helpText = this.loadTextLines("/data/other/help.xtx");
      this.setState(7, 2);
   }

   private void closeHelp() {
      this.helpText = null;
      this.display.handleY();
      // When pendingScreen is 4, help text is cleared but the screen is not changed here.
      if (pendingScreen != 4) {
         this.setState(this.defaultKey, 2);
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
      // Mirrors closeHelp: no screen change happens while pendingScreen is 4.
      if (pendingScreen != 4) {
         this.setState(this.defaultKey, 2);
      }
   }
}
