/*
 * Base for animated objects. setFrame points the sprite at a run of frameTable entries for its
 * sequenceId, and advanceFrame counts each entry's duration down and then steps to the next entry.
 * updateRects converts the current frame's box offsets into world rectangles around originX and
 * originY, mirrored horizontally when facing is not 0. Subclasses drive these calls each tick and
 * supply copyFrom.
 */
package game.core;

public abstract class Sprite
{
	public Sprite()
	{
		frameIndex = -1;
		frameTimer = -1;
		sequenceId = -1;
		frameCursor = -1;
		sequenceStart = -1;
		sequenceLength = -1;
		frameWidth = -1;
		frameHeight = -1;
		bodyType = 0;
		originX = 0;
		originY = 0;
		facing = 0;
		active = true;
		visible = true;
		actionCode = -2;
		boxLeft = 0;
		boxRight = 0;
		boxTop = 0;
		boxBottom = 0;
		hitLeft = 0;
		hitRight = 0;
		hitTop = 0;
		hitBottom = 0;
		hasHit = false;
		hasBox = false;
	}

	/**
	 * frameCursor here is a position in sequenceStarts. frameTimer starts one below the duration,
	 * which matches advanceFrame: it loads a duration and decrements it in the same call, so every
	 * entry lasts alike.
	 */
	public void setFrame(int frameCursor)
	{
		this.frameCursor = GameData.sequenceStarts[sequenceId][frameCursor + 0];
		sequenceStart = GameData.sequenceStarts[sequenceId][frameCursor + 0];
		sequenceLength = GameData.sequenceStarts[sequenceId][frameCursor + 1];
		frameTimer = GameData.frameTable[sequenceId][this.frameCursor * 2 + 1] - 1;
		frameIndex = GameData.frameTable[sequenceId][this.frameCursor * 2 + 0];
		frameWidth = GameData.frameRects[sequenceId][frameIndex + 0];
		frameHeight = GameData.frameRects[sequenceId][frameIndex + 1];
	}

	public boolean advanceFrame()
	{
		if (frameTimer <= 0)
		{
			frameCursor++;
			// sequenceLength is compared directly with frameCursor, so it acts as the end position
			// of the run. Returns true once the run is passed, leaving the frame fields on the
			// last entry so the caller can decide whether to restart.
			if (frameCursor >= sequenceLength)
				return true;
			frameTimer = GameData.frameTable[sequenceId][frameCursor * 2 + 1];
			frameIndex = GameData.frameTable[sequenceId][frameCursor * 2 + 0];
			frameWidth = GameData.frameRects[sequenceId][frameIndex + 0];
			frameHeight = GameData.frameRects[sequenceId][frameIndex + 1];
		}
		frameTimer--;
		return false;
	}

	public boolean isLastFrame()
	{
		// True during the final tick of the last entry, so the next advanceFrame call reports the
		// end.
		return frameCursor + 1 >= sequenceLength && frameTimer == 0;
	}

	/**
	 * Packs the sequence, frame size, origin shifted by (i, j), and facing into six ints for
	 * drawing.
	 */
	public int[] getFrameBounds(int i, int j)
	{
		int[] bounds = new int[6];
		bounds[0] = sequenceId;
		bounds[1] = frameWidth;
		bounds[2] = frameHeight;
		bounds[3] = originX + i;
		bounds[4] = originY + j;
		bounds[5] = facing;
		return bounds;
	}

	public int[] getHitRect()
	{
		int[] rect = new int[4];
		rect[0] = hitLeft;
		rect[1] = hitTop;
		rect[2] = hitRight;
		rect[3] = hitBottom;
		return rect;
	}

	public int[] getBoxRect()
	{
		int[] rect = new int[4];
		rect[0] = boxLeft;
		rect[1] = boxTop;
		rect[2] = boxRight;
		rect[3] = boxBottom;
		return rect;
	}

	public boolean updateRects()
	{
		if (!active)
			return false;
		short hitBox[] = GameData.hitBoxes[sequenceId];
		short hurtBox[] = GameData.hurtBoxes[sequenceId];
		// Each frame owns four offsets in hitBoxes and hurtBoxes.
		int i = frameIndex * 4;
		if (facing == 0)
		{
			hitLeft = originX + hitBox[i + 0];
			hitRight = originX + hitBox[i + 2];
			boxLeft = originX + hurtBox[i + 0];
			boxRight = originX + hurtBox[i + 2];
		}
		else
		{
			// Mirrored: left and right edges swap
			boxLeft = originX - hurtBox[i + 2];
			boxRight = originX - hurtBox[i + 0];
			hitLeft = originX - hitBox[i + 2];
			hitRight = originX - hitBox[i + 0];
		}
		// Vertical edges are never mirrored.
		boxTop = originY + hurtBox[i + 1];
		boxBottom = originY + hurtBox[i + 3];
		hitTop = originY + hitBox[i + 1];
		hitBottom = originY + hitBox[i + 3];
		// A rectangle with zero width or height counts as absent, so a frame whose four offsets
		// are equal has no hit box or hurt box.
		hasHit = hitTop != hitBottom && hitLeft != hitRight;
		hasBox = boxLeft != boxRight && boxTop != boxBottom;
		return true;
	}

	abstract void copyFrom(Sprite sprite);

	public int frameIndex;
	public int frameTimer;
	public int sequenceId;
	public int frameCursor;
	public int sequenceStart;
	public int sequenceLength;
	public int frameWidth;
	public int frameHeight;
	public byte bodyType;
	public int originX;
	public int originY;
	public byte facing;
	public boolean active;
	public boolean visible;
	public int actionCode;
	public int boxLeft;
	public int boxRight;
	public int boxTop;
	public int boxBottom;
	public int hitLeft;
	public int hitRight;
	public int hitTop;
	public int hitBottom;
	public boolean hasHit;
	public boolean hasBox;
}
