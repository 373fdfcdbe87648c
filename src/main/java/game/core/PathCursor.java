/*
 * Walks one path's records in GameData.pathData, each STRIDE shorts wide. reset picks the record
 * range from pathOffsets and loads the first record's field 0 into remaining. advance counts
 * ticks, and isElapsed reports when that count equals remaining. next moves to the following
 * record, and getFrame builds a seven-int spawn description from the current record, placed
 * relative to a given origin.
 */
package game.core;

public class PathCursor
{
	public PathCursor()
	{
		elapsed = 0;
		startIndex = -1;
		endIndex = -1;
		remaining = -1;
		mode = 0;
	}

	public void reset(int pathIndex, int mode)
	{
		elapsed = 0;
		if (pathIndex < 0)
		{
			remaining = -1;
			startIndex = -1;
			// A negative path leaves endIndex different from startIndex, so isDone stays false.
			// remaining is set to -1, which elapsed never reaches because it counts up from 0.
			endIndex = -2;
			return;
		}
		startIndex = GameData.pathOffsets[pathIndex];
		// Path n covers records from pathOffsets[n] up to but not including pathOffsets[n+1].
		// Equal offsets mean an empty path.
		endIndex = GameData.pathOffsets[pathIndex + 1];
		if (startIndex != endIndex)
			remaining = GameData.pathData[startIndex * GameData.STRIDE];
		else
			remaining = -1;
		this.mode = mode;
	}

	public int[] getFrame(int i, int j, int entityMode)
	{
		int[] frame = new int[7];
		frame[0] = GameData.TYPE_PROJECTILE;
		frame[1] = GameData.pathData[startIndex * GameData.STRIDE + 1];
		// The x offset is mirrored by facingSign. For entityMode 1, i = 100 and an offset of 10
		// give 90, while mode 0 gives 110.
		frame[2] = i + Actor.facingSign[entityMode] * GameData.pathData[startIndex * GameData.STRIDE + 3];
		frame[3] = j + GameData.pathData[startIndex * GameData.STRIDE + 4];
		frame[4] = GameData.pathData[startIndex * GameData.STRIDE + 2];
		frame[5] = entityMode;
		frame[6] = GameData.pathData[startIndex * GameData.STRIDE + 0];
		return frame;
	}

	public void advance()
	{
		elapsed++;
	}

	public boolean isDone()
	{
		return startIndex == endIndex;
	}

	public boolean isElapsed()
	{
		return elapsed == remaining;
	}

	public boolean next()
	{
		// elapsed is not cleared here, so isElapsed compares the running tick count against the
		// new record's field 0.
		startIndex++;
		if (startIndex != endIndex)
			remaining = GameData.pathData[startIndex * GameData.STRIDE];
		else
			remaining = -1;

		return isDone();
	}

	public int elapsed;
	public int startIndex;
	public int endIndex;
	public int remaining;
	public int mode;
}
