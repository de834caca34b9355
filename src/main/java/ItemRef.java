/**
 * A small handle for an equipment, item or skill entry, chosen by values[0] as 0, 1 or 2. It reads
 * names, texts, stats and effect arrays from the matching BattleData tables by the id in
 * values[1]. Any other type falls back to a default string, -1 or null. create builds one together
 * with its packed key, and createListFor builds one for each entry of the three BattleData lists
 * for an id. Equality goes by name alone.
 */
public final class ItemRef
{
	// [0] type, [1] data id, [2] amount, [3] packed key and flags, [4] rarity source
	public int[] values = new int[5];
	
	public final int getKey()
	{
		return this.values[3];
	}
	
	public final int getType()
	{
		return this.values[0];
	}
	
	public final int getId()
	{
		return this.values[1];
	}
	
	public final int getAmount()
	{
		return this.values[2];
	}
	
	public final String getName()
	{
		switch (this.values[0])
		{
		// Column 0 of each text row is read as the name; getDesc reads column 1 and getExtra
		// column 2 of the same rows.
		case 0: return BattleData.equipTexts[this.values[1]][0];
		case 1: return BattleData.itemTexts[this.values[1]][0];
		case 2: return BattleData.skillTexts[this.values[1]][0];
		}
		return "未命名";
	}
	
	public final String getExtra()
	{
		switch (this.values[0])
		{
		// Equipment has no extra text, so an empty string is returned rather than the unnamed
		// fallback.
		case 0: return "";
		case 1: return BattleData.itemTexts[this.values[1]][2];
		case 2: return BattleData.skillTexts[this.values[1]][2];
		}
		return "未命名";
	}
	
	public final String getDesc()
	{
		switch (this.values[0])
		{
		case 0: return BattleData.equipTexts[this.values[1]][1];
		case 1: return BattleData.itemTexts[this.values[1]][1];
		case 2: return BattleData.skillTexts[this.values[1]][1];
		}
		return "无描述";
	}
	
	public final short getPrice()
	{
		switch (this.values[0])
		{
		// The stats column depends on the type: price is column 1 for equipment and items but
		// column 6 for skills, getCategory uses columns 3, 3 and 1, and getIcon uses column 0 for
		// all three.
		case 0: return BattleData.equipStats[this.values[1]][1];
		case 1: return BattleData.itemStats[this.values[1]][1];
		case 2: return BattleData.skillStats[this.values[1]][6];
		}
		return -1;
	}
	
	public final short getCategory()
	{
		switch (this.values[0])
		{
		case 0: return BattleData.equipStats[this.values[1]][3];
		case 1: return BattleData.itemStats[this.values[1]][3];
		case 2: return BattleData.skillStats[this.values[1]][1];
		}
		return -1;
	}
	
	public final short getIcon()
	{
		switch (this.values[0])
		{
		case 0: return BattleData.equipStats[this.values[1]][0];
		case 1: return BattleData.itemStats[this.values[1]][0];
		case 2: return BattleData.skillStats[this.values[1]][0];
		}
		return -1;
	}
	
	public final void addAmount(int delta)
	{
		this.values[2] += delta;
	}
	
	public final int addFlags(int flags)
	{
		// The key is OR-ed and the new key is returned; bits can only be added here, never
		// cleared.
		return this.values[3] |= flags;
	}
	
	public final boolean isCompatible(int groupId)
	{
		// Only equipment can be compatible, and a group id at or past the table length answers
		// false rather than indexing past the end.
		if (this.getType() != 0 || groupId >= BattleData.compatibleEquips.length)
			return false;
		
		for (int i = 0; i < BattleData.compatibleEquips[groupId].length; ++i)
			if (BattleData.compatibleEquips[groupId][i] == this.getId())
				return true;
		
		return false;
	}
	
	public final int getMaxLevel()
	{
		// create leaves values[4] at 0, so a ref built there passes 0 to maxSkillLevel.
		return BattleData.maxSkillLevel(this.values[4]);
	}
	
	public final boolean equals(Object that)
	{
		// Two refs with the same name count as equal even when their types or ids differ.
		if ( ((that instanceof ItemRef)) && (this == that || this.getName().equals( ((ItemRef)that).getName()) ) )
			return true;
		
		return false;
	}
	
	public final String toString()
	{
		String typeName = "未知大类型";
		switch (this.getType())
		{
		case 0: typeName = "装备"; break;
		case 1: typeName = "物品"; break;
		case 2: typeName = "技能"; break;
		}
		
		return new StringBuffer().append( "Type=\"" ).append( typeName ).append( "\", dataID=\"" ).append( this.getId() ).append( "\", name=\"" ).append( this.getName() ).append( "\", desc=\"" ).append( this.getDesc() ).append( "\"" ).toString();
	}
	
	public final short getStat(int dataIndex)
	{
		switch (this.values[0])
		{
		case 0: return BattleData.equipStats[this.values[1]][dataIndex];
		case 1: return BattleData.itemStats[this.values[1]][dataIndex];
		case 2: return BattleData.skillStats[this.values[1]][dataIndex];
		}
		return -1;
	}
	
	/**
	 * The write goes into the shared BattleData row, so every ItemRef with the same type and id
	 * sees the new value.
	 */
	public final void setStat(int dataIndex, short value)
	{
		switch (this.values[0])
		{
		case 0:
			BattleData.equipStats[this.values[1]][dataIndex] = value;
			return;
		case 1:
			BattleData.itemStats[this.values[1]][dataIndex] = value;
			return;
		case 2:
			BattleData.skillStats[this.values[1]][dataIndex] = value;
			return;
		}
	}
	
	public final short[] getStatDeltas()
	{
		switch (this.values[0])
		{
		case 0: return BattleData.equipBonuses[this.values[1]];
		case 1: return BattleData.itemEffects[this.values[1]];
		case 2: return BattleData.skillEffects[this.values[1]];
		}
		return null;
	}
	
	public final short[] getAltFrames()
	{
		// Equipment and unknown types give null; for a skill this returns the same skillEffects
		// row as getStatDeltas.
		switch (this.values[0])
		{
		case 0: return null;
		case 1: return BattleData.itemBuffs[this.values[1]];
		case 2: return BattleData.skillEffects[this.values[1]];
		}
		return null;
	}
	
	public static final ItemRef create(int typeId, int dataId)
	{
		// An id of -1 means no entry and yields null, so createListFor can leave null slots in its
		// array.
		if (dataId == -1)
			return null;
		
		ItemRef newObjRef = new ItemRef();
		newObjRef.values[0] = typeId;
		newObjRef.values[1] = dataId;
		newObjRef.values[3] = pack(typeId, dataId, 0);
		
		return newObjRef;
	}
	
	// Type in the top bits, data id from bit 16, the rest in the low bits
	public static final int pack(int typeId, int dataId, int reserved)
	{
		// Example: pack(2, 5, 0) is (2 << 28) | (5 << 16) = 536870912 + 327680 = 537198592. The
		// fields stay apart only while dataId is below 4096 and reserved is below 65536.
		return (typeId << 28) | (dataId << 16) | reserved;
	}
	
	public static final boolean sameName(ItemRef objRefA, ItemRef objRefB)
	{
		return objRefA.getName().equals(objRefB.getName());
	}
	
	public static final ItemRef[] createListFor(int id)
	{
		// The result holds equipment first, then items, then skills, so an index falls into one of
		// three consecutive ranges.
		int length = BattleData.equipLists[id].length + BattleData.itemLists[id].length + BattleData.skillLists[id].length;
		ItemRef[] outRefs = new ItemRef[length];
		
		int offset = 0;
		for (int i = 0; i < BattleData.equipLists[id].length; ++i)
			outRefs[offset++] = create(0, BattleData.equipLists[id][i]);
		for (int i = 0; i < BattleData.itemLists[id].length; ++i)
			outRefs[offset++] = create(1, BattleData.itemLists[id][i]);
		for (int i = 0; i < BattleData.skillLists[id].length; ++i)
			outRefs[offset++] = create(2, BattleData.skillLists[id][i]);
		
		return outRefs;
	}

}
