package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item a ListContainer holds. Items with cursor positions (fieldCount > 0) are edited
 * digit by digit: FIRE starts and ends editing, LEFT/RIGHT move the cursor.
 */
public abstract class MenuItem
{
  public ListContainer container;
  // Offset within the content, set by ListContainer.layout()
  public int top;
  public int width;
  public int height;
  // Space below the item, counted in height
  public int padding;
  // Kind of item: 1 progress bar, 2 text, 3 button, 4 date, 5 choice, 6 time zone, 7 check box,
  // 10 coordinate, 11 text list, 12 text input, 13 image
  public int mode;
  public boolean selectable;
  public boolean visible = true;
  public boolean selected;
  // Set once the item has been painted
  public boolean laidOut;
  public boolean hasValue = true;
  public char[] text;
  public int[] layout;
  // Cursor position while editing, -1 when not editing
  public byte cursor = -1;
  public int fieldCount;

  public abstract void paint(Graphics g, int y, int x);

  public void paint(Graphics g, int y)
  {
    int x = MenuCanvas.alignOffset(width);
    laidOut = true;

    // Buttons draw their own pressed look.
    if (selected && selectable && mode != 3)
    {
      g.setColor(NAM_Midlet.DEF_PEN3);
      g.fillRect(x - 2, y, width + 4, height);
    }

    g.setFont(getFont());
    g.setColor(NAM_Midlet.DEF_PEN);
    paint(g, y, x);
  }

  // action is the game action
  public boolean handleKey(int key, int action)
  {
    if (!selectable || !visible)
      return false;

    if (action == Canvas.FIRE)
    {
      if (mode == 3)
      {
        if (container != null)
          container.onItemSelected(this);
        return true;
      }

      if (fieldCount <= 0)
        return false;

      if (cursor < 0)
        cursor = 0;
      else
      {
        cursor = -1;
        if (container != null)
          container.onFieldCommitted(this);
      }
      return true;
    }

    if (cursor >= 0 && (action == Canvas.LEFT || action == Canvas.RIGHT))
    {
      // The cursor wraps at both ends.
      cursor += (action == Canvas.RIGHT) ? 1 : -1;
      if (cursor >= fieldCount)
        cursor = 0;
      if (cursor < 0)
        cursor = (byte)(fieldCount - 1);

      if (container != null)
        container.onFieldNavigated(this);
      return true;
    }

    return false;
  }

  public void setSelected(boolean selected)
  {
    this.selected = selected;

    // Leaving the item ends its editing.
    if (!selected && cursor >= 0)
    {
      cursor = -1;
      if (container != null)
        container.onFieldCommitted(this);
    }
  }

  public void setVisible(boolean visible)
  {
    if (this.visible == visible)
      return;

    this.visible = visible;
    if (container != null)
      container.needsLayout = true;
  }

  // A disabled item can't take the selection, which moves off it.
  public void setActive(boolean active)
  {
    selectable = active;
    if (container != null)
      container.refreshSelection(this, active);
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public void addPadding(int pad)
  {
    padding += pad;
    height += pad;
    if (container != null)
      container.needsLayout = true;
  }

  public Font getFont()
  {
    return NAM_Midlet.DEF_FONT;
  }

  // True when a tap on the selected item should step it rather than fire it
  public boolean hasAction()
  {
    return false;
  }

  public void dispose()
  {
    text = null;
    layout = null;
  }

  /**
   * Steps the decimal digit at pos (0 is the leftmost of digits) up or down. A step past max or
   * min stops there, and a step from max or min wraps to the other limit.
   */
  public static int stepValue(int max, int min, int value, byte digits, byte pos, boolean up)
  {
    int step = 1;
    for (int i = pos + 1; i < digits; i++)
      step *= 10;

    if (up)
    {
      if (value >= max)
        return min;
      value += step;
      return value > max ? max : value;
    }

    if (value <= min)
      return max;
    value -= step;
    return value < min ? min : value;
  }

  // Draws value as zero-padded digits, the one at the cursor highlighted; returns the width drawn.
  public final int drawField(Graphics g, int x, int y, int value, int digits, int firstPos)
  {
    int w = NAM_Midlet.DEF_FONT.charWidth('8');

    for (int i = digits - 1; i >= 0; i--)
    {
      char c = (char)('0' + value % 10);
      value /= 10;
      drawCursor(g, x + i * w, y, w, NAM_Midlet.DEF_FONT.getHeight(), firstPos + i);
      g.drawChar(c, x + i * w + ((w - NAM_Midlet.DEF_FONT.charWidth(c)) >> 1), y, Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(NAM_Midlet.DEF_PEN);
    return digits * w;
  }

  // Highlights the box when the cursor is on pos, and sets the pen for what is drawn in it.
  public final void drawCursor(Graphics g, int x, int y, int w, int h, int pos)
  {
    if (cursor != pos)
    {
      g.setColor(NAM_Midlet.DEF_PEN);
      return;
    }

    g.setColor(NAM_Midlet.DEF_HLPAPER);
    g.fillRect(x, y, w, h);
    g.setColor(NAM_Midlet.DEF_HLPEN);
  }
}
