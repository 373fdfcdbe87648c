/*
 * Keeps up to six recent key codes, newest first, each with a countdown that push sets to 120.
 * tick runs the countdowns down and clears entries that reach zero. Only codes 0 to 4 count down,
 * so codes above 4 keep their timer. A code above 4 in slot 0 stays pinned there while newer keys
 * queue behind it.
 */
package game.core;

public class KeyBuffer
{
	public KeyBuffer()
	{
		keys = (new byte[]
		{
			-1, -1, -1, -1, -1, -1
		});
		timers = (new byte[]
		{
			0, 0, 0, 0, 0, 0
		});
	}

	public void clear()
	{
		for (int i = 0; i < 6; i++)
		{
			keys[i] = -1;
			timers[i] = 0;
		}

	}

	public void tick()
	{
		for (int i = 0; i < 6; i++)
		{
			// Stops at the first empty slot, which relies on live entries being packed at the
			// front. push and removeAt keep them packed.
			if (timers[i] <= 0)
				break;
			// Entries above 4 do not count down
			if (keys[i] <= 4)
				timers[i]--;
			if (timers[i] <= 0)
			{
				keys[i] = -1;
				timers[i] = 0;
			}
		}

	}

	protected void removeAt(int i)
	{
		if (i >= 5)
			return;
		keys[i] = -1;
		timers[i] = 0;
		// Moves each later entry one place left to close the gap left by the removed entry.
		for (int j = i; j < 5; j++)
		{
			keys[j] = keys[j + 1];
			timers[j] = timers[j + 1];
		}

	}

	protected void push(int d)
	{
		// An entry above 4 in the first slot stays there; new entries go after it
		int i = 0;
		if (keys[0] > 4)
			i = 1;
		// A second code above 4 replaces the pinned one in slot 0 and restarts its timer instead
		// of being queued.
		if (d > 4 && i > 0)
		{
			keys[0] = (byte)d;
			timers[0] = 120;
			return;
		}
		// A code already present is removed first. Each code therefore appears at most once, and
		// pushing it again moves it to the front with a fresh timer.
		byte existing = indexOf(d);
		if (existing >= 0)
			removeAt(existing);
		// Shifts entries one place right from slot i, so whatever sat in slot 5 is dropped.
		for (int j = 5; j > i; j--)
		{
			keys[j] = keys[j - 1];
			timers[j] = timers[j - 1];
		}

		keys[i] = (byte)d;
		timers[i] = 120;
	}

	/**
	 * Returns the slot holding code i, or -1 when it is absent.
	 */
	public byte indexOf(int i)
	{
		for (int j = 0; j < 6; j++)
			if (keys[j] == i)
				return (byte)j;

		return -1;
	}

	public static final byte KEY_0 = 0;
	public static final byte KEY_1 = 1;
	public static final byte KEY_2 = 2;
	public static final byte KEY_3 = 3;
	public static final byte KEY_4 = 4;
	public static final byte KEY_5 = 5;
	public static final byte KEY_6 = 6;
	public static final byte KEY_7 = 7;
	public static final byte KEY_8 = 8;
	public static final byte KEY_9 = 9;
	public byte keys[];
	public byte timers[];
}
