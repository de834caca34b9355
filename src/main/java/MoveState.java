public final class MoveState extends Actor {
	private static final short[][] frameTable;
	private int cooldown;

	public final void initStats() {
		// Length 32, so that indices 30 and 31 can hold the roam width and height.
		this.stats = new short[32];
		this.stats[13] = this.attrs[16];

		this.stats[30] = this.attrs[17];
		this.stats[31] = this.attrs[18];

		this.stats[19] = this.attrs[19];

		// A negative configured value falls back to 4.
		if (this.stats[13] < 0)
			this.stats[13] = 4;

		this.setState((short) 0);
	}

	public final void onDirectionChanged() {
		super.setAction(frameTable[this.attrs[3]][this.attrs[15]]);
	}

	public final byte updateState() {
		if (this.runScript(false))
			return 0;

		super.updateState();
		return this.encounterFlag;
	}

	public final void onStateIdle() {
		if (this.cooldown > 0) {
			--this.cooldown;
			return;
		}

		// This is a 3% chance per idle tick. If one side of the roam area is zero, the actor picks
		// only the two directions along the non-zero side.
		if (MathUtil.chance(3)) {
			int dir;

			if (this.stats[30] == 0 && this.stats[31] != 0) {
				dir = !MathUtil.chance(50) ? 2 : 3;
			} else if (this.stats[31] == 0 && this.stats[30] != 0) {
				dir = !MathUtil.chance(50) ? 0 : 1;
			} else {
				dir = MathUtil.randomInt(4);
			}

			this.setDirection((short) dir);
			this.setState((short) 1);
		}
	}

	public final void onStateAttack() {}

	public final void onStateWalk() {
		boolean moved = this.moveWithCollision(this.attrs[15], 0, 0);

		// The actor reverses when it leaves the roam rectangle or is blocked.
		if (!this.isInRoamArea() || !moved) {
			this.setDirection(this.oppositeDirection());
		} else {
			// After a step ends there is a 20% chance to rest for 30 idle ticks.
			if (this.isStopped() && MathUtil.chance(20)) {
				this.cooldown = 30;
				this.setState((short) 0);
			}
		}
	}

	public final void onStateMoveTo() {
		this.updateMove();
	}

	public final byte[][] getFrameData() {
		return new byte[][] {Actor.CLASS_IDS, new byte[0]};
	}

	public final void applyLevel(int level, boolean initial) {}

	public final boolean isInRoamArea() {
		// The rectangle is centred on centerX/centerY and uses integer halves. A width of 7 spans
		// from centerX-3 to centerX+3.
		return MathUtil.pointInRect(this.attrs[8], this.attrs[9],
				this.centerX - this.stats[30] / 2,
				this.centerY - this.stats[31] / 2,
				this.centerX + this.stats[30] / 2,
				this.centerY + this.stats[31] / 2);
	}

	static {
		// Indexed by state 0..4, then by facing 0..3.
		frameTable = new short[][]{{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}};
	}
}
