package unnamed;

import NAM_UI.NAM_Midlet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text layout and drawing, and date and clock text.
 */
public final class UiUtils
{
  /**
   * Registration count: while it is under 30 the un-registered notice replaces the sun or the moon
   * text.
   */
  public static int idleCount;

  // Month names, three chars each
  public static final char[] monthNames = "JanFebMarAprMayJunJulAugSepOctNovDec".toCharArray();
  // Width of the widest month name
  public static int monthWidth;

  static
  {
    for (int i = 0; i < 36; i += 3)
      if (monthWidth < NAM_Midlet.DEF_FONT.charsWidth(monthNames, i, 3))
        monthWidth = NAM_Midlet.DEF_FONT.charsWidth(monthNames, i, 3);
  }

  public static Display display()
  {
    return Display.getDisplay(ListContainer.midlet);
  }

  /**
   * Breaks text[from..to) into lines at '\n' and, when maxWidth >= 0, at spaces to fit maxWidth.
   * layout[0..2] are the first line's start, end and width, layout[3] the line count, layout[4] the
   * line height and layout[5] the widest line; each further line adds its start, end and width.
   */
  public static int[] wrapText(char[] text, Font font, int maxWidth, int from, int to)
  {
    int[] layout = new int[6];
    int lines = 0;
    int start = from;

    do
    {
      int end = start;
      int lastSpace = -1;
      int w = 0;

      while (end < to && text[end] != '\n')
      {
        int cw = font.charWidth(text[end]);
        if (maxWidth >= 0 && w + cw > maxWidth && end > start)
          break;
        if (text[end] == ' ')
          lastSpace = end;
        w += cw;
        end++;
      }

      int next = end + 1;
      if (end < to && text[end] != '\n')
      {
        // A word that doesn't fit goes to the next line; a word longer than a line is broken.
        if (lastSpace > start)
          next = (end = lastSpace) + 1;
        else
          next = end;
      }

      int p = lines == 0 ? 0 : 3 + 3 * lines;
      if (p + 3 > layout.length)
      {
        int[] bigger = new int[layout.length + 24];
        System.arraycopy(layout, 0, bigger, 0, layout.length);
        layout = bigger;
      }
      layout[p] = start;
      layout[p + 1] = end;
      layout[p + 2] = font.charsWidth(text, start, end - start);
      if (layout[5] < layout[p + 2])
        layout[5] = layout[p + 2];

      lines++;
      start = next;
    }
    while (start < to);

    layout[3] = lines;
    layout[4] = font.getHeight();

    int[] exact = new int[3 + 3 * lines];
    System.arraycopy(layout, 0, exact, 0, exact.length);
    return exact;
  }

  // align 0 left, 1 centre, 2 right, within the widest line
  public static void drawText(Graphics g, byte align, int x, int y, char[] text, int[] layout, int firstLine)
  {
    for (int i = firstLine; i < layout[3]; i++)
    {
      int p = i == 0 ? 0 : 3 + 3 * i;
      int offset = align == 0 ? 0 : (layout[5] - layout[p + 2]) >> (2 - align);
      g.drawChars(text, layout[p], layout[p + 1] - layout[p], x + offset, y + (i - firstLine) * layout[4], Graphics.TOP | Graphics.LEFT);
    }
  }

  private static Calendar calendar(long ms)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date(ms));
    return c;
  }

  // day << 24 | month << 16 | year, month 0-11, of the UTC day
  public static long packDate(long ms)
  {
    Calendar c = calendar(ms);
    return (long)c.get(Calendar.DAY_OF_MONTH) << 24 | c.get(Calendar.MONTH) << 16 | c.get(Calendar.YEAR);
  }

  // Start of the packed UTC day
  public static long unpackDate(long packed)
  {
    Calendar c = calendar(0);
    c.set(Calendar.YEAR, (int)(packed & 0xffff));
    c.set(Calendar.MONTH, (int)(packed >> 16 & 0xff));
    c.set(Calendar.DAY_OF_MONTH, (int)(packed >> 24 & 0xff));
    return c.getTime().getTime();
  }

  private static void appendTwo(StringBuffer sb, int n)
  {
    if (n < 10)
      sb.append('0');
    sb.append(n);
  }

  // HH:MM, or HH:MM:SS
  public static void appendClock(StringBuffer sb, long ms, boolean seconds)
  {
    Calendar c = calendar(ms);
    appendTwo(sb, c.get(Calendar.HOUR_OF_DAY));
    sb.append(':');
    appendTwo(sb, c.get(Calendar.MINUTE));
    if (seconds)
    {
      sb.append(':');
      appendTwo(sb, c.get(Calendar.SECOND));
    }
  }

  // 17 Dec 2026, or 17 Dec
  public static void appendDate(StringBuffer sb, long ms, boolean year)
  {
    Calendar c = calendar(ms);
    sb.append(c.get(Calendar.DAY_OF_MONTH));
    sb.append(' ');
    sb.append(monthNames, c.get(Calendar.MONTH) * 3, 3);
    if (year)
    {
      sb.append(' ');
      sb.append(c.get(Calendar.YEAR));
    }
  }
}
