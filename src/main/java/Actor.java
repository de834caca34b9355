/*
 * Abstract base for game units, built on two short arrays: attrs (class id, state, position,
 * direction, animation) and stats (HP, MP, money, step size and other numbers). Around them it
 * keeps timed buffs in a table indexed like BuffTable, reversible stat and attribute modifiers in
 * a Vector, and a 32-bit flag set split across both arrays. updateState dispatches the current
 * state to hooks that subclasses override, while advanceAnimFrame, updateMove and
 * moveWithCollision change the position, reading and writing shared GameCore statics.
 * setAttributes must run first, since nearly every other method reads attrs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
    /**
     * Seven class id values, filled in by the static initializer below.
     */
    public static final byte[] CLASS_IDS;

    static {
        short[] defaultBox = { -10, -10, 4, 4 };
        CLASS_IDS = new byte[]{ 2, 3, 4, 7, 8, 9, 15 };
    }

    /**
     * -1 means no target mark; drawTargetMark resets it to -1 once GameCore.drawIcon returns true.
     */
    public    int                       targetId               = -1;
    /**
     * Collision box: entries 0 and 2 move with x and 1 and 3 with y in shiftBounds, and
     * resolveOverlap tests it against other actors' boxes.
     */
    public    short[]                   boundBox               = new short[4];
    public    boolean                   showHint;
    public    byte[][]                  spriteDataA;

    public    byte[][]                  spriteDataB;
    /**
     * Shared buffer returned by getRect; each call overwrites the same array.
     */
    public    short[]                   rectBuf                = new short[4];
    /**
     * Indices used here: 0 class id (indexes GameCore.classFlags and classTypes), 2 low flag bits,
     * 3 state, 4 depth (100 skips collision checks), 5 script id, 6 animation id, 7 action, 8 and
     * 9 x and y, 10 to 13 rect, 15 direction.
     */
    public    short[] attrs;
    /**
     * Indices used here: 0 the stat buffs act on, 1 and 2 HP and max HP, 3 and 4 MP and max MP, 12
     * high flag bits, 13 step distance, 14 and 15 money halves, 20 the third bar out of 500.
     */
    public    short[]                   stats;

    public    short                    centerX;
    public    short                    centerY;
    /**
     * Candidate position written by moveWithCollision; updateMove reads it after each step to
     * catch an overshoot.
     */
    public    short                    posX;
    public    short                    posY;

    public    short                    rangeLimit;
    /**
     * Current keyframe in the active track, where each keyframe takes 9 bytes.
     */
    public    int               frameIndex = 0;
    /**
     * Five fixed slots, where null marks a free slot; addEffect fills the first free one.
     */
    public	SpriteEffect[]                effectSlots= new SpriteEffect[5];

    /**
     * [0] is the frame and [1] the tick within that frame; both zero means isStopped.
     */
    public    short[] animPos             = new short[2];
    public    byte[] extraData;
    public    byte                      encounterFlag;

    public    boolean                   selected;
    public    byte                      actionPose;
    public    byte                      hurtPose;
    public    short                   unitMarker = 0;
    public    boolean                   inScript;
    public    short                   targetX;
    public    short                   targetY;
    public    short                   targetDirection;
    /**
     * Count of failed steps in the current move; updateMove gives up at 4.
     */
    public    int                       stuckCount;
    /**
     * Shared by all actors: number of actors holding flag 64 from a priority startMoveTo that has
     * not finished yet.
     */
    public    static byte                      movingCount;
    public    short                   stateTimer;
    /**
     * Each entry is String[]{text, vertical offset as a decimal string}.
     */
    public    Vector              floatTexts             = new Vector();
    /**
     * Strings parsed as indices into GameCore.taskStates.
     */
    public    Vector              taskMarks             = new Vector();

	/**
	 * Lazily created, one row per BuffTable entry: [0] active, [1] amount saved for restore, [2]
	 * effect index, [3] ticks left, [4] type, [5] value, [6] icon id.
	 */
	private short[][] activeEffects;
	/**
	 * Entries are short[4]{target (0 stats, 1 attrs), index, amount actually applied, ticks left}.
	 */
	private Vector modifiers;
	/**
	 * setState records the new and old state here, and resetPrevState sets both back to -1.
	 */
	public int pendingState;
	public int previousState;
	/**
	 * Index into GameCore.tracks[GameCore.trackSet]; a keyframe with flag 8 sets it to -1.
	 */
	public int trackIndex;


    public abstract byte[][] getFrameData() ;
    public abstract void initStats() ;
    /**
     * Called by setState on every state change and by setDirection when the direction changes.
     */
    public abstract void applyLevel(int level, boolean initial) ;
    public abstract void onDirectionChanged() ;

	/**
	 * Refuses (false) when any active buff already has the same type, or when this buff's row is
	 * active. Type 1 removes a percentage of stats[0] and saves it: stats[0]=200 and value 30
	 * leave 140 and save 60, which removeEffect adds back. Type 2 saves all of stats[0] and sets
	 * it to zero. Type 0 changes nothing here and deals damage in updateEffects.
	 */
	public final boolean applyEffect(int effectIdx){
		short[] slot;
		if(activeEffects == null){
			// Rows match BuffTable entries one to one, so effectIdx indexes both tables.
			activeEffects = new short[BuffTable.count][7];
		}
		int type = BuffTable.defs[effectIdx][2];
		for (int i = 0; i < activeEffects.length; i++) {
			if (activeEffects[i][0] == 1 && type == activeEffects[i][4])
				return false;
		}
		if((slot = activeEffects[effectIdx])[0] == 0){
			short[] effect = BuffTable.defs[effectIdx];
			slot[2] = (short)effectIdx;
			slot[3] = effect[3];
			slot[4] = effect[2];
			slot[5] = effect[1];
			slot[6] = effect[0];
			slot[0] = 1;
			switch(slot[4]){
			case 1:
				// The percentage is clamped to 0..100 so the remaining amount is never negative or
				// larger than before.
				if(slot[5] < 0){
					slot[5] = 0;
				}else if(slot[5] > 100){
					slot[5] = 100;
				}
				int remaining = ((100-slot[5])*this.stats[0])/100;
				slot[1] = (short)(this.stats[0]-remaining);
				this.stats[0] = (short)remaining;
				break;
			case 2:
				slot[1] = this.stats[0];
				this.stats[0] = 0;
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false only if no buff was ever applied; otherwise true, even when no row was active.
	 */
	public final boolean clearActiveEffects(){
		if(activeEffects == null){
			return false;
		}
		for (int i = 0; i < activeEffects.length; i++) {
			if ((activeEffects[i])[0] == 1)
				removeEffect(i);
		}
		return true;
	}

	/**
	 * Type 1 adds the saved amount back, so other changes made to stats[0] while the buff ran are
	 * kept. Type 2 overwrites stats[0] with the saved value.
	 */
	public final boolean removeEffect(int effectIdx){
		if(activeEffects == null)
			return false;
		short[] slot;
		if((slot = activeEffects[effectIdx])[0] == 1){
			slot[0] = 0;
			switch(slot[4]){
			case 1:
				this.stats[0] += slot[1];
				break;
			case 2:
				this.stats[0] = slot[1];
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Counts every active buff down by one. A type-0 buff deals value damage whenever its count is
	 * a multiple of 20: a count of 60 hits at 60, 40 and 20, and the row is removed when the count
	 * reaches 0.
	 */
	public final void updateEffects(){
		if(activeEffects == null){
			return;
		}
		// 循环遍历所有效果，检查它们是否已经结束，如果结束，则把相应的状态更改掉
		for(int i = 0; i < activeEffects.length; i++) {
			short[] activeEffect;
			if ((activeEffect = activeEffects[i])[0] == 1) {
				switch (activeEffect[4]) {
					case 0:
						if (activeEffect[3] % 20 == 0) {
							changeHp(-activeEffect[5]);
							addFloatText(-activeEffect[5], null);
							// Entering state 12 through setState clears all buffs, so the rows
							// after this one are no longer active.
							if (isDefeated()) {
								setState((short)12);
							}
						}
						break;
				}
				activeEffect[3]--;
				if (activeEffect[3] <= 0) {
					removeEffect(i);
				}
			}
		}
	}

	/**
	 * Every active buff draws its icon at the same x, y.
	 */
	public final void paintBuffs(Graphics g, int x, int y) {
		if (activeEffects == null) {
			return;
		}
		for(int i = 0; i < activeEffects.length; i++){
			short[] activeEffect;
			if((activeEffect = activeEffects[i])[0] == 1){
				GameCore.drawIcon(g, (byte)3, activeEffect[6], x, y);
			}
		}
	}

	/**
	 * Applies bonuses[0..11] as stat modifiers with one duration, so the array needs at least 12
	 * entries. Zero entries and indices 1 and 3 are refused inside applyModifier, yet the method
	 * still returns true for any positive duration.
	 */
	public final boolean applyBonuses(int duration, short[] bonuses) {
		if (duration <= 0) {
			return false;
		} else {
			for (short i = 0; i <= 11; i++) {
				applyModifier((short)0, i, bonuses[i], (short)duration, false);
			}
			return true;
		}
	}

	/**
	 * Records a stat (type 0) or attribute (type 1) change so it can be reverted exactly later.
	 * The pair (type, index) is stored at most once: a repeat either refreshes it, merges with an
	 * opposite-signed amount, or is refused when it has the same sign.
	 */
	public final boolean applyModifier(short modifierType, short index, short value, short duration, boolean refresh) {
		if (duration <= 0 || value == 0) {
			return false;
		} else if (modifierType == 0 && (index == 1 || index == 3)) {
			return false;
		} else if (modifierType == 0 && index == 0 && activeEffects != null) {
			for (int i = 0; i < activeEffects.length; i++) {
				if ((activeEffects[i])[0] == 1 && (activeEffects[i])[4] == 2) {
					return false;
				}
			}
		}
		if (modifiers == null) {
			modifiers = new Vector();
		}
		for (int i = 0; i < modifiers.size(); i++) {
			short[] modifier;
			if (modifierType == (modifier = (short[])modifiers.elementAt(i))[0] && index == modifier[1]) {
				// Refresh only rewrites the recorded value and duration; the stat itself is left
				// alone.
				if (refresh) {
					modifier[2] = value;
					modifier[3] = duration;
					return true;
				}
				// Opposite signs merge. The old amount is undone, then the sum is applied and
				// clamped at zero: an old +5 on stat 15 (base 10) with a new -8 gives 10, then 7,
				// recorded as -3.
				if (modifier[2] * value < 0) {
					switch (modifier[0]) {
						case 0:
							this.stats[index] -= modifier[2];
							value += modifier[2];
							if (this.stats[index] + value < 0) {
								value = (short)(-this.stats[index]);
								this.stats[index] = 0;
							} else {
								this.stats[index] += value;
							}
							if (index == 2 || index == 4) {
								clampStats();
							}
							break;

						case 1:
							// The attribute already holds the old amount, so adding the new one
							// and recording the sum keeps revert exact.
							this.attrs[modifier[1]] += value;
							value += modifier[2];
							break;
					}
					modifier[2] = value;
					modifier[3] = duration;
					return true;
				}
				return false;
			}
		}
		switch (modifierType) {
			case 0:
				// A stat is never pushed below zero, and the recorded value shrinks to what was
				// actually applied: stat 4 with -10 records -4, so revert restores exactly 4.
				if (this.stats[index] + value < 0) {
					value = (short)(-this.stats[index]);
					this.stats[index] = 0;
				} else {
					this.stats[index] += value;
				}
				// Max HP or max MP changed, so the current values are clamped to the new maximum.
				if (index == 2 || index == 4) {
					clampStats();
				}
				break;

			case 1:
				this.attrs[index] += value;
				break;
		}
		short[] modifier = new short[4];
		modifier[0] = modifierType;
		modifier[1] = index;
		modifier[2] = value;
		modifier[3] = duration;
		modifiers.addElement(modifier);
		return true;
	}

	/**
	 * Walks backwards because revertModifier removes entries from the same Vector.
	 */
	public final boolean revertModifiers() {
		if (modifiers != null) {
			for (int i = modifiers.size() - 1; i >= 0; i--) {
				short[] modifier = (short[])modifiers.elementAt(i);
				revertModifier(modifier[0], modifier[1]);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Undoes the recorded amount, clamping stats at zero, and drops the entry. It searches from
	 * the end, and applyModifier never stores a pair twice.
	 */
	public final boolean revertModifier(short modifierType, short index) {
		if (modifiers == null) {
			return false;
		}
		for (int i = modifiers.size() - 1; i >= 0; i--) {
			short[] modifier;
			if (modifierType == (modifier = (short[])modifiers.elementAt(i))[0] && modifier[1] == index) {
				switch (modifier[0]) {
					case 0:
						this.stats[modifier[1]] -= modifier[2];
						if (this.stats[modifier[1]] < 0) {
							this.stats[modifier[1]] = 0;
						}
						if (modifier[1] == 2 || modifier[1] == 4) {
							clampStats();
						}
						break;

					case 1:
						this.attrs[modifier[1]] -= modifier[2];
						break;
				}
				modifiers.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts every modifier down once per call and reverts those that reach zero. The loop runs
	 * backwards so removals do not skip entries.
	 */
	public final void tickModifiers() {
		if (modifiers != null)
			for (int i = modifiers.size() - 1; i >= 0; i--) {
				short[] modifier;
				(modifier = (short[])modifiers.elementAt(i))[3]--;
				if (modifier[3] <= 0) {
					revertModifier(modifier[0], modifier[1]);
				}
			}
	}

	public final void addMoney(int count) {
		setMoney(getMoney() + count);
	}

	// Money is split across stats[15] (high half) and stats[14] (low half).
	public final int getMoney() {
		// The high half may be sign-extended, but the low half is masked so its sign bit does not
		// spread. For example, 70000 is stored as high 1 and low 4464.
		return this.stats[15] << 16 | this.stats[14] & 0xffff;
	}

	/**
	 * Negative totals become zero, so addMoney can never leave money negative.
	 */
	public final void setMoney(int value) {
		if (value < 0) {
			value = 0;
		}
		this.stats[15] = (short)(value >> 16 & 65535);
		this.stats[14] = (short)(value & 65535);
	}

	/**
	 * Low 16 bits go to attrs[2] and high 16 bits to stats[12]. Without a stats[12], high bits are
	 * dropped here and read back as zero by hasFlag.
	 */
	public final void addFlags(int flags) {
		this.attrs[2] |= flags & 65535;
		if (this.stats != null && 12 < this.stats.length) {
			this.stats[12] |= (flags & -65536) >> 16 & 65535;
		}
	}

	public final void removeFlags(int flags) {
		this.attrs[2] &= (flags & 65535 ^ -1);
		if (this.stats != null && 12 < this.stats.length) {
			this.stats[12] &= ((flags & -65536) >> 16 & 65535 ^ -1);
		}
	}

	/**
	 * Rebuilds the full 32-bit set from both halves before testing, so flag may name bits from
	 * either half.
	 */
	public final boolean hasFlag(int flag)
	{
		int flags = 0;
		flags |= this.attrs[2] & 65535;
		if (this.stats != null && 12 < this.stats.length) {
			flags |= this.stats[12] << 16 & -65536;
		}
		return (flags & flag) != 0;
	}

	/**
	 * Tests flags that belong to the actor's class (attrs[0]) rather than to this actor.
	 */
	public final boolean hasTypeFlag(int flag) {
		return hasBits(GameCore.classFlags[this.attrs[0]], flag);
	}

	public static final boolean hasBits(int source, int ref) {
		return (source & ref) != 0;
	}

	/**
	 * Returns null when attrs[6] is negative, when the animation slot is empty (printing a debug
	 * line), or when a lookup throws.
	 */
	public final Animation getAnimation() {
		Animation anim = null;
		try {
			short animId;
			if ((animId = this.attrs[6]) < 0) {
				return null;
			}
			if ((anim = GameCore.animations[animId]) != null) {
				return anim;
			}
			System.out.println(">>Debug: getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.attrs[1] + "\n\tclassID=" + this.attrs[0]);
			return null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return anim;
	}

	public final short[] getRect() {
		this.rectBuf[0] = this.attrs[10];
		this.rectBuf[1] = this.attrs[11];
		this.rectBuf[2] = this.attrs[12];
		this.rectBuf[3] = this.attrs[13];
		return this.rectBuf;
	}

	/**
	 * attrs is installed before GameCore.initActor and initStats, which may read it. The center is
	 * copied from attrs[8] and attrs[9] as they are after initActor.
	 */
	public final void setAttributes(short[] attributes) {
		this.attrs = attributes;
		GameCore.initActor(this);
		this.centerX = this.attrs[8];
		this.centerY = this.attrs[9];
		initStats();
	}

	public final void clearMarks() {
		this.selected = false;
		this.taskMarks.removeAllElements();
	}

	public final void shiftBounds(int dx, int dy) {
		this.boundBox[0] += dx;
		this.boundBox[1] += dy;
		this.boundBox[2] += dx;
		this.boundBox[3] += dy;
	}

	/**
	 * Runs only when the actor has a script (attrs[5] >= 0) and is not already inside one. The
	 * result is true only if GameCore.runScript leaves inScript set, and the state record is reset
	 * either way.
	 */
	public final boolean runScript(boolean inBattle) {
		if (this.attrs[5] > -1 && !this.inScript) {
			GameCore.runScript(this, inBattle);
			resetPrevState();
			if (this.inScript) {
				return true;
			}
		}
		return false;
	}

	public final void resetPrevState() {
		this.pendingState = -1;
		this.previousState = -1;
	}

	/**
	 * States with no case here (3, 6, 7, 8, 11 and others) call no hook, and the result is always
	 * 0.
	 */
	public byte updateState() {
		switch (this.attrs[3]) {
			case 0:
				onStateIdle();
				break;

			case 1:
				onStateWalk();
				break;

			case 2:
				onStateAttack();
				break;

			case 4:
				onStateMoveTo();
				break;

			case 5:
				onStateEnter();
				break;

			case 9:
				onStateSpecial();
				break;

			case 10:
				onStateHurt();
				break;

			case 12:
				onStateDown();
				break;
		}
		return 0;
	}

	public void onStateIdle() {}

	public void onStateAttack() {}

	public void onStateWalk() {}

	public void onStateMoveTo() {}

	public void onStateEnter() {}

	public void onStateSpecial() {}

	public void onStateHurt() {}

	public void onStateDown() {}

	// Each keyframe is 9 bytes: time (2), frame, direction, x (2), y (2), flags.
	public final void advanceAnimFrame() {
		byte[] track;
		int frameCount = (track = GameCore.tracks[GameCore.trackSet][this.trackIndex]).length / 9;
		int frameBase;
		while (true) {
			frameBase = this.frameIndex * 9;
			byte flags = track[frameBase + 8];
			if (GameCore.trackTime == GameCore.toShort(track[frameBase + 0], track[frameBase + 0 + 1])) {
				if (GameCore.tick % 3 == 0) {
					// Flag bits 2 or 4 hide the actor by clearing flags 16 and 8; otherwise flag
					// 16 is set.
					if ((flags & 0x2) == 2 || (flags & 0x4) == 4) {
						removeFlags(16);
						removeFlags(8);
					} else {
						addFlags(16);
					}
					if ((flags & 0x1) == 1) {
						setDirection((short)1);
					} else {
						setDirection((short)3);
					}
					if ((flags & 0x8) == 8) {
						this.trackIndex = -1;
						return;
					}
					int animFrame = track[frameBase + 2] & 255;
					this.attrs[8] = GameCore.toShort(track[frameBase + 4], track[frameBase + 4 + 1]);
					this.attrs[9] = GameCore.toShort(track[frameBase + 6], track[frameBase + 6 + 1]);
					byte direction;
					// A negative direction byte means the keyframe gives no focus direction, so
					// focusDirection becomes -1 for class type 101.
					boolean directional = (direction = track[frameBase + 3]) >= 0;
					if (GameCore.classTypes[this.attrs[0]] == 101) {
						if (directional) {
							GameCore.focusDirection = direction;
						} else {
							GameCore.focusDirection = -1;
						}
					}
					setAction((short)animFrame);
				}
				break;
			}
			// Past the last keyframe: keep frameIndex and the current position.
			if (GameCore.trackTime > GameCore.toShort(track[track.length - 9 + 0], track[track.length - 9 + 0 + 1])) {
				break;
			}
			if (GameCore.trackTime > GameCore.toShort(track[frameBase + 0], track[frameBase + 0 + 1]) && GameCore.trackTime < GameCore.toShort(track[frameBase + 9 + 0], track[frameBase + 9 + 0 + 1])) {
				break;
			}
			if (GameCore.trackTime < GameCore.toShort(track[frameBase + 0], track[frameBase + 0 + 1])) {
				this.frameIndex--;
				// Before the first keyframe: hide (clear flag 16) and restart from keyframe 0.
				if (this.frameIndex < 0) {
					removeFlags(16);
					this.frameIndex = 0;
					return;
				}
				continue;
			}
			if (GameCore.trackTime >= GameCore.toShort(track[frameBase + 9 + 0], track[frameBase + 9 + 0 + 1])) {
				this.frameIndex++;
			}
		}
		// Moves linearly toward the next keyframe, taking one track time unit as 3 ticks. Keys at
		// times 10 and 20 with x going from 0 to 60 give a span of 30, so tick 36 gives elapsed 6
		// and x = 12.
		if (this.frameIndex < frameCount - 1) {
			short startX = GameCore.toShort(track[frameBase + 4], track[frameBase + 4 + 1]);
			short startY = GameCore.toShort(track[frameBase + 6], track[frameBase + 6 + 1]);
			short endX = GameCore.toShort(track[frameBase + 4 + 9], track[frameBase + 4 + 9 + 1]);
			short endY = GameCore.toShort(track[frameBase + 6 + 9], track[frameBase + 6 + 9 + 1]);
			int span = (GameCore.toShort(track[frameBase + 9 + 0], track[frameBase + 9 + 0 + 1]) - GameCore.toShort(track[frameBase + 0], track[frameBase + 0 + 1])) * 3;
			int elapsed = GameCore.tick - GameCore.toShort(track[frameBase + 0], track[frameBase + 0 + 1]) * 3;
			this.attrs[8] = (short)(startX + (endX - startX) * elapsed / span);
			this.attrs[9] = (short)(startY + (endY - startY) * elapsed / span);
		}
	}

	/**
	 * The frame is mirrored when the direction is 1. Texts, bars, buff icons and effect sprites
	 * are skipped while flag 512 or 256 is set, and setState(12) sets flag 512.
	 */
	public void paint(Graphics g, int x, int y) {
		Animation anim;
		if ((anim = getAnimation()) == null) {
			return;
		}
		anim.drawFrame(g, this.attrs[7], this.animPos[0], x, y, this.attrs[15] == 1);
		if (!hasFlag(512) && !hasFlag(256)) {
			drawFloatTexts(g, x, y);
			if ((hasFlag(1024) || this instanceof EnemyUnit) && this.attrs[3] != 9) {
				drawBars(g, x, y);
			}
			paintBuffs(g, x, y);
			paintEffectSprites(g, x, y, this.attrs[4]);
		}
		drawTargetMark(g, x, y - 50);
		drawStatusIcons(g, x, y - 55);
		if (this.showHint) {
			BattleManager.drawCursor(g, x, y, false);
		}
	}

	/**
	 * Each bar is 20 pixels wide, and its fill is value*20/max + 1, so an empty bar still shows
	 * one pixel: HP 50 of 200 fills 6. The MP bar is drawn only for Player, and the third bar uses
	 * stats[20] against a fixed 500.
	 */
	public final void drawBars(Graphics g, int x, int y) {
		int barX = x - 10;
		int barY = y - 50;
		int hpWidth = this.stats[1] * 20 / this.stats[2] + 1;
		g.setColor(7697781);
		g.drawRect(barX, barY, 20, 2);
		g.setColor(16711680);
		g.fillRect(barX, barY, hpWidth, 2);
		g.setColor(0);
		g.drawRect(barX, barY, 20, 2);
		if (this instanceof Player) {
			barY += 2;
			int mpWidth = this.stats[3] * 20 / this.stats[4] + 1;
			g.setColor(7697781);
			g.drawRect(barX, barY, 20, 2);
			g.setColor(255);
			g.fillRect(barX, barY, mpWidth, 2);
			g.setColor(0);
			g.drawRect(barX, barY, 20, 2);
		}
		barY += 2;
		int expWidth = this.stats[20] * 20 / 500 + 1;
		g.setColor(7697781);
		g.drawRect(barX, barY, 20, 2);
		g.setColor(7273567);
		g.fillRect(barX, barY, expWidth, 2);
		g.setColor(0);
		g.drawRect(barX, barY, 20, 2);
	}

	public final void setTarget(int targetId) {
		if (this.targetId != targetId)
			this.targetId = targetId;
	}

	/**
	 * The mark is drawn 20 pixels lower, and a true result from drawIcon removes it.
	 */
	public final void drawTargetMark(Graphics g, int x, int y) {
		if (this.targetId != -1)
			if (GameCore.drawIcon(g, (byte)0, this.targetId, x, y + 20))
				setTarget(-1);
	}

	/**
	 * Shown only while the actor is selected and within a Manhattan distance of 104 from the
	 * player.
	 */
	public final void drawSelection(Graphics g, int x, int y) {
		if (this.selected) {
			if (Math.abs(GameCore.player.attrs[8] - this.attrs[8]) + Math.abs(GameCore.player.attrs[9] - this.attrs[9]) < 104) {
				GameCore.drawIcon(g, (byte)0, -1, x, y);
			}
		}
	}

	/**
	 * Drops marks whose task state has reached 100 and draws one icon for the highest remaining
	 * state. When nothing is drawn, the selection mark is drawn 5 pixels lower instead.
	 */
	public final void drawStatusIcons(Graphics g, int x, int y) {
		int maxIcon = -1;
		int i;
		boolean drawn = false;
		if (this.taskMarks.size() > 0) {
			for(i = this.taskMarks.size(); --i >= 0;) {
				short icon;
				if ((icon = GameCore.taskStates[Integer.parseInt((String)this.taskMarks.elementAt(i))]) == 100) {
					this.taskMarks.removeElementAt(i);
				}else if (icon > maxIcon) {
					maxIcon = icon;
				}
			}
			if (maxIcon != -1) {
				drawn = true;
				if (maxIcon == 0) {
					GameCore.drawIcon(g, (byte)0, -1, x, y);
				} else if (maxIcon >= 1 && maxIcon < 99) {
					GameCore.drawIcon(g, (byte)0, -1, x, y);
				} else if (maxIcon == 99) {
					GameCore.drawIcon(g, (byte)0, -1, x, y);
				}
			}
		}
		if (!drawn) {
			drawSelection(g, x, y + 5);
		}
	}

	/**
	 * Each call raises every text by 3 pixels and drops it once its offset reaches 30, so a text
	 * starting at 0 is drawn ten times. Texts not starting with "-" stay hidden while their offset
	 * is still zero or below.
	 */
	public final void drawFloatTexts(Graphics g, int x, int y) {
		int value = 0;
		for (int i = 0; i < this.floatTexts.size(); i++){
			String[] entry;
			value = Integer.parseInt((entry = (String[])this.floatTexts.elementAt(i))[1]);
			if (entry[0].startsWith("-")) {
				value += 3;
				MathUtil.drawText(g, entry[0], x, y - 20 - value, 33, 15776265, 0);
			} else {
				value += 3;
				if (value > 0) {
					MathUtil.drawText(g, entry[0], x, y - 20 - value, 33, 15776265, 0);
				}
			}
			// Removing and reinserting at i keeps the list order while updating the offset stored
			// in the entry.
			this.floatTexts.removeElementAt(i);
			if (value < 30) {
				entry[1] = String.valueOf(value);
				this.floatTexts.insertElementAt(entry, i);
			}
		}
	}

	/**
	 * Below 20% of max HP; with max 150, any HP under 30.
	 */
	public final boolean isLowHp() {
		if (this.stats != null)
			return this.stats[1] < this.stats[2] * 20 / 100;
		return false;
	}

	/**
	 * Flag 2048 makes the actor immune. power is scaled by 90 + MathUtil.random(20) percent, and
	 * damage is 80% of the part above defense plus 20% of power regardless of defense: power 100
	 * and defense 60 give 32 + 20 = 52. The returned amount is not reduced by HP clamping.
	 */
	public final int applyDamage(int power, int defense)
	{
		if (hasFlag(2048)) {
			return 0;
		}
		if(power <= 0){
			return 0;
		}
		int rand = 90 + MathUtil.random(20);
		power = power *rand/100;
		int defendedPart = (power - defense) * 80 / 100;
		int piercingPart = power*20/100;
		if(defendedPart < 0){
			defendedPart = 0;
		}
		if(piercingPart < 0){
			piercingPart = 0;
		}
		int totalDmg = defendedPart+piercingPart;
		changeHp(-totalDmg);
		return totalDmg;
	}

	/**
	 * Clears the actor's own cell in collision layer 2 so it does not block itself, then restores
	 * the old value at the start cell. Direction mode moves stats[13] pixels (0 left, 1 right, 2
	 * up, 3 down), while direction -1 adds deltaX and deltaY and clamps to 8 pixels inside the
	 * map. x is tested at the old y and y at the old x, so one axis can still move when the other
	 * is blocked.
	 */
	public final boolean moveWithCollision(int direction, int deltaX, int deltaY) {
		short startX = this.posX = this.attrs[8];
		short startY = this.posY = this.attrs[9];
		int oldCollision = GameCore.mapData.readCell((byte)2, startX, startY);
		GameCore.mapData.writeCell((byte)2, startX, startY, (byte)0);
		if (direction != -1) {
			int dist = this.stats[13];
			switch (direction) {
				case 0:
					if (this.posX > dist) {
						this.posX -= dist;
					}
					break;

				case 1:
					if (this.posX < GameCore.mapData.pixelWidth - dist) {
						this.posX += dist;
					}
					break;

				case 2:
					if (this.posY > dist) {
						this.posY -= dist;
					}
					break;

				case 3:
					if (this.posY < GameCore.mapData.pixelHeight - dist) {
						this.posY += dist;
					}
					break;
			}
		} else {
			this.posX += deltaX;
			this.posY += deltaY;
			if (this.posX <= 0) {
				this.posX = 8;
			} else if (this.posX >= GameCore.mapData.pixelWidth) {
				this.posX = (short)(GameCore.mapData.pixelWidth - 8);
			}
			if (this.posY <= 0) {
				this.posY = 8;
			} else if (this.posY >= GameCore.mapData.pixelHeight) {
				this.posY = (short)(GameCore.mapData.pixelHeight - 8);
			}
		}
		boolean blockedX = false;
		boolean blockedY = false;
		// Depth 100 skips map and actor collision entirely.
		if (this.attrs[4] != 100) {
			if (this.attrs[8] != this.posX && !(blockedX = GameCore.mapData.isBlocked(this.posX, this.attrs[9]))) {
				blockedX = resolveOverlap(true, this.posX - this.attrs[8]);
			}
			if (this.attrs[9] != this.posY && !(blockedY = GameCore.mapData.isBlocked(this.attrs[8], this.posY))) {
				blockedY = resolveOverlap(false, this.posY - this.attrs[9]);
			}
		}
		// The player cannot leave moveBounds unless it is GameCore.activeActor.
		if (this instanceof Player && GameCore.activeActor != this && !MathUtil.pointInRect(this.posX, this.posY, GameCore.moveBounds[0], GameCore.moveBounds[1], GameCore.moveBounds[2], GameCore.moveBounds[3])) {
			blockedX = true;
			blockedY = true;
		}
		if (!blockedX) {
			setPosition(this.posX, this.attrs[9]);
		}
		if (!blockedY) {
			setPosition(this.attrs[8], this.posY);
		}
		GameCore.mapData.writeCell((byte)2, startX, startY, (byte)oldCollision);
		// An axis that did not move counts as not blocked.
		return !blockedX && !blockedY;
	}

	/**
	 * Applies only to classes with type flag 64. It shifts boundBox by the step and looks for
	 * overlap with the player, then with staticActors scanned from the end, counting only those
	 * with flag 16 and class flag 64. On a hit the shift is undone and true is returned; otherwise
	 * the box stays moved along with the position.
	 */
	private boolean resolveOverlap(boolean isX, int offset) {
		if (!hasTypeFlag(64))
			return false;
		boolean hit = false;
		boolean intersects = false;
		shiftBounds(isX ? offset : 0, isX ? 0 : offset);
		Actor player = null;
		int i;
		if ((player = GameCore.player) != null && player != this && player.hasFlag(16) && player.hasTypeFlag(64) &&
				MathUtil.intersects(this.boundBox, player.boundBox)) {
			intersects = true;
		}
		if (!intersects) {
			for (i = GameCore.staticActors.length; --i > 0;) {
				Actor monster;
				if ((monster = GameCore.staticActors[i]) != null && monster != this &&
						monster.hasFlag(16) && monster.hasTypeFlag(64) &&
						MathUtil.intersects(this.boundBox, monster.boundBox)) {
					intersects = true;
				}

				if (intersects) {
					break;
				}
			}
		}
		if (intersects) {
			hit = true;
			shiftBounds(isX ? -offset : 0, isX ? 0 : -offset);
		}
		return hit;
	}

	/**
	 * Without text, the negated value is shown, so addFloatText(-25, null) shows "25". A text
	 * added while others are still showing starts one line height lower and appears later.
	 */
	public final void addFloatText(int value, String text) {
		if (text == null) {
			text = String.valueOf(-value);
		}
		int yOffset = 0;
		if (this.floatTexts.size() > 0) {
			Integer.parseInt(((String[])this.floatTexts.elementAt(this.floatTexts.size() - 1))[1]);
			yOffset = 0 - Fonts.lineHeight;
		}
		this.floatTexts.addElement(new String[] { text, String.valueOf(yOffset)});
	}

	public final void changeHp(int delta) {
		this.stats[1] += delta;
		clampStats();
	}

	public final void changeMp(int delta) {
		this.stats[3] += delta;
		clampStats();
	}

	/**
	 * Keeps HP within 0..max HP and MP within 0..max MP.
	 */
	public final void clampStats() {
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		} else if (this.stats[1] > this.stats[2]) {
			this.stats[1] = this.stats[2];
		}
		if (this.stats[3] < 0) {
			this.stats[3] = 0;
		} else if (this.stats[3] > this.stats[4]) {
			this.stats[3] = this.stats[4];
		}
	}

	/**
	 * Revives the actor with 1 HP and 1 MP, clears the defeat flags, buffs, modifiers and texts,
	 * and enters state 6. resetSilently does the same without changing state.
	 */
	public final void resetAndSetState() {
		addFlags(8);
		addFlags(16);
		removeFlags(512);
		removeFlags(256);
		removeFlags(128);
		this.stats[1] = 1;
		this.stats[3] = 1;
		clearActiveEffects();
		revertModifiers();
		this.floatTexts.removeAllElements();
		setState((short)6);
	}

	public final void resetSilently() {
		addFlags(8);
		addFlags(16);
		removeFlags(512);
		removeFlags(256);
		removeFlags(128);
		this.stats[1] = 1;
		this.stats[3] = 1;
		clearActiveEffects();
		revertModifiers();
		this.floatTexts.removeAllElements();
	}

	/**
	 * values[1] and values[3] give the HP and MP change: a negative entry is a percentage of the
	 * max (-25 with max 200 gives 50), 32767 means the full max, and a positive entry is a fixed
	 * amount. sign chooses between adding and subtracting. The message is built from fixed Chinese
	 * fragments, with a single phrase when both are full.
	 */
	public final void applyChange(short[] values, boolean sign, boolean showMsg) {
		int hpDelta = 0;
		int mpDelta = 0;
		boolean isFullHp = false;
		boolean isFullMp = false;
		if (values[1] < 0) {
			hpDelta = -this.stats[2] * values[1] / 100;
		} else if (values[1] == 32767) {
			hpDelta = this.stats[2];
			isFullHp = true;
		} else if (values[1] > 0) {
			hpDelta = values[1];
		}
		int actualDeltaHp = sign ? hpDelta : -hpDelta;
		changeHp(actualDeltaHp);
		if (values[3] < 0) {
			mpDelta = -this.stats[4] * values[3] / 100;
		} else if (values[3] == 32767) {
			mpDelta = this.stats[4];
			isFullMp = true;
		} else if (values[3] > 0) {
			mpDelta = values[3];
		}
		int actualDeltaMp = sign ? mpDelta : -mpDelta;
		changeMp(actualDeltaMp);
		if (showMsg) {
			String msg = null;
			if (isFullHp && isFullMp) {
				msg = new StringBuffer().append("血气").append(sign ? "补满" : "清空").toString();
			} else {
				String op = sign ? "加" : "减";
				String hpPart = isFullHp ? new StringBuffer().append("血").append(op).append("满").toString() :
						new StringBuffer().append("血").append(op).append(actualDeltaHp).toString();
				msg = isFullMp ? new StringBuffer().append(hpPart).append("气").append(op).append("满").toString() :
						new StringBuffer().append(hpPart).append("气").append(op).append(actualDeltaMp).toString();
			}
			addFloatText(0, msg);
		}
	}

	/**
	 * HP at zero, or either defeat flag set, counts as defeated.
	 */
	public final boolean isDefeated() {
		return this.stats[1] <= 0 || hasFlag(512) || hasFlag(256);
	}

	/**
	 * Entering state 12 also sets flag 512 and drops every buff and modifier, so their amounts are
	 * restored.
	 */
	public final void setState(short state) {
		this.pendingState = state;
		this.previousState = this.attrs[3];
		this.attrs[3] = state;
		this.stateTimer = 0;
		onDirectionChanged();
		if (this.attrs[3] == 12) {
			addFlags(512);
			clearActiveEffects();
			revertModifiers();
		}
	}

	public final void setDirection(short direction) {
		if (this.attrs[15] != direction) {
			this.attrs[15] = direction;
			onDirectionChanged();
		}
	}

	/**
	 * A new action clears the freeze flag 128 and restarts at frame 0, tick 0.
	 */
	public final void setAction(short action) {
		if (hasFlag(128)) {
			removeFlags(128);
		}
		this.attrs[7] = action;
		this.animPos[1] = 0;
		this.animPos[0] = 0;
	}

	public final boolean isStopped() {
		return this.animPos[0] == 0 && this.animPos[1] == 0;
	}

	public final void setPosition(short x, short y) {
		this.attrs[8] = x;
		this.attrs[9] = y;
	}

	/**
	 * Parks the animation on the last tick of its last frame. With freeze, flag 128 stops
	 * refreshSpriteFrame from advancing it further.
	 */
	public final void jumpToLastFrame(boolean freeze) {
		Animation anim;
		int frameCount = (anim = getAnimation()).getFrameCount(this.attrs[7]);
		setAnimPos((short)(frameCount - 1), (short)(anim.getFrameTicks(this.attrs[7], frameCount - 1) - 1));
		if (freeze) {
			addFlags(128);
		}
	}

	public final void setAnimPos(short frame, short tick) {
		this.animPos[0] = frame;
		this.animPos[1] = tick;
	}

	/**
	 * Skipped for classes with type flag 16 and for frozen actors; anim.advance moves animPos
	 * forward.
	 */
	public final void refreshSpriteFrame() {
		if (hasTypeFlag(16)) {
			return;
		}
		if (hasFlag(128)) {
			return;
		}
		short spriteIdx = this.attrs[6];
		short frameIdx = this.attrs[7];
		if (spriteIdx < 0 || frameIdx < 0) {
			return;
		}
		Animation anim;
		if ((anim = GameCore.animations[spriteIdx]) == null) {
			return;
		}
		anim.advance(frameIdx, this.animPos);
	}

	public final short directionTo(Actor other) {
		return directionOf(other.attrs[8] - this.attrs[8], other.attrs[9] - this.attrs[9]);
	}

	public final byte oppositeDirection() {
		return opposite(this.attrs[15]);
	}

	public static final short directionOf(int x, int y) {
		int angleIndex = MathUtil.angle(x, y);
		return toQuadrant(angleIndex);
	}

	/**
	 * Angle index 32..96 maps to 3, 97..160 to 0 and 161..223 to 2, and everything else maps to 1.
	 */
	private static final byte toQuadrant(int angleIndex) {
		if (32 <= angleIndex && angleIndex <= 96) {
			return 3;
		}
		if (96 < angleIndex && angleIndex <= 160) {
			return 0;
		}
		if (160 < angleIndex && angleIndex < 224) {
			return 2;
		}
		return 1;
	}

	/**
	 * Swaps 0 with 1 and 2 with 3; any other value gives -1.
	 */
	public static final byte opposite(int direction) {
		switch (direction) {
			case 0:
				return 1;

			case 1:
				return 0;

			case 2:
				return 3;

			case 3:
				return 2;
		}
		return -1;
	}

	/**
	 * True only on a frame's first tick, so a frame lasting several ticks reports a key frame
	 * once.
	 */
	public final boolean isAtKeyFrame() {
		boolean keyFrame = (GameCore.animations[this.attrs[6]].isKeyFrame(this.attrs[7], this.animPos[0]));
		return (this.animPos[1] == 0 && keyFrame);
	}

	public final boolean isAtHitFrame() {
		int flag = GameCore.animations[this.attrs[6]].getHitValue(this.attrs[7], this.animPos[0]);
		return (this.animPos[1] == 0 && flag != 0);
	}

	/**
	 * With hasPriority, the actor takes flag 64 and is counted in movingCount until updateMove
	 * ends the move.
	 */
	public final void startMoveTo(int targetX, int targetY, int targetDirection, boolean hasPriority) {
		this.targetX = (short)targetX;
		this.targetY = (short)targetY;
		this.targetDirection = (short)targetDirection;
		this.stuckCount = 0;
		setState((short)4);
		if (hasPriority) {
			addFlags(64);
			movingCount++;
		}
	}

	/**
	 * Moves along x until it matches, then along y, and faces 1 once it has arrived. A step that
	 * overshoots snaps to the target: x 100 with target 105 and step 8 gives posX 108, so x
	 * becomes 105. Four failed steps or arrival end the move in state 0, facing targetDirection.
	 */
	public final void updateMove() {
		int direction;
		if (this.attrs[8] < this.targetX) {
			direction = 1;
		} else if (this.attrs[8] > this.targetX) {
			direction = 0;
		} else if (this.attrs[9] < this.targetY) {
			direction = 3;
		} else if (this.attrs[9] > this.targetY) {
			direction = 2;
		} else {
			direction = 1;
		}
		if (direction != this.attrs[15]) {
			setDirection((short)direction);
		}
		if (!moveWithCollision(this.attrs[15], 0, 0)) {
			this.stuckCount++;
		}
		switch (this.attrs[15]) {
			case 0:
				if (this.posX < this.targetX) {
					this.attrs[8] = this.targetX;
				}
				break;

			case 1:
				if (this.posX > this.targetX) {
					this.attrs[8] = this.targetX;
				}
				break;

			case 2:
				if (this.posY < this.targetY) {
					this.attrs[9] = this.targetY;
				}
				break;

			case 3:
				if (this.posY > this.targetY) {
					this.attrs[9] = this.targetY;
				}
				break;
		}
		if (this.stuckCount >= 4 || (this.attrs[8] == this.targetX && this.attrs[9] == this.targetY)) {
			setState((short)0);
			setDirection(this.targetDirection);
			if (hasFlag(64)) {
				removeFlags(64);
				movingCount--;
			}
		}
	}

	/**
	 * Returns null when all five slots are in use.
	 */
	public final SpriteEffect addEffect(short animId, short action, int worldX, int worldY, int offsetX, int offsetY, boolean followCamera, byte loops, int depth){
		for(int i = 0; i < effectSlots.length; i++){
			if(this.effectSlots[i] == null){
				this.effectSlots[i] = new SpriteEffect(animId, action, worldX, worldY, offsetX, offsetY, followCamera, loops, depth, this);
				return this.effectSlots[i];
			}
		}
		return null;
	}

	public final void clearEffects(){
		for(int i = this.effectSlots.length - 1; i >= 0; i--){
			clearEffectSlot(i);
		}
	}

	public final void clearEffectSlot(int index){
		this.effectSlots[index] = null;
	}

	/**
	 * A slot is freed once its effect's draw returns true.
	 */
	public final void paintEffectSprites(Graphics g, int x, int y, int depth){
		for(int i = 0; i < this.effectSlots.length; i++){
			if(this.effectSlots[i] == null)
				continue;
			boolean finished = this.effectSlots[i].draw(g,x,y,depth);
			if(finished){
				clearEffectSlot(i);
			}
		}
	}

	/**
	 * Gets the frame's type-2 box from the animation and translates that array by the given
	 * position before returning it.
	 */
	public static final short[] getContactBox(short animId, short action, short frame, int posX, int posY) {
		short[] coords;
		MathUtil.translate(coords = GameCore.animations[animId].getBox((byte)2, action, frame), posX, posY);
		return coords;
	}
}
