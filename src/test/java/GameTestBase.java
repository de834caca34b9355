import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts the phone (MicroEmulator's headless device, RMS in memory) and the game the way CMIDlet does, minus its thread. */
public abstract class GameTestBase {
    private static boolean started;
    protected static Image screen;

    protected static void startGame() throws Exception {
        if (!started) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common common = (Common) field.get(headless);
            List params = new ArrayList();
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            new CMIDlet();
            screen = Image.createImage(176, 220);
            started = true;
        }
        GameCore.init();
    }

    /** Presses a key for one tick, then runs a few ticks released. */
    protected static void press(int keyCode) {
        KeyState.keyPressed(keyCode);
        tick(1);
        KeyState.keyReleased(keyCode);
        tick(1);
    }

    protected static void tick(int count) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < count; i++) {
            KeyState.update();
            GameCore.update();
            GameCore.draw(g);
        }
    }
}
