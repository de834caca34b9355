/**
 * An actor whose update only runs its script, and whose displayed action comes from stateTable,
 * indexed by state attrs[3] and direction attrs[15]. stats is sized 30, with slot 19 copied from
 * attrs[19]; only states 0 to 4 have rows.
 */
public final class MonsterActor extends Actor
{
	// Animation frame per state and direction
	private static final short[][] stateTable = 
	{
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{0, 0, 1, 2}
	};
	
	public final void initStats()
	{
		this.stats = new short[30];
		this.stats[19] = this.attrs[19];
		this.setState((short)0);
	}
	
	public final void onDirectionChanged()
	{
		super.setAction(stateTable[this.attrs[3]][this.attrs[15]]);
	}
	
	public final void applyLevel(int level, boolean initial)
	{
	}
	
	public final byte updateState()
	{
		// Both branches return 0, so the script result does not change what the caller gets.
		if (this.runScript(false))
			return 0;
		
		return 0;
	}
	
	public final byte[][] getFrameData()
	{
		return new byte[][]
		{
			Actor.CLASS_IDS,
			new byte[0]
		};
	}
	
}
