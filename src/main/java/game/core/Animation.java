/*
 * Steps through one row of GameData.frameSequences. play restarts at frame 0 of a sequence and
 * returns that frame id. Each nextFrame call then moves one step and returns the next id, or -1
 * once the row has no further entry.
 */
package game.core;

public class Animation
{
	public Animation()
	{
		frameIndex = 0;
	}

	public byte play(int sequenceIndex, int variant)
	{
		frameIndex = 0;

		this.sequenceIndex = (byte)sequenceIndex;
		this.variant = (byte)variant;

		this.atLastFrame = GameData.frameSequences[this.sequenceIndex].length == 1;

		return GameData.frameSequences[this.sequenceIndex][frameIndex];
	}

	public byte nextFrame()
	{
		if (frameIndex < GameData.frameSequences[sequenceIndex].length - 1)
		{
			frameIndex++;
			// atLastFrame becomes true on the call that reaches the final entry, and that call
			// still returns the entry's frame id.
			if (frameIndex == GameData.frameSequences[sequenceIndex].length - 1)
				atLastFrame = true;
			return GameData.frameSequences[sequenceIndex][frameIndex];
		}
		return -1;
	}

	public byte sequenceIndex = 0;
	public int frameIndex = 0;
	public byte variant = -1;
	/**
	 * Starts true, so an animation that has never been played already reads as finished.
	 */
	public boolean atLastFrame = true;
}
