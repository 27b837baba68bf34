/*
 * Holds the view size, the content size and the scroll of the one ListContainer on show in static
 * fields, and draws that screen with proportional scroll bars. setCurrent swaps screens (saveState
 * and onHide on the old one, onShow on the new one, scroll reset to zero) and lays the screen out.
 * setContentSize keeps viewHeight and the clamped scroll in step with the content. Keys go to the
 * screen first, and only UP or DOWN that it leaves alone scroll by one font line.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas: shows the current ListContainer, scrolled within its content, and hands it the
 * keys and taps.
 */
public final class MenuCanvas extends Canvas
{
  // Usable text width
  public static int width;
  public static int viewWidth;
  public static int viewHeight;
  public static int canvasHeight;
  public static int scrollbarSize = 4;
  public static boolean compact;

  private static ListContainer current;
  private static int contentWidth;
  private static int contentHeight;
  private static short scrollX;
  private static short scrollY;

  public MenuCanvas()
  {
    canvasHeight = viewHeight = getHeight();
    // A strip scrollbarSize pixels wide on the right is kept for the vertical bar; a canvas 240
    // pixels wide gives viewWidth 236 and width 232.
    viewWidth = getWidth() - scrollbarSize;
    width = viewWidth - 4;
  }

  public static void setCompact(boolean on)
  {
    compact = on;
  }

  public static ListContainer getCurrent()
  {
    return current;
  }

  public static short getScrollX()
  {
    return scrollX;
  }

  public static short getScrollY()
  {
    return scrollY;
  }

  public static void setScroll(short x, short y)
  {
    setScrollX(x);
    setScrollY(y);
  }

  public static void setScrollX(short x)
  {
    // With content narrower than the view, max is negative, for example 200 - 236 = -36, and the
    // check below turns the scroll into 0.
    int max = contentWidth - viewWidth;
    scrollX = (short)(x > max ? max : x);
    if (scrollX < 0)
      scrollX = 0;
  }

  public static void setScrollY(short y)
  {
    short max = getMaxScrollY();
    scrollY = y > max ? max : y;
    if (scrollY < 0)
      scrollY = 0;
  }

  public static short getMaxScrollY()
  {
    return (short)(contentHeight > viewHeight ? contentHeight - viewHeight : 0);
  }

  public static boolean isScrollableX()
  {
    return contentWidth > viewWidth;
  }

  public static boolean isScrollableY()
  {
    return contentHeight > viewHeight;
  }

  // Screen y of a content y
  public static int getContentY(int y)
  {
    return y - scrollY;
  }

  public static void setContentSize(int w, int h)
  {
    contentWidth = w;
    contentHeight = h;
    // The bottom strip is taken for the horizontal bar before clamping, so the largest vertical
    // scroll allows for it.
    viewHeight = canvasHeight - (isScrollableX() ? scrollbarSize : 0);
    setScroll(scrollX, scrollY);
  }

  // x that centres something w wide in the content
  public static int alignOffset(int w)
  {
    // Narrow content is centred in the view, and wider content across its full width, shifted by
    // the scroll: a span of 236 and a w of 100 give 68 - scrollX.
    int span = contentWidth > viewWidth ? contentWidth : viewWidth;
    return ((span - w) >> 1) - scrollX;
  }

  public final void setCurrent(ListContainer list)
  {
    if (current != list)
    {
      if (current != null)
      {
        current.saveState();
        current.onHide();
      }
      current = list;
      scrollX = scrollY = 0;
      list.onShow();
    }
    list.layout();
    repaint();
  }

  // Shows an earlier screen again, with the scroll it had.
  public final void goBack(ListContainer list)
  {
    setCurrent(list);
    // Comes after setCurrent, which zeroes the scroll, so the restored state is not reset.
    list.restoreState();
    repaint();
  }

  protected final void paint(Graphics g)
  {
    g.setColor(NAM_Midlet.DEF_PAPER);
    g.fillRect(0, 0, getWidth(), getHeight());

    if (current == null)
      return;

    current.paint(g);

    g.setColor(NAM_Midlet.DEF_PEN3);
    if (isScrollableY())
      g.fillRect(viewWidth, scrollY * viewHeight / contentHeight, scrollbarSize, viewHeight * viewHeight / contentHeight);
    if (isScrollableX())
      g.fillRect(scrollX * viewWidth / contentWidth, viewHeight, viewWidth * viewWidth / contentWidth, scrollbarSize);
  }

  public final void keyPressed(int key)
  {
    int action = 0;
    try
    {
      action = getGameAction(key);
    }
    catch (IllegalArgumentException e)
    {
    }

    // UP/DOWN that the screen leaves alone scroll it by a line.
    if (current != null && !current.handleKey(key, action) && (action == UP || action == DOWN))
      setScrollY((short)(scrollY + (action == UP ? -1 : 1) * NAM_Midlet.DEF_FONT.getHeight()));

    repaint();
  }

  protected final void pointerPressed(int x, int y)
  {
    if (current != null)
      current.handlePointer(y);
  }
}
