/*
 * Shows wrapped text as a plain label, a title, or a selectable button framed by a bevel. setText
 * wraps the text with UiUtils.wrapText for the current font and width limit, then derives width
 * and height from the result. setFont and setMaxWidth rewrap through setText, and paint draws the
 * stored layout. A height change marks the container for layout.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends MenuItem {

  private byte alignment;
  private int maxWidth;
  private boolean isTitle;
  private Font font;
  public int penColor;

  public TextItem(char[] text, int color) {
    // A coloured label is a plain, non-selectable item.
    this(text, false, false);
    penColor = color;
  }

  public TextItem(char[] text, boolean title) {
    this(text, title, false);
  }

  public TextItem(char[] text, boolean title, boolean active) {
    maxWidth = -1;
    isTitle = title;
    alignment = 1;
    if (active) {
      mode = 3;
      // A title's padding set below replaces this one.
      padding = MenuCanvas.compact ? 1 : 2;
      selectable = true;
    } else {
      mode = 2;
      selectable = false;
    }

    this.text = text;
    if (isTitle) {
      padding = MenuCanvas.compact ? 2 : 4;
      penColor = NAM_Midlet.DEF_PEN2;
      setFont(NAM_Midlet.DEF_TITLE);
    } else {
      penColor = NAM_Midlet.DEF_PEN;
      setFont(NAM_Midlet.DEF_FONT);
    }
  }

  public final void setFont(Font f) {
    if (f == font) {
      return;
    }
    if (f == null) {
      font = NAM_Midlet.DEF_FONT;
    } else {
      font = f;
    }
    setText(text);
  }

  public final void setText(char[] text) {
    int oldHeight = height;
    width = height = 0;
    // Null text clears the layout, so paint draws nothing.
    if (text == null) {
      this.text = null;
      layout = null;
      laidOut = false;
      return;
    }
    this.text = text;
    // Buttons wrap within the canvas width less 6, which is the 3 pixel frame margin that paint
    // draws on each side, and add 3 or 4 pixels of height for the frame.
    if (mode == 3) {
      if (maxWidth + 6 > MenuCanvas.width) {
        maxWidth = MenuCanvas.width - 6;
      }
      layout = UiUtils.wrapText(text, font, maxWidth < 0 ? MenuCanvas.width - 6 : maxWidth, 0, text.length);
      height = MenuCanvas.compact ? 3 : 4;
    } else {
      layout = UiUtils.wrapText(text, font, maxWidth, 0, text.length);
    }

    // layout[3] is multiplied by the line height, so it counts lines; the width is layout[5]
    // unless a width limit is set.
    height += font.getHeight() * layout[3];
    height += padding;
    if (maxWidth < 0) {
      width = layout[5];
    } else {
      width = maxWidth;
    }

    if (oldHeight != height && container != null) {
      container.needsLayout = true;
    }
  }

  public final void paint(Graphics g, int top, int left) {
    if (layout == null || text == null) {
      return;
    }

    g.setFont(font);
    if (mode == 3) {
      int margin = 3;
      // Bevel colours swap when selected to give a pressed look.
      g.setColor(selected ? NAM_Midlet.DEF_PEN3 : NAM_Midlet.DEF_PEN1);
      int x0 = left - margin;
      int x1 = left + width + margin;
      int y1 = top + (height - this.padding);
      g.drawLine(x1, top, x1, y1 - 1);
      g.drawLine(x0, y1, x1, y1);
      g.setColor(selected ? NAM_Midlet.DEF_PEN1 : NAM_Midlet.DEF_PEN3);
      g.drawLine(x0, top, x0, y1 - 1);
      g.drawLine(x0, top, x1, top);
      g.setColor(selected ? NAM_Midlet.DEF_HLPEN : penColor);
      // Button text is placed by MenuCanvas.alignOffset on its width rather than at the given
      // left.
      left = MenuCanvas.alignOffset(layout[5]);
      top += MenuCanvas.compact ? 1 : 2;
    } else {
      g.setColor(penColor);
    }

    UiUtils.drawText(g, alignment, left, top, text, layout, 0);
  }

  public final void setAlignment(byte alignment) {
    // Kept in the range 0 to 2, so 4 becomes 1.
    this.alignment = (byte)(alignment % 3);
  }

  public final void setMaxWidth(int maxWidth) {
    // Plain titles keep their natural width.
    if (mode == 2 && isTitle) {
      return;
    }
    // A limit under 12 pixels means no limit.
    if (maxWidth < 12) {
      maxWidth = -1;
    }
    this.maxWidth = maxWidth;
    // Buttons keep room for their frame, as in setText.
    if (mode == 3 && this.maxWidth + 6 > MenuCanvas.width) {
      this.maxWidth = MenuCanvas.width - 6;
    }
    // Text that already fits only takes the new width; wider text is wrapped again.
    if (this.maxWidth > 0 && layout != null) {
      if ((mode == 3 && layout[5] <= this.maxWidth - 6) || layout[5] <= this.maxWidth) {
        width = this.maxWidth;
      } else {
        setText(text);
      }
    }
  }

  public final Font getFont() {
    return font;
  }
}
