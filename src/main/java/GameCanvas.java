/*
 * Holds the hero's stats and the map camera, and draws the map view with the hero and a status
 * bar. paint lays out mapView from tileAt through refreshMapObjects whenever the camera has moved
 * since the last layout, then draws it. keyPressed moves the camera one tile per direction key and
 * opens a pause menu on a soft key. saveGame writes the stats and camera as one record; loadGame
 * only reads that record's bytes into saveData, and restoreSave applies bytes in the same field
 * order.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

// Game screen: the map seen from camX, camY with the hero in its middle, and a status bar.
public class GameCanvas extends FullCanvas {
    /**
     * keyPressed shows the pause menu through it; the tests also switch screens with it.
     */
    public static Display display = null;
    /**
     * Set by the constructor, so it is the most recently built canvas.
     */
    public static GameCanvas instance = null;

    public static Image statusBackground;
    public static Image portraitImage;
    public static Image tileImage;                   // map tiles side by side, TILE pixels each

    public static final int TILE = 16;
    /**
     * Tiles run 0 to 31 on each axis; tileAt makes rows and columns 0 and 31 walls.
     */
    public static final int MAP_SIZE = 32;           // the map is MAP_SIZE tiles square, walled round
    public static final int STATUS_HEIGHT = 32;
    public static final String STORE_NAME = "hero";

    public int level = 1;
    /**
     * One-element arrays; only index 0 (and [0][0], [0][1] below) is read, saved or restored.
     */
    public int[] heroLevel = new int[1];
    public int[][] equipment = new int[1][2];        // [0][0] weapon, [0][1] armour
    public int hp;
    public int maxHp;

    /**
     * keyPressed keeps both in 0..MAP_SIZE-1, and saveGame writes them as shorts.
     */
    public short camX;                               // top-left map tile of the view
    public short camY;
    public short playerDirection = Canvas.DOWN;      // game action the hero faces

    /**
     * Filled by loadGame; restoreSave takes its bytes as an argument rather than reading this
     * field.
     */
    public byte[] saveData;

    // tile index of each visible cell, row by row, laid out from viewX, viewY; null until laid out
    public int[] mapView = null;
    /**
     * Camera at the time mapView was laid out; paint compares it with camX, camY to know when to
     * lay out again.
     */
    public int viewX;
    public int viewY;

    public GameCanvas() {
        instance = this;
    }

    public static void loadTileImages() {
        tileImage = Hero.loadImage(6);
    }

    // reads the texts, one a line: password message, help, company, save code prefix
    public void loadText() {
        try {
            // A missing resource gives a null stream, and the exception lands in the empty catch,
            // leaving all four texts unchanged.
            InputStream in = getClass().getResourceAsStream("/t.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            String[] parts = new String[4];
            int start = 0;
            for (int i = 0; i < parts.length; i++) {
                // Lines missing from the file become empty strings, because start is kept at the
                // text length: "a\nb" gives "a", "b", "", "". A "\r" before each "\n" stays at the
                // end of its part.
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                parts[i] = text.substring(start, end);
                start = Math.min(end + 1, text.length());
            }
            Hero.passwordMessage = parts[0];
            Hero.helpText = parts[1];
            Hero.companyText = parts[2];
            MainMenu.passwordPrefix = parts[3];
        } catch (Exception ignored) {}
    }

    // hit points full for the level; the armour adds its own
    public void initBattle() {
        // A new game at level 1, hero level 1 and armour 12 gets 10 + 20 + 12 = 42.
        maxHp = level * 10 + heroLevel[0] * 20 + equipment[0][1];
        hp = maxHp;
    }

    public void clearScene() {
        mapView = null;
    }

    public void resetState() {
        camX = 0;
        camY = 0;
        playerDirection = Canvas.DOWN;
    }

    public int viewColumns() {
        // The extra column covers a partly visible tile at the right edge: 176 pixels wide gives
        // 11 + 1 = 12 columns.
        return getWidth() / TILE + 1;
    }

    public int viewRows() {
        // Rows count only the height above the status bar, again plus one for a partial row.
        return (getHeight() - STATUS_HEIGHT) / TILE + 1;
    }

    // walls (tile 1) round the map and outside it, floor (tile 0) within
    public static int tileAt(int x, int y) {
        // Negative coordinates also count as wall.
        if (x <= 0 || y <= 0 || x >= MAP_SIZE - 1 || y >= MAP_SIZE - 1) return 1;
        return 0;
    }

    public void refreshMapObjects() {
        int cols = viewColumns();
        int rows = viewRows();
        mapView = new int[cols * rows];
        // Recorded so paint can tell whether the camera moved after this layout.
        viewX = camX;
        viewY = camY;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells are stored row by row, cols to a row; paint reads them back with the same
                // r * cols + c index.
                mapView[r * cols + c] = tileAt(camX + c, camY + r);
            }
        }
    }

    public boolean saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Five ints and then three shorts, 26 bytes in all; restoreSave must read them back in
            // exactly this order.
            out.writeInt(level);
            out.writeInt(heroLevel[0]);
            out.writeInt(equipment[0][0]);
            out.writeInt(equipment[0][1]);
            out.writeInt(hp);
            out.writeShort(camX);
            out.writeShort(camY);
            out.writeShort(playerDirection);
            byte[] record = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                // The first save adds the record; later saves overwrite record 1, which is the id
                // the first record gets in a new store.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(record, 0, record.length);
                } else {
                    rs.setRecord(1, record, 0, record.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean loadGame() {
        try {
            // Opens without creating, so a game that was never saved throws here and returns
            // false.
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, false);
            try {
                if (rs.getNumRecords() == 0) return false;
                // Only fetches the bytes; the caller has to pass saveData to restoreSave for them
                // to take effect.
                saveData = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void restoreSave(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            level = in.readInt();
            heroLevel[0] = in.readInt();
            equipment[0][0] = in.readInt();
            equipment[0][1] = in.readInt();
            // Runs after level and armour are read, so maxHp fits the restored level; the saved hp
            // read next then replaces the full value.
            initBattle();
            hp = in.readInt();
            camX = in.readShort();
            camY = in.readShort();
            // If the data is short, the fields read before the failure keep their new values and
            // the rest keep their old ones.
            playerDirection = in.readShort();
        } catch (Exception ignored) {}
    }

    public void paint(Graphics g) {
        // Lays out again on the first paint, after clearScene, and after any camera move.
        if (mapView == null || viewX != camX || viewY != camY) refreshMapObjects();
        int cols = viewColumns();
        int rows = viewRows();
        int mapHeight = getHeight() - STATUS_HEIGHT;

        // The clip keeps the extra row of tiles from drawing over the status bar.
        g.setClip(0, 0, getWidth(), mapHeight);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Each tile index selects a TILE-wide slice of tileImage: index 1 starts at x =
                // 16.
                g.drawRegion(tileImage, mapView[r * cols + c] * TILE, 0, TILE, TILE,
                        Sprite.TRANS_NONE, c * TILE, r * TILE, Graphics.TOP | Graphics.LEFT);
            }
        }

        // the hero, with a mark on the side it faces
        int hx = (cols / 2) * TILE;
        // The hero always sits in the middle cell: 12 columns puts it at column 6, x = 96.
        int hy = (rows / 2) * TILE;
        g.setColor(0xF0D040);
        g.fillRect(hx + 2, hy + 2, TILE - 4, TILE - 4);
        g.setColor(0);
        int mx = hx + TILE / 2 - 2;
        // The mark starts at the cell centre and moves to the edge the hero faces; its 4x4 size
        // gives the - 6 offsets.
        int my = hy + TILE / 2 - 2;
        if (playerDirection == Canvas.UP) my = hy + 2;
        if (playerDirection == Canvas.DOWN) my = hy + TILE - 6;
        if (playerDirection == Canvas.LEFT) mx = hx + 2;
        if (playerDirection == Canvas.RIGHT) mx = hx + TILE - 6;
        g.fillRect(mx, my, 4, 4);

        // status bar
        g.setClip(0, 0, getWidth(), getHeight());
        // The clip is reset first so the status images, anchored to the screen's bottom, are not
        // cut off.
        g.drawImage(statusBackground, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(portraitImage, 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setFont(TextScreen.font);
        g.setColor(0xFFFFFF);
        // Text starts at x = 36, to the right of the portrait, in two lines under the map.
        g.drawString("等级 " + level, 36, mapHeight + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("生命 " + hp + "/" + maxHp, 36, mapHeight + 16, Graphics.TOP | Graphics.LEFT);
    }

    public void keyPressed(int keyCode) {
        // a soft key opens the pause menu
        if (Hero.softKeyIndex(keyCode) != 0) {
            MainMenu menu = new MainMenu();
            menu.parentScreen = this;
            menu.updateMenuItems();
            display.setCurrent(menu);
            return;
        }

        int gAction = getGameAction(keyCode);
        int dx = 0;
        int dy = 0;
        if (gAction == Canvas.UP) dy = -1;
        else if (gAction == Canvas.DOWN) dy = 1;
        else if (gAction == Canvas.LEFT) dx = -1;
        else if (gAction == Canvas.RIGHT) dx = 1;
        else return;

        // The facing changes even when the move is blocked at the edge.
        playerDirection = (short)gAction;
        // Clamping to 0..31 lets an UP at camY 0 give max(0, -1) = 0.
        camX = (short)Math.max(0, Math.min(MAP_SIZE - 1, camX + dx));
        camY = (short)Math.max(0, Math.min(MAP_SIZE - 1, camY + dy));
        repaint();
    }
}
