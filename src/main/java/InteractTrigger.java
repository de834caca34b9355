/**
 * An actor that becomes GameCore.activeTrigger when the player's point (attrs[8], attrs[9]) falls
 * inside its rectangle or after activate() has been called. It then loads trigger data keyed by
 * attrs[1], resetting the previously active trigger first.
 */
public final class InteractTrigger extends Actor
{
	
	private boolean activated;
	
	public final void initStats()
	{
	}
	
	public final void onDirectionChanged()
	{
	}
	
	public final byte updateState()
	{
		if (GameCore.activeTrigger != this)
		{
			Actor player = GameCore.player;
			short[] bounds = this.getRect();
			// Once activated is set it stays true, so this trigger takes active status back on any
			// update where another trigger holds it.
			if (this.activated || MathUtil.pointInRect(player.attrs[8], player.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]))
			{
				if (GameCore.activeTrigger != null && GameCore.activeTrigger != this)
				{
					// Before it is replaced, the old trigger's track index is cleared, flag 256 is
					// set and flags 8 and 16 are removed.
					GameCore.activeTrigger.trackIndex = -1;
					GameCore.activeTrigger.addFlags(256);
					GameCore.activeTrigger.removeFlags(8);
					GameCore.activeTrigger.removeFlags(16);
				}
				GameCore.triggerData = GameCore.loadTriggerData(this.attrs[1]);
				GameCore.activeTrigger = this;
			}
		}
		
		return 0;
	}
	
	public final void applyLevel(int level, boolean initial)
	{
	}
	
	public final byte[][] getFrameData()
	{
		return new byte[][]
		{
			Actor.CLASS_IDS,
			new byte[0]
		};
	}
	
	public final void activate()
	{
		this.activated = true;
	}
}
