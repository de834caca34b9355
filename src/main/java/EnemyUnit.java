import java.util.Hashtable;

public final class EnemyUnit extends Actor {
	private static Hashtable skillTable;


	public final void initStats() {
		short i = this.attrs[14];

		short[] unitStats = BattleData.enemyStats[i];
		this.stats = new short[30];
		for (int n = 0; n <= 11; n++)
			this.stats[n] += unitStats[n];

		this.stats[13] = 4;
		this.setMoney(BattleData.enemyInfo[i][2]);

		this.stats[16] = BattleData.enemyInfo[i][0];

		int len = BattleData.enemyItemLists[i].length;
		this.stats[17] = (short) (len > 0 ? BattleData.enemyItemLists[i][0] : -1);

		this.stats[19] = 0;
		this.stats[20] = 0;
	}


	public final int[] findTarget() {

		short i;

		if ((i = this.attrs[14]) == -1)
			return null;
		
		short[] info = BattleData.enemyInfo[i];
		short slot = 0;

		// Skill id and trigger chance are stored as pairs at indices 10..15.
		for (int index = 10; index <= 14; index += 2) {

			short skillId = info[index];
			short rate = info[index + 1];

			if (skillId != -1 && MathUtil.chance(rate))
				return new int[]{1, skillId, BattleData.skillStats[skillId][3], BattleData.skillStats[skillId][4], BattleData.skillStats[skillId][5], slot};
			
			slot++;
		}

		return BattleManager.turnTableA;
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
		byte b = 0;

		switch (this.attrs[3]) {
			case 10:
				b = this.hurtPose;
				break;

			case 5:
			case 7:
			case 8:
			case 11:
				b = 0;
				break;

			case 6:
				b = this.isLowHp() ? (byte) 1 : 0;
				break;

			case 9:
				b = this.actionPose;
				break;

			case 12:
				b = 0;
				break;
		}

		short[] frames = (short[]) skillTable.get(String.valueOf(this.attrs[3]));
		int offset = (b << 2) + (int) this.attrs[15];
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
		skillTable = new Hashtable();
		skillTable.put(String.valueOf(5), new short[]{0, 0, 0, 0});
		skillTable.put(String.valueOf(6), new short[]{0, 0, 0, 0, 3, 3, 3, 3});
		skillTable.put(String.valueOf(7), new short[]{0, 0, 0, 0});
		skillTable.put(String.valueOf(8), new short[]{0, 0, 0, 0});
		skillTable.put(String.valueOf(9), new short[]{1, 1, 1, 1, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7});
		skillTable.put(String.valueOf(10), new short[]{2, 2, 2, 2});
		skillTable.put(String.valueOf(11), new short[]{0, 0, 0, 0});
		skillTable.put(String.valueOf(12), new short[]{4, 4, 4, 4});
	}
}
