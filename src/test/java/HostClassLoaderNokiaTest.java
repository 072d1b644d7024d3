import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.app.Headless;

import support.Emulator;

/**
 * The suite's first MIDlet under MicroEmulator's own MIDlet class loader, as the emulator loads it
 * from the jar: there the suite's classes, stubs included, see only java.* and javax.* of the host.
 */
public class HostClassLoaderNokiaTest {
    @Test
    public void nokiaMidletStartsAndDrawsItsMenuUnderTheMidletClassLoader() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "BrateRex"});
        BufferedImage logo = ImageIO.read(getClass().getResource("/logo.png"));
        final int logoCentre = logo.getRGB(logo.getWidth() / 2, logo.getHeight() / 2) & 0xFFFFFF;
        assertTrue("the logo reaches the display", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.displayPixel(64, 64) == logoCentre;
            }
        }, 3000));
        assertTrue(Emulator.current().getClass().getClassLoader() != getClass().getClassLoader());
        Emulator.display().keyPressed(53);
        Thread.sleep(300);
        Emulator.display().keyPressed(53);
        assertTrue("the menu's arrow is filled", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.displayPixel(72, 89) == 0xFF0000;
            }
        }, 3000));
    }
}
