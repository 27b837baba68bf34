/*
 * Edits a degrees, minutes and seconds angle digit by digit, as a latitude (two degree digits, up
 * to 90) or a longitude (three degree digits, up to 180). The value lives in packedValue. setValue
 * clamps any incoming packed value into range. handleKey turns up and down keys into one
 * buildValue step on the digit under the cursor and then tells the container. paint draws the
 * three parts with their unit symbols. Cursor positions run through the degree digits first, then
 * the minutes, then the seconds.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CoordinateField extends MenuItem {

  /**
   * Chooses between a 180 and a 90 degree limit, and between three and two degree digits.
   */
  private boolean isLongitude;
  // degrees << 16 | minutes << 8 | seconds
  public int packedValue;

  public CoordinateField(int starting, boolean longitude) {
    width = NAM_Midlet.DEF_FONT.charWidth('8');
    selectable = true;
    mode = 10;
    isLongitude = longitude;
    height = NAM_Midlet.DEF_FONT.getHeight() + padding;
    if (isLongitude) {
      fieldCount = 7;
    } else {
      fieldCount = 6;
    }
    width *= fieldCount;
    // Makes room for seven or six digits, each sized as an '8', plus the three unit symbols.
    width += NAM_Midlet.DEF_FONT.charWidth('\u00b0') + NAM_Midlet.DEF_FONT.charWidth('\'') + NAM_Midlet.DEF_FONT.charWidth('"') - 1;
    setValue(starting);
    if (container != null) {
      container.needsLayout = true;
    }
  }

  public final void setValue(int v) {
    // Each part is clamped on its own, so 0x2D1EA5 becomes 45 degrees, 30 minutes and 37 seconds
    // (0xA5 masked to 0x25), giving 0x2D1E25.
    int rawValue = (v >> 16) & 0xFF;
    if (isLongitude) {
      if (rawValue > 180) {
        rawValue = 180;
      }
    } else if (rawValue > 90) {
      rawValue = 90;
    }
    this.packedValue = rawValue << 16;

    rawValue = (v >> 8) & 0xFF;
    if (rawValue >= 60) {
      rawValue = 59;
    }
    this.packedValue |= rawValue << 8;
    
    // Seconds keep only seven bits, which drops the 0x80 hemisphere mark that the location form
    // keeps in this byte.
    rawValue = v & 0x7F;
    if (rawValue >= 60) {
      rawValue = 59;
    }
    this.packedValue |= rawValue;
  }

  /**
   * Works out the value after one step of the digit under the cursor, then rebuilds the packed int
   * with the untouched parts masked back in.
   */
  private final int buildValue(boolean inc) {
    int newVal = 0;
    if (isLongitude) {
      if (cursor < 3) {
        // Degrees may reach 180 only while minutes and seconds are zero, and those parts are
        // capped at 0 once degrees are at 180, so the angle never passes 180 degrees 0'0".
        newVal = stepValue((packedValue & 0xFFFF) == 0 ? 180 : 179, 0, packedValue >> 16, (byte)3, cursor, inc) << 16 | packedValue & 0xFFFF;
      } else if (cursor < 5) {
        newVal = stepValue((packedValue >> 16 & 0xFF) == 180 ? 0 : 59, 0, (packedValue >> 8) & 0xFF, (byte)2, (byte)(cursor - 3), inc) << 8 | packedValue & 0xFF00FF;
      } else {
        newVal = stepValue((packedValue >> 16 & 0xFF) == 180 ? 0 : 59, 0, packedValue & 0xFF, (byte)2, (byte)(cursor - 5), inc) | packedValue & 0xFFFF00;
      }
    } else if (cursor < 2) {
      newVal = stepValue((packedValue & 0xFFFF) == 0 ? 90 : 89, 0, packedValue >> 16, (byte)2, cursor, inc) << 16 | packedValue & 0xFFFF;
    } else if (cursor < 4) {
      newVal = stepValue((packedValue >> 16 & 0xFF) == 90 ? 0 : 59, 0, (packedValue >> 8) & 0xFF, (byte)2, (byte)(cursor - 2), inc) << 8 | packedValue & 0xFF00FF;
    } else {
      newVal = stepValue((packedValue >> 16 & 0xFF) == 90 ? 0 : 59, 0, packedValue & 0xFF, (byte)2, (byte)(cursor - 4), inc) | packedValue & 0xFFFF00;
    }

    return newVal;
  }

  public final boolean handleKey(int key, int action) {
    if (super.handleKey(key, action)) {
      return true;
    }
    if (cursor >= 0 && (action == Canvas.UP || action == Canvas.DOWN)) {
      int v = 0;
      // An unchanged result, such as at a limit, returns false so that other handling can use the
      // key.
      if ((v = buildValue(action == Canvas.UP)) == packedValue) {
        return false;
      }
      packedValue = v;
      if (container != null) {
        container.onItemChanged(this);
      }
      return true;
    }
    return false;
  }

  public final void paint(Graphics g, int top, int left) {
    // The last argument is the cursor position of each part's first digit, matching buildValue.
    left += drawField(g, left, top, packedValue >> 16 & 0xFF, isLongitude ? 3 : 2, 0);
    g.drawChar('\u00b0', left, top, Graphics.TOP | Graphics.LEFT);
    left += NAM_Midlet.DEF_FONT.charWidth('\u00b0');
    left += drawField(g, left, top, packedValue >> 8 & 0xFF, 2, isLongitude ? 3 : 2);
    g.drawChar('\'', left, top, Graphics.TOP | Graphics.LEFT);
    left += NAM_Midlet.DEF_FONT.charWidth('\'');
    left += drawField(g, left, top, packedValue & 0xFF, 2, isLongitude ? 5 : 4);
    g.drawChar('"', left, top, Graphics.TOP | Graphics.LEFT);
  }
}
