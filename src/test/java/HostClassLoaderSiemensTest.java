import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import support.Emulator;

/**
 * The MyApp.volley MIDlet under MicroEmulator's own MIDlet class loader, as the emulator loads it
 * from the jar: its Siemens stand-ins see only java.* and javax.* of the host, and still put the
 * game's frame on the display.
 */
public class HostClassLoaderSiemensTest {
    @Test
    public void siemensMidletBlitsItsReadyScreenUnderTheMidletClassLoader() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "MyApp.volley.BrateRex"});
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.current() != null && ((Boolean) Emulator.get(Emulator.current(), "LoadFinished")).booleanValue();
            }
        }, 3000));
        Displayable canvas = Emulator.current();
        Emulator.display().commandAction((Command) Emulator.get(canvas, "startCmd"), canvas);
        BufferedImage ready = ImageIO.read(getClass().getResource("/MyApp/volley/vicons/ready.png"));
        final int readyColour = ready.getRGB(ready.getWidth() / 2, ready.getHeight() / 2) & 0xFFFFFF;
        final Rectangle area = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayPaintable();
        assertTrue("the Ready frame reaches the canvas's area of the display", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.displayPixel(area.x + 52, area.y + 30) == readyColour;
            }
        }, 3000));
    }
}
