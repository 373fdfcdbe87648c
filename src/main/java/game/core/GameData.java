/*
 * Holds the game's shared static tables and constants. Every array except labelStrings starts null
 * and has to be filled before Animation, PathCursor, Sprite, Actor or Layer index into it. Flat
 * arrays are read with fixed row widths: ACTION_COUNT entries per row of actionRows, STRIDE shorts
 * per pathData record, and respStride per row of respData.
 */
package game.core;

public class GameData
{
	public GameData()
	{
	}

	/**
	 * Reads respData (resp.data) at row i, column j minus 10, clamping a column past the end to the
	 * last one. With respStride 12, j = 25 gives column 15, which is clamped to 11, so the read is
	 * at i*12 + 11. Callers pass a sprite and a state and use the result as an index into their
	 * own small tables.
	 */
	public static byte tableIndex(int i, int j)
	{
		j -= 10;
		if (j >= respStride)
			j = (byte)(respStride - 1);
		return respData[i * respStride + j];
	}

	public static final byte BYTE_LIMIT = 5;
	public static final byte CHANNEL_COUNT = 4;
	public static final byte DIR_COUNT = 2;
	public static final byte FRAME_COUNT = 5;
	public static final byte LAYER_COUNT = 2;
	public static final byte MAX_FRAMES = 21;
	public static final byte MAX_HITS = 10;
	public static final byte MAX_ITEMS = 7;
	public static final byte MAX_STATE_COUNT = 14;
	public static final byte SIDE_COUNT = 4;
	public static final byte TYPE_PROJECTILE = 34;
	/**
	 * Unlike the constants above, these are not final, so they can change at run time. Other
	 * classes use several of them as row widths.
	 */
	public static byte ACTION_COUNT = 6;
	public static byte respStride = 12;
	public static byte GRID_SIZE = 8;
	public static byte propStride = 2;
	public static byte enemyStatsStride = 5;
	public static byte ROW_COUNT = 6;
	public static byte SPEED_LIMIT = 7;
	public static byte TILES_PER_CHAR = 4;
	public static byte STRIDE = 5;
	public static byte bangStride = 4;
	/**
	 * Row widths of eventRows (d1.data) and statFormula (f.data); the loader overwrites them.
	 */
	public static byte LINE_COUNT = 6;
	public static byte BUTTON_COUNT = 4;
	/**
	 * Text tables read from /data/other/*.xtx: bannerTexts war, itemNames prop, characterNames
	 * head, chapterTitles map, itemDescriptions desc, weaponNames arm, tipTexts tips; dialogTexts
	 * dialog; questTexts the current /data/task/taskNN.xtx.
	 */
	public static String bannerTexts[] = null;
	public static String itemNames[] = null;
	public static String characterNames[] = null;
	public static String chapterTitles[] = null;
	public static String itemDescriptions[] = null;
	public static String questTexts[] = null;
	public static String dialogTexts[] = null;
	public static String weaponNames[] = null;
	public static String tipTexts[] = null;
	/**
	 * The only table filled in here: two-digit labels for 0 through 35.
	 */
	public static String labelStrings[] =
	{
		"00","01","02","03","04","05","06","07","08","09",
		"10","11","12","13","14","15","16","17","18","19",
		"20","21","22","23","24","25","26","27","28","29",
		"30","31","32","33","34","35"
	};
	public static int propData[] = null;
	public static int chanceTable[] = null;
	public static int damageTable[] = null;
	public static byte textLines[] = null;
	public static byte respData[] = null;
	public static byte typeFlags[] = null;
	public static byte animFrames[] = null;
	public static byte enemyStats[] = null;
	public static byte shotTypes[] = null;
	public static byte levelCodes[] = null;
	public static byte groupCodes[] = null;
	/**
	 * Indexed by sequence times 29 plus state. Each entry is the position handed to
	 * Sprite.setFrame, or -1 when that state has no animation.
	 */
	public static byte stateFrames[] = null;	
	/**
	 * ACTION_COUNT bytes per row. Actor.init reads entry 0 as the new sequence id, entry 1 as the
	 * action type, entry 3 as the move speed and entry 5 as the gravity.
	 */
	public static byte actionRows[] = null;
	public static byte effectFrames[][] = null;
	public static byte moveTable[][] = null;
	public static short levelScripts[][][] = null;
	/**
	 * From /data/map/mL.data: doors rows are 11 shorts ([0] forced to 1, [1]-[4] rect, [5] target
	 * door, [6] target map, [8] side), levelScripts and mapSpots rows 10 shorts ([3] object type).
	 * levelEnemies comes from mNN.en and enemyGroups from mLX.en, 10 shorts a row.
	 */
	public static short mapSpots[][][] = null;
	public static short levelEnemies[][][] = null;
	public static short enemyGroups[][][] = null;
	/**
	 * From the first blocks of /data/map/mL.data, as GameCanvas.drawTileRow reads them: levelInfo
	 * holds ten shorts a map (start/end pairs per layer), tilePlacements four shorts a tile (x, y,
	 * image, unused) and imageSizes a width/height pair per image; npcPortraits, the last block, holds
	 * the portrait image of each npc code.
	 */
	public static short levelInfo[] = null;
	public static short tilePlacements[] = null;
	public static short npcPortraits[] = null;
	public static short groupRecords[] = null;
	public static short statFormula[] = null;
	public static short shapeTable[] = null;
	public static short patternTable[] = null;
	public static short groupOffsets[] = null;
	public static short imageSizes[] = null;
	public static short eventRows[] = null;
	public static short hitGroups[] = null;
	public static short effectIndexes[] = null;
	public static short pathData[] = null;
	/**
	 * Holds one more entry than there are paths. Path n runs from pathOffsets[n] to
	 * pathOffsets[n+1], as PathCursor.reset reads it.
	 */
	public static short pathOffsets[] = null;
	public static short pathIds[] = null;
	/**
	 * One row per sequenceId, with four shorts per frame: left, top, right and bottom offsets from
	 * the origin, as Sprite.updateRects reads them.
	 */
	public static short hitBoxes[][] = null;
	public static short hurtBoxes[][] = null;
	public static short frameData[][] = null;
	public static short frameRects[][] = null;
	public static short frameTable[][] = null;
	/**
	 * Per sequenceId, sequenceStarts holds pairs of start position and length. frameTable holds a
	 * frame-index and duration pair per cursor, and frameRects holds the width and height starting
	 * at that frame index.
	 */
	public static short sequenceStarts[][] = null;
	public static short doors[][][] = null;
	public static short eventPages[][] = null;
	public static short spriteFrames[][] = null;
	public static short tileMap[][] = null;
	/**
	 * Rows of frame ids that Animation steps through.
	 */
	public static byte frameSequences[][] = null;
}
