/*
 * Drives the game's menu screens through one static stack of integer menu ids: the title, help and
 * about screens, the side menu with its status, equipment, inventory, skill and task panels,
 * several shops and the battle command, skill, item and purchase lists. pushMenu puts an id on
 * menuStack and runs that menu's init through dispatchInit, reenterCurrentMenu sends input only to
 * the top id through dispatchInput, and drawMenuStack paints every stacked id from bottom to top
 * through dispatchDraw. Lists keep their cursor and paging in small byte arrays that
 * handleListInput, handlePageKeys, selectedIndex and the draw helpers all read and write.
 * resetAndLoadUi must run before any panel draws, because each panel takes its layout rectangles
 * from the table it builds, and loadUiImages supplies the images that drawUiSprites blits. The
 * shop screens share shopMenuState, shopRoles and shopLabels, so opening one shop rebuilds the
 * list another shop reads.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu2 {

    /**
     * Scratch rectangle that drawListScrollBar reuses for both the track and the thumb, so no
     * array is allocated per frame. Like the other rects in this class, [0] is an id slot and [1]
     * to [4] are x, y, width and height.
     */
    private static final int[] scratchRect = new int[5];
    /**
     * Images indexed by the ids stored in uires.bin. loadPicData fills it once, and drawUiSprites
     * picks an entry through spriteInfo[sub][0]. Ids that the file does not list stay null.
     */
    private static Image[] uiImages;
    /**
     * One short array per sub-image, read from uidata_ns60.bin. For drawable entries, [0] is the
     * uiImages index, [1] to [4] go to GameCore.drawImageRegion as the source region, with [3] and
     * [4] also used to centre the blit, and [5], when present, is the transform. An entry whose
     * [0] is negative is a placeholder that is never blitted; buildFrameRectTable reads its width
     * and height from [4] and [5].
     */
    public static short[][] spriteInfo;
    /**
     * Layouts indexed [sprite][state][frame]. Each innermost array is a flat run of (sub-image
     * index, x offset, y offset) triples, with offsets measured from the centre of the target
     * rectangle. drawUiSprites and buildFrameRectTable both walk it three shorts at a time.
     */
    public static short[][][][] spriteLayouts;
    /**
     * Maps the decimal string of sprite << 16 | state << 8 | frame to that frame's placeholder
     * rectangles in layer order, each stored as {sub-image index, x, y, width, height} in screen
     * pixels. Frames without placeholders have no entry, so getFrameRects returns null for them.
     */
    private static Hashtable frameRectTable;
    /**
     * Scratch rect for drawUiFrame. Its width and height stay 0, so the centre of the rect is
     * exactly the point passed in.
     */
    private static int[] clipRect = new int[5];
    /**
     * A 176 by 220 rect at the origin. Drawing against it centres layouts on (88, 110), the same
     * origin that buildFrameRectTable adds to placeholder offsets, so sprites drawn through
     * drawUiById line up with the rects from getFrameRects.
     */
    private static final int[] fullScreenRect = new int[]{0, 0, 0, 176, 220};
    /**
     * Menu id directly beneath currentMenu on the stack, or -1 when there is none;
     * goToPreviousMenu returns to it.
     */
    public static int previousMenu;
    /**
     * Menu id at the top of menuStack, or -1 when the stack is empty. reenterCurrentMenu routes
     * input only to this id.
     */
    public static int currentMenu;
    /**
     * Open menu ids from bottom to top, valid up to menuStackTop. The array caps nesting at 15
     * menus, and drawMenuStack paints every valid slot.
     */
    private static int[] menuStack = new int[15];
    /**
     * Index of the top entry in menuStack; -1 means no menu is open.
     */
    private static int menuStackTop = -1;
    private static Player currentRole;
    /**
     * Title menu labels indexed by mainMenuState[0]. The positions must match the cases in
     * updateMainMenu. Entry 2 is blank, and handlePageKeys steps over it on platform type 2 when
     * Stage.hasRecommend is false.
     */
    public static final String[] mainMenuItems = new String[]{"游戏开始", "继续游戏", "", "游戏关于", "游戏帮助", "游戏退出"};
    /**
     * Page state for the title menu: cursor, item count 6 and orientation 0.
     */
    private static byte[] mainMenuState;
    /**
     * Set by the last title entry. While it is true, updateMainMenu runs only its exit branch.
     */
    private static boolean exitConfirming;
    /**
     * Title picture. initBackground loads it, and updateMainMenu releases it once another menu
     * becomes current.
     */
    public static Image backgroundImage;
    /**
     * Help text area stored as {id, x, y, w, h}. Its height of 180 is also the starting scroll
     * offset for both scrolling texts, so they enter from the bottom edge.
     */
    public static int[] listRect = new int[]{-1, 20, 20, 136, 180};
    /**
     * Vertical offset shared by the help and about scrollers; it decreases by 3 pixels per draw.
     */
    private static int scrollOffset;
    /**
     * List state for the five side menu tabs. A page size of 5 keeps every tab on one page, so the
     * cursor byte equals the tab index that updateGameMenu switches on.
     */
    public static byte[] mainListState;
    /**
     * Side menu tab labels, one column each, in the order that updateGameMenu maps to menu ids
     * 102, 104, 103, 105 and 106.
     */
    private static String[][] attributeTabs = new String[][]{{"属性"}, {"装备"}, {"物品"}, {"技能"}, {"任务"}};
    /**
     * True while a message from showMessage is on screen. Updates that see it wait for a key, and
     * the draw code overlays the message.
     */
    public static boolean messageShown;
    /**
     * Text and anchor point stored by showMessageAt for drawMessage.
     */
    private static String messageText;
    private static int messageX;
    private static int messageY;
    /**
     * Scroll offset for a long message inside the framed box; it decreases by 3 pixels per draw.
     */
    private static int messageScroll;
    /**
     * Page state over party members, shared by the status, equipment and skill panels. Its cursor
     * is the party position whose Player is bound as currentRole.
     */
    public static byte[] roleSelectState;
    /**
     * For each party member, the list state over that member's five equipment slots. Its cursor
     * picks the slot whose item picker is shown.
     */
    public static byte[][] roleStates;
    /**
     * For each party member and slot, the list state over the picker rows. Row 0 is the unequip
     * entry and row n is slotItemLists entry n - 1.
     */
    public static byte[][][] roleSlotStates;
    /**
     * For each party member and slot, the keys into Player.ownedEquipment of items that member can
     * wear there and does not already wear.
     */
    public static Vector[][] slotItemLists;
    /**
     * For each party member and slot, a one-column label holding the worn item's name, or the
     * empty marker.
     */
    private static String[][][] slotLabels;
    private static byte[] slotListState;
    /**
     * For each party member and slot, the picker labels: the unequip entry followed by one name
     * per slotItemLists key.
     */
    private static String[][][][] slotItemLabels;
    private static byte[] roleListState;
    /**
     * Alias of roleStates[currentRoleIndex]; writes through it change the shared array.
     */
    public static byte[] currentRoleState;
    /**
     * Alias of roleSlotStates[currentRoleIndex][currentSlotIndex]. It is reset to the top row
     * whenever the slot or the member changes.
     */
    public static byte[] currentSlotState;
    /**
     * Slot captions for slots 0 to 4, matching the category numbers that buildItemLists uses to
     * sort equipment.
     */
    private static String[][] equipmentLabels;
    public static byte currentRoleIndex;
    public static byte currentSlotIndex;
    /**
     * Vertical offset of the description text, shared by the equipment, inventory, skill and shop
     * panels. Cursor moves reset it to 0, and each panel restarts it at the box height once the
     * text has scrolled past the top.
     */
    public static int textScroll;
    /**
     * Offset in pixels, cycling from 0 to 4, that drawHeroPanel adds to its animated frame.
     */
    private static int portraitFrame;
    public static boolean useItemConfirm;
    /**
     * Number of frames drawEquipPanel waits before it scrolls a long description; scrolling begins
     * once the count passes 50.
     */
    private static int textScrollCounter;
    /**
     * Set when equipping fails on level. updateEquipMenu then waits for 327680 before anything
     * else runs.
     */
    public static boolean messageWaiting;
    /**
     * True while the item picker for the highlighted slot is open in the equipment panel.
     */
    private static boolean slotSelecting;
    /**
     * List state for the inventory: four rows per page and a cursor step of 1.
     */
    public static byte[] inventoryState;
    /**
     * Keys of Player.ownedItems in display order, with categories 0 and 2 first and category 1
     * after them. selectedIndex(inventoryState) indexes it.
     */
    public static Vector inventoryItems;
    /**
     * One-column labels for inventoryItems, in the same order.
     */
    public static String[][] inventoryLabels;
    /**
     * True while the use-or-sell dialog is open over the inventory.
     */
    public static boolean equipDialogOpen;
    public static boolean returnToMenu;
    /**
     * Page state of that dialog, in vertical orientation, with one option per party member plus
     * the sell entry.
     */
    public static byte[] dialogState;
    /**
     * Dialog captions. They are rebuilt each time the dialog opens, with the sell entry last.
     */
    private static String[] dialogOptions;
    /**
     * One rect per dialog option plus a final rect for the enclosing box.
     */
    private static int[][] dialogRects;
    /**
     * Set when equipping from the inventory fails on level. The inventory then accepts only
     * 327680.
     */
    public static boolean equipFailed;
    public static boolean shopClosing;
    public static boolean treasureFromInventory;
    public static int itemTextScroll;
    public static byte[][] skillStates;
    public static Vector[] skillLists;
    public static byte[] skillCurrentState;
    public static String[][][] skillLabels;
    /**
     * Slot index of the skill most recently upgraded from the skill panel.
     */
    public static int selectedSkillId;
    /**
     * Counts casts of skill slot 4. Once it reaches 10 while GameCore.skill4Unlocked is false, the
     * skill menus divert to other screens.
     */
    public static int potionUseCount;
    /**
     * Counts casts of skill slot 5, with the same limit of 10 checked against
     * GameCore.skill5Unlocked.
     */
    public static int elixirUseCount;
    private static int skillTextScroll;
    public static byte[] taskState;
    public static String[][] taskLabels;
    private static byte[] shopBuyState;
    public static boolean treasureForRestock;
    public static boolean buyDone;
    /**
     * Frame counter for the success notices. Most shops close the notice once it passes 10; the
     * item shop's draw path uses 7.
     */
    public static int tradeTimer;
    public static boolean shopTabFromInventory;
    public static boolean insufficientFunds;
    public static byte[] shopSellState;
    public static ItemRef[] shopItems;
    public static boolean equipWaiting;
    public static boolean purchaseDone;
    public static boolean equipDone;
    public static boolean equipNotice;
    public static boolean heroAbsentNotice;
    public static boolean equipAlready;
    public static boolean sellMode;
    public static boolean equipShopFromEquipMenu;
    public static int shopTextScroll;
    public static String[][] shopLabels;
    /**
     * List state shared by every shop screen. Each shop's build step resizes it with setListCount,
     * so one shop's cursor carries into the next when the new list is long enough.
     */
    public static byte[] shopMenuState;
    public static boolean tradeSold;
    public static boolean tradeFailedNotice;
    public static boolean tradeDone;
    public static int itemShopTextScroll;
    /**
     * Options menu labels. GameCore.shopIndex is the cursor, and updateGameOptions switches on the
     * same seven positions.
     */
    private static final String[] treasureMenuLabels = new String[]{"仙神装备", "珍宝阁", "快速升级", "双倍经验", "四倍金钱", "通宝钱庄", "退出游戏"};
    /**
     * Only allocated, so its bytes start at 0. updateShopMenu reads buyState[0] when the menu is
     * left.
     */
    public static byte[] buyState;
    private static boolean quitConfirm;
    private static boolean shopFromConsumptionCenter;
    public static boolean gatewayFlag;
    public static boolean levelFull;
    /**
     * Baseline y of the soft key captions along the bottom edge of the 220-pixel screen.
     */
    public static int buttonY = 216;
    /**
     * Y of the first options menu row; each later row is 20 pixels lower.
     */
    public static int menuItemY = 35;
    /**
     * Action chosen by the battle menus, or null while nothing has been chosen. Skills set {1, id,
     * stat 3, stat 4, stat 5, slot}, items set {2, key, stat 2, stat 4, stat 5, 0}, and attack,
     * defend and flee use arrays from BattleManager.
     */
    public static int[] pendingPayload;
    /**
     * Only its length is used here, which gives the command page six entries.
     */
    private static final String[] battleCommandNames = new String[]{"攻", "技", "物", "防", "逃", "商"};
    private static byte[] battleCommandState;
    /**
     * Captions that drawBattleCommandList draws, one per command position.
     */
    public static String[] battleCommandLabels = new String[]{"攻", "技", "物", "防", "逃", "商"};
    /**
     * Battle skill rows of the form {slot + space + name, cost, detail}; parseLeadingInt recovers
     * the slot from column 0.
     */
    private static String[][] battleSkillLabels;
    private static byte[] battleSkillState;
    public static int selectedCraftItem;
    /**
     * Battle item rows of the form {key + space + name, amount, detail}.
     */
    private static String[][] battleItemLabels;
    private static byte[] battleItemState;
    /**
     * Rows for the purchase list of menu 123, built from createListFor(0).
     */
    private static String[][] workLabels;
    private static byte[] workState;
    /**
     * Items offered by whichever shop or purchase list was built last. Row i of shopLabels or
     * workLabels describes shopRoles[i].
     */
    private static ItemRef[] shopRoles;
    /**
     * Item the quantity dialog is trading; it is set when a row is chosen.
     */
    public static ItemRef selectedShopItem;
    /**
     * True while the quantity dialog is open. The shops send all input to the dialog while it is
     * set.
     */
    public static boolean buyingActive;
    /**
     * Quantity in the dialog, kept between 0 and 99. The total price is buyCount times the item
     * price.
     */
    public static int buyCount;
    /**
     * True while the prompt shown after an unaffordable purchase in menu 123 is up.
     * drawWorkAndTrade and updateItemShop also read it.
     */
    private static boolean confirmingPurchase;
    public static boolean boughtFlag;
    public static boolean lockFlag;
    /**
     * Set after a purchase from the battle treasure list, so that the treasure shop's exit returns
     * to battle command menu 120.
     */
    public static boolean treasureFromBattleShop;

    static {
        // List states whose item counts are unknown at load start with 0 items and no pages. Their
        // build steps later resize them with setListCount. Pages hold 4 rows, except the side
        // menu's page of 5.
        mainMenuState = new byte[3];
        initPageState(mainMenuState, mainMenuItems.length, 0);
        mainListState = new byte[8];
        // Five tabs at a page size of 5 give one page holding 5 items.
        initListState(mainListState, attributeTabs.length, 5, (byte) -1, (byte) 1);
        roleSelectState = new byte[3];
        slotListState = new byte[8];
        initListState(slotListState, 5, 4, (byte) -1, (byte) 2);
        roleListState = new byte[8];
        initListState(roleListState, 0, 4, (byte) -1, (byte) 2);
        equipmentLabels = new String[][]{{"武器:"}, {"身体:"}, {"足部:"}, {"头部:"}, {"饰品:"}};
        dialogOptions = new String[]{"某主角使用", "卖掉"};
        inventoryState = new byte[8];
        initListStateWithFrame(inventoryState, 0, 4, (byte) -1, (byte) 1, 1);
        dialogState = new byte[3];
        initPageState(dialogState, 0, 1);
        itemTextScroll = 0;
        selectedSkillId = 0;
        potionUseCount = 0;
        elixirUseCount = 0;
        skillTextScroll = 0;
        taskState = new byte[8];
        initListState(taskState, 0, 4, (byte) -1, (byte) 2);
        shopBuyState = new byte[8];
        initListState(shopBuyState, 0, 4, (byte) -1, (byte) 2);
        shopSellState = new byte[8];
        initListState(shopSellState, 0, 4, (byte) -1, (byte) 2);
        shopMenuState = new byte[8];
        initListState(shopMenuState, 0, 4, (byte) -1, (byte) 2);
        itemShopTextScroll = 0;
        battleCommandState = new byte[3];
        // Horizontal page state with six commands, one per battleCommandNames entry.
        initPageState(battleCommandState, battleCommandNames.length, 0);
        battleSkillState = new byte[8];
        // A cursor step of 2 switches handleListInput to two-column grid navigation for the battle
        // skill and item lists.
        initListStateWithFrame(battleSkillState, 0, 4, (byte) -1, (byte) 2, 2);
        selectedCraftItem = 0;
        battleItemState = new byte[8];
        initListStateWithFrame(battleItemState, 0, 4, (byte) -1, (byte) 2, 2);
        workState = new byte[8];
        initListState(workState, 0, 4, (byte) -1, (byte) 2);
        shopBuyState = new byte[8];
        initListState(shopBuyState, 0, 4, (byte) -1, (byte) 2);
        buyState = new byte[8];
    }

    /**
     * Same as initListState, then the step byte is replaced. Any step above 1 makes
     * handleListInput treat the page as a grid with that many columns.
     */
    private static void initListStateWithFrame(byte[] state, int itemCount, int pageSize, byte flag, byte columns, int cursorStep) {
        initListState(state, itemCount, pageSize, flag, columns);
        state[7] = (byte) cursorStep;
    }

    /**
     * List state layout: [0] cursor on page, [1] page, [2] page count, [3] page size,
     * [4] items on the last page, [5] flag, [6] label columns, [7] cursor step per row.
     */
    public static final void initListState(byte[] state, int itemCount, int pageSize, byte flag, byte columns) {
        // Worked example: 10 items at a page size of 4 give 10 / 4 = 2 pages, plus one for the
        // remainder, so 3 pages with 2 items on the last. 8 items give 2 full pages, and the
        // branch below sets the last page count to 4. 0 items give 0 pages, which the input and
        // draw code treat as an empty list. Every field is a byte, so counts and selectedIndex
        // results must stay below 128.
        state[0] = 0;
        state[1] = 0;
        byte pageCount = (byte) (itemCount / pageSize);
        if (itemCount % pageSize != 0) {
            pageCount++;
        }
        state[2] = pageCount;
        state[3] = (byte) pageSize;
        byte lastPageCount = (byte) (itemCount % pageSize);
        // An exact multiple leaves a full last page instead of 0; an empty list keeps 0.
        if (itemCount != 0 && itemCount % pageSize == 0) {
            lastPageCount = state[3];
        }
        state[4] = lastPageCount;
        state[5] = flag;
        state[6] = columns;
        state[7] = 1;
    }

    /**
     * Resizes a list after its content has changed, keeping the cursor near its old item. An empty
     * list zeroes the cursor, page, page count and last page count but keeps the page size, flag
     * and columns.
     */
    private static void setListCount(byte[] state, int itemCount) {
        if (itemCount == 0) {
            state[0] = 0;
            state[1] = 0;
            state[2] = 0;
            state[4] = 0;
            return;
        }
        byte oldPageCount = state[2];
        // When the cursor sits on the final item of the last page and the list shrinks, it moves
        // back one row, wrapping to the page's bottom row if it was on row 0. Example at a page
        // size of 4: with 6 items and the cursor on page 1 row 1, shrinking to 5 moves it to row
        // 0, which is item 4, the new last item.
        if (state[1] == state[2] - 1 && itemCount < (state[2] - 1) * state[3] + state[4] && state[0] == state[4] - 1) {
            state[0] = --state[0] < 0 ? (byte) (state[3] - 1) : state[0];
        }
        byte pageCount = (byte) (itemCount / state[3]);
        if (itemCount % state[3] != 0) {
            pageCount++;
        }
        state[2] = pageCount;
        // If the page count dropped and the list is shorter than before, the page steps back one,
        // stopping at page 0.
        if (pageCount < oldPageCount && itemCount < (oldPageCount - 1) * state[3] + state[4]) {
            state[1] = --state[1] < 0 ? (byte) 0 : state[1];
        }
        byte lastPageCount = (byte) (itemCount % state[3]);
        // itemCount is nonzero here, so an exact multiple means a full last page.
        if (itemCount % state[3] == 0) {
            lastPageCount = state[3];
        }
        state[4] = lastPageCount;
        // If the selection still lies past the end, the list is rebuilt from the start with the
        // cursor and the page at 0.
        if (selectedIndex(state) > (state[2] - 1) * state[3] + state[4]) {
            initListState(state, itemCount, state[3], state[5], state[6]);
        }
    }

    /**
     * Handles one frame of input for a list state. Movement wraps across pages. The return value
     * is -1 for key mask 327680, -2 for 131072 and 0 otherwise; callers treat -1 as choosing the
     * selected row and -2 as leaving. In grid mode (step byte above 1), each movement key returns
     * 0 at once, so a move and a choice never arrive in the same frame. In single-column mode the
     * choice checks still run after a move.
     */
    public static final int handleListInput(byte[] state) {
        int result = 0;
        if (state[7] > 1) {
            // Key 8 moves one column right within the current row and wraps to that row's first
            // column. Example with step 2: cursor 3 is in row 1, becomes 4, which is column 0, so
            // the cursor lands on 2. Past the page's last item it moves to the top of the next
            // page, wrapping to page 0.
            if (KeyState.isJustPressed(8)) {
                if (state[2] <= 0) {
                    return 0;
                }
                int row = state[0] / state[7];
                state[0]++;
                int column = state[0] % state[7];
                state[0] = (byte) (row * state[7] + column);
                if (state[0] > pageItemCount(state) - 1) {
                    state[0] = 0;
                    state[1]++;
                    if (state[1] > state[2] - 1) {
                        state[1] = 0;
                    }
                }
                return 0;
            }
            if (KeyState.isJustPressed(4)) {
                if (state[2] <= 0) {
                    return 0;
                }
                // Key 4 steps back one position without changing the page. From position 0 it
                // lands on the page size modulo the step, which is 0 for a page size of 4 and a
                // step of 2.
                int lastStep = state[3] % state[7];
                state[0]--;
                if (state[0] < 0) {
                    state[0] = (byte) lastStep;
                }
                return 0;
            }
            // Key 2 drops one row and keeps the column: with step 2, cursor 1 becomes 3. Past the
            // page's last item it goes to the top of the next page, wrapping after the last page.
            if (KeyState.isJustPressed(2)) {
                if (state[2] <= 0) {
                    return 0;
                }
                int column = state[0] % state[7];
                state[0] += state[7];
                state[0] = (byte) (state[0] / state[7] * state[7] + column);
                if (state[0] > pageItemCount(state) - 1) {
                    state[0] = 0;
                    state[1]++;
                    if (state[1] > state[2] - 1) {
                        state[1] = 0;
                    }
                }
                return 0;
            }
            // Key 1 repeats the single-step upward move once per column, so it climbs one row and
            // can cross back to the previous page as moveCursorUp does.
            if (KeyState.isJustPressed(1)) {
                for (int step = 0; step < state[7]; step++) {
                    moveCursorUp(state);
                }
                return 0;
            }
        } else if (KeyState.isJustPressed(2)) {
            // Single-column lists use only keys 2 and 1 here. The left/right keys are left to the
            // callers, several of which use them to switch party member or tab.
            result = moveCursorDown(state);
        } else if (KeyState.isJustPressed(1)) {
            result = moveCursorUp(state);
        }
        // Checked after movement, so a list with no pages can still be chosen from or left.
        if (KeyState.isJustPressed(327680)) {
            return -1;
        }
        if (KeyState.isJustPressed(131072)) {
            return -2;
        }
        return result;
    }

    /**
     * Moves the cursor up one row. From row 0 it goes to the bottom row of the previous page; from
     * the first item of page 0 it goes to the last item of the last page, using the last page
     * count.
     */
    private static int moveCursorUp(byte[] state) {
        if (state[2] <= 0) {
            return 0;
        }
        state[0]--;
        if (state[0] < 0) {
            state[1]--;
            if (state[1] < 0) {
                state[1] = (byte) (state[2] - 1);
                state[0] = (byte) (state[4] - 1);
            } else {
                state[0] = (byte) (state[3] - 1);
            }
        }
        return 0;
    }

    /**
     * Moves the cursor down one row. Past the current page's last item it goes to row 0 of the
     * next page, wrapping from the last page to page 0. Empty lists are ignored.
     */
    private static int moveCursorDown(byte[] state) {
        if (state[2] <= 0) {
            return 0;
        }
        state[0]++;
        if (state[0] > pageItemCount(state) - 1) {
            state[0] = 0;
            state[1]++;
            if (state[1] > state[2] - 1) {
                state[1] = 0;
            }
        }
        return 0;
    }

    /**
     * Number of items on the current page: the last page count on the last page and the page size
     * on every other page.
     */
    private static byte pageItemCount(byte[] state) {
        if (state[1] == state[2] - 1) {
            return state[4];
        }
        return state[3];
    }

    /**
     * Absolute index of the selection: page times page size plus cursor, so page 2, size 4 and
     * cursor 1 give 9. Callers index their label and item arrays with it, so the result is
     * meaningful only for non-empty lists.
     */
    public static final byte selectedIndex(byte[] state) {
        return (byte) (state[1] * state[3] + state[0]);
    }

    /**
     * Draws a vertical scroll bar, width pixels wide, along the right edge of rect. The thumb is
     * (height - 2) / items pixels tall and moves (height - 2 - thumb) / (items - 1) pixels per
     * item. Example: a height of 100 and 5 items give a 19-pixel thumb that moves 19 pixels per
     * item, so item 4 places it 77 to 96 pixels below the top. An empty list counts as 1 item and
     * draws a fixed 10-pixel thumb.
     */
    private static final void drawListScrollBar(Graphics g, int[] rect, byte[] state, int width) {
        int x = rect[1] + rect[3] - width;
        int y = rect[2];
        int height = rect[4];
        int itemTotal;
        if (state[2] <= 0) {
            itemTotal = 1;
        } else {
            itemTotal = (state[2] - 1) * state[3] + state[4];
        }
        scratchRect[1] = x;
        scratchRect[2] = y;
        scratchRect[3] = width;
        scratchRect[4] = height;
        drawPanelFrame(g, scratchRect, 10813439, new int[]{561296}, false, false, false, false, 0);
        int thumbH = (rect[4] - 2) / itemTotal;
        int stepH;
        if (itemTotal > 1) {
            stepH = (rect[4] - 2 - thumbH) / (itemTotal - 1);
        } else {
            stepH = thumbH;
        }
        x += 2;
        y++;
        int thumbOffset = selectedIndex(state) * stepH;
        int innerWidth = width - 2;
        scratchRect[1] = x;
        scratchRect[2] = y;
        scratchRect[3] = innerWidth - 1;
        if (state[2] <= 0) {
            scratchRect[3] = innerWidth - 1;
            scratchRect[4] = 10;
        } else {
            scratchRect[2] += thumbOffset;
            scratchRect[4] = thumbH;
        }
        drawPanelFrame(g, scratchRect, 16101389, null, false, false, false, false, 0);
    }

    /**
     * Page state layout: [0] cursor, [1] item count, [2] 0 for left/right keys, 1 for up/down keys.
     */
    private static void initPageState(byte[] state, int itemCount, int orientation) {
        // Resets the cursor to the first entry. The count byte bounds the wrap-around in
        // handlePageKeys, and the orientation byte picks which keys it reads.
        state[0] = 0;
        state[1] = (byte) itemCount;
        state[2] = (byte) orientation;
    }

    /**
     * Handles one frame of input for a page state. The cursor wraps at both ends, using keys 4 and
     * 8 for orientation 0 and keys 1 and 2 for orientation 1. The return value is -1 for 327680,
     * -2 for 131072 and 0 otherwise, and these are checked even when the page has no entries.
     */
    private static int handlePageKeys(byte[] state) {
        int result = 0;
        if (state[1] > 0) {
            if (state[2] == 0 && KeyState.isJustPressed(4) || state[2] == 1 && KeyState.isJustPressed(1)) {
                // skip the empty main menu entry when it is not available
                if (state == mainMenuState && GameCore.platformType == 2 && mainMenuState[0] == 3 && !Stage.hasRecommend) {
                    // Example: moving back from entry 3 first sets the cursor to 2, so the
                    // decrement lands on 1.
                    mainMenuState[0] = 2;
                }
                state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
            }
            if (state[2] == 0 && KeyState.isJustPressed(8) || state[2] == 1 && KeyState.isJustPressed(2)) {
                // Moving forward from entry 1 first sets the cursor to 2, so the increment lands
                // on 3.
                if (state == mainMenuState && GameCore.platformType == 2 && mainMenuState[0] == 1 && !Stage.hasRecommend) {
                    mainMenuState[0] = 2;
                }
                state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
            }
        }
        if (KeyState.isJustPressed(327680)) {
            result = -1;
        } else if (KeyState.isJustPressed(131072)) {
            result = -2;
        }
        return result;
    }

    /**
     * Must run before any panel draws, because every panel asks getFrameRects for its layout. The
     * sprite data is read first, since buildFrameRectTable walks spriteInfo and spriteLayouts.
     */
    public static final void resetAndLoadUi() {
        loadSpriteData("uidata_ns60.bin");
        currentMenu = -1;
        previousMenu = -1;
        for (int i = menuStack.length - 1; i >= 0; i--) {
            menuStack[i] = -1;
        }
        buildFrameRectTable();
    }

    public static final void loadUiImages() {
        // loadPicData returns at once when the images already exist, so repeated calls cost
        // nothing.
        loadPicData("uires.bin");
    }

    private static void loadSpriteData(String fileName) {
        // Reads big-endian shorts through DataInputStream: a count, then each array prefixed by
        // its length, first for spriteInfo and then for the four-level spriteLayouts. Any
        // exception is caught and only logged, leaving whatever arrays were read so far.
        try {
            DataInputStream in = GameCore.openResource(fileName);
            spriteInfo = new short[in.readShort()][];
            for (int i = 0; i < spriteInfo.length; i++) {
                spriteInfo[i] = new short[in.readShort()];
                for (int j = 0; j < spriteInfo[i].length; j++) {
                    spriteInfo[i][j] = in.readShort();
                }
            }
            spriteLayouts = new short[in.readShort()][][][];
            for (int i = 0; i < spriteLayouts.length; i++) {
                spriteLayouts[i] = new short[in.readShort()][][];
                for (int j = 0; j < spriteLayouts[i].length; j++) {
                    spriteLayouts[i][j] = new short[in.readShort()][];
                    for (int k = 0; k < spriteLayouts[i][j].length; k++) {
                        spriteLayouts[i][j][k] = new short[in.readShort()];
                        for (int l = 0; l < spriteLayouts[i][j][k].length; l++) {
                            spriteLayouts[i][j][k][l] = in.readShort();
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("readDataInfo()");
        }
    }

    private static void loadPicData(String fileName) {
        // Images are loaded once and kept for the whole run.
        if (uiImages != null) {
            return;
        }
        try {
            // File format: the size of the id table, the number of stored images, then for each
            // image its short id, an int byte length and the encoded bytes passed to
            // Image.createImage. Ids that are not listed stay null.
            DataInputStream in = GameCore.openResource(fileName);
            uiImages = new Image[in.readShort()];
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                short id = in.readShort();
                byte[] data = new byte[in.readInt()];
                in.read(data);
                uiImages[id] = Image.createImage(data, 0, data.length);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    public static final int[][] getFrameRects(int key) {
        // Example: 66816 is 1 << 16 | 5 << 8 | 0, which is sprite 1, state 5, frame 0. The
        // returned arrays are the table's own entries, so callers must not modify them.
        return (int[][]) frameRectTable.get(String.valueOf(key));
    }

    // Collects the screen rectangles of placeholder sub-images (negative image id) per frame.
    private static void buildFrameRectTable() {
        // Works in two passes. The first indexes every placeholder sub-image by its number; the
        // second scans every frame of every layout for layers that use one. Each hit becomes a
        // rect whose top-left is the layer offset minus half the placeholder size plus the screen
        // centre (88, 110). For example, an offset of (-40, 0) and a size of 60 by 20 give x = -40
        // - 30 + 88 = 18 and y = 0 - 10 + 110 = 100.
        frameRectTable = new Hashtable();
        Hashtable subImgInfoTable = new Hashtable();
        for (int i = 0; i < spriteInfo.length; i++) {
            if (spriteInfo[i][0] < 0) {
                subImgInfoTable.put(String.valueOf(i), spriteInfo[i]);
            }
        }
        if (subImgInfoTable.size() == 0) {
            return;
        }
        for (int i = 0; i < spriteLayouts.length; i++) {
            for (int j = 0; j < spriteLayouts[i].length; j++) {
                for (int k = 0; k < spriteLayouts[i][j].length; k++) {
                    Vector rects = new Vector();
                    int layerCount;
                    // The layer count is the number of complete triples, with a minimum of one.
                    int subImgCount = (layerCount = spriteLayouts[i][j][k].length / 3) == 0 ? 1 : layerCount;
                    for (int l = 0; l < subImgCount; l++) {
                        String key = String.valueOf(spriteLayouts[i][j][k][l * 3]);
                        if (subImgInfoTable.containsKey(key)) {
                            short[] subImgInfo = (short[]) subImgInfoTable.get(key);
                            short subImgID = subImgInfo[0];
                            short w = subImgInfo[4];
                            short h = subImgInfo[5];
                            short offsetX = spriteLayouts[i][j][k][l * 3 + 1];
                            short offsetY = spriteLayouts[i][j][k][l * 3 + 2];
                            rects.addElement(new int[]{subImgID, offsetX - (w >> 1) + 88, offsetY - (h >> 1) + 110, w, h});
                        }
                    }
                    // Rects are copied in layer order, which is why panels address rects[0],
                    // rects[1] and so on by position. Changing the layer order in the data file
                    // changes which rect each panel uses.
                    if (rects.size() != 0) {
                        int[][] list = new int[rects.size()][5];
                        int m = 0;
                        int n = 0;
                        while (n < list.length) {
                            list[n] = (int[]) rects.elementAt(m);
                            n++;
                            m++;
                        }
                        // Frames without placeholders get no entry.
                        frameRectTable.put(String.valueOf(i << 16 | j << 8 | k), list);
                    }
                }
            }
        }
    }

    private static void drawUiFrame(Graphics g, int id, int xPos, int yPos) {
        // A width and height of 0 make drawUiSprites centre the frame on (xPos, yPos).
        clipRect[1] = xPos;
        clipRect[2] = yPos;
        clipRect[3] = 0;
        clipRect[4] = 0;
        drawUiSprites(g, id, clipRect);
    }

    public static final void drawUiSprites(Graphics g, int id, int[] rect) {
        // Unpacks the same key layout as frameRectTable: 196610 is sprite 3, state 0, frame 2.
        // Layers are drawn in array order, so later layers cover earlier ones. Each is centred on
        // the rect centre plus its offset and drawn with anchor 20, which is MIDP TOP | LEFT.
        int spriteId = id >> 16 & 0xff;
        int stateId = id >> 8 & 0xff;
        int frameId = id >> 0 & 0xff;
        int x = rect[1] + (rect[3] >> 1);
        int y = rect[2] + (rect[4] >> 1);
        short[] layerData = spriteLayouts[spriteId][stateId][frameId];
        int len = layerData.length;
        int i = 0;
        while (i < len) {
            short subImgID = layerData[i++];
            short[] subImgInfo;
            // Placeholders only define rectangles for getFrameRects, so their offsets are skipped
            // without drawing.
            if ((subImgInfo = spriteInfo[subImgID])[0] < 0) {
                i++;
                i++;
                continue;
            }
            short transform;
            if (subImgInfo.length > 5) {
                transform = subImgInfo[5];
            } else {
                transform = 0;
            }
            short offsetX = layerData[i++];
            short offsetY = layerData[i++];
            // A missing image is logged with its ids before the draw call, which then receives a
            // null image.
            if (uiImages[subImgInfo[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + spriteId + "  state=" + stateId + "  frameID=" + frameId);
            }
            GameCore.drawImageRegion(g, uiImages[subImgInfo[0]], subImgInfo[1], subImgInfo[2], subImgInfo[3], subImgInfo[4], x + offsetX - (subImgInfo[3] >> 1), y + offsetY - (subImgInfo[4] >> 1), 20, transform);
        }
    }

    public static final void drawUiById(Graphics g, int id) {
        // Drawn against the full screen so that layout offsets are measured from (88, 110),
        // matching the rects that getFrameRects returns for the same frame.
        drawUiSprites(g, id, fullScreenRect);
    }

    private static int[] getAnchorPoint(int[] rect, int anchor) {
        // Returns the point in rect that matches a MIDP Graphics anchor, so a string drawn there
        // with the same anchor sits in the matching spot. The values combine HCENTER 1, VCENTER 2,
        // LEFT 4, RIGHT 8, TOP 16, BOTTOM 32 and BASELINE 64; for instance, 20 is TOP | LEFT and
        // 40 is BOTTOM | RIGHT. Any other value returns (0, 0).
        int[] point = new int[2];
        switch (anchor) {
            case 3:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 6:
                point[0] = rect[1];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 10:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2];
                break;
            case 20:
                point[0] = rect[1];
                point[1] = rect[2];
                break;
            case 24:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2];
                break;
            case 33:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + rect[4];
                break;
            case 36:
                point[0] = rect[1];
                point[1] = rect[2] + rect[4];
                break;
            case 40:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + rect[4];
                break;
            // 65 is BASELINE | HCENTER. It is anchored at the vertical middle, shifted by
            // Fonts.textOffset, so a baseline-anchored line looks centred.
            case 65:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1) + Fonts.textOffset;
                break;
            default:
                break;
        }
        return point;
    }

    public static final void drawAnchoredString(Graphics g, String s, int[] rect, int anchor) {
        // A null string draws nothing.
        if (s != null) {
            int[] point = getAnchorPoint(rect, anchor);
            g.drawString(s, point[0], point[1], anchor);
        }
    }

    // Draws text wrapped to the area width; '&' forces a line break. Returns the drawn height.
    public static final int drawWrappedText(Graphics g, String text, int yOffset, int xPos, int yPos, int areaW, int areaH, int anchor) {
        // Measures characters one at a time with the current font. A line is emitted when a '&'
        // ends it, when the next character would exceed areaW, or at the last character. yOffset
        // shifts every line, which is how the panels scroll text. The returned height counts font
        // height plus 1 for each emitted line, so 3 lines in a 12-pixel font return 39.
        String lineText = null;
        int lineWidth = 0;
        int x = xPos;
        int y = yPos;
        int lastY = 0;
        int lineStart = 0;
        for (int c = 0; c < text.length(); c++) {
            lineWidth += g.getFont().charWidth(text.charAt(c));
            // The '&' itself is never drawn, and a leading '&' emits an empty first line.
            if (text.charAt(c) == '&') {
                lineText = text.substring(lineStart, c);
                lineStart = c + 1;
                lineWidth = 0;
            } else if (lineWidth > areaW) {
                // Backing up one character ends the line before the character that overflowed; the
                // loop increment then measures that character again as the start of the next line.
                c--;
                lineText = text.substring(lineStart, c + 1);
                lineWidth = 0;
                lineStart = c + 1;
            } else if (c == text.length() - 1) {
                lineText = text.substring(lineStart, c + 1);
                lineWidth = 0;
            }
            if (lineText != null) {
                // Clips each line to the area so scrolled text is cut at the box edges, then
                // restores the full 176 by 220 clip.
                g.setClip(xPos, yPos, areaW, areaH);
                // Only anchors 17 (centred across areaW) and 20 (left edge) draw; any other anchor
                // still advances y.
                switch (anchor) {
                    case 17:
                        x = xPos + areaW / 2;
                        g.drawString(lineText, x, y + yOffset, anchor);
                        break;
                    case 20:
                        g.drawString(lineText, x, y + yOffset, anchor);
                        break;
                    default:
                        break;
                }
                lastY = y += g.getFont().getHeight() + 1;
                lineText = null;
                g.setClip(0, 0, 176, 220);
            }
        }
        return lastY - yPos;
    }

    public static final int drawTextInRect(Graphics g, String text, int yOffset, int[] rect, int anchor) {
        // Unpacks a {id, x, y, w, h} rect for drawWrappedText.
        return drawWrappedText(g, text, yOffset, rect[1], rect[2], rect[3], rect[4], anchor);
    }

    public static final void setCurrentRole(Player role) {
        // Has the same effect as bindRole.
        currentRole = role;
    }

    public static final void reenterCurrentMenu() {
        // Runs input for the top menu only. Menus lower on the stack are drawn by drawMenuStack
        // but receive no input.
        dispatchInput(currentMenu);
    }

    public static final void drawMenuStack(Graphics g) {
        // Draws from bottom to top, so the current menu paints over the ones beneath it. Several
        // panels clear the screen first with drawConfirmButtons, which hides everything below
        // them.
        for (int menuIndex = 0; menuIndex <= menuStackTop; menuIndex++) {
            dispatchDraw(g, menuStack[menuIndex]);
        }
    }

    // Opens a menu; if it is already on the stack, everything above it is dropped.
    public static final void pushMenu(int menuIndex) {
        // Example: with [101, 103] open, pushMenu(101) finds 101 at position 0, drops 103, makes
        // 101 current with previousMenu -1, then reruns 101's init. A new id is pushed on top,
        // with the old current id becoming previousMenu.
        boolean found = false;
        int i = 0;
        while (i <= menuStackTop) {
            if (menuStack[i] != menuIndex) {
                i++;
                continue;
            }
            found = true;
            menuStackTop = i;
            currentMenu = menuStack[menuStackTop];
            if (menuStackTop > 0) {
                previousMenu = menuStack[menuStackTop - 1];
            } else {
                previousMenu = -1;
            }
            break;
        }
        if (!found) {
            previousMenu = currentMenu;
            currentMenu = menuIndex;
            menuStackTop++;
            menuStack[menuStackTop] = currentMenu;
        } else if (menuIndex == GameCore.nextMenu) {
            return; // the menu's own init pushes it again
        }
        // nextMenu is cleared after the init, so later pushes from update code run inits normally.
        GameCore.nextMenu = currentMenu;
        dispatchInit(currentMenu);
        GameCore.nextMenu = -1;
    }

    public static final void goToPreviousMenu() {
        // previousMenu is normally still on the stack, so this truncates back to it and reruns its
        // init.
        pushMenu(previousMenu);
    }

    public static final void popMenu() {
        // Pops without running any init. The popped id becomes previousMenu, and popping an empty
        // stack leaves the top at -1.
        previousMenu = currentMenu;
        menuStackTop--;
        if (menuStackTop >= 0) {
            currentMenu = menuStack[menuStackTop];
            return;
        }
        currentMenu = -1;
        if (menuStackTop < -1) {
            menuStackTop = -1;
        }
    }

    private static final void initBackground() {
        // The title picture is loaded once and kept until updateMainMenu releases it.
        if (backgroundImage == null) {
            backgroundImage = MathUtil.loadImage("fenmian");
        }
        // Creates the DS_RMS_SAVEMONEY record in slot 1 when GameCore.hasRecord reports it
        // missing.
        if (!GameCore.hasRecord("DS_RMS_SAVEMONEY", 1)) {
            GameCore.saveRecord("DS_RMS_SAVEMONEY", 1);
        }
    }

    private static final void updateMainMenu() {
        // Once exit has been chosen, this branch runs every frame. If GameMenu.isReady() it
        // switches to game state 44; otherwise it pops the title and calls GameCore.exit().
        if (exitConfirming) {
            if (GameMenu.isReady()) {
                GameCore.setGameState((byte) 44);
            } else {
                popMenu();
                GameCore.exit();
            }
            if (KeyState.isJustPressed(131072)) {
                exitConfirming = false;
            }
            return;
        }
        // Only a -1 result acts. Each option that opens another screen pops the title first, so
        // the new menu replaces it instead of stacking above it.
        switch (handlePageKeys(mainMenuState)) {
            case -1:
                switch (mainMenuState[0]) {
                    case 0:
                        popMenu();
                        GameCore.newGame(0);
                        break;
                    case 1:
                        popMenu();
                        // Continue falls back to a new game when no RMS_GAME_HH record exists in
                        // slot 1.
                        if (GameCore.hasRecord("RMS_GAME_HH", 1)) {
                            GameCore.continueGame(GameCore.saveSlot);
                            break;
                        }
                        GameCore.newGame(0);
                        break;
                    case 2:
                        // The blank entry opens Stage's recommendation screen without leaving the
                        // title menu.
                        Stage.openRecommend();
                        break;
                    case 3:
                        popMenu();
                        pushMenu(3);
                        break;
                    case 4:
                        popMenu();
                        pushMenu(1);
                        break;
                    case 5:
                        exitConfirming = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Releases the title picture as soon as another menu is current; initBackground reloads it
        // on the next visit.
        if (currentMenu != 0) {
            backgroundImage = null;
        }
    }

    private static final void drawMainMenu(Graphics g) {
        // Only the highlighted label is drawn, at bottom centre, so left/right cycles through the
        // captions one at a time.
        g.drawImage(backgroundImage, 88, 110, 3);
        g.setColor(16777215);
        MathUtil.drawText(g, mainMenuItems[mainMenuState[0]], 88, 212, 33, 16776960, 0);
    }

    private static final void resetHelpScroll() {
        // Starts the text at the bottom edge of listRect so that it scrolls in from below.
        scrollOffset = listRect[4];
    }

    private static final void updateHelp() {
        // Either key replaces the help screen with the title menu. KeyState.reset clears the key
        // state so the title menu does not see the same press again.
        if (KeyState.isJustPressed(131072) || KeyState.isJustPressed(524288)) {
            popMenu();
            pushMenu(0);
            KeyState.reset();
        }
    }

    private static final void drawHelpText(Graphics g) {
        g.setColor(16777215);
        // Scrolls 3 pixels per draw. Once -scrollOffset exceeds the drawn height, the whole text
        // has left the top and restarts at 180; with 300 pixels of text, one cycle takes about 160
        // draws.
        int h = drawTextInRect(g, "\u3000\u3000\u3000主菜单操作&方向键：移动选项&左软键：确定&右软键：返回&\u3000\u3000\u3000战斗菜单操作&方向键：移动选项&左软键：确定&右软键：返回&\u3000\u3000\u3000游戏操作&2,4,6,8键及方向键：&四方向移动&5键及中间键：对话&左软键：人物状态&右软键：消费中心&", scrollOffset -= 3, listRect, 20);
        if (-scrollOffset > h) {
            scrollOffset = listRect[4];
        }
    }

    private static final void resetAboutScroll() {
        scrollOffset = listRect[4];
    }

    private static final void updateAbout() {
        // Uses the same exit path as updateHelp, returning to the title menu.
        if (KeyState.isJustPressed(131072) || KeyState.isJustPressed(524288)) {
            popMenu();
            pushMenu(0);
            KeyState.reset();
        }
    }

    private static final void drawAboutText(Graphics g) {
        g.setColor(16777215);
        // Scrolls like the help text, but with Stage.aboutTexts[0] centred in a fixed 166 by 210
        // box, and it restarts at listRect[4] instead of at this box's height.
        int h = MathUtil.drawWrapped(g, Stage.aboutTexts[0], scrollOffset -= 3, new int[]{0, 5, 5, 166, 210}, 17);
        if (-scrollOffset > h) {
            scrollOffset = listRect[4];
        }
    }

    public static final void updateGameMenu() {
        // Input for the side menu list. -2 closes it. After a battle it resumes the battle and
        // pops twice, removing the side menu and the entry beneath it; otherwise it sets game
        // state 4 and pops once.
        switch (handleListInput(mainListState)) {
            case -2:
                if (GameCore.fromBattle) {
                    GameCore.showScreen((byte) 28);
                    BattleManager.resume();
                    BattleManager.paused = false;
                    GameCore.fromBattle = false;
                    popMenu();
                } else {
                    GameCore.setGameState((byte) 4);
                }
                popMenu();
                break;
            case -1:
                // Pops the side menu before opening the tab's panel. Each panel returns with
                // pushMenu(101), which reruns the side menu's empty init.
                popMenu();
                // Tabs 0 to 4 map to status 102, equipment 104, inventory 103, skills 105 and
                // tasks 106.
                switch (selectedIndex(mainListState)) {
                    case 0:
                        pushMenu(102);
                        break;
                    case 1:
                        pushMenu(104);
                        break;
                    case 2:
                        pushMenu(103);
                        break;
                    case 3:
                        pushMenu(105);
                        break;
                    case 4:
                        pushMenu(106);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    public static final void drawSideMenu(Graphics g) {
        // 66816 is sprite 1, state 5, frame 0. By layer order, rect 0 is the panel, rect 1 its
        // border, rects 2 to 6 the tab backgrounds and rects 7 to 11 the caption slots.
        int[][] rects = getFrameRects(66816);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        for (int i = 0; i < 5; i++) {
            // The cursor byte is the tab index, because all five tabs fit on one page.
            if (i == mainListState[0]) {
                tempRect = rects[2 + i];
                g.setColor(16769924);
                g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
                g.setColor(15111481);
                g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
            } else {
                g.setColor(0);
                tempRect = rects[2 + i];
                g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
            }
        }
        int[][] tempRects = {rects[7], rects[8], rects[9], rects[10], rects[11]};
        drawSelectableList(g, mainListState, attributeTabs, tempRects, rects[0], -1, -1, -1);
    }

    public static final void showMessage(String text) {
        // (88, 110) is the screen centre, which drawMessageAt treats as a request for the framed
        // box.
        showMessageAt(text, 88, 110);
    }

    public static final void showMessageAt(String text, int xPos, int yPos) {
        messageText = null;
        messageText = text;
        messageShown = true;
        messageX = xPos;
        messageY = yPos;
    }

    public static final void drawMessage(Graphics g) {
        drawMessageAt(g, messageText, messageX, messageY);
    }

    public static final void drawMessageDefault(Graphics g, String text) {
        drawMessageAt(g, text, 88, 110);
    }

    public static final void drawMessageAt(Graphics g, String text, int xPos, int yPos) {
        // Only the exact screen centre gets the framed box from frame 196610 (sprite 3, state 0,
        // frame 2). Any other point draws a bare line anchored BASELINE | HCENTER and shifted by
        // Fonts.textOffset.
        if (xPos == 88 && yPos == 110) {
            int[] tempRect = getFrameRects(196610)[0];
            drawUiById(g, 196610);
            drawPanelFrame(g, tempRect, 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 0);
            // Short text sits on one centred line. Longer text wraps inside the box and scrolls 3
            // pixels per draw while it is taller than the box, restarting at the box height once
            // it has passed the top.
            if (Fonts.smallFont.stringWidth(text) < tempRect[3]) {
                g.drawString(text, tempRect[1] + (tempRect[3] >> 1), tempRect[2] + (tempRect[4] >> 1) + Fonts.textOffset, 65);
            } else {
                int height;
                if ((height = drawTextInRect(g, text, messageScroll, tempRect, 17)) > tempRect[4]) {
                    messageScroll -= 3;
                }
                if (-messageScroll > height) {
                    messageScroll = tempRect[4];
                }
            }
            return;
        }
        g.setColor(16777215);
        g.drawString(text, xPos, yPos + Fonts.textOffset, 65);
    }

    private static final void initRoleSelect() {
        // One entry per party member, with left/right orientation.
        initPageState(roleSelectState, GameCore.partySize, 0);
    }

    private static final void updateRoleSelect() {
        // Binds the member under the cursor every frame, so drawStatusPanel shows that member. -1
        // has no effect, and -2 returns to the side menu.
        int result = handlePageKeys(roleSelectState);
        bindRole((Player) GameCore.findActor(GameCore.partyIds[roleSelectState[0]]));
        switch (result) {
            case -2:
                popMenu();
                pushMenu(101);
                KeyState.reset();
                break;
            default:
                break;
        }
    }

    private static final void drawStatusPanel(Graphics g) {
        // Stats by index, as labelled on screen: 16 is the level, 31 and 11 the current and needed
        // experience, 1 and 2 the current and maximum of 体, 3 and 4 those of 内, 5 攻, 6 防, 10 闪 and
        // 0 速; stats[9] goes in rect 30. 65536 is sprite 1, state 0, frame 0.
        Actor role = currentRole;
        int[][] rects = getFrameRects(65536);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[3];
        // Every panel reads the party's money from heroes[0].
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2] + tempRect[4] / 2 - 8, 17, 16777215, 0);
        g.setColor(16777215);
        tempRect = rects[4];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[14];
        MathUtil.drawText(g, "级", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[5];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[16], tempRect);
        tempRect = rects[6];
        MathUtil.drawText(g, "经验", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[15];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[31] + '/' + role.stats[11], tempRect);
        tempRect = rects[16];
        g.setColor(65280);
        // Bars scale current over maximum to a fixed width: 40 pixels for experience and 70 for
        // the other two bars, so 30 of 120 gives 30 * 70 / 120 = 17 pixels. The maxima must be
        // nonzero.
        g.fillRect(tempRect[1], tempRect[2], role.stats[31] * 40 / role.stats[11], tempRect[4]);
        tempRect = rects[7];
        MathUtil.drawText(g, "体：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[17];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[1] + '/' + role.stats[2], tempRect);
        g.setColor(16711680);
        tempRect = rects[18];
        g.fillRect(tempRect[1], tempRect[2], role.stats[1] * 70 / role.stats[2], tempRect[4]);
        tempRect = rects[8];
        MathUtil.drawText(g, "内：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[19];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[3] + '/' + role.stats[4], tempRect);
        tempRect = rects[20];
        g.setColor(2003199);
        g.fillRect(tempRect[1], tempRect[2], role.stats[3] * 70 / role.stats[4], tempRect[4]);
        tempRect = rects[9];
        MathUtil.drawText(g, "攻：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[21];
        g.setColor(0);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[22];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[5], tempRect);
        tempRect = rects[10];
        MathUtil.drawText(g, "防：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[23];
        g.setColor(0);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[24];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[6], tempRect);
        tempRect = rects[11];
        MathUtil.drawText(g, "闪:", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[25];
        g.setColor(0);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[26];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[10], tempRect);
        tempRect = rects[12];
        MathUtil.drawText(g, "速：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
        tempRect = rects[27];
        g.setColor(0);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[28];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[0], tempRect);
        tempRect = rects[29];
        g.setColor(0);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[30];
        MathUtil.drawNumber(g, GameCore.digitImage, "" + role.stats[9], tempRect);
        tempRect = rects[13];
        MathUtil.drawText(g, "暴：", tempRect[1] + tempRect[3] / 2, tempRect[2], 17, 16777215, 0);
    }

    public static final void initRoleStates() {
        // Rebuilds every equipment table for the current party size, then selects member 0 and
        // slot 0.
        roleStates = null;
        roleSlotStates = null;
        slotItemLists = null;
        currentRoleState = new byte[8];
        initPageState(roleSelectState, GameCore.partySize, 0);
        roleStates = new byte[GameCore.partySize][8];
        for (int i = 0; i < roleStates.length; i++) {
            // initListState on the next line overwrites the bytes that initPageState sets. The
            // result is a list of five slots at four per page: slots 0 to 3 on page 0 and slot 4
            // alone on page 1.
            initPageState(roleStates[i], BattleData.equipSlotTypes.length, 1);
            initListState(roleStates[i], equipmentLabels.length, 4, (byte) -1, (byte) 1);
        }
        roleSlotStates = new byte[GameCore.partySize][BattleData.equipSlotTypes.length][8];
        for (int i = 0; i < roleSlotStates.length; i++) {
            for (int j = 0; j < roleSlotStates[i].length; j++) {
                // Five rows is only a starting size; buildItemLists resizes each list to its real
                // row count.
                initListState(roleSlotStates[i][j], 5, 4, (byte) -1, (byte) 1);
            }
        }
        slotItemLists = new Vector[GameCore.partySize][BattleData.equipSlotTypes.length];
        // Needs slotItemLists and roleSlotStates allocated above, because it fills the first and
        // resizes the second.
        buildItemLists();
        currentRoleIndex = 0;
        currentSlotIndex = 0;
        roleSelectState[0] = currentRoleIndex;
        bindRole((Player) GameCore.findActor(GameCore.partyIds[0])); // equips go to the hero shown
        currentRoleState = roleStates[currentRoleIndex];
        currentRoleState[0] = 0;
        currentSlotState = roleSlotStates[currentRoleIndex][currentSlotIndex];
        currentSlotState[0] = 0;
    }

    public static final void updateEquipMenu() {
        // Checks run in priority order, and each one returns: the level warning first, then any
        // message, then the open item picker, then slot browsing.
        if (messageWaiting) {
            // Leaving the level warning with 327680 shows screen 42 and clears the message flags.
            if (KeyState.isJustPressed(327680)) {
                GameCore.showScreen((byte) 42);
                messageWaiting = false;
                messageShown = false;
                returnToMenu = false;
                KeyState.reset();
            }
            return;
        }
        if (messageShown) {
            if (KeyState.anyPressed()) {
                messageShown = false;
            }
            return;
        }
        if (slotSelecting) {
            // Both left and right step forward to the next member, wrapping to 0. Every slot
            // picker of that member restarts at row 0, and the same slot index stays selected.
            if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8)) {
                roleSelectState[0]++;
                if (roleSelectState[0] >= roleSelectState[1]) {
                    roleSelectState[0] = 0;
                }
                bindRole((Player) GameCore.findActor(GameCore.partyIds[roleSelectState[0]]));
                currentRoleIndex = roleSelectState[0];
                currentRoleState = roleStates[currentRoleIndex];
                for (int i = 0; i < roleSlotStates[currentRoleIndex].length; i++) {
                    roleSlotStates[currentRoleIndex][i][0] = 0;
                }
                currentSlotState = roleSlotStates[currentRoleIndex][currentSlotIndex];
                currentSlotState[0] = 0;
            }
            switch (handleListInput(currentSlotState)) {
                case -2:
                    slotSelecting = false;
                    break;
                case -1:
                    // Row 0 unequips the slot if something is worn there, then rebuilds the lists
                    // so the item reappears among the candidates.
                    if (selectedIndex(currentSlotState) == 0) {
                        Player role = (Player) GameCore.findActor(GameCore.partyIds[currentRoleIndex]);
                        int id;
                        if ((id = role.equipSlots[currentSlotIndex]) != -1) {
                            role.unequipSlot(id);
                            buildItemLists();
                        }
                    } else if (slotItemLists[currentRoleIndex][currentSlotIndex].size() > 0) {
                        String key = (String) slotItemLists[currentRoleIndex][currentSlotIndex].elementAt(selectedIndex(currentSlotState) - 1);
                        ItemRef item = (ItemRef) Player.ownedEquipment.get(key);
                        // Equips only when fewer members wear this item than the player owns
                        // copies of it. When equipCard returns false, the warning shows the level
                        // requirement stored in stat 2. messageShown is cleared so that
                        // messageWaiting alone holds the warning.
                        if (countEquippedBy(item) < item.getAmount() && !currentRole.equipCard(item)) {
                            short levelRequired = item.getStat(2);
                            showMessage("等级不够，" + levelRequired + "等级可穿");
                            messageShown = false;
                            messageWaiting = true;
                        }
                        buildItemLists();
                    }
                    // The picker closes after any choice, whether or not it succeeded.
                    slotSelecting = false;
                    return;
                default:
                    break;
            }
            return;
        }
        // Key 32768 shows screen 25 with the shared shop cursor at the top. equipShopFromEquipMenu
        // makes the exit in updateShopMenu return to menu 104.
        if (KeyState.isJustPressed(32768)) {
            shopMenuState[1] = 0;
            shopMenuState[0] = 0;
            GameCore.showScreen((byte) 25);
            equipShopFromEquipMenu = true;
        }
        if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8)) {
            roleSelectState[0]++;
            if (roleSelectState[0] >= roleSelectState[1]) {
                roleSelectState[0] = 0;
            }
            bindRole((Player) GameCore.findActor(GameCore.partyIds[roleSelectState[0]]));
            currentRoleIndex = roleSelectState[0];
            currentRoleState = roleStates[currentRoleIndex];
            for (int i = 0; i < roleSlotStates[currentRoleIndex].length; i++) {
                roleSlotStates[currentRoleIndex][i][0] = 0;
            }
            currentSlotState = roleSlotStates[currentRoleIndex][currentSlotIndex];
            currentSlotState[0] = 0;
        }
        // The slot cursor is read every frame, and the picker for that slot is reset to row 0 of
        // page 0, so it opens at the unequip row.
        int action = handleListInput(currentRoleState);
        currentSlotIndex = selectedIndex(currentRoleState);
        currentSlotState = roleSlotStates[currentRoleIndex][currentSlotIndex];
        currentSlotState[0] = 0;
        currentSlotState[1] = 0;
        switch (action) {
            case -2:
                popMenu();
                pushMenu(101);
                KeyState.reset();
                break;
            case -1:
                slotSelecting = true;
                return;
            default:
                break;
        }
    }

    public static final void drawEquipPanel(Graphics g) {
        // 65792 is sprite 1, state 1, frame 0. The slot captions and the worn names share
        // currentRoleState, so both columns page together.
        int[][] rects = getFrameRects(65792);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[3];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2] + 3, 24, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[9];
        g.setColor(16769924);
        // Highlight rows are 26 pixels apart here and 23 pixels apart in the second column below,
        // matching the layout rects.
        g.fillRect(tempRect[1] - 33, tempRect[2] + currentRoleState[0] * 26, tempRect[3] + 33, tempRect[4]);
        g.setColor(65535);
        g.drawRect(tempRect[1] - 34, tempRect[2] - 1 + currentRoleState[0] * 26, tempRect[3] + 34, tempRect[4] + 1);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8]};
        drawSelectableList(g, currentRoleState, equipmentLabels, tempRects, rects[0], -1, -1, -1);
        tempRects = new int[][]{rects[9], rects[10], rects[11], rects[12]};
        drawSelectableList(g, currentRoleState, slotLabels[currentRoleIndex], tempRects, rects[0], -1, -1, -1);
        tempRect = rects[13];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[15];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + currentRoleState[0] * 23, tempRect[3], tempRect[4]);
        ItemRef item = null;
        // Looks up the worn item of the highlighted slot by key; -1 means the slot is empty.
        if (currentRole.equipSlots[selectedIndex(currentRoleState)] != -1) {
            item = Player.findItem(currentRole.equipSlots[selectedIndex(currentRoleState)] + "");
        }
        tempRect = rects[14];
        drawPanelFrame(g, tempRect, 198955, new int[]{10878975}, false, false, false, false, 0);
        g.setColor(16777215);
        if (item != null) {
            int height;
            // A long description starts scrolling one pixel per draw only after textScrollCounter
            // passes 50, and it restarts at the box height once it has fully passed.
            if ((height = drawTextInRect(g, item.getName() + '&' + item.getDesc(), textScroll, tempRect, 20)) > tempRect[4] && textScrollCounter++ > 50) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = tempRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", tempRect, 65);
        }
        // Overlays are drawn last and in this order, so the picker covers the panel and the level
        // warning covers the picker.
        if (messageShown) {
            drawMessage(g);
        }
        if (slotSelecting) {
            drawSlotPanel(g);
        }
        if (messageWaiting) {
            drawMessage(g);
        }
    }

    private static final void drawSlotPanel(Graphics g) {
        // 67584 is sprite 1, state 8, frame 0. It lists the picker rows for the slot under the
        // equipment cursor, with rows 23 pixels apart.
        int[][] rects = getFrameRects(67584);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16777215);
        tempRect = rects[6];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[7];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[2];
        g.setColor(65535);
        g.drawRect(tempRect[1] - 1, tempRect[2] - 1 + currentSlotState[0] * 23, tempRect[3] + 1, tempRect[4] + 1);
        g.setColor(16766720);
        g.fillRect(tempRect[1], tempRect[2] + currentSlotState[0] * 23, tempRect[3], tempRect[4]);
        int[][] tempRects = {rects[2], rects[3], rects[4], rects[5]};
        drawSelectableList(g, roleSlotStates[currentRoleIndex][selectedIndex(currentRoleState)], slotItemLabels[currentRoleIndex][selectedIndex(currentRoleState)], tempRects, rects[0], -1, -1, -1);
        tempRect = rects[11];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2] + 3, 24, 16777215, 0);
        tempRect = rects[8];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + currentSlotState[0] * 23, tempRect[3], tempRect[4]);
        tempRect = rects[6];
        drawPanelFrame(g, tempRect, 198955, new int[]{10878975}, false, false, false, false, 0);
        g.setColor(16777215);
        g.setColor(16777215);
        drawAnchoredString(g, "空", tempRect, 65);
    }

    private static final void buildItemLists() {
        // One vector per member for each of the five categories; category n feeds slot n.
        Vector[] itemListsA = new Vector[GameCore.partySize];
        Vector[] itemListsB = new Vector[GameCore.partySize];
        Vector[] itemListsC = new Vector[GameCore.partySize];
        Vector[] itemListsD = new Vector[GameCore.partySize];
        Vector[] itemListsE = new Vector[GameCore.partySize];
        for (int i = 0; i < itemListsA.length; i++) {
            itemListsA[i] = new Vector();
        }
        for (int i = 0; i < itemListsB.length; i++) {
            itemListsB[i] = new Vector();
        }
        for (int i = 0; i < itemListsC.length; i++) {
            itemListsC[i] = new Vector();
        }
        for (int i = 0; i < itemListsD.length; i++) {
            itemListsD[i] = new Vector();
        }
        for (int i = 0; i < itemListsE.length; i++) {
            itemListsE[i] = new Vector();
        }
        // The order follows Hashtable key enumeration, which has no defined order, so the picker
        // order can differ between rebuilds.
        Enumeration keys = Player.ownedEquipment.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ItemRef item = (ItemRef) Player.ownedEquipment.get(key);
            for (int i = 0; i < GameCore.partySize; i++) {
                Actor actor = GameCore.findActor(GameCore.partyIds[i]);
                // stats[32] is passed to isCompatible to filter items per member. An item a member
                // already wears is left out of that member's list but can still be listed for the
                // others.
                if (item.isCompatible(actor.stats[32])) {
                    switch (item.getCategory()) {
                        case 0:
                            if (hasEquippedBy((Player) actor, item)) {
                                break;
                            }
                            itemListsA[i].addElement(key);
                            break;
                        case 1:
                            if (hasEquippedBy((Player) actor, item)) {
                                break;
                            }
                            itemListsB[i].addElement(key);
                            break;
                        case 2:
                            if (hasEquippedBy((Player) actor, item)) {
                                break;
                            }
                            itemListsC[i].addElement(key);
                            break;
                        case 3:
                            if (hasEquippedBy((Player) actor, item)) {
                                break;
                            }
                            itemListsD[i].addElement(key);
                            break;
                        case 4:
                            if (hasEquippedBy((Player) actor, item)) {
                                break;
                            }
                            itemListsE[i].addElement(key);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Replaces every member's slot lists with fresh vectors, so any reference still held to an
        // old vector no longer reflects the inventory.
        for (int i = 0; i < slotItemLists.length; i++) {
            for (int j = 0; j < slotItemLists[i].length; j++) {
                switch (j) {
                    case 0:
                        slotItemLists[i][j] = itemListsA[i];
                        break;
                    case 1:
                        slotItemLists[i][j] = itemListsB[i];
                        break;
                    case 2:
                        slotItemLists[i][j] = itemListsC[i];
                        break;
                    case 3:
                        slotItemLists[i][j] = itemListsD[i];
                        break;
                    case 4:
                        slotItemLists[i][j] = itemListsE[i];
                        break;
                    default:
                        break;
                }
            }
        }
        // Worn item names come from the member's equipSlots keys, with the empty marker for -1.
        slotLabels = new String[GameCore.partySize][5][1];
        for (int i = 0; i < GameCore.partySize; i++) {
            Player role = (Player) GameCore.findActor(GameCore.partyIds[i]);
            for (int j = 0; j < 5; j++) {
                int equippedId;
                String equipId = String.valueOf(equippedId = role.equipSlots[j]);
                if (equippedId != -1) {
                    slotLabels[i][j][0] = Player.findItem(equipId).getName();
                } else {
                    slotLabels[i][j][0] = "空";
                }
            }
        }
        slotItemLabels = new String[GameCore.partySize][5][][];
        for (int i = 0; i < GameCore.partySize; i++) {
            for (int j = 0; j < 5; j++) {
                // Each picker has one row more than its candidates, because row 0 is the unequip
                // entry; with two candidate weapons the list has 3 rows on one page.
                slotItemLabels[i][j] = new String[slotItemLists[i][j].size() + 1][1];
                for (int k = 0; k < slotItemLists[i][j].size() + 1; k++) {
                    if (k == 0) {
                        slotItemLabels[i][j][k][0] = "卸下当前装备";
                    } else {
                        String id;
                        if ((id = (String) slotItemLists[i][j].elementAt(k - 1)) != null) {
                            slotItemLabels[i][j][k][0] = Player.findItem(id).getName();
                        } else {
                            slotItemLabels[i][j][k][0] = "空";
                        }
                    }
                }
                // Resizes the slot's list state so its cursor stays on a valid row.
                setListCount(roleSlotStates[i][j], slotItemLabels[i][j].length);
            }
        }
    }

    public static final boolean hasEquippedItem(ItemRef item) {
        // True when any party member wears the item, comparing getKey against all five equipSlots.
        int id = item.getKey();
        for (int i = 0; i < GameCore.partySize; i++) {
            Player role;
            if ((role = (Player) GameCore.findActor(GameCore.partyIds[i])).equipSlots[0] == id || role.equipSlots[1] == id || role.equipSlots[2] == id || role.equipSlots[3] == id || role.equipSlots[4] == id) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasEquippedBy(Player role, ItemRef item) {
        // True when this member wears the item in any of the five slots.
        int key = item.getKey();
        if (role.equipSlots[0] != key && role.equipSlots[1] != key && role.equipSlots[2] != key && role.equipSlots[3] != key && role.equipSlots[4] != key) {
            return false;
        }
        return true;
    }

    public static final int countEquippedBy(ItemRef item) {
        // Counts members, not slots: a member wearing the key twice counts once. Callers compare
        // the result with getAmount to find a free copy, so with 2 owned and 1 worn, another
        // member may still equip it.
        int equippedCount = 0;
        int id = item.getKey();
        for (int i = 0; i < GameCore.partySize; i++) {
            Player role;
            if ((role = (Player) GameCore.findActor(GameCore.partyIds[i])).equipSlots[0] == id || role.equipSlots[1] == id || role.equipSlots[2] == id || role.equipSlots[3] == id || role.equipSlots[4] == id) {
                equippedCount++;
            }
        }
        return equippedCount;
    }

    private static final void refreshInventoryAndReturn() {
        // This is the init for menu 103. GameCore.nextMenu still holds 103 while it runs, so the
        // push below hits pushMenu's early return and only the rebuild takes effect.
        refreshInventoryList();
        pushMenu(GameCore.nextMenu);
    }

    private static final void updateInventoryMenu() {
        // Pressing left or right skips everything else and jumps to the shop tab, menu 5, in the
        // branch at the bottom; the flag set there makes that shop's exit return to the side menu.
        if (!KeyState.isJustPressed(8) && !KeyState.isJustPressed(4)) {
            if (equipFailed) {
                // After an equip fails on level, only 327680 is accepted; it shows screen 42 and
                // closes the dialog.
                if (KeyState.isJustPressed(327680)) {
                    GameCore.showScreen((byte) 42);
                    returnToMenu = true;
                    shopClosing = true;
                    equipFailed = false;
                    messageShown = false;
                    equipDialogOpen = false;
                    KeyState.reset();
                }
                return;
            }
            if (messageShown) {
                if (KeyState.anyPressed()) {
                    messageShown = false;
                }
                return;
            }
            // Key 32768 shows screen 26. treasureFromInventory makes the exits of
            // updateTreasureShop and updateShopBuy return to menu 103.
            if (KeyState.isJustPressed(32768)) {
                shopMenuState[1] = 0;
                shopMenuState[0] = 0;
                GameCore.showScreen((byte) 26);
                treasureFromInventory = true;
            }
            if (equipDialogOpen) {
                switch (handlePageKeys(dialogState)) {
                    case -2:
                        equipDialogOpen = false;
                        break;
                    case -1:
                        if (inventoryItems.size() > 0) {
                            ItemRef item = Player.findItem((String) inventoryItems.elementAt(selectedIndex(inventoryState)));
                            // The last option sells one copy for half the price using integer
                            // division, so a price of 25 returns 12. A copy must be free, meaning
                            // fewer members wear it than the player owns.
                            if (dialogState[0] == dialogOptions.length - 1) {
                                if (countEquippedBy(item) < item.getAmount()) {
                                    Player.consumeItem(item, 1);
                                    GameCore.heroes[0].addMoney(item.getPrice() / 2);
                                    refreshInventoryList();
                                    equipDialogOpen = false;
                                } else {
                                    showMessage("不可买，已经被使用了！");
                                }
                            } else {
                                // The other options are the party members, in party order.
                                Player role = (Player) GameCore.findActor(GameCore.partyIds[dialogState[0]]);
                                // Type 0 items are equipment. The member must be compatible and
                                // not already wearing the item, and a free copy must exist. A
                                // level failure sets equipFailed, which blocks input until it is
                                // confirmed.
                                if (item.getType() == 0) {
                                    if (item.isCompatible(role.stats[32])) {
                                        if (hasEquippedBy(role, item)) {
                                            showMessage("此装备已经穿上了！");
                                        } else if (countEquippedBy(item) < item.getAmount()) {
                                            if (!role.equipCard(item)) {
                                                short levelRequired = item.getStat(2);
                                                showMessage("等级不够，" + levelRequired + "等级可穿");
                                                equipFailed = true;
                                                messageShown = false;
                                            } else {
                                                showMessage("成功穿上装备！");
                                                equipDialogOpen = false;
                                            }
                                        } else {
                                            showMessage("此装备已被使用！");
                                        }
                                    } else {
                                        showMessage("角色不匹配");
                                    }
                                } else if (item.getType() == 1 && item.getCategory() != 1) {
                                    if (item.getAmount() <= 0) {
                                        popMenu();
                                        treasureForRestock = true;
                                        GameCore.showScreen((byte) 26);
                                        KeyState.reset();
                                    } else {
                                        role.useCard(item, 1);
                                        refreshInventoryList();
                                        equipDialogOpen = false;
                                    }
                                }
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Any movement restarts the description at the top and resets its scroll delay.
            if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8) || KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
                textScroll = 0;
                itemTextScroll = 0;
            }
            switch (handleListInput(inventoryState)) {
                case -2:
                    popMenu();
                    pushMenu(101);
                    break;
                case -1: {
                    ItemRef item;
                    if (inventoryItems.size() > 0 && (item = Player.findItem((String) inventoryItems.elementAt(selectedIndex(inventoryState)))) != null) {
                        boolean showDialog = false;
                        // Equipment and category 0 type 1 items open the dialog. Type 1 items with
                        // none left go to screen 26, and any other item still in stock shows the
                        // out-of-battle message.
                        if (item.getType() == 0) {
                            showDialog = true;
                        } else if (item.getType() == 1) {
                            if (item.getAmount() <= 0) {
                                popMenu();
                                treasureForRestock = true;
                                GameCore.showScreen((byte) 26);
                                KeyState.reset();
                                showDialog = false;
                            } else if (item.getCategory() == 0) {
                                showDialog = true;
                            }
                        }
                        if (showDialog) {
                            // one option per party member plus "sell"
                            equipDialogOpen = true;
                            // The options are built here because the party size can change; the
                            // last option is the sell entry.
                            int optionCount = GameCore.partySize;
                            optionCount++;
                            initPageState(dialogState, optionCount, 1);
                            dialogOptions = new String[optionCount];
                            for (int i = 0; i < GameCore.partySize; i++) {
                                Player role = (Player) GameCore.findActor(GameCore.partyIds[i]);
                                dialogOptions[i] = "给[" + role.getName() + "]使用";
                            }
                            dialogOptions[dialogOptions.length - 1] = "卖掉";
                            dialogRects = new int[dialogOptions.length + 1][5];
                            // The box is as wide as the widest caption and centred on (88, 110),
                            // with rows lineHeight + 1 apart. Example: 3 options at a lineHeight
                            // of 12 make it 39 pixels tall, with the first row at 110 - 19 = 91.
                            int textWidth = -1;
                            for (int i = 0; i < dialogOptions.length; i++) {
                                int tempWidth;
                                if ((tempWidth = Fonts.smallFont.stringWidth(dialogOptions[i])) > textWidth) {
                                    textWidth = tempWidth;
                                }
                            }
                            int textHeight = dialogOptions.length * (Fonts.lineHeight + 1);
                            int px = 88 - textWidth / 2;
                            int py = 110 - textHeight / 2;
                            for (int i = 0; i < dialogOptions.length; i++) {
                                dialogRects[i][0] = -1;
                                dialogRects[i][1] = px;
                                dialogRects[i][2] = py + (Fonts.lineHeight + 1) * i;
                                dialogRects[i][3] = textWidth;
                                dialogRects[i][4] = Fonts.lineHeight + 1;
                            }
                            // The enclosing box pads the rows by one CJK character width on each
                            // side and one line height above and below.
                            int rx = px - Fonts.cjkWidth;
                            int ry = py - Fonts.lineHeight;
                            int rw = textWidth + Fonts.cjkWidth * 2;
                            int rh = textHeight + Fonts.lineHeight * 2;
                            dialogRects[dialogRects.length - 1][0] = -1;
                            dialogRects[dialogRects.length - 1][1] = rx;
                            dialogRects[dialogRects.length - 1][2] = ry;
                            dialogRects[dialogRects.length - 1][3] = rw;
                            dialogRects[dialogRects.length - 1][4] = rh;
                            break;
                        }
                        if (item.getAmount() <= 0) {
                            return;
                        }
                        showMessage("战斗外不可使用");
                    }
                    break;
                }
                default:
                    break;
            }
            // With an empty inventory, 327680 goes straight to screen 26.
            if (inventoryState[2] == 0 && KeyState.isJustPressed(327680)) {
                treasureForRestock = true;
                popMenu();
                GameCore.showScreen((byte) 26);
                KeyState.reset();
            }
            return;
        }
        // Left or right swaps to the shop tab and resets the key state, so the shop does not see
        // the same press.
        popMenu();
        pushMenu(5);
        shopTabFromInventory = true;
        KeyState.reset();
    }

    private static final void drawInventoryPanel(Graphics g) {
        // 66048 is sprite 1, state 2, frame 0. The items tab is highlighted, and rows are 25
        // pixels apart.
        int[][] rects = getFrameRects(66048);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        int[] tabRect = rects[1];
        g.setColor(16776960);
        g.fillRect(tabRect[1], tabRect[2], tabRect[3] - 3, tabRect[4] - 2);
        g.setColor(65535);
        g.drawRect(tabRect[1], tabRect[2], tabRect[3] - 3, tabRect[4] - 2);
        tabRect = rects[1];
        MathUtil.drawText(g, "物品", tabRect[1] + tabRect[3] / 2, tabRect[2] + tabRect[4] / 2 - 8, 17, 16776960, 0);
        tempRect = rects[2];
        MathUtil.drawText(g, "商店", tempRect[1] + tempRect[3] / 2, tempRect[2] + tabRect[4] / 2 - 8, 17, 16776960, 0);
        tempRect = rects[3];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2] + tempRect[4] / 2 - 8, 17, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[13];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[14];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16776960);
        tempRect = rects[15];
        g.fillRect(tempRect[1], tempRect[2] + inventoryState[0] * 25, tempRect[3], tempRect[4]);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8]};
        drawItemList(g, inventoryState, inventoryLabels, tempRects, null, null);
        tempRects = new int[][]{rects[9], rects[10], rects[11], rects[12]};
        int i = 0;
        // Counts and the unit label are drawn only for type 1 items on the current page, walking
        // indices from the start of the page.
        int index = inventoryState[1] * inventoryState[3];
        while (i < tempRects.length) {
            ItemRef item;
            if (index < inventoryItems.size() && (item = Player.findItem((String) inventoryItems.elementAt(index))).getType() == 1) {
                MathUtil.drawNumber(g, GameCore.digitImage, "" + item.getAmount(), tempRects[i]);
            }
            i++;
            index++;
        }
        tempRects = new int[][]{rects[16], rects[17], rects[18], rects[19]};
        i = 0;
        index = inventoryState[1] * inventoryState[3];
        while (i < tempRects.length) {
            ItemRef item;
            if (index < inventoryItems.size() && (item = Player.findItem((String) inventoryItems.elementAt(index))).getType() == 1) {
                drawAnchoredString(g, "个", tempRects[i], 17);
            }
            i++;
            index++;
        }
        ItemRef selected = null;
        if (inventoryItems.size() > 0) {
            selected = Player.findItem((String) inventoryItems.elementAt(selectedIndex(inventoryState)));
        }
        tempRect = rects[14];
        if (selected != null) {
            // The text starts with '&', which gives an empty first line. For worn items the
            // equipped banner comes before it, so the banner and the details sit on separate
            // lines.
            StringBuffer sb = new StringBuffer();
            sb.append('&');
            ItemRef item = Player.findItem((String) inventoryItems.elementAt(selectedIndex(inventoryState)));
            if (item.getType() == 1) {
                sb.append("数量:" + item.getAmount() + '&');
            }
            sb.append(selected.getDesc());
            if (hasEquippedItem(item)) {
                int height;
                // Scrolling starts once itemTextScroll passes 45 draws.
                if ((height = drawTextInRect(g, " 【    此物已装备    】 " + sb.toString(), textScroll, tempRect, 20)) > tempRect[4] && itemTextScroll++ > 45) {
                    textScroll--;
                }
                if (-textScroll > height) {
                    textScroll = tempRect[4];
                }
            } else {
                int height;
                if ((height = drawTextInRect(g, sb.toString(), textScroll, tempRect, 20)) > tempRect[4] && itemTextScroll++ > 45) {
                    textScroll--;
                }
                if (-textScroll > height) {
                    textScroll = tempRect[4];
                }
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", tempRect, 65);
        }
        if (equipDialogOpen) {
            drawPanelFrame(g, dialogRects[dialogRects.length - 1], 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 0);
            for (int j = 0; j < dialogOptions.length; j++) {
                int[] optionRect = dialogRects[j];
                if (dialogState[0] == j) {
                    g.setColor(10878975);
                    g.drawRect(optionRect[1], optionRect[2], optionRect[3], optionRect[4]);
                }
                g.setColor(16777215);
                drawAnchoredString(g, dialogOptions[j], optionRect, 65);
            }
        }
        if (messageShown) {
            drawMessage(g);
        }
    }

    public static final void refreshInventoryList() {
        // Categories 0 and 2 go first and category 1 after them, each in Hashtable enumeration
        // order; items of any other category are left out.
        Vector vector = new Vector();
        Vector vector2 = new Vector();
        Enumeration en = Player.ownedItems.keys();
        while (en.hasMoreElements()) {
            String id = (String) en.nextElement();
            ItemRef item = (ItemRef) Player.ownedItems.get(id);
            short type;
            if ((type = item.getCategory()) != 0 && type != 2) {
                if (type == 1) {
                    vector2.addElement(id);
                }
                continue;
            }
            vector.addElement(id);
        }
        inventoryItems = null;
        inventoryItems = new Vector();
        Vector[] lists = {vector, vector2};
        for (int i = 0; i < lists.length; i++) {
            Vector list = lists[i];
            for (int j = 0; j < list.size(); j++) {
                inventoryItems.addElement(list.elementAt(j));
            }
        }
        inventoryLabels = new String[inventoryItems.size()][1];
        for (int i = 0; i < inventoryLabels.length; i++) {
            inventoryLabels[i][0] = Player.findItem((String) inventoryItems.elementAt(i)).getName();
        }
        // Resizes the list while keeping the cursor near its previous item.
        setListCount(inventoryState, inventoryItems.size());
    }

    private static final void buildSkillTables() {
        // For each member, lists the skill slots whose level (getAmount) is above 0. The
        // skillLabels rows and the skillLists entries use the same filter and order, so
        // skillLists[i].elementAt(row) is the slot index for that row.
        skillStates = new byte[GameCore.partySize][8];
        skillLabels = new String[GameCore.partySize][][];
        for (int i = 0; i < GameCore.partySize; i++) {
            Vector cardIds = new Vector();
            Player role = (Player) GameCore.findActor(GameCore.partyIds[i]);
            for (int j = 0; j < role.slots.length; j++) {
                if (role.slots[j] != null && role.slots[j].getAmount() > 0) {
                    cardIds.addElement(Integer.toString(j));
                }
            }
            skillLabels[i] = new String[cardIds.size()][2];
            for (int j = 0; j < skillLabels[i].length; j++) {
                skillLabels[i][j][0] = role.slots[Integer.parseInt((String) cardIds.elementAt(j))].getName();
                skillLabels[i][j][1] = "" + role.slots[Integer.parseInt((String) cardIds.elementAt(j))].getAmount();
            }
            // Two columns, name and level, with four rows per page.
            initListState(skillStates[i], skillLabels[i].length, 4, (byte) -1, (byte) 2);
        }
        skillLists = new Vector[GameCore.partySize];
        for (int i = 0; i < GameCore.partySize; i++) {
            skillLists[i] = new Vector();
            Player role = (Player) GameCore.findActor(GameCore.partyIds[i]);
            for (int j = 0; j < role.slots.length; j++) {
                if (role.slots[j] != null && role.slots[j].getAmount() > 0) {
                    skillLists[i].addElement(String.valueOf(j));
                }
            }
        }
        // Starts on member 0, so the panel first shows that member's skills.
        initPageState(roleSelectState, GameCore.partySize, 0);
        roleSelectState[0] = 0;
        skillCurrentState = skillStates[roleSelectState[0]];
        bindRole((Player) GameCore.findActor(GameCore.partyIds[roleSelectState[0]]));
    }

    private static final void updateSkillMenu() {
        // The page keys move the member cursor, and the member is rebound and made
        // GameCore.activeHero every frame.
        handlePageKeys(roleSelectState);
        bindRole((Player) GameCore.findActor(GameCore.partyIds[roleSelectState[0]]));
        GameCore.activeHero = currentRole;
        if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8)) {
            if (roleSelectState[0] == 0) {
                GameCore.activeHero = (Player) GameCore.findActor(GameCore.partyIds[0]);
                skillCurrentState = skillStates[roleSelectState[0]];
                textScroll = 0;
            } else if (roleSelectState[0] == 1) {
                GameCore.activeHero = (Player) GameCore.findActor(GameCore.partyIds[1]);
                skillCurrentState = skillStates[roleSelectState[0]];
                textScroll = 0;
            }
        }
        if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            textScroll = 0;
            skillTextScroll = 0;
        }
        // When list row 4 is highlighted, potionUseCount is 10 or more and skill 4 is still
        // locked, 327680 opens screen 40. The next check does the same for row 5 and
        // elixirUseCount.
        if (selectedIndex(skillCurrentState) == 4 && potionUseCount >= 10 && !GameCore.skill4Unlocked && KeyState.isJustPressed(327680)) {
            GameCore.showScreen((byte) 40);
            textScroll = 0;
        }
        if (selectedIndex(skillCurrentState) == 5 && elixirUseCount >= 10 && !GameCore.skill5Unlocked && KeyState.isJustPressed(327680)) {
            GameCore.showScreen((byte) 40);
            textScroll = 0;
        }
        switch (handleListInput(skillCurrentState)) {
            case -2:
                popMenu();
                pushMenu(101);
                break;
            case -1: {
                Vector cardIds;
                if ((cardIds = skillLists[roleSelectState[0]]).size() > 0) {
                    // Maps the row to its slot index through skillLists and asks the member to
                    // upgrade that slot.
                    selectedSkillId = Integer.parseInt((String) cardIds.elementAt(selectedIndex(skillCurrentState)));
                    currentRole.upgradeSkill(selectedSkillId);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private static final void drawSkillPanel(Graphics g) {
        // 66304 is sprite 1, state 3, frame 0, and stats[35] is shown as skill points. Rows are 26
        // pixels apart.
        int[][] rects = getFrameRects(66304);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[3];
        MathUtil.drawText(g, "技能点:" + currentRole.stats[35], tempRect[1] + tempRect[3] / 2 - 5, tempRect[2] + tempRect[4] / 2 - 8, 17, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[9];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[11];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + skillCurrentState[0] * 26, tempRect[3], tempRect[4]);
        int[] descRect = rects[10];
        g.setColor(16777215);
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        tempRect = rects[5];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + skillCurrentState[0] * 26, tempRect[3], tempRect[4]);
        g.setColor(65535);
        g.drawRect(tempRect[1], tempRect[2] + skillCurrentState[0] * 26, tempRect[3], tempRect[4]);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8]};
        Vector cardIds = skillLists[roleSelectState[0]];
        ItemRef item = null;
        if (cardIds.size() > 0) {
            item = currentRole.slots[Integer.parseInt((String) cardIds.elementAt(selectedIndex(skillCurrentState)))];
        }
        if (item != null) {
            String level = "等级" + item.getAmount() + '&';
            // At or above the maximum level, the level line gets the maximum marker in front of
            // it.
            if (item.getAmount() >= item.getMaxLevel()) {
                level = "已达最高" + level;
            }
            g.setColor(16777215);
            int height;
            if ((height = drawTextInRect(g, item.getName() + '&' + level + item.getDesc(), textScroll, descRect, 20)) > descRect[4] && skillTextScroll++ > 50) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            drawAnchoredString(g, "空", descRect, 65);
        }
        drawSelectableList(g, skillCurrentState, skillLabels[roleSelectState[0]], tempRects, rects[0], -1, -1, -1);
    }

    private static final void buildTaskList() {
        // Each task id from Player.taskIds becomes {position + space + title, space + description,
        // status}, with the title and description at taskTexts[2 * id] and [2 * id + 1]; id 3 uses
        // entries 6 and 7.
        Vector rows = new Vector();
        for (int i = 0; i < Player.taskIds.size(); i++) {
            int taskId = Integer.parseInt((String) Player.taskIds.elementAt(i));
            Vector cols = new Vector();
            cols.addElement(String.valueOf(i) + " " + GameCore.taskTexts[taskId << 1]);
            cols.addElement(" " + GameCore.taskTexts[(taskId << 1) + 1]);
            String status = "";
            // States 1, 99 and 100 get status captions; any other state leaves the column empty.
            switch (GameCore.taskStates[taskId]) {
                case 1:
                    status = status + "未完成";
                    break;
                case 99:
                    status = status + "未交";
                    break;
                case 100:
                    status = status + "已交";
                    break;
                default:
                    break;
            }
            cols.addElement(status);
            rows.addElement(cols);
        }
        taskLabels = vectorToStringGrid(rows);
        setListCount(taskState, taskLabels.length);
    }

    private static final void updateTaskMenu() {
        // The task list is read-only, so choosing and leaving both return to the side menu.
        switch (handleListInput(taskState)) {
            case -2:
            case -1:
                popMenu();
                pushMenu(101);
                KeyState.reset();
                break;
            default:
                break;
        }
    }

    private static final void drawTaskPanel(Graphics g) {
        // 66560 is sprite 1, state 4, frame 0. Rects 3 to 5 are cleared and used as the list rows,
        // and rect 7 holds the empty marker.
        int[][] rects = getFrameRects(66560);
        int[] tempRect = rects[0];
        g.setColor(1319269);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[7];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[2];
        g.setColor(16777215);
        drawAnchoredString(g, "任务列表", tempRect, 17);
        for (int i = 0; i < 3; i++) {
            tempRect = rects[3 + i];
            g.setColor(0);
            g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        }
        int[][] tempRects = {rects[3], rects[4], rects[5]};
        drawItemList(g, taskState, taskLabels, tempRects, null, null);
        tempRect = rects[7];
        g.setColor(16777215);
        drawAnchoredString(g, "空", tempRect, 65);
    }

    public static final void openShop() {
        // Shared init for menus 112 and 5. It builds the nine-list, resets the description scroll
        // and sets a 146 by 170 panel size. The push is a no-op when this runs inside the init of
        // the same menu.
        buildShopList();
        textScroll = 0;
        GameCore.setPanelSize(146, 170);
        pushMenu(GameCore.nextMenu);
    }

    public static final void buildShopList() {
        Vector rows = new Vector();
        // createListFor(9) picks the list. Each row is {key + space + name, space + price, space +
        // extra}, and drawing drops the key before the first space.
        shopRoles = ItemRef.createListFor(9);
        for (int i = 0; i < shopRoles.length; i++) {
            ItemRef item = shopRoles[i];
            Vector cols = new Vector();
            cols.addElement(String.valueOf(item.getKey()) + " " + item.getName());
            cols.addElement(" " + String.valueOf(item.getPrice()));
            cols.addElement(" " + item.getExtra());
            rows.addElement(cols);
        }
        shopLabels = vectorToStringGrid(rows);
        // Resizes the shared shopMenuState, so the previous shop's cursor survives when it is
        // still in range.
        setListCount(shopMenuState, shopLabels.length);
    }

    public static final void updateTreasureShop() {
        // Three modes, in order: the success notice, the quantity dialog, then the list. The
        // notice closes after about a dozen updates or on 327680, and reopens the dialog through
        // screen 26.
        if (buyDone) {
            if (tradeTimer++ > 10 || KeyState.isJustPressed(327680)) {
                buyingActive = true;
                GameCore.showScreen((byte) 26);
                buyDone = false;
                tradeTimer = 0;
            }
            return;
        }
        if (buyingActive) {
            // Up and down also repeat while held, so the quantity changes once per update and is
            // clamped to 0 to 99.
            if (!KeyState.isJustPressed(2) && !KeyState.isHeld(2)) {
                if (KeyState.isJustPressed(1) || KeyState.isHeld(1)) {
                    buyCount--;
                    if (buyCount < 0) {
                        buyCount = 0;
                    }
                }
            } else {
                buyCount++;
                if (buyCount > 99) {
                    buyCount = 99;
                }
            }
            if (KeyState.isJustPressed(327680) && buyCount > 0) {
                int cost;
                // Example: a price of 30 and a quantity of 4 cost 120. Type 0 items are added as
                // one new instance per unit, and type 1 items are stashed once per unit. If the
                // purse is short, the shop pops and screen 31 opens with the dialog flag still
                // set.
                if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                    GameCore.heroes[0].addMoney(-cost);
                    for (int j = 0; j < buyCount; j++) {
                        if (selectedShopItem.getType() == 0) {
                            Player.addItem(ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId()));
                        } else if (selectedShopItem.getType() == 1) {
                            Player.stashItem(selectedShopItem);
                        }
                    }
                    buyingActive = false;
                    buyDone = true;
                } else {
                    buyDone = false;
                    popMenu();
                    GameCore.showScreen((byte) 31);
                    buyingActive = true;
                    KeyState.reset();
                }
                KeyState.reset();
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                buyingActive = false;
                buyDone = false;
            }
            return;
        }
        if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            textScroll = 0;
            shopTextScroll = 0;
        }
        // -2 leaves, and the first matching origin decides where to. Shop index 1 shows screen 27.
        // Otherwise the inventory, battle shop and restock flags return to menus 103, 120 and 103,
        // each clearing its own flag, and with none of them set the game state becomes 8.
        switch (handleListInput(shopMenuState)) {
            case -2:
                popMenu();
                if (GameCore.fromBattle && GameCore.shopIndex == 1) {
                    GameCore.showScreen((byte) 27);
                    return;
                }
                if (GameCore.shopIndex == 1) {
                    GameCore.showScreen((byte) 27);
                    return;
                }
                if (treasureFromInventory) {
                    GameCore.showScreen((byte) 28);
                    pushMenu(103);
                    treasureFromInventory = false;
                    return;
                }
                if (treasureFromBattleShop) {
                    GameCore.showScreen((byte) 28);
                    popMenu();
                    pushMenu(120);
                    treasureFromBattleShop = false;
                    KeyState.reset();
                    return;
                }
                if (treasureForRestock) {
                    GameCore.showScreen((byte) 28);
                    popMenu();
                    pushMenu(103);
                    treasureForRestock = false;
                    KeyState.reset();
                    return;
                }
                GameCore.showScreen((byte) 28);
                GameCore.setGameState((byte) 8);
                break;
            case -1:
                // Choosing a row opens the quantity dialog at 0 for that item.
                if (shopLabels.length > 0) {
                    buyCount = 0;
                    buyingActive = true;
                    selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void drawTreasureShop(Graphics g) {
        // drawConfirmButtons fills the screen first, hiding the menus beneath, then draws the soft
        // key captions. 68096 is sprite 1, state 10, frame 0, with rows 24 pixels apart.
        drawConfirmButtons(g);
        int[][] rects = getFrameRects(68096);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        MathUtil.drawText(g, "珍宝阁", tempRect[1] + tempRect[3] / 2 + 60, tempRect[2], 24, 16776960, 0);
        int[] emptyRect = rects[2];
        tempRect = rects[3];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2 + 20, tempRect[2] + tempRect[4] / 2 - 8, 24, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        int[] descRect = rects[9];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8]};
        drawSelectableList(g, shopMenuState, shopLabels, tempRects, rects[0], -1, -1, -1);
        tempRect = rects[10];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16776960);
        tempRect = rects[11];
        g.fillRect(tempRect[1], tempRect[2] + shopMenuState[0] * 24, tempRect[3], tempRect[4]);
        g.setColor(16777215);
        ItemRef item = null;
        if (shopRoles.length > 0) {
            item = shopRoles[selectedIndex(shopMenuState)];
        }
        if (item != null) {
            int height;
            if ((height = drawTextInRect(g, item.getDesc(), textScroll, descRect, 20)) > descRect[4] && shopTextScroll++ > 30) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", emptyRect, 65);
        }
        if (buyingActive) {
            drawTradeDialog(g);
        }
        if (buyDone) {
            g.setColor(16777215);
            drawMessageDefault(g, "购买成功");
        }
    }

    private static void initShopBuy() {
        // Init for menu 5, the shop tab of the inventory: a fresh list state, then openShop builds
        // the nine-list into shopMenuState.
        shopBuyState = new byte[8];
        initListState(shopBuyState, 0, 4, (byte) -1, (byte) 2);
        openShop();
    }

    private static void updateShopBuy() {
        // Pressing left or right skips all of this and goes back to the inventory tab at the
        // bottom. Otherwise the flow matches updateTreasureShop, except that the notice reopens
        // this menu through pushMenu(5), a shortfall also sets insufficientFunds, and leaving can
        // return to the side menu when shopTabFromInventory is set.
        if (!KeyState.isJustPressed(4) && !KeyState.isJustPressed(8)) {
            if (buyDone) {
                if (tradeTimer++ > 10 || KeyState.isJustPressed(327680)) {
                    buyingActive = true;
                    // 5 is the current menu and nextMenu is -1 here, so its init reruns and
                    // rebuilds the list before the dialog reappears.
                    pushMenu(5);
                    buyDone = false;
                    tradeTimer = 0;
                }
                return;
            }
            if (buyingActive) {
                if (!KeyState.isJustPressed(2) && !KeyState.isHeld(2)) {
                    if (KeyState.isJustPressed(1) || KeyState.isHeld(1)) {
                        buyCount--;
                        if (buyCount < 0) {
                            buyCount = 0;
                        }
                    }
                } else {
                    buyCount++;
                    if (buyCount > 99) {
                        buyCount = 99;
                    }
                }
                if (KeyState.isJustPressed(327680) && buyCount > 0) {
                    int cost;
                    if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                        GameCore.heroes[0].addMoney(-cost);
                        for (int j = 0; j < buyCount; j++) {
                            if (selectedShopItem.getType() == 0) {
                                Player.addItem(ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId()));
                            } else if (selectedShopItem.getType() == 1) {
                                Player.stashItem(selectedShopItem);
                            }
                        }
                        buyingActive = false;
                        buyDone = true;
                    } else {
                        buyDone = false;
                        insufficientFunds = true;
                        popMenu();
                        GameCore.showScreen((byte) 31);
                        buyingActive = true;
                        KeyState.reset();
                    }
                    KeyState.reset();
                    return;
                }
                if (KeyState.isJustPressed(131072)) {
                    buyingActive = false;
                    buyDone = false;
                }
                return;
            }
            if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
                textScroll = 0;
                shopTextScroll = 0;
            }
            switch (handleListInput(shopMenuState)) {
                case -2:
                    popMenu();
                    if (GameCore.fromBattle && GameCore.shopIndex == 1) {
                        GameCore.showScreen((byte) 27);
                        return;
                    }
                    if (GameCore.shopIndex == 1) {
                        GameCore.showScreen((byte) 27);
                        return;
                    }
                    if (treasureFromInventory) {
                        GameCore.showScreen((byte) 28);
                        pushMenu(103);
                        treasureFromInventory = false;
                        return;
                    }
                    if (treasureFromBattleShop) {
                        GameCore.showScreen((byte) 28);
                        popMenu();
                        pushMenu(120);
                        treasureFromBattleShop = false;
                        KeyState.reset();
                        return;
                    }
                    if (treasureForRestock) {
                        GameCore.showScreen((byte) 28);
                        popMenu();
                        pushMenu(103);
                        treasureForRestock = false;
                        KeyState.reset();
                        return;
                    }
                    if (shopTabFromInventory) {
                        popMenu();
                        pushMenu(101);
                        shopTabFromInventory = false;
                        return;
                    }
                    GameCore.showScreen((byte) 28);
                    GameCore.setGameState((byte) 8);
                    break;
                case -1:
                    if (shopLabels.length > 0) {
                        buyCount = 0;
                        buyingActive = true;
                        selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        buyingActive = false; // or the next shop opens on this trade
        popMenu();
        pushMenu(103);
        KeyState.reset();
    }

    private static void drawShopBuy(Graphics g) {
        // 67072 is sprite 1, state 6, frame 0. The shop tab is highlighted, and rows are 25 pixels
        // apart.
        int[][] rects = getFrameRects(67072);
        int[] tempRect = rects[0];
        g.setColor(1319269);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        int[] itemTabRect = rects[9];
        MathUtil.drawText(g, "物品", itemTabRect[1] + itemTabRect[3] / 2, itemTabRect[2] + itemTabRect[4] / 2 - 8, 17, 16776960, 0);
        tempRect = rects[10];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3] - 3, tempRect[4] - 2);
        g.setColor(65535);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3] - 3, tempRect[4] - 2);
        MathUtil.drawText(g, "商店", tempRect[1] + tempRect[3] / 2, tempRect[2] + itemTabRect[4] / 2 - 8, 17, 16776960, 0);
        tempRect = rects[11];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2] + tempRect[4] / 2 - 8, 17, 16777215, 0);
        g.setColor(16777215);
        tempRect = rects[7];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[6];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[8];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + shopMenuState[0] * 25, tempRect[3], tempRect[4]);
        int[][] tempRects = {rects[2], rects[3], rects[4], rects[5]};
        drawSelectableList(g, shopMenuState, shopLabels, tempRects, rects[0], -1, -1, -1);
        ItemRef item = null;
        if (shopRoles.length > 0) {
            item = shopRoles[selectedIndex(shopMenuState)];
        }
        int[] descRect = rects[7];
        if (item != null) {
            int height;
            // Scrolling starts once itemShopTextScroll passes 50 draws.
            if ((height = drawTextInRect(g, item.getDesc(), textScroll, descRect, 20)) > descRect[4] && itemShopTextScroll++ > 50) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", descRect, 65);
        }
        if (buyingActive) {
            drawTradeDialog(g);
        }
        if (buyDone) {
            g.setColor(16777215);
            drawMessageDefault(g, "购买成功");
        }
    }

    public static final void openBuyMenu() {
        // Init for menu 111. It builds the eight-list, resets the scroll and panel size, pushes (a
        // no-op inside its own init) and sets the quantity to 0.
        buildBuyList();
        textScroll = 0;
        GameCore.setPanelSize(146, 170);
        pushMenu(GameCore.nextMenu);
        buyCount = 0;
    }

    public static final void buildBuyList() {
        Vector rows = new Vector();
        // Uses the same row format as buildShopList but takes createListFor(8), writing into the
        // shared shopRoles, shopLabels and shopMenuState.
        shopRoles = ItemRef.createListFor(8);
        for (int i = 0; i < shopRoles.length; i++) {
            ItemRef item = shopRoles[i];
            Vector cols = new Vector();
            cols.addElement(String.valueOf(item.getKey()) + " " + item.getName());
            cols.addElement(" " + String.valueOf(item.getPrice()));
            cols.addElement(" " + item.getExtra());
            rows.addElement(cols);
        }
        shopLabels = vectorToStringGrid(rows);
        setListCount(shopMenuState, shopLabels.length);
    }

    public static final void updateShopMenu() {
        // Modes are checked in order, and each returns: the purchase box, the done notice, the
        // already-equipped notice, the level notice, the absent-hero notice, equip success, the
        // equip prompt and finally the list.
        if (sellMode) {
            if (KeyState.isJustPressed(327680)) {
                // In this mode, 327680 buys buyCount units of the highlighted item. On success the
                // equip prompt follows; on a shortfall the menu pops and screen 32 opens.
                selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                int cost;
                if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                    GameCore.heroes[0].addMoney(-cost);
                    for (int j = 0; j < buyCount; j++) {
                        if (selectedShopItem.getType() == 0) {
                            // selectedShopItem is replaced by the created instance, so the later
                            // equip prompt and equipCard use the copy just added.
                            selectedShopItem = ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId());
                            Player.addItem(selectedShopItem);
                        } else if (selectedShopItem.getType() == 1) {
                            Player.stashItem(selectedShopItem);
                        }
                    }
                    sellMode = false;
                    equipWaiting = true;
                } else {
                    equipWaiting = false;
                    sellMode = false;
                    popMenu();
                    GameCore.showScreen((byte) 32);
                }
                return;
            }
            // Cancelling reruns the init of menu 111, which rebuilds the list.
            if (KeyState.isJustPressed(131072)) {
                pushMenu(111);
                sellMode = false;
            }
            return;
        }
        if (purchaseDone) {
            if (KeyState.isJustPressed(327680)) {
                pushMenu(111); // refresh: 111 stays open
                purchaseDone = false;
                KeyState.reset();
            }
            return;
        }
        if (equipAlready) {
            if (KeyState.isJustPressed(327680)) {
                pushMenu(111);
                KeyState.reset();
                equipAlready = false;
            }
            return;
        }
        if (equipNotice) {
            // From the level notice, key 65536 shows screen 37, calls GameCore.gotoScreen(9) and
            // clears every equip flag.
            if (KeyState.isJustPressed(65536)) {
                GameCore.showScreen((byte) 37);
                GameCore.gotoScreen(9);
                equipAlready = false;
                equipNotice = false;
                equipDone = false;
                equipWaiting = false;
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                pushMenu(111);
                equipNotice = false;
            }
            return;
        }
        if (heroAbsentNotice) {
            if (KeyState.isJustPressed(327680)) {
                pushMenu(111);
                KeyState.reset();
                heroAbsentNotice = false;
            }
            return;
        }
        if (equipDone) {
            // The equip success notice closes after about a dozen updates or on 327680.
            if (tradeTimer++ > 10 || KeyState.isJustPressed(327680)) {
                pushMenu(111);
                equipDone = false;
                equipWaiting = false;
                KeyState.reset();
                tradeTimer = 0;
            }
            return;
        }
        if (equipWaiting) {
            if (KeyState.isJustPressed(327680)) {
                int[] result;
                // findHeroForItem decides the outcome: -2 means no compatible hero, -1 means
                // compatible but the level is too low, and 0 equips the item on the hero whose id
                // it returned.
                if ((result = findHeroForItem(selectedShopItem)) != null) {
                    switch (result[0]) {
                        case -2:
                            heroAbsentNotice = true;
                            break;
                        case -1:
                            equipNotice = true;
                            System.out.println("------------职业匹配但是级别不足");
                            break;
                        case 0:
                            ((Player) GameCore.findActor(result[1])).equipCard(selectedShopItem);
                            equipDone = true;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                equipWaiting = false;
                pushMenu(111);
                KeyState.reset();
            }
            return;
        }
        // Pressing 327680 in the list opens the purchase box at quantity 1 for the highlighted
        // row.
        if (KeyState.isJustPressed(327680)) {
            sellMode = true;
            buyCount = 1;
            KeyState.reset();
            return;
        }
        if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            textScroll = 0;
            shopTextScroll = 0;
        }
        switch (handleListInput(shopMenuState)) {
            // -2 leaves, and the first matching origin decides where to. With GameCore.fromBattle
            // set and buyState[0] at 0 it shows screen 27; the options menu origin shows 28 then
            // 27; the use-item and equipment menu origins reopen 104; otherwise the game state
            // becomes 8.
            case -2:
                popMenu();
                if (GameCore.fromBattle && buyState[0] == 0) {
                    shopFromConsumptionCenter = false; // or 111 opened later from 104 would leave to 108
                    GameCore.showScreen((byte) 27);
                    return;
                }
                if (shopFromConsumptionCenter) {
                    GameCore.showScreen((byte) 28);
                    GameCore.showScreen((byte) 27);
                    shopFromConsumptionCenter = false;
                    return;
                }
                if (useItemConfirm) {
                    GameCore.showScreen((byte) 28);
                    popMenu();
                    pushMenu(104);
                    KeyState.reset();
                    useItemConfirm = false;
                    return;
                }
                if (equipShopFromEquipMenu) {
                    GameCore.showScreen((byte) 28);
                    popMenu();
                    pushMenu(104);
                    KeyState.reset();
                    equipShopFromEquipMenu = false;
                    return;
                }
                GameCore.showScreen((byte) 28);
                GameCore.setGameState((byte) 8);
                break;
            case -1:
                if (shopLabels.length > 0) {
                    buyCount = 1;
                    if (selectedIndex(shopMenuState) != 0 && selectedIndex(shopMenuState) != 1) {
                        selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                    }
                    KeyState.reset();
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void drawShopPanel(Graphics g) {
        // Clears the screen and draws the soft key captions before the panel, which uses frame
        // 68096 (sprite 1, state 10, frame 0).
        drawConfirmButtons(g);
        int[][] rects = getFrameRects(68096);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        MathUtil.drawText(g, "黄金装备", tempRect[1] + 60, tempRect[2], 24, 16776960, 0);
        int[] emptyRect = rects[2];
        tempRect = rects[3];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2], 24, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        int[] descRect = rects[9];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        tempRect = rects[10];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[11];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + shopMenuState[0] * 24, tempRect[3], tempRect[4]);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8], rects[9]};
        drawSelectableList(g, shopMenuState, shopLabels, tempRects, rects[0], -1, -1, -1);
        g.setColor(16777215);
        ItemRef item = null;
        if (shopRoles.length > 0) {
            item = shopRoles[selectedIndex(shopMenuState)];
        }
        if (item != null) {
            int height;
            if ((height = drawTextInRect(g, item.getName() + '&' + item.getDesc(), textScroll, descRect, 20)) > descRect[4] && shopTextScroll++ > 30) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", emptyRect, 65);
        }
        if (equipWaiting) {
            drawConfirmButtons(g);
            g.setColor(16777215);
            // The prompt names the item by the label text after its first space, which drops the
            // key prefix.
            int separator = shopLabels[selectedIndex(shopMenuState)][0].indexOf(" ");
            int length = shopLabels[selectedIndex(shopMenuState)][0].length();
            String name = shopLabels[selectedIndex(shopMenuState)][0].substring(separator + 1, length);
            MathUtil.drawTextBox(g, "恭喜您已拥有【" + name + "】。现在是否装备？", 20, GameCore.dialogX, GameCore.dialogY, GameCore.dialogW, GameCore.dialogH, 20);
        }
        if (equipDone) {
            drawMessageDefault(g, "装备成功");
        }
        if (equipNotice) {
            drawConfirmButtons(g);
            g.setColor(16777215);
            MathUtil.drawTextBox(g, Stage.testInfo[5], 20, GameCore.dialogX, GameCore.dialogY, GameCore.dialogW, GameCore.dialogH, 20);
        }
        // The purchase box shows the highlighted item's name and description; the overlays after
        // it draw on top.
        if (sellMode) {
            drawConfirmButtons(g);
            if (shopRoles.length > 0) {
                item = shopRoles[selectedIndex(shopMenuState)];
            }
            if (item != null) {
                g.setColor(16777215);
                MathUtil.drawTextBox(g, item.getName() + '&' + item.getDesc(), 10, GameCore.dialogX, GameCore.dialogY, GameCore.dialogW, GameCore.dialogH, 20);
            }
        }
        if (purchaseDone) {
            g.setColor(16777215);
            drawMessageDefault(g, "购买成功");
        }
        if (heroAbsentNotice) {
            g.setColor(16777215);
            drawMessageDefault(g, "女主角不在队伍中");
        }
        if (equipAlready) {
            g.setColor(16777215);
            drawMessageDefault(g, "此装备已穿上");
        }
    }

    private static final void openItemShop() {
        // Init for menu 107; which list it builds depends on GameCore.shopType.
        buildShopTypeList();
        pushMenu(GameCore.nextMenu);
    }

    private static void buildShopTypeList() {
        Vector rows = new Vector();
        shopRoles = ItemRef.createListFor(GameCore.shopType);
        for (int i = 0; i < shopRoles.length; i++) {
            ItemRef item = shopRoles[i];
            Vector cols = new Vector();
            cols.addElement(String.valueOf(item.getKey()) + " " + item.getName());
            cols.addElement(" " + String.valueOf(item.getPrice()));
            cols.addElement(" " + item.getExtra());
            rows.addElement(cols);
        }
        shopLabels = vectorToStringGrid(rows);
        setListCount(shopMenuState, shopLabels.length);
    }

    private static final void updateItemShop() {
        // The prompt closes on either key and does nothing else.
        if (confirmingPurchase) {
            if (KeyState.isJustPressed(327680)) {
                confirmingPurchase = false;
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                confirmingPurchase = false;
            }
            return;
        }
        if (buyingActive) {
            // Only one action runs per update: a quantity change, or else a purchase or a cancel.
            // On a shortfall, type 0 items keep the dialog open and show screen 32, while other
            // types pop the menu and show screen 31.
            if (!KeyState.isJustPressed(2) && !KeyState.isHeld(2)) {
                if (!KeyState.isJustPressed(1) && !KeyState.isHeld(1)) {
                    if (KeyState.isJustPressed(327680) && buyCount > 0) {
                        int cost;
                        if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                            GameCore.heroes[0].addMoney(-cost);
                            for (int j = 0; j < buyCount; j++) {
                                if (selectedShopItem.getType() == 0) {
                                    Player.addItem(ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId()));
                                } else if (selectedShopItem.getType() == 1) {
                                    Player.stashItem(selectedShopItem);
                                }
                            }
                            buyingActive = false;
                            tradeDone = true;
                        } else {
                            if (selectedShopItem.getType() == 0) {
                                tradeFailedNotice = true;
                                GameCore.showScreen((byte) 32);
                                buyingActive = true;
                                tradeDone = false;
                            } else {
                                tradeDone = false;
                                popMenu();
                                tradeSold = true;
                                GameCore.showScreen((byte) 31);
                                buyingActive = true;
                            }
                            KeyState.reset();
                        }
                        return;
                    }
                    if (KeyState.isJustPressed(131072)) {
                        buyingActive = false;
                    }
                } else {
                    buyCount--;
                    if (buyCount < 0) {
                        buyCount = 0;
                        return;
                    }
                }
            } else {
                buyCount++;
                if (buyCount > 99) {
                    buyCount = 99;
                    return;
                }
            }
            return;
        }
        if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            textScroll = 0;
            itemShopTextScroll = 0;
        }
        switch (handleListInput(shopMenuState)) {
            case -2:
                popMenu();
                // If the side menu cursor is on tab 2, leaving returns to the side menu; otherwise
                // the game state becomes 8.
                if (selectedIndex(mainListState) == 2) {
                    pushMenu(101);
                    return;
                }
                GameCore.setGameState((byte) 8);
                break;
            case -1:
                if (shopLabels.length > 0) {
                    buyCount = 0;
                    buyingActive = true;
                    selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawItemShop(Graphics g) {
        // Same frame as drawShopBuy, 67072, with rows 25 pixels apart.
        int[][] rects = getFrameRects(67072);
        int[] tempRect = rects[0];
        g.setColor(1319269);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[11];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2 - 50, tempRect[2] + tempRect[4] / 2 - 8, 17, 16777215, 0);
        tempRect = rects[6];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16777215);
        int[][] tempRects = {rects[2], rects[3], rects[4], rects[5]};
        drawItemList(g, shopMenuState, shopLabels, tempRects, null, null);
        tempRect = rects[8];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + shopMenuState[0] * 25, tempRect[3] + 1, tempRect[4] + 7);
        ItemRef item = null;
        if (shopRoles.length > 0) {
            item = shopRoles[selectedIndex(shopMenuState)];
        }
        int[] descRect = rects[7];
        g.setColor(16777215);
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        if (item != null) {
            int height;
            if ((height = drawTextInRect(g, item.getName() + '&' + item.getDesc(), textScroll, descRect, 20)) > descRect[4] && itemShopTextScroll++ > 50) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", descRect, 65);
        }
        if (buyingActive) {
            drawTradeDialog(g);
        }
        // The success notice is timed from this draw path. After eight draws it reopens the dialog
        // and reruns menu 107's init, which rebuilds the list.
        if (tradeDone) {
            g.setColor(16777215);
            drawMessageDefault(g, "购买成功");
            if (tradeTimer++ > 7) {
                KeyState.reset();
                buyingActive = true;
                pushMenu(107);
                tradeDone = false;
                tradeTimer = 0;
            }
        }
    }

    public static final void resetGoldAndMenu() {
        // Init for menu 108: the options cursor GameCore.shopIndex starts at the first entry.
        GameCore.shopIndex = 0;
        pushMenu(GameCore.nextMenu);
    }

    public static final void updateGameOptions() {
        // The level-full notice closes on 327680 with screen 27.
        if (levelFull) {
            if (KeyState.isJustPressed(327680)) {
                GameCore.showScreen((byte) 27);
                levelFull = false;
            }
            return;
        }
        // 131072 leaves. After a battle it shows screens 28 and 29; otherwise it sets game state 4
        // and pops.
        if (KeyState.isJustPressed(131072)) {
            if (GameCore.fromBattle) {
                GameCore.showScreen((byte) 28);
                GameCore.showScreen((byte) 29);
                KeyState.reset();
            } else {
                GameCore.showScreen((byte) 28);
                GameCore.setGameState((byte) 4);
                popMenu();
                KeyState.reset();
            }
        }
        // Navigation and choices are ignored while GameCore.isBusy() reports true. Up and down
        // wrap over the seven entries.
        if (!GameCore.isBusy()) {
            if (KeyState.isJustPressed(1)) {
                GameCore.shopIndex--;
                if (GameCore.shopIndex < 0) {
                    GameCore.shopIndex = treasureMenuLabels.length - 1;
                }
                KeyState.reset();
            } else if (KeyState.isJustPressed(2)) {
                GameCore.shopIndex++;
                if (GameCore.shopIndex >= treasureMenuLabels.length) {
                    GameCore.shopIndex = 0;
                }
                KeyState.reset();
            } else if (KeyState.isJustPressed(327680)) {
                switch (GameCore.shopIndex) {
                    // Entries 0 and 1 show screens 25 and 26 with the shared list cursor at the
                    // top and set shopFromConsumptionCenter. updateShopMenu's exit reads that
                    // flag, and the treasure shop exits read shopIndex 1; both paths show screen
                    // 27.
                    case 0:
                        shopMenuState[1] = 0;
                        shopMenuState[0] = 0;
                        GameCore.showScreen((byte) 25);
                        shopFromConsumptionCenter = true;
                        break;
                    case 1:
                        shopMenuState[1] = 0;
                        shopMenuState[0] = 0;
                        GameCore.showScreen((byte) 26);
                        shopFromConsumptionCenter = true;
                        break;
                    case 2:
                        // The fast level-up is offered below level 60 (heroes[0].stats[16]). At 60
                        // or more, the level-full notice shows instead.
                        if (GameCore.heroes[0].stats[16] < 60) {
                            GameCore.showScreen((byte) 16);
                            break;
                        }
                        levelFull = true;
                        break;
                    case 3:
                        GameCore.showScreen((byte) 17);
                        break;
                    case 4:
                        GameCore.bonusActive = false;
                        GameCore.showScreen((byte) 33);
                        break;
                    case 5:
                        GameCore.showScreen((byte) 35);
                        break;
                    case 6:
                        // The quit entry saves the purse into GameCore.savedMoney and the
                        // DS_RMS_SAVEMONEY record, pops, and sets quitConfirm, which the check
                        // below turns into game state 2 in the same call.
                        GameCore.showScreen((byte) 28);
                        quitConfirm = true;
                        GameCore.savedMoney = GameCore.heroes[0].getMoney();
                        GameCore.saveRecord("DS_RMS_SAVEMONEY", 1);
                        popMenu();
                        break;
                    default:
                        break;
                }
                KeyState.reset();
            }
        }
        if (quitConfirm) {
            GameCore.setGameState((byte) 2);
            quitConfirm = false;
            if (KeyState.isJustPressed(131072)) {
                quitConfirm = false;
            }
        }
    }

    public static final void drawOptionsMenu(Graphics g) {
        // 68352 is sprite 1, state 11, frame 0. Rows are 20 pixels apart starting at menuItemY,
        // and the selected row is drawn in a different colour.
        int[][] rects = getFrameRects(68352);
        int[] tempRect = rects[0];
        g.setColor(1319269);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[2];
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[3];
        g.setColor(16776960);
        g.fillRect(tempRect[1], tempRect[2] + GameCore.shopIndex * 20, tempRect[3], tempRect[4]);
        MathUtil.drawText(g, "六界神讯", 88, 3, 17, 16776960, 0);
        for (int i = 0; i < treasureMenuLabels.length; i++) {
            int color;
            if (i == GameCore.shopIndex) {
                color = 16711680;
            } else {
                color = 16777215;
            }
            MathUtil.drawText(g, treasureMenuLabels[i], 55, menuItemY + i * 20, 20, color, 0);
        }
        MathUtil.drawText(g, "确认", 10, buttonY, 36, 16776960, 0);
        MathUtil.drawText(g, "取消", 170, buttonY, 40, 16776960, 0);
        MathUtil.drawText(g, "剩余" + GameCore.heroes[0].getMoney() + "金币", 88, buttonY, 33, 65280, 0);
        if (messageShown) {
            drawMessage(g);
        }
        if (quitConfirm) {
            g.setColor(16777215);
            drawMessageDefault(g, "确认退出游戏吗？");
        }
        if (levelFull) {
            g.setColor(16777215);
            drawMessageDefault(g, "等级已满");
        }
    }

    public static final void bindRole(Player role) {
        currentRole = role;
    }

    private static final void resetBattleCommand() {
        // Init for menu 120: clears any earlier choice and puts the cursor on the first command.
        pendingPayload = null;
        battleCommandState[0] = 0;
    }

    private static final void updateBattleCommand() {
        // Commands 0 to 5 follow battleCommandNames order. Attack, defend and flee set
        // pendingPayload from BattleManager and pop. Skill, item and shop replace this menu with
        // 121, 122 and 113. -2 is ignored.
        switch (handlePageKeys(battleCommandState)) {
            case -1:
                switch (battleCommandState[0]) {
                    case 0:
                        pendingPayload = BattleManager.attackAction;
                        popMenu();
                        return;
                    case 1:
                        popMenu();
                        pushMenu(121);
                        return;
                    case 2:
                        popMenu();
                        pushMenu(122);
                        return;
                    case 3:
                        pendingPayload = BattleManager.defendAction;
                        popMenu();
                        return;
                    case 4:
                        pendingPayload = BattleManager.fleeAction;
                        popMenu();
                        return;
                    case 5:
                        popMenu();
                        pushMenu(113);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private static final void drawBattleCommandMenu(Graphics g) {
        drawBattleCommands(g);
    }

    public static final void drawPanelFrame(Graphics g, int[] rect, int fillColor, int[] borderColors, boolean topEdge, boolean rightEdge, boolean bottomEdge, boolean leftEdge, int style) {
        // Fills rect, adds a band for style 1, then draws one outline per border colour, each one
        // pixel further out than the last; the last colour is innermost and the first outermost.
        int color = g.getColor();
        g.setColor(fillColor);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        if (style == 1) {
            g.setColor(2176408);
            // Style 1 fills the middle half with a second colour: a rect 40 pixels tall gets a
            // 20-pixel stripe starting 10 pixels down.
            int band = rect[4] / 4;
            g.fillRect(rect[1], rect[2] + band, rect[3], rect[4] - band * 2);
        }
        if (borderColors != null) {
            int length = borderColors.length;
            for (int i = 0; i < length; i++) {
                g.setColor(borderColors[length - i - 1]);
                g.drawRect(rect[1] - i, rect[2] - i, rect[3] + i * 2, rect[4] + i * 2);
            }
        }
        // Restores the caller's colour.
        g.setColor(color);
    }

    public static final void drawStatusBar(Graphics g, String text) {
        // 131075 is sprite 2, state 0, frame 3; rect 8 holds the one-line status text.
        int[] tempRect = getFrameRects(131075)[8];
        g.setColor(16777215);
        MathUtil.drawText(g, text, tempRect[1], tempRect[2], 17, 16777215, 0);
    }

    private static final void drawBattleFrame(Graphics g) {
        // 131072 is sprite 2, state 0, frame 0. Its rect 0 also holds drawStatusLine's paragraph.
        int[][] rects = getFrameRects(131072);
        int[] tempRect = rects[0];
        drawPanelFrame(g, tempRect, 1319269, new int[]{604242, 10878975, 4414433}, false, false, false, false, 1);
        g.setColor(0);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
    }

    private static final void drawBattleBars(Graphics g) {
        int[][] rects = getFrameRects(131072);
        drawPanelFrame(g, rects[1], 1319269, new int[]{604242, 10878975, 4414433}, false, true, false, true, 0);
    }

    public static final void drawBattleBase(Graphics g) {
        drawBattleFrame(g);
        drawBattleBars(g);
    }

    public static final void drawBattleCommandList(Graphics g, byte[] state, int frameId) {
        // 131074 is sprite 2, state 0, frame 2. Rect 0 is the bar and rects 1 to 6 are the six
        // commands; the selected command gets its own framed background.
        int[][] rects = getFrameRects(131074);
        drawPanelFrame(g, rects[0], 16698459, new int[]{604244, 10092543, 11886857, 15111481}, false, false, false, false, 0);
        for (int i = 0; i < 6; i++) {
            int[] tempRect = rects[1 + i];
            if (i == state[0]) {
                drawPanelFrame(g, tempRect, 10092543, new int[]{1012142, 16777215, 11886857, 15111481}, false, false, false, false, 0);
                MathUtil.drawText(g, "" + battleCommandLabels[i], tempRect[1] + 15, tempRect[2], 24, 16776960, 0);
            } else {
                MathUtil.drawText(g, "" + battleCommandLabels[i], tempRect[1] + 15, tempRect[2], 24, 16776960, 0);
            }
        }
    }

    public static final void drawBattleSkillDetail(Graphics g) {
        int[][] rects = getFrameRects(131075);
        // Eight row rects are passed, but the list pages by four, so rows use rects 0 to 3 and
        // rects 4 to 7 serve as icon centres. Column 1 is the cost and column 2 the detail text.
        int[][] tempRects = {rects[0], rects[1], rects[2], rects[3], rects[4], rects[5], rects[6], rects[7]};
        int[][] iconRects = {rects[4], rects[5], rects[6], rects[7]};
        drawItemList(g, battleSkillState, battleSkillLabels, tempRects, iconRects, null);
        if (battleSkillLabels.length > 0) {
            String[] detail;
            String cost = (detail = battleSkillLabels[selectedIndex(battleSkillState)])[1];
            drawStatusBar(g, "耗气：" + cost);
            drawStatusLine(g, detail[2]);
        }
    }

    public static final void drawStackDetail(Graphics g) {
        int[][] rects = getFrameRects(131075);
        int[][] tempRects = {rects[0], rects[1], rects[2], rects[3]};
        int[][] iconRects = {rects[4], rects[5], rects[6], rects[7]};
        // Uses the exact-width highlight variant; column 1 is the owned amount.
        drawItemListAlt(g, battleItemState, battleItemLabels, tempRects, iconRects, null);
        if (battleItemLabels.length > 0) {
            String[] detail;
            String amount = (detail = battleItemLabels[selectedIndex(battleItemState)])[1];
            drawStatusBar(g, "数量：" + amount);
            drawStatusLine(g, detail[2]);
        }
    }

    public static final void drawWorkDetail(Graphics g) {
        // 131076 is sprite 2, state 0, frame 4. Rect 5 shows sprite 0 on the last row and sprite 1
        // on any other, and rect 6 shows the detail paragraph.
        int[][] rects = getFrameRects(131076);
        drawPanelFrame(g, rects[0], 1319269, new int[]{604242, 10878975, 4414433}, false, true, false, true, 0);
        int[][] tempRects = {rects[1], rects[2], rects[3], rects[4]};
        drawItemList(g, workState, workLabels, tempRects, null, null);
        int[] tempRect = rects[5];
        if (selectedIndex(workState) == workLabels.length - 1) {
            drawUiSprites(g, 0, tempRect);
        } else {
            drawUiSprites(g, 1, tempRect);
        }
        tempRect = rects[6];
        if (workLabels.length > 0) {
            String detail = workLabels[selectedIndex(workState)][2];
            g.setColor(16777215);
            MathUtil.drawParagraph(g, detail, tempRect[1], tempRect[2], tempRect[3], Fonts.lineHeight);
        }
    }

    public static final void drawTradeDialog(Graphics g) {
        // 131077 is sprite 2, state 0, frame 5. It shows the item, the quantity, the total of
        // buyCount times the price, the owned amount looked up by key (0 when not owned) and the
        // purse.
        int[][] rects = getFrameRects(131077);
        ItemRef item = selectedShopItem;
        int[] tempRect = rects[0];
        g.setColor(1319269);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        drawPanelFrame(g, tempRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAnchoredString(g, "购买", tempRect, 20);
        drawAnchoredString(g, item.getName(), tempRect, 24);
        tempRect = rects[2];
        drawPanelFrame(g, tempRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAnchoredString(g, "个", tempRect, 24);
        tempRect = rects[3];
        drawPanelFrame(g, tempRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAnchoredString(g, "总价:" + buyCount * item.getPrice(), tempRect, 20);
        tempRect = rects[4];
        drawPanelFrame(g, tempRect, 198955, null, false, false, false, false, 0);
        int owned = 0;
        g.setColor(16777215);
        ItemRef ownedItem;
        if ((ownedItem = Player.findItem(String.valueOf(item.getKey()))) != null) {
            owned = ownedItem.getAmount();
        }
        drawAnchoredString(g, "现有:" + owned, tempRect, 20);
        tempRect = rects[5];
        drawAnchoredString(g, String.valueOf(buyCount), tempRect, 20);
        drawUiSprites(g, 0, rects[9]);
        drawUiSprites(g, 1, rects[10]);
        tempRect = rects[6];
        drawPanelFrame(g, tempRect, 198955, null, false, false, false, false, 0);
        g.setColor(16777215);
        drawAnchoredString(g, String.valueOf(GameCore.heroes[0].getMoney()), tempRect, 17);
        drawAnchoredString(g, "确定", rects[7], 17);
        drawAnchoredString(g, "取消", rects[8], 17);
    }

    private static void drawItemList(Graphics g, byte[] state, String[][] labels, int[][] rects, int[][] iconRects, int[] scrollRect) {
        // Draws the current page with one rect per row, starting at rect 0. The selected row gets
        // an outline and a dark fill extended 30 pixels to the right. Icons come from the row's
        // slot for battle skills, from the owned item for battle items and from inventoryItems for
        // the inventory. Labels drop everything before the first space but keep the space itself.
        int color = g.getColor();
        if (state == taskState && rects != null) {
            for (int i = 0; i < rects.length; i++) {
                drawPanelFrame(g, rects[i], 198955, null, false, false, false, false, 0);
            }
        }
        if (state[2] <= 0) {
            if (rects != null) {
                g.setColor(16777215);
                drawAnchoredString(g, "空", rects[0], 20);
            }
        } else {
            int first;
            // Example: page 1 at size 4 with 4 items on it spans rows 4 to 7.
            int last = (first = state[1] * state[3]) + pageItemCount(state) - 1;
            int colIdx = 0;
            int row = first;
            while (row <= last) {
                if (selectedIndex(state) == row) {
                    g.setColor(10878975);
                    if (rects != null) {
                        int[] tempRect = rects[colIdx];
                        g.drawRect(tempRect[1] - 1, tempRect[2] - 1, tempRect[3] + 31, tempRect[4] + 1);
                        g.setColor(0);
                        g.fillRect(tempRect[1], tempRect[2], tempRect[3] + 30, tempRect[4]);
                    }
                }
                if (iconRects != null) {
                    int[] center = getAnchorPoint(iconRects[colIdx], 3);
                    short iconId = -1;
                    if (state == battleSkillState) {
                        int slotId = parseLeadingInt(labels[row][0]);
                        iconId = currentRole.slots[slotId].getIcon();
                    } else if (state == battleItemState) {
                        int ownedId = parseLeadingInt(labels[row][0]);
                        iconId = ((ItemRef) Player.ownedItems.get(String.valueOf(ownedId))).getIcon();
                    } else if (state == inventoryState) {
                        iconId = Player.findItem((String) inventoryItems.elementAt(row)).getIcon();
                    }
                    GameCore.drawIcon(g, (byte) 2, iconId, center[0], center[1]);
                }
                if (rects != null) {
                    int[] tempRect = rects[colIdx];
                    String label;
                    int separatorIdx;
                    if ((separatorIdx = (label = labels[row][0]).indexOf(" ")) != -1) {
                        label = label.substring(separatorIdx);
                    }
                    g.setColor(16777215);
                    MathUtil.drawText(g, label, tempRect[1] + tempRect[3] / 2, tempRect[2] + 2, 17, 16777215, 0);
                    if (state == shopMenuState || state == workState) {
                        drawAnchoredString(g, labels[row][1], tempRect, 24);
                    }
                }
                row++;
                colIdx++;
            }
            // A short scrollRect shows sprite 0 while the quantity is above 0 and sprite 1 at 99.
            // A tall one draws a scroll bar for the shop, task and inventory lists.
            if (scrollRect != null && scrollRect[4] < Fonts.lineHeight * 2) {
                if (buyCount > 0) {
                    drawUiSprites(g, 0, scrollRect);
                }
                if (buyCount >= 99) {
                    drawUiSprites(g, 1, scrollRect);
                }
            }
        }
        if (scrollRect != null && scrollRect[4] >= Fonts.lineHeight * 2 && (state == shopMenuState || state == taskState || state == inventoryState)) {
            drawListScrollBar(g, scrollRect, state, 6);
        }
        g.setColor(color);
    }

    private static void drawItemListAlt(Graphics g, byte[] state, String[][] labels, int[][] rects, int[][] iconRects, int[] scrollRect) {
        // Same as drawItemList, except that the highlight matches the row rect exactly.
        int color = g.getColor();
        if (state == taskState && rects != null) {
            for (int i = 0; i < rects.length; i++) {
                drawPanelFrame(g, rects[i], 198955, null, false, false, false, false, 0);
            }
        }
        if (state[2] <= 0) {
            if (rects != null) {
                g.setColor(16777215);
                drawAnchoredString(g, "空", rects[0], 20);
            }
        } else {
            int first;
            int last = (first = state[1] * state[3]) + pageItemCount(state) - 1;
            int colIdx = 0;
            int row = first;
            while (row <= last) {
                if (selectedIndex(state) == row) {
                    g.setColor(10878975);
                    if (rects != null) {
                        int[] tempRect = rects[colIdx];
                        g.drawRect(tempRect[1] - 1, tempRect[2] - 1, tempRect[3] + 1, tempRect[4] + 1);
                        g.setColor(0);
                        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
                    }
                }
                if (iconRects != null) {
                    int[] center = getAnchorPoint(iconRects[colIdx], 3);
                    short iconId = -1;
                    if (state == battleSkillState) {
                        int slotId = parseLeadingInt(labels[row][0]);
                        iconId = currentRole.slots[slotId].getIcon();
                    } else if (state == battleItemState) {
                        int ownedId = parseLeadingInt(labels[row][0]);
                        iconId = ((ItemRef) Player.ownedItems.get(String.valueOf(ownedId))).getIcon();
                    } else if (state == inventoryState) {
                        iconId = Player.findItem((String) inventoryItems.elementAt(row)).getIcon();
                    }
                    GameCore.drawIcon(g, (byte) 2, iconId, center[0], center[1]);
                }
                if (rects != null) {
                    int[] tempRect = rects[colIdx];
                    String label;
                    int separatorIdx;
                    if ((separatorIdx = (label = labels[row][0]).indexOf(" ")) != -1) {
                        label = label.substring(separatorIdx);
                    }
                    g.setColor(16777215);
                    MathUtil.drawText(g, label, tempRect[1] + tempRect[3] / 2, tempRect[2] + 2, 17, 16777215, 0);
                    if (state == shopMenuState || state == workState) {
                        drawAnchoredString(g, labels[row][1], tempRect, 24);
                    }
                }
                row++;
                colIdx++;
            }
            if (scrollRect != null && scrollRect[4] < Fonts.lineHeight * 2) {
                if (buyCount > 0) {
                    drawUiSprites(g, 0, scrollRect);
                }
                if (buyCount >= 99) {
                    drawUiSprites(g, 1, scrollRect);
                }
            }
        }
        if (scrollRect != null && scrollRect[4] >= Fonts.lineHeight * 2 && (state == shopMenuState || state == taskState || state == inventoryState)) {
            drawListScrollBar(g, scrollRect, state, 6);
        }
        g.setColor(color);
    }

    public static final void drawStatusLine(Graphics g, String displayText) {
        // Wraps the text inside battle frame rect 0 (frame 131072), using Fonts.lineHeight as the
        // line height.
        int[] tempRect = getFrameRects(131072)[0];
        g.setColor(16777215);
        MathUtil.drawParagraph(g, displayText, tempRect[1], tempRect[2], tempRect[3], Fonts.lineHeight);
    }

    public static final void drawBattleCommands(Graphics g) {
        drawBattleCommandList(g, battleCommandState, 1536);
    }

    public static final void drawBattleSkillsAndDetail(Graphics g) {
        drawBattleBase(g);
        drawBattleSkillDetail(g);
    }

    public static final void drawStackAndDetail(Graphics g) {
        drawBattleBase(g);
        drawStackDetail(g);
    }

    public static final void drawWorkAndTrade(Graphics g) {
        // Overlays the quantity dialog, then the purchase prompt.
        drawWorkDetail(g);
        if (buyingActive) {
            drawTradeDialog(g);
        }
        if (confirmingPurchase) {
            drawMessageAt(g, "是否要购买金币?", 88, 110);
        }
    }

    private static final void resetBattleSkillList() {
        // Init for menu 121: clears the pending choice and rebuilds the rows from the bound
        // member's skill slots.
        pendingPayload = null;
        buildBattleSkillList();
    }

    private static void buildBattleSkillList() {
        // Only slots with a level above 0 are listed. Column 0 starts with the slot index so
        // parseLeadingInt can recover it, and column 1 holds stat 9 as the cost.
        Vector rows = new Vector();
        ItemRef[] slots = currentRole.slots;
        for (int i = 0; i < slots.length; i++) {
            ItemRef source;
            if ((source = slots[i]) != null && source.getAmount() > 0) {
                Vector cols = new Vector();
                cols.addElement(i + " " + source.getName());
                cols.addElement(" " + source.getStat(9));
                cols.addElement(" " + source.getExtra());
                rows.addElement(cols);
            }
        }
        battleSkillLabels = vectorToStringGrid(rows);
        setListCount(battleSkillState, battleSkillLabels.length);
    }

    private static final void updateBattleSkillSelect() {
        // Any movement restarts MathUtil's detail paragraph scroll.
        if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8) || KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            MathUtil.scrollY = 0;
        }
        switch (handleListInput(battleSkillState)) {
            // -2 returns to the command menu, and pushMenu(120) reruns its init, which clears
            // pendingPayload.
            case -2:
                popMenu();
                pushMenu(120);
                break;
            case -1:
                if (battleSkillLabels.length > 0) {
                    byte row = selectedIndex(battleSkillState);
                    // Slots 4 and 5 are gated: after 10 casts while still locked, screen 39 or 41
                    // opens instead of casting.
                    selectedCraftItem = (short) parseLeadingInt(battleSkillLabels[row][0]);
                    if (selectedCraftItem == 4 && potionUseCount >= 10 && !GameCore.skill4Unlocked) {
                        GameCore.showScreen((byte) 39);
                        KeyState.reset();
                    } else if (selectedCraftItem == 5 && elixirUseCount >= 10 && !GameCore.skill5Unlocked) {
                        GameCore.showScreen((byte) 41);
                    } else if (currentRole.canUseSlot(selectedCraftItem)) {
                        ItemRef slot = currentRole.slots[selectedCraftItem];
                        pendingPayload = new int[]{1, slot.getId(), slot.getStat(3), slot.getStat(4), slot.getStat(5), selectedCraftItem};
                        if (selectedCraftItem == 4) {
                            potionUseCount++;
                        }
                        if (selectedCraftItem == 5) {
                            elixirUseCount++;
                        }
                        popMenu();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawBattleSkillScreen(Graphics g) {
        drawBattleSkillsAndDetail(g);
    }

    private static final void resetStackList() {
        // Init for menu 122: clears the pending choice and rebuilds the item rows.
        pendingPayload = null;
        buildStackList();
    }

    private static void buildStackList() {
        // Rows are {key + space + name, space + amount, space + extra}. Only categories 0 and 2
        // become rows, in Hashtable enumeration order.
        Vector rows = new Vector();
        Vector items = new Vector();
        Enumeration keys = Player.ownedItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ItemRef item = (ItemRef) Player.ownedItems.get(key);
            Vector cols = new Vector();
            cols.addElement(key + " " + item.getName());
            cols.addElement(" " + String.valueOf(item.getAmount()));
            cols.addElement(" " + item.getExtra());
            short type;
            if ((type = item.getCategory()) != 0 && type != 2) {
                if (type == 1) {
                    items.addElement(cols);
                }
                continue;
            }
            rows.addElement(cols);
        }
        battleItemLabels = vectorToStringGrid(rows);
        setListCount(battleItemState, battleItemLabels.length);
    }

    private static final void updateStackSelect() {
        if (KeyState.isJustPressed(4) || KeyState.isJustPressed(8) || KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            MathUtil.scrollY = 0;
        }
        switch (handleListInput(battleItemState)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyState.reset();
                break;
            case -1:
                if (battleItemLabels.length > 0) {
                    byte row = selectedIndex(battleItemState);
                    // Looks the item up again by the key in column 0 and sets the payload to {2,
                    // key, stat 2, stat 4, stat 5, 0} before popping back to the battle.
                    ItemRef item = (ItemRef) Player.ownedItems.get(String.valueOf(parseLeadingInt(battleItemLabels[row][0])));
                    pendingPayload = new int[]{2, item.getKey(), item.getStat(2), item.getStat(4), item.getStat(5), 0};
                    popMenu();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawBattleItemScreen(Graphics g) {
        drawStackAndDetail(g);
    }

    private static final void resetRecipeList() {
        // Init for menu 123.
        buildRecipeList();
    }

    private static void buildRecipeList() {
        // Fills shopRoles from createListFor(0) and writes the rows to workLabels and workState
        // instead of the shop list.
        Vector rows = new Vector();
        shopRoles = ItemRef.createListFor(0);
        for (int i = 0; i < shopRoles.length; i++) {
            ItemRef item = shopRoles[i];
            Vector cols = new Vector();
            cols.addElement(String.valueOf(item.getKey()) + " " + item.getName());
            cols.addElement(" " + String.valueOf(item.getPrice()));
            cols.addElement(" " + item.getExtra());
            rows.addElement(cols);
        }
        workLabels = vectorToStringGrid(rows);
        setListCount(workState, workLabels.length);
    }

    private static final void updateSellMenu() {
        // Prompt shown after a shortfall: 327680 opens screen 31, and 131072 just closes it.
        if (confirmingPurchase) {
            if (KeyState.isJustPressed(327680)) {
                GameCore.showScreen((byte) 31); // the silver is sold by SMS, never given
                confirmingPurchase = false;
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                confirmingPurchase = false;
            }
            return;
        }
        if (buyingActive) {
            // Only just-pressed keys change the quantity here, whereas the shops also repeat while
            // a key is held. A successful purchase closes the dialog without a notice; a shortfall
            // opens the prompt.
            if (KeyState.isJustPressed(2)) {
                buyCount++;
                if (buyCount > 99) {
                    buyCount = 99;
                    return;
                }
            } else if (KeyState.isJustPressed(1)) {
                buyCount--;
                if (buyCount < 0) {
                    buyCount = 0;
                    return;
                }
            } else {
                if (KeyState.isJustPressed(327680) && buyCount > 0) {
                    int cost;
                    if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                        GameCore.heroes[0].addMoney(-cost);
                        for (int j = 0; j < buyCount; j++) {
                            if (selectedShopItem.getType() == 0) {
                                Player.addItem(ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId()));
                            } else if (selectedShopItem.getType() == 1) {
                                Player.stashItem(selectedShopItem);
                            }
                        }
                        buyingActive = false;
                    } else {
                        confirmingPurchase = true;
                    }
                    return;
                }
                if (KeyState.isJustPressed(131072)) {
                    buyingActive = false;
                }
            }
            return;
        }
        // -2 returns to the battle command menu, and choosing a row opens the quantity dialog at
        // 0.
        switch (handleListInput(workState)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyState.reset();
                break;
            case -1:
                if (workLabels.length > 0) {
                    buyCount = 0;
                    buyingActive = true;
                    selectedShopItem = shopRoles[selectedIndex(workState)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static final void drawSellPanel(Graphics g) {
        drawWorkAndTrade(g);
    }

    public static final String[] vectorToStrings(Vector vector) {
        // Casts each element to String; any other element type raises ClassCastException.
        String[] strings = new String[vector.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = (String) vector.elementAt(i);
        }
        return strings;
    }

    public static final String[][] vectorToStringGrid(Vector rows) {
        // Converts each row vector to an array, then empties rows, so callers must not reuse that
        // vector.
        String[][] grid = new String[rows.size()][];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = vectorToStrings((Vector) rows.elementAt(i));
        }
        rows.removeAllElements();
        return grid;
    }

    private static int parseLeadingInt(String text) {
        // Parses the digits before the first space, so a label made of 12, a space and a name
        // gives 12. The label must contain a space; a non-numeric prefix prints the stack trace
        // and gives 0.
        try {
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static final void drawHeroPanel(Graphics g, int frameId, Actor hero, int iconId, boolean animateFrame) {
        // Draws the panel from rect 0 of frame frameId and, when the frame has more rects, the
        // portrait icon at rect 1's baseline centre. With animateFrame, sprite 1 is drawn at rect
        // 2, shifted down by portraitFrame, which cycles through 0, 1, 2, 3 and 4 and back to 0.
        int savedColor = g.getColor();
        int[][] rects = getFrameRectsById(frameId);
        drawPanelFrame(g, rects[0], 16180407, new int[]{5591367, 11511437}, false, false, false, false, 0);
        if (rects.length > 1) {
            int[] portraitRect = rects[1];
            int[] center = getAnchorPoint(portraitRect, 65);
            GameCore.drawIcon(g, (byte) 1, iconId, center[0], center[1]);
            if (animateFrame) {
                portraitRect = rects[2];
                drawUiFrame(g, 1, portraitRect[1], portraitRect[2] + portraitFrame);
                if (portraitFrame++ > 3) {
                    portraitFrame = 0;
                }
            }
        }
        g.setColor(savedColor);
    }

    public static final int[][] getFrameRectsById(int frameId) {
        return getFrameRects(frameId);
    }

    private static void dispatchInit(int menuIndex) {
        // Init for each menu id, run by pushMenu after the id becomes current. Id 101 and unlisted
        // ids have no init.
        switch (menuIndex) {
            case 0:
                initBackground();
                return;
            case 1:
                resetHelpScroll();
                return;
            case 3:
                resetAboutScroll();
                return;
            case 5:
                initShopBuy();
                break;
            case 101:
                return;
            case 102:
                initRoleSelect();
                return;
            case 103:
                refreshInventoryAndReturn();
                return;
            case 104:
                initRoleStates();
                return;
            case 105:
                buildSkillTables();
                return;
            case 106:
                buildTaskList();
                return;
            case 107:
                openItemShop();
                return;
            case 108:
                resetGoldAndMenu();
                return;
            case 111:
                openBuyMenu();
                return;
            case 112:
                openShop();
                return;
            case 113:
                initTreasureList();
                return;
            case 120:
                resetBattleCommand();
                return;
            case 121:
                resetBattleSkillList();
                return;
            case 122:
                resetStackList();
                return;
            case 123:
                resetRecipeList();
                return;
            default:
                break;
        }
    }

    private static void dispatchInput(int menuIndex) {
        // Per-frame input for the current menu id; unlisted ids do nothing.
        switch (menuIndex) {
            case 0:
                updateMainMenu();
                return;
            case 1:
                updateHelp();
                return;
            case 3:
                updateAbout();
                return;
            case 5:
                updateShopBuy();
                break;
            case 101:
                updateGameMenu();
                return;
            case 102:
                updateRoleSelect();
                return;
            case 103:
                updateInventoryMenu();
                return;
            case 104:
                updateEquipMenu();
                return;
            case 105:
                updateSkillMenu();
                return;
            case 106:
                updateTaskMenu();
                return;
            case 107:
                updateItemShop();
                return;
            case 108:
                updateGameOptions();
                return;
            case 111:
                updateShopMenu();
                return;
            case 112:
                updateTreasureShop();
                return;
            case 113:
                updateTreasureBuy();
                return;
            case 120:
                updateBattleCommand();
                return;
            case 121:
                updateBattleSkillSelect();
                return;
            case 122:
                updateStackSelect();
                return;
            case 123:
                updateSellMenu();
                return;
            default:
                break;
        }
    }

    private static void dispatchDraw(Graphics g, int menuIndex) {
        // Draw routine for one stacked menu id; unlisted ids draw nothing.
        switch (menuIndex) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                drawHelpText(g);
                return;
            case 3:
                drawAboutText(g);
                return;
            case 5:
                drawShopBuy(g);
                break;
            case 101:
                drawSideMenu(g);
                return;
            case 102:
                drawStatusPanel(g);
                return;
            case 103:
                drawInventoryPanel(g);
                return;
            case 104:
                drawEquipPanel(g);
                return;
            case 105:
                drawSkillPanel(g);
                return;
            case 106:
                drawTaskPanel(g);
                return;
            case 107:
                drawItemShop(g);
                return;
            case 108:
                drawOptionsMenu(g);
                return;
            case 111:
                drawShopPanel(g);
                return;
            case 112:
                drawTreasureShop(g);
                return;
            case 113:
                drawTreasureBuy(g);
                return;
            case 120:
                drawBattleCommandMenu(g);
                return;
            case 121:
                drawBattleSkillScreen(g);
                return;
            case 122:
                drawBattleItemScreen(g);
                return;
            case 123:
                drawSellPanel(g);
                return;
            default:
                break;
        }
    }

    private static int totalItemCount(byte[] state) {
        // Total rows in the list: 3 pages of 4 with 2 on the last give 10. Callers check for a
        // list with no pages first, because it would give minus the page size.
        return (state[2] - 1) * state[3] + state[4];
    }

    private static final void drawSelectableList(Graphics g, byte[] state, String[][] labels, int[][] rects, int[] footerRect, int selectedFrameId, int normalFrameId, int footerStyle) {
        // Draws the current page into rects, one per row, until the page or the list ends. The
        // columns byte decides the text: 1 draws only the name, and 2 or 3 also draw the value at
        // the right edge. Names are the label text after its first space. The selected row uses
        // MathUtil.drawText and the selected frame sprite, other rows plain drawString, and frame
        // ids of -1 skip the sprites.
        if (state[2] <= 0) {
            return;
        }
        byte page = state[1];
        byte pageSize = state[3];
        String name = null;
        String value = null;
        g.setFont(Fonts.smallFont);
        for (int i = 0; i < state[3]; i++) {
            int[] tempRect = rects[i];
            int index;
            if ((index = pageSize * page + i) >= totalItemCount(state)) {
                break;
            }
            if (state[6] == 1) {
                String label;
                name = (label = labels[index][0]).substring(label.indexOf(" ") + 1);
            } else if (state[6] == 2) {
                String label;
                name = (label = labels[index][0]).substring(label.indexOf(" ") + 1);
                value = labels[index][1];
            } else if (state[6] == 3) {
                String label;
                name = (label = labels[index][0]).substring(label.indexOf(" ") + 1);
                value = labels[index][1];
            }
            if (i == state[0]) {
                if (selectedFrameId != -1) {
                    drawUiSprites(g, selectedFrameId, rects[i]);
                }
                if (name != null) {
                    MathUtil.drawText(g, name, tempRect[1] + 3, tempRect[2] + (tempRect[4] - g.getFont().getHeight()) / 2, 20, 16576559, 0);
                }
                if (value != null) {
                    MathUtil.drawText(g, value, tempRect[1] + tempRect[3] - 3, tempRect[2] + (tempRect[4] - g.getFont().getHeight()) / 2, 24, 16576559, 0);
                }
            } else {
                g.setColor(16777215);
                if (normalFrameId != -1) {
                    drawUiSprites(g, normalFrameId, rects[i]);
                }
                if (name != null) {
                    g.drawString(name, tempRect[1] + 3, tempRect[2] + (tempRect[4] - g.getFont().getHeight()) / 2, 20);
                }
                if (value != null) {
                    g.drawString(value, tempRect[1] + tempRect[3] - 3, tempRect[2] + (tempRect[4] - g.getFont().getHeight()) / 2, 24);
                }
            }
        }
        drawListFooter(g, state, footerRect, footerStyle);
    }

    // Computes the scroll marker position for a list; nothing is drawn.
    private static final void drawListFooter(Graphics g, byte[] state, int[] footerRect, int style) {
        // The marker y spreads the selection over the footer height: 5 items, a height of 100 and
        // index 2 give 2 * 100 / 4 = 50.
        if (state[2] <= 0) {
            return;
        }
        byte cursor = state[0];
        byte page = state[1];
        byte pageSize = state[3];
        byte total = (byte) totalItemCount(state);
        int index = pageSize * page + cursor;
        int x = footerRect[1] + footerRect[3] / 2;
        int y = footerRect[2];
        if (total == 1) {
            y += 0;
        } else {
            y += index * footerRect[4] / (total - 1);
        }
        int[] marker = {0, x, y, 0, 0};
    }

    private static void initTreasureList() {
        // Init for menu 113: builds the nine-list without pushing and resets the description
        // scroll.
        buildShopList();
        textScroll = 0;
    }

    private static void updateTreasureBuy() {
        // Has the same three modes as updateTreasureShop. The notice reopens the dialog through
        // screen 26 with treasureFromBattleShop set, so that shop's exit returns to battle command
        // menu 120. A shortfall pops, shows screen 31 and sets lockFlag. Leaving returns to 120
        // and shows screen 28.
        if (boughtFlag) {
            if (tradeTimer++ > 10 || KeyState.isJustPressed(327680)) {
                buyingActive = true;
                treasureFromBattleShop = true;
                GameCore.showScreen((byte) 26);
                boughtFlag = false;
                tradeTimer = 0;
            }
            return;
        }
        if (buyingActive) {
            if (!KeyState.isJustPressed(2) && !KeyState.isHeld(2)) {
                if (KeyState.isJustPressed(1) || KeyState.isHeld(1)) {
                    buyCount--;
                    if (buyCount < 0) {
                        buyCount = 0;
                    }
                }
            } else {
                buyCount++;
                if (buyCount > 99) {
                    buyCount = 99;
                }
            }
            if (KeyState.isJustPressed(327680) && buyCount > 0) {
                int cost;
                if ((cost = selectedShopItem.getPrice() * buyCount) <= GameCore.heroes[0].getMoney()) {
                    GameCore.heroes[0].addMoney(-cost);
                    for (int j = 0; j < buyCount; j++) {
                        if (selectedShopItem.getType() == 0) {
                            Player.addItem(ItemRef.create(selectedShopItem.getType(), selectedShopItem.getId()));
                        } else if (selectedShopItem.getType() == 1) {
                            Player.stashItem(selectedShopItem);
                        }
                    }
                    buyingActive = false;
                    boughtFlag = true;
                } else {
                    popMenu();
                    boughtFlag = false;
                    GameCore.showScreen((byte) 31);
                    lockFlag = true;
                    KeyState.reset();
                }
                KeyState.reset();
                return;
            }
            if (KeyState.isJustPressed(131072)) {
                buyingActive = false;
            }
            return;
        }
        if (KeyState.isJustPressed(1) || KeyState.isJustPressed(2)) {
            textScroll = 0;
            shopTextScroll = 0;
        }
        switch (handleListInput(shopMenuState)) {
            case -2:
                popMenu();
                pushMenu(120);
                KeyState.reset();
                GameCore.showScreen((byte) 28);
                break;
            case -1:
                if (shopLabels.length > 0) {
                    buyCount = 0;
                    buyingActive = true;
                    selectedShopItem = shopRoles[selectedIndex(shopMenuState)];
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void drawTreasureBuy(Graphics g) {
        // Uses the same layout as drawTreasureShop, from frame 68096, with a name line above the
        // description.
        drawConfirmButtons(g);
        int[][] rects = getFrameRects(68096);
        int[] tempRect = rects[0];
        g.setColor(1582187);
        g.fillRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        tempRect = rects[1];
        MathUtil.drawText(g, "珍宝阁", tempRect[1] + 60, tempRect[2], 24, 16776960, 0);
        tempRect = rects[3];
        MathUtil.drawText(g, GameCore.heroes[0].getMoney() + "两", tempRect[1] + tempRect[3] / 2, tempRect[2], 24, 16777215, 0);
        tempRect = rects[4];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        int[] descRect = rects[9];
        g.drawRect(descRect[1], descRect[2], descRect[3], descRect[4]);
        int[][] tempRects = {rects[5], rects[6], rects[7], rects[8]};
        drawSelectableList(g, shopMenuState, shopLabels, tempRects, rects[0], -1, -1, -1);
        tempRect = rects[10];
        g.setColor(16777215);
        g.drawRect(tempRect[1], tempRect[2], tempRect[3], tempRect[4]);
        g.setColor(16776960);
        tempRect = rects[11];
        g.fillRect(tempRect[1], tempRect[2] + shopMenuState[0] * 24, tempRect[3], tempRect[4]);
        g.setColor(16777215);
        ItemRef item = null;
        if (shopRoles.length > 0) {
            item = shopRoles[selectedIndex(shopMenuState)];
        }
        if (item != null) {
            int height;
            if ((height = drawTextInRect(g, item.getName() + '&' + item.getDesc(), textScroll, descRect, 20)) > descRect[4] && shopTextScroll++ > 30) {
                textScroll--;
            }
            if (-textScroll > height) {
                textScroll = descRect[4];
            }
        } else {
            g.setColor(16777215);
            drawAnchoredString(g, "空", descRect, 65);
        }
        if (buyingActive) {
            drawTradeDialog(g);
        }
        if (boughtFlag) {
            g.setColor(16777215);
            drawMessageDefault(g, "购买成功");
        }
    }

    // Returns {0, heroId} if a matching hero may wear the item, {-1, heroId} if the level is too low,
    // {-2, 0} if no hero of the item's class is in the party.
    public static final int[] findHeroForItem(ItemRef item) {
        // Only the first hero in heroes order whose stats[32] passes isCompatible is considered,
        // and its level stats[16] must be at least the item's stat 2. The returned id is that
        // hero's attrs[1], which updateShopMenu passes to GameCore.findActor.
        int[] result = new int[2];
        boolean found = false;
        boolean levelOk = false;
        Actor targetHero = null;
        int i = 0;
        while (i < GameCore.partySize) {
            Actor candidate = GameCore.heroes[i];
            if (!item.isCompatible(candidate.stats[32])) {
                i++;
                continue;
            }
            found = true;
            if (item.getStat(2) <= candidate.stats[16]) {
                levelOk = true;
            }
            targetHero = candidate;
            break;
        }
        if (found && levelOk) {
            result[0] = 0;
            result[1] = targetHero.attrs[1];
            return result;
        }
        if (!found) {
            result[0] = -2;
            return result;
        }
        if (!levelOk) {
            result[0] = -1;
            result[1] = targetHero.attrs[1];
            return result;
        }
        return null;
    }

    public static final void drawConfirmButtons(Graphics g) {
        // Fills the whole screen before the captions, so a panel that calls this first hides the
        // menus beneath it. Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT.
        GameCore.fillScreen(g, 0);
        MathUtil.drawText(g, "确认", 10, buttonY, 36, 16776960, 0);
        MathUtil.drawText(g, "取消", 170, buttonY, 40, 16776960, 0);
    }
}
