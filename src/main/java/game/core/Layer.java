/*
 * A looping sprite effect or shot. spawn picks a shot type from GameData.shotTypes for sequence
 * 34, and init places the layer and starts the animation run named by frame. update advances it
 * each tick and restarts the run when it ends. maxLifetime counts how many runs play before
 * finished is set: 0 deactivates on the first update and -1 repeats forever.
 */
package game.core;

public class Layer extends Sprite
{
	public Layer()
	{
		finished = false;
		shotType = 0;
		maxLifetime = 0;
		lifeTimer = 0;
		frame = 0;
		ownerIndex = -1;
		spawnDelay = 0;
		spawnCount = 0;
		shotSpeed = 0;
		missCount = 0;
		// bodyType 1 marks a layer, where Actor sets 0.
		bodyType = 1;
	}

	public void init(int sequenceId, int frame, int originX, int originY, int maxLifetime, int facing, int shotType)
	{
		this.sequenceId = sequenceId;
		this.originX = originX;
		this.originY = originY;
		finished = false;
		active = true;
		this.frame = frame;
		this.facing = (byte)(facing & 0xff);
		this.shotType = (byte)(shotType & 0xff);
		ownerIndex = -1;
		this.maxLifetime = maxLifetime;
		lifeTimer = maxLifetime;
		super.setFrame(frame);
		missCount = 0;
	}

	public void spawn(int sequenceId, int frame, int originX, int originY, int maxLifetime, int facing)
	{
		// Sequences other than 34 always get shot type 2.
		byte type = 2;
		if (sequenceId == 34)
			type = GameData.shotTypes[frame];
		init(sequenceId,frame,originX,originY,maxLifetime,facing,type);
	}

	/**
	 * Re-inits the whole layer with shot type 2, which also resets lifeTimer, missCount and
	 * finished. update calls super.setFrame instead, so the loop count survives a restart.
	 */
	public void setFrame(int frameCursor)
	{
		init(sequenceId,frameCursor,originX,originY,maxLifetime,facing,2);
	}

	public void update()
	{
		if (maxLifetime == 0 || !active || finished)
		{
			active = false;
			return;
		}
		// missCount counts the ticks on which the run did not end.
		if (super.advanceFrame())
		{
			// Positive lifetime counts loops; -1 loops forever
			if (maxLifetime > 0)
			{
				lifeTimer--;
				if (lifeTimer == 0)
					finished = true;
				else
					super.setFrame(frame);
			}
			else if (maxLifetime == -1)
				super.setFrame(frame);
		}
		else
			missCount++;
	}

	public void copyFrom(Sprite sprite)
	{
		cloneFrom((Layer)sprite);
	}

	public void cloneFrom(Layer layer)
	{
		init(layer.sequenceId,layer.frame,layer.originX,layer.originY,layer.maxLifetime,layer.facing,layer.shotType);
	}

	public boolean finished;
	public byte shotType;
	public int maxLifetime;
	public int lifeTimer;
	public int frame;
	public byte ownerIndex;
	public int spawnDelay;
	public int spawnCount;
	public short shotSpeed;
	public int missCount;
}
