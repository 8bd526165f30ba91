/*
 * Tests the watermessager applet by hosting it in a real AWT Frame whose stub supplies parameters.
 * They check the pixels it paints, the fields it parses from parameters, how drawWave remaps a
 * buffer, and how start and stop govern its animation thread. host builds the frame and stub and
 * calls init. field reads private state by reflection. The @After method disposes whichever frame
 * a test left open.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Plays the host's part as javaws does: the applet in a Frame that has its peer, its size set,
 * and an AppletStub answering getParameter. Needs an X display (xvfb-run).
 */
public class watermessagerTest {
    private Frame frame;

    @After
    public void disposeFrame() {
        if (frame != null) {
            frame.dispose();
        }
    }

    /**
     * Params are read as name/value pairs, so an odd count throws on params[i + 1]. The frame is
     * kept in a field so disposeFrame can release it.
     */
    private watermessager host(watermessager applet, int width, int height, String... params) {
        final Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        frame = new Frame();
        frame.setLayout(null);
        // addNotify makes the frame displayable before the applet is added, so the applet gets its
        // peer the way it would in a real host.
        frame.addNotify();
        frame.add(applet);
        applet.setSize(width, height);
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Names absent from the map give null, just as a host does for a parameter it was
            // never given.
            public String getParameter(String name) { return map.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        // init runs only after the stub and size are set, so both can be read during init.
        applet.init();
        return applet;
    }

    private static Object field(watermessager applet, String name) throws Exception {
        Field f = watermessager.class.getDeclaredField(name);
        // setAccessible is required because these fields are not public.
        f.setAccessible(true);
        return f.get(applet);
    }

    @Test(timeout = 20000)
    public void withoutValidRegistrationOnlyTheNoticeIsDrawn() {
        // The second set adds a reg value of "WRONG", so both starts lack valid registration.
        String[][] starts = {
                {"item0", "Hello"},
                {"item0", "Hello", "demicron", "www.examplesoft.example", "reg", "WRONG"}};
        for (String[] params : starts) {
            watermessager applet = host(new watermessager(), 400, 60, params);
            // run is called on the test thread; the timeout fails the test if it does not return
            // within 20 seconds.
            applet.run();
            BufferedImage shot = new BufferedImage(400, 60, BufferedImage.TYPE_INT_RGB);
            applet.paint(shot.getGraphics());
            boolean yellowFirstLine = false, yellowSecondLine = false;
            for (int y = 0; y < 60; y++) {
                for (int x = 0; x < 400; x++) {
                    // The mask drops alpha, so every pixel must be exactly yellow or black.
                    int rgb = shot.getRGB(x, y) & 0xFFFFFF;
                    if (rgb == 0xFFFF00) {
                        // Yellow must appear both in rows 0 to 12 and in rows 13 to 26, that is,
                        // two lines of notice.
                        yellowFirstLine |= y <= 12;
                        yellowSecondLine |= y > 12 && y <= 26;
                    } else {
                        assertEquals("black at " + x + "," + y, 0, rgb);
                    }
                }
            }
            assertTrue(yellowFirstLine && yellowSecondLine);
            // Disposed on each pass because host replaces the frame field, and @After only sees
            // the last one.
            disposeFrame();
        }
    }

    @Test
    public void parametersAreReadAsTheHostGivesThem() throws Exception {
        // item2 is missing, so item3 is expected to be ignored. fontsize "12x" is expected to give
        // 0, and an absent delay also gives 0.
        watermessager applet = host(new watermessager(), 200, 40,
                "item0", "a", "item1", "b", "item3", "d",
                "foreground", "FF0000", "fontsize", "12x");
        assertArrayEquals(new String[] {"a", "b"}, applet.items);
        assertEquals(Color.red, field(applet, "foregroundColor"));
        assertEquals(Color.black, field(applet, "backgroundColor"));
        assertEquals(0, field(applet, "fontSize"));
        assertEquals(0, field(applet, "delay"));
    }

    @Test
    public void theWaveMirrorsTheUpperHalfIntoTheLowerHalf() {
        watermessager applet = host(new watermessager(), 100, 40, "item0", "a", "amplitude", "0");
        BufferedImage buffer = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++) {
            // Each row gets a distinct colour in column 50: y=0 gives 0x000AFF and y=19 gives
            // 0x00C8FF.
            buffer.setRGB(50, y, 0x0000FF + (y + 1) * 0x0A00);
        }
        applet.drawWave(buffer.getGraphics(), 5);
        for (int y = 0; y < 20; y++) {
            int found = -1;
            for (int x = 0; x < 100; x++) {
                // Row y should land on row 38 - y, so row 0 lands on 38 and row 19 on 19. found
                // stays -1 if no match, which fails the check.
                if ((buffer.getRGB(x, 38 - y) & 0xFFFFFF) == 0x0000FF + (y + 1) * 0x0A00) {
                    found = x;
                }
            }
            assertTrue("row " + y + " on row " + (38 - y) + " at " + found, Math.abs(found - 50) <= 2);
        }
        // The bottom row, 39, must stay black.
        for (int x = 0; x < 100; x++) {
            assertEquals(0, buffer.getRGB(x, 39) & 0xFFFFFF);
        }
    }

    @Test
    public void stopEndsTheAnimationThreadAndStartBeginsANewOne() throws Exception {
        final BlockingQueue<Thread> drawing = new LinkedBlockingQueue<>();
        watermessager applet = host(new watermessager() {
            public void update(Graphics g) {
                // Holds the animation thread here until stop ends it.
                drawing.add(Thread.currentThread());
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                }
            }
        }, 200, 40, "item0", "a");
        for (int i = 0; i < 2; i++) {
            applet.start();
            // Waits up to 10 seconds for update to run; null means no thread drew.
            Thread animation = drawing.poll(10, TimeUnit.SECONDS);
            assertNotNull(animation);
            // The empty catch swallows the interrupt, so update returns and the thread can end if
            // stop interrupts it.
            applet.stop();
            animation.join(10000);
            assertFalse(animation.isAlive());
        }
    }
}
