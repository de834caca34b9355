/**
 * An actor that wanders inside its own rectangle. When the player's point enters that rectangle it
 * switches to state 13, walks toward the player and, on reaching contact range, sets encounterFlag
 * so that the BattleManager found by id stats[30] starts a battle. updateState runs the script
 * first, handles state 13 itself, passes other states to the base class and returns encounterFlag.
 */
public final class PlayerActor extends Actor
{
	
	// Animation frame per state and direction
	private static final short[][] stateTable = 
	{
		{0, 0, 1, 2},
		{3, 3, 4, 5},
		{0, 0, 1, 2},
		{0, 0, 1, 2},
		{3, 3, 4, 5},
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		new short[0],
		{3, 3, 4, 5},
		new short[0]
	};
	/**
	 * Idle updates left before a new walk may start; set to 30 after a random stop and to 5 after
	 * losing the player.
	 */
	private int cooldown;
	
	public final void initStats()
	{
		// Sized 33 so that slots 30 to 32 can hold copies of attrs[16], attrs[18] and attrs[19];
		// slot 30 is the battle id that updateState reads.
		this.stats = new short[33];
		this.stats[13] = this.attrs[17];
		this.stats[30] = this.attrs[16];
		this.stats[31] = this.attrs[18];
		this.stats[32] = this.attrs[19];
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
		if (this.runScript(false))
			return 0;
		
		switch (this.attrs[3])
		{
		case 13:
			this.updateInteraction();
			break;
			
		default:
			super.updateState();
		}
		
		if (this.encounterFlag == 1)
		{
			short battleId;
			// A battle id of -1 clears the flag. If the id is set but no BattleManager is found,
			// the flag stays 1 and the lookup repeats on the next update.
			if ((battleId = this.stats[30]) != -1) 
			{
				Actor battle;
				if ((battle = GameCore.findActor(battleId)) != null && battle instanceof BattleManager)
					((BattleManager)battle).enterBattle();
			}
			else
				this.encounterFlag = 0;
		}
		
		return this.encounterFlag;
	}
	
	public final void onStateIdle()
	{
		if (this.isTouchingPlayer())
			this.setState((short)13);
		else if (this.cooldown > 0)
			--this.cooldown;
		else if (MathUtil.chance(8))
		{
			this.setDirection((short)MathUtil.random(4));
			this.setState((short)1);
		}
	}
	
	public final void onStateWalk()
	{
		boolean moved = this.moveWithCollision(this.attrs[15], 0, 0);
		// A failed move or a position outside its own rectangle turns the actor around; inside, a
		// stopped actor may rest for 30 updates.
		if (this.isInOwnArea() && moved)
		{
			if (this.isStopped() && MathUtil.chance(20))
			{
				this.cooldown = 30;
				this.setState((short)0);
			}
			else if (this.isTouchingPlayer())
				this.setState((short)13);
		}
		else
			this.setDirection(this.oppositeDirection());
	}
	
	public final void onStateAttack()
	{
	}
	
	public final void onStateMoveTo()
	{
		this.updateMove();
	}
	
	public final void updateInteraction()
	{
		++this.stateTimer;
		if (this.isTouchingPlayer())
		{
			// The actor faces the player on the first tick of state 13 and whenever it has
			// stopped; otherwise it keeps its heading.
			if (this.stateTimer == 1 || this.isStopped())
				this.setDirection(this.directionTo(GameCore.player));
			
			boolean moved = this.moveWithCollision(this.attrs[15], 0, 0);
			// Setting the flag here lets updateState start the battle in the same update.
			if (this.isInRangeOfPlayer())
				this.encounterFlag = 1;
			else if (this.isInOwnArea() && moved)
			{
				if (!this.isTouchingPlayer())
				{
					this.cooldown = 5;
					this.setState((short)0);
				}
			}
			else
				this.setDirection(this.oppositeDirection());
		}
		else
			this.setState((short)0);
	}
	
	public final byte[][] getFrameData()
	{
		return new byte[][]
		{
			Actor.CLASS_IDS,
			new byte[0]
		};
	}
	
	public final boolean isInOwnArea()
	{
		short[] bounds = this.getRect();
		return MathUtil.pointInRect(this.attrs[8], this.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	public final boolean isTouchingPlayer()
	{
		Actor player = GameCore.player;
		short[] bounds = this.getRect();
		return MathUtil.pointInRect(player.attrs[8], player.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
	}
	
	public final boolean isInRangeOfPlayer()
	{
		// Unlike isTouchingPlayer, which uses this actor's rectangle, this box is built by
		// getContactBox from attrs[6] and the actor's own point.
		short[] bounds = Actor.getContactBox(this.attrs[6], (short)0, (short)0, this.attrs[8], this.attrs[9]);
		return MathUtil.pointInRect(GameCore.player.attrs[8], GameCore.player.attrs[9], bounds[0], bounds[1], bounds[2], bounds[3]);
	}
}
