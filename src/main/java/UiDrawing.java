/*
 * Holds static drawing helpers and string codecs that the screens share. The screen size and the
 * bar, arrow, shade and font images are static fields that GameCanvas fills, and every helper
 * depends on them. Text uses a bitmap font: drawTextData wraps the string in EncodedText,
 * drawTextBuffer walks its bytes, and drawChar clips the font sheet to one glyph cell. decodeMap,
 * encodeMap, splitPipe and joinPipe convert between pipe-separated strings and tables or arrays.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiDrawing {
    // Экранные размеры и флаг длинного экрана (высота > 80 пикселей)
    static int screenWidth;
    static int screenHeight;
    /**
     * Only the constructor sets this to 1, based on screenHeight at the time an instance is made;
     * it raises progress-bar labels by 2 more pixels.
     */
    static int bigScreen = 0;

    // Изображения интерфейса
    static Image arrowImage;
    static Image barImage;
    static Image shadeImage;

    // Буфер с текстом и растровый шрифт (16 символов в строке, 14 строк)
    static EncodedText textBuffer;
    static Image fontImage;
    static int charWidth;
    static int charHeight;

    static Image[] digitImages;

    static {
        // GameCanvas.run fills the four slots from the resources h0 to h3.
        digitImages = new Image[4];
    }

    public UiDrawing() {
        if (screenHeight > 80) {
            bigScreen = 1;
        }
    }

    // Рисует прогресс-бар. При showText=true отображает заданную строку,
    // иначе — только процент выполнения.
    static void drawProgressBar(Graphics g, int x1, int y1, int x2, int y2,
            int total, int progress, boolean showText, String label) {
        // sep is an offset from x1, scaled by progress over total, yet it is drawn as an absolute
        // x; GameCanvas passes x1 = 0, where the two agree. With x2 = 175 and 9 of 18 done, sep =
        // 87. A total of 0 divides by zero.
        int sep = (x2 - x1) * progress / total;

        // Заливка и бордюр для заполненной части
        g.setColor(170, 0, 0);
        // The filled part gets bevel lines, lighter on the top and left and darker on the bottom
        // and right.
        g.fillRect(x1 + 2, y1 + 2, sep - x1 - 3, y2 - y1 - 3);
        g.setColor(250, 0, 0);
        g.drawLine(x1, y1, sep, y1);
        g.drawLine(x1, y1, x1, y2);
        g.setColor(200, 0, 0);
        g.drawLine(x1 + 1, y1 + 1, sep - 1, y1 + 1);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y2 - 1);
        g.setColor(140, 0, 0);
        g.drawLine(x1 + 2, y2 - 1, sep - 1, y2 - 1);
        g.drawLine(sep - 1, y1 + 2, sep - 1, y2 - 1);
        g.setColor(90, 0, 0);
        g.drawLine(x1 + 1, y2, sep, y2);
        g.drawLine(sep, y1 + 1, sep, y2);

        // Незаполненная часть
        if (sep < x2) {
            // Three grey columns step from dark to light just past sep, and the rest of the bar up
            // to x2 is then filled.
            g.setColor(32, 32, 32);
            g.drawLine(sep + 1, y1, sep + 1, y2);
            g.setColor(96, 96, 96);
            g.drawLine(sep + 2, y1, sep + 2, y2);
            g.setColor(164, 164, 164);
            g.drawLine(sep + 3, y1, sep + 3, y2);
            g.setColor(196, 196, 196);
            g.fillRect(sep + 4, y1, x2 - x1 - sep - 3, y2 - y1 + 1);
        }

        // Текст посередине
        g.setColor(190, 190, 0);
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; the anchor 17
        // below is TOP | HCENTER.
        g.setFont(Font.getFont(0, 0, 8));
        
        
        if (showText) {
            g.drawString(label, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2
                    - (4 + bigScreen * 2), 17);
        } else {
            // The percentage is truncated: 9 of 18 gives 50%, and 5 of 18 gives 27%.
            g.drawString(String.valueOf(String.valueOf(Integer.toString(
                    progress * 100 / total)).concat("%")), x1 + (x2 - x1) / 2,
                    y1 + (y2 - y1) / 2 - 3, 17);
        }
    }

    // Отрисовывает верхнюю строку статуса
    static void drawStatusBar(Graphics g, int index, int position, int count,
            String status) {
        g.setClip(0, 0, screenWidth, 14);
        // The clip keeps barImage within the top 14 rows; the title is centred by its character
        // count times charWidth.
        g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawTextData(g, status, screenWidth / 2 - status.length()
                * charWidth / 2, 4);
        
        // Левая стрелка — показывается, если не первая страница
        g.setClip(3, 3, 5, 8);
        // The 5 by 8 clip shows one slice of arrowImage: drawn at x 3 it shows image columns 0 to
        // 4, and at -7, used for a nonzero index, it shows columns 10 to 14.
        int sx = 3;
        if (index != 0) {
            sx = -7;
        }
        g.drawImage(arrowImage, sx, 3, 0);
        
        // Правая стрелка — показывается, если не последняя страница
        g.setClip(screenWidth - 8, 3, 5, 8);
        // With the clip starting at screenWidth - 8, this x shows image columns 5 to 9, and the
        // shifted x shows columns 15 to 19.
        int rx = screenWidth - 13;
        // The right arrow's region shifts by 10 px only while position is before the last of count.
        if (count - 1 > position) {
            rx -= 10;
        }
        g.drawImage(arrowImage, rx, 3, 0);
    }

    // Рисует иконку у правого края экрана
    static void drawSideIcon(Graphics g, Image icon, int clipTop, int clipHeight,
            int imageBottom, int offsetY) {
        // The third setClip argument is a width, so the clip runs from screenWidth - 35 past the
        // right edge, with a height of clipHeight starting at clipTop + offsetY.
        g.setClip(screenWidth - 35, clipTop + offsetY, screenWidth - 3,
                clipHeight);
        g.drawImage(icon, screenWidth - 35, offsetY + imageBottom,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    // Отрисовывает информационную панель
    static void drawInfoPanel(Graphics g, String dayTitle, String temperature,
            String humidity, String windDirection, String windSpeed, String pressure,
            int offset) {
        // Заголовок
        g.setClip(0, 0 + offset, screenWidth, 58);
        // shadeImage exists only if this same test passed in GameCanvas.run, so the two tests must
        // stay in step.
        if (GameCanvas.numColors > 65535) {
            // Градиентная подложка для экранов с большим числом цветов
            g.setColor(225, 220, 170);
            g.fillRect(0, 14 + offset, screenWidth, 12);
            g.drawImage(shadeImage, 0, 14 + offset, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            g.setColor(225, 220, 170);
            g.fillRect(0, 14 + offset, screenWidth, 12);
        }
        // drawChar sets a new clip for each glyph, so the 58-row clip bounds only the band fill
        // and the shade, not the text.
        drawTextData(g, dayTitle, centerX(dayTitle), 16 + offset);
        
        // Единица скорости не выводится на узких экранах и при штиле
        String unit = "м/с";
        // & binds tighter than |, so this means (narrow screen and windDirection over 5 chars) or
        // windDirection equal to "Штиль " with its trailing space. Neither operator
        // short-circuits, so windDirection must not be null.
        if (screenWidth <= 101 & windDirection.length() > 5 | windDirection.equals("Штиль ")) {
            unit = "";
        }
        // Rows are charHeight + 3 apart from y 30; with a charHeight of 8 they fall at 30, 41, 52
        // and 63, plus offset.
        drawTextData(g, temperature, 0, 30 + offset);
        drawTextData(g, humidity, 0, 30 + charHeight + 3 + offset);
        drawTextData(g, windDirection + windSpeed + unit, 0, 30 + (charHeight + 3) * 2 + offset);
        drawTextData(g, pressure, 0, 30 + (charHeight + 3) * 3 + offset);
    }

    // Экран с сообщением, что прогноз для города не загружен
    static void drawScreen(Graphics g, String header) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // An index of 0 and a count of 0 make drawStatusBar show the unshifted slice for both
        // arrows.
        drawStatusBar(g, 0, 0, 0, header);
        drawTextData(g, "На данный город",
                centerX("На данный город"), 17 + charHeight);
        drawTextData(g, "прогноз",
                centerX("прогноз"), 20 + charHeight * 2);
        drawTextData(g, "не загружен",
                centerX("не загружен"), 23 + charHeight * 3);
    }

    // Десериализует Hashtable из строки формата key1|value1|key2|value2|...
    static Hashtable decodeMap(String raw) {
        Hashtable result = new Hashtable();
        // Strings shorter than 3 characters, including the "0" that encodeMap gives for an empty
        // table, decode to an empty table.
        if (raw.length() < 3) {
            return result;
        }
        int len = raw.length();
        int mode = 0;
        String key = "";
        String value = "";
        // Each pipe toggles between reading a key and reading its value, and the pair is stored
        // when the value ends: "a|1|b|2" gives a=1 and b=2. A repeated key keeps its last value,
        // and neither a key nor a value can contain a pipe.
        for (int i = 0; i < len; i++) {
            String ch = String.valueOf(raw.charAt(i));
            if (ch.equals("|")) {
                if (mode == 0) {
                    mode = 1;
                } else {
                    result.put(key, value);
                    key = "";
                    value = "";
                    mode = 0;
                }
            } else if (mode == 0) {
                key = String.valueOf(String.valueOf(key)).concat(ch);
            } else {
                value = String.valueOf(String.valueOf(value)).concat(ch);
            }
        }
        // Stores the last pair, which has no closing pipe; input that ends in a pipe after a value
        // adds an empty key with an empty value.
        result.put(key, value);
        return result;
    }

    // Сериализует Hashtable в строку формата key1|value1|key2|value2|...
    static String encodeMap(Hashtable map) {
        String result = "";
        Enumeration keys = map.keys();
        // Pairs come out in the Hashtable's enumeration order, which is not fixed, so equal tables
        // can encode differently.
        while (keys.hasMoreElements()) {
            String key = String.valueOf(keys.nextElement());
            if (result.length() != 0) {
                result = String.valueOf(String.valueOf(result)).concat("|");
            }
            result = String.valueOf(String.valueOf(String.valueOf(String
                    .valueOf(result).concat(key)).concat("|"))).concat(String
                    .valueOf(map.get(key)));
        }
        // An empty table, or one whose only pair is two empty strings, gives fewer than 2
        // characters and is stored as "0".
        if (result.length() < 2) {
            result = "0";
        }
        return result;
    }

    // Разбивает строку по символу '|'
    static String[] splitPipe(String raw) {
        int idx = 0;
        int count = 0;
        char[] chars = raw.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (String.valueOf(chars[i]).equals("|")) {
                count++;
            }
        }
        // There is one more part than there are pipes. A slot becomes "" only when a character is
        // read into it, so an empty input gives one null part and a trailing pipe leaves the last
        // part null, while "a||b" gives a, "" and b.
        String[] parts = new String[count + 1];
        for (int i = 0; i < chars.length; i++) {
            if (parts[idx] == null) {
                parts[idx] = "";
            }
            if (String.valueOf(chars[i]).equals("|")) {
                idx++;
            } else {
                parts[idx] = String.valueOf(String.valueOf(parts[idx]))
                        .concat(String.valueOf(chars[i]));
            }
        }
        return parts;
    }

    // Соединяет массив строк через '|'
    static String joinPipe(String[] parts) {
        String result = "";
        for (int i = 0; parts.length != i; i++) {
            if (i != 0) {
                result = String.valueOf(String.valueOf(result)).concat("|");
            }
            // String.valueOf turns a null part into the text null, so splitting "a|" and joining
            // it back gives "a|null".
            result = String.valueOf(String.valueOf(result)).concat(
                    String.valueOf(parts[i]));
        }
        return result;
    }

    // Выводит текстовые данные через буфер EncodedText
    static void drawTextData(Graphics g, String text, int x, int y) {
        try {
            // textBuffer is a shared static that each call replaces and drawTextBuffer then reads,
            // so the two calls must stay together; any exception just skips the text.
            textBuffer = new EncodedText(text);
            drawTextBuffer(g, x, y);
        } catch (Exception e) {
        }
    }

    // Возвращает ширину текста в пикселях
    static int textWidth(String text) {
        return charWidth * text.length();
    }

    // Центрирует текст по горизонтали
    static int centerX(String text) {
        // Uses the character count; with a screenWidth of 128, a charWidth of 6 and 7 characters
        // this gives (128 - 42) / 2 = 43, and text wider than the screen gives a negative x.
        return (screenWidth - charWidth * text.length()) / 2;
    }

    // Рисует один символ с заданным смещением (x,y)
    static void drawChar(Graphics g, int charCode, int x, int y, int deltaX,
            int deltaY) {
        // Glyph codes start at the space character, and the rest picks a cell in the 16-column
        // sheet: code 65 becomes 33, which is column 1, row 2. The clip covers one cell at the
        // target, and the sheet is shifted so that this cell lands under it.
        charCode -= ' ';
        int cx = charCode % 16;
        int cy = charCode / 16;
        g.setClip(x + deltaX, y + deltaY, charWidth, charHeight);
        g.drawImage(fontImage, x - cx * charWidth + deltaX, y - cy
                * charHeight + deltaY, Graphics.TOP | Graphics.LEFT);
    }

    // Последовательно отрисовывает символы буфера в одну строку
    static void drawTextBuffer(Graphics g, int startX, int startY) {
        int idx = 0;
        int col = 0;
        int row = 0;
        int len = textBuffer.length();
        // row stays 0, so text never wraps; col advances by charWidth for every byte, including
        // bytes of 32 or less, which are skipped but still take a cell's width.
        while (row < screenHeight && idx < len) {
            int ch = textBuffer.byteAt(idx);
            if (ch > 32) {
                drawChar(g, ch, col, row, startX, startY);
            }
            idx++;
            col += charWidth;
        }
    }
}
