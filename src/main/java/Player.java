/*
 * Implements the controlled character and its companion, with inventories shared by all Player
 * objects through static tables. Equipment is kept under sequential ids and placed in five
 * category slots, and equipping adds the item's stat deltas while unequipping subtracts them.
 * Consumables are merged by name and applied to any Actor, and six skill slots advance along skill
 * lines. Each frame, updateState takes a direction from the keys or, when following, copies the
 * partner's oldest recorded position. Levels come from cubic growth curves, so initStats must run
 * before items are equipped or used.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends Actor {
	/**
	 * Rows are indexed by state (attrs[3]) and columns by (pose << 2) plus direction (attrs[15]).
	 * Rows with more than four entries hold several poses: row 6 has two and row 9 has seven.
	 */
	public static final short[][] stateActions = new short[][]{
		{0, 0, 1, 2}, 
		{3, 3, 4, 5}, 
		{0, 0, 1, 2}, 
		{0, 0, 1, 2}, 
		{3, 3, 4, 5}, 
		{0, 0, 0, 0}, 
		{0, 0, 0, 0, 3, 3, 3, 3},
		{0, 0, 0, 0}, 
		{3, 3, 4, 5}, 
		{1, 1, 1, 1, 5, 5, 5, 5, 
			6, 6, 6, 6, 7, 7, 7, 7,
			8, 8, 8, 8, 9, 9, 9, 9, 
			10, 10, 10, 10}, 
		{2, 2, 2, 2},
		{0, 0, 0, 0}, 
		{4, 4, 4, 4}
	};

	/**
	 * Each entry holds the ownedEquipment key of the item worn in that category, or -1 when the
	 * slot is empty.
	 */
	public int[] equipSlots = new int[5];
	/**
	 * Per skill slot; canUseSlot allows a slot only while its entry is 0.
	 */
	public int[] cooldowns = new int[10];
	/**
	 * Values 0 to 3 are a direction to face or move in, 10 switches to state 9, and 100 means no
	 * action.
	 */
	private short pendingAction;
	public Player partner;
	/**
	 * Up to six (x, y, direction) triples of recent positions; a follower reads the first triple,
	 * so it trails behind this player.
	 */
	public short[] history = new short[18];
	public int historyCount = 0;
	public static short nextItemId;
	public static Hashtable ownedEquipment = new Hashtable();
	public static Hashtable ownedItems = new Hashtable();
	public ItemRef[] slots;
	public static Vector taskIds = new Vector();

	/**
	 * Ids are stored as strings, and an id already present is not added again.
	 */
	public static final void addTask(int id) {
		if(!taskIds.contains(String.valueOf(id))) {
			taskIds.addElement(String.valueOf(id));
		}

	}
	/**
	 * Equipment is searched first, so a key present in both tables returns the equipment item.
	 */
	public static final ItemRef findItem(String key)
	{
		ItemRef item;
		if((item = (ItemRef)  ownedEquipment.get(key)) == null) {
			item = (ItemRef)ownedItems.get(key);
		}
		return item;
	}

	public static final int countItems()
	{
		return ownedEquipmentCount() + usableItemCount();
	}

	/**
	 * Refuses only when the total is already above 500. Otherwise the item is stored under the
	 * string of the value addFlags returns for nextItemId, and nextItemId then advances.
	 */
	public static final boolean addItem(ItemRef item)
	{
		if(countItems() > 500) {
			return false;
		} else {
			item.addAmount(1);
			ownedEquipment.put(String.valueOf(item.addFlags(nextItemId)), item);
			++nextItemId;
			return true;
		}
	}

	/**
	 * Fails when the level in stats[16] is below the item's stat 2. Otherwise any item already in
	 * the same category slot is unequipped first, so its deltas are removed before the new ones
	 * are added.
	 */
	public final boolean equipItem(int key){
		ItemRef item = (ItemRef)ownedEquipment.get(String.valueOf(key));

		if(stats[16] < item.getStat(2)) {
			return false;
		} else {
			int slot = -1;

			switch (item.getCategory()){
				case 0:
					slot = 0;
					break;
				case 1:
					slot = 1;
					break;
				case 2:
					slot = 2;
					break;
				case 3:
					slot = 3;
					break;
				case 4:
					slot = 4;
					break;
			}
			if (equipSlots[slot] != -1) {
				unequipSlot(equipSlots[slot]);
			}

			equipSlots[slot] = key;
			short[] bonus = item.getStatDeltas();

			for(int index = 0; index < bonus.length; ++index) {
				if(bonus[index] != 0) {
					stats[index] += bonus[index];
				}
			}

			clampStats();
			return true;
		}
	}

	public final boolean equipCard(ItemRef item){
		return this.equipItem(item.getKey());
	}

	/**
	 * Subtracts exactly the deltas equipItem added and marks the slot empty; it always reports
	 * success.
	 */
	public final boolean unequipSlot(int key){

		ItemRef item = (ItemRef)ownedEquipment.get(String.valueOf(key));
		int slot = -1;
		switch (item.getCategory()){
			case 0:
				slot = 0;
				break;
			case 1:
				slot = 1;
				break;
			case 2:
				slot = 2;
				break;
			case 3:
				slot = 3;
				break;
			case 4:
				slot = 4;
				break;
		}
		equipSlots[slot] = -1;
		short[] bonus = item.getStatDeltas();
		for(int index = 0; index < bonus.length; ++index) {
			if(bonus[index] != 0) {
				stats[index] -= bonus[index];
			}
		}

		clampStats();
		return true;
	}

	public static final int ownedEquipmentCount() {
		return ownedEquipment.size();
	}

	/**
	 * When an owned item with the same name exists, only its count (values[2]) is raised and the
	 * passed item is not stored. In initStats the same object is stashed repeatedly, so after the
	 * first call it finds itself and its count rises by one per call.
	 */
	public static final boolean stashItem(ItemRef item)
	{
		if(countItems() > 500) {
			return false;
		} else {
			Enumeration keys = ownedItems.keys();

			ItemRef owned;
			while(keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				if(ItemRef.sameName((owned = (ItemRef)ownedItems.get(key)), item)) {
					++owned.values[2];
					return true;
				}
			}

			++item.values[2];
			ownedItems.put(String.valueOf(item.getKey()), item);
			return true;
		}
	}

	/**
	 * Fails when fewer than amount are held. Effects come in (id, mode) pairs: mode 1 applies the
	 * effect and adds float text only when the roll passes, while other modes remove it. Stat 2
	 * values 5 and 6 take the revive path; otherwise the second applyChange flag is true for
	 * values 0, 1 and 4.
	 */
	public static final boolean useItem(Actor target, int key, int amount) {
		ItemRef item = (ItemRef)ownedItems.get(String.valueOf(key));
		if(item.getAmount() < amount) {
			return false;
		} else {
			short[] frames = item.getStatDeltas();
			target.applyBonuses(item.getStat(6), frames);
			short[] effects = item.getAltFrames();
			for(int i =0; i < effects.length; i=i+2) {
				if(effects[i+1] == 1) {
					if (target.applyEffect(effects[i]) && MathUtil.roll(30)) {
						target.addFloatText(0, "" + BattleData.buffNames[effects[i]]);
					}
				} else if(target.removeEffect(effects[i])) {
					target.addFloatText(0, "减" + BattleData.buffNames[effects[i]]);
				}
			}

			if(item.getStat(2) != 5 && item.getStat(2) != 6) {
				target.applyChange(frames, item.getStat(2) == 0 || item.getStat(2) == 1 || item.getStat(2) == 4, false);
			} else {
				target.resetAndSetState();
				target.applyChange(frames, true, false);
				target.addFloatText(0, "复活");
			}

			consumeItem(item, amount);
			return true;
		}
	}

	/**
	 * Once the amount drops to zero or below, the item is removed from the table that matches its
	 * type (0 for equipment, 1 for items).
	 */
	public static final void consumeItem(ItemRef item, int amount)
	{
		item.addAmount(-amount);
		if(item.getAmount() <= 0) {
			if(item.getType() == 0) {
				ownedEquipment.remove(String.valueOf(item.getKey()));
				return;
			}

			if(item.getType() == 1) {
				ownedItems.remove(String.valueOf(item.getKey()));
				return;
			}
		}

	}

	public final boolean useCard(ItemRef item, int amount) {
		return useItem(this, item.getKey(), amount);
	}

	/**
	 * Sums values[2] over stored items whose category is not 1, skipping negative counts; the
	 * total is accumulated as a short.
	 */
	public static final short usableItemCount() {
		short total = 0;
		Enumeration keys = ownedItems.keys();

		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			ItemRef item;

			if((item = (ItemRef)ownedItems.get(key)).getCategory() != 1) {
				int count;
				if((count = item.values[2]) >= 0) {
					total += count;
				}
			}
		}

		return total;
	}

	/**
	 * Costs one point from stats[35] and succeeds only while the slot is below its maximum level.
	 */
	public final boolean upgradeSkill(int slotIndex) {
		ItemRef item;
		if((item = this.slots[slotIndex]) == null) {
			return false;
		} else if(this.stats[35] > 0 && item.getAmount() < item.getMaxLevel()) {
			if(this.advanceSlot(slotIndex) != -1) {
				--this.stats[35];
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * values[2] is the level and values[4] the skill line; the slot's id becomes the line's entry
	 * at level minus 1, so going from level 0 to 1 takes steps[0].
	 */
	public final int advanceSlot(int slotIndex) {
		ItemRef item;
		if((item = this.slots[slotIndex]) == null) {
			return -1;
		} else if(item.getAmount() < item.getMaxLevel()) {
			++item.values[2];
			short[] steps = BattleData.skillLineIds[item.values[4]];
			item.values[1] = steps[item.values[2] - 1];
			return item.getAmount();
		} else {
			return -1;
		}
	}

	/**
	 * Requires a learned skill, a zero cooldown and stats[3] at least the skill's stat 9.
	 */
	public final boolean canUseSlot(int slotIndex) {
		ItemRef item;
		return (item = this.slots[slotIndex]) != null && item.getAmount() > 0 && this.cooldowns[slotIndex] == 0 && this.stats[3] >= item.getStat(9);
	}

	/**
	 * Order matters: the level must be applied before equipping, because equipItem checks
	 * stats[16]. Starting points are the level divided by 5, so level 12 gives 2.
	 */
	public final void initStats() {
		short classId = this.attrs[14];
		this.stats = new short[36];
		this.stats[13] = 6;

		setMoney(200);
		this.stats[17] = BattleData.equipTable[classId].length > 0 ? BattleData.equipTable[classId][0] : -1;
		this.stats[30] = this.attrs[16];
		this.stats[31] = 0;
		this.stats[32] = BattleData.classInfo[classId][0];
		this.stats[33] = BattleData.classInfo[classId][1];
		this.stats[34] = BattleData.classInfo[classId][2];
		this.stats[19] = this.attrs[17];

		if(this.attrs[1] == 1){
			System.out.println("");
		}
		this.applyLevel(this.stats[33], true);
		this.lastLevel = this.stats[33];
		this.stats[35] = (short)(this.stats[33] / 5);

		this.equipSlots[0] = -1;
		this.equipSlots[1] = -1;
		this.equipSlots[2] = -1;
		this.equipSlots[3] = -1;
		this.equipSlots[4] = -1;
		ItemRef firstEquip = ItemRef.create(0, BattleData.startEquip[classId][0]);
		ItemRef secondEquip = ItemRef.create(0, BattleData.startEquip[classId][1]);
		ItemRef thirdEquip = ItemRef.create(0, BattleData.startEquip[classId][2]);
		ItemRef fourthEquip = ItemRef.create(0, BattleData.startEquip[classId][3]);
		ItemRef fifthEquip = ItemRef.create(0, BattleData.startEquip[classId][4]);
		if(firstEquip != null) {
			// The item is added before it is equipped because equipItem looks its key up in
			// ownedEquipment.
			addItem(firstEquip);
			this.equipCard(firstEquip);
		}
		if(secondEquip != null) {
			addItem(secondEquip);
			this.equipCard(secondEquip);
		}
		if(thirdEquip != null) {
			addItem(thirdEquip);
			this.equipCard(thirdEquip);
		}
		if(fourthEquip != null) {
			addItem(fourthEquip);
			this.equipCard(fourthEquip);
		}
		if(fifthEquip != null) {
			addItem(fifthEquip);
			this.equipCard(fifthEquip);
		}

		for(int index = 0; index < BattleData.startItems[classId].length; index += 2) {
			ItemRef startItem = ItemRef.create(1, BattleData.startItems[classId][index]);
			for(int count = 0; count < BattleData.startItems[classId][index + 1]; ++count) {
				this.stashItem(startItem);
			}
		}

		this.slots = new ItemRef[6];

		int slotIndex = 0;
		// classInfo columns 3, 5, ... 13 hold (skill id, starting steps) pairs. slotIndex advances
		// even for skipped columns, so slot i always matches column 3 plus 2i.
		for(int column = 3; column <= 13; column=column+2) {
			if(BattleData.classInfo[classId][column] != -1 && BattleData.isSkillLineStart(BattleData.classInfo[classId][column])) {
				int stepIndex = BattleData.skillLineOf(BattleData.classInfo[classId][column]);
				this.slots[slotIndex] = ItemRef.create(2, BattleData.classInfo[classId][column]);
				this.slots[slotIndex].values[4] = stepIndex;

				for(int step = 0; step < BattleData.classInfo[classId][column + 1]; ++step) {
					this.advanceSlot(slotIndex);
				}
			}
			slotIndex++;
		}
		setState((short)0);

	}

	public final String getName(){
		short classId = attrs[14];
		return BattleData.classNames[classId][0];
	}

	public final void onDirectionChanged() {
		byte poseRow = 0;
		// Only states 6, 9 and 10 use a pose other than 0. In state 6 with low HP and direction 2,
		// the index is 4 plus 2, which is 6, giving action 3.
		switch (this.attrs[3]) {
			case 6:
				if (this.isLowHp()) {
					poseRow = 1;
				} else {
					poseRow = 0;
				}

				break;
			case 9:
				poseRow = this.actionPose;
				break;
			case 10:
				poseRow = this.hurtPose;

		}
		super.setAction(stateActions[this.attrs[3]][(poseRow << 2) + this.attrs[15]]);
	}

	public final byte updateState()
	{
		// Flag 1024 (set by saveState) freezes input and following, but the base update still runs
		// below.
		if(!this.hasFlag(1024)) {
			if(this.hasFlag(8192)) {
				this.readKeyAction();
			} else if(this.hasFlag(16384)) {
				this.pendingAction = 100;

				if(this.partner != null) {
					short lastX = this.attrs[8];
					short lastY = this.attrs[9];
					// A follower copies the partner's oldest recorded triple, falling back to the
					// partner's current position when there is no history yet.
					if(this.partner.historyCount > 0) {
						this.attrs[8] = this.partner.history[0];
						this.attrs[9] = this.partner.history[1];
						this.setDirection(this.partner.history[2]);
					} else {
						this.attrs[8] = this.partner.attrs[8];
						this.attrs[9] = this.partner.attrs[9];
						this.setDirection(this.partner.attrs[15]);
					}

					// It picks the walk row when the copied position differs from where it stood
					// and the idle row otherwise, changing the action only when it differs.
					if(this.recordPosition(lastX, lastY)) {
						short frame = stateActions[1][this.attrs[15]];
						if(this.attrs[7] != frame) {
							this.setAction(frame);
						}
					} else {
						short frame = stateActions[0][this.attrs[15]];
						if(this.attrs[7] != frame) {
							this.setAction(frame);
						}
					}
				}
			} else {
				this.pendingAction = 100;
			}
		}

		this.resetPrevState();
		super.updateState();
		return this.encounterFlag;
	}

	public final void onStateIdle()
	{
		// A direction turns to face it and switches to state 1, and 10 switches to state 9; 100
		// and other values keep the idle state.
		switch(this.pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				if(this.attrs[15] != this.pendingAction) {
					this.setDirection(this.pendingAction);
				}

				setState((short)1);
				return;
			case 10:
				setState((short)9);
			default:
		}
	}

	public final void onStateAttack()
	{
		onStateIdle();
	}
	//控制角色移动
	public final void onStateWalk() {
		// A direction moves one step with collision and records the move; 100, meaning no key,
		// returns to state 0.
		switch(this.pendingAction) {
			case 0:
			case 1:
			case 2:
			case 3:
				if(this.attrs[15] != this.pendingAction){
					this.setDirection(this.pendingAction);
				}//改变移动方向

				short startX = this.attrs[8];
				short startY = this.attrs[9];

				this.moveWithCollision(this.pendingAction, 0, 0);
				this.recordPosition(startX, startY);
				return;
			case 10:
				setState((short)9);
				return;
			case 100:
				this.setState((short)0);
		}

	}

	/**
	 * When all 18 slots are full, the oldest triple is shifted out before the new one is appended.
	 * It returns whether the position changed, and an unchanged position records nothing.
	 */
	private boolean recordPosition(int lastX, int lastY) {
		if(lastX != this.attrs[8] || lastY != this.attrs[9]) {
			if(this.historyCount >= this.history.length) {
				System.arraycopy(this.history, 3, this.history, 0, this.history.length - 3);
				this.historyCount -= 3;
			}

			this.history[this.historyCount++] = this.attrs[8];
			this.history[this.historyCount++] = this.attrs[9];
			this.history[this.historyCount++] = this.attrs[15];
			return true;
		} else {
			return false;
		}
	}

	public final void onStateMoveTo() {
		short startX = this.attrs[8];
		short startY = this.attrs[9];
		this.updateMove();
		this.recordPosition(startX, startY);
	}

	public final void onStateEnter() {
		// These timed states return to state 6 once their animation stops.
		if(this.isStopped()) {
			this.setState((short)6);
		}

	}

	public final void onStateSpecial() {
		if(this.isStopped()) {
			this.setState((short)6);
		}
	}

	public final void onStateHurt() {
		if(this.isStopped()) {
			this.setState((short)6);
		}

	}

	public final void onStateDown() {
		if(this.isStopped()) {
			this.removeFlags(8);
			this.removeFlags(512);
			this.addFlags(256);
			this.jumpToLastFrame(false);
		}
	}

	private int lastLevel=0;
	public final void applyLevel(int newLevel, boolean initial)
	{
		// For each growth row 0 to 11 that has a nonzero curve, the stat gains the curve at the
		// new level minus the curve at the previous level, or the full value when initial. With
		// curve {0,0,500,0}, going from level 2 to 3 adds 15 minus 10, which is 5.
		this.stats[16] = (short)newLevel;
		for(int index = 0; index <= 11; ++index) {
			short[] curve;
			if(hasStats(curve = BattleData.growthTable[this.attrs[14]][index])) {
				this.stats[index] += (short)(evalCurve(newLevel, curve) - (initial ? 0 : evalCurve(newLevel - 1,
								curve)));
			}
		}

		// After growth, stats[1] is refilled from stats[2] and stats[3] from stats[4].
		this.stats[1] = this.stats[2];
		this.stats[3] = this.stats[4];
		// One point is granted each time the level reaches 5 above lastLevel.
		if(newLevel - this.lastLevel >= 5) {
			++this.stats[35];
			this.lastLevel = newLevel;
		}
	}

	private static final boolean hasStats(short[] curve) {
		return !(curve[0] == 0 && curve[1] == 0 && curve[2] == 0 && curve[3] == 0);
	}

	private static final short evalCurve(int x, short[] curve)
	{
		// Integer division by 100 truncates: curve {1,0,0,0} at x 10 gives 1000 / 100, which is
		// 10.
		return (short) ((curve[0] * x * x * x + curve[1] * x * x + curve[2] * x + curve[3]) / 100);
	}
	//游戏按键控制输入
	public final void readKeyAction()
	{
		// Keys are checked in a fixed priority (1, 2, 4, then 8), and only the first held one sets
		// the action; none held leaves 100.
		this.pendingAction = 100;
		if(KeyState.isHeld(1)) {
			this.pendingAction = 2;
            return ;
        }
		if(KeyState.isHeld(2)) {
			this.pendingAction = 3;
            return ;
        }
		if(KeyState.isHeld(4)) {
			this.pendingAction = 0;
		} else {
			if(KeyState.isHeld(8)) {
				this.pendingAction = 1;
			}
		}

	}

	public final byte[][] getFrameData() {
		return null;
	}

	private short savedState;
	private short savedDir;
    private short savedX;
    private short savedY;
    private short savedAnimId;

	/**
	 * Snapshots the state, animation id, position and direction, and sets flag 1024 so updateState
	 * stops reading input until restoreState.
	 */
	public final void saveState() {
		this.savedState = this.attrs[3];
		this.savedAnimId = this.attrs[6];
		this.savedX = this.attrs[8];
		this.savedY = this.attrs[9];
		this.savedDir = this.attrs[15];
		this.addFlags(1024);
	}

	public final void restoreState() {
		// The animation id is restored before setState so that the state change uses it.
		this.attrs[6] = this.savedAnimId;
		this.setState(this.savedState);
		this.setPosition(this.savedX, this.savedY);
		this.setDirection(this.savedDir);
		this.removeFlags(1024);
	}

	/**
	 * Each pass spends stats[11] from stats[31] and applies the next level, so stats[11] is
	 * re-grown before the next comparison. It stops at GameCore's current level threshold or at
	 * the cap in stats[34], and returns the last new level or -1 when none was reached.
	 */
	public final int levelUp()
	{
		short newLevel = -1;
		//按 stats[31] 逐次升级，直到达到当前上限
		while(this.stats[31] >= this.stats[11] && this.stats[16] + 1 < GameCore.levelThresholds[GameCore.levelIndex] && this.stats[16] < this.stats[34]) {
			this.stats[31] -= this.stats[11];
			newLevel = (short)(this.stats[16] + 1);
			this.applyLevel(newLevel, false);
		}

		return newLevel;
	}
}
