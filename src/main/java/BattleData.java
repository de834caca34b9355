/**
 * Static game data: heroes, enemies, skills, items, equipment and shops.
 *
 * Ids: classes 0 萧云 (leader), 1 柳如烟 (heroine);
 * enemies 0 山贼, 1 蛇影刺客; skills 0,1 蛇影剑 (line 0), 2 回春诀 (line 1), 3 缠丝手 (line 2),
 * 4 点穴手 (line 3), 5 止血术 (line 4), 6 回魂术 (line 5);
 * items 0 金创药, 1 回气丹, 2 霹雳弹, 3 师门信物; equipment 0..4, one per slot.
 * Buff ids are BuffTable rows (0 poison, 1 slow, 2 stop).
 * Stat rows (skillEffects, itemEffects, equipBonuses) follow Actor.stats 0..11:
 * 0 speed, 1 HP, 2 max HP, 3 MP, 4 max MP, 5 atk, 6 def, 7 skill atk,
 * 8 skill def, 9 crit %, 10 dodge %, 11 exp.
 */
public final class BattleData
{
	// ---------------------------------------------------------------- heroes

	// per class: [0] name
	public static final String[][] classNames = {
		{"萧云"},
		{"柳如烟"},
	};

	// per class: [0] equipment group (compatibleEquips row), [1] start level,
	// [2] max level, [3..14] six (first skill id of a line, start level) pairs, -1 = empty
	public static final short[][] classInfo = {
		{0, 1, 60,  0, 1,  -1, 0,  -1, 0,  -1, 0,  -1, 0,  -1, 0},
		{1, 1, 60,  2, 1,   0, 1,   3, 1,   4, 1,   5, 1,   6, 1},
	};

	// per class, per stat 0..11: {a, b, c, d}, stat(L) = (a L^3 + b L^2 + c L + d) / 100
	public static final short[][][] growthTable = {
		{	// 萧云: L1 speed 11, HP 110, MP 30, atk 15, def 8, exp 30
			{0, 0, 20, 1080},     // 0 speed
			{0, 0, 0, 0},         // 1 (HP, refilled)
			{0, 20, 1200, 9780},  // 2 max HP
			{0, 0, 0, 0},         // 3 (MP, refilled)
			{0, 10, 400, 2590},   // 4 max MP
			{0, 5, 300, 1195},    // 5 attack
			{0, 3, 150, 647},     // 6 defense
			{0, 4, 250, 746},     // 7 skill attack
			{0, 3, 150, 447},     // 8 skill defense
			{0, 0, 10, 490},      // 9 crit %
			{0, 0, 10, 290},      // 10 dodge %
			{2, 30, 500, 2468},   // 11 exp to next level
		},
		{	// 柳如烟: L1 speed 12, HP 100, MP 40, atk 12, def 7, exp 30
			{0, 0, 20, 1180},
			{0, 0, 0, 0},
			{0, 15, 1000, 8985},
			{0, 0, 0, 0},
			{0, 15, 600, 3385},
			{0, 4, 250, 946},
			{0, 2, 120, 578},
			{0, 5, 320, 1075},
			{0, 4, 200, 596},
			{0, 0, 10, 390},
			{0, 0, 15, 585},
			{2, 30, 500, 2468},
		},
	};

	// per class: start equipment id for slots 0..4, -1 = none
	public static final short[][] startEquip = {
		{0, 1, -1, -1, -1},
		{-1, 1, 2, -1, -1},
	};

	// per class: (item id, count) pairs
	public static final short[][] startItems = {
		{0, 3, 1, 1, 3, 1},
		{1, 2, 2, 2},
	};

	// per class: [0] goes into stats[17] (empty = -1)
	public static final short[][] equipTable = {
		{},
		{},
	};

	// --------------------------------------------------------------- enemies

	// per enemy: stats 0..11 (speed, HP, max HP, MP, max MP, atk, def,
	// skill atk, skill def, crit %, dodge %, exp given)
	public static final short[][] enemyStats = {
		{8, 60, 60, 0, 0, 18, 4, 0, 2, 2, 2, 12},          // 0 山贼
		{10, 120, 120, 30, 30, 22, 8, 18, 6, 5, 5, 220},   // 1 蛇影刺客
	};

	// per enemy: [0] level, [1] unused, [2] money, [3..6] unused, [7] drop %,
	// [8] equipment id dropped, [9] item id dropped (-1 = none),
	// [10,12,14] skill id (-1 = none) with [11,13,15] use chance %
	public static final short[][] enemyInfo = {
		{1, 0, 20, 0, 0, 0, 0, 100, -1, 0,  -1, 0, -1, 0, -1, 0},
		{3, 0, 50, 0, 0, 0, 0, 50, 3, 1,  0, 40, -1, 0, -1, 0},
	};

	// per enemy: [0] goes into stats[17] (empty = -1)
	public static final short[][] enemyItemLists = {
		{},
		{},
	};

	// ---------------------------------------------------------------- skills

	// per skill line: skill id at level 1, 2, ...
	public static final short[][] skillLineIds = {
		{0, 1},   // line 0 蛇影剑
		{2},      // line 1 回春诀
		{3},      // line 2 缠丝手
		{4},      // line 3 点穴手
		{5},      // line 4 止血术
		{6},      // line 5 回魂术
	};

	// per skill id: [0] icon, [1] [2] unused, [3] target type, [4] effect on user,
	// [5] effect on target (-1 = none), [6] price, [7] bonus duration, [8] unused, [9] MP cost
	public static final short[][] skillStats = {
		{0, 0, 0, 2, 0, 1, 0, 0, 0, 5},    // 0 蛇影剑 Lv1
		{0, 0, 0, 2, 0, 1, 0, 0, 0, 8},    // 1 蛇影剑 Lv2
		{1, 0, 0, 0, -1, 2, 0, 0, 0, 6},   // 2 回春诀
		{0, 0, 0, 2, 0, 1, 0, 0, 0, 6},    // 3 缠丝手
		{0, 0, 0, 2, 0, 1, 0, 0, 0, 10},   // 4 点穴手
		{1, 0, 0, 0, -1, 2, 0, 0, 0, 2},   // 5 止血术
		{1, 0, 0, 5, -1, 2, 0, 0, 0, 12},  // 6 回魂术: a fallen ally
	};

	// per skill id: stats 0..11; [1] HP / physical power, [3] MP / skill power
	public static final short[][] skillEffects = {
		{0, 0, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
	};

	// per skill id: (buff id, mode) pairs, mode 1 = inflict (30%), 0 = cure
	public static final short[][] skillBuffs = {
		{0, 1},
		{0, 1},
		{0, 0},
		{1, 1},
		{2, 1},
		{},
		{},
	};

	// per skill id: name, description, extra line
	public static final String[][] skillTexts = {
		{"蛇影剑", "剑走蛇形，以内力伤敌一人，有机会使其中毒。", "单体 毒"},
		{"蛇影剑", "剑势更疾，以内力重伤敌一人，有机会使其中毒。", "单体 毒"},
		{"回春诀", "运功疗伤，恢复一人50点体力并解毒。", "疗伤 解毒"},
		{"缠丝手", "以柔劲缠住敌人一人，有机会使其迟缓。", "单体 迟缓"},
		{"点穴手", "点中敌人穴道，有机会使其定身不动。", "单体 定身"},
		{"止血术", "简单止血，恢复一人20点体力。", "体+20"},
		{"回魂术", "救回一名倒下的同伴，恢复其50点体力。", "复活"},
	};

	// ----------------------------------------------------------------- items

	// per item: [0] icon, [1] price (sells for half), [2] target type,
	// [3] category (0 anywhere, 1 key item, 2 battle only), [4] effect on user,
	// [5] effect on target (-1 = none), [6] bonus duration
	public static final short[][] itemStats = {
		{5, 30, 0, 0, -1, 2, 0},    // 0 金创药
		{6, 40, 0, 0, -1, 3, 0},    // 1 回气丹
		{7, 50, 2, 2, -1, 1, 0},    // 2 霹雳弹
		{4, 0, 0, 1, -1, -1, 0},    // 3 师门信物
	};

	// per item: stats 0..11; [1] HP, [3] MP
	public static final short[][] itemEffects = {
		{0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
	};

	// per item: (buff id, mode) pairs, mode 1 = inflict, 0 = cure
	public static final short[][] itemBuffs = {
		{},
		{},
		{},
		{},
	};

	// per item: name, description, extra line
	public static final String[][] itemTexts = {
		{"金创药", "外伤良药，恢复一人100点体力。", "体+100"},
		{"回气丹", "调息丹药，恢复一人50点内力。", "内+50"},
		{"霹雳弹", "火药暗器，只能在战斗中使用，伤敌60点。", "伤敌60"},
		{"师门信物", "师父所赐的玉牌，不可使用或出售。", "任务"},
	};

	// buff names, indexed by buff id
	public static final String[] buffNames = {
		"中毒",
		"迟缓",
		"定身",
	};

	// ------------------------------------------------------------- equipment

	// slot names 0..4
	public static final String[] equipSlotTypes = {
		"武器", "身体", "足部", "头部", "饰品",
	};

	// per equipment: [0] icon, [1] price, [2] level required, [3] slot 0..4
	public static final short[][] equipStats = {
		{0, 80, 1, 0},     // 0 青钢剑
		{1, 60, 1, 1},     // 1 粗布衣
		{2, 50, 1, 2},     // 2 草鞋
		{3, 70, 1, 3},     // 3 头巾
		{4, 200, 5, 4},    // 4 翡翠玉佩
	};

	// per equipment: added to stats 0..11 while worn (never [1] or [3])
	public static final short[][] equipBonuses = {
		{0, 0, 0, 0, 0, 8, 0, 0, 0, 2, 0, 0},
		{0, 0, 10, 0, 0, 0, 4, 0, 0, 0, 0, 0},
		{1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0},
		{0, 0, 0, 0, 0, 0, 2, 0, 3, 0, 0, 0},
		{0, 0, 0, 0, 20, 0, 0, 6, 0, 0, 0, 0},
	};

	// per equipment: name, description
	public static final String[][] equipTexts = {
		{"青钢剑", "精钢长剑，攻+8，暴+2。女子不便使用。"},
		{"粗布衣", "寻常布衣，防+4，体上限+10。"},
		{"草鞋", "轻便草鞋，速+1，闪+2。"},
		{"头巾", "练武头巾，防+2，内防+3。"},
		{"翡翠玉佩", "温润玉佩，内上限+20，内攻+6。5级可戴。"},
	};

	// per equipment group: equipment ids the group may wear
	public static final short[][] compatibleEquips = {
		{0, 1, 2, 3, 4},
		{1, 2, 3, 4},
	};

	// ----------------------------------------------------------------- shops

	// shop rows 0..9: row 1 NPC item shop, row 8 equipment shop, row 9 珍宝阁
	public static final short[][] equipLists = {
		{}, {}, {}, {}, {}, {}, {}, {},
		{1, 2, 3, 4},
		{4},
	};

	/**
	 * Items sold, by shop row, the same rows as equipLists; a script's S command puts the row
	 * number into GameCore.shopType.
	 */
	public static final short[][] itemLists = {
		{},
		{0, 1, 2},
		{}, {}, {}, {}, {}, {}, {},
		{0, 1},
	};

	/**
	 * Skills sold, by shop row; every row is empty, so no shop lists a skill.
	 */
	public static final short[][] skillLists = {
		{}, {}, {}, {}, {}, {}, {}, {}, {}, {},
	};

	// --------------------------------------------------------------- lookups

	// maximum level of a skill line
	public static final int maxSkillLevel(int line)
	{
		// An out-of-range line answers 0 rather than throwing.
		if (line < 0 || line >= skillLineIds.length)
			return 0;
		return skillLineIds[line].length;
	}

	// true if id is the level-1 skill id of some line
	public static final boolean isSkillLineStart(int id)
	{
		return skillLineOf(id) != -1;
	}

	// line whose level-1 skill id is id, -1 if none
	public static final int skillLineOf(int id)
	{
		// Empty lines are passed over; the first line whose level-1 id matches wins.
		for (int i = 0; i < skillLineIds.length; ++i)
			if (skillLineIds[i].length > 0 && skillLineIds[i][0] == id)
				return i;
		return -1;
	}
}
