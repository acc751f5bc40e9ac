/*
 * Runs the title and pause menu as one full-screen canvas and routes each key by mode, in this
 * order: loading, splash, password entry, message box, then menu navigation. activateItem acts on
 * the chosen row, and parentScreen decides whether a row starts or resumes a game, saves or opens
 * password entry. Game setup goes through Hero.instance.gameState, and every screen switch goes
 * through GameCanvas.display. paint draws a tiled border, then the password form, the menu rows or
 * the message box.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu extends FullCanvas {
    /**
     * When this is non-null, row 0 resumes the game, row 2 saves, and the back key returns here.
     * updateMenuItems reads it, so set it before calling that method.
     */
    public Displayable parentScreen = null;          // set when opened from a running game

    /**
     * Row y positions come from these values: text at topOffset + i*rowHeight + 2 (12, 30, 48 and
     * so on) and the cursor at topOffset + i*rowHeight + 4.
     */
    public int topOffset   = 10;
    public int textOffset  = 14;
    public int rowHeight   = 18;

    public int leftOffset  = 6;

    /**
     * Loaded lazily in paint from pack entries 2 and 3. Hero.loadImage keeps the bytes of those
     * two entries, so every new menu instance can build them again.
     */
    public static Image cursorImage = null;
    public static Image splashImage = null;
    public        Image tileImage   = null;

    public int defaultWidth = 240;

    public static int version = 13;

    // menu entries shown on first screen
    public String[] menuItems = new String[] {
        "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序"
    };
    public static String passwordPrefix;

    public int selectedIndex  = 0;
    /**
     * Up/down navigation steps over this row and paint fills it grey; -1 matches no row.
     */
    public int disabledIndex  = -1;                // no row disabled by default

    // small message box (e.g. "save success")
    public boolean messageShown  = false;
    public String  messageText;
    public String  messageDetail;

    // info text and the screen to return to when it is closed
    public String infoText;
    public Displayable infoReturnScreen;

    // password entry mode
    public boolean enteringPassword = false;
    /**
     * Holds the digits 0 to 9 typed so far; only the first digitCount entries are valid.
     */
    public int[]   passwordDigits   = new int[12];
    public int     digitCount       = 0;
    public boolean passwordError    = false;

    // build decimal string out of entered digits
    public String getPasswordText() {
        // Digits 1, 2, 3 give "123"; with digitCount 0 the result is empty.
        String txt = "";
        for (int i = 0; i < digitCount; i++) {
            txt += passwordDigits[i];
        }
        return txt;
    }

    public void keyPressed(int keyCode) {
        int softKey = Hero.softKeyAction(keyCode);

        // softKeyAction is computed first, but every key is dropped while Hero.startApp is still
        // loading resources.
        if (Hero.loading) return;

        // first key dismisses the splash image
        if (splashImage != null) {
            // splashImage is static, so clearing it dismisses the splash for every menu instance,
            // not just this one.
            splashImage = null;
            repaint();
            System.gc();
            return;
        }

        if (enteringPassword) {
            String pw = getPasswordText();

            if (keyCode == -6) {                 // left soft key = confirm
                // Only 7 or 8 digits are accepted; any other length sets passwordError and keeps
                // the mode open.
                if (pw.length() < 9 && pw.length() >= 7) {
                    if (!pw.trim().equals("")) {
                        // decode password into level / equipment
                        int code  = Integer.parseInt(pw);
                        // Worked example for "1000000" (0xF4240): the middle byte is 15, and
                        // 15*0x10001 = 983055, so level = 16945, equip = 66, remainder 49, hero =
                        // 49/16 + 7 = 10 and the low nibble is 1. Since 1 + 13 = 14 is not above
                        // 16, the code is valid.
                        int level = code - ((code >> 16) & 0xFF) * 0x10001;
                        int equip = level / 256;
                        boolean oldHero = true;
                        int hero = (level - equip * 256) / 16 + 7;

                        // A code is rejected when hero is above 11 (remainder/16 above 4) or the
                        // low nibble is above 3. A rejected code falls through to equip 1, which
                        // gives heroLevel 1 and level 1.
                        if (code < 0 || code > 0xFFFFFF || hero > 11 ||
                            level - equip * 256 - (hero - 7) * 16 + 13 > 16) {
                            equip = 1;
                            oldHero = false;
                            Hero.instance.gameState.level = 1;
                        }
                        // For example "0000000" decodes to equip 0 and becomes a fresh start with
                        // the new-game equipment.
                        if (equip <= 0) {
                            equip = 1;
                            oldHero = false;
                        }
                        // With equip 66 from the example, this branch sets level 66 and heroLevel
                        // 3. Equip 2 to 20 gives heroLevel 2, and equip 1 gives heroLevel 1.
                        if (equip > 0x14) {
                            Hero.instance.gameState.level = equip;
                            Hero.instance.gameState.heroLevel[0] = 3;
                        } else if (1 == equip) {
                            Hero.instance.gameState.heroLevel[0] = 1;
                            Hero.instance.gameState.level = 1;
                        } else {
                            Hero.instance.gameState.heroLevel[0] = 2;
                            Hero.instance.gameState.level = equip;
                        }
                        // A valid code gets the pair 7/13; otherwise the pair is 6/12, the same
                        // values a brand new game uses in activateItem.
                        if (oldHero) {
                            Hero.instance.gameState.equipment[0][0] = 7;
                            Hero.instance.gameState.equipment[0][1] = 13;
                        } else {
                            Hero.instance.gameState.equipment[0][0] = 6;
                            Hero.instance.gameState.equipment[0][1] = 12;
                        }
                        // Same setup order as a new game in activateItem. The TextScreen then
                        // hands over to the game canvas when the right soft key closes it.
                        Hero.instance.gameState.initBattle();
                        Hero.instance.gameState.clearScene();
                        Hero.instance.gameState.resetState();
                        enteringPassword = false;
                        // show the message screen, then the game
                        TextScreen ts = new TextScreen(Hero.passwordMessage, Hero.instance.gameState);
                        GameCanvas.display.setCurrent(ts);
                    }
                } else {
                    passwordError = true;        // wrong length
                }
            }

            // The right soft key deletes the last digit, or leaves password mode when no digits
            // are left.
            if (softKey == 3) {                  // backspace
                if (digitCount == 0) {
                    enteringPassword = false;          // exit mode
                } else {
                    digitCount--;
                }
                // pw was read before the deletion, so the error is cleared only if the text held
                // fewer than 10 digits before this key.
                if (pw.length() < 10) {
                    passwordError = false;
                }
            }
            // number keys only
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && digitCount < passwordDigits.length) {
                // Input stops at 12 digits although only 7 or 8 are accepted.
                passwordDigits[digitCount++] = keyCode - KEY_NUM0;
            }
            // Every key in password mode ends here, so menu navigation never runs while digits are
            // being typed.
            repaint();
            return;
        }

        // small info box is up → any key closes it
        if (messageShown) {
            // The OK key also just closes the box here; it does not activate a row.
            messageShown = false;
            repaint();
            return;
        }

        if (keyCode == KEY_NUM5 ||
            softKey == 1) {                       // "OK" key
            // activateItem dispatches on selectedIndex, not on its argument.
            activateItem(selectedIndex);
            repaint();
            return;
        }

        if (softKey == 3) {                       // back
            // The back key first closes any info text. When the menu was opened from a game, it
            // then returns to that game.
            if (infoText != null) {               // info text is up
                infoText = null;
                if (infoReturnScreen != null) {
                    GameCanvas.display.setCurrent(infoReturnScreen);
                } else {
                    repaint();
                }
            }
            if (null != parentScreen) {           // game is paused, go back
                GameCanvas.display.setCurrent(parentScreen);
                return;
            }
        }

        // Example with 6 rows and disabledIndex 5: pressing up at row 0 gives -1, which wraps to
        // 5, hits the disabled row and moves to 4. While infoText is set, the index does not move.
        int gAction = getGameAction(keyCode);
        if (Canvas.UP == gAction) {               // up
            if (infoText == null) selectedIndex--;
            if (selectedIndex == disabledIndex) selectedIndex--;
            if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
            if (selectedIndex == disabledIndex) selectedIndex--;
        } else if (Canvas.DOWN == gAction) {      // down
            if (infoText == null) selectedIndex++;
            if (selectedIndex == disabledIndex) selectedIndex++;
            if (selectedIndex > menuItems.length - 1) selectedIndex = 0;
            if (selectedIndex == disabledIndex) selectedIndex++;
        }
        repaint();
    }

    public void activateItem(int index) {
        // Each test below is separate, but selectedIndex is not changed in between, so only one
        // branch runs.
        if (selectedIndex == 0) {            // "开始游戏"
            if (null == parentScreen) {      // brand new game
                Hero.instance.gameState.equipment[0][0] = 6;
                Hero.instance.gameState.equipment[0][1] = 12;
                Hero.instance.gameState.heroLevel[0] = 1;
                Hero.instance.gameState.level = 1;
                Hero.instance.gameState.initBattle();
                Hero.instance.gameState.clearScene();
                Hero.instance.gameState.resetState();
                TextScreen ts = new TextScreen(Hero.passwordMessage, Hero.instance.gameState);
                GameCanvas.display.setCurrent(ts);
            } else {
                // just resume paused game
                GameCanvas.display.setCurrent(parentScreen);
            }
        }

        if (selectedIndex == 1) {            // "读取进度"
            // restoreSave and refreshMapObjects would move the camera and facing. The current
            // values are copied out first and written back afterwards, so the view stays where it
            // was.
            if (GameCanvas.instance.loadGame()) {
                GameCanvas game;
                if (null == parentScreen) {
                    game = Hero.instance.gameState;
                } else {
                    game = (GameCanvas)parentScreen;
                }
                short camX = game.camX;
                short camY = game.camY;
                short dir  = game.playerDirection;
                game.restoreSave(game.saveData);
                game.refreshMapObjects();
                game.camX = camX;
                game.camY = camY;
                game.playerDirection = dir;
                GameCanvas.display.setCurrent(game);
            } else {
                // paint shows this box until the next key press or until showNotify clears it.
                messageShown  = true;
                messageText   = "没有可用的记录！";
                messageDetail = "";
            }
        }

        if (selectedIndex == 2) {            // "保存进度"
            // Saving is possible only from a running game. On the title menu, updateMenuItems
            // labels row 2 as password entry.
            if (null != parentScreen) {      // only inside level
                messageShown = true;
                if (GameCanvas.instance.saveGame()) {
                    messageText = "保存成功！";
                    messageDetail = "";
                } else {
                    messageText = "保存失败！";
                    messageDetail = "请释放存储空间";
                }
            } else {                        // main-menu → enter password
                this.enteringPassword = true;
                // Clears digits left from an earlier entry.
                digitCount = 0;
                repaint();
            }
        }

        if (selectedIndex == 3) {            // help
            // Closing the help screen returns to this menu.
            TextScreen ts = new TextScreen(Hero.helpText, this);
            GameCanvas.display.setCurrent(ts);
        }

        if (selectedIndex == 4) {            // company info
            TextScreen ts = new TextScreen(Hero.companyText, this);
            GameCanvas.display.setCurrent(ts);
        }

        if (selectedIndex == 5) {            // quit
            Hero.instance.destroyApp(false);
            Hero.instance.notifyDestroyed();
        }
    }

    // build and show the password string for the next part
    public void showSaveCode() {
        // The save code packs level*65536 + heroLevel*256 + equipment[0][0]*16 + (equipment[0][1]
        // - 12) + r*16777217, with r = time % 16 (0 to 15). For level 3, heroLevel 2 and equipment
        // 7/13 that gives 197233 when r is 0, or 16974450 when r is 1.
        String pw =
            passwordPrefix +
            (Hero.instance.gameState.level * 0x10000 +
             Hero.instance.gameState.heroLevel[0] * 256 +
             Hero.instance.gameState.equipment[0][0] * 16 +
             (Hero.instance.gameState.equipment[0][1] - 12) +
             (int)(System.currentTimeMillis() % 16L) * 16777217);
        pw += " 请保存下来以便在下一部中使用";

        TextScreen ts = new TextScreen(pw, this);
        GameCanvas.display.setCurrent(ts);
    }

    public final void showNotify() {
        System.gc();
        // Any message box is cleared whenever this menu becomes visible again.
        messageShown = false;
    }

    public void paint(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(menuFont);

        // splash image first
        if (splashImage != null) {
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        // tileImage is per instance, so each new menu loads both images on its first paint after
        // the splash.
        if (tileImage == null) {
            cursorImage = Hero.loadImage(2);
            tileImage   = Hero.loadImage(3);
        }

        // brown textured border
        g.setColor(0x74, 0x4C, 0x3B);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The corner tile is the top-left 22x22 of tileImage. The edge tile is 22x16, taken from
        // tileImage starting at row 23.
        Image cornerTile = Image.createImage(22, 22);
        Image edgeTile   = Image.createImage(22, 16);
        cornerTile.getGraphics().drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        edgeTile.getGraphics().drawImage(tileImage, 0, -23, Graphics.TOP | Graphics.LEFT);

        // corners
        g.drawImage(cornerTile, 0, 0, Graphics.TOP | Graphics.LEFT);
        dg.drawImage(cornerTile, getWidth(), 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(cornerTile, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(cornerTile, getWidth(), getHeight(),
                Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);

        // top / bottom edges
        for (int col = 1; col < getWidth() / 16 - 1; col++) {
            dg.drawImage(edgeTile, col * 16, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
            dg.drawImage(edgeTile, col * 16, getHeight(), Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.ROTATE_90);
        }
        // left / right edges
        for (int row = 1; row < getHeight() / 16 - 1; row++) {
            dg.drawImage(edgeTile, 0, row * 16, Graphics.TOP | Graphics.LEFT, 0);
            dg.drawImage(edgeTile, getWidth(), row * 16, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
        }

        if (enteringPassword) {
            g.setColor(0xFFFFFF);
            g.drawString("请输入第一部", 26, 10, Graphics.TOP | Graphics.LEFT);
            g.drawString("通关记录密码", 26, 25, Graphics.TOP | Graphics.LEFT);
            g.drawString(getPasswordText(), 26, 45, Graphics.TOP | Graphics.LEFT);
            g.drawString("确定", 12, 100, Graphics.TOP | Graphics.LEFT);
            // The right soft key label reads "delete" while digits exist and "back" otherwise,
            // matching what keyPressed does.
            if (digitCount > 0) {
                g.drawString("删除", 93, 100, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString("返回", 93, 100, Graphics.TOP | Graphics.LEFT);
            }
            if (passwordError) {
                g.drawString("密码位数错误", 26, 65, Graphics.TOP | Graphics.LEFT);
            }
        } else if (!messageShown) {
            // menu buttons
            for (int i = 0; i < menuItems.length; i++) {
                if (i == disabledIndex) {
                    g.setColor(0xA0A0A0);
                } else {
                    g.setColor(0xCFA431);
                }
                // Boxes sit at y = 11 + i*18, one pixel above the text line topOffset +
                // i*rowHeight.
                g.fillRect(20, 11 + i * rowHeight, 88, 15);
                g.setColor(0xCFA431);
                g.drawRect(20, 11 + i * rowHeight, 88, 15);
                g.setColor(0);
                g.drawString(menuItems[i], 38, topOffset + i * rowHeight + 2, Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(cursorImage, 22, topOffset + selectedIndex * rowHeight + 4,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFFFF);
            g.setFont(menuFont);
            // Each line is centred by subtracting its stringWidth from the canvas width and
            // halving the result.
            g.drawString(messageText, (getWidth() - menuFont.stringWidth(messageText)) / 2,
                    35, Graphics.TOP | Graphics.LEFT);
            g.drawString(messageDetail, (getWidth() - menuFont.stringWidth(messageDetail)) / 2,
                    55, Graphics.TOP | Graphics.LEFT);
            String hint = "请按任意键返回";
            g.drawString(hint, (getWidth() - menuFont.stringWidth(hint)) / 2,
                    75, Graphics.TOP | Graphics.LEFT);
        }

        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    // "开始游戏" changes to "继续游戏" when opened from a running game
    public void updateMenuItems() {
        // Each menu is newly constructed, so in the paused case row 2 keeps its initial "保存进度"
        // label and only row 0 changes.
        if (parentScreen != null) {
            menuItems[0] = "继续游戏";
        } else {
            menuItems[0] = "开始游戏";
            menuItems[2] = "输入密码";
        }
    }
}
