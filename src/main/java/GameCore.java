import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine core: the full-screen canvas and its loop, the game states, the map scene with its
 * actors, scripts and cutscenes, the battle hand-off, the shop and SMS screens, and the save records.
 */
public final class GameCore extends Canvas implements Runnable {
    // game states
    private static final byte STATE_TITLE = 2;
    private static final byte STATE_MAP = 4;
    private static final byte STATE_GAME_OVER = 5;
    private static final byte STATE_BATTLE = 6;
    /**
     * Never kept in gameState: setGameState clears the script wait and stores STATE_MAP instead.
     */
    private static final byte STATE_MAP_EVENT = 8;
    private static final byte STATE_MORE_GAMES = 44;

    public static GameCore instance;
    /**
     * The loop aims at one tick per msPerTick ms.
     */
    public static int msPerTick = 80;
    // the title skips an empty recommend item on this platform
    public static int platformType = 2;
    static boolean running;
    private static byte gameState;
    public static byte returnState;

    // map and actors
    public static TileMap2 mapData;
    public static int objectTotal;
    public static Actor[] staticActors;
    /**
     * Holds at most 80 scene entries, the cap in rebuildEntries; hero entries use ids 80 and up.
     */
    public static short[] staticIndex = new short[80];
    private static int staticCount;
    public static Player[] dynamicActors;
    public static Player[] heroes;
    public static short[] partyIds;
    public static int partySize;
    public static Player player;
    public static Player activeHero;
    public static Actor activeActor;
    public static int[] moveBounds = new int[4];
    public static int cameraX;
    public static int cameraY;
    public static short[] cameraPos = new short[2];
    /**
     * One more than the 82 entry numbers that addEntry can encode, -1..-83 in a map cell.
     */
    private static short[] entryCells = new short[83];
    private static int entryCellCount;

    // animations: one table, indexed by animation id
    public static Animation[] animations;
    public static Image[] animationSheets;
    public static int excludedIdA = 6;
    public static int excludedIdB = 6;
    public static int excludedIdC = 6;
    public static short effectSpriteId = 5;
    private static final int ICON_ANIMATION = 6;
    public static Image digitImage;

    // actor classes (attrs[0]): the class each one creates, and its class flags (16 no animation, 64 solid)
    public static final byte[] classTypes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * Indexed by attrs[0], like classTypes.
     */
    public static final int[] classFlags = {64, 64, 64, 64, 0, 64, 16, 16, 16, 0};

    // scripts and cutscenes
    public static Actor activeTrigger;
    public static String[] triggerData;
    private static String[] script;
    private static int scriptLine;
    private static Actor scriptActor;
    private static boolean scriptWaits;
    private static Actor talkTarget;
    public static byte[][][] tracks;
    public static int trackSet = -1;
    public static int trackTime;
    public static int tick;
    public static int focusDirection = -1;

    // battle
    public static short[][] unitTypes;
    public static short[] battleResults = new short[4];
    public static boolean fromBattle;
    private static Actor encounter;
    // the result slot of a map enemy's battle
    private static final int ENCOUNTER_RESULT = 3;
    // a map enemy that was escaped from or that won waits at its post for restTicks before it chases again
    private static Actor restingEnemy;
    private static int restTicks;
    /**
     * levelIndex indexes this table; grant() raises it no further than 2.
     */
    public static int[] levelThresholds = {7, 40, 61};
    public static int levelIndex;

    // menus, shops and the SMS screens
    public static int nextMenu = -1;
    public static int shopIndex;
    public static int shopType = 1;
    public static boolean bonusActive;
    public static boolean skill4Unlocked;
    public static boolean skill5Unlocked;
    public static int dialogX;
    public static int dialogY;
    public static int dialogW;
    public static int dialogH;
    private static boolean shopScreen;
    private static byte smsScreen;
    private static String smsResult;
    private static boolean smsBusy;

    // tasks and saving
    public static String[] taskTexts = {"剿灭山贼", "村长请你去东边打败山贼头目，为民除害。"};
    public static short[] taskStates = new short[1];
    public static int saveSlot = 1;
    public static int savedMoney;

    // Scene of map 0. attrs: 0 class, 1 id, 2 flags, 3 state, 4 draw layer, 5 script, 6 animation,
    // 7 action, 8/9 x/y, 10-13 area, 14 data id, 15 direction, 16.. class data
    private static final short[][] heroData = {
        {0, 1, 8216, 0, 0, -1, 0, 0, 80, 80, 0, 0, 0, 0, 0, 3, 3, 0},
        {0, 2, 16408, 0, 0, -1, 1, 0, 80, 64, 0, 0, 0, 0, 1, 3, 3, 0}};
    private static final short[][] sceneData = {
        {8, 17, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 3, -1, 0, -1, 0, 1},
        {5, 10, 24, 0, 0, 0, 2, 0, 128, 80, 0, 0, 0, 0, 0, 3},
        {5, 11, 24, 0, 0, 1, 2, 0, 176, 128, 0, 0, 0, 0, 0, 2},
        {5, 12, 24, 0, 0, 2, 2, 0, 240, 80, 0, 0, 0, 0, 0, 3},
        {4, 13, 24, 0, 0, 3, 6, 0, 80, 176, 0, 0, 0, 0, 0, 0},
        {7, 14, 8, 0, 0, -1, -1, 0, 330, 230, 300, 200, 360, 260, 0, 0},
        {1, 15, 24, 0, 0, 6, 2, 0, 200, 240, 0, 0, 0, 0, 0, 0, 4, 64, 64, 0},
        {2, 16, 24, 0, 0, -1, 2, 0, 360, 120, 296, 56, 424, 184, 0, 0, 17, 3, 0, 0},
        {8, 18, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 3, -1, 0, -1, 0, -1, 0, 1},
        {5, 19, 24, 0, 0, 4, 2, 0, 440, 216, 0, 0, 0, 0, 0, 0},
        {3, 20, 24, 0, 0, 5, 2, 0, 260, 300, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {6, 21, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0},
        {5, -1, 16, 0, 1, -1, -1, 0, 400, 300, 0, 0, 0, 0, 0, 0},
        {5, 22, 0, 0, 0, -1, 2, 0, 300, 180, 0, 0, 0, 0, 0, 1},
        {8, 23, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, -1, 0, -1, 0, -1, 0, 1},
        {8, 24, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 1, 3, -1, 0, -1, 0, -1, 0, 1}};
    // enemy templates for spawnUnit: class 9 (EnemyUnit), attrs[14] = enemy id
    private static final short[][] enemyTemplates = {
        {9, 100, 24, 5, 0, -1, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {9, 101, 24, 5, 0, -1, 4, 0, 0, 0, 0, 0, 0, 0, 1, 0}};
    // Scripts, one command a line: M say, T give task, K set task state, ?task,state,n skip n lines
    // unless the task is in that state, S open shop row, B battle (BattleManager actor, result slot),
    // V save (when it fails, a failure line in place of the next line), C cutscene, G give money, H hide actor, E end.
    private static final String[][] scripts = {
        {"M老汉：少侠，欢迎来到青石村。", "M老汉：东边树林里常有山贼出没，出门可要小心。"},
        {"?0,0,3", "M村长：山贼头目盘踞在东边，请少侠为民除害！", "T0", "E",
            "?0,1,2", "M村长：山贼头目还在东边作恶。", "E",
            "?0,99,4", "M村长：多谢少侠！这点银两请收下。", "K0,100", "G500", "E",
            "M村长：青石村又恢复了太平。"},
        {"M掌柜：客官，看看需要点什么？", "S1"},
        {"V", "M进度已保存。"},
        {"?0,1,6", "M山贼头目：哪来的毛头小子，找死！", "B18,0", "K0,99", "M山贼头目：饶命！小的再也不敢了。", "H19", "E",
            "M山贼头目：哼，没事别来烦我。"},
        {"M木人桩：（一具练功用的木人桩，挥拳打去，它也会还手。）", "B23,1", "M练完一趟拳脚，浑身舒坦。"},
        {"M武师：年轻人，让老夫试试你的身手。", "B24,2", "M武师：功夫还差得远呢，回去好好练吧。"}};
    // InteractTrigger scripts, by trigger actor id
    private static final short[] triggerIds = {14};
    private static final String[][] triggerScripts = {{"M一阵风吹过，树林里似乎有人影晃动……", "C0"}};
    // cutscene tracks: keyframes of 9 bytes (time, action, direction, x, y, flags) and the actor each one moves
    private static final short[][] trackActors = {{22}};

    static {
        // One byte array per actor listed in the matching trackActors row.
        tracks = new byte[][][]{{{0, 0, 3, -1, 1, 44, 0, (byte) 180, 1, 0, 20, 3, -1, 1, 104, 0, (byte) 180, 1, 0, 30, 0, -1, 1, 104, 0, (byte) 180, 10}}};
        unitTypes = enemyTemplates;
    }

    public GameCore() {
        // The drawing code assumes a 176x220 screen throughout.
        setFullScreenMode(true);
        instance = this;
    }

    public static final void init() {
        try {
            new Stage();
            new GameMenu();
            GameMenu2.resetAndLoadUi();
            GameMenu2.loadUiImages();
            digitImage = MathUtil.loadImage("num");
            // Sizes the animation tables before any map load fills them.
            initAnimations();
            objectTotal = readObjectTotal();
            // objectTotal must be known before TileMap2.objects is sized.
            TileMap2.objects = new Sprite[objectTotal];
            setGameState(STATE_TITLE);
        } catch (Exception e) {
            // On a failure gameState stays 0, which update and draw have no case for, so nothing
            // runs.
            e.printStackTrace();
        }
    }

    public final void run() {
        init();
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            KeyState.update();
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Sleeps for what is left of the tick, at least 10 ms: a 50 ms update sleeps 30 ms, a
            // 75 ms one sleeps 10 ms.
            long rest = msPerTick - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        KeyState.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        KeyState.keyReleased(keyCode);
    }

    public static final void update() {
        // An open SMS screen takes every tick; the game underneath is frozen.
        if (smsScreen != 0) {
            updateSmsScreen();
            return;
        }
        switch (gameState) {
            case STATE_TITLE:
                GameMenu2.reenterCurrentMenu();
                break;
            case STATE_MORE_GAMES:
                GameMenu2.reenterCurrentMenu();
                GameMenu.update();
                break;
            case STATE_MAP:
                updateMap();
                break;
            case STATE_BATTLE:
                if (BattleManager.paused) {
                    GameMenu2.reenterCurrentMenu();
                } else {
                    // Only while menu 120 is the current menu.
                    if (KeyState.isJustPressed(131072) && GameMenu2.currentMenu == 120) {
                        // the right soft key pauses the battle and opens the consumption center
                        fromBattle = true;
                        BattleManager.paused = true;
                        KeyState.reset();
                        showScreen((byte) 27);
                        return;
                    }
                    BattleManager.update();
                }
                break;
            case STATE_GAME_OVER:
                if (KeyState.anyPressed()) {
                    KeyState.reset();
                    setGameState(STATE_TITLE);
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        draw(g);
    }

    public static final void draw(Graphics g) {
        g.setFont(Fonts.smallFont);
        switch (gameState) {
            case STATE_TITLE:
                fillScreen(g, 0);
                GameMenu2.drawMenuStack(g);
                break;
            case STATE_MORE_GAMES:
                GameMenu.paint(g);
                break;
            case STATE_MAP:
                if (shopScreen) {
                    fillScreen(g, 0);
                } else {
                    drawMap(g);
                }
                if (GameMenu2.messageShown) {
                    g.setColor(16777215);
                    GameMenu2.drawMessage(g);
                }
                GameMenu2.drawMenuStack(g);
                break;
            case STATE_BATTLE:
                if (BattleManager.paused) {
                    // the menus opened from the battle (108 and its shops) cover it, whatever its state
                    fillScreen(g, 0);
                    GameMenu2.drawMenuStack(g);
                } else {
                    BattleManager.paint(g);
                }
                break;
            case STATE_GAME_OVER:
                fillScreen(g, 0);
                g.setColor(16777215);
                GameMenu2.drawMessageDefault(g, "胜败乃兵家常事，请重新来过");
                break;
        }
        if (smsScreen != 0) {
            drawSmsScreen(g);
        }
    }

    // Main state change: 2 title, 4 map, 5 game over, 8 map resuming the running event, 44 more games.
    public static final void setGameState(byte state) {
        // Leaving a battle always goes through endBattle before the new state is set up.
        if (gameState == STATE_BATTLE && state != STATE_BATTLE) {
            endBattle(state);
        }
        switch (state) {
            case STATE_TITLE:
                shopScreen = false;
                fromBattle = false;
                while (GameMenu2.currentMenu != -1) {
                    GameMenu2.popMenu();
                }
                GameMenu2.pushMenu(0);
                break;
            case STATE_MORE_GAMES:
                // Entering this state again keeps the first returnState.
                if (gameState != STATE_MORE_GAMES) {
                    returnState = gameState;
                    GameMenu.initMenu();
                }
                break;
            case STATE_MAP_EVENT:
                scriptWaits = false;
                shopScreen = false;
                state = STATE_MAP;
                break;
            case STATE_MAP:
                shopScreen = false;
                break;
            case STATE_GAME_OVER:
                // Game over drops any running script.
                script = null;
                break;
        }
        gameState = state;
    }

    public static final void exit() {
        running = false;
        CMIDlet.midlet.notifyDestroyed();
    }

    // ---------------------------------------------------------------- resources

    // A data file of /bin/, read whole so that skip() and read() are never cut short.
    public static final DataInputStream openResource(String name) {
        try {
            // Answers null when the file is missing or cannot be read.
            InputStream in = GameCore.class.getResourceAsStream("/bin/" + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (Exception e) {
            return null;
        }
    }

    private static int readObjectTotal() throws Exception {
        DataInputStream in = openResource("map.bin");
        // One section count byte, then count + 1 ints; the int read after skipping sections[3]
        // bytes gives the total, e.g. 44 gives 10.
        int[] sections = new int[in.readByte() + 1];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = in.readInt();
        }
        in.skip(sections[3]);
        int total = in.readInt() / 4 - 1;
        in.close();
        return total;
    }

    private static void initAnimations() throws Exception {
        DataInputStream in = openResource("animation.bin");
        // Only the count is needed here; the entries are loaded per map.
        int count = in.readShort();
        in.close();
        animations = new Animation[count];
        animationSheets = new Image[count];
    }

    public static final void loadAnimation(String file, int[] ids, Animation[] anims, Image[] sheets) {
        Animation.load(file, ids, anims, sheets);
    }

    public static final void unloadAnimations(int[] ids, Animation[] anims, Image[] sheets) {
        for (int i = 0; i < ids.length; i++) {
            // Ids out of range are ignored; a nulled entry is read again by the next load.
            if (ids[i] >= 0 && ids[i] < anims.length) {
                anims[ids[i]] = null;
                sheets[ids[i]] = null;
            }
        }
    }

    // ---------------------------------------------------------------- new game, map and actors

    public static final void newGame(int map) {
        while (GameMenu2.currentMenu != -1) {
            GameMenu2.popMenu();
        }
        GameMenu2.messageShown = false;
        Player.ownedEquipment.clear();
        Player.ownedItems.clear();
        Player.taskIds.removeAllElements();
        Player.nextItemId = 0;
        BattleManager.doubleExp = false;
        BattleManager.doubleGold = false;
        bonusActive = false;
        skill4Unlocked = false;
        skill5Unlocked = false;
        levelIndex = 0;
        GameMenu2.potionUseCount = 0;
        GameMenu2.elixirUseCount = 0;
        for (int i = 0; i < taskStates.length; i++) {
            taskStates[i] = 0;
        }
        for (int i = 0; i < battleResults.length; i++) {
            battleResults[i] = 0;
        }
        loadMap(map);
        // partySize is set only after loadMap, so findActor during loadMap scans whatever party
        // already exists.
        partySize = heroData.length;
        heroes = new Player[partySize];
        partyIds = new short[partySize];
        for (int i = 0; i < partySize; i++) {
            heroes[i] = (Player) createActor(copy(heroData[i]));
            partyIds[i] = heroes[i].attrs[1];
        }
        // Assumes heroData has at least two rows.
        heroes[1].partner = heroes[0];
        // The same array object as heroes, not a copy.
        dynamicActors = heroes;
        player = heroes[0];
        activeActor = player;
        activeHero = player;
        GameMenu2.bindRole(player);
        setGameState(STATE_MAP);
    }

    private static void loadMap(int map) {
        if (mapData != null) {
            // The previous map's objects and tiles are released before the next one loads.
            mapData.unloadObjects();
            mapData.releaseTiles();
        }
        mapData = TileMap2.load(map);
        moveBounds[0] = 0;
        moveBounds[1] = 0;
        moveBounds[2] = mapData.pixelWidth;
        moveBounds[3] = mapData.pixelHeight;
        entryCellCount = 0;
        script = null;
        scriptActor = null;
        activeTrigger = null;
        triggerData = null;
        trackSet = -1;
        staticActors = new Actor[sceneData.length];
        for (int i = 0; i < sceneData.length; i++) {
            staticActors[i] = createActor(copy(sceneData[i]));
        }
        // the task giver shows the task's mark until it is handed in
        findActor(11).taskMarks.addElement("0");
        // Asks for every id; Animation.load leaves entries that are already loaded alone.
        int[] ids = new int[animations.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        loadAnimation("animation.bin", ids, animations, animationSheets);
    }

    private static short[] copy(short[] row) {
        // Every actor owns its attrs, so the scene tables stay unchanged and a save writes only
        // the actors' copies.
        short[] attrs = new short[row.length];
        System.arraycopy(row, 0, attrs, 0, row.length);
        return attrs;
    }

    private static Actor createActor(short[] attrs) {
        Actor actor;
        // attrs[0] 5, and any class without a case, makes an IdleState.
        switch (classTypes[attrs[0]]) {
            case 0:
                actor = new Player();
                break;
            case 1:
                actor = new MoveState();
                break;
            case 2:
                actor = new PlayerActor();
                break;
            case 3:
                actor = new MonsterActor();
                break;
            case 4:
                actor = new Marker();
                break;
            case 6:
                actor = new Monster();
                break;
            case 7:
                actor = new InteractTrigger();
                break;
            case 8:
                actor = new BattleManager();
                break;
            case 9:
                actor = new EnemyUnit();
                break;
            default:
                actor = new IdleState();
                break;
        }
        actor.setAttributes(attrs);
        return actor;
    }

    public static final void initActor(Actor actor) {
        actor.trackIndex = -1;
        actor.frameIndex = 0;
        actor.inScript = false;
        setBounds(actor);
    }

    private static void setBounds(Actor actor) {
        // A 12x8 box around the origin: at (100, 50) it spans (94, 46) to (106, 54).
        actor.boundBox[0] = (short) (actor.attrs[8] - 6);
        actor.boundBox[1] = (short) (actor.attrs[9] - 4);
        actor.boundBox[2] = (short) (actor.attrs[8] + 6);
        actor.boundBox[3] = (short) (actor.attrs[9] + 4);
    }

    public static final Actor spawnUnit(short[] template, boolean onMap) {
        return createActor(copy(template));
    }

    /**
     * Heroes are searched before the scene; the first match wins, null when none.
     */
    public static final Actor findActor(int id) {
        for (int i = 0; i < partySize; i++) {
            if (heroes[i].attrs[1] == id) {
                return heroes[i];
            }
        }
        if (staticActors != null) {
            for (int i = 0; i < staticActors.length; i++) {
                if (staticActors[i] != null && staticActors[i].attrs[1] == id) {
                    return staticActors[i];
                }
            }
        }
        return null;
    }

    private static void updateMap() {
        // An open menu takes the whole tick.
        if (GameMenu2.currentMenu != -1) {
            GameMenu2.reenterCurrentMenu();
            return;
        }
        if (GameMenu2.messageShown) {
            if (KeyState.isJustPressed(327680)) {
                GameMenu2.messageShown = false;
                KeyState.reset();
            }
            return;
        }
        // A queued trigger starts only when no script runs, and only once.
        if (triggerData != null && script == null) {
            startScript(triggerData, activeTrigger);
            triggerData = null;
        }
        if (script != null) {
            runScriptLines();
            // Stops this tick when a line opened a message or a menu, or left the map state.
            if (gameState != STATE_MAP || GameMenu2.currentMenu != -1 || GameMenu2.messageShown) {
                return;
            }
        } else if (trackSet == -1) {
            if (KeyState.isJustPressed(65536)) {
                KeyState.reset();
                GameMenu2.bindRole(player);
                GameMenu2.pushMenu(101);
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                KeyState.reset();
                GameMenu2.bindRole(player);
                showScreen((byte) 27);
                return;
            }
            if (KeyState.isJustPressed(262144)) {
                // Lives for one tick: runScript compares against it during updateActors, which
                // clears it afterwards.
                talkTarget = actorInFront();
            }
        }
        updateActors();
        // An actor's update created a battle, so this is a map encounter, reported in
        // ENCOUNTER_RESULT.
        if (BattleManager.instance != null) {
            startBattle(ENCOUNTER_RESULT);
            return;
        }
        // Centres the leader on the 176x220 screen within the map: on a 320 px wide map, x 300
        // gives 212, clamped to 144.
        cameraX = clamp(player.attrs[8] - 88, mapData.pixelWidth - 176);
        cameraY = clamp(player.attrs[9] - 110, mapData.pixelHeight - 220);
    }

    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        // The lower bound comes last, so a map smaller than the screen pins the camera to 0.
        return value < 0 ? 0 : value;
    }

    private static void updateActors() {
        rebuildEntries();
        boolean cutscene = trackSet != -1;
        // Track time advances once every 3 ticks.
        trackTime = tick / 3;
        for (int i = 0; i < partySize; i++) {
            Player hero = heroes[i];
            // During a script or a cutscene the heroes are refreshed but do not act.
            if (hero.hasFlag(8)) {
                hero.refreshSpriteFrame();
                if (script == null && !cutscene) {
                    hero.updateState();
                }
            }
        }
        boolean playing = false;
        for (int i = 0; i < staticActors.length; i++) {
            Actor actor = staticActors[i];
            if (actor == null) {
                continue;
            }
            if (cutscene && actor.trackIndex >= 0) {
                actor.refreshSpriteFrame();
                actor.advanceAnimFrame();
                // The cutscene lasts as long as any track actor still has a track after advancing.
                playing |= actor.trackIndex >= 0;
            } else if (actor == restingEnemy && restTicks > 0) {
                // The resting enemy does nothing but count down.
                restTicks--;
            } else if (actor.hasFlag(8)) {
                actor.inScript = false;
                actor.refreshSpriteFrame();
                // The first actor whose update answers 1 while a battle exists is the encounter.
                if (actor.updateState() == 1 && BattleManager.instance != null && encounter == null) {
                    encounter = actor;
                }
            }
        }
        talkTarget = null;
        tick++;
        if (cutscene && !playing) {
            trackSet = -1;
        }
    }

    private static void rebuildEntries() {
        // Clears last tick's cells back to 0 before entering everyone again.
        for (int i = 0; i < entryCellCount; i++) {
            mapData.writeValue((byte) 2, entryCells[i], (byte) 0);
        }
        entryCellCount = 0;
        staticCount = 0;
        for (int i = 0; i < staticActors.length && staticCount < 80; i++) {
            Actor actor = staticActors[i];
            if (actor != null && actor.hasFlag(16)) {
                staticIndex[staticCount] = (short) i;
                addEntry(actor, staticCount++);
            }
        }
        // the followers first, so that the leader is drawn over a follower on its cell
        for (int i = partySize; --i >= 0; ) {
            if (heroes[i].hasFlag(16)) {
                addEntry(heroes[i], 80 + i);
            }
        }
    }

    private static void addEntry(Actor actor, int id) {
        setBounds(actor);
        int x = actor.attrs[8];
        int y = actor.attrs[9];
        if (x < 0 || y < 0 || x >= mapData.pixelWidth || y >= mapData.pixelHeight) {
            return;
        }
        int cell = mapData.readCell((byte) 2, x, y);
        int entry;
        // Cells hold entries as -(entry + 1), so entry 4 is stored as -5; 0 is free; any other
        // value takes no entry.
        if (cell < 0 && cell > -84) {
            entry = -cell - 1;
        } else if (cell == 0 && entryCellCount < entryCells.length) {
            entry = entryCellCount;
            // The index of the written cell is kept so the next rebuild can clear it.
            entryCells[entryCellCount++] = mapData.writeCell((byte) 2, x, y, (byte) -(entry + 1));
            TileMap2.entryCounts[entry] = 0;
        } else {
            return;
        }
        // At most 5 ids per cell; more are dropped.
        if (TileMap2.entryCounts[entry] < 5) {
            TileMap2.entryIds[5 * entry + TileMap2.entryCounts[entry]++] = (short) id;
        }
    }

    // The scene actor with a script that the leader faces, within talking distance.
    private static Actor actorInFront() {
        int x = player.attrs[8];
        int y = player.attrs[9];
        // Direction 0 left, 1 right, 2 up, anything else down; the probe point is 16 px ahead.
        switch (player.attrs[15]) {
            case 0:
                x -= 16;
                break;
            case 1:
                x += 16;
                break;
            case 2:
                y -= 16;
                break;
            default:
                y += 16;
                break;
        }
        for (int i = 0; i < staticActors.length; i++) {
            Actor actor = staticActors[i];
            // Only entered actors with a script, within 14 px of the probe point on both axes.
            if (actor != null && actor.attrs[5] >= 0 && actor.hasFlag(16)
                    && Math.abs(actor.attrs[8] - x) <= 14 && Math.abs(actor.attrs[9] - y) <= 14) {
                return actor;
            }
        }
        return null;
    }

    private static void drawMap(Graphics g) {
        fillScreen(g, 0);
        mapData.render(g, cameraX, cameraY, true);
    }

    // ---------------------------------------------------------------- scripts and cutscenes

    // Called by a scripted actor each tick: starts its script when the leader talks to it.
    public static final void runScript(Actor actor, boolean inBattle) {
        if (!inBattle && script == null && actor == talkTarget && trackSet == -1) {
            // The speaker turns to face the leader.
            actor.setDirection(Actor.opposite(player.attrs[15]));
            startScript(scripts[actor.attrs[5]], actor);
        }
        // True only while this actor's own script runs.
        actor.inScript = script != null && scriptActor == actor;
    }

    public static final String[] loadTriggerData(int id) {
        for (int i = 0; i < triggerIds.length; i++) {
            if (triggerIds[i] == id) {
                return triggerScripts[i];
            }
        }
        return null;
    }

    private static void startScript(String[] lines, Actor actor) {
        script = lines;
        scriptLine = 0;
        scriptActor = actor;
        scriptWaits = false;
    }

    // Runs script lines until one waits: a message, a menu (a shop), a battle or a cutscene.
    private static void runScriptLines() {
        // Runs any number of lines in one tick until one waits.
        while (script != null && !scriptWaits && trackSet == -1 && !GameMenu2.messageShown && GameMenu2.currentMenu == -1) {
            if (scriptLine >= script.length) {
                script = null;
                scriptActor = null;
                return;
            }
            String line = script[scriptLine++];
            char command = line.charAt(0);
            // Message text is not parsed, so it may contain commas.
            int[] args = command == 'M' ? null : parseArgs(line.substring(1));
            switch (command) {
                case 'M':
                    GameMenu2.showMessage(line.substring(1));
                    break;
                case 'T':
                    Player.addTask(args[0]);
                    // Taking a task always puts it in state 1.
                    taskStates[args[0]] = 1;
                    break;
                case 'K':
                    taskStates[args[0]] = (short) args[1];
                    break;
                case '?':
                    if (taskStates[args[0]] != args[1]) {
                        // With task 0 in state 0, "?0,0,3" runs the next 3 lines; otherwise it
                        // jumps over them to the next test.
                        scriptLine += args[2];
                    }
                    break;
                case 'S':
                    shopType = args[0];
                    GameMenu2.mainListState[0] = 0; // not on 物品: the shop goes back to the map, not to 101
                    GameMenu2.bindRole(player);
                    GameMenu2.pushMenu(107);
                    break;
                case 'B':
                    ((BattleManager) findActor(args[0])).enterBattle();
                    // The line after B runs only once setGameState(STATE_MAP_EVENT) clears this
                    // wait.
                    scriptWaits = true;
                    startBattle(args[1]);
                    break;
                case 'V':
                    if (!saveRecord("RMS_GAME_HH", saveSlot)) {
                        // On failure the next line is skipped and the failure message takes its
                        // place.
                        scriptLine++;
                        GameMenu2.showMessage("进度保存失败。");
                    }
                    break;
                case 'C':
                    startCutscene(args[0]);
                    break;
                case 'G':
                    heroes[0].addMoney(args[0]);
                    break;
                case 'H':
                    Actor actor = findActor(args[0]);
                    actor.removeFlags(8);
                    actor.removeFlags(16);
                    break;
                default:
                    // E and any unknown command end the script.
                    script = null;
                    scriptActor = null;
                    break;
            }
        }
    }

    /**
     * "18,0" gives {18, 0}; an empty field gives 0, so "" gives {0}. A non-numeric field throws
     * NumberFormatException, which the main loop prints.
     */
    private static int[] parseArgs(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                count++;
            }
        }
        int[] args = new int[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            args[i] = end > start ? Integer.parseInt(text.substring(start, end)) : 0;
            start = end + 1;
        }
        return args;
    }

    private static void startCutscene(int set) {
        trackSet = set;
        trackTime = 0;
        // tick restarts so that trackTime starts at 0 with the cutscene.
        tick = 0;
        for (int i = 0; i < trackActors[set].length; i++) {
            Actor actor = findActor(trackActors[set][i]);
            actor.trackIndex = i;
            actor.frameIndex = 0;
        }
    }

    public static final short toShort(byte high, byte low) {
        // The low byte is masked so it does not sign-extend: high 1 with low (byte) 180 gives 436.
        return (short) (high << 8 | low & 255);
    }

    // ---------------------------------------------------------------- battle

    // Starts the battle of BattleManager.instance; its result goes to battleResults[slot].
    private static void startBattle(int slot) {
        cameraPos[0] = 0;
        cameraPos[1] = 0;
        BattleManager.paused = false;
        // The slot is cleared before the battle writes its result.
        battleResults[slot] = 0;
        // Set directly, not through setGameState, so nothing is released on the way in.
        gameState = STATE_BATTLE;
        BattleManager.start();
        BattleManager.setResultSlot(slot);
    }

    public static final void cleanupBattle() {
        BattleManager.release();
    }

    private static void endBattle(byte next) {
        BattleManager.release();
        while (GameMenu2.currentMenu != -1) {
            GameMenu2.popMenu();
        }
        for (int i = 0; i < partySize; i++) {
            if (heroes[i].hasFlag(256)) {
                heroes[i].resetSilently();
            }
        }
        if (encounter != null) {
            // a beaten map enemy leaves the map; otherwise it goes back to where it started
            encounter.encounterFlag = 0;
            // 1 means the enemy was beaten.
            if (battleResults[ENCOUNTER_RESULT] == 1) {
                encounter.removeFlags(8);
                encounter.removeFlags(16);
            } else {
                encounter.setPosition(encounter.centerX, encounter.centerY);
                encounter.setState((short) 0);
                restingEnemy = encounter;
                // 100 ticks, 8 s at 80 ms a tick.
                restTicks = 100;
            }
            encounter = null;
        }
    }

    // ---------------------------------------------------------------- drawing helpers

    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 176, 220);
    }

    public static final void beginFrame(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.setFont(Fonts.smallFont);
    }

    public static final void endFrame(Graphics g) {
        // Undoes any translation left by the frame's drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 220);
    }

    public static final void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
        if (image != null) {
            g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    // icon sets: 0 marks, 1 portraits, 2 items, 3 statuses; a mark plays and answers true when a cycle ends
    public static final boolean drawIcon(Graphics g, byte set, int id, int x, int y) {
        Animation icons = animations[ICON_ANIMATION];
        if (set == 0) {
            int frames = icons.getFrameCount(0);
            // The mark advances a frame every 4 ticks and reports true on its last frame.
            int frame = tick / 4 % frames;
            icons.drawFrame(g, 0, frame, x, y, false);
            return frame == frames - 1;
        }
        icons.drawFrame(g, set, id, x, y, false);
        return false;
    }

    public static final void setPanelSize(int w, int h) {
        dialogW = w;
        dialogH = h;
        // Centred on the screen: a width of 100 gives dialogX 38.
        dialogX = 88 - (w >> 1);
        dialogY = 110 - (h >> 1);
    }

    // ---------------------------------------------------------------- shop and SMS screens

    // screens over the map and the battle: 25 equipment shop, 26 珍宝阁, 27 consumption center,
    // 28 close the shop screen, 29 back to the paused battle; the others ask to pay by SMS
    public static final void showScreen(byte screen) {
        switch (screen) {
            case 25:
                shopScreen = true;
                GameMenu2.pushMenu(111);
                break;
            case 26:
                shopScreen = true;
                GameMenu2.pushMenu(112);
                break;
            case 27:
                shopScreen = true;
                GameMenu2.pushMenu(108);
                break;
            case 28:
                shopScreen = false;
                shopIndex = 0; // 112/5 opened later from 103 return there, not to 108
                break;
            case 29:
                GameMenu2.popMenu();
                fromBattle = false;
                BattleManager.resume();
                break;
            default:
                // Any other screen opens only if it maps to an SMS service.
                if (smsIndex(screen) >= 0) {
                    smsScreen = screen;
                    smsResult = null;
                    // Cleared so the key that opened the prompt does not also confirm it.
                    KeyState.reset();
                }
                break;
        }
    }

    // Where the pay prompt that follows returns when it closes: 9 is the equipment shop's list.
    public static final void gotoScreen(int screen) {
        smsReturn = screen;
    }

    private static int smsReturn;

    public static final boolean isBusy() {
        return smsBusy || smsScreen != 0;
    }

    /**
     * Screen to service index into the Stage tables; several screens share one service.
     */
    private static int smsIndex(int screen) {
        switch (screen) {
            case 16:
                return 0;
            case 17:
                return 1;
            case 31:
            case 32:
                return 6;
            case 33:
                return 7;
            case 35:
                return 9;
            case 37:
            case 42:
                return 5;
            case 39:
            case 40:
            case 41:
                return 11;
            case 43:
                return 12;
        }
        return -1;
    }

    private static void updateSmsScreen() {
        // Input waits until the sending thread finishes.
        if (smsBusy) {
            return;
        }
        if (smsResult != null) {
            if (KeyState.anyPressed()) {
                KeyState.reset();
                closeSmsScreen();
            }
            return;
        }
        if (KeyState.isJustPressed(327680)) {
            KeyState.reset();
            smsBusy = true;
            // Sending runs on its own thread so the loop keeps drawing the sending text meanwhile.
            new Thread(new Runnable() {
                public void run() {
                    boolean paid = pay(smsIndex(smsScreen));
                    if (paid) {
                        // grant reads smsScreen, which the prompt keeps until it closes.
                        grant(smsScreen);
                    }
                    smsResult = paid ? "发送成功，服务已开通" : "发送失败，服务未开通";
                    // Cleared last, after the result text is set.
                    smsBusy = false;
                }
            }).start();
        } else if (KeyState.isJustPressed(655360)) {
            KeyState.reset();
            closeSmsScreen();
        }
    }

    // Sends the service's SMS through the operator's billing; paid when each of its messages, at least one, was charged.
    private static boolean pay(int service) {
        SmsProvider sender = Stage.smsSender;
        // No sender, or a failed code check, counts as not paid.
        if (sender == null || !Stage.checkCode(service)) {
            return false;
        }
        int count = Stage.counts[service];
        for (int i = 0; i < count; i++) {
            if (!sender.send(Stage.numbers[service], Stage.contents[service])) {
                return false;
            }
        }
        // A service with no messages is never paid.
        return count > 0;
    }

    private static void grant(int screen) {
        switch (screen) {
            case 16:
                for (int i = 0; i < partySize; i++) {
                    Player hero = heroes[i];
                    // At most 5 levels per hero, never past stats[34].
                    for (int n = 0; n < 5 && hero.stats[16] < hero.stats[34]; n++) {
                        hero.applyLevel(hero.stats[16] + 1, false);
                    }
                }
                break;
            case 17:
                BattleManager.doubleExp = true;
                break;
            case 33:
                BattleManager.doubleGold = true;
                bonusActive = true;
                break;
            case 31:
            case 32:
            case 35:
                heroes[0].addMoney(1000);
                break;
            case 37:
            case 42:
                equipIgnoringLevel(screen);
                break;
            case 39:
                skill4Unlocked = true;
                break;
            case 41:
                skill5Unlocked = true;
                break;
            case 40:
                // 105 asks for the skill line under its cursor, 4 or 5
                if (GameMenu2.selectedIndex(GameMenu2.skillCurrentState) == 4) {
                    skill4Unlocked = true;
                } else {
                    skill5Unlocked = true;
                }
                break;
            case 43:
                // Capped at the last threshold index.
                if (levelIndex < levelThresholds.length - 1) {
                    levelIndex++;
                }
                break;
        }
    }

    // Puts on the equipment whose level was too low: the shop's item, or the one picked in the menus.
    private static void equipIgnoringLevel(int screen) {
        ItemRef item;
        Player hero;
        if (screen == 37) {
            item = GameMenu2.selectedShopItem;
            hero = (Player) findActor(GameMenu2.findHeroForItem(item)[1]);
        } else if (GameMenu2.returnToMenu) {
            item = Player.findItem((String) GameMenu2.inventoryItems.elementAt(GameMenu2.selectedIndex(GameMenu2.inventoryState)));
            hero = (Player) findActor(partyIds[GameMenu2.dialogState[0]]);
        } else {
            item = (ItemRef) Player.ownedEquipment.get(GameMenu2.slotItemLists[GameMenu2.currentRoleIndex][GameMenu2.currentSlotIndex]
                    .elementAt(GameMenu2.selectedIndex(GameMenu2.currentSlotState) - 1));
            hero = (Player) findActor(partyIds[GameMenu2.currentRoleIndex]);
        }
        // The level is raised to the item's required level only for equipCard, then restored.
        short level = hero.stats[16];
        hero.stats[16] = item.getStat(2);
        hero.equipCard(item);
        hero.stats[16] = level;
    }

    private static void closeSmsScreen() {
        byte screen = smsScreen;
        // Closed first, before any menu is pushed below.
        smsScreen = 0;
        // the shop that had to be left for the prompt opens again
        if (screen == 31) {
            if (GameMenu2.insufficientFunds) {
                GameMenu2.insufficientFunds = false;
                GameMenu2.pushMenu(5);
            } else if (GameMenu2.tradeSold) {
                GameMenu2.tradeSold = false;
                GameMenu2.pushMenu(107);
            } else if (GameMenu2.lockFlag) {
                GameMenu2.lockFlag = false;
                GameMenu2.pushMenu(113);
            } else if (GameMenu2.currentMenu != 123) {
                GameMenu2.pushMenu(112);
            }
        } else if (screen == 32) {
            if (GameMenu2.tradeFailedNotice) {
                GameMenu2.tradeFailedNotice = false;
            } else {
                GameMenu2.pushMenu(111);
            }
        } else if (screen == 43 && BattleManager.forceNext) {
            // the key that asked turns the victory page, paid or not
            BattleManager.forceNext = false;
            BattleManager.nextPage();
        }
        // A return set by gotoScreen applies after any prompt, then is cleared.
        if (smsReturn == 9) {
            GameMenu2.pushMenu(111);
        }
        smsReturn = 0;
    }

    private static void drawSmsScreen(Graphics g) {
        String text = smsResult != null ? smsResult : smsBusy ? "正在发送短信……" : Stage.testInfo[smsIndex(smsScreen)];
        g.setColor(16777215);
        // a 150x150 box in the middle of the screen; the menus' dialog box stays as they sized it
        MathUtil.drawTextBox(g, text, 0, 13, 35, 150, 150, 20);
        if (smsResult == null && !smsBusy) {
            MathUtil.drawText(g, "确认", 10, GameMenu2.buttonY, 36, 16776960, 0);
            MathUtil.drawText(g, "取消", 170, GameMenu2.buttonY, 40, 16776960, 0);
        }
    }

    // ---------------------------------------------------------------- records

    // Reads record store name; true when it holds a record. The money and game records are loaded.
    public static final boolean hasRecord(String name, int slot) {
        byte[] data = readRecord(name, slot);
        if (data == null) {
            return false;
        }
        if (name.equals("DS_RMS_SAVEMONEY")) {
            // Big-endian, as writeInt in saveRecord writes it.
            savedMoney = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
        } else {
            saveSlot = slot;
        }
        return true;
    }

    private static byte[] readRecord(String name, int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // A slot past the last record reads as none.
            byte[] data = store.getNumRecords() >= slot ? store.getRecord(slot) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final boolean saveRecord(String name, int slot) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (name.equals("DS_RMS_SAVEMONEY")) {
                out.writeInt(savedMoney);
            } else {
                writeGame(out);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(name, true);
            // Empty records are added until the store holds slot records, so setRecord on that id
            // exists.
            while (store.getNumRecords() < slot) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void writeGame(DataOutputStream out) throws Exception {
        // The order here must match the reads in continueGame exactly.
        out.writeByte(levelIndex);
        out.writeBoolean(BattleManager.doubleExp);
        out.writeBoolean(BattleManager.doubleGold);
        out.writeBoolean(bonusActive);
        out.writeBoolean(skill4Unlocked);
        out.writeBoolean(skill5Unlocked);
        out.writeInt(GameMenu2.potionUseCount);
        out.writeInt(GameMenu2.elixirUseCount);
        writeShorts(out, taskStates);
        writeShorts(out, battleResults);
        out.writeShort(Player.taskIds.size());
        for (int i = 0; i < Player.taskIds.size(); i++) {
            out.writeUTF((String) Player.taskIds.elementAt(i));
        }
        out.writeShort(Player.nextItemId);
        writeItems(out, Player.ownedEquipment);
        writeItems(out, Player.ownedItems);
        for (int i = 0; i < partySize; i++) {
            Player hero = heroes[i];
            writeShorts(out, hero.attrs);
            writeShorts(out, hero.stats);
            for (int s = 0; s < 5; s++) {
                out.writeInt(hero.equipSlots[s]);
            }
            for (int s = 0; s < hero.slots.length; s++) {
                // An empty slot is written as id -1, level 0 to keep the layout fixed.
                out.writeInt(hero.slots[s] == null ? -1 : hero.slots[s].values[1]);
                out.writeInt(hero.slots[s] == null ? 0 : hero.slots[s].values[2]);
            }
        }
        for (int i = 0; i < staticActors.length; i++) {
            // Assumes every scene actor is non-null.
            writeShorts(out, staticActors[i].attrs);
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws Exception {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] values) throws Exception {
        // Reads the stored count into the existing array: a longer list overruns it, a shorter one
        // leaves the tail as it was.
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws Exception {
        out.writeShort(items.size());
        for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
            ItemRef item = (ItemRef) e.nextElement();
            for (int i = 0; i < item.values.length; i++) {
                out.writeInt(item.values[i]);
            }
        }
    }

    private static void readItems(DataInputStream in, Hashtable items) throws Exception {
        // Items are keyed by the string of getKey(), as elsewhere in the owned tables.
        items.clear();
        for (int n = in.readShort(); n > 0; n--) {
            ItemRef item = new ItemRef();
            for (int i = 0; i < item.values.length; i++) {
                item.values[i] = in.readInt();
            }
            items.put(String.valueOf(item.getKey()), item);
        }
    }

    public static final void continueGame(int slot) {
        byte[] data = readRecord("RMS_GAME_HH", slot);
        // Always starts from a fresh map 0 game, then overwrites it; a missing record leaves the
        // fresh game.
        newGame(0);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            levelIndex = in.readByte();
            BattleManager.doubleExp = in.readBoolean();
            BattleManager.doubleGold = in.readBoolean();
            bonusActive = in.readBoolean();
            skill4Unlocked = in.readBoolean();
            skill5Unlocked = in.readBoolean();
            GameMenu2.potionUseCount = in.readInt();
            GameMenu2.elixirUseCount = in.readInt();
            readShorts(in, taskStates);
            readShorts(in, battleResults);
            for (int n = in.readShort(); n > 0; n--) {
                Player.taskIds.addElement(in.readUTF());
            }
            Player.nextItemId = in.readShort();
            readItems(in, Player.ownedEquipment);
            readItems(in, Player.ownedItems);
            for (int i = 0; i < partySize; i++) {
                Player hero = heroes[i];
                readShorts(in, hero.attrs);
                readShorts(in, hero.stats);
                for (int s = 0; s < 5; s++) {
                    hero.equipSlots[s] = in.readInt();
                }
                for (int s = 0; s < hero.slots.length; s++) {
                    int id = in.readInt();
                    int level = in.readInt();
                    // A slot the hero lacks still consumes its two ints, keeping the stream in
                    // step.
                    if (hero.slots[s] != null) {
                        hero.slots[s].values[1] = id;
                        hero.slots[s].values[2] = level;
                    }
                }
                hero.setState((short) 0);
            }
            for (int i = 0; i < staticActors.length; i++) {
                readShorts(in, staticActors[i].attrs);
                // After the attrs are read, so the bound box matches the loaded position.
                initActor(staticActors[i]);
            }
            in.close();
        } catch (Exception e) {
            // Fields read before a failure stay applied.
            e.printStackTrace();
        }
    }
}
