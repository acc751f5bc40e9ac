import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Single screen that shows longer texts (help, company info, save code).
// Splits text into lines that fit the width and lets the user scroll them.
public class TextScreen extends FullCanvas {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public int lineSpacing = 6;          // extra pixels between lines
    public int marginLeft  = 6;
    public int marginRight = 6;
    public int marginTop   = 6;
    public int marginBottom= 6;

    // index of the first visible line
    public int scrollOffset = 0;

    // true when the last line is visible → stop scrolling
    public boolean atEnd = false;

    // where to go back after closing
    public Displayable returnScreen = null;

    // every line is stored here as a StringBuffer
    public Vector lines = new Vector();

    /**
     * Lines are wrapped once here at the full-screen width minus both margins. An empty text still
     * yields one empty line, because wrapText always adds the last line.
     */
    public TextScreen(String text, Displayable returnTo) {
        // tell user how to get back
        wrapText(text + "\n\n 【按右软键返回】", getWidth() - (marginLeft + marginRight),
                font, lines);
        this.returnScreen = returnTo;
    }

    // static helper: split text into lines that fit maxWidth pixels
    public static void wrapText(String text, int maxWidth, Font font, Vector lineVector) {
        // Appends to lineVector without clearing it. A character wider than maxWidth on an empty
        // line first adds an empty line, then stands alone on the next.
        int charIndex = 0;
        int accWidth  = 0;
        StringBuffer currentLine = new StringBuffer();

        while (charIndex < text.length()) {
            // explicit newline or CR → end current line
            if (text.charAt(charIndex) == '\n' || text.charAt(charIndex) == '\r') {
                lineVector.addElement(currentLine);
                currentLine = new StringBuffer();
                accWidth = 0;
                charIndex++;
                // "\r\n" is one break
                if (text.charAt(charIndex - 1) == '\r' && charIndex < text.length()
                        && text.charAt(charIndex) == '\n') {
                    charIndex++;
                }
                continue;
            }

            // would this char overflow the line?
            if (accWidth + font.charWidth(text.charAt(charIndex)) > maxWidth) {
                // Width is checked before appending, so a line exceeds maxWidth only when one
                // character alone does.
                lineVector.addElement(currentLine);
                currentLine = new StringBuffer();
                accWidth = 0;
            }

            currentLine.append(text.charAt(charIndex));
            accWidth += font.charWidth(text.charAt(charIndex));
            charIndex++;
        }

        // last partial line
        lineVector.addElement(currentLine);
    }

    public void keyPressed(int keyCode) {
        int softKey = Hero.softKeyAction(keyCode);

        // right soft key goes back
        if (softKey == 3) {
            GameCanvas.display.setCurrent(returnScreen);
            return;
        }

        // Scrolling down depends on atEnd from the latest paint; before the first paint it is
        // false.
        int gAction = getGameAction(keyCode);

        if (Canvas.UP == gAction) {              // scroll up
            if (scrollOffset > 0) {
                scrollOffset--;
                repaint();
            }
        } else if ((softKey == 3 ||
                    Canvas.DOWN == gAction) && !atEnd) { // scroll down
            scrollOffset++;
            repaint();
        }
    }

    public void paint(Graphics g) {
        int origColor = g.getColor();
        Font origFont = g.getFont();

        g.setFont(font);
        // solid background
        g.setColor(0x856E61);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);

        int i;
        for (i = 0; i < lines.size(); i++) {
            if (i >= scrollOffset) {
                // Row pitch is font height plus lineSpacing. With a 12-pixel font the first
                // visible baseline is at 6+12 = 18 and the next at 36.
                g.drawString(lines.elementAt(i).toString(),
                        marginLeft,
                        marginTop + (i - scrollOffset) * (font.getHeight() + lineSpacing) + font.getHeight(),
                        Graphics.BASELINE | Graphics.LEFT);
            }
            // Stops once the next row plus marginBottom would pass the bottom edge. Lines above
            // scrollOffset give a row index of zero or less and never stop the loop.
            if (marginTop + (i - scrollOffset + 1) * (font.getHeight() + lineSpacing) + marginBottom > getHeight()) {
                break;
            }
        }

        // atEnd becomes true once the loop has drawn the last line.
        if (i >= lines.size() - 1) {
            atEnd = true;      // we reached the very bottom
        } else {
            atEnd = false;
        }

        g.setFont(origFont);
        g.setColor(origColor);
    }
}
