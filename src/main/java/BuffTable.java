/**
 * Status effects (buffs). Buff names are BattleData.buffNames[id].
 */
public final class BuffTable
{
	// number of statuses; every actor keeps a short[count][7] table
	public static final int count = 3;

	// per status: {icon (icon set 3), value, kind, duration in ticks}
	// kind 0 = lose value HP every 20 ticks, 1 = slow by value %, 2 = stop
	public static final short[][] defs = {
		{0, 5, 0, 200},   // 0 中毒 poison
		{1, 50, 1, 200},  // 1 迟缓 slow
		{2, 0, 2, 100},   // 2 定身 stop
	};
}
