package support;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts a MIDlet the way MicroEmulator's host does, headless and in-process, and reads the state
 * that tests check. MicroEmulator keeps its MIDlet in statics, so each test class runs in a JVM of
 * its own.
 */
public final class Emulator {
    private Emulator() {
    }

    /** Starts the MIDlet with the suite's descriptor properties and returns its first screen. */
    public static Displayable start(String midletClass) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Version: " + System.getProperty("midlet.version") + "\n");
        writer.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--appclassloader", "system", midletClass});
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(50);
        }
        return current();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    }

    /** The labels of the commands the displayable shows, in the order they were added. */
    public static List<String> commands(Displayable displayable) throws Exception {
        Method method = Displayable.class.getDeclaredMethod("getCommands");
        method.setAccessible(true);
        List<String> labels = new ArrayList<String>();
        for (Object command : (Vector<?>) method.invoke(displayable)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** The pixel of the image at x, y as 0xRRGGBB. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The display's pixel at x, y as 0xRRGGBB. */
    public static int displayPixel(int x, int y) {
        return pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
    }

    public static boolean destroyed(MIDlet midlet) throws Exception {
        return ((Boolean) get(midlet, "destroyed")).booleanValue();
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /** Runs the action on the emulator's event thread, between two paints, and waits for it. */
    public static void serially(final Runnable action) throws Exception {
        final Object done = new Object();
        final boolean[] finished = {false};
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    synchronized (done) {
                        finished[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            while (!finished[0]) {
                done.wait(5000);
            }
        }
    }

    /** The notes of the melody last handed to the Siemens speaker stand-in, or null. */
    public static int[] lastMelody() throws Exception {
        Object melody = get(Class.forName("com.siemens.mp.game.Melody"), "lastPlayed");
        return melody == null ? null : (int[]) get(melody, "notes");
    }

    /** Waits up to the timeout for the condition, polling every 20 ms. */
    public static boolean waitFor(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass(); type != null;
                type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
