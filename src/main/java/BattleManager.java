/*
 * Runs a turn-based battle as a state machine held entirely in static fields. start() resets the
 * timers, loads the cursor and enters state 0; after that, update() and paint(Graphics) are called
 * each frame and dispatch on the current state, while setState runs the entry step of each new
 * state. Loading builds both sides from the party and from the registered instance's stats, then
 * swaps map animations for unit animations in steps of 5. Units walk in, turn gauges fill, and
 * whichever unit first reaches 500 picks an action that applyAction resolves on the hit frame. On
 * a win a report is built and paged through, then unloading restores the map and the party and
 * hands control back to GameCore according to the battle type.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * As an Actor, this object only carries the battle configuration that initStats copies into stats
 * 30 to 41: stats[31] is the battle type, stats[32] the formation mode, the (unit id, level) pairs
 * sit at 33/34 through 39/40, and stats[41] chooses between spawning and looking up units.
 * Everything else lives in the static fields, so start() works on whichever instance enterBattle
 * registered last.
 */
public final class BattleManager extends Actor {
   // x/y pairs of unit positions, indexed by side (0 players, 1 enemies) and unit count - 1
   public static final short[][][] formationCoords = new short[][][]{{{140, 110}, {140, 93, 140, 132}, {150, 84, 110, 110, 150, 137}, {140, 84, 140, 90, 140, 130, 140, 137}}, {{44, 110}, {33, 93, 33, 132}, {32, 84, 46, 110, 27, 137}, {32, 84, 46, 102, 32, 119, 46, 137}}};
   /**
    * Players first, then enemies, in the same order as playerUnits and enemyUnits; collectUnitIds
    * rebuilds all three arrays together.
    */
   public static Actor[] allUnits;
   public static Actor[] enemyUnits;
   public static Actor[] playerUnits;
   /**
    * -2 while the fight goes on, -1 when no player lacks flag 256, 1 when no enemy lacks it, 2
    * after a successful escape; finishBattle copies it into GameCore.battleResults.
    */
   private static byte battleResult;
   /**
    * Slot 0 counts frames since the last setState, slot 1 holds back the gauges for a few frames
    * after an action, slot 2 counts down how long the failed-escape message shows, and slots 3 and
    * 4 drive the cursor bob.
    */
   private static int[] timers = new int[10];
   private static byte prevState;
   private static byte state;
   private static byte nextState;
   public static BattleManager instance;
   /**
    * -1 means the result is not written to GameCore.battleResults.
    */
   public static int resultSlot;
   public static Image cursorImage;
   /**
    * Animation ids loaded for the battle at load step 60 and unloaded again at unload step 20.
    */
   private static int[] unitIds;
   /**
    * Map animations dropped at load step 50 and loaded back at unload step 40.
    */
   private static int[] mapAnimIds;
   /**
    * Index of the acting unit in playerUnits during states 5 and 6, and in enemyUnits during
    * states 3 and 4.
    */
   private static int activeIndex;
   /**
    * Index of the single target within its own side's array, or -1 when the action has no single
    * target.
    */
   private static int targetIndex;
   private static int choiceIndex;
   private static Actor targetUnit;
   /**
    * Parallel to candidateLabels: each candidate unit sits beside its side-array index stored as a
    * String.
    */
   private static Vector candidates = new Vector();
   private static Vector candidateLabels = new Vector();
   /**
    * Action layout, as read below: [0] kind (0 and 1 play an animation and go through applyAction,
    * 2 uses an item, 3 defends, 4 flees), [1] skill or item id, [2] target type, [3] animation on
    * the user, [4] animation on the target, [5] action pose.
    */
   public static final int[] attackAction = new int[]{0, -1, 2, -1, -1, 0};
   public static final int[] defendAction = new int[]{3, -1, -1, -1, -1, 0};
   public static final int[] fleeAction = new int[]{4, -1, -1, -1, -1, 0};
   private static SpriteEffect actionEffect;
   private static SpriteEffect pendingEffect;
   private static int actionType;
   private static int[] currentAction;
   /**
    * Set by checkBattleOver when either side has no unit free of flags 512 and 256; it stops the
    * gauges from filling, so no further turns start.
    */
   public static boolean skipTurns;
   /**
    * Runs from 0 to 100 in steps of 5, once for loading and once for unloading.
    */
   private static int loadProgress;
   /**
    * Units that have stopped moving in state 1; state 2 starts once it holds as many units as
    * allUnits.
    */
   private static Vector doneUnits;
   /**
    * 0 while the command menu is open, 1 while a target is being picked.
    */
   private static int selectMode;
   private static int scrollOffset;
   /**
    * Index of the report page on show during state 7.
    */
   private static int messageIndex;
   private static Vector reportPages = new Vector();
   private static Vector rewardLines = new Vector();
   private static Vector expLines = new Vector();
   private static Vector levelUpLines = new Vector();
   /**
    * Each player's experience gain is doubled while set.
    */
   public static boolean doubleExp;
   public static boolean doubleGold;
   /**
    * Set when the result screen opens the level threshold screen.
    */
   public static boolean forceNext;
   // a menu opened from the battle holds it until resume()
   public static boolean paused;

   /**
    * Copies attrs 16 to 27 into stats 30 to 41, which are the slots the battle code reads as its
    * configuration; it has to run before start(), because collectUnitIds and buildEnemyList read
    * these stats.
    */
   public final void initStats() {
      this.stats = new short[42];
      this.stats[30] = this.attrs[16];
      this.stats[31] = this.attrs[17];
      this.stats[32] = this.attrs[18];
      this.stats[33] = this.attrs[19];
      this.stats[34] = this.attrs[20];
      this.stats[35] = this.attrs[21];
      this.stats[36] = this.attrs[22];
      this.stats[37] = this.attrs[23];
      this.stats[38] = this.attrs[24];
      this.stats[39] = this.attrs[25];
      this.stats[40] = this.attrs[26];
      this.stats[41] = this.attrs[27];
   }

   /**
    * The manager's own Actor behaviour is empty: no state update, no frame data, no direction or
    * level handling, and it paints nothing.
    */
   public final byte updateState() {
      return 0;
   }

   public final byte[][] getFrameData() {
      return null;
   }

   public final void onDirectionChanged() {
   }

   public final void applyLevel(int level, boolean initial) {
   }

   public final void paint(Graphics g, int x, int y) {
   }

   public final void enterBattle() {
      // start() does nothing until an instance is registered here.
      setInstance(this);
   }

   /**
    * Reads up to four (unit id, level) pairs at stats 33/34, 35/36, 37/38 and 39/40, skipping any
    * pair whose id is -1, and returns null when none is set.
    */
   private Vector buildEnemyList() {
      Vector unitIdList = new Vector();
      Vector levelList = new Vector();

      for(int slot = 33; slot <= 39; slot += 2) {
         if (this.stats[slot] != -1) {
            unitIdList.addElement(String.valueOf(this.stats[slot]));
            levelList.addElement(String.valueOf(this.stats[slot + 1]));
         }
      }

      int count;
      if ((count = unitIdList.size()) == 0) {
         return null;
      } else {
         // random formation: a random number of the listed units, picked in random order
         if (this.stats[32] == 0) {
            // With stats[32] at 0, count becomes randomInt(count) + 1; otherwise every listed unit
            // is used.
            count = MathUtil.randomInt(count) + 1;
         }

         Vector units = new Vector();

         // When the formation is fixed, pick stays 0 and the units come out in listed order.
         // Removing each pick from both lists keeps ids and levels aligned and stops a pair from
         // being chosen twice.
         while(count-- > 0) {
            int pick = 0;
            if (this.stats[32] == 0) {
               pick = MathUtil.randomInt(unitIdList.size());
            }

            int unitId = Integer.parseInt((String)unitIdList.elementAt(pick));
            int level = Integer.parseInt((String)levelList.elementAt(pick));
            unitIdList.removeElementAt(pick);
            levelList.removeElementAt(pick);
            Actor unit;
            // With stats[41] at 1 a fresh unit is spawned from its type; otherwise an existing
            // actor is looked up by id, and a null result is skipped, so the enemy side can end up
            // smaller than the list.
            if (this.stats[41] == 1) {
               unit = GameCore.spawnUnit(GameCore.unitTypes[unitId], false);
            } else {
               unit = GameCore.findActor(unitId);
            }

            if (unit != null) {
               units.addElement(unit);
               unit.setDirection((short)0);
               unit.setState((short)5);
               unit.applyLevel(level, false);
               // Clears the turn gauge and copies stats[2] into stats[1] and stats[4] into
               // stats[3], the same refill restorePlayers does.
               unit.stats[20] = 0;
               unit.resetAndSetState();
               unit.stats[1] = unit.stats[2];
               unit.stats[3] = unit.stats[4];
               // In battle type 3 every enemy gets flag 2048, which makes plain attacks and damage
               // skills return false in applyAction. The case falls through into an empty default.
               switch(instance.stats[31]) {
               case 3:
                  unit.addFlags(2048);
               default:
               }
            }
         }

         return units;
      }
   }

   /**
    * Counts each side twice: units free of both flags 512 and 256 can act, and units free of flag
    * 256 decide the result. Example: three players, one with 512 and one with 256, gives 1 able
    * and 2 for the result. The loss test comes first, so if both sides are fully flagged 256 the
    * result is -1.
    */
   private static boolean checkBattleOver() {
      int playersAble = 0;
      int enemiesAble = 0;
      int playersAlive = 0;
      int enemiesAlive = 0;
      Actor unit;
      int index;
      for(index = 0; index < playerUnits.length; ++index) {
         if (!(unit = playerUnits[index]).hasFlag(512) && !unit.hasFlag(256)) {
            ++playersAble;
         }

         if (!unit.hasFlag(256)) {
            ++playersAlive;
         }
      }

      for(index = 0; index < enemyUnits.length; ++index) {
         if (!(unit = enemyUnits[index]).hasFlag(512) && !unit.hasFlag(256)) {
            ++enemiesAble;
         }

         if (!unit.hasFlag(256)) {
            ++enemiesAlive;
         }
      }

      if (playersAble == 0 || enemiesAble == 0) {
         skipTurns = true;
      }

      if (playersAlive == 0) {
         battleResult = -1;
      } else if (enemiesAlive == 0) {
         battleResult = 1;
      } else {
         battleResult = -2;
      }

      if (battleResult != -2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns false when nothing happened to the target (flag 2048, or a dodge on a plain attack);
    * callers only build the hit effect when it returns true.
    */
   public static final boolean applyAction(Actor attacker, Actor target, int[] action) {
      int kind = action[0];
      int actionId = action[1];
      switch(kind) {
      case 0: {
         if (target.hasFlag(2048)) {
            return false;
         }

         // The dodge roll uses the target's stats[10] as the percentage.
         if (MathUtil.rollChance(target.stats[10])) {
            target.addFloatText(0, "\u95ea\u907f");
            return false;
         }

         // A critical hit, rolled on the attacker's stats[9], doubles attack power stats[5] before
         // applyDamage weighs it against the target's stats[6].
         short critChance = attacker.stats[9];
         int power = attacker.stats[5];
         short defense = target.stats[6];
         boolean critical = false;
         if (MathUtil.rollChance(critChance)) {
            power *= 2;
            critical = true;
         }

         int damage;
         if ((damage = target.applyDamage(power, defense)) != 0) {
            if (critical) {
               target.addFloatText(0, new StringBuffer().append("\u66b4\u51fb").append(-damage).toString());
            } else {
               target.addFloatText(-damage, null);
            }
         }

         // State 12 is used when isDefeated reports true, and state 10 otherwise; the same choice
         // recurs in the skill branch and in useItemOn.
         if (target.isDefeated()) {
            target.setState((short)12);
         } else {
            target.setState((short)10);
         }
         break;
      }
      // Skills use three tables indexed by the skill id in action[1]. action[2] serves as both the
      // target type and the effect type, so types 0, 1 and 4 apply stat changes, 2 and 3 deal
      // damage, and 5 and 6 revive.
      case 1: {
         short[] actionInfo = BattleData.skillStats[actionId];
         short[] effects = BattleData.skillEffects[actionId];
         int effectType = action[2];
         // Bonuses from skillStats[7] are applied before any status changes or damage, and they
         // apply even when the damage branch later returns false for flag 2048.
         target.applyBonuses(actionInfo[7], effects);
         short[] buffs = BattleData.skillBuffs[actionId];

         // pairs of (status id, mode); mode 1 adds the status with a 30% chance
         for(int buff = 0; buff < buffs.length; buff += 2) {
            // Any other mode removes the status. A float text appears only when applyEffect or
            // removeEffect reports a change.
            if (buffs[buff + 1] == 1) {
               if (MathUtil.rollChance(30) && target.applyEffect(buffs[buff])) {
                  target.addFloatText(0, new StringBuffer().append("").append(BattleData.buffNames[buffs[buff]]).toString());
               }
            } else if (target.removeEffect(buffs[buff])) {
               target.addFloatText(0, new StringBuffer().append("\u51cf").append(BattleData.buffNames[buffs[buff]]).toString());
            }
         }

         switch(effectType) {
         case 0:
         case 1:
         case 4:
            target.applyChange(effects, true, false);
            break;
         case 2:
         case 3: {
            if (target.hasFlag(2048)) {
               return false;
            }

            boolean critical = false;
            int damage;
            if (effects[1] < 0) {
               // negative value: percentage of the target's maximum
               int hpLoss;
               // Example: stats[2] of 250 with -10 gives -25. With stats[2] of 5, integer division
               // yields 0, which is raised to a loss of 1, so the skill always takes something.
               if ((hpLoss = target.stats[2] * effects[1] / 100) == 0) {
                  hpLoss = -1;
               }

               target.changeHp(hpLoss);
               damage = -hpLoss;
            } else {
               int power = 0;
               short defense = 0;
               // A positive effects[1] adds to the attacker's stats[5] against the target's
               // stats[6]; otherwise a positive effects[3] adds to stats[7] against stats[8]. When
               // neither is positive, power and defense both stay 0.
               if (effects[1] > 0) {
                  power = attacker.stats[5] + effects[1];
                  defense = target.stats[6];
               } else if (effects[3] > 0) {
                  power = attacker.stats[7] + effects[3];
                  defense = target.stats[8];
               }

               if (MathUtil.rollChance(attacker.stats[9])) {
                  power *= 2;
                  critical = true;
               }

               damage = target.applyDamage(power, defense);
            }

            if (damage != 0) {
               if (critical) {
                  target.addFloatText(0, new StringBuffer().append("\u66b4\u51fb").append(-damage).toString());
               } else {
                  target.addFloatText(-damage, null);
               }
            }

            if (target.isDefeated()) {
               target.setState((short)12);
            } else {
               target.setState((short)10);
            }
            break;
         }
         case 5:
         case 6:
            // The target is reset before the effect values are applied, so a target carrying flag
            // 512 or 256 can be brought back.
            target.resetAndSetState();
            target.applyChange(effects, true, false);
            target.addFloatText(0, "\u590d\u6d3b");
            break;
         default:
            break;
         }
         break;
      }
      default:
         break;
      }

      return true;
   }

   /**
    * Passes the amount straight to Player.useItem, and sets state 12 or 10 on the target whether
    * or not the item was used.
    */
   public static final boolean useItemOn(Actor target, int[] action, int amount) {
      boolean used = Player.useItem(target, action[1], amount);
      if (target.isDefeated()) {
         target.setState((short)12);
      } else {
         target.setState((short)10);
      }

      return used;
   }

   /**
    * With no target, the user's own animation action[3] is played on the user; with a target,
    * action[4] is played on the target. The result is null when no effect sprite is set or the
    * chosen animation is -1, and callers test for null before checking hasEnded.
    */
   private static SpriteEffect buildEffect(Actor source, int[] action, Actor target) {
      short spriteId;
      if ((spriteId = GameCore.effectSpriteId) == -1) {
         return null;
      } else {
         int animation;
         Actor anchor;
         if (target == null) {
            animation = action[3];
            anchor = source;
         } else {
            animation = action[4];
            anchor = target;
         }

         return animation != -1 ? anchor.addEffect(spriteId, (short)animation, anchor.attrs[8], anchor.attrs[9], 0, 0, false, (byte)1, anchor.attrs[4]) : null;
      }
   }

   // states: 0 loading, 1 units enter, 2 turn gauges run, 3/4 enemy action, 5/6 player action, 7 result, 8 unloading
   public static final void setState(byte newState) {
      // Frame counter 0 restarts for every new state; playerAttack and resultWait count from it.
      timers[0] = 0;
      prevState = state;
      // Only leaving state 6 clears the current action and the candidates. The enemy states keep
      // them across 3 to 4, and state 5 hands them on to 6.
      switch(prevState) {
      case 6:
         clearAction();
      }

      nextState = newState;
      // The entry step runs before state changes, so during the entry step state still holds the
      // previous value.
      switch(nextState) {
      case 0:
         resetLoad();
         break;
      case 1:
         prepareTurn();
         break;
      case 3:
         enemyPrepare();
         break;
      case 4:
         enemyMove();
         break;
      case 5:
         openCommandMenu();
         break;
      case 6:
         playerMove();
         break;
      case 7:
         computeReward();
         break;
      case 8:
         resetUnload();
      }

      state = nextState;
   }

   private static final void setInstance(BattleManager manager) {
      instance = manager;
   }

   public static final void setResultSlot(int index) {
      resultSlot = index;
   }

   /**
    * Gathers every loaded animation index except the three excluded ids, so exactly these are
    * unloaded at load step 50 and reloaded at unload step 40.
    */
   private static int[] collectMapAnimIds() {
      Vector ids = new Vector();

      for(int index = 0; index < GameCore.animations.length; ++index) {
         if (GameCore.animations[index] != null && index != GameCore.excludedIdA && index != GameCore.excludedIdB && index != GameCore.excludedIdC) {
            String id = String.valueOf(index);
            if (!ids.contains(id)) {
               ids.addElement(id);
            }
         }
      }

      int[] result = new int[ids.size()];

      for(int index = 0; index < ids.size(); ++index) {
         result[index] = Integer.parseInt((String)ids.elementAt(index));
      }

      return result;
   }

   /**
    * Builds both sides and returns the animation ids they need. It reads instance.stats, so
    * enterBattle must come first. Party members are taken only when they carry flag 8; each one's
    * state is saved here, and finishBattle restores it.
    */
   private static int[] collectUnitIds() {
      Vector ids = new Vector();
      int slot = 0;
      Vector members = new Vector();

      for(int index = 0; index < GameCore.partySize; ++index) {
         Player player;
         if ((player = (Player)GameCore.findActor(GameCore.partyIds[index])) != null && player.hasFlag(8)) {
            members.addElement(player);
            player.saveState();
            player.setDirection((short)0);
            player.setState((short)5);
            player.stats[20] = 0;
            player.attrs[6] = player.stats[30];
            switch(instance.stats[31]) {
            case 2:
               // In battle type 2 the players get flag 2048, and finishBattle removes it again.
               player.addFlags(2048);
               break;
            default:
            }
         }
      }

      playerUnits = null;
      playerUnits = new Actor[members.size()];
      int coord = 0;

      for(int index = 0; index < members.size(); ++index) {
         Actor unit = (Actor)members.elementAt(index);
         // Both operands evaluate left to right, so x takes coord and y takes coord + 1. Example:
         // two players are placed at (140, 93) and (140, 132). The formation table has layouts for
         // one to four units per side.
         unit.setPosition(formationCoords[0][members.size() - 1][coord++], formationCoords[0][members.size() - 1][coord++]);
         playerUnits[slot++] = unit;
      }

      for(int index = 0; index < playerUnits.length; ++index) {
         // Players contribute their attrs[16] and enemies their attrs[6] as animation ids; the
         // contains check keeps each id once.
         String id = String.valueOf(playerUnits[index].attrs[16]);
         if (!ids.contains(id)) {
            ids.addElement(id);
         }
      }

      slot = 0;
      Vector reserves = instance.buildEnemyList();
      enemyUnits = null;
      enemyUnits = new Actor[reserves.size()];
      coord = 0;

      for(int index = 0; index < reserves.size(); ++index) {
         Actor unit = (Actor)reserves.elementAt(index);
         unit.setPosition(formationCoords[1][reserves.size() - 1][coord++], formationCoords[1][reserves.size() - 1][coord++]);
         enemyUnits[slot++] = unit;
      }

      for(int index = 0; index < enemyUnits.length; ++index) {
         String id = String.valueOf(enemyUnits[index].attrs[6]);
         if (!ids.contains(id)) {
            ids.addElement(id);
         }
      }

      int position = 0;
      allUnits = new Actor[playerUnits.length + enemyUnits.length];

      for(int index = 0; index < playerUnits.length; ++index) {
         allUnits[position++] = playerUnits[index];
      }

      for(int index = 0; index < enemyUnits.length; ++index) {
         allUnits[position++] = enemyUnits[index];
      }

      // The effect sprite is loaded with the units so that buildEffect can use it.
      if (!ids.contains(String.valueOf(GameCore.effectSpriteId))) {
         ids.addElement(String.valueOf(GameCore.effectSpriteId));
      }

      int[] result = new int[ids.size()];

      for(int index = 0; index < ids.size(); ++index) {
         result[index] = Integer.parseInt((String)ids.elementAt(index));
      }

      return result;
   }

   /**
    * Only units with flag 8 are animated.
    */
   private static void updateUnits() {
      for(int index = 0; index < allUnits.length; ++index) {
         Actor unit;
         if ((unit = allUnits[index]).hasFlag(8)) {
            unit.refreshSpriteFrame();
            unit.updateState();
         }
      }

   }

   private static void drawBattle(Graphics g, int mode) {
      short cameraX = GameCore.cameraPos[0];
      short cameraY = GameCore.cameraPos[1];
      // The background is drawn first, then the units between beginFrame and endFrame, each offset
      // by the camera position.
      drawBackground(g, cameraX, cameraY);
      GameCore.beginFrame(g);
      drawUnits(g, cameraX, cameraY);
      GameCore.endFrame(g);
   }

   private static void drawBackground(Graphics g, int x, int y) {
      // The coordinates are ignored; the whole screen is filled with a single colour.
      GameCore.fillScreen(g, 8421504);
   }

   private static void drawUnits(Graphics g, int offsetX, int offsetY) {
      for(int index = 0; index < allUnits.length; ++index) {
         if (allUnits[index].hasFlag(16)) {
            allUnits[index].paint(g, allUnits[index].attrs[8] + offsetX, allUnits[index].attrs[9] + offsetY);
         }
      }

   }

   /**
    * timers[3] moves one step per call in the direction given by the sign of timers[4], and
    * timers[4] turns it around. Trace from 0 and 0: -1, -2, -3, then it turns and climbs to 3,
    * then falls again, so the offset swings through -3 to 3. With anchored set, the image is drawn
    * through drawImageRegion with anchor 4; otherwise it is drawn at a fixed offset of (-2, -63).
    */
   public static final void drawCursor(Graphics g, int x, int y, boolean anchored) {
      if (cursorImage != null) {
         // bobbing offset between -2 and 2
         timers[3] += timers[4] > 0 ? 1 : -1;
         if (timers[3] > 2) {
            --timers[4];
         } else if (timers[3] < -2) {
            ++timers[4];
         }

         int drawY = y + timers[3];
         if (anchored) {
            GameCore.drawImageRegion(g, cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), x, drawY, 0, 4);
         } else {
            g.drawImage(cursorImage, x - 2, drawY - 63, 0);
         }

      }
   }

   public static final void start() {
      // Does nothing until enterBattle has registered an instance.
      if (instance != null) {
         skipTurns = false;
         resultSlot = -1;

         for(int index = 0; index < timers.length; ++index) {
            timers[index] = 0;
         }

         cursorImage = MathUtil.loadImage("cursor");
         GameMenu2.pushMenu(120);
         setState((byte)0);
      }
   }

   // back from a menu opened from the battle: the hero's command menu again
   public static final void resume() {
      paused = false;
      // Opens the same menu id that start() and openCommandMenu push.
      GameMenu2.pushMenu(120);
   }

   /**
    * Each call advances progress by 5, so loading takes 20 calls and acts only at 0, 10, 20, 50
    * and 60. The rosters and unit ids are collected before map objects are unloaded. Map
    * animations are collected before they are unloaded, and the battle animations are loaded last.
    */
   public static final void loadStep() {
      System.gc();
      if (loadProgress == 0) {
         unitIds = collectUnitIds();
      } else if (loadProgress == 10) {
         GameCore.mapData.unloadObjects();
      } else if (loadProgress == 20) {
         mapAnimIds = collectMapAnimIds();
      } else if (loadProgress == 50) {
         GameCore.unloadAnimations(mapAnimIds, GameCore.animations, GameCore.animationSheets);
      } else if (loadProgress == 60) {
         System.gc();
         GameCore.loadAnimation("animation.bin", unitIds, GameCore.animations, GameCore.animationSheets);
      }

      loadProgress += 5;
      System.gc();
   }

   /**
    * Drops the battle's references. Static vectors are emptied rather than replaced because they
    * are final-like shared fields.
    */
   public static final void release() {
      allUnits = null;
      enemyUnits = null;
      playerUnits = null;
      instance = null;
      cursorImage = null;
      targetUnit = null;
      candidates.removeAllElements();
      candidateLabels.removeAllElements();
      actionEffect = null;
      pendingEffect = null;
      currentAction = null;
   }

   /**
    * Undoes loadStep in reverse: step 10 reloads map objects, 20 unloads the battle animations,
    * and 40 loads the map animations back; step 0 does nothing.
    */
   private static void unloadStep() {
      System.gc();
      if (loadProgress != 0) {
         if (loadProgress == 10) {
            GameCore.mapData.reloadObjects();
         } else if (loadProgress == 20) {
            GameCore.unloadAnimations(unitIds, GameCore.animations, GameCore.animationSheets);
            System.gc();
         } else if (loadProgress == 40) {
            GameCore.loadAnimation("animation.bin", mapAnimIds, GameCore.animations, GameCore.animationSheets);
         }
      }

      loadProgress += 5;
      System.gc();
   }

   public static final void update() {
      // timers[0] is raised before dispatch, so the first update after setState sees 1.
      try {
         ++timers[0];
         switch(state) {
         case 0:
            loadingUpdate();
            break;
         case 1:
            waitForMoves();
            break;
         case 2:
            updateTurnGauges();
            break;
         case 3:
            enemyChooseAction();
            break;
         case 4:
            enemyAttack();
            break;
         case 5:
            playerSelect();
            break;
         case 6:
            playerAttack();
            break;
         case 7:
            resultWait();
            break;
         case 8:
            finishBattle();
         }

      } catch (Exception ex) {
         ex.toString();
         ex.printStackTrace();
      }
   }

   public static final void paint(Graphics g) {
      // State 3 draws nothing, because enemyChooseAction normally leaves it within the same
      // update.
      switch(state) {
      case 0:
         drawLoading(g);
         break;
      case 1:
         drawEntering(g);
         break;
      case 2:
         drawGauges(g);
         break;
      case 3:
      default:
         break;
      case 4:
         drawEnemyPhase(g);
         break;
      case 5:
         drawSelect(g);
         break;
      case 6:
         drawPlayerPhase(g);
         break;
      case 7:
         drawResultScreen(g);
         break;
      case 8:
         drawUnloading(g);
      }

      // The failed-escape message counts down once per paint while the gauges run, starting from
      // 20 set in playerSelect.
      if (state == 2 && timers[2] > 0) {
         --timers[2];
         g.setColor(16777215);
         GameMenu2.drawMessageDefault(g, "\u9003\u8dd1\u5931\u8d25");
      }

   }

   private static void resetLoad() {
      loadProgress = 0;
   }

   private static void loadingUpdate() {
      loadStep();
      if (loadProgress >= 100) {
         setState((byte)1);
      }

   }

   private static void drawLoading(Graphics g) {
      drawBackground(g, 0, 0);
      GameCore.endFrame(g);
      g.setColor(16711680);
      g.drawString(new StringBuffer().append("\u8f7d\u5165").append(loadProgress).toString(), 88, 110, 17);
   }

   /**
    * Gives every unit state 5 and clears the record of which units have stopped; waitForMoves then
    * waits for all of them.
    */
   private static void prepareTurn() {
      if (doneUnits == null) {
         doneUnits = new Vector();
      }

      doneUnits.removeAllElements();

      for(int index = 0; index < allUnits.length; ++index) {
         allUnits[index].setState((short)5);
      }

   }

   /**
    * Only units with flag 8 are updated, and only they can be recorded as stopped.
    */
   private static void waitForMoves() {
      for(int index = 0; index < allUnits.length; ++index) {
         Actor unit;
         if ((unit = allUnits[index]).hasFlag(8)) {
            unit.refreshSpriteFrame();
            unit.updateState();
            if (unit.isStopped() && !doneUnits.contains(unit)) {
               doneUnits.addElement(unit);
            }
         }
      }

      if (doneUnits.size() == allUnits.length) {
         setState((byte)2);
      }

   }

   private static void drawEntering(Graphics g) {
      drawBattle(g, 0);
   }

   /**
    * Resets every player and refills stats[1] and stats[3] from stats[2] and stats[4].
    */
   public static final void restorePlayers() {
      for(int index = 0; index < playerUnits.length; ++index) {
         Actor unit;
         (unit = playerUnits[index]).resetAndSetState();
         unit.stats[1] = unit.stats[2];
         unit.stats[3] = unit.stats[4];
      }

   }

   /**
    * Nothing moves while the instance's script is running. Otherwise players are handled before
    * enemies each frame, and the first unit whose gauge reaches 500 takes the turn, ending the
    * frame. Example: stats[0] of 30 passes 500 on the 17th filling frame at 510, and the gauge
    * restarts at 0 with the surplus dropped. Effects and modifiers still tick while gauges are
    * held by timers[1] or skipTurns.
    */
   private static void updateTurnGauges() {
      if (!instance.runScript(true)) {
         if (timers[1] > 0) {
            --timers[1];
         }

         int index;
         Actor unit;
         for(index = 0; index < playerUnits.length; ++index) {
            if ((unit = playerUnits[index]).hasFlag(8)) {
               unit.refreshSpriteFrame();
               unit.updateState();
               if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                  // the turn gauge fills by stats[0]; the unit acts once it reaches 500
                  if (timers[1] == 0 && !skipTurns) {
                     unit.stats[20] += unit.stats[0];
                     if (unit.stats[20] >= 500) {
                        unit.stats[20] = 0;
                        activeIndex = index;
                        unit.setState((short)6);
                        setState((byte)5);
                        return;
                     }
                  }

                  unit.updateEffects();
                  unit.tickModifiers();
               }
            }
         }

         // The battle-over check runs after each side's pass, so a unit that reached 500 on this
         // frame acts first.
         if (checkBattleOver()) {
            setState((byte)7);
            return;
         }

         for(index = 0; index < enemyUnits.length; ++index) {
            if ((unit = enemyUnits[index]).hasFlag(8)) {
               unit.refreshSpriteFrame();
               unit.updateState();
               if (!unit.hasFlag(512) && !unit.hasFlag(256)) {
                  if (timers[1] == 0 && !skipTurns) {
                     unit.stats[20] += unit.stats[0];
                     if (unit.stats[20] >= 500) {
                        unit.stats[20] = 0;
                        activeIndex = index;
                        unit.setState((short)6);
                        setState((byte)3);
                        return;
                     }
                  }

                  unit.updateEffects();
                  unit.tickModifiers();
               }
            }
         }

         if (checkBattleOver()) {
            setState((byte)7);
            return;
         }
      }

   }

   private static void drawGauges(Graphics g) {
      drawBattle(g, 0);
   }

   /**
    * Only the enemy's state is set here; the action itself is chosen on the next update in state
    * 3.
    */
   private static void enemyPrepare() {
      actionType = -1;
      currentAction = null;
      enemyUnits[activeIndex].setState((short)6);
   }

   /**
    * Target sides are mirrored from playerSelect: types 0 and 1 pick from the enemies' own side, 2
    * and 3 from the players, 4 is the enemy itself, and 5 and 6 look for own-side units with flag
    * 512 or 256, falling back to able units when there are none. Single-target types pick one
    * candidate at random.
    */
   private static void enemyChooseAction() {
      Actor enemy = enemyUnits[activeIndex];
      currentAction = ((EnemyUnit)enemy).chooseAction();
      if (currentAction != null) {
         int index;
         Actor unit;
         switch(currentAction[0]) {
         case 0:
         case 1:
            actionType = currentAction[2];
            candidates.removeAllElements();
            candidateLabels.removeAllElements();
            switch(actionType) {
            case 0:
            case 1:
               for(index = 0; index < enemyUnits.length; ++index) {
                  if (!(unit = enemyUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                     candidates.addElement(unit);
                     candidateLabels.addElement(String.valueOf(index));
                  }
               }
               break;
            case 2:
            case 3:
               for(index = 0; index < playerUnits.length; ++index) {
                  if (!(unit = playerUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                     candidates.addElement(unit);
                     candidateLabels.addElement(String.valueOf(index));
                  }
               }
               break;
            case 4:
               candidates.addElement(enemy);
               candidateLabels.addElement(String.valueOf(activeIndex));
               break;
            case 5:
            case 6:
               for(index = 0; index < enemyUnits.length; ++index) {
                  if ((unit = enemyUnits[index]).hasFlag(512) || unit.hasFlag(256)) {
                     candidates.addElement(unit);
                     candidateLabels.addElement(String.valueOf(index));
                  }
               }

               if (candidates.size() == 0) {
                  for(index = 0; index < enemyUnits.length; ++index) {
                     if (!(unit = enemyUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                        candidates.addElement(unit);
                        candidateLabels.addElement(String.valueOf(index));
                     }
                  }
               }
               break;
            default:
               break;
            }

            choiceIndex = 0;
            targetIndex = -1;
            targetUnit = null;
            switch(actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
               choiceIndex = MathUtil.randomInt(candidates.size());
               targetIndex = Integer.parseInt((String)candidateLabels.elementAt(choiceIndex));
               targetUnit = (Actor)candidates.elementAt(choiceIndex);
               break;
            default:
               break;
            }

            setState((byte)4);
            break;
         // Kind 3 succeeds on a 20% roll and puts the enemy in state 11. Either way the turn ends
         // and the gauges resume.
         case 3:
            if (MathUtil.rollChance(20)) {
               enemy.setState((short)11);
               enemy.addFloatText(0, "\u9632\u5fa1");
            } else {
               enemy.addFloatText(0, "\u9632\u5fa1\u5931\u8d25");
            }

            setState((byte)2);
            break;
         default:
            break;
         }

      } else {
         setState((byte)2);
      }
   }

   /**
    * Plain attacks use pose action[5] and skills action[5] + 1. Other kinds keep the enemy in its
    * current state, and enemyAttack ends once isStopped reports true.
    */
   private static void enemyMove() {
      actionEffect = null;
      pendingEffect = null;
      Actor enemy = enemyUnits[activeIndex];
      actionEffect = buildEffect(enemy, currentAction, null);
      switch(currentAction[0]) {
      case 0:
         enemy.actionPose = (byte)currentAction[5];
         enemy.setState((short)9);
         break;
      case 1:
         enemy.actionPose = (byte)(currentAction[5] + 1);
         enemy.setState((short)9);
      }

   }

   /**
    * The action lands when either the user's effect or the enemy's own animation reaches its hit
    * key frame. For group types every candidate is hit, and pendingEffect keeps the effect of the
    * last target that was affected.
    */
   private static void enemyAttack() {
      updateUnits();
      Actor enemy = enemyUnits[activeIndex];
      boolean effectHit = actionEffect != null && actionEffect.isAtKeyFrame() && actionEffect.isAtHitFrame();
      boolean attackHit = enemy.isAtKeyFrame() && enemy.isAtHitFrame();
      if (effectHit || attackHit) {
         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            if (applyAction(enemy, targetUnit, currentAction)) {
               pendingEffect = buildEffect(enemy, currentAction, targetUnit);
            }
            break;
         case 1:
         case 3:
         case 6:
            for(int index = 0; index < candidates.size(); ++index) {
               Actor target = (Actor)candidates.elementAt(index);
               if (applyAction(enemy, target, currentAction)) {
                  pendingEffect = buildEffect(enemy, currentAction, target);
               }
            }
         }
      }

      // The turn ends when the target effect has finished or the enemy has stopped. MP is paid
      // only then, and timers[1] holds the gauges for 5 frames.
      if (pendingEffect != null && pendingEffect.hasEnded() || enemy.isStopped()) {
         payMpCost(enemy, currentAction);
         timers[1] = 5;
         setState((byte)2);
      }

   }

   /**
    * Only skills cost MP, and the cost is column 9 of the skill's stats.
    */
   private static void payMpCost(Actor unit, int[] action) {
      if (action[0] == 1) {
         unit.changeMp(-BattleData.skillStats[action[1]][9]);
      }

   }

   /**
    * Enemies are drawn before players, so a melee attacker drawn at a player's spot covers that
    * player. The acting enemy is drawn 20 pixels to the right only for kind 1. For kind 0 it is
    * drawn over its single target (type 2) or over each able player (type 3), and it is not drawn
    * at its own spot for any other kind.
    */
   private static void drawEnemyPhase(Graphics g) {
      drawBackground(g, GameCore.cameraPos[0], GameCore.cameraPos[1]);
      GameCore.beginFrame(g);

      int index;
      for(index = 0; index < enemyUnits.length; ++index) {
         Actor enemy;
         if ((enemy = enemyUnits[index]).hasFlag(16)) {
            if (activeIndex == index) {
               if (currentAction[0] != 0 && currentAction[0] == 1) {
                  enemy.paint(g, enemy.attrs[8] + 20, enemy.attrs[9]);
               }
            } else {
               enemy.paint(g, enemy.attrs[8], enemy.attrs[9]);
            }
         }
      }

      for(index = 0; index < playerUnits.length; ++index) {
         Actor player;
         if ((player = playerUnits[index]).hasFlag(16)) {
            player.paint(g, player.attrs[8], player.attrs[9]);
            if (currentAction[0] == 0) {
               switch(actionType) {
               case 2:
                  if (targetIndex == index) {
                     enemyUnits[activeIndex].paint(g, player.attrs[8], player.attrs[9]);
                  }
                  break;
               case 3:
                  if (!player.hasFlag(512) && !player.hasFlag(256) && player.hasFlag(8)) {
                     enemyUnits[activeIndex].paint(g, player.attrs[8], player.attrs[9]);
                  }
               }
            }
         }
      }

      GameCore.endFrame(g);
   }

   /**
    * Mode 0 returns to the command menu, shows the hint on the acting player and drops any chosen
    * action. Mode 1 highlights the first candidate for single-target types, or every candidate for
    * group types.
    */
   private static void setTargetMode(int mode) {
      switch(mode) {
      case 0:
         clearTargets();
         playerUnits[activeIndex].showHint = true;
         targetIndex = -1;
         targetUnit = null;
         currentAction = null;
         actionType = -1;
         break;
      case 1:
         playerUnits[activeIndex].showHint = false;
         choiceIndex = 0;
         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            targetIndex = Integer.parseInt((String)candidateLabels.elementAt(choiceIndex));
            targetUnit = (Actor)candidates.elementAt(choiceIndex);
            targetUnit.showHint = true;
            break;
         case 1:
         case 3:
         case 6:
            for(int index = 0; index < candidates.size(); ++index) {
               ((Actor)candidates.elementAt(index)).showHint = true;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      selectMode = mode;
   }

   /**
    * Uses the current actionType to decide whether one target or all candidates lose their hint,
    * so it must run before actionType is reset.
    */
   private static void clearTargets() {
      switch(actionType) {
      case 0:
      case 2:
      case 4:
      case 5:
         if (targetUnit != null) {
            targetUnit.showHint = false;
         }
         break;
      case 1:
      case 3:
      case 6:
         for(int index = 0; index < candidates.size(); ++index) {
            ((Actor)candidates.elementAt(index)).showHint = false;
         }
      }

   }

   /**
    * Sets the acting hero as the menu's role so that the pushed menu offers that hero's commands.
    */
   private static void openCommandMenu() {
      setTargetMode(0);
      GameMenu2.setCurrentRole((Player)playerUnits[activeIndex]);
      GameMenu2.pushMenu(120);
   }

   /**
    * In mode 0 the menu runs until it leaves an action in pendingPayload. Kinds 0 to 2 gather
    * candidates from the player's side of view (types 0, 1 and 5/6 pick from own side, 2 and 3
    * from the enemies) and switch to target picking.
    */
   private static void playerSelect() {
      updateUnits();
      switch(selectMode) {
      case 0:
         GameMenu2.reenterCurrentMenu();
         if (GameMenu2.pendingPayload != null) {
            currentAction = GameMenu2.pendingPayload;
            int index;
            Actor unit;
            switch(currentAction[0]) {
            case 0:
            case 1:
            case 2:
               actionType = currentAction[2];
               candidates.removeAllElements();
               candidateLabels.removeAllElements();
               switch(actionType) {
               case 0:
               case 1:
                  for(index = 0; index < playerUnits.length; ++index) {
                     if (!(unit = playerUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                        candidates.addElement(unit);
                        candidateLabels.addElement(String.valueOf(index));
                     }
                  }
                  break;
               case 2:
               case 3:
                  for(index = 0; index < enemyUnits.length; ++index) {
                     if (!(unit = enemyUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                        candidates.addElement(unit);
                        candidateLabels.addElement(String.valueOf(index));
                     }
                  }
                  break;
               case 4:
                  candidates.addElement(playerUnits[activeIndex]);
                  candidateLabels.addElement(String.valueOf(activeIndex));
                  break;
               case 5:
               case 6:
                  for(index = 0; index < playerUnits.length; ++index) {
                     if ((unit = playerUnits[index]).hasFlag(512) || unit.hasFlag(256)) {
                        candidates.addElement(unit);
                        candidateLabels.addElement(String.valueOf(index));
                     }
                  }

                  if (candidates.size() == 0) {
                     for(index = 0; index < playerUnits.length; ++index) {
                        if (!(unit = playerUnits[index]).hasFlag(512) && !unit.hasFlag(256) && unit.hasFlag(8)) {
                           candidates.addElement(unit);
                           candidateLabels.addElement(String.valueOf(index));
                        }
                     }
                  }
                  break;
               default:
                  break;
               }

               setTargetMode(1);
               break;
            case 3:
               // Defending swaps modifier 0 for a new one built from half of stats[0] (40 gives
               // 20), puts the hero in state 11 and ends the turn at once.
               unit = playerUnits[activeIndex];
               unit.revertModifier((short)0, (short)0);
               unit.applyModifier((short)0, (short)0, (short)(unit.stats[0] * 50 / 100), (short)100, false);
               unit.setState((short)11);
               unit.showHint = false;
               setState((byte)2);
               break;
            case 4:
               // escaping is impossible in battle types 1, 2 and 3, otherwise a 50% chance
               if (instance.stats[31] != 2 && instance.stats[31] != 3 && instance.stats[31] != 1 && MathUtil.rollChance(50)) {
                  battleResult = 2;
                  setState((byte)7);
               } else {
                  // A failed escape shows its message for 20 paints and costs the turn.
                  timers[2] = 20;
                  setState((byte)2);
               }

               playerUnits[activeIndex].showHint = false;
               break;
            default:
               break;
            }
            return;
         }
         break;
      case 1:
         switch(actionType) {
         case 0:
         case 2:
         case 4:
         case 5:
            // Key 2 moves to the next candidate and key 1 to the previous one, wrapping at both
            // ends; with three candidates, going back from 0 lands on 2.
            if (KeyState.isJustPressed(2)) {
               ((Actor)candidates.elementAt(choiceIndex)).showHint = false;
               ++choiceIndex;
               if (choiceIndex >= candidateLabels.size()) {
                  choiceIndex = 0;
               }

               targetIndex = Integer.parseInt((String)candidateLabels.elementAt(choiceIndex));
               targetUnit = (Actor)candidates.elementAt(choiceIndex);
               targetUnit.showHint = true;
            } else if (KeyState.isJustPressed(1)) {
               ((Actor)candidates.elementAt(choiceIndex)).showHint = false;
               --choiceIndex;
               if (choiceIndex < 0) {
                  choiceIndex = candidateLabels.size() - 1;
               }

               targetIndex = Integer.parseInt((String)candidateLabels.elementAt(choiceIndex));
               targetUnit = (Actor)candidates.elementAt(choiceIndex);
               targetUnit.showHint = true;
            }
            break;
         case 1:
         case 3:
         case 6:
            for(int index = 0; index < candidates.size(); ++index) {
               ((Actor)candidates.elementAt(index)).showHint = true;
            }
            break;
         }

         // Confirming clears the hints and starts the action; cancelling drops the choice and
         // returns to the previous menu.
         if (KeyState.isJustPressed(327680)) {
            clearTargets();
            setState((byte)6);
         } else if (KeyState.isJustPressed(131072)) {
            setTargetMode(0);
            GameMenu2.goToPreviousMenu();
         }
      }

   }

   private static void drawSelect(Graphics g) {
      drawBattle(g, 0);
      if (selectMode == 0) {
         GameMenu2.drawMenuStack(g);
      }

   }

   /**
    * Sets up the animation exactly as enemyMove does. Items (kind 2) set no pose, so playerAttack
    * applies them on its first frame instead.
    */
   private static void playerMove() {
      actionEffect = null;
      pendingEffect = null;
      Actor player = playerUnits[activeIndex];
      actionEffect = buildEffect(player, currentAction, null);
      switch(currentAction[0]) {
      case 0:
         player.actionPose = (byte)currentAction[5];
         player.setState((short)9);
         break;
      case 1:
         player.actionPose = (byte)(currentAction[5] + 1);
         player.setState((short)9);
      }

   }

   /**
    * Runs whenever state 6 is left, so the next turn starts with no action and no candidates.
    */
   private static void clearAction() {
      currentAction = null;
      choiceIndex = 0;
      targetUnit = null;
      candidates.removeAllElements();
   }

   /**
    * Kinds 0 and 1 land on a hit key frame, as for enemies. Items are applied only when timers[0]
    * is 1, which is the first update in state 6. For group items only the last candidate passes
    * amount 1 and the others pass 0.
    */
   private static void playerAttack() {
      updateUnits();
      Actor player = playerUnits[activeIndex];
      int index;
      switch(currentAction[0]) {
      case 0:
      case 1:
         boolean effectHit = actionEffect != null && actionEffect.isAtKeyFrame() && actionEffect.isAtHitFrame();
         boolean attackHit = player.isAtKeyFrame() && player.isAtHitFrame();
         if (effectHit || attackHit) {
            switch(actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
               if (applyAction(player, targetUnit, currentAction)) {
                  pendingEffect = buildEffect(player, currentAction, targetUnit);
               }
               break;
            case 1:
            case 3:
            case 6:
               for(index = 0; index < candidates.size(); ++index) {
                  Actor target = (Actor)candidates.elementAt(index);
                  if (applyAction(player, target, currentAction)) {
                     pendingEffect = buildEffect(player, currentAction, target);
                  }
               }
            }
         }
         break;
      case 2:
         if (timers[0] == 1) {
            switch(actionType) {
            case 0:
            case 2:
            case 4:
            case 5:
               if (useItemOn(targetUnit, currentAction, 1)) {
                  pendingEffect = buildEffect(player, currentAction, targetUnit);
               }
               break;
            case 1:
            case 3:
            case 6:
               for(index = 0; index < candidates.size(); ++index) {
                  Actor target = (Actor)candidates.elementAt(index);
                  if (useItemOn(target, currentAction, index == candidates.size() - 1 ? 1 : 0)) {
                     pendingEffect = buildEffect(player, currentAction, target);
                  }
               }
            }
         }
      }

      if (pendingEffect != null && pendingEffect.hasEnded() || player.isStopped()) {
         payMpCost(player, currentAction);
         timers[1] = 5;
         setState((byte)2);
      }

   }

   /**
    * Same layout as drawEnemyPhase with the sides swapped, except that the acting player is
    * shifted 20 pixels for every kind other than 0.
    */
   private static void drawPlayerPhase(Graphics g) {
      drawBackground(g, GameCore.cameraPos[0], GameCore.cameraPos[1]);
      GameCore.beginFrame(g);

      int index;
      for(index = 0; index < playerUnits.length; ++index) {
         Actor player;
         if ((player = playerUnits[index]).hasFlag(16)) {
            if (activeIndex == index) {
               if (currentAction[0] != 0) {
                  player.paint(g, player.attrs[8] + 20, player.attrs[9]);
               }
            } else {
               player.paint(g, player.attrs[8], player.attrs[9]);
            }
         }
      }

      for(index = 0; index < enemyUnits.length; ++index) {
         Actor enemy;
         if ((enemy = enemyUnits[index]).hasFlag(16)) {
            enemy.paint(g, enemy.attrs[8], enemy.attrs[9]);
            if (currentAction[0] == 0) {
               switch(actionType) {
               case 2:
                  if (targetIndex == index) {
                     playerUnits[activeIndex].paint(g, enemy.attrs[8], enemy.attrs[9]);
                  }
                  break;
               case 3:
                  if (!enemy.hasFlag(512) && !enemy.hasFlag(256) && enemy.hasFlag(8)) {
                     playerUnits[activeIndex].paint(g, enemy.attrs[8], enemy.attrs[9]);
                  }
               }
            }
         }
      }

      GameCore.endFrame(g);
   }

   /**
    * Rewards are given only on a win. Each enemy adds its stats[11] as experience while the hero's
    * stats[16] + 1 is below the current level threshold, and it drops with the chance in its
    * enemyInfo column 7. A drop gives money, an item from column 8 and equipment from column 9.
    */
   private static void computeReward() {
      if (battleResult == 1) {
         reportPages.removeAllElements();
         rewardLines.removeAllElements();
         expLines.removeAllElements();
         levelUpLines.removeAllElements();
         Vector itemNames = new Vector();
         Vector itemCounts = new Vector();
         int exp = 0;
         int gold = 0;

         for(int index = 0; index < enemyUnits.length; ++index) {
            Actor enemy = enemyUnits[index];
            // experience is only granted below the current level threshold
            if (GameCore.heroes[0].stats[16] + 1 < GameCore.levelThresholds[GameCore.levelIndex]) {
               exp += enemy.stats[11];
            }

            if (MathUtil.rollChance(BattleData.enemyInfo[enemy.attrs[14]][7])) {
               gold += enemy.getMoney();
               short itemId;
               if ((itemId = BattleData.enemyInfo[enemy.attrs[14]][8]) != -1) {
                  ItemRef item;
                  // Each item drop gets its own line even when its name repeats.
                  Player.addItem(item = ItemRef.create(0, itemId));
                  itemNames.addElement(item.getName());
                  itemCounts.addElement(String.valueOf(1));
               }

               short equipId;
               if ((equipId = BattleData.enemyInfo[enemy.attrs[14]][9]) != -1) {
                  ItemRef equip;
                  Player.stashItem(equip = ItemRef.create(1, equipId));
                  // Equipment with the same name is merged into one line; two enemies dropping the
                  // same piece give "name X2".
                  if (!itemNames.contains(equip.getName())) {
                     itemNames.addElement(equip.getName());
                     itemCounts.addElement(String.valueOf(1));
                  } else {
                     int position = itemNames.indexOf(equip.getName());
                     int count = Integer.parseInt((String)itemCounts.elementAt(position)) + 1;
                     itemCounts.removeElementAt(position);
                     itemCounts.insertElementAt(String.valueOf(count), position);
                  }
               }
            }
         }

         for(int index = 0; index < itemNames.size(); ++index) {
            rewardLines.addElement(new StringBuffer().append("").append(itemNames.elementAt(index)).append(" X").append(itemCounts.elementAt(index)).toString());
         }

         if (doubleGold) {
            gold *= 4;
         }

         GameCore.heroes[0].addMoney(gold);
         rewardLines.addElement(new StringBuffer().append("\u91d1\u94b1 ").append(gold).toString());

         // Every player gets the full experience total, not a share: 3 enemies worth 10 each give
         // every player 30, or 60 with doubleExp.
         for(int index = 0; index < playerUnits.length; ++index) {
            Player player = (Player)playerUnits[index];
            if (doubleExp) {
               player.stats[31] += exp * 2;
            } else {
               player.stats[31] += exp;
            }

            if (doubleExp) {
               expLines.addElement(new StringBuffer().append("[").append(player.getName()).append("]\u5f97\u7ecf\u9a8c").append(exp * 2).toString());
            } else {
               expLines.addElement(new StringBuffer().append("[").append(player.getName()).append("]\u5f97\u7ecf\u9a8c").append(exp).toString());
            }

            int level;
            // A level gained is reported on the experience page right after that player's line.
            if ((level = player.levelUp()) != -1) {
               expLines.addElement(new StringBuffer().append("[").append(player.getName()).append("]\u5347\u81f3").append(level).append("\u7ea7").toString());
            }
         }

         messageIndex = 0;
         String page;
         int line;
         // each page joins its lines with '&'
         if (rewardLines.size() > 0) {
            page = "";

            for(line = 0; line < rewardLines.size(); ++line) {
               page = new StringBuffer().append(page).append((String)rewardLines.elementAt(line)).append("&").toString();
            }

            reportPages.addElement(page);
         }

         if (expLines.size() > 0) {
            page = "";

            for(line = 0; line < expLines.size(); ++line) {
               page = new StringBuffer().append(page).append((String)expLines.elementAt(line)).append("&").toString();
            }

            reportPages.addElement(page);
         }

         if (levelUpLines.size() > 0) {
            page = "";

            for(line = 0; line < levelUpLines.size(); ++line) {
               page = new StringBuffer().append(page).append((String)levelUpLines.elementAt(line)).append("&").toString();
            }

            reportPages.addElement(page);
         }
      }

      // Clears the keys so that the press that ended the battle does not also turn the first page.
      KeyState.reset();
   }

   private static void resultWait() {
      updateUnits();
      // Before the last threshold, once the hero has reached it, any key opens screen 43.
      if (GameCore.levelIndex < GameCore.levelThresholds.length - 1 && GameCore.heroes[0].stats[16] + 1 >= GameCore.levelThresholds[GameCore.levelIndex] && KeyState.anyPressed()) {
         forceNext = true;
         GameCore.showScreen((byte)43);
      }

      // On a win with pages, each key press shows the next page, and passing the last one starts
      // unloading.
      if (battleResult == 1 && reportPages.size() > 0) {
         if (KeyState.anyPressed()) {
            KeyState.reset();
            ++messageIndex;
            scrollOffset = 0;
            if (messageIndex >= reportPages.size()) {
               setState((byte)8);
            }
         }
      } else if (timers[0]++ > 20) {
         setState((byte)8);
      }

   }

   // after the level cap prompt, the page it held up goes on
   public static final void nextPage() {
      // Each page starts scrolled to the top. Outside a win the index is left alone.
      scrollOffset = 0;
      if (battleResult == 1 && ++messageIndex >= reportPages.size()) {
         setState((byte)8);
      }
   }

   private static void drawResultScreen(Graphics g) {
      drawBackground(g, 0, 0);
      // The frame is darkened under the units and text; only a loss, a win or an escape shows
      // anything.
      MathUtil.fillOverlay(g, 0, 0, 176, 220, Integer.MIN_VALUE);
      drawUnits(g, 0, 0);
      switch(battleResult) {
      case -1:
         g.setColor(16777215);
         GameMenu2.drawMessageDefault(g, "\u6218\u6597\u5931\u8d25");
         break;
      case 1:
         if (reportPages.size() > 0 && messageIndex < reportPages.size()) {
            String page = (String)reportPages.elementAt(messageIndex);
            int[] rect = GameMenu2.getFrameRectsById(196611)[0];
            GameMenu2.drawPanelFrame(g, rect, 198955, new int[]{10878975}, false, false, false, false, 0);
            g.setColor(16777215);
            int textHeight;
            // scroll text that is taller than the panel
            if ((textHeight = GameMenu2.drawTextInRect(g, page, scrollOffset, rect, 17)) > rect[4]) {
               scrollOffset -= 3;
            }

            if (-scrollOffset > textHeight) {
               scrollOffset = rect[4];
            }
         }
         break;
      case 2:
         g.setColor(16777215);
         GameMenu2.drawMessageDefault(g, "\u9003\u8dd1\u6210\u529f");
         break;
      default:
         break;
      }

   }

   private static void resetUnload() {
      loadProgress = 0;
   }

   /**
    * Once unloading reaches 100, each player gets back its saved state with effects and modifiers
    * cleared, and the flag 2048 from battle type 2 is removed. After a loss or escape the enemies
    * lose flags 8 and 16. After a win, players with flag 256 are reset silently. Control then
    * returns to GameCore according to the battle type.
    */
   private static void finishBattle() {
      unloadStep();
      if (loadProgress >= 100) {
         int index;
         for(index = 0; index < playerUnits.length; ++index) {
            Player player = (Player)playerUnits[index];
            player.restoreState();
            player.clearActiveEffects();
            player.revertModifiers();
            player.clearEffects();
            switch(instance.stats[31]) {
            case 2:
               player.removeFlags(2048);
               break;
            default:
            }
         }

         if (resultSlot != -1) {
            GameCore.battleResults[resultSlot] = battleResult;
         }

         switch(battleResult) {
         case -1:
         case 2:
            for(index = 0; index < enemyUnits.length; ++index) {
               Actor enemy;
               (enemy = (EnemyUnit)enemyUnits[index]).removeFlags(8);
               enemy.removeFlags(16);
            }
            break;
         case 1:
            for(index = 0; index < playerUnits.length; ++index) {
               Actor player;
               if ((player = playerUnits[index]).hasFlag(256)) {
                  player.resetSilently();
               }
            }
         }

         switch(instance.stats[31]) {
         case 0:
            GameCore.setGameState((byte)4);
            break;
         case 1:
            GameCore.cleanupBattle();
            // In battle type 1 a loss goes to game state 5 and pops a menu; any other result goes
            // to game state 8.
            if (battleResult == -1) {
               GameCore.setGameState((byte)5);
               GameMenu2.popMenu();
            } else {
               GameCore.setGameState((byte)8);
            }
            break;
         case 2:
            GameCore.cleanupBattle();
            GameCore.setGameState((byte)8);
            break;
         case 3:
            // Battle type 3 resets every player whatever the result, before game state 8.
            for(index = 0; index < playerUnits.length; ++index) {
               playerUnits[index].resetSilently();
            }

            GameCore.cleanupBattle();
            GameCore.setGameState((byte)8);
         }

      }
   }

   /**
    * Shows the unload progress with the same drawing as the loading screen.
    */
   private static void drawUnloading(Graphics g) {
      drawBackground(g, 0, 0);
      GameCore.endFrame(g);
      g.setColor(16711680);
      g.drawString(new StringBuffer().append("\u8f7d\u5165").append(loadProgress).toString(), 88, 110, 17);
   }
}
