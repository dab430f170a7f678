/*
 * Lays out text into lines that fit a width for a given Font and draws it one character at a time,
 * each character clipped to a box. wrapText fills static scratch arrays shared by every instance.
 * drawLines copies them at once into a per-instance layout cached by the text string, and register
 * copies their totals into an entry. A static registry of three index-aligned vectors (entry,
 * text, owning instance) lets callers register boxed text, draw it each frame with optional
 * horizontal or vertical auto-scrolling, and page vertical text with scrollEntry. The scroll
 * queries read the cache that drawing fills, so they work only after drawEntry has drawn the entry
 * once.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
  private int color;
  private Font font = null;

  /**
   * Scratch output of wrapText, one slot per line: width, height, and the cumulative character
   * count at the line's end. A text may wrap to at most 256 lines, or the stores throw.
   */
  private static short[] lineWidths = new short[256];
  private static short[] lineHeights = new short[256];
  private static short[] lineEnds = new short[256];

  private static int lineCount;
  /**
   * Visible characters of all lines in order, newlines excluded; one text may hold at most 2048.
   */
  private static short[] charBuffer = new short[2048];
  private static int charCount;

  /**
   * Always true in this code, which makes every character a break point, so lines break between
   * any two characters and not only at spaces.
   */
  private static boolean wordWrap = true;
  /**
   * Layouts from drawLines, keyed by text content; each is valid only for the wrap width stored in
   * its header.
   */
  private Hashtable cache = new Hashtable();
  /**
   * Parallel registry: the same index selects the entry array, its text and the instance whose
   * font and cache draw it.
   */
  private static Vector layouts = new Vector();
  private static Vector texts = new Vector();
  private static Vector owners = new Vector();

  public ScrollingText(int color, Font font)
  {
    this.color = color;
    this.font = font;
  }

  /**
   * Closes a line: it drops the last dropChars buffered characters, which are laid out again on
   * the next line, and records the line's end, width and height.
   */
  private static void addSegment(int width, int height, int dropChars)
  {
    charCount -= dropChars;
    lineEnds[lineCount] = (short)charCount;
    lineWidths[lineCount] = (short)width;
    lineHeights[lineCount] = (short)height;
    lineCount += 1;
  }

  /**
   * Splits text into lines narrower than maxWidth and leaves the result in the static arrays. The
   * width check runs before each character is added: once the running width reaches maxWidth, the
   * line is cut at the last break point and scanning resumes there. Example with maxWidth 20 and
   * characters 6 wide: after four characters the width is 24. At the fifth character the line is
   * cut before the fourth (width 18, sinceBreak 1), that character is dropped from the buffer, and
   * i rewinds so it starts the next line.
   */
  private void wrapText(String text, int maxWidth)
  {
    lineCount = 0;
    charCount = 0;
    int breakIndex = 0;
    int breakWidth = 0; int breakHeight = 0; int sinceBreak = 0;
    int lineWidth = 0; int lineHeight = 0;
    int i = 0;
    int length = text.length();
    while (true)
    {
      while (i < length)
      {
        char c = text.charAt(i);

        // The ideographic comma counts as a space, and '~' acts as a newline.
        boolean isSpace = (c == ' ') || (c == '、');
        boolean isNewline = (c == '\n') || (c == '~');

        if (isSpace || isNewline || wordWrap)
        {
          if (lineWidth >= maxWidth)
          {
            // breakWidth 0 means no break point with content exists, so the line is emitted as it
            // stands.
            if (breakWidth != 0)
            {
              addSegment(breakWidth, breakHeight, sinceBreak);
              // i is set one before the break so that the i++ below resumes at the break character
              // when wordWrap is true.
              i = wordWrap ? breakIndex - 1 : breakIndex;
            }
            else {
              addSegment(lineWidth, lineHeight, 0);
              breakIndex = wordWrap ? i - 1 : i;
            }
            breakWidth = breakHeight = sinceBreak = 0;
            lineWidth = lineHeight = 0;

            i++; continue;
          }
          // Records the position before this character as the latest break; sinceBreak then counts
          // the characters added after it.
          breakIndex = i;
          breakWidth = lineWidth;
          breakHeight = lineHeight;

          sinceBreak = 0;
        }

        if (isNewline)
        {
          // An empty line still takes one font height, so blank lines keep their spacing.
          if (lineHeight == 0) lineHeight = this.font.getHeight();
          addSegment(lineWidth, lineHeight, 0);
          breakIndex = i;
          breakWidth = breakHeight = sinceBreak = 0;
          lineWidth = lineHeight = 0;
        }
        else {
          int charWidth = this.font.charWidth(c);
          int charHeight = this.font.getHeight();
          lineWidth += charWidth;
          lineHeight = Math.max(lineHeight, charHeight);
          charBuffer[(charCount++)] = (short)c;
          sinceBreak++;
        }
        i++;
      }

      // Nothing pending returns at once. A line narrower than maxWidth is emitted after the loop,
      // and a line of width maxWidth or more is cut at its last break.
      if (lineWidth <= 0) return;
      if (lineWidth < maxWidth) break;
      if (breakWidth == 0)
      {
        addSegment(lineWidth, lineHeight, 0);
        return;
      }
      // last line too wide: cut it at the last break and lay out the rest again
      addSegment(breakWidth, breakHeight, sinceBreak);
      i = breakIndex;
      breakWidth = breakHeight = sinceBreak = 0;
      lineWidth = lineHeight = 0;
    }
    addSegment(lineWidth, lineHeight, 0);
  }

  /**
   * Uses the current clip as the layout box, so the wrap width is the clip width and the anchors
   * are relative to the clip origin; returns the layout, or null for null text.
   */
  public final short[][] drawWrapped(Graphics graphics, int x, int y, String text, int anchor)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    return drawLines(graphics, x, y, text, anchor, clipX, clipY, clipWidth, clipHeight, 0, 0);
  }

  private short[][] getCached(String text)
  {
    return (short[][])this.cache.get(text);
  }

  /**
   * Returns a layout whose row 0 is the header and whose row k+1 holds line k as width, height and
   * then its characters. A cached layout is reused only if its wrap width equals clipWidth; a
   * different clipHeight does not rebuild it. The caller's clip is saved and restored because each
   * character sets its own clip.
   */
  private short[][] drawLines(Graphics graphics, int x, int y, String text, int anchor, int clipX, int clipY, int clipWidth, int clipHeight, int spacing, int firstLine)
  {
    if (text == null) return null;
    int callerClipX = graphics.getClipX(); int callerClipY = graphics.getClipY(); int callerClipWidth = graphics.getClipWidth(); int callerClipHeight = graphics.getClipHeight();
    graphics.setColor(this.color);
    graphics.setFont(this.font);
    short[][] lines = getCached(text);
    if ((lines != null) && ((lines[0][3] & 0xFFFF) != clipWidth))
      lines = null;
    if (lines == null)
    {
      wrapText(text, clipWidth);
      int maxWidth = 0;
      int totalHeight = 0;
      lines = new short[lineCount + 1][];
      int charIndex = 0;
      // Splits the shared character buffer back into lines using the cumulative ends, with
      // charIndex walking the buffer once.
      for (int line = 0; line < lineCount; line++)
      {
        int end = lineEnds[line] & 0xFFFF;
        int chars = line > 0 ? end - (lineEnds[(line - 1)] & 0xFFFF) : end;
        int width = lineWidths[line] & 0xFFFF;
        int height = lineHeights[line] & 0xFFFF;
        maxWidth = Math.max(maxWidth, width);
        totalHeight += height;
        lines[(line + 1)] = new short[chars + 2];
        lines[(line + 1)][0] = (short)width;
        lines[(line + 1)][1] = (short)height;
        for (int n = 0; n < chars; n++) {
          lines[(line + 1)][(n + 2)] = charBuffer[(charIndex++)];
        }
      }
      // header: text width, text height, line count, wrap width, clip height
      lines[0] = new short[] { (short)maxWidth, (short)totalHeight, (short)lineCount, (short)clipWidth, (short)clipHeight };
      this.cache.put(text, lines);
    }
    int textHeight = lines[0][1] & 0xFFFF;
    // Vertical anchor bits choose centre, top or bottom relative to the box. With clipY 100, y 50,
    // text height 40 and bit 0x400, drawing starts at 100 + 50 - 20 = 130. With none of these bits
    // set, y is absolute.
    int lineY = (anchor & 0x400) != 0 ? clipY + y - textHeight / 2 : (anchor & 0x800) != 0 ? clipY + y : (anchor & 0x1000) != 0 ? clipY + y - textHeight : y;
    int count = lines.length;
    // Starts at firstLine, so earlier lines are neither drawn nor counted in lineY.
    for (int line = firstLine + 1; line < count; line++)
    {
      int width = lines[line][0] & 0xFFFF;
      int height = lines[line][1] & 0xFFFF;
      // Stops at the first line whose bottom reaches the box bottom, so a line ending exactly on
      // that edge is not drawn.
      if (lineY + height >= clipY + clipHeight) {
        break;
      }
      // Lines above the box are skipped but still advance lineY.
      if (lineY >= clipY)
      {
        // Bits 0x1, 0x2 and 0x4 centre, left-align or right-align each line on clipX + x;
        // otherwise x is absolute.
        int charX = (anchor & 0x1) != 0 ? clipX + x - width / 2 : (anchor & 0x2) != 0 ? clipX + x : (anchor & 0x4) != 0 ? clipX + x - width : x;
        int length = lines[line].length;
        for (int n = 2; n < length; n++)
        {
          int ch;
          if ((ch = lines[line][n] & 0xFFFF) >= 0)
          {
            int charWidth = this.font.charWidth((char)ch);
            int charHeight = this.font.getHeight();
            // Each character is clipped to its cell intersected with the box, so one straddling an
            // edge is drawn in part; a cell fully outside is skipped but still advances charX.
            int left = Math.max(charX, clipX);
            int top = Math.max(lineY, clipY);
            int visibleWidth = Math.min(charX + charWidth, clipX + clipWidth) - left;
            int visibleHeight = Math.min(lineY + charHeight, clipY + clipHeight) - top;
            if ((visibleWidth > 0) && (visibleHeight > 0)) {
              graphics.setClip(left, top, visibleWidth, visibleHeight);
              graphics.drawChar((char)ch, charX, lineY, 0);
            }
            charX += charWidth + spacing;
          }
        }
      }
      lineY += height;
    }

    graphics.setClip(callerClipX, callerClipY, callerClipWidth, callerClipHeight);
    return lines;
  }

  /**
   * Every index returned by register becomes invalid.
   */
  public static void clearAll()
  {
    layouts.removeAllElements();
    texts.removeAllElements();
    owners.removeAllElements();
  }

  /**
   * Returns the stored entry array itself, so writes to it change how drawEntry behaves.
   */
  public static short[] getEntry(int index) {
    if ((index >= 0) && (index < layouts.size())) return (short[])layouts.elementAt(index);
    return null;
  }

  public static int getCount() {
    return layouts.size();
  }

  /**
   * Wraps text with the owner's font at width and appends one element to each registry vector,
   * returning its index, or -1 if text or owner is null. Only totals are kept here; the owner's
   * cache is filled the first time drawEntry draws the entry.
   */
  public static int register(String text, int clipX, int clipY, int width, int height, int offsetX, int offsetY, int anchor, int mode, int start, int delay, ScrollingText owner, boolean paused)
  {
    if ((text == null) || (owner == null)) return -1;
    texts.addElement(text);
    owners.addElement(owner);
    owner.wrapText(text, width);
    int maxWidth = 0; int totalHeight = 0;
    int count = lineCount;
    // Must run straight after wrapText, since any later wrap overwrites the shared arrays.
    for (int line = 0; line < count; line++)
    {
      maxWidth = Math.max(maxWidth, lineWidths[line]);
      totalHeight += lineHeights[line];
    }
    // clip x, clip y, width, height, offset x, offset y, anchor, speed (0: scrolled by scrollEntry), scroll mode,
    // scroll offset, delay, paused, first line, text width, text height, line count, 1
    short[] entry = { (short)clipX, (short)clipY, 
      (short)width, 
      (short)height, 
      (short)offsetX, 
      (short)offsetY, 
      (short)anchor, 
      0, 
      (short)mode, 
      (short)start, 
      (short)delay, 
      (short)(paused ? 1 : 0), 
      0, 
      (short)maxWidth, 
      (short)totalHeight, 
      (short)count, 
      1 };
    layouts.addElement(entry);
    return layouts.size() - 1;
  }

  /**
   * Draws one registered entry, first advancing its scroll offset in mode 1 (horizontal) or mode 2
   * (vertical); other modes draw at the fixed offsets. Nothing is drawn for an index out of range
   * or for text with no lines.
   */
  public static void drawEntry(Graphics graphics, int index) {
    int size = layouts.size();
    if ((index < 0) || (index >= size)) return;
    short[] entry = (short[])layouts.elementAt(index);
    String str = (String)texts.elementAt(index);
    ScrollingText owner = (ScrollingText)owners.elementAt(index);
    int clipX = entry[0] & 0xFFFF; int clipY = entry[1] & 0xFFFF; int width = entry[2] & 0xFFFF; int height = entry[3] & 0xFFFF; int offsetX = entry[4] & 0xFFFF; int offsetY = entry[5] & 0xFFFF; int anchor = entry[6] & 0xFFFF; int speed = entry[7] & 0xFFFF; int mode = entry[8] & 0xFFFF; int paused = entry[11] & 0xFFFF; int firstLine = entry[12] & 0xFFFF; int textWidth = entry[13] & 0xFFFF; int textHeight = entry[14] & 0xFFFF; int lineTotal = entry[15] & 0xFFFF;
    int drawX = offsetX;
    int drawY = offsetY;
    if (mode == 1)
    {
      // The delay counter entry[10] drops by one per call while it is not negative, so scrolling
      // starts on call delay + 2; with delay 0, the first call only moves it to -1.
      if ((paused == 0) && (entry[10] < 0 || entry[10]-- < 0))
      {
        // Only text wider than the box moves: the offset falls by speed per call and, once past
        // -(textWidth - 10), jumps to textWidth - 10. For text 100 wide, it jumps from below -90
        // to 90.
        if ((textWidth > width))
        {
          entry[9] = (short)(entry[9] - speed);
          if (entry[9] < -(textWidth - 10)) {
            entry[9] = (short)(textWidth - 10);
          }
        }
      }
      drawX += entry[9];
    } else if (mode == 2)
    {
      if ((paused == 0) && (entry[10] < 0 || entry[10]-- < 0))
      {
        // Vertical text wraps when the offset falls below -(textHeight + height / 2) and restarts
        // at height - 10; with textHeight 200 and height 60, once it is below -230 it jumps to 50.
        if ((textHeight > height))
        {
          entry[9] = (short)(entry[9] - speed);
          if (entry[9] < -(textHeight + height / 2)) {
            entry[9] = (short)(height - 10);
          }
        }
      }
      drawY += entry[9];
    }
    if (lineTotal != 0)
      owner.drawLines(graphics, drawX, drawY, str, anchor, clipX, clipY, width, height, 0, firstLine);
  }

  /**
   * Returns bit 1 when a vertical entry can page back (first line above 0) and bit 2 when it can
   * page forward. It returns 0 for other modes, a bad index or an entry not yet drawn.
   */
  public static int getScrollFlags(int index)
  {
    short[] entry = null;
    if ((entry = getEntry(index)) == null) return 0;
    String str = (String)texts.elementAt(index);
    ScrollingText owner = null;
    short[][] lines = null;
    if ((lines = (owner = (ScrollingText)owners.elementAt(index)).getCached(str)) == null) return 0;
    int height = entry[3] & 0xFFFF;
    int mode = entry[8] & 0xFFFF;
    int first = entry[12] & 0xFFFF;
    int flags = 0;
    if (mode == 2)
    {
      if (first > 0) flags = 1;
      // first line from which the rest of the text fits
      int lastFirst = lines.length - 2;
      int used = 0;
      for (int line = lines.length - 2; line >= 0 && (used += lines[(line + 1)][1]) < height; line--)
      {
        lastFirst = line;
      }
      if (first < lastFirst) flags |= 2;
    }
    return flags;
  }

  public static void scrollEntry(int index, boolean forward) {
    short[] entry = null;
    if ((entry = getEntry(index)) == null) return;
    String str = (String)texts.elementAt(index);
    ScrollingText owner = null;
    short[][] lines = null;
    if ((lines = (owner = (ScrollingText)owners.elementAt(index)).getCached(str)) == null) return;
    int height = entry[3] & 0xFFFF;
    int mode = entry[8] & 0xFFFF;
    int first = entry[12] & 0xFFFF;
    if (mode == 2)
    {
      int target;
      if (forward) {
        int used = 0;
        int last = first;
        // last trails first by one step, so it ends on the last line whose cumulative height stays
        // under the box; if even the first line does not fit, last stays at first and nothing
        // moves.
        for (; first < lines.length - 1 && (used += lines[(first + 1)][1]) < height; first++)
        {
          last = first;
        }
        int endUsed = 0;
        int lastFirst = lines.length - 2;
        for (int line = lines.length - 2; line >= 0 && (endUsed += lines[(line + 1)][1]) < height; line--)
        {
          lastFirst = line;
        }
        target = Math.min(last, lastFirst);
      } else {
        int used = 0;
        int last = first;
        for (; first >= 0 && (used += lines[(first + 1)][1]) < height; first--)
        {
          last = first;
        }
        target = last;
      }
      entry[12] = (short)target;
    }
  }
}
