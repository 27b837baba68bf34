/*
 * Keeps an ordered, growable array of MenuItems, stacks the visible ones vertically on a shared
 * MenuCanvas, tracks one selected item, and turns key and pointer input into selection moves and
 * scroll changes. addItem and removeItem only set needsLayout. The layout itself runs later, when
 * show, paint, handlePointer or equalizeWidths find that flag set. layout() assigns each visible
 * item's top, computes totalHeight, the widest item, the first and last selectable indices and the
 * scroll flags, and passes the content size to the canvas when this container is current. The
 * static init must run before show or handlePointer, because both use menuCanvas. Subclasses must
 * implement onHide and may override the empty hooks.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ListContainer
{
  // Layout and selection captured by saveState()
  private int             savedMaxItemExtent;
  private int             savedTotalHeight;
  private int             savedSelectedIndex;

  public void build()
  {
  }

  public void onItemAdded(MenuItem item)
  {
  }

  public void onItemRemoved(MenuItem item)
  {
  }

  public void onItemChanged(MenuItem item)
  {
  }

  public void onItemSelected(MenuItem item)
  {
  }

  public void onFieldNavigated(MenuItem item)
  {
  }

  public void onFieldCommitted(MenuItem item)
  {
  }

  public void onChildEvent(ListContainer container, int code)
  {
  }

  public void paintOverlay(Graphics g, int y, int x, int offset)
  {
  }

  public void onShow()
  {
  }

  public abstract void onHide();

  /**
   * Stores the canvas and midlet in static fields, so every container shares them.
   */
  public static final void init(NAM_Midlet caller)
  {
    menuCanvas = NAM_Midlet.canvas;
    midlet = caller;
  }

  /**
   * Stores the layout metrics together with the scroll position, so restoreState can tell whether
   * the same layout has come back.
   */
  public final void saveState()
  {
    savedMaxItemExtent = maxItemExtent;
    savedTotalHeight = totalHeight;
    savedSelectedIndex = selectedIndex;
    savedScrollX = MenuCanvas.getScrollX();
    savedScrollY = MenuCanvas.getScrollY();
  }

  // Restores the saved scroll position only if the layout and selection are unchanged
  public final void restoreState()
  {
    // For example, after an item is added, totalHeight differs and the old scroll offset could
    // point past the content, so nothing is restored.
    if (savedMaxItemExtent != maxItemExtent || savedTotalHeight != totalHeight || savedSelectedIndex != selectedIndex)
      return;

    MenuCanvas.setScroll(savedScrollX, savedScrollY);
  }

  /**
   * The array is created lazily with room for four. Null items and items already present (compared
   * by identity) are ignored. The item gets a back-reference to this container.
   */
  public final void addItem(MenuItem item)
  {
    if (items == null)
    {
      items = new MenuItem[4];
      itemCount = 0;
    }

    if (item == null || indexOf(item) >= 0)
      return;

    // A full array grows by four. Adding a fifth item copies the four entries into a new array of
    // eight.
    if (itemCount == items.length)
    {
      MenuItem[] tempItems = new MenuItem[itemCount + 4];
      for (int i = 0; i < itemCount; i++)
        tempItems[i] = items[i];

      items = tempItems;
    }

    item.container = this;
    items[itemCount++] = item;

    needsLayout = true;
  }

  public final void removeItem(MenuItem item)
  {
    if (items == null || item == null)
      return;

    int remIdx;
    // This is a linear identity search. remIdx ends equal to itemCount when the item is absent.
    for (remIdx = 0; remIdx < itemCount && items[remIdx] != item; remIdx++);

    if (remIdx == itemCount)
      return;

    // The selection stays on its item; removing the selected item leaves none selected.
    if (remIdx < selectedIndex)
      selectedIndex--;
    else if (remIdx == selectedIndex)
      selectedIndex = -1;

    // Later entries shift one slot left. The freed last slot is nulled so the array no longer
    // references the removed item.
    for (remIdx++; remIdx < itemCount; remIdx++)
      items[remIdx - 1] = items[remIdx];

    items[--itemCount] = null;

    item.container = null;

    needsLayout = true;
  }

  /**
   * Gives every item of the given mode the width of the widest such item. If no item matches,
   * nothing is changed. Layout runs here only when needsLayout is set at that point.
   */
  public final void equalizeWidths(int mode)
  {
    int maxItemWidth = 0;
    
    // Pass 1
    for (int i = 0; i < itemCount; i++)
      if (items[i].mode == mode)
        if (maxItemWidth < items[i].width)
          maxItemWidth = items[i].width;

    // Pass 2
    for (int i = 0; i < itemCount; i++)
      if (items[i].mode == mode)
        items[i].setWidth(maxItemWidth);

    // Pass 3
    if (needsLayout)
      layout();
  }

  /**
   * Invalid indices and invisible items are ignored. Selectability is not checked. Every other
   * item is deselected, so at most one item is marked selected.
   */
  public final void selectItem(int index)
  {
    if (index < 0 || index >= itemCount)
      return;

    if (items == null)
      return;

    if (!items[index].visible)
      return;

    for (int i = 0; i < itemCount; i++)
      if (i != index)
        items[i].setSelected(false);

    items[index].setSelected(true);
    selectedIndex = index;
  }

  public final void scrollToItem(int index)
  {
    if (!MenuCanvas.isScrollableY())
      return;

    if (index < 0 || index >= itemCount)
      return;

    if (items == null)
      return;

    if (!items[index].visible)
      return;

    int itemOffset = items[index].top;
    int itemHeight = items[index].height;

    // The first selectable item (or item 0 when no item is selectable) snaps the view to the top.
    // The last selectable item snaps it to the bottom. The fine adjustment below then runs from
    // that offset.
    if (index != firstSelectable && (firstSelectable >= 0 || index != 0))
    {
      if (index == lastSelectable)
        MenuCanvas.setScrollY(MenuCanvas.getMaxScrollY());
    }
    else
    {
      MenuCanvas.setScrollY((short)0);
    }

    int lineHeight = items[index].getFont().getHeight();
    short scroll = MenuCanvas.getScrollY();
    short maxOffset = MenuCanvas.getMaxScrollY();
    int itemTop = itemOffset - scroll;
    int itemBot = itemHeight + (short)(itemTop + lineHeight);

    // Moves the view up one pixel at a time until the item's top is visible or the scroll reaches
    // 0.
    while (itemTop < 0 && scroll != 0)
    {
      scroll--;
      itemTop++;
    }

    // Moves the view down one pixel at a time. It stops once the item's top reaches the view top,
    // so a tall item keeps its top visible.
    while (itemBot > MenuCanvas.viewHeight && itemTop >= 0 && scroll < maxOffset)
    {
      scroll++;
      itemTop--;
      itemBot--;
    }

    MenuCanvas.setScrollY(scroll);
  }

  public void show()
  {
    // Without a pending layout, the view is reset to the top. A layout, when one is needed,
    // replaces that reset.
    if (needsLayout)
      layout();
    else if (MenuCanvas.isScrollableY())
    {
      MenuCanvas.setScrollY((short)0);
    }

    // An invalid selection falls back to firstSelectable, then to firstVisible.
    if (selectedIndex < 0 || !items[selectedIndex].visible || !items[selectedIndex].selectable)
    {
      selectedIndex = firstSelectable;
      if (selectedIndex < 0)
        selectedIndex = firstVisible;
    }

    selectItem(selectedIndex);

    // Makes this the current container, which is the one layout() reports content size to.
    menuCanvas.setCurrent(this);
  }

  // FIRE goes to the selected item, UP/DOWN move the selection, LEFT/RIGHT scroll
  public boolean handleKey(int key, int action)
  {
    // Returns true when the key was consumed. It returns false when nothing is selected or no item
    // is selectable, leaving the key to the caller.
    int previousIndex = selectedIndex;
    if (previousIndex < 0 || firstSelectable < 0)
      return false;

    MenuItem selectedItem = items[previousIndex];
    short showOffset = MenuCanvas.getScrollY();
    // The selected item's top in view coordinates. A negative value means it starts above the
    // view.
    int realY = selectedItem.top - showOffset;

    if (!selectedItem.visible )
      return false;

    if (action == Canvas.FIRE)
    {
      // A partly hidden item is scrolled into view before the item handles FIRE.
      if (MenuCanvas.isScrollableY() && (realY < 0 || realY + selectedItem.height > MenuCanvas.viewHeight))
        scrollToItem(previousIndex);

      return selectedItem.handleKey(key, action);
    }

    // Every other key is offered to the selected item first, so it can use arrows itself.
    if (selectedItem.handleKey(key, action))
      return true;

    if (action == Canvas.LEFT || action == Canvas.RIGHT)
    {
      if (MenuCanvas.isScrollableX())
      {
        if (action == Canvas.RIGHT)
          MenuCanvas.setScrollX((short)(MenuCanvas.getScrollX() + selectedItem.getFont().getHeight()));
        else
          MenuCanvas.setScrollX((short)(MenuCanvas.getScrollX() - selectedItem.getFont().getHeight()));
        return true;
      }
    }

    if (action != Canvas.UP && action != Canvas.DOWN)
      return false;

    boolean up = (action == Canvas.UP);
    boolean nothingScrolled = false;

    // Without vertical scrolling, the selection cycles through firstSelectable..lastSelectable and
    // skips invisible or unselectable items. With first 1 and last 4, DOWN from 4 wraps to 1.
    // Reaching previousIndex stops the loop, so a lone selectable item stays selected.
    if (!MenuCanvas.isScrollableY())
    {
      if (!up)
      {
        do
        {
          selectedIndex++;
          if (selectedIndex > lastSelectable)
            selectedIndex = firstSelectable;
        }
        while ((!items[selectedIndex].visible || !items[selectedIndex].selectable) && selectedIndex != previousIndex);
      }
      else
      {
        do
        {
          selectedIndex--;
          if (selectedIndex < firstSelectable)
            selectedIndex = lastSelectable;
        }
        while ((!items[selectedIndex].visible || !items[selectedIndex].selectable) && selectedIndex != previousIndex);
      }

      items[previousIndex].setSelected(false);
      items[selectedIndex].setSelected(true);

      return true;
    }

    int maxVisibleY = MenuCanvas.viewHeight;

    // A horizontal scrollbar takes space from the usable height.
    if (MenuCanvas.isScrollableX())
      maxVisibleY -= MenuCanvas.scrollbarSize;

    // The first key press at either end of the list is refused once
    if (up)
    {
      if (selectedIndex == firstSelectable && !edgeReached && showOffset == 0)
      {
        // Returning false lets the caller react to the edge. The next press in the same direction
        // is handled and wraps around. Any other handled move clears the flag.
        edgeReached = true;
        return false;
      }
      else
        edgeReached = false;
    }
    else
    {
      if (selectedIndex == lastSelectable && !edgeReached && showOffset == MenuCanvas.getMaxScrollY())
      {
        edgeReached = true;
        return false;
      }
      else
        edgeReached = false;
    }

    // While the selected item is still partly hidden in the direction of travel, the view scrolls
    // one line and the selection stays. Example: UP with realY -10, scroll 40 and font 16 gives
    // scroll 24.
    if (selectedItem.selectable)
    {
      if (up)
      {
        if (realY < 0 || selectedIndex == firstSelectable && showOffset != 0)
        {
          MenuCanvas.setScrollY((short)(showOffset - selectedItem.getFont().getHeight()));
          return true;
        }
      }
      else
    if (realY + selectedItem.height > maxVisibleY || selectedIndex == lastSelectable && showOffset != MenuCanvas.getMaxScrollY())
        {
          MenuCanvas.setScrollY((short)(showOffset + selectedItem.getFont().getHeight()));
          return true;
        }
    }


    if (firstSelectable >= 0)
    {
      int i = selectedIndex;
      // nothingScrolled turns false once the view has been moved past an unselectable item. The
      // final alignment then does not move it a second time.
      nothingScrolled = true;

      if (up)
      {
        while (true)
        {
          i--;

          // Moving above index 0 wraps to the last selectable item and scrolls to the bottom.
          if (i < 0)
          {
            items[selectedIndex].setSelected(false);
            selectedIndex = lastSelectable;
            items[selectedIndex].setSelected(true);
            MenuCanvas.setScrollY(MenuCanvas.getMaxScrollY());
            return true;
          }

          if (!items[i].visible)
            continue;

          realY = items[i].top - showOffset;

          if (!items[i].selectable)
          {
            // Unselectable items above the view are scrolled past by their full height. An item
            // taller than the view is scrolled by one line, and the search stops there.
            if (realY < 0)
              if (items[i].height >= maxVisibleY)
              {
                MenuCanvas.setScrollY((short)(showOffset - items[i].getFont().getHeight()));
                return true;
              }
              else
              {
                MenuCanvas.setScrollY((short)(showOffset - items[i].height));
                showOffset = MenuCanvas.getScrollY();
                nothingScrolled = false;
              }
            continue;
          }

          items[selectedIndex].setSelected(false);
          selectedIndex = i;
          items[selectedIndex].setSelected(true);

          // An item above the view that is taller than the view gets its bottom aligned with the
          // view's bottom. A shorter item gets its top aligned with the view's top, but only if
          // nothing was scrolled. Example: top 30, height 20, scroll 50 gives scroll 30.
          if (realY < 0)
            if (items[selectedIndex].height >= maxVisibleY)
              MenuCanvas.setScrollY((short)(items[i].top + items[i].height - maxVisibleY));
            else if (nothingScrolled)
              MenuCanvas.setScrollY((short)items[i].top);

          return true;
        }
      }

      // The downward search mirrors the upward one. Moving past the last item wraps to
      // firstSelectable and scroll 0.
      while (true)
      {
        i++;

        if (i >= itemCount)
        {
          items[selectedIndex].setSelected(false);
          selectedIndex = firstSelectable;
          items[selectedIndex].setSelected(true);
          MenuCanvas.setScrollY((short)0);
          return true;
        }

        if (!items[i].visible)
          continue;

        // In the downward search, realY is the item's bottom edge in view coordinates.
        realY = items[i].top + items[i].height - showOffset;

        if (!items[i].selectable)
        {
          if (realY > maxVisibleY)
            if (items[i].height >= maxVisibleY)
            {
              MenuCanvas.setScrollY((short)(showOffset + items[i].getFont().getHeight()));
              return true;
            }
            else
            {
              MenuCanvas.setScrollY((short)(showOffset + items[i].height));
              showOffset = MenuCanvas.getScrollY();
              nothingScrolled = false;
            }
          continue;
        }

        items[selectedIndex].setSelected(false);
        selectedIndex = i;
        items[selectedIndex].setSelected(true);

        // An item below the view that is shorter than the view scrolls the view down by the item's
        // height. A taller item moves its top to the view's top, but only if nothing was scrolled.
        if (realY > maxVisibleY)
          if (items[selectedIndex].height < maxVisibleY)
            MenuCanvas.setScrollY((short)(showOffset + items[i].height));
          else if (nothingScrolled)
            MenuCanvas.setScrollY((short)items[i].top);

        return true;
      }
    }

    return false;
  }

  /**
   * y is a screen coordinate. The method adds up the heights of the visible items from the content
   * origin to find the item that was hit. A tap below every item does nothing.
   */
  public final void handlePointer(int y)
  {
    if (items == null)
      return;

    if (needsLayout)
      layout();

    int itemTop = MenuCanvas.getContentY(0);
    int topBar = 0;

    for (int i = 0; i < itemCount; i++)
    {
      if (items[i] == null)
        continue;

      if (!items[i].visible)
        continue;

      int itemBottom = itemTop + items[i].height;
      // Both edges count, so a y exactly on a boundary hits the upper item.
      if (y < itemTop || y > itemBottom)
      {
        itemTop = itemBottom;
        continue;
      }

      if (items[i].selectable)
      {
        // The first tap on a selectable item only selects it. A further tap sends KEY_NUM6 if
        // the item has an action, and every other case sends KEY_NUM5.
        if (i != selectedIndex)
        {
          selectItem(i);
          if (itemBottom >= totalHeight && itemTop != 0)
            scrollToItem(i);

          menuCanvas.repaint();
          return;
        }

        if (items[i].hasAction())
        {
          menuCanvas.keyPressed(Canvas.KEY_NUM6);
          return;
        }
      }

      // Unselectable items send KEY_NUM5 on the first tap.
      menuCanvas.keyPressed(Canvas.KEY_NUM5);
      return;
    }
  }

  public final void layout()
  {
    // The flag is cleared first, so calls made from inside layout do not lay out again.
    needsLayout = false;

    firstVisible = -1;
    lastSelectable = -1;
    firstSelectable = -1;

    totalHeight = 0;
    maxItemExtent = 0;
    overflows = hasScrollbar = false;

    for (int i = 0; i < itemCount; i++)
    {
      if (items[i] == null)
        continue;

      if (!items[i].visible)
        continue;

      // Visible items stack without gaps. With heights 20, hidden, 30, the tops are 0 and 20, and
      // totalHeight is 50.
      items[i].top = totalHeight;
      totalHeight += items[i].height;

      if (maxItemExtent < items[i].width)
        maxItemExtent = items[i].width;

      if (firstVisible < 0)
        firstVisible = i;

      if (!items[i].selectable)
        continue;

      // lastSelectable is set only from the second selectable item onward. The line below covers
      // the case of a single selectable item.
      if (firstSelectable < 0)
        firstSelectable = i;
      else
        lastSelectable = i;
    }

    if (lastSelectable < 0 && firstSelectable >= 0)
      lastSelectable = firstSelectable;

    if (lastSelectable >= 0 && firstSelectable < 0)
      firstSelectable = lastSelectable;

    int scrollThreshold = totalHeight;

    // The widest item needs a horizontal scrollbar once it reaches viewWidth plus scrollbarSize,
    // and that bar's height counts toward vertical overflow. Example: viewWidth 100, bar 6, widest
    // 103 fails this check. If the content still overflows vertically, the check below sets
    // hasScrollbar, since 103 ≥ 100.
    if (maxItemExtent >= MenuCanvas.viewWidth + MenuCanvas.scrollbarSize)
    {
      hasScrollbar = true;
      scrollThreshold += MenuCanvas.scrollbarSize;
    }

    if (scrollThreshold >= MenuCanvas.viewHeight)
    {
      overflows = true;

      if (!hasScrollbar && maxItemExtent >= MenuCanvas.viewWidth)
      {
        hasScrollbar = true;
      }
    }

    // A selection made invalid by a change in visibility moves to firstSelectable. selectItem
    // ignores -1.
    if (selectedIndex >= 0 && (!items[selectedIndex].visible || !items[selectedIndex].selectable))
      selectItem(firstSelectable);

    // Only the current container passes its content size to the canvas.
    if (MenuCanvas.getCurrent() != this)
      return;

    MenuCanvas.setContentSize(maxItemExtent, totalHeight);
  }

  /**
   * Recomputes only the index bounds, leaving tops and totalHeight alone. Unless force is set, a
   * selected changed item hands the selection forward to another visible, selectable item.
   * Example: selectable items 1, 3 and 5, with 3 changed while selected, gives a search from 4
   * that selects 5.
   */
  public final void refreshSelection(MenuItem item, boolean force)
  {
    int findIndex = indexOf(item);

    if (findIndex < 0)
      return;

    int newFirstVisible = -1;
    int newLastSelectable = -1;
    int newFirstSelectable = -1;

    for (int i = 0; i < itemCount; i++)
    {
      if (items[i] == null)
        continue;

      if (!items[i].visible)
        continue;

      if (newFirstVisible < 0)
        newFirstVisible = i;

      if (!items[i].selectable)
        continue;

      if (newFirstSelectable < 0)
        newFirstSelectable = i;
      else
        newLastSelectable = i;
    }

    this.firstVisible = newFirstVisible;
    this.lastSelectable = newLastSelectable;
    this.firstSelectable = newFirstSelectable;

    // One selectable item is both the first and the last, as in layout().
    if (lastSelectable < 0)
      lastSelectable = firstSelectable;

    // Move the selection away from the changed item
    if (!force)
      if (findIndex == selectedIndex)
        if (firstSelectable >= 0)
        {
          int i = findIndex + 1;

          if (i >= items.length)
            i = 0;

          // The search wraps from past lastSelectable to firstSelectable and ends when it returns
          // to findIndex, so the changed item is never reselected. If no candidate exists, the
          // selection is left unchanged.
          do
          {
            if (items[i] != null)
              if (items[i].visible)
                if (items[i].selectable)
                {
                  selectItem(i);
                  return;
                }

            i++;

            if (i > lastSelectable)
              i = this.firstSelectable;
          }
          while (i != findIndex);
        }
  }

  /**
   * Items are compared by identity, not equals. The result is -1 when the item is absent or the
   * list is empty.
   */
  public final int indexOf(MenuItem item)
  {
    int i = 0;
    while ((i < itemCount) && (items[i] != item))
      i++;

    if (i < itemCount)
      return i;
    else
      return -1;
  }

  public void clear()
  {
    if (items == null)
      return;

    // Each item is detached and disposed. The array is kept so its capacity can be reused.
    for (int i = 0; i < itemCount; i++)
    {
      if (items[i] == null)
        continue;

      items[i].container = null;
      items[i].dispose();
      items[i] = null;
    }

    // The list is empty again, so a screen can be built anew.
    itemCount = 0;
    selectedIndex = -1;
  }

  public final void paint(Graphics g)
  {
    if (items == null)
      return;

    if (needsLayout)
      layout();

    // Items are painted top-down from the content origin. Items lying wholly above the view are
    // skipped, and the loop stops once y passes the view's bottom.
    int y = MenuCanvas.getContentY(0);

    for (int i = 0; i < itemCount; i++)
    {
      if (items[i] != null && items[i].visible)
      {
        if (y + items[i].height >= 0)
          items[i].paint(g, y);

        y += items[i].height;
      }

      if (y > MenuCanvas.viewHeight)
        break;
    }
  }

  /**
   * Set by init and shared by every container.
   */
  public static MenuCanvas menuCanvas;
  public static NAM_Midlet midlet;
  /**
   * -1 means nothing is selected.
   */
  public int selectedIndex = -1;
  /**
   * firstSelectable, lastSelectable and firstVisible are item indices set by layout or
   * refreshSelection. Each is -1 when there is no such item.
   */
  public int firstSelectable;
  public int lastSelectable;
  public int firstVisible;
  /**
   * Width of the widest visible item, computed in layout.
   */
  public int maxItemExtent;
  private short savedScrollX;
  private short savedScrollY;
  /**
   * One-shot flag that makes handleKey refuse the first press at either end of the list.
   */
  public boolean edgeReached;
  public boolean hasScrollbar;
  public boolean needsLayout;
  public boolean overflows;
  /**
   * Sum of the heights of the visible items.
   */
  public int totalHeight;
  public int itemCount;
  /**
   * Only the first itemCount entries are in use. The capacity grows four slots at a time.
   */
  public MenuItem[] items;
}
