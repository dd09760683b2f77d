/*
 * Renders text with either a bitmap glyph sheet or a device system font, depending on the resource
 * that load or loadWithColor reads. readFont parses a binary header into metrics: cell width,
 * per-glyph widths and sheet offsets, line height and spacing. It then decodes the remaining bytes
 * as a PNG Image, recolouring the palette first if asked. A file that starts with '#' instead
 * names a system Font by keywords. stringWidth and wrapText measure with the same per-character
 * advances that drawText uses. drawText blits each glyph by clipping to its cell and drawing the
 * whole sheet shifted so the glyph lands in the clip.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Scratch buffer shared by every instance. readFont reads the bytes after the header into it
     * in 3072-byte chunks and swaps in the exact-size array. It is set back to null once the Image
     * is built or loading fails, so each load starts empty.
     */
    private static byte[] fileData;
    private byte spaceWidth = 0;
    private short charCount;
    private byte cellWidth;
    private boolean lowerCase;
    private String charset;
    /**
     * Zero for a single-row glyph strip. When positive, the sheet wraps and this is the pixel
     * width a row may span before glyphs continue on the next row.
     */
    private short columns = 0;
    /**
     * Extra vertical shift read from the YOFFSET keyword; it is applied only when drawing with a
     * system font.
     */
    private byte yOffset;
    private byte spacing;
    private byte[] charWidths;
    /**
     * Where each glyph sits in the sheet. The x offset is in pixels, and for a wrapped sheet the
     * row's top y is packed into the high byte (x | y << 8).
     */
    private short[] charOffsets;
    private Image fontImage;
    private Font font;
    private int red;
    private int green;
    private int blue;
    private int crc = 0;
    /**
     * Height of one text row in pixels, which is also the height of every glyph clip and sheet
     * row. Other classes read it for layout.
     */
    int lineHeight;

    private BitmapFont() {
    }

    /**
     * Returns null when the resource is missing or cannot be parsed. The colour passed is 0, so a
     * system font loaded this way draws black.
     */
    static BitmapFont load(String path) {
        BitmapFont bf = new BitmapFont();
        if (bf.readFont(path, 0, false, false)) {
            return bf;
        }
        return null;
    }

    /**
     * Same as load, except the PNG palette is overwritten with colorRGB (0xRRGGBB) before the
     * image is decoded.
     */
    static BitmapFont loadWithColor(String path, int colorRGB) {
        BitmapFont bf = new BitmapFont();
        if (bf.readFont(path, colorRGB, true, false)) {
            return bf;
        }
        return null;
    }

    /**
     * Each character adds its advance plus spacing, so the total includes a trailing spacing. A
     * space, or any character missing from charset, counts as spaceWidth. Example with spacing 1,
     * 'H' width 6 and 'i' width 2: "Hi" gives 7 + 3 = 10. Text is not lower-cased here; drawText
     * lower-cases before calling this.
     */
    final int stringWidth(String text) {
        if (this.cellWidth > 0) {
            return (this.cellWidth + this.spacing) * text.length();
        }
        if (this.font != null) {
            return this.font.stringWidth(text);
        }
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int idx;
            if (c == ' ' || (idx = this.charset.indexOf(c)) < 0) {
                total += this.spaceWidth + this.spacing;
            } else {
                total += this.charWidths[idx] + this.spacing;
            }
        }
        return total;
    }

    final void draw(Graphics g, int x, int y, String text, int anchor) {
        drawText(g, text, x, y, anchor, false);
    }

    final void draw(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor, false);
    }

    /**
     * Uses the MIDP anchor bits (1 HCENTER, 2 VCENTER, 8 RIGHT, 16 TOP, 32 BOTTOM), then picks one
     * of four bitmap loops: fixed or proportional width, each on a single-row or wrapped sheet.
     * Every loop clips to one glyph, draws the shifted sheet and restores the caller's clip at the
     * end.
     */
    private void drawText(Graphics g, String text, int x, int y, int anchor, boolean isSecondary) {
        int originY;
        int originX;
        // Lower-casing comes first, so the charset lookups and the stringWidth call below see the
        // same characters.
        if (this.lowerCase) {
            text = text.toLowerCase();
        }
        // Vertical centring becomes a TOP anchor raised by half the line height, because
        // Graphics.drawString does not accept VCENTER. Example: lineHeight 12 at y 100 draws from
        // y 94.
        if ((anchor & 2) != 0) {
            anchor = (anchor & ~2) | 16;
            y -= this.lineHeight / 2;
        }
        // On the system-font path Graphics does the anchoring itself, so only colour, font and
        // yOffset are applied here.
        if (this.font != null) {
            g.setColor(this.red, this.green, this.blue);
            g.setFont(this.font);
            g.drawString(text, x, y + this.yOffset, anchor);
            return;
        }
        // The bitmap loops draw from the left edge, so horizontal anchors are converted here.
        // HCENTER moves left by half the measured width and RIGHT by the full width.
        if ((anchor & 1) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & 8) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & 32) != 0) {
            y -= this.lineHeight;
        }
        // In a fixed-width font every character advances cellWidth + spacing, including spaces and
        // unknown characters, which matches stringWidth.
        if (this.cellWidth > 0) {
            if (this.columns > 0) {
                originX = x;
                originY = 0;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == ' ') {
                        originX += this.cellWidth + this.spacing;
                    } else {
                        int idx = this.charset.indexOf(c);
                        if (idx < 0) {
                            originX += this.cellWidth + this.spacing;
                        } else {
                            // With isSecondary the glyph clip is intersected with the caller's
                            // clip instead of replacing it. Both draw overloads pass false.
                            if (isSecondary) {
                                g.setClip(clipX, clipY, clipW, clipH);
                                g.clipRect(originX, y, this.cellWidth, this.lineHeight);
                            } else {
                                g.setClip(originX, y, this.cellWidth, this.lineHeight);
                            }
                            // Folds the glyph's place on one long virtual strip into the wrapped
                            // sheet. Example: cellWidth 8, columns 64 and idx 10 give charX 80,
                            // col 16 and row 1, so the sheet is drawn 16 px left and one
                            // lineHeight up.
                            int charX = idx * this.cellWidth;
                            int col = charX % this.columns;
                            int row = charX / this.columns;
                            g.drawImage(this.fontImage, originX - col, y - row * this.lineHeight, 20);
                            originX += this.cellWidth + this.spacing;
                        }
                    }
                }
                // Restores the clip captured before the loop; otherwise later drawing would stay
                // confined to the last glyph's cell.
                g.setClip(clipX, clipY, clipW, clipH);
                return;
            }
            originX = x;
            originY = y;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    originX += this.cellWidth + this.spacing;
                } else {
                    int idx = this.charset.indexOf(c);
                    if (idx < 0) {
                        originX += this.cellWidth + this.spacing;
                    } else {
                        if (isSecondary) {
                            g.setClip(clipX, clipY, clipW, clipH);
                            g.clipRect(originX, y, this.cellWidth, this.lineHeight);
                        } else {
                            g.setClip(originX, y, this.cellWidth, this.lineHeight);
                        }
                        // On a single-row strip glyph idx starts at idx * cellWidth, so shifting
                        // the sheet left by that amount puts the glyph at originX.
                        g.drawImage(this.fontImage, originX - idx * this.cellWidth, originY, 20);
                        originX += this.cellWidth + this.spacing;
                    }
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        if (this.columns > 0) {
            originX = x;
            originY = 0;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    originX += this.spaceWidth + this.spacing;
                } else {
                    int idx = this.charset.indexOf(c);
                    if (idx < 0) {
                        originX += this.spaceWidth + this.spacing;
                    } else {
                        byte charW = this.charWidths[idx];
                        if (isSecondary) {
                            g.setClip(clipX, clipY, clipW, clipH);
                            g.clipRect(originX, y, charW, this.lineHeight);
                        } else {
                            g.setClip(originX, y, charW, this.lineHeight);
                        }
                        // Unpacks the offset built in readFont: the low byte is the x within the
                        // row and the high byte is the row's top y, which limits x to 0–255.
                        int drawX = originX - (this.charOffsets[idx] & 0xFF);
                        int drawY = y - ((this.charOffsets[idx] >> 8) & 0xFF);
                        g.drawImage(this.fontImage, drawX, drawY, 20);
                        originX += charW + this.spacing;
                    }
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        originX = x;
        originY = y;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ') {
                originX += this.spaceWidth + this.spacing;
            } else {
                int idx = this.charset.indexOf(c);
                if (idx < 0) {
                    originX += this.spaceWidth + this.spacing;
                } else {
                    byte charW = this.charWidths[idx];
                    if (isSecondary) {
                        g.setClip(clipX, clipY, clipW, clipH);
                        g.clipRect(originX, y, charW, this.lineHeight);
                    } else {
                        g.setClip(originX, y, charW, this.lineHeight);
                    }
                    // On a single-row proportional strip the offset holds only x and is used
                    // unmasked.
                    int drawX = originX - this.charOffsets[idx];
                    g.drawImage(this.fontImage, drawX, originY, 20);
                    originX += charW + this.spacing;
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws each line centred on startX with its top at startY (anchor 17 is TOP | HCENTER),
     * moving down lineSpacing pixels per line.
     */
    final void drawLines(Graphics g, String[] lines, int startX, int startY, int lineSpacing, int extra) {
        for (int i = 0; i < lines.length; i++) {
            draw(g, lines[i], startX, startY, 17);
            startY += lineSpacing;
        }
    }

    /**
     * Binary layout after a first byte other than '#': version (must be 103), spaceWidth,
     * lowerCase flag, UTF charset, cellWidth, columns as a short, lineHeight, two ignored bytes,
     * spacing, one width byte per character when cellWidth is 0, an ignored short and byte, then
     * PNG bytes to the end. Any exception, including a version mismatch, makes it return false.
     */
    private boolean readFont(String path, int color, boolean useRawColor, boolean flag) {
        DataInputStream ds;
        // Splits a 0xRRGGBB colour into components for Graphics.setColor and for recolorPalette.
        red = color >> 16;
        green = (color >> 8) & 0xFF;
        blue = color & 0xFF;
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(path);
            if (is == null) {
                return false;
            }
            ds = new DataInputStream(is);
            char ch = (char) ds.readByte();
            if (ch != '#') {
                byte version = ds.readByte();
                if (version != 103) {
                    throw new Exception("Wrong file version. Wanted: 103 got: " + version);
                }
                spaceWidth = ds.readByte();
                lowerCase = ds.readBoolean();
                charset = ds.readUTF();
                charCount = (short) charset.length();
                cellWidth = ds.readByte();
                columns = ds.readShort();
                lineHeight = ds.readByte();
                ds.readByte();
                ds.readByte();
                spacing = ds.readByte();
                charWidths = null;
                charOffsets = null;
                int xPos = 0;
                int yPos = 0;
                // Lays out proportional glyphs left to right; with columns set, a glyph that would
                // pass the row width starts a new row. Example with columns 10, lineHeight 12 and
                // widths 5, 7, 6: the offsets are 0, then 0 | 12 << 8, then 0 | 24 << 8.
                if (cellWidth == 0) {
                    charWidths = new byte[charCount];
                    charOffsets = new short[charCount];
                    for (int i = 0; i < charCount; i++) {
                        charWidths[i] = ds.readByte();
                        if (columns > 0 && xPos + charWidths[i] > columns) {
                            yPos += 1;
                            xPos = 0;
                        }
                        charOffsets[i] = (short) xPos;
                        if (columns > 0) {
                            charOffsets[i] = (short) (charOffsets[i] | (short) ((yPos * lineHeight) << 8));
                        }
                        xPos = xPos + charWidths[i];
                    }
                }
                ds.readShort();
                ds.readByte();
                // Reads the rest of the stream as image data, so the header reads above must stop
                // exactly at the PNG signature.
                if (fileData == null) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    fileData = new byte[3072];
                    int le;
                    while ((le = is.read(fileData, 0, fileData.length)) != -1) {
                        bos.write(fileData, 0, le);
                    }
                    fileData = bos.toByteArray();
                }
                // Recolouring works on the raw bytes, so it has to happen before createImage
                // decodes them.
                if (useRawColor) {
                    recolorPalette(fileData, (byte) red, (byte) green, (byte) blue);
                }
                fontImage = Image.createImage(fileData, 0, fileData.length);
                fileData = null;
                return true;
            }
            // In the text form, the rest of the file, one byte per char, is split on spaces into
            // keywords that pick a system font.
            int readback = 1;
            byte[] b = new byte[1];
            String str = "";
            while (readback > 0) {
                readback = ds.read(b, 0, 1);
                if (readback > 0) {
                    str = str + (char) b[0];
                }
            }
            String[] parts = GameUtil.split(str, " ");
            // Defaults are Font constants: face 64 PROPORTIONAL, style 0 PLAIN and size 0 MEDIUM.
            // A later keyword of the same kind overrides an earlier one, so BOLD then ITALIC gives
            // ITALIC.
            int face = 64;
            int style = 0;
            int size = 0;
            int adjust = 0;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].compareTo("MONOSPACE") == 0) {
                    face = 32;
                } else if (parts[i].compareTo("SYSTEM") == 0) {
                    face = 0;
                } else if (parts[i].compareTo("PROPORTIONAL") == 0) {
                    face = 64;
                } else if (parts[i].compareTo("LARGE") == 0) {
                    size = 16;
                } else if (parts[i].compareTo("SMALL") == 0) {
                    size = 8;
                } else if (parts[i].compareTo("MEDIUM") == 0) {
                    size = 0;
                } else if (parts[i].compareTo("BOLD") == 0) {
                    style = 1;
                } else if (parts[i].compareTo("ITALIC") == 0) {
                    style = 2;
                } else if (parts[i].compareTo("PLAIN") == 0) {
                    style = 0;
                } else if (parts[i].compareTo("YOFFSET") == 0) {
                    // YOFFSET and HEIGHTOFFSET consume the next token as a number. A missing or
                    // non-numeric token is ignored and the value stays at 0.
                    try {
                        yOffset = (byte) Integer.parseInt(parts[++i]);
                    } catch (Exception ex) {
                    }
                } else if (parts[i].compareTo("HEIGHTOFFSET") == 0) {
                    try {
                        adjust = Integer.parseInt(parts[++i]);
                    } catch (Exception ex) {
                    }
                }
            }
            font = Font.getFont(face, style, size);
            // HEIGHTOFFSET adjusts the layout height; for example, a 14 px font with HEIGHTOFFSET
            // -2 gives 12.
            lineHeight = font.getHeight() + adjust;
            return true;
        } catch (Exception ex) {
            fileData = null;
            try {
                is.close();
                return false;
            } catch (IOException ioex) {
                return false;
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioex) {
                return false;
            }

        }
    }

    // Walks the PNG chunks, fills the PLTE palette with one colour and rewrites its CRC.
    private void recolorPalette(byte[] data, byte r, byte g, byte b) {
        String chunkType;
        // Skips the 8-byte PNG signature. Each chunk is then a 4-byte big-endian length, a 4-byte
        // type, the data and a 4-byte CRC.
        int index = 8;
        do {
            int length = (data[index] & 0xFF) << 24;
            length += (data[index + 1] & 0xFF) << 16;
            length += (data[index + 2] & 0xFF) << 8;
            length += data[index + 3] & 0xFF;
            index += 4;
            chunkType = "";
            chunkType = chunkType + (char) data[index++];
            chunkType = chunkType + (char) data[index++];
            chunkType = chunkType + (char) data[index++];
            chunkType = chunkType + (char) data[index++];
            int dataStart = index;
            // Moves past the data and the CRC, so index points at the next chunk's length.
            index += length;
            index += 4;
            if (chunkType.compareTo("PLTE") == 0) {
                // Every RGB triple in the palette gets the same colour, so all palette indices
                // render in it. Other chunks are left as they are.
                for (int j = 0; j < length; j += 3) {
                    data[dataStart + j] = r;
                    data[dataStart + j + 1] = g;
                    data[dataStart + j + 2] = b;
                }
                // A PNG chunk CRC covers the type and the data, hence the range starts 4 bytes
                // before dataStart. crc is zeroed so the sum starts fresh.
                crc = 0;
                updateCrc(data, dataStart - 4, length + 4);
                // Steps back over the CRC field and writes the new value big-endian.
                index -= 4;
                data[index++] = (byte) (crc >>> 24);
                data[index++] = (byte) (crc >> 16);
                data[index++] = (byte) (crc >> 8);
                data[index] = (byte) crc;
                return;
            }
        } while (chunkType.compareTo("IEND") != 0);
    }

    /**
     * Greedy wrap that sums character widths; once the sum reaches maxWidth, the line is cut after
     * the last space or newline since the line began, or at the current character if there was
     * none. Example with 6 px characters and maxWidth 20 on "ab cd": after "ab c" the sum is 24,
     * so "ab " is emitted and scanning resumes at 'c', giving ["ab ", "cd"]. Empty text yields one
     * empty line.
     */
    final String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int len = text.length();
        int lastWritten = 0;
        int position = 0;
        int breakPoint = 0;
        int col = 0;
        while (true) {
            if (col >= maxWidth || position >= len) {
                // A word wider than maxWidth, or the end of the text, cuts the line at the current
                // position.
                if (breakPoint == lastWritten || position >= len) {
                    breakPoint = position;
                }
                lines.addElement(text.substring(lastWritten, breakPoint).replace('\n', ' '));
                if (position >= len) {
                    String[] result = new String[lines.size()];
                    for (int i = 0; i < lines.size(); i++) {
                        result[i] = (String) lines.elementAt(i);
                    }
                    return result;
                }
                lastWritten = breakPoint;
                col = 0;
                position = breakPoint;
            }
            int charWidth;
            char c = text.charAt(position);
            // A newline counts as a full line width, so it forces a break right after itself;
            // newlines are turned into spaces in the output.
            if (c == '\n') {
                charWidth = maxWidth;
            } else if (cellWidth > 0) {
                charWidth = cellWidth + spacing;
            } else if (font != null) {
                charWidth = font.charWidth(c) + spacing;
            } else if (c == ' ') {
                charWidth = spaceWidth + spacing;
            } else {
                int idx = charset.indexOf(c);
                if (idx >= 0) {
                    charWidth = charWidths[idx] + spacing;
                } else {
                    charWidth = spaceWidth + spacing;
                }
            }
            // Break points sit after the space or newline, so the separator stays on the earlier
            // line.
            if (c == ' ' || c == '\n') {
                breakPoint = position + 1;
            }
            col += charWidth;
            position++;
        }
    }

    // CRC-32 over the given range, continuing from the current crc value.
    private void updateCrc(byte[] data, int start, int len) {
        int outcome;
        // Works on the inverted register, as CRC-32 does, so with crc at 0 it starts from
        // 0xFFFFFFFF.
        int mask = ~crc;
        while (--len >= 0) {
            outcome = (mask ^ data[start++]) & 0xFF;
            // Runs eight shift steps per byte with the reflected polynomial 0xEDB88320, one per
            // bit, in place of a lookup table.
            for (int k = 8; --k >= 0; ) {
                outcome = (outcome & 1) != 0 ? 0xEDB88320 ^ outcome >>> 1 : outcome >>> 1;
            }
            mask = outcome ^ mask >>> 8;
        }
        // The final inversion gives the value PNG stores in the chunk's CRC field.
        crc = ~mask;
    }
}
