import java.util.Hashtable;

/**
 * Each state key maps to a table of frames read as rows of four, one entry per facing. Row 1 and
 * up are used only by states 6 and 9.
 */
public final class EnemyUnit extends Actor {
	private static Hashtable stateActions;


	public final void initStats() {
		short enemyId = this.attrs[14];

		// Throws if the enemy id is -1 or out of range. chooseAction checks for -1, but this
		// method does not.
		short[] unitStats = BattleData.enemyStats[enemyId];
		this.stats = new short[30];
		// The array is freshly zeroed, so += copies stats 0..11 as they are.
		for (int n = 0; n <= 11; n++)
			this.stats[n] += unitStats[n];

		this.stats[13] = 4;
		this.setMoney(BattleData.enemyInfo[enemyId][2]);

		this.stats[16] = BattleData.enemyInfo[enemyId][0];

		// Stores the first entry of the enemy's item list, or -1 when the list is empty.
		this.stats[17] = (short) (BattleData.enemyItemLists[enemyId].length > 0 ? BattleData.enemyItemLists[enemyId][0] : -1);

		this.stats[19] = 0;
		this.stats[20] = 0;
	}


	public final int[] chooseAction() {

		short enemyId;

		if ((enemyId = this.attrs[14]) == -1)
			return null;
		
		short[] info = BattleData.enemyInfo[enemyId];
		short slot = 0;

		// Skill id and trigger chance are stored as pairs at indices 10..15.
		for (int index = 10; index <= 14; index += 2) {

			short skillId = info[index];
			short rate = info[index + 1];

			if (skillId != -1 && MathUtil.chance(rate))
				return new int[]{1, skillId, BattleData.skillStats[skillId][3], BattleData.skillStats[skillId][4], BattleData.skillStats[skillId][5], slot};
			
			slot++;
		}

		// Used when every pair is empty (-1) or every roll fails.
		return BattleManager.attackAction;
	}

	@Override
	public final byte updateState() {
		switch (this.attrs[3]) {
			case 10:
				this.onStateHurt();
				break;

			case 5:
				this.onStateEnter();
				break;

			case 12:
				this.onStateDown();
				break;

			case 9:
				this.onStateSpecial();
				break;
		}

		return this.encounterFlag;
	}

	@Override
	public final void onDirectionChanged() {
		byte poseRow = 0;

		switch (this.attrs[3]) {
			case 10:
				poseRow = this.hurtPose;
				break;

			case 5:
			case 7:
			case 8:
			case 11:
				poseRow = 0;
				break;

			case 6:
				poseRow = this.isLowHp() ? (byte) 1 : 0;
				break;

			case 9:
				poseRow = this.actionPose;
				break;

			case 12:
				poseRow = 0;
				break;
		}

		// The key must be 5..12. Any other state makes get return null and the lookup below throw.
		short[] frames = (short[]) stateActions.get(String.valueOf(this.attrs[3]));
		// The index is poseRow * 4 + facing. For example, state 9 with actionPose 2 and facing 1
		// gives 9, which selects 6. States with four-entry tables need poseRow 0.
		int offset = (poseRow << 2) + this.attrs[15];
		super.setAction(frames[offset]);
	}

	
	public final void onStateEnter() {
		if (this.isStopped())
			this.setState((short) 6);
	}

	public final void onStateSpecial() {
		if (this.isStopped())
			this.setState((short) 6);
	}

	public final void onStateDown() {
		// Once the down animation stops, the flags change and the actor stays on its final frame.
		if (this.isStopped()) {
			this.removeFlags(8);
			this.removeFlags(512);
			this.addFlags(256);
			this.jumpToLastFrame(false);
		}
	}

	public final void onStateHurt() {
		if (this.isStopped())
			this.setState((short) 6);
	}

	public final void applyLevel(int level, boolean initial) {}


	public final byte[][] getFrameData() { return null; }

	
	static {
		stateActions = new Hashtable();
		stateActions.put(String.valueOf(5), new short[]{0, 0, 0, 0});
		stateActions.put(String.valueOf(6), new short[]{0, 0, 0, 0, 3, 3, 3, 3});
		stateActions.put(String.valueOf(7), new short[]{0, 0, 0, 0});
		stateActions.put(String.valueOf(8), new short[]{0, 0, 0, 0});
		stateActions.put(String.valueOf(9), new short[]{1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7});
		stateActions.put(String.valueOf(10), new short[]{2, 2, 2, 2});
		stateActions.put(String.valueOf(11), new short[]{0, 0, 0, 0});
		stateActions.put(String.valueOf(12), new short[]{4, 4, 4, 4});
	}
}
