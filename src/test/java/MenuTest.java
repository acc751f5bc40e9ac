/*
 * JUnit tests for startup and the main menu, driven through Phone on a headless emulator. They
 * check resource loading and the splash, menu wrap-around, the help and company text screens, text
 * scrolling, password entry and codes, and quitting. Each test starts a fresh Hero, and most
 * dismiss the splash first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    MainMenu menu;

    @Before
    public void start() throws Exception {
        Phone.start();
        menu = (MainMenu) Phone.current();
    }

    void dismissSplash() throws Exception {
        Phone.press('5');
    }

    @Test
    public void startLoadsPackShowsSplashThenMenu() throws Exception {
        // passes 2 and 3 are in; loaded images freed their entries but for 2 and 3
        for (int i = 0; i < 24; i++) {
            // Entries 0, 1, 4, 5 and 6 were decoded into images and set to null; entries 2, 3 and
            // 7 to 23 keep their bytes.
            boolean freed = i < 7 && i != 2 && i != 3;
            assertEquals("entry " + i, freed, Hero.resourceData[i] == null);
        }
        assertNotNull(GameCanvas.statusBackground);
        assertNotNull(GameCanvas.portraitImage);
        assertNotNull(GameCanvas.tileImage);
        assertNotNull(Hero.images[9]);
        assertNotNull(Hero.images[10]);

        // the splash is entry 1's; keys are dropped while loading
        int[] pixel = new int[1];
        // Compares the top-left pixel with a fixed colour, masking off alpha.
        MainMenu.splashImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x5A1E1E, pixel[0] & 0xFFFFFF);
        // While loading is set, a '5' is dropped and the splash stays up.
        Hero.loading = true;
        Phone.press('5');
        assertNotNull(MainMenu.splashImage);
        Hero.loading = false;

        dismissSplash();
        assertNull(MainMenu.splashImage);
        assertSame(menu, Phone.current());
        assertArrayEquals(new String[] {"开始游戏", "读取进度", "输入密码", "帮助信息", "公司信息", "退出程序"},
                menu.menuItems);
    }

    @Test
    public void movingWrapsAtBothEnds() throws Exception {
        dismissSplash();
        // Six items: DOWN goes 0 to 1, two UPs go 1 to 0 to 5, and DOWN wraps 5 back to 0.
        Phone.action(Canvas.DOWN);
        assertEquals(1, menu.selectedIndex);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        assertEquals(5, menu.selectedIndex);
        Phone.action(Canvas.DOWN);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void helpAndCompanyOpenTextScreens() throws Exception {
        dismissSplash();
        String[] texts = {Hero.helpText, Hero.companyText};
        for (int i = 0; i < texts.length; i++) {
            if (i == 0) {
                Phone.action(Canvas.UP);      // wraps to 退出程序, then up to 帮助信息
                Phone.action(Canvas.UP);
                Phone.action(Canvas.UP);
            } else {
                Phone.action(Canvas.DOWN);    // 公司信息
            }
            // The left soft key opens the selected item.
            Phone.press(Phone.LEFT_SOFT);
            TextScreen screen = (TextScreen) Phone.current();
            assertTrue(Phone.text(screen).startsWith(texts[i]));
            Phone.action(Canvas.DOWN);      // all of it shows: no scrolling
            assertTrue(screen.atEnd);
            assertEquals(0, screen.scrollOffset);
            Phone.press(Phone.RIGHT_SOFT);
            assertSame(menu, Phone.current());
        }
    }

    @Test
    public void longTextScrollsUntilItsLastLineShows() throws Exception {
        StringBuffer text = new StringBuffer();
        // Forty short lines, each ending in "\r\n", which wrapText counts as one break, so the
        // text is taller than the screen.
        for (int i = 0; i < 40; i++) text.append(i).append("\r\n");
        TextScreen screen = new TextScreen(text.toString(), menu);
        GameCanvas.display.setCurrent(screen);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        // Each DOWN scrolls one line and UP scrolls back one.
        assertEquals(2, screen.scrollOffset);
        Phone.action(Canvas.UP);
        assertEquals(1, screen.scrollOffset);
        for (int i = 0; i < 40; i++) Phone.action(Canvas.DOWN);
        assertTrue(screen.atEnd);
        // Forty DOWNs stop once the last line shows, which is somewhere between 20 and 40 lines
        // down.
        assertTrue(screen.scrollOffset > 20 && screen.scrollOffset < 40);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(menu, Phone.current());
    }

    void openPasswordEntry() throws Exception {
        dismissSplash();
        // Two DOWNs from 开始游戏 reach 输入密码.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.press('5');    // 输入密码
    }

    @Test
    public void passwordEntryKeys() throws Exception {
        openPasswordEntry();
        assertTrue(menu.enteringPassword);

        Phone.press('1', '2', '5');
        assertEquals("125", menu.getPasswordText());
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key removes the last digit, and the left soft key submits "12", which is
        // rejected without leaving entry.
        assertEquals("12", menu.getPasswordText());
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(menu.passwordError);
        assertTrue(menu.enteringPassword);
        assertSame(menu, Phone.current());

        // Two more right soft presses clear the error and stay in entry; a third leaves entry.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertFalse(menu.passwordError);
        assertTrue(menu.enteringPassword);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(menu.enteringPassword);
    }

    void enterCode(String code) throws Exception {
        openPasswordEntry();
        for (int i = 0; i < code.length(); i++) {
            Phone.press(code.charAt(i));
        }
        // Submits the typed code.
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void codesStartTheGameBehindTheMessage() throws Exception {
        // a valid code, then one whose check fails
        int[][] expected = {{52, 3, 7, 13}, {1, 1, 6, 12}};
        // The first code decodes to the stats in expected[0]; the second fails its check and the
        // game starts with new-game stats.
        String[] codes = {"1193043", "1193055"};
        for (int i = 0; i < codes.length; i++) {
            // A fresh start puts the menu back for the second code.
            if (i > 0) Phone.start();
            enterCode(codes[i]);
            GameCanvas game = Hero.instance.gameState;
            assertArrayEquals(expected[i], new int[] {game.level, game.heroLevel[0],
                    game.equipment[0][0], game.equipment[0][1]});
            assertTrue(Phone.text(Phone.current()).startsWith(Hero.passwordMessage));
            Phone.press(Phone.RIGHT_SOFT);
            assertSame(game, Phone.current());
        }
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        dismissSplash();
        Phone.action(Canvas.UP);
        Phone.press('5');
        // The exit finishes asynchronously, so the test waits before checking that Hero is no
        // longer the running MIDlet.
        Thread.sleep(200);
        assertNotSame(Hero.instance, MIDletBridge.getCurrentMIDlet());
    }
}
