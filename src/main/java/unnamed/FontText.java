/*
 * Splits text into lines by pixel width and draws strings glyph by glyph from a strip font image.
 * wrap measures each character with the same range mapping and glyphOffsets widths that drawText
 * uses. It stores each line as a start/end pair through addLine, and getLine cuts those ranges
 * back out of the shared char array. text and lineBounds stay null until wrap runs with valid
 * input.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontText {
    private Image fontImage;
    public char[] text;
    public int[] lineBounds;
    public int lineCount;
    /**
     * Glyph n spans columns glyphOffsets[n] to glyphOffsets[n+1] of the font image, so its width
     * is the difference; glyph 30 is 143 - 138 = 5 px.
     */
    public static final short[] glyphOffsets = new short[]{
        1, 3, 7, 14, 20, 27, 34, 36, 40, 44,
        50, 56, 58, 63, 65, 70, 75, 78, 83, 88,
        94, 99, 104, 109, 114, 119, 121, 123, 128, 133,
        138, 143, 148, 153, 158, 163, 170, 175, 181, 186,
        192, 198, 203, 208, 214, 219, 224, 229, 234, 239,
        245, 250, 256, 262, 268, 273, 279, 286, 292, 299,
        304, 309, 315, 320, 325, 330, 335, 339, 344, 349,
        355, 360, 366, 372, 377, 382, 388, 393, 398, 403,
        408, 413, 419, 424, 430, 435, 441, 446, 452, 459,
        464, 470, 474, 479, 485, 490
    };

    /**
     * If the image fails to load, the exception is dropped and fontImage stays null; wrap still
     * works, since it reads only glyphOffsets.
     */
    public FontText(String text, Font defaultFont, int lineWidth) {
        try {
            this.fontImage = Image.createImage("/small_font.png");
        } catch (IOException ex) {
        }
        wrap(text, defaultFont, lineWidth);
    }

    /**
     * Pairs are stored flat, with the start at 2n and the exclusive end at 2n+1. A full array
     * grows to twice its length plus 2, so setText's 2 slots become 6, then 14.
     */
    public final void addLine(int start, int end) {
        if (lineCount * 2 >= lineBounds.length) {
            int[] newLineBounds = new int[lineBounds.length * 2 + 2];
            System.arraycopy(lineBounds, 0, newLineBounds, 0, lineBounds.length);
            lineBounds = newLineBounds;
        }
        lineBounds[lineCount * 2] = start;
        lineBounds[lineCount * 2 + 1] = end;
        ++lineCount;
    }

    public final void clear() {
        text = null;
        lineBounds = null;
        lineCount = 0;
    }

    /**
     * Draws one string glyph by glyph. fontRow picks a 12 px high row of the font image.
     * Spaces and unmapped characters are never measured by the font.
     */
    public final void drawText(Graphics g, int fontRow, String text, int x, int y) {
        int glyphWidth = 0;
        int glyphPos = 0;
        int charIndex;
        for (charIndex = 0; charIndex < text.length(); ++charIndex) {
            char c;
            if ((c = text.charAt(charIndex)) == ' ') {
                x += 5;
            } else {
                // Example: '!' is 33, so it maps to glyph 0, which is 3 - 1 = 2 px wide, and the
                // image is placed at exactly x.
                if (c >= 1040 && c <= 1103) {
                    glyphPos = c - 1040 + 31;
                } else if (c >= 33 && c <= 64) {
                    glyphPos = c - 33;
                } else {
                    // A carriage return is skipped without moving x; other unmapped characters
                    // draw glyph 30.
                    if (c == '\r') {
                        continue;
                    }
                    glyphPos = 30;
                }
                glyphWidth = glyphOffsets[glyphPos + 1] - glyphOffsets[glyphPos];
                g.setClip(x, y, glyphWidth, 12);
                // Shifts the strip so image column glyphOffsets[glyphPos] - 1 lands at x, and row
                // fontRow lands at y.
                g.drawImage(fontImage, x - glyphOffsets[glyphPos] + 1, y - 12 * fontRow, 0);
                x += glyphWidth;
            }
        }

        // Restores a clip over the full 132 by 176 screen so later drawing on g isn't limited to
        // the last glyph cell.
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Returns null once lineIndex reaches lineCount, which is 0 after clear.
     */
    public final String getLine(int lineIndex) {
        if (lineIndex >= lineCount) {
            return null;
        } else {
            int textStartPos = lineBounds[lineIndex * 2];
            int length = lineBounds[lineIndex * 2 + 1] - textStartPos;
            return new String(text, textStartPos, length);
        }
    }

    private final void setText(String text) {
        this.text = text.toCharArray();
        lineBounds = new int[2];
        lineCount = 0;
    }

    /**
     * Width starts at 1 px and a line is cut when it reaches lineWidth - 1, so at 126 px for 127.
     * Null text or font, or a lineWidth below 1, leave the object cleared; the font is otherwise
     * unused.
     */
    public final void wrap(String text, Font font, int lineWidth) {
        this.clear();
        if (text != null && font != null && lineWidth > 0) {
            int endLoc = 0;
            int curWordLoc = -1;
            int curWordWidth = 1;
            int glyphIndex = 0;
            int length = text.length();
            this.setText(text);

            for(int i = 0; i < length; ++i) {
                char c;
                // The newline ends the line before it and is overwritten by a space in the copied
                // text, so getLine never returns it.
                if ((c = this.text[i]) == '\n') {
                    this.addLine(endLoc, i);
                    curWordWidth = 1;
                    this.text[i] = ' ';
                    curWordLoc = endLoc = i + 1;
                } else {
                    if (c == ' ') {
                        curWordLoc = i;
                        // A space at line start adds 5 px and is skipped; a later space records
                        // curWordLoc as the last break point.
                        if (endLoc == i) {
                            curWordWidth += 5;
                            continue;
                        }
                    }

                    // Spaces and characters outside the known ranges measure as glyph 30, 5 px, as
                    // drawText draws them
                    if (c >= 1040 && c <= 1103) {
                        glyphIndex = c - 1040 + 31;
                    } else if (c >= 33 && c <= 64) {
                        glyphIndex = c - 33;
                    } else {
                        glyphIndex = 30;
                    }

                    curWordWidth += glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
                    if (curWordWidth >= lineWidth - 1) {
                        int breakPos;
                        if (curWordLoc > endLoc) {
                            breakPos = curWordLoc + 1;
                        } else {
                            breakPos = i;
                        }

                        this.addLine(endLoc, breakPos);
                        curWordWidth = 1;
                        curWordLoc = endLoc = breakPos;
                        // The loop's ++i then resumes scanning at breakPos.
                        i = breakPos - 1;
                    }
                }
            }

            // The remainder is always added, even when empty, so text ending in a newline gets an
            // empty last line.
            this.addLine(endLoc, length);
        }
    }
}
