import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator's phone without a window, for the tests: the MIDlet and its canvas made as the
 * host makes them (the game thread is not started), the game's loading run by hand, frames
 * painted into an image and keys pressed by their phone codes. The game's routines are private,
 * so they are reached by name.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT1 = -21, SOFT2 = -22;

    public static GameCanvas canvas;

    static Image image;

    /** Starts the host once, then the game's loading: resources, menu data and the boot menu. */
    public static GameCanvas boot() throws Exception {
        if (canvas == null) {
            start();
            call("initResources");
            call("loadMenuData");
        }
        GameCanvas.screenId = 6;
        GameCanvas.stackTop = -1;
        call("resetInput", 0);
        call("loadMenu", 7, 1);
        return canvas;
    }

    /** Starts the host: the MIDlet and its canvas, as the host makes them. */
    public static void start() {
        if (canvas == null) {
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent component = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay display = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            Common emulator = new Common(context);
            ArrayList args = new ArrayList();
            args.add("--rms");
            args.add("memory");
            emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            MIDletBridge.setMicroEmulator(emulator);
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            new GloftMI3();
            canvas = GloftMI3.gameCanvas = new GameCanvas();
            image = Image.createImage(176, 220);
        }
    }

    /** Paints n frames, as the game thread does. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (GameCanvas.inputLock > 0) {
                GameCanvas.inputLock--;
            }
            canvas.paint(image.getGraphics());
        }
    }

    /** Presses and releases a key over two frames. */
    public static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    public static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
