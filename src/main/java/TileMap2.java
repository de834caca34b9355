/*
 * Loads one map from the "map.bin" resource and draws it. load reads the cell grids and the map's
 * tile-set and sprite-set tables, then loads into the static objects array the Sprite objects
 * those tables name and skips the rest. render works out the visible cell window from a view
 * position and draws the tiles. It then scans the cell attributes for registered actors, painting
 * some at once and queueing others to paint afterwards. The view state and draw queues are static,
 * so they describe whichever map rendered last. unloadObjects and reloadObjects release and later
 * restore the shared objects; the other methods read or write cells and test whether a pixel
 * position is blocked.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap2 {
    private short width;
    private short height;
    public byte cellWidth;
    public byte cellHeight;
    public short pixelWidth;
    public short pixelHeight;
    /**
     * One byte per cell in row-major order (index = row * width + col), read as unsigned; 255 is
     * an empty cell.
     */
    private byte[] tiles;
    /**
     * Same layout as tiles; positive values block movement, and -1 to -83 name an entry list of
     * actors.
     */
    private byte[] attributes;
    private byte tileSetIndex;
    private byte pointCount;
    private short[] pointIds;
    private short[][] pointLists;
    private byte[] cellObjects;
    /**
     * Pairs of (type index, transform) indexed by tile value; cellObjects holds pairs of (object
     * index, frame) indexed by type.
     */
    private byte[] cellTypes;
    private byte spriteSetIndex;
    private byte spriteCount;
    private short[] spriteIds;
    private short[][] spriteLists;
    private byte[] spriteObjects;
    /**
     * Each group has 4 bytes per part: sprite part, transform, x offset and y offset, the offsets
     * being signed bytes.
     */
    private byte[][] spriteGroups;
    public static Sprite[] objects;
    public static byte mode;
    /**
     * Triples of (actor id or negative group marker, screen x, screen y); 240 shorts leave room
     * for 80 triples.
     */
    private static short[] drawQueue;
    private static short drawCount;
    private static short[] deferredQueue;
    private static short deferredCount;
    // one bit per shared object that was released by unloadObjects
    private long[] unloaded;
    static {
        drawQueue = new short[240];
        deferredQueue = new short[80];
    }
    private static int startCol;
    private static int startRow;
    private static int endCol;
    private static int endRow;
    private static int viewX;
    private static int viewY;
    private static int offsetX;
    private static int offsetY;
    private static byte tilesDown;
    private static byte tilesAcross;
    /**
     * Entry e lists up to five actor ids in entryIds[5 * e] to entryIds[5 * e + 4], so 83 entries
     * times 5 gives 415 slots. Ids below 80 are static actors found through staticIndex; the
     * others are dynamic actors at id - 80.
     */
    public static byte[] entryCounts = new byte[83];
    public static short[] entryOffsets = new short[83];
    public static short[] entryIds = new short[415];

    private void drawTileRange(final Graphics g, final int firstRow, final int lastRow, final int firstCol, final int lastCol) {
        for (int i = firstRow; i < lastRow; ++i) {
            if (i >= 0) {
                // Negative rows and columns are stepped over, and the first one past the map edge
                // ends the row or the whole scan.
                if (i >= this.height) {
                    return;
                }
                final int rowStart = i * this.width;
                for (int j = firstCol; j < lastCol; ++j) {
                    if (j >= 0) {
                        if (j >= this.width) {
                            break;
                        }
                        final int tile = this.tiles[rowStart + j] & 0xFF;
                        // Positions are relative to the window's first cell plus render's negative
                        // sub-cell offset, so a partly scrolled cell starts off screen.
                        final int drawX = (j - firstCol) * this.cellWidth + TileMap2.offsetX;
                        final int drawY = (i - firstRow) * this.cellHeight + TileMap2.offsetY;
                        // 255 marks an empty cell
                        if (tile != 255) {
                            // Two lookups: tile 3 reads cellTypes[6] and [7]; if that gives type
                            // 2, cellObjects[4] and [5] give the object and frame. The 20 passed
                            // to draw equals Graphics.TOP | Graphics.LEFT.
                            final int typeIndex = this.cellTypes[tile * 2] & 0xFF;
                            final int transform = this.cellTypes[tile * 2 + 1] & 0xFF;
                            int objectOffset = typeIndex * 2;
                            final int objectIndex = this.cellObjects[objectOffset++] & 0xFF;
                            final int frame = this.cellObjects[objectOffset] & 0xFF;
                            TileMap2.objects[objectIndex].draw(g, frame, drawX, drawY, 20, transform);
                        }
                    }
                }
            }
        }
    }

    private void drawLayer(final Graphics g, final boolean drawActors) {
        TileMap2.drawCount = 0;
        TileMap2.deferredCount = 0;
        // Widens the window by four cells on each side so actors registered up to four cells
        // outside the visible area are still painted; render resets these bounds before each call.
        TileMap2.startRow -= 4;
        TileMap2.endRow += 4;
        TileMap2.startCol -= 4;
        TileMap2.endCol += 4;
        for (int i = TileMap2.startRow; i < TileMap2.endRow; ++i) {
            if (i >= 0) {
                if (i >= this.height) {
                    break;
                }
                final int rowStart = i * this.width;
                for (int j = TileMap2.startCol; j < TileMap2.endCol; ++j) {
                    if (j >= 0) {
                        if (j >= this.width) {
                            break;
                        }
                        short cell;
                        // attribute values -1..-83 reference an entry list of actors in the cell
                        if ((cell = this.attributes[rowStart + j]) > -84 && cell < 0 && drawActors) {
                            // Cell -1 maps to entry 0 and cell -83 to entry 82.
                            final int entry = -cell - 1;
                            for (int k = 0; k < TileMap2.entryCounts[entry]; ++k) {
                                short actorId;
                                Actor actor;
                                if ((actorId = entryIds[5 * entry + k]) < 80) {
                                    actor = GameCore.staticActors[GameCore.staticIndex[actorId]];
                                } else {
                                    actor = GameCore.dynamicActors[actorId - 80];
                                }
                                final int screenX = actor.attrs[8] - TileMap2.viewX;
                                final int screenY = actor.attrs[9] - TileMap2.viewY;
                                // attrs[4] picks the pass. 0 paints during the scan, 100 goes to
                                // the deferred queue painted last, and any other value goes to
                                // drawQueue painted after the scan; each queue keeps the scan
                                // order.
                                if (actor.attrs[4] == 0) {
                                    actor.paint(g, screenX, screenY);
                                }
                                else if (actor.attrs[4] == 100) {
                                    // Queued entries store attrs[1] and are looked up again
                                    // through GameCore.findActor, and any id it cannot find is
                                    // skipped.
                                    TileMap2.deferredQueue[TileMap2.deferredCount++] = actor.attrs[1];
                                    TileMap2.deferredQueue[TileMap2.deferredCount++] = (short)screenX;
                                    TileMap2.deferredQueue[TileMap2.deferredCount++] = (short)screenY;
                                }
                                else {
                                    TileMap2.drawQueue[TileMap2.drawCount++] = actor.attrs[1];
                                    TileMap2.drawQueue[TileMap2.drawCount++] = (short)screenX;
                                    TileMap2.drawQueue[TileMap2.drawCount++] = (short)screenY;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < TileMap2.drawCount; i += 3) {
            // A negative id marks a sprite group: -1 draws group 0 and -2 draws group 1.
            if (TileMap2.drawQueue[i] < 0) {
                this.drawSpriteGroup(g, TileMap2.drawQueue[i + 1], TileMap2.drawQueue[i + 2], -(TileMap2.drawQueue[i] + 1));
            }
            else {
                Actor queuedActor;
                if ((queuedActor = GameCore.findActor(TileMap2.drawQueue[i])) == null) {
                    continue;
                }
                queuedActor.paint(g, TileMap2.drawQueue[i + 1], TileMap2.drawQueue[i + 2]);
            }
        }
        for (int i = 0; i < TileMap2.deferredCount; i += 3) {
            Actor deferredActor;
            if ((deferredActor = GameCore.findActor(TileMap2.deferredQueue[i])) == null) {
                continue;
            }
            deferredActor.paint(g, TileMap2.deferredQueue[i + 1], TileMap2.deferredQueue[i + 2]);
        }
    }

    private void drawSpriteGroup(final Graphics g, final int x, final int y, final int group) {
        // The part count is the group's length divided by 4, so 12 bytes give three parts, each
        // drawn at x + dx, y + dy.
        for (int partCount = this.spriteGroups[group].length >> 2, i = 0; i < partCount; ++i) {
            int offset = i << 2;
            final byte part = this.spriteGroups[group][offset++];
            final byte transform = this.spriteGroups[group][offset++];
            final byte dx = this.spriteGroups[group][offset++];
            final byte dy = this.spriteGroups[group][offset];
            int spriteOffset = part * 2;
            final byte objectIndex = this.spriteObjects[spriteOffset++];
            final byte frame = this.spriteObjects[spriteOffset];
            TileMap2.objects[objectIndex].draw(g, frame, x + dx, y + dy, 20, transform);
        }
    }

    public static final TileMap2 load(final int mapIndex) {
        try {
            final TileMap2 tileMap2 = new TileMap2();
            // one bit per shared object that this map needs
            final long[] required = new long[GameCore.objectTotal / 64 + 1];
            final DataInputStream stream;
            final int[] sectionOffsets = new int[(stream = GameCore.openResource("map.bin")).readByte() + 1];
            for (int i = 0; i < sectionOffsets.length; ++i) {
                sectionOffsets[i] = stream.readInt();
            }
            // Map offsets count from the end of this table. After map mapIndex is read the stream
            // sits at mapOffsets[mapIndex + 1], so skipping up to the last offset reaches the
            // tile-set section. Tile sets and sprite sets are reached the same way.
            final int[] mapOffsets = new int[stream.readByte() + 1];
            for (int i = 0; i < mapOffsets.length; ++i) {
                mapOffsets[i] = stream.readInt();
            }
            stream.skip(mapOffsets[mapIndex]);
            // Width and height are unsigned, up to 255 cells; a 40 x 30 map of 16-pixel cells is
            // 640 x 480 pixels.
            tileMap2.width = (short)(stream.readByte() & 0xFF);
            tileMap2.height = (short)(stream.readByte() & 0xFF);
            tileMap2.cellWidth = stream.readByte();
            tileMap2.cellHeight = stream.readByte();
            tileMap2.pixelWidth = (short)(tileMap2.width * tileMap2.cellWidth);
            tileMap2.pixelHeight = (short)(tileMap2.height * tileMap2.cellHeight);
            tileMap2.tileSetIndex = stream.readByte();
            tileMap2.spriteSetIndex = stream.readByte();
            stream.read(tileMap2.tiles = new byte[tileMap2.width * tileMap2.height]);
            // The second grid is read past and not kept.
            stream.read(new byte[tileMap2.width * tileMap2.height]);
            stream.read(tileMap2.attributes = new byte[tileMap2.width * tileMap2.height]);
            stream.skip(mapOffsets[mapOffsets.length - 1] - mapOffsets[mapIndex + 1]);
            final int tileSetCount = stream.readByte() & 0xFF;
            final int[] tileSetOffsets = new int[tileSetCount + 1];
            for (int i = 0; i < tileSetOffsets.length; ++i) {
                tileSetOffsets[i] = stream.readInt();
            }
            stream.skip(tileSetOffsets[tileMap2.tileSetIndex]);
            tileMap2.pointCount = stream.readByte();
            tileMap2.pointIds = new short[tileMap2.pointCount];
            tileMap2.pointLists = new short[tileMap2.pointCount][];
            for (int i = 0; i < tileMap2.pointCount; ++i) {
                tileMap2.pointIds[i] = stream.readShort();
                required[tileMap2.pointIds[i] / 64] |= 1L << tileMap2.pointIds[i] % 64;
            }
            for (int i = 0; i < tileMap2.pointCount; ++i) {
                final short count = stream.readShort();
                tileMap2.pointLists[i] = new short[count];
                for (int p = 0; p < count; ++p) {
                    tileMap2.pointLists[i][p] = stream.readShort();
                }
            }
            tileMap2.cellObjects = new byte[(stream.readByte() & 0xFF) << 1];
            stream.read(tileMap2.cellObjects);
            tileMap2.cellTypes = new byte[(stream.readByte() & 0xFF) << 1];
            stream.read(tileMap2.cellTypes);
            stream.skip(tileSetOffsets[tileSetCount] - tileSetOffsets[tileMap2.tileSetIndex + 1]);
            final int[] spriteSetOffsets = new int[stream.readByte() + 1];
            for (int i = 0; i < spriteSetOffsets.length; ++i) {
                spriteSetOffsets[i] = stream.readInt();
            }
            stream.skip(spriteSetOffsets[tileMap2.spriteSetIndex]);
            tileMap2.spriteCount = stream.readByte();
            tileMap2.spriteIds = new short[tileMap2.spriteCount];
            tileMap2.spriteLists = new short[tileMap2.spriteCount][];
            for (int i = 0; i < tileMap2.spriteCount; ++i) {
                tileMap2.spriteIds[i] = stream.readShort();
                required[tileMap2.spriteIds[i] / 64] |= 1L << tileMap2.spriteIds[i] % 64;
            }
            for (int i = 0; i < tileMap2.spriteCount; ++i) {
                final short count = stream.readShort();
                tileMap2.spriteLists[i] = new short[count];
                for (int p = 0; p < count; ++p) {
                    tileMap2.spriteLists[i][p] = stream.readShort();
                }
            }
            tileMap2.spriteObjects = new byte[stream.readByte() << 1];
            stream.read(tileMap2.spriteObjects);
            tileMap2.spriteGroups = new byte[stream.readByte()][];
            for (int i = 0; i < tileMap2.spriteGroups.length; ++i) {
                final byte partCount = stream.readByte();
                stream.read(tileMap2.spriteGroups[i] = new byte[partCount << 2]);
            }
            stream.skip(spriteSetOffsets[spriteSetOffsets.length - 1] - spriteSetOffsets[tileMap2.spriteSetIndex + 1]);
            final int[] objectOffsets = new int[GameCore.objectTotal + 1];
            for (int i = 0; i < objectOffsets.length; ++i) {
                objectOffsets[i] = stream.readInt();
            }
            // Objects whose bit is clear are skipped by their byte length from the offset table,
            // and their existing objects[i] entry stays as it is.
            for (int i = 0; i < GameCore.objectTotal; ++i) {
                if ((required[i / 64] & 1L << i % 64) != 0x0L) {
                    TileMap2.objects[i] = Sprite.load(stream);
                }
                else {
                    stream.skip(objectOffsets[i + 1] - objectOffsets[i]);
                }
            }
            stream.close();
            // Sets the static tiles-across and tiles-down counts that render uses to size the
            // window.
            tileMap2.computeViewTiles();
            return tileMap2;
        }
        catch (Exception ex) {
            // Any read failure prints the trace and returns null, so callers must check the
            // result; objects loaded before the failure stay in the static array.
            ex.printStackTrace();
            return null;
        }
    }

    public final void unloadObjects() {
        // Releases every non-null shared object, including ones this map did not request, and
        // marks each one in unloaded for reloadObjects.
        this.unloaded = new long[GameCore.objectTotal / 64 + 1];
        for (int i = 0; i < GameCore.objectTotal; ++i) {
            if (TileMap2.objects[i] != null) {
                TileMap2.objects[i].release();
                TileMap2.objects[i] = null;
                this.unloaded[i / 64] |= 1L << i % 64;
            }
        }
    }

    public final void reloadObjects() {
        try {
            final DataInputStream stream;
            final int[] sectionOffsets = new int[(stream = GameCore.openResource("map.bin")).readByte() + 1];
            for (int i = 0; i < sectionOffsets.length; ++i) {
                sectionOffsets[i] = stream.readInt();
            }
            // Jumps straight to the object table, taking the fourth section offset as the place
            // load reaches after the map, tile-set and sprite-set sections.
            stream.skip(sectionOffsets[3]);
            final int[] objectOffsets = new int[GameCore.objectTotal + 1];
            for (int i = 0; i < objectOffsets.length; ++i) {
                objectOffsets[i] = stream.readInt();
            }
            for (int i = 0; i < GameCore.objectTotal; ++i) {
                // Needs unloadObjects first; while unloaded is still null, the failure is caught
                // and printed and nothing reloads.
                if ((this.unloaded[i / 64] & 1L << i % 64) != 0x0L) {
                    TileMap2.objects[i] = Sprite.load(stream);
                }
                else {
                    stream.skip(objectOffsets[i + 1] - objectOffsets[i]);
                }
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // number of cells needed to cover a 176x220 screen, plus one for partial scrolling
    private void computeViewTiles() {
        // With 16-pixel cells, 176 / 16 = 11 exactly, giving 12 across; 220 / 16 = 13 with a
        // remainder, giving 14 and then 15 down.
        TileMap2.tilesAcross = (byte)(176 / this.cellWidth);
        TileMap2.tilesDown = (byte)(220 / this.cellHeight);
        if (176 % this.cellWidth != 0) {
            ++TileMap2.tilesAcross;
        }
        if (220 % this.cellHeight != 0) {
            ++TileMap2.tilesDown;
        }
        ++TileMap2.tilesAcross;
        ++TileMap2.tilesDown;
    }

    public final int readCell(final byte layer, final int x, final int y) {
        // Pixel to cell: with 16 x 16 cells and width 40, x = 35 and y = 50 give row 3, column 2,
        // index 122. Division truncates toward zero, so x from -15 to -1 still maps to column 0.
        return this.readValue(layer, y / this.cellHeight * this.width + x / this.cellWidth);
    }

    public final int readValue(final byte layer, final int index) {
        // Layer 2 returns attributes signed, layer 0 returns tiles as 0 to 255, and any other
        // layer returns -1.
        switch (layer) {
            case 2: {
                return this.attributes[index];
            }
            case 0: {
                return this.tiles[index] & 0xFF;
            }
            default: {
                return -1;
            }
        }
    }

    public final short writeCell(final byte layer, final int x, final int y, final byte value) {
        final int index = y / this.cellHeight * this.width + x / this.cellWidth;
        this.setValue(layer, value, index);
        return (short)index;
    }

    public final short writeCellLinear(final byte layer, final int col, final int row, final byte value) {
        final int index = row * this.width + col;
        this.setValue(layer, value, index);
        return (short)index;
    }

    public final short writeValue(final byte layer, final short index, final byte value) {
        this.setValue(layer, value, index);
        return index;
    }

    private void setValue(final byte layer, final byte value, final int index) {
        switch (layer) {
            case 2: {
                this.attributes[index] = value;
                break;
            }
            case 0: {
                this.tiles[index] = value;
                break;
            }
            // Layers other than 0 and 2 are ignored.
            default: {}
        }
    }

    public final boolean isBlocked(final int x, final int y) {
        final int index = y / this.cellHeight * this.width + x / this.cellWidth;
        // Only indexes outside the whole array count as blocked here; a column past the right edge
        // yields an index in the next row.
        if (index < 0 || index >= this.tiles.length) {
            return true;
        }
        byte cell;
        if ((cell = this.attributes[index]) > 0) {
            return true;
        }
        // A full entry of five actors always blocks. Otherwise a listed actor blocks when its
        // attrs[4] is neither 0 nor 100, but the first dynamic actor reached with flag 16384 ends
        // the check as not blocked. Dynamic actors are cast to Player.
        if (cell <= -1 && -84 < cell) {
            final int entry = -cell - 1;
            if (TileMap2.entryCounts[entry] == 5) {
                return true;
            }
            Actor actor = null;
            for (int i = 0; i < TileMap2.entryCounts[entry]; ++i) {
                short actorId;
                if ((actorId = entryIds[5 * entry + i]) < 80) {
                    actor = GameCore.staticActors[GameCore.staticIndex[actorId]];
                }
                else {
                    actor = GameCore.dynamicActors[actorId - 80];
                    if (((Player)actor).hasFlag(16384)) {
                        return false;
                    }
                }
                if (actor != null && actor.attrs[4] != 0 && actor.attrs[4] != 100) {
                    return true;
                }
            }
            return false;
        }
        // Attribute 0 and values below -83 do not block.
        return false;
    }

    public final void releaseTiles() {
        // Drops the per-map arrays while the shared objects stay loaded; rendering or cell access
        // after this would fail on null.
        this.tiles = null;
        this.attributes = null;
        this.pointIds = null;
        this.pointLists = null;
        this.cellObjects = null;
        this.cellTypes = null;
        this.spriteIds = null;
        this.spriteLists = null;
        this.spriteObjects = null;
        this.spriteGroups = null;
    }

    public final void render(final Graphics graphics, final int viewX, final int viewY, final boolean drawActors) {
        TileMap2.viewX = viewX;
        TileMap2.viewY = viewY;
        TileMap2.startRow = viewY / this.cellHeight;
        TileMap2.startCol = viewX / this.cellWidth;
        TileMap2.endRow = TileMap2.startRow + TileMap2.tilesDown;
        TileMap2.endCol = TileMap2.startCol + TileMap2.tilesAcross;
        // The negative remainder shifts the first cell partly off screen: viewX = 37 with 16-pixel
        // cells gives startCol 2 and offsetX -5.
        TileMap2.offsetY = -(viewY % this.cellHeight);
        TileMap2.offsetX = -(viewX % this.cellWidth);
        // Tiles are drawn first so actors paint over them.
        this.drawTileRange(graphics, TileMap2.startRow, TileMap2.endRow, TileMap2.startCol, TileMap2.endCol);
        this.drawLayer(graphics, drawActors);
    }
}
