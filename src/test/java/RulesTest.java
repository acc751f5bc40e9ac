/*
 * JUnit tests for rules inside Hero and TextScreen: line wrapping, loading resource entries by bit
 * mask, reads that come back short, and soft key mapping. Hero is started once for the whole
 * class, so every test shares one instance and its resourceData. The two loading tests therefore
 * put resourceData back when they finish.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static Vector wrap(String text, int maxWidth) {
        Vector lines = new Vector();
        // wrapText appends to the given vector instead of returning a new one.
        TextScreen.wrapText(text, maxWidth, TextScreen.font, lines);
        return lines;
    }

    static String join(Vector lines) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            all.append(i > 0 ? "|" : "").append(lines.elementAt(i));
        }
        return all.toString();
    }

    @Test
    public void wrapTextBreaks() {
        Font font = TextScreen.font;
        // "\r\n" is one break; every other break keeps the next character
        assertEquals("ab|cd", join(wrap("ab\r\ncd", 1000)));
        assertEquals("ab|cd", join(wrap("ab\ncd", 1000)));
        assertEquals("ab||cd", join(wrap("ab\n\ncd", 1000)));
        // width: checked before each character
        int three = font.charWidth('a') * 3;
        // Three 'a's fit a line, so seven characters break 3, 3, 1.
        assertEquals("aaa|aaa|a", join(wrap("aaaaaaa", three)));
        // a character wider than the line stands alone after an empty line
        assertEquals("|W|W", join(wrap("WW", font.charWidth('W') - 1)));
        assertEquals("", join(wrap("", 100)));
        // appends without clearing
        Vector lines = wrap("a", 100);
        TextScreen.wrapText("b", 100, font, lines);
        // The second call adds "b" after "a" rather than replacing it.
        assertEquals(2, lines.size());
    }

    @Test
    public void loadResourcesReadsMaskedEntries() {
        // Saved and put back in finally because the class's other tests share this array.
        byte[][] saved = Hero.resourceData;
        try {
            // Each case is (first entry, mask); bit i of the mask reads entry first + i, so {2, 1}
            // reads entry 2 and {20, 9} reads 20 and 23.
            int[][] cases = {{0, 3}, {0, 0x7C}, {0, 0xFFFF80}, {2, 1}, {20, 9}};
            // bit i set: entry i is read
            int[] loaded = {3, 0x7C, 0xFFFF80, 1 << 2, (1 << 20) | (1 << 23)};
            for (int c = 0; c < cases.length; c++) {
                Hero.resourceData = null;
                Hero.instance.loadResources(cases[c][0], cases[c][1]);
                // The array always has 24 entries, whatever the mask.
                assertEquals(24, Hero.resourceData.length);
                for (int i = 0; i < 24; i++) {
                    boolean wanted = ((loaded[c] >> i) & 1) != 0;
                    assertEquals("case " + c + " entry " + i, wanted, Hero.resourceData[i] != null);
                }
            }
            // a loaded entry is the whole PNG
            Hero.resourceData = null;
            Hero.instance.loadResources(0, 64);
            byte[] tiles = Hero.resourceData[6];
            // 0x89 is the first byte of the PNG signature, so the entry starts at the file's
            // start.
            assertEquals((byte) 0x89, tiles[0]);
            // 32 pixels is two 16-pixel tiles; decoding through loadImage then frees entry 6.
            assertEquals(32, Hero.loadImage(6).getWidth());
            assertNull(Hero.resourceData[6]);
        } finally {
            Hero.resourceData = saved;
        }
    }

    // a second Hero class whose pack stream gives at most 10 bytes a read
    @Test
    public void loadResourcesFillsEntriesFromShortReads() throws Exception {
        // Defines a second Hero from the same class bytes, so its resource reads go through this
        // loader; every other class still comes from the parent.
        ClassLoader loader = new ClassLoader(Hero.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("Hero")) return super.loadClass(name, resolve);
                Class<?> loaded = findLoadedClass(name);
                if (loaded != null) return loaded;
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("Hero.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read returns at most 10 bytes.
                        return super.read(b, off, Math.min(len, 10));
                    }
                };
            }
        };
        byte[][] saved = Hero.resourceData;
        try {
            Hero.resourceData = null;
            // Normal reads of all 24 entries give the reference bytes the capped copy must match.
            Hero.instance.loadResources(0, 0xFFFFFF);
            Class<?> hero = loader.loadClass("Hero");
            Object other = hero.getConstructor().newInstance();
            hero.getMethod("loadResources", int.class, int.class).invoke(other, 0, 0xFFFFFF);
            byte[][] read = (byte[][]) hero.getField("resourceData").get(null);
            for (int i = 0; i < 24; i++) {
                assertArrayEquals("entry " + i, Hero.resourceData[i], read[i]);
            }
        } finally {
            Hero.resourceData = saved;
        }
    }

    @Test
    public void softKeyMapping() {
        // 53 and 50 are the codes of '5' and '2'; '5' gets action 1 but index 0, and only the soft
        // keys, -7 and -6, get nonzero indexes.
        int[] keys = {-7, -6, 53, 50, -1};
        int[] actions = {3, 1, 1, 0, 0};
        int[] indexes = {4, 2, 0, 0, 0};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(actions[i], Hero.softKeyAction(keys[i]));
            assertEquals(indexes[i], Hero.softKeyIndex(keys[i]));
        }
    }
}
