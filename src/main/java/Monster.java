/**
 * Fills a fresh 53-slot stat table by copying attrs 15 to 34 into stats 30 to 51, sets stats 34
 * and 43 to zero and clears flag 16. Two of the copied values, attrs 20 and 28, are scaled by
 * 60000 / GameCore.msPerTick; with a 50 ms tick a value of 2 becomes 2400. Its state, frame, level
 * and direction overrides return 0 or null or do nothing.
 */
public final class Monster extends Actor{
	/**
	 * Copies the monster's base attributes into its stat table.
	 */
	public final void initStats()
	{
		this.stats = new short[53];
		this.stats[30] = this.attrs[15];
		this.stats[31] = this.attrs[16];
		this.stats[32] = this.attrs[17];
		this.stats[33] = this.attrs[18];
		this.stats[34] = 0;
		this.stats[35] = this.attrs[19];
		this.stats[36] = (short)(this.attrs[20] * 60000 / GameCore.msPerTick);
		this.stats[37] = this.attrs[21];
		this.stats[38] = this.attrs[22];
		this.stats[39] = this.attrs[23];
		this.stats[40] = this.attrs[24];
		this.stats[41] = this.attrs[25];
		this.stats[42] = this.attrs[26];
		this.stats[43] = 0;
		this.stats[44] = this.attrs[27];
		this.stats[45] = (short)(this.attrs[28] * 60000 / GameCore.msPerTick);
		this.stats[46] = this.attrs[29];
		this.stats[47] = this.attrs[30];
		this.stats[48] = this.attrs[31];
		this.stats[49] = this.attrs[32];
		this.stats[50] = this.attrs[33];
		this.stats[51] = this.attrs[34];
		this.removeFlags(16);
	}

	public final byte updateState()
	{
		return (byte)0;
	}

	public final byte[][] getFrameData()
	{
		return null;
	}

	public final void applyLevel(int level, boolean initial) {
	}

	public final void onDirectionChanged() {
	}
}
