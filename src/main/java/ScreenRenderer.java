/*
 * Static drawing helpers for the app's canvases, plus helpers for pipe-delimited text. The screen
 * size, images and character metrics in the static fields are assigned by SplashCanvas during
 * start-up, so every drawing call depends on that loading having run first. Text is drawn glyph by
 * glyph from a bitmap font image through drawText and drawGlyph, while measureText and
 * centerOffset predict the same widths for centring. parseTable, serializeTable, splitFields and
 * joinFields convert between "key|value" strings, tables and field arrays, and loadCityMap keeps
 * as many pairs as record store space allows.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScreenRenderer {

    static int screenWidth;
    static int screenHeight;
    static int bigScreen = 0;

    static Image arrowImage;
    static Image titleBarImage;
    static Image shadeImage;
    static Cp1251ByteReader charReader = new Cp1251ByteReader();
    static Image fontImage;
    static int charWidth;
    static int charHeight;
    static Image[] icons = new Image[4];
    /**
     * Grey levels for the three one-pixel columns drawn just right of the filled part of a
     * progress bar, darkest first.
     */
    static int[] shadeLevels = new int[]{32, 96, 164};
    /**
     * Static and only ever added to, so each loadCityMap call adds the current total on top of
     * earlier sums.
     */
    static int usedBytes;

    public ScreenRenderer() {
        // screenHeight is read only here, so it must be set first. bigScreen then lifts the
        // progress bar text 6 pixels instead of 4.
        if (screenHeight > 80) { bigScreen = 1; }
    }

    static void drawProgressBar(Graphics graphics, int x1, int y1, int x2, int y2, int total, int value, boolean showText, String text) {
        // Filled width in pixels, proportional to value over total: a bar 127 wide at 7 of 21
        // fills to x 42.
        int fillX = (x2 - x1) * value / total;
        graphics.setColor(170, 0, 0);
        graphics.fillRect(x1 + 2, y1 + 2, fillX - x1 - 3, y2 - y1 - 3);
        // Lighter lines on the top and left edges and darker ones on the bottom and right give the
        // filled part a raised bevel.
        graphics.setColor(250, 0, 0);
        graphics.drawLine(x1, y1, fillX, y1);
        graphics.drawLine(x1, y1, x1, y2);
        graphics.setColor(200, 0, 0);
        graphics.drawLine(x1 + 1, y1 + 1, fillX - 1, y1 + 1);
        graphics.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        graphics.setColor(140, 0, 0);
        graphics.drawLine(x1 + 2, y2 - 1, fillX - 1, y2 - 1);
        graphics.drawLine(fillX - 1, y1 + 2, fillX - 1, y2 - 1);
        graphics.setColor(90, 0, 0);
        graphics.drawLine(x1 + 1, y2, fillX, y2);
        graphics.drawLine(fillX, y1 + 1, fillX, y2);
        if (fillX < x2) {
            // shadow on the unfilled part
            for(int i = 0; i < 3; ++i) {
                graphics.setColor(shadeLevels[i], shadeLevels[i], shadeLevels[i]);
                graphics.drawLine(fillX + i + 1, y1, fillX + i + 1, y2);
            }
            graphics.setColor(196, 196, 196);
            graphics.fillRect(fillX + 4, y1, x2 - x1 - fillX - 3, y2 - y1 + 1);
        }
        graphics.setColor(190, 190, 0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The percentage is integer: 7 of 21 gives "33%". When showText is true, text replaces it.
        graphics.drawString(showText?text:Integer.toString(value * 100 / total).concat("%"), x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2 - (4 + bigScreen*2), Graphics.TOP | Graphics.HCENTER);
    }

    static void drawTitleBar(Graphics graphics, int index, int position, int count, String title) {
        graphics.setClip(0, 0, screenWidth, 14);
        graphics.drawImage(titleBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centring here uses the full charWidth for every character, not the narrower widths that
        // measureText applies.
        drawText(graphics, title, screenWidth / 2 - title.length() * charWidth / 2, 4);
        graphics.setClip(3, 3, 5, 8);
        // The 5-by-8 clip shows one 5-pixel slice of arrowImage; drawing the image at x 3 shows
        // slice 0 and at x -7 shows slice 2, chosen by whether index is 0.
        graphics.drawImage(arrowImage, index == 0 ? 3 : -7, 3, 0);
        graphics.setClip(screenWidth - 8, 3, 5, 8);
        // The right clip starting at screenWidth-8 shows slice 1 once position has reached
        // count-1, and slice 3 otherwise.
        graphics.drawImage(arrowImage, count - 1 <= position ? screenWidth - 13 : screenWidth - 23, 3, 0);
    }

    static void drawRightAligned(Graphics graphics, Image image, int clipTop, int clipHeight, int imageBottom, int offsetY) {
        // imageBottom is the image's bottom edge.
        graphics.setClip(screenWidth - 35, clipTop + offsetY, screenWidth - 3, clipHeight);
        graphics.drawImage(image, screenWidth - 35, imageBottom + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    static boolean drawInfoPanel(Graphics graphics, String title, String line1, String line2, String windText, String windSpeed, String line4, int offsetY) {
        graphics.setClip(0, 0 + offsetY, screenWidth, 58);
        graphics.setColor(225, 220, 170);
        graphics.fillRect(0, 14 + offsetY, screenWidth, 12);
        // shadeImage exists only when colorCount exceeds 65535, the same test used when it
        // is created.
        if (SplashCanvas.colorCount > 65535) { graphics.drawImage(shadeImage, 0, 14 + offsetY, Graphics.TOP | Graphics.LEFT); }
        drawText(graphics, title, centerOffset(title), 16 + offsetY);
        // Because & binds tighter than |, the unit is dropped when a screen 101 pixels wide or
        // less has windText longer than 5 characters, or whenever windText equals that literal.
        String unit = (screenWidth <= 101 & windText.length() > 5 | windText.equals("Штиль ")) ? "" : "м/с";
        drawText(graphics, line1, 0, 30 + offsetY);
        drawText(graphics, line2, 0, 30 + charHeight + 3 + offsetY);
        drawText(graphics, windText + windSpeed + unit, 0, 30 + (charHeight + 3) * 2 + offsetY);
        drawText(graphics, line4, 0, 30 + (charHeight + 3) * 3 + offsetY);
        return true;
    }

    static void drawStatusScreen(Graphics graphics, String title) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // With count 0, position 0 already reaches count-1, so the right arrow shows slice 1, and
        // index 0 gives the left arrow slice 0.
        drawTitleBar(graphics, 0, 0, 0, title);
        drawText(graphics, "На данный город", centerOffset("На данный город"), 17 + charHeight);
        drawText(graphics, "прогноз", centerOffset("прогноз"), 20 + charHeight * 2);
        drawText(graphics, "не загружен", centerOffset("не загружен"), 23 + charHeight * 3);
    }

    // parses "key|value|key|value" into a table
    static Hashtable parseTable(String input) {
        Hashtable table = new Hashtable();
        boolean inValue = false;
        // Inputs shorter than 3 characters give an empty table; otherwise the text after the last
        // pipe is stored too, so "a|1|b|2" gives a->1 and b->2, and a trailing pipe after a value
        // adds an empty key with an empty value.
        if (input.length() < 3) { return table; }
        String key = "";
        String value = "";
        int length = input.length();
        for(int i = 0; i < length; ++i) {
            String ch = String.valueOf(input.charAt(i));
            if (ch.equals("|")) {
                if(inValue) {
                    table.put(key, value);
                    key = "";
                    value = "";
                    inValue = false;
                } else {
                    inValue = true;
                }
            } else if(!inValue) {
                key = key + ch;
            } else {
                value = value + ch;
            }
        }
        table.put(key, value);
        return table;
    }

    static String serializeTable(Hashtable data) {
        String result = "";
        for(Enumeration enumeration = data.keys(); enumeration.hasMoreElements(); ) {
            String key = String.valueOf(enumeration.nextElement());
            if (result.length() != 0) { result = result + "|"; }
            result = result + key + "|" + data.get(key);
        }
        // An empty table serializes to "0"; pairs follow the Hashtable's key enumeration, which
        // need not be insertion order.
        if (result.length() < 2) { result = "0"; }
        return result;
    }
    
    static Hashtable loadCityMap(String[] fields) {
        Hashtable result = new Hashtable();
        String[] storeNames = RecordStore.listRecordStores();

        // The listing is null while the application has no record store.
        for(int i = 0; storeNames != null && i < storeNames.length; i++) {
            RecordStoreHandle handle = new RecordStoreHandle(storeNames[i]);
            usedBytes += handle.getStoreSize(false);
            handle.close();
        }

        RecordStoreHandle handle = new RecordStoreHandle("climate");
        // Free space is what the "climate" store reports as available minus usedBytes. The pair at
        // index i is kept only while this exceeds 150*(i+2), that is 300 bytes per pair: with 700
        // free bytes the pairs at 0 and 2 are kept, and the one at 4, needing over 900, stops the
        // loop. A final unpaired field is ignored.
        int freeBytes = handle.getStoreSize(true) - usedBytes;
        handle.close();

        // take pairs only while there is enough free space for them
        for(int i = 0; (i < fields.length-1 & freeBytes > 150 * (i + 2)); i+=2) { result.put(fields[i], fields[i + 1]); }
        return result;
        
    }

    static String[] splitFields(String input) {
        int numPipes = 0;
        int fieldIndex = 0;
        char[] charArray = input.toCharArray();

        for(int i = 0; i < charArray.length; ++i) {
            if(String.valueOf(charArray[i]).equals("|")) { ++numPipes; }
        }

        // One slot per pipe plus one, so "a||b" gives "a", "" and "b"; a slot after a trailing
        // pipe is never filled and stays null, and an empty input gives a single null slot.
        String[] result = new String[numPipes + 1];

        for(int i = 0; i < charArray.length; ++i) {
            if (result[fieldIndex] == null) { result[fieldIndex] = ""; }

            if (String.valueOf(charArray[i]).equals("|")) {
                ++fieldIndex;
            } else {
                result[fieldIndex] = result[fieldIndex] + charArray[i];
            }
        }

        return result;
    }

    static String joinFields(String[] fields) {
        String result = "";
        for(int i = 0; fields.length != i; ++i) {
            if (i != 0) { result = result + "|"; }
            result = result + fields[i];
        }
        return result;
    }

    static int measureText(String text) {
        char[] chars = text.toCharArray();
        int length = 0;
        for(int i = 0; i < chars.length; ++i) {
            // Space, 'l', 'i' and 't' count two thirds of charWidth, with the third rounded down
            // before doubling: with charWidth 7 they take 4 pixels.
            length += (chars[i] != ' ' && chars[i] != 'l' && chars[i] != 'i' && chars[i] != 't') ? charWidth : charWidth / 3 * 2;
        }
        return length;
    }

    static int centerOffset(String text) {
        return (screenWidth - measureText(text)) / 2;
    }

    // font image is a 16-column grid of glyphs starting at code 32
    static void drawGlyph(Graphics g, int number, int x, int offsetX, int y) {
        // Codes below 32 have no glyph; code 65 becomes 33, found in column 1 of row 2, and the
        // font image is shifted so that cell lands under the clip.
        number -= 32;
        int column = number % 16;
        int row = number / 16;
        g.setClip(x + offsetX, y, charWidth, charHeight);
        g.drawImage(fontImage, x - column * charWidth + offsetX, 0 - row * charHeight + y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawText(Graphics graphics, String text, int x, int y) {
        // Nothing is drawn when loadText returns false. Codes of 32 or less are skipped but still
        // advance the pen.
        if(charReader.loadText(text)) {
            int index = 0;
            int offset = 0;
            int length = text.length();
            while (index < length) {
                int code = charReader.byteAt(index);
                if(code > 32) {
                    drawGlyph(graphics, code, offset, x, y);
                }
                ++index;
                // 't', 'i', 'l' and space are narrower, as in measureText.
                offset += code != 't' && code != 'i' && code != 'l' && code != ' ' ? charWidth : charWidth / 3 * 2;
            }
        }
    }
}
