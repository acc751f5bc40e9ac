import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Hero in MicroEmulator's headless host and presses keys through it, as the phone does.
public class Phone {
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public static void start() throws Exception {
        Hero.instance = null;
        Hero.loading = true;    // a new start clears it when its last pass is in
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Hero"});
        for (int i = 0; i < 500 && (Hero.instance == null || Hero.loading); i++) {
            Thread.sleep(10);
        }
        settle();
    }

    // waits until the host has handled every event queued so far
    public static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Hero.instance).callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            settle();
        }
    }

    // presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT)
    public static void action(int gameAction) throws Exception {
        press(((Canvas) current()).getKeyCode(gameAction));
    }

    public static Displayable current() throws Exception {
        settle();
        return Display.getDisplay(Hero.instance).getCurrent();
    }

    // the text a TextScreen shows, its lines joined
    public static String text(Displayable screen) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < ((TextScreen) screen).lines.size(); i++) {
            all.append(((TextScreen) screen).lines.elementAt(i));
        }
        return all.toString();
    }
}
