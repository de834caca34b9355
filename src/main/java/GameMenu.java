/*
 * Loads a list of recommended entries from a bundled binary resource and shows them as a
 * selectable menu of names. The selected entry's word-wrapped description scrolls below the names,
 * and confirming opens that entry's link through the platform. The constructor fills records,
 * initMenu must then split them into labels, descriptions and urls, and each frame calls update
 * and then paint. All state is static and shared. A one-byte flag kept in a record store is
 * written when an entry is confirmed, and isReady can read it back to hide the menu afterwards.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMenu {
    //保存游戏菜单数据
    public static String[] records;
    public static int width = 176;
    public static int height = 220;
    /**
     * Index into labels, descriptions and urls; handleInput wraps it at both ends.
     */
    public static int selected;
    /**
     * Frame counter that drives the description scroll; update increments it, a selection change
     * resets it, and paint resets it once the text has scrolled far enough.
     */
    public static int scrollOffset;
    public static boolean webMode;
    //网页链接数据
    public static String[] urls;
    //图片相关数据
    public static String imagesEnabled;
    public static Image[] banners;
    public static Image[] images;
    public static int entryCount;
    public static String[] labels;
    public static String[] descriptions;
    public static String[] descLines;
    public static String resourcePath = "/bin/gamelist.bin";
    /**
     * Last flag value read from or written to the record store; saveRecord always sets it to 1.
     */
    public static byte syncState = 0;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font boldFont = Font.getFont(0, 1, 8);
    public static final int fontHeight = smallFont.getHeight();
    public static boolean hasEntries = false;
    /**
     * Read from the end of the resource; when true, isReady consults the record store instead of
     * trusting hasEntries alone.
     */
    public static boolean needsSync=false;
    public GameMenu(){
        loadResources();
    }
    //加载游戏菜单数据
    private void loadResources(){
        // The resource holds an int count, then count UTF strings, then one boolean; any exception
        // is printed and leaves records and the flags as far as they got.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
        try{
            int count = stream.readInt();
            records = new String[count];
            for(int index = 0; index < count; ++index) {
                records[index] = stream.readUTF();
            }
            if (count>0) {hasEntries = true;} else {hasEntries = false;}
            needsSync = stream.readBoolean();
            stream.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    public static final void saveRecord(){
        syncRecord(true);
    }
    public static final void loadRecord() throws Exception {
        syncRecord( false);
    }
    /**
     * Without the sync flag this only reports whether the resource had entries. With it, the menu
     * is ready only if the stored byte is not 1, so a confirmed entry hides the menu on later
     * calls.
     */
    public static final boolean isReady(){
        if (needsSync){
            try{
                loadRecord();
            } catch(Exception e){}

            if (hasEntries && syncState !=1){
                return true;
            } else {
                return false;
            }
        } else {
            return hasEntries;
        }
    }
    //写入或读取记录中的状态字节
    public static final void syncRecord(boolean save){
        RecordStore store = null;
        try {
            // Created if absent; only the first enumerated record is used for the state byte.
            store = RecordStore.openRecordStore("RMS-moregame", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            // Saving writes a two-byte record whose first byte is 1, overwriting the first
            // existing record or adding one if the store is empty.
            if(save) {
                byte[] data = new byte[2];
                syncState = 1;
                data[0] = syncState;
                if(enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, 2);
                } else {
                    store.addRecord(data, 0, 2);
                }
            } else if(enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                // Loading copies the first byte of the first record; an empty store leaves
                // syncState unchanged.
                syncState = record[0];
            }
            enumeration.destroy();
        } catch(Exception e) {

        }
        // Closing is done in its own try so the store is still closed when reading or writing has
        // thrown.
        try {
            if(store != null) {
                store.closeRecordStore();
            }
        } catch(Exception ignored) {

        }
    }

    public static final void initMenu(){

        // records[0] is the image flag and each following triple is name, description, link. For
        // example, 7 records give entryCount 2, with names at indices 1 and 4.
        imagesEnabled = records[0];
        entryCount = records.length/3;
        labels = new String[entryCount];
        images = new Image[entryCount];
        descriptions = new String[entryCount];
        urls = new String[entryCount];
        banners = new Image[5];
        //提取游戏名
        for(int i1 = 1; i1<records.length;i1=i1+3){
            labels[(i1-1)/3] =records[i1];
        }
        //提取游戏描述
        for(int i1 = 2; i1<records.length;i1=i1+3){
            descriptions[(i1-2)/3] =records[i1];
        }
        //提取游戏下载地址
        for(int i1 = 3; i1<records.length;i1=i1+3){
            urls[(i1-3)/3] =records[i1];
        }

        //判断是否启动了图片选项，是则加载图片资源
        if(imagesEnabled.equals("true")) {
            for(int i1 = 0; i1 < banners.length; ++i1) {
                banners[i1] = MathUtil.loadImage("320-" + (i1 + 1));
            }

            for(int i1 = 0; i1 < entryCount; ++i1) {
                images[i1] = MathUtil.loadImage(labels[i1]);
            }
        }

        selected = 0;
        // Wrapped at width minus 30, which is 146 pixels here. update rewraps every frame, so this
        // only seeds the first paint.
        if (descLines==null)
        descLines = wrapText(descriptions[selected], boldFont, width - 30);
    }

    //绘制游戏推荐菜单
    public static final void paint(Graphics g){
        clearScreen(g, 0, width, height);
        for(int i=0; i<GameMenu.entryCount; i++) {
            int color = 0xFFFFFF;
            if (GameMenu.selected == i){color = 0xFF0000;}//选中项为红色
            // Anchor 17 is HCENTER|TOP, so each name is centred on the screen width and stacked
            // one font height apart.
            GameMenu.drawText(g, labels[i], width >> 1, fontHeight * i + 1, color, 0, 17);
        }
        g.setClip(0, 0, 176, 220);
        // The description stays at y 60 for the first 15 frames or when it is short (lines times
        // 20 at most 48). After that it is drawn at height minus twice the offset; at offset 16
        // that is 220 minus 32, which is 188, and it moves up 2 pixels per frame.
        if(GameMenu.scrollOffset <= 15 || descLines.length * 20 <= 48) {
            GameMenu.drawLines(g, GameMenu.descLines, width >> 1, 60, 14143461, 0, 17);
        } else {
            GameMenu.drawLines(g, GameMenu.descLines, width >> 1, GameMenu.height - GameMenu.scrollOffset*2, 14143461, 0, 17);
        }
        // Restarts the scroll once the text has travelled past the top. With 3 lines the limit is
        // 60, so the reset happens when twice the offset minus 48 reaches 60, at offset 54.
        if(GameMenu.scrollOffset * 2 - 48 >= descLines.length* 20) {
            GameMenu.scrollOffset = 0;
        }
        g.setClip(0, 0, 176, 220);
        // webMode only chooses which pair of soft-key labels is shown here and where the back key
        // returns.
        if (webMode==true) drawSoftKeys(g,"访问网站" , "返回");
        else drawSoftKeys(g,"下载" , "取消");

    }
    //每帧更新：滚动描述、处理按键并重新分行
    public static final void update(){
        GameMenu.scrollOffset++;
        handleInput(GameMenu.entryCount);
        descLines = wrapText(descriptions[selected],boldFont,width - 30);
    }
    //游戏菜单按键控制
    public static final void handleInput(int count){

        if(KeyState.isJustPressed(5)) {
            scrollOffset = 0;
            // Both moves reset the scroll so the new description starts from its fixed position.
            selected = selected==0? count-1:selected-1;
        } else if(KeyState.isJustPressed(10)) {
            scrollOffset = 0;
            selected = selected==count-1? 0:selected+1;
        }
        if(KeyState.isJustPressed(65536)) {
            //打开网页
            GameMenu.saveRecord();
            //网页跳转url
            try
            {
                CMIDlet.midlet.platformRequest(urls[selected]);
            } catch(ConnectionNotFoundException e) {}
            return;
        } else if(KeyState.isJustPressed(655360)) {
            // The back key goes to GameCore.returnState in web mode and to state 2 otherwise.
            if (webMode) GameCore.setGameState(GameCore.returnState);
                else GameCore.setGameState((byte) 2);
            return;
        }
    }

    public static final void drawLines(Graphics g, String[] lines, int x, int y, int color, int outlineColor, int anchor) {
        for(int index = 0; index < lines.length; ++index) {
            drawText(g, lines[index], x, y + fontHeight * index, color, outlineColor, anchor);
        }


    }
    //绘制文本 g：图形上下文，text：文本内容，x：x坐标，y：y坐标，color：主颜色，outlineColor：描边颜色，anchor：锚点
    public static final void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        // An x of -1 centres the text by its measured width; with a TOP|LEFT anchor, a 40-pixel
        // string starts at x 68.
        if(x == -1) {
            x = (width - smallFont.stringWidth(text)) / 2;
        }

        g.setFont(smallFont);
        // A negative outlineColor skips the four offset copies. Every call in this class passes 0,
        // so text is always outlined in color 0.
        if(outlineColor >= 0) {
            g.setColor(outlineColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    //底部绘制键盘按键功能说明
    public static final void drawSoftKeys(Graphics g, String leftText, String rightText) {
        // Anchor 20 is TOP|LEFT at x 0 and anchor 24 is TOP|RIGHT at x width, placing the two
        // labels in the bottom corners one font height above the bottom edge.
        drawText(g, leftText, 0, height - fontHeight, 16777215, 0, 20);
        drawText(g, rightText, width, height - fontHeight, 16777215, 0, 24);


    }
    //清屏
    public static final void clearScreen(Graphics g, int color, int areaWidth, int areaHeight) {
        g.setColor(color);
        g.fillRect(0, 0, width, height);

    }
    //将长文本按照一定宽度进行分隔，以便按行输出
    public static final String[] wrapText(final String text, final Font font, final int maxWidth) {
        // Builds lines in a growable Vector and copies them into an exact-size array at the end.
        final Vector lines = new Vector(10, 5);
        int size = 0;
        final StringBuffer buffer = new StringBuffer();
        final int length = text.length();
        int index;
        for (index = 0; index < length; ++index) {
            final char ch = text.charAt(index);
            // A '|' forces a line break and is not kept, so two '|' in a row produce an empty
            // line.
            if (ch == '|') {
                lines.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            else {
                // A line is cut before the character that would push its measured width past
                // maxWidth, so a single character wider than maxWidth still gets a line of its
                // own.
                if (font.stringWidth(buffer.toString()) + font.charWidth(ch) > maxWidth) {
                    lines.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(ch);
            }
        }
        if (index == length && buffer.length() > 0) {
            lines.addElement(buffer.toString());
        }
        if ((size = lines.size()) > 0) {
            final String[] result = new String[size];
            for (int i = 0; i < size; ++i) {
                result[i] = (String)lines.elementAt(i);
            }
            return result;
        }
        // An empty text yields no lines and returns null rather than an empty array.
        return null;
    }
}
