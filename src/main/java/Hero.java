import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main MIDlet: loads resources, creates the menu and the game canvas.
public class Hero extends MIDlet {
    public static Hero instance = null;

    // texts shown on the text screens
    public static String passwordMessage;
    public static String helpText;
    public static String companyText;

    public static Image placeholderImage;                    // 1x1 image created while loading the pack
    public static Image[] images = new Image[12];            // shared images
    public static boolean loading = true;
    public static byte[][] resourceData = null;              // raw bytes of the pack entries

    private Display display;
    public  GameCanvas gameState;

    public Hero() {
        instance = this;
        display = Display.getDisplay(this);
    }

    /**
     * Loads the pack in three passes so the menu can show while later entries are still read.
     * loading stays true until the last pass, so MainMenu ignores keys meanwhile.
     */
    public void startApp() {
        // entries 0 and 1
        loadResources(0, 3);
        loading = true;

        // main menu is the first screen
        MainMenu menu = new MainMenu();
        menu.updateMenuItems();
        MainMenu.splashImage = loadImage(0);
        display.setCurrent(menu);
        GameCanvas.display = display;

        // create the real game canvas
        gameState = new GameCanvas();
        gameState.loadText();

        // entries 2 to 6, loaded while the menu is shown
        loadResources(0, 0x7C);

        // set up images that the game canvas uses
        GameCanvas.statusBackground = loadImage(4);
        GameCanvas.loadTileImages();

        System.gc();

        GameCanvas.portraitImage = loadImage(5);
        MainMenu.splashImage = loadImage(1);
        menu.repaint();
        System.gc();

        // entries 7 to 23
        loadResources(0, 0xFFFF80);
        images[9]  = loadImage(14);
        images[10] = loadImage(15);

        // Clearing this lets MainMenu react to keys.
        loading = false;
        System.gc();
    }

    public final void returnToMenu() {
        MainMenu menu = new MainMenu();
        menu.updateMenuItems();
        menu.showSaveCode();
        gameState.clearScene();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    // create an image from one pack entry; the bytes of entries below 7 (except 2 and 3) are freed afterwards
    public static final Image loadImage(int id) {
        // Entries 2 and 3 are kept because every new MainMenu loads them again on its first paint
        // after the splash. Calling this again for a freed entry fails on its null array.
        Image img = Image.createImage(resourceData[id], 0, resourceData[id].length);
        if (id < 7 && id != 2 && id != 3) {
            resourceData[id] = null;
        }
        return img;
    }

    // read the pack entries from index "first" on whose bit is set in mask
    public final void loadResources(int first, int mask) {
        // Bit k of mask selects entry first+k. With first 0, mask 0x7C picks entries 2 to 6 and
        // 0xFFFF80 picks 7 to 23. Any exception ends the pass silently and
        // leaves unread entries null.
        try {
            placeholderImage = Image.createImage(1, 1);
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p.op"));
            // The first three header bytes are skipped; the fourth is the entry count.
            in.read(); in.read();
            in.read();
            int entryCount = in.read();
            if (resourceData == null) {
                // The array is sized only on the first call.
                resourceData = new byte[entryCount][];
            }

            short[] entrySize = new short[entryCount];

            // 1) read all sizes (always read, even if we skip payload)
            int bit = 1;
            for (int i = 0; i < entryCount; i++) {
                // Sizes are two bytes, high byte first.
                entrySize[i] = (short)(in.read() * 256 + in.read());
                if (i >= first && (bit & mask) > 0) {
                    resourceData[i] = new byte[entrySize[i]];
                }
                // The bit moves only for entries at or after first, so bit positions count from
                // first.
                if (i >= first) bit <<= 1;
            }

            // 2) read/skip payload, each entry is preceded by one byte
            bit = 1;
            // Each loaded entry clears its bit, so once every requested entry is in, the rest of
            // the stream is not read.
            for (int i = 0; i < entryCount && mask > 0; i++) {
                in.read();
                if (i >= first) {
                    if ((bit & mask) > 0) {
                        in.readFully(resourceData[i]);
                        mask &= ~bit;
                    } else {
                        in.skipBytes(entrySize[i]);
                    }
                    bit <<= 1;
                } else {
                    in.skipBytes(entrySize[i]);
                }
            }

            in.close();
            in = null;
            System.gc();
        } catch (Exception ignored) {}
    }

    // key mapping: right soft key (-7) gives 3, key 5 and left soft key (-6) give 1
    public static final int softKeyAction(int keyCode) {
        if (-7 == keyCode) {
            return 3;
        }
        if (Canvas.KEY_NUM5 != keyCode && -6 != keyCode) {
            return 0;
        }
        return 1;
    }

    /**
     * Right soft key gives 4, left soft key 2, anything else 0.
     */
    public static final int softKeyIndex(int keyCode) {
        if (-7 == keyCode) return 4;
        if (-6 == keyCode) return 2;
        return 0;
    }
}
