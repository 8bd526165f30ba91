/*
 * Shows a sequence of text items over a rippling mirror-image reflection, drawn one frame at a
 * time into an offscreen image. init reads the parameters through loadParameters and captures the
 * screen context, and start launches a thread whose run loop does the drawing. In each frame,
 * drawWave reflects the text already drawn into the lower half, then update copies the image to
 * the screen, then the next text position is drawn. The flag set by checkRegistration picks
 * between this endless animation and a fixed notice that is drawn once.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class watermessager extends Applet implements Runnable {
    private String fontName;
    private Font font;
    private int fontSize;
    private Dimension appSize;
    private int delay, textDelay, amplitude, itemCount;
    private Color foregroundColor, backgroundColor;

    /**
     * Number of frames in one full wave cycle, which wavePhase steps through as 0..14; drawWave
     * also uses it as a divisor.
     */
    private final int frameCount = 15;
    private int wavePhase;
    private Graphics screenGraphics, offscreenGraphics;
    private Image offscreenImage;
    private Thread thread;
    private long frameStart, pauseEnd;
    private int itemIndex;
    String[] items;
    /**
     * scrollOffset is how far the text has risen, from 0 up to fontSize; stepCount is the inner
     * counter of the rising loop.
     */
    private int scrollOffset, stepCount;
    private boolean registered;

    public void init() {
        super.init();
        setLayout(null);
        // addNotify makes the component displayable, and getGraphics at the end of init needs that
        // to return a context.
        addNotify();
        loadParameters();
        appSize = size();
        resize(appSize.width, appSize.height);
        font = new Font(fontName, Font.BOLD, fontSize);
        screenGraphics = getGraphics();
    }

    public void loadParameters() {
        checkRegistration();
        // Sizes, delays and amplitude are read in decimal; colors below are read in hex, so
        // "FF0000" gives 0xFF0000, which is red, and a missing color gives 0, which is black.
        fontSize = getIntParameter("fontsize", 10);
        amplitude = getIntParameter("amplitude", 10);
        textDelay = getIntParameter("textdelay", 10);
        delay = getIntParameter("delay", 10);
        fontName = getParameter("font");
        foregroundColor = new Color(getIntParameter("foreground", 16));
        backgroundColor = new Color(getIntParameter("background", 16));
        itemCount = 0;

        // Counts item0, item1, … and stops at the first missing index, so items after a gap are
        // ignored.
        while (getParameter("item" + itemCount) != null) {
            itemCount++;
        }


        items = new String[itemCount];

        for (int i = 0; i < itemCount; i++) {
            items[i] = getParameter("item" + i);
        }
        // With no items, run shows one empty item, so items[0] is always there.
        if (itemCount == 0) {
            items = new String[] {""};
        }
    }

    public void run() {
        int textX, textY;
        FontMetrics fm;


        if (registered) {
            offscreenImage = createImage(appSize.width, appSize.height);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setFont(font);
            fm = offscreenGraphics.getFontMetrics(font);
            textX = (appSize.width - fm.stringWidth(items[0])) >> 1;
            // The baseline sits three quarters of a font size below the midline: with height 100
            // and fontSize 20, it is at 65 when scrollOffset is 0 and at 45 after a full rise, so
            // the text climbs from the reflected lower half into the upper half.
            textY = (appSize.height >> 1) + ((fontSize * 3) >> 2);
            offscreenGraphics.setColor(backgroundColor);
            offscreenGraphics.fillRect(0, 0, appSize.width, appSize.height);
            offscreenGraphics.setColor(this.foregroundColor);
            offscreenGraphics.drawString(items[0], textX, textY);
            waitForImage(offscreenImage);
            wavePhase = 0;
            itemIndex = 0;
            scrollOffset = 0;
            while (true) {
                // Rising takes 2 × fontSize frames, so fontSize 10 gives 20 frames. A fontSize of
                // 0, which a missing parameter gives, skips straight to the pause.
                if (scrollOffset < fontSize) {
                    // text rises one pixel every two frames
                    for (stepCount = 0; stepCount < 2; stepCount++) {
                        frameStart = System.currentTimeMillis();
                        // The reflection is applied to the text drawn at the end of the previous
                        // frame, or by the first draw above, so text must be drawn before drawWave
                        // is called.
                        drawWave(offscreenGraphics, wavePhase);
                        update(screenGraphics);
                        if (++wavePhase == frameCount) {
                            wavePhase = 0;
                        }
                        offscreenGraphics.setColor(this.backgroundColor);
                        offscreenGraphics.fillRect(0, 0, appSize.width, appSize.height);
                        offscreenGraphics.setColor(this.foregroundColor);
                        offscreenGraphics.drawString(items[itemIndex], textX, textY - scrollOffset);
                        waitForImage(offscreenImage);
                        // frameStart becomes the time left in this frame: a start of 1000, a delay
                        // of 10 and a current time of 1004 give a 6 ms sleep. A frame that overran
                        // its delay doesn't sleep.
                        frameStart += delay - System.currentTimeMillis();
                        if (frameStart > 0) {
                            try {
                                Thread.sleep(frameStart);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    scrollOffset++;
                } else {
                    // Holds the text at full height for textDelay milliseconds while the wave
                    // keeps moving.
                    pauseEnd = System.currentTimeMillis() + textDelay;
                    while (pauseEnd - System.currentTimeMillis() > 0) {
                        frameStart = System.currentTimeMillis();
                        drawWave(offscreenGraphics, wavePhase);
                        update(screenGraphics);
                        if (++wavePhase == frameCount) {
                            wavePhase = 0;
                        }
                        offscreenGraphics.setColor(this.backgroundColor);
                        offscreenGraphics.fillRect(0, 0, appSize.width, appSize.height);
                        offscreenGraphics.setColor(this.foregroundColor);
                        offscreenGraphics.drawString(items[itemIndex], textX, textY - scrollOffset);
                        waitForImage(offscreenImage);
                        frameStart += delay - System.currentTimeMillis();
                        if (frameStart > 0) {
                            try {
                                Thread.sleep(frameStart);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // Sinking moves one pixel per frame, twice as fast as rising. The offset is
                    // decremented after drawing, so the last frame drawn shows offset 1.
                    while (scrollOffset > 0) {
                        frameStart = System.currentTimeMillis();
                        drawWave(offscreenGraphics, wavePhase);
                        update(screenGraphics);
                        if (++wavePhase == frameCount) {
                            wavePhase = 0;
                        }
                        offscreenGraphics.setColor(this.backgroundColor);
                        offscreenGraphics.fillRect(0, 0, appSize.width, appSize.height);
                        offscreenGraphics.setColor(this.foregroundColor);
                        offscreenGraphics.drawString(items[itemIndex], textX, textY - scrollOffset);
                        waitForImage(offscreenImage);
                        scrollOffset--;
                        frameStart += delay - System.currentTimeMillis();
                        if (frameStart > 0) {
                            try {
                                Thread.sleep(frameStart);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    // With no items, itemCount is 0, so any index exceeds -1 and the single empty
                    // item repeats.
                    if (++itemIndex > itemCount - 1) {
                        itemIndex = 0;
                    }

                    // Only the horizontal center changes for the next item; the baseline stays
                    // fixed.
                    textX = (appSize.width - fm.stringWidth(items[itemIndex])) >> 1;
                }
            }
        } else {
            // Without registration, a fixed notice is drawn once and run returns, which ends the
            // thread.
            offscreenImage = createImage(appSize.width, appSize.height);
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.fillRect(0, 0, appSize.width, appSize.height);

            offscreenGraphics.setFont(new Font("TimesRoman", Font.PLAIN, 12));
            offscreenGraphics.setColor(Color.yellow);
            offscreenGraphics.drawString("Registration parameters must ", 0, 12);
            offscreenGraphics.drawString("be specified. Contact Examplesoft:", 0, 24);
            offscreenGraphics.drawString("http://www.examplesoft.example", 200, 24);
            update(screenGraphics);
        }
    }

    // Mirrors the upper half of the image into the lower half, with rippling offsets.
    public void drawWave(Graphics g, int wavePhase) {
        double rowAngle, phaseAngle;
        int x, y;
        int off;

        // The phase maps 0..14 onto 0..2π, so the ripple repeats every 15 frames.
        phaseAngle = wavePhase * (2 * Math.PI) / frameCount;
        for (y = 0; y < (appSize.height >> 1); y++) {
            // The angle grows by 0.4π per row, so the horizontal wobble repeats every 5 rows, and
            // the cast on the next line limits it to between -2 and 2 pixels.
            rowAngle = 0.2 * Math.PI * (y << 1);
            x = (int) (2.0 * Math.sin(rowAngle + 4.0 * phaseAngle));
            // The division by frameCount keeps the vertical jitter small: amplitude 10 always
            // truncates to 0, while amplitude 30 gives values from -2 to 2.
            off = (int) (amplitude * Math.sin(y * Math.PI / frameCount + phaseAngle) / frameCount);
            // The source row is y + off, and adding dy gives a destination row of height - 2 - y
            // whatever off is: with height 100, row 0 lands on row 98. The horizontal shift is x +
            // off / 2.
            g.copyArea(
                    0,
                    y + off,
                    appSize.width,
                    1,
                    x + (off >> 1),
                    ((appSize.height >> 1) - y << 1) - 2 - off
            );

        }
    }

    boolean waitForImage(Image image) {
        MediaTracker tracker;

        // Each call uses a fresh tracker. An interrupted wait is ignored, and the boolean result
        // is ignored by every caller here.
        tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        if (tracker.isErrorAny()) {
            return false;
        } else {
            return true;
        }
    }

    public void paint(Graphics g) {
        // AWT may call paint before run has created the image, so nothing is drawn until then.
        if (offscreenImage != null)
            g.drawImage(offscreenImage, 0, 0, this);
    }

    public void update(Graphics g) {
        // Calling paint directly skips the default background clear, so each frame replaces the
        // last without a blank flash.
        paint(g);
    }


    public void checkRegistration() {
        String site, key;


        site = getParameter("demicron");
        key = getParameter("reg");
        // The null checks come first because compareTo on a null parameter would throw.
        if (site != null && key != null
                && site.compareTo("www.examplesoft.example") == 0 && key.compareTo("YOUR_REG_CODE") == 0) {
            registered = true;
        } else {
            registered = false;
        }
    }

    // Parses an integer parameter in the given radix; missing or malformed values give 0.
    public int getIntParameter(String name, int radix) {
        String param;
        int i;


        param = getParameter(name);
        try {
            // A missing parameter passes null, which parseInt rejects with NumberFormatException,
            // so it also yields 0.
            i = Integer.parseInt(param, radix);
        } catch (NumberFormatException e) {
            i = 0;
        }
        return i;
    }

    public void start() {
        // A second start while a thread is still set doesn't spawn another.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        if (thread != null && thread.isAlive()) {
            thread.stop();
        }
        // Clearing the field lets a later start create a new thread, and run then resets the
        // phase, item and offset.
        thread = null;
    }
}
