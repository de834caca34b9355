import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the phone (MicroEmulator's headless device, RMS in memory) and the game the way CMIDlet does, minus its thread. */
public abstract class GameTestBase {
    /**
     * Guards the one-time phone setup; later calls only reset the game state.
     */
    private static boolean started;
    protected static Image screen;
    /** URLs the game asked the phone to open, and whether it asked to be closed. */
    protected static final Vector requests = new Vector();
    protected static boolean destroyed;

    protected static void startGame() throws Exception {
        if (!started) {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, which is reached by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            List params = new ArrayList();
            // Record stores are kept in memory, so no saves carry over between runs.
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            final MicroEmulator phone = MIDletBridge.getMicroEmulator();
            // platformRequest is recorded and answered true, and notifyDestroyed only sets
            // destroyed. Every other call goes on to the real phone.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameTestBase.class.getClassLoader(),
                    new Class[]{MicroEmulator.class}, (proxy, method, args) -> {
                        if (method.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                            return Boolean.TRUE;
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                            return null;
                        }
                        return method.invoke(phone, args);
                    }));
            new CMIDlet();
            screen = Image.createImage(176, 220);
            started = true;
        }
        requests.removeAllElements();
        destroyed = false;
        // Pops every menu a previous test left open before init.
        while (GameMenu2.currentMenu != -1) {
            GameMenu2.popMenu();
        }
        GameCore.init();
    }

    /** A private static field of the game, for checks that the screen alone can't make. */
    protected static Object field(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads static fields only; an instance field throws NullPointerException.
        return field.get(null);
    }

    /** The colour of a pixel of the last frame drawn. */
    protected static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking off alpha lets results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /** A new game on the first map, as title item 0 starts it. */
    protected static void newGame() throws Exception {
        startGame();
        GameCore.newGame(0);
        tick(1);
    }

    /** Leaves no pay prompt open and no paid stand-in for the next test. */
    @After
    public void leaveCleanly() throws Exception {
        SmsProvider.testPaid = false;
        if (((Byte) field(GameCore.class, "smsScreen")).byteValue() != 0) {
            press(-7);
        }
    }

    /** Presses a key for one tick, then runs a few ticks released. */
    protected static void press(int keyCode) {
        // Two frames per press: one held, one released.
        KeyState.keyPressed(keyCode);
        tick(1);
        KeyState.keyReleased(keyCode);
        tick(1);
    }

    protected static void tick(int count) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < count; i++) {
            // Keys first, then update, then draw, so the screen shows this frame's state.
            KeyState.update();
            GameCore.update();
            GameCore.draw(g);
        }
    }
}
