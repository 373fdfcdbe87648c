/*
 * Holds the game's shared static tables and constants. Every array except labelStrings starts null
 * and has to be filled before Animation, PathCursor, Sprite, Actor or Layer index into it. Flat
 * arrays are read with fixed row widths: ACTION_COUNT entries per row of actionRows, STRIDE shorts
 * per pathData record, and COLUMN_COUNT per row of collisionMap.
 */
package game.core;

public class GameData
{
	public GameData()
	{
	}

	/**
	 * Reads collisionMap at row i, column j minus 10, clamping a column past the end to the last
	 * one. With COLUMN_COUNT 12, j = 25 gives column 15, which is clamped to 11, so the read is at
	 * i*12 + 11.
	 */
	public static byte getCollision(int i, int j)
	{
		j -= 10;
		if (j >= COLUMN_COUNT)
			j = (byte)(COLUMN_COUNT - 1);
		return collisionMap[i * COLUMN_COUNT + j];
	}

	public static final byte BUTTON_COUNT = 4;
	public static final byte BYTE_LIMIT = 5;
	public static final byte CHANNEL_COUNT = 4;
	public static final byte DIR_COUNT = 2;
	public static final byte FRAME_COUNT = 5;
	public static final byte LAYER_COUNT = 2;
	public static final byte LINE_COUNT = 6;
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
	public static byte COLUMN_COUNT = 12;
	public static byte GRID_SIZE = 8;
	public static byte PHASE_COUNT = 2;
	public static byte PLAYER_COUNT = 5;
	public static byte ROW_COUNT = 6;
	public static byte SPEED_LIMIT = 7;
	public static byte STEP_COUNT = 4;
	public static byte STRIDE = 5;
	public static byte TILE_SIZE = 4;
	public static String debugNames[] = null;
	public static String buttonNames[] = null;
	public static String messageStrings[] = null;
	public static String titleStrings[] = null;
	public static String uiStrings[] = null;
	public static String menuItems[] = null;
	public static String dialogTexts[] = null;
	public static String helpTexts[] = null;
	public static String infoStrings[] = null;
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
	public static int scoreTable[] = null;
	public static int chanceTable[] = null;
	public static int damageTable[] = null;
	public static byte textLines[] = null;
	public static byte collisionMap[] = null;
	public static byte typeFlags[] = null;
	public static byte animFrames[] = null;
	public static byte stateFlags[] = null;
	public static byte shotTypes[] = null;
	public static byte levelCodes[] = null;
	public static byte groupCodes[] = null;
	/**
	 * Indexed by sequence times 29 plus state. Each entry is the position handed to
	 * Sprite.setFrame, or -1 when that state has no animation.
	 */
	public static byte nextStates[] = null;	
	/**
	 * ACTION_COUNT bytes per row. Actor.init reads entry 0 as the new sequence id, entry 1 as the
	 * action type, entry 3 as the move speed and entry 5 as the gravity.
	 */
	public static byte actionRows[] = null;
	public static byte effectFrames[][] = null;
	public static byte moveTable[][] = null;
	public static short levelScripts[][][] = null;
	public static short layerData[][][] = null;
	public static short stageData[][][] = null;
	public static short weightTable[] = null;
	public static short speedTable[] = null;
	public static short comboTable[] = null;
	public static short rangeTable[] = null;
	public static short durationTable[] = null;
	public static short shapeTable[] = null;
	public static short patternTable[] = null;
	public static short hitTable[] = null;
	public static short actionIds[] = null;
	public static short tileIds[] = null;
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
	public static short boxOffsets[][] = null;
	public static short frameRects[][] = null;
	public static short frameTable[][] = null;
	/**
	 * Per sequenceId, sequenceStarts holds pairs of start position and length. frameTable holds a
	 * frame-index and duration pair per cursor, and frameRects holds the width and height starting
	 * at that frame index.
	 */
	public static short sequenceStarts[][] = null;
	public static short animationData[][][] = null;
	public static short entityPositions[][] = null;
	public static short spriteFrames[][] = null;
	public static short tileMap[][] = null;
	/**
	 * Rows of frame ids that Animation steps through.
	 */
	public static byte frameSequences[][] = null;
}
