/*
 * JUnit tests that play the game through Phone key presses on a headless emulator. Each test
 * starts a fresh Hero, keeps the main menu and the game canvas, and dismisses the splash before it
 * runs. The tests cover a new game and movement, the pause menu, saving and loading a record, and
 * the code shown when returning to the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameTest {
    MainMenu menu;
    GameCanvas game;

    @Before
    public void start() throws Exception {
        Phone.start();
        menu = (MainMenu) Phone.current();
        game = Hero.instance.gameState;
        Phone.press('5');    // drops the splash
    }

    // 开始游戏 from the main menu, then past the message
    void newGame() throws Exception {
        // '5' picks the selected first item, 开始游戏, and the right soft key passes the message after
        // it.
        Phone.press('5');
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void newGameShowsMessageThenMovableMap() throws Exception {
        Phone.press('5');
        assertTrue(Phone.text(Phone.current()).startsWith(Hero.passwordMessage));
        // The values a new game starts with; initBattle then gives a full 42 hp.
        assertArrayEquals(new int[] {1, 1, 6, 12}, new int[] {game.level, game.heroLevel[0],
                game.equipment[0][0], game.equipment[0][1]});
        assertTrue(game.hp > 0);
        assertEquals(game.maxHp, game.hp);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(game, Phone.current());
        assertEquals(0, game.camX);
        assertEquals(Canvas.DOWN, game.playerDirection);

        // The camera moves to (1, 1), and the facing is the last key's action.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        assertEquals(1, game.camX);
        assertEquals(1, game.camY);
        assertEquals(Canvas.DOWN, game.playerDirection);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);          // stops at the map's edge
        assertEquals(0, game.camY);
        assertEquals(Canvas.UP, game.playerDirection);
        // After the moves the camera is at (1, 0), so the first cell is a top-row wall, which
        // shows the repaint laid out mapView again.
        assertEquals(GameCanvas.tileAt(1, 0), game.mapView[0]);
    }

    @Test
    public void softKeysPauseAndResume() throws Exception {
        newGame();
        // Both soft keys have a nonzero softKeyIndex, so each one opens the pause menu.
        int[] softKeys = {Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
        for (int i = 0; i < softKeys.length; i++) {
            Phone.press(softKeys[i]);
            MainMenu pause = (MainMenu) Phone.current();
            assertSame(game, pause.parentScreen);
            assertEquals("继续游戏", pause.menuItems[0]);
            assertEquals("保存进度", pause.menuItems[2]);
            // 继续游戏, then the right soft key
            Phone.press(i == 0 ? '5' : Phone.RIGHT_SOFT);
            assertSame(game, Phone.current());
        }
    }

    @Test
    public void saveThenLoadFromMainMenu() throws Exception {
        // with no record yet
        Phone.action(Canvas.DOWN);
        Phone.press('5');
        assertTrue(menu.messageShown);
        assertEquals("没有可用的记录！", menu.messageText);
        Phone.press('5');

        // Returns the selection to 开始游戏 before newGame picks it.
        Phone.action(Canvas.UP);
        newGame();
        game.level = 9;
        game.hp = 5;
        Phone.action(Canvas.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        MainMenu pause = (MainMenu) Phone.current();
        // Two DOWNs from 继续游戏 reach 保存进度; the save holds level 9, hp 5 and camera (1, 0).
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.press('5');
        assertEquals("保存成功！", pause.messageText);

        // a new game at level 1, moved elsewhere; then the record from the main menu
        Hero.instance.returnToMenu();
        Phone.press(Phone.RIGHT_SOFT);
        newGame();
        // The second game moves the camera to (0, 1), which differs from the saved (1, 0).
        Phone.action(Canvas.DOWN);
        Hero.instance.returnToMenu();
        Phone.press(Phone.RIGHT_SOFT);
        MainMenu main = (MainMenu) Phone.current();
        Phone.action(Canvas.DOWN);
        Phone.press('5');
        assertSame(game, Phone.current());
        // Stats come from the record, and the saved hp of 5 stays below the restored maximum.
        assertArrayEquals(new int[] {9, 1, 6, 12, 5}, new int[] {game.level, game.heroLevel[0],
                game.equipment[0][0], game.equipment[0][1], game.hp});
        assertEquals(0, game.camX);       // the view stays
        assertEquals(1, game.camY);
        assertFalse(main.messageShown);
    }

    @Test
    public void returnToMenuShowsSaveCode() throws Exception {
        newGame();
        game.level = 3;
        game.heroLevel[0] = 2;
        game.equipment[0][0] = 7;
        game.equipment[0][1] = 13;
        Hero.instance.returnToMenu();
        // Returning to the menu clears the layout through clearScene.
        assertNull(game.mapView);

        String text = Phone.text(Phone.current());
        assertTrue(text.startsWith(MainMenu.passwordPrefix));
        // The code is the digits between the prefix and the fixed sentence after it.
        int end = text.indexOf(" 请保存下来以便在下一部中使用");
        int code = Integer.parseInt(text.substring(MainMenu.passwordPrefix.length(), end));
        // Only checks that the code falls on the expected remainder for the stats set above.
        assertEquals(0, (code - 197233) % 16777217);

        Phone.press(Phone.RIGHT_SOFT);
        MainMenu main = (MainMenu) Phone.current();
        // The main menu reached this way has no parent screen and offers 开始游戏 rather than the
        // pause items.
        assertNull(main.parentScreen);
        assertEquals("开始游戏", main.menuItems[0]);
    }
}
