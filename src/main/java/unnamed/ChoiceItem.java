/*
 * Draws two labels on one line, three space widths apart, with the chosen one on a highlight box,
 * and flips the choice when FIRE, LEFT or RIGHT is pressed, telling its container through
 * onItemChanged.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A choice of two labels, the chosen one highlighted. FIRE, LEFT and RIGHT flip it.
 */
public final class ChoiceItem extends MenuItem
{
  // True when the first label is chosen
  public boolean firstChosen;

  private final char[] first;
  private final char[] second;

  public ChoiceItem(char[] first, char[] second, boolean initial)
  {
    this.first = first;
    this.second = second;
    firstChosen = initial;
    selectable = true;
    mode = 5;
    height = NAM_Midlet.DEF_FONT.getHeight() + padding;
    // The width matches what paint draws: the first label, the three-space gap, then the second
    // label.
    width = NAM_Midlet.DEF_FONT.charsWidth(first, 0, first.length) + NAM_Midlet.DEF_FONT.charWidth(' ') * 3
        + NAM_Midlet.DEF_FONT.charsWidth(second, 0, second.length);
  }

  public final void paint(Graphics g, int y, int x)
  {
    x = drawLabel(g, x, y, first, firstChosen);
    drawLabel(g, x + NAM_Midlet.DEF_FONT.charWidth(' ') * 3, y, second, !firstChosen);
  }

  /**
   * Returns the x just past the label, so paint can place the second label after the gap; the box
   * reaches one pixel past each side.
   */
  private int drawLabel(Graphics g, int x, int y, char[] label, boolean chosen)
  {
    int w = NAM_Midlet.DEF_FONT.charsWidth(label, 0, label.length);
    if (chosen)
    {
      g.setColor(NAM_Midlet.DEF_HLPAPER);
      g.fillRect(x - 1, y, w + 2, NAM_Midlet.DEF_FONT.getHeight());
    }
    g.setColor(chosen ? NAM_Midlet.DEF_HLPEN : NAM_Midlet.DEF_PEN);
    g.drawChars(label, 0, label.length, x, y, Graphics.TOP | Graphics.LEFT);
    return x + w;
  }

  public final boolean handleKey(int key, int action)
  {
    // Other actions return false, so the canvas may still use UP and DOWN to scroll.
    if (!selectable || !visible || (action != Canvas.FIRE && action != Canvas.LEFT && action != Canvas.RIGHT))
      return false;

    firstChosen = !firstChosen;
    if (container != null)
      container.onItemChanged(this);
    return true;
  }
}
