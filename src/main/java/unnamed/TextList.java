package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one name of a list of records held in a byte array: `len, name[len]`, then extra more
 * bytes. LEFT/RIGHT step through the names; FIRE starts and ends the letter highlight (the
 * cursor), in which LEFT/RIGHT move the highlight and UP/DOWN jump to the next/previous name that
 * has the same letters before it and another letter there.
 */
public final class TextList extends MenuItem
{
  // Byte offset of the selected record, -1 when there is none
  public int selectedIndex = -1;
  // Offset of the first record
  public int dataOffset;

  private byte[] data;
  private int[] entries = new int[0];

  public TextList(byte[] data, int from, int to, int extra)
  {
    selectable = true;
    mode = 11;
    height = NAM_Midlet.DEF_FONT.getHeight() + padding;
    width = MenuCanvas.width - 8;
    setEntries(buildEntries(data, from, to, extra));
  }

  // Offsets of the records in data[from..to), each data[p] + extra + 2 bytes long
  public final int[] buildEntries(byte[] data, int from, int to, int extra)
  {
    this.data = data;
    dataOffset = from;

    int count = 0;
    for (int p = from; p < to; p += data[p] + extra + 2)
      count++;

    int[] offsets = new int[count];
    for (int i = 0, p = from; i < count; p += data[p] + extra + 2)
      offsets[i++] = p;
    return offsets;
  }

  public final void setEntries(int[] offsets)
  {
    entries = offsets;
    cursor = -1;
    selectedIndex = offsets.length > 0 ? offsets[0] : -1;
  }

  private int indexOf(int offset)
  {
    for (int i = 0; i < entries.length; i++)
      if (entries[i] == offset)
        return i;
    return -1;
  }

  // The record after offset; the last one wraps to the first
  public final int nextEntry(int offset)
  {
    return entries[(indexOf(offset) + 1) % entries.length];
  }

  public final boolean select(int offset)
  {
    if (indexOf(offset) < 0)
      return false;
    selectedIndex = offset;
    return true;
  }

  public final boolean hasAction()
  {
    return true;
  }

  public final boolean handleKey(int key, int action)
  {
    if (!selectable || !visible || entries.length == 0)
      return false;

    int i = indexOf(selectedIndex);
    int len = data[selectedIndex];

    if (action == Canvas.FIRE)
      cursor = (byte)(cursor < 0 ? 0 : -1);
    else if (cursor >= 0 && (action == Canvas.LEFT || action == Canvas.RIGHT))
      cursor = (byte)(action == Canvas.RIGHT ? (cursor + 1) % len : (cursor + len - 1) % len);
    else if (action == Canvas.LEFT || action == Canvas.RIGHT)
      change(entries[(i + (action == Canvas.RIGHT ? 1 : entries.length - 1)) % entries.length]);
    else if (cursor >= 0 && (action == Canvas.UP || action == Canvas.DOWN))
    {
      // UP looks forward, DOWN back, for the first name that differs first at the cursor
      for (int j = i + (action == Canvas.UP ? 1 : -1); j >= 0 && j < entries.length; j += (action == Canvas.UP ? 1 : -1))
        if (differsAt(entries[j], cursor))
        {
          change(entries[j]);
          break;
        }
    }
    else
      return false;

    return true;
  }

  private boolean differsAt(int entry, int pos)
  {
    if (data[entry] <= pos)
      return false;
    for (int k = 1; k <= pos; k++)
      if (data[entry + k] != data[selectedIndex + k])
        return false;
    return data[entry + pos + 1] != data[selectedIndex + pos + 1];
  }

  private void change(int offset)
  {
    selectedIndex = offset;
    if (cursor >= data[offset])
      cursor = (byte)(data[offset] - 1);
    if (container != null)
      container.onItemChanged(this);
  }

  public final void paint(Graphics g, int y, int x)
  {
    if (data == null || selectedIndex < 0)
      return;

    int h = NAM_Midlet.DEF_FONT.getHeight();
    g.drawChar('<', x, y, Graphics.TOP | Graphics.LEFT);
    g.drawChar('>', x + width, y, Graphics.TOP | Graphics.RIGHT);

    int len = data[selectedIndex];
    char[] name = new char[len];
    for (int k = 0; k < len; k++)
      name[k] = (char)(data[selectedIndex + 1 + k] & 0xFF);

    x += (width - NAM_Midlet.DEF_FONT.charsWidth(name, 0, len)) >> 1;
    for (int k = 0; k < len; k++)
    {
      drawCursor(g, x, y, NAM_Midlet.DEF_FONT.charWidth(name[k]), h, k);
      g.drawChar(name[k], x, y, Graphics.TOP | Graphics.LEFT);
      x += NAM_Midlet.DEF_FONT.charWidth(name[k]);
    }
    g.setColor(NAM_Midlet.DEF_PEN);
  }
}
