package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Form field for selecting a UTC timezone offset (±HH plus a quarter-hour fraction).
 * Renders as [sign][HH][fraction] with up to 4 cursor positions.
 */
public final class TimezoneField extends MenuItem {

    public static final char[] TIMEZONE_TITLE =
    { 'T','i','m','e','z','o','n','e' };

    /**
     * Bit 7: sign, bits 4-6: quarter-hour fraction, bits 0-3: hours.
     */
    public byte flags;

    /**
     * When false, keys change any field freely through stepAnyField. When true, stepField and
     * normalizeFlags keep only the listed offsets.
     */
    public boolean validOnly;

    /**
     * Defaults to +00 with no fraction, not limited to valid offsets.
     */
    public TimezoneField() {
        this((byte) 0, false);
    }

    public TimezoneField(byte flags, boolean validOnly) {
        super();

        this.validOnly = validOnly;

        // Cursor 0 is the sign, 1-2 are the hour digits and 3 is the fraction.
        fieldCount = 4;
        selectable = true;
        mode = 6;

        text = TIMEZONE_TITLE;
        // The last width entry is used as the full label width when laying out and painting.
        layout = UiUtils.wrapText(text, NAM_Midlet.DEF_FONT, -1, 0, text.length);

        setFlags(flags);
    }

    /**
     * Only a height change raises the owner's needsLayout; a change in width alone does not.
     */
    private void updateLayout() {
        int oldHeight = height;

        /* Width of editable field, without label: sign and two digits */
        int width = NAM_Midlet.DEF_FONT.charWidth('8') * 3;
        // The fraction column is reserved while the cursor is on it, so the cursor stays visible
        // even with no fraction set.
        if ((this.flags & 0x70) != 0 || cursor == 3) /* Quarter hour fraction */
            width += NAM_Midlet.DEF_FONT.charWidth('M');

        /* Total width, with label */
        width += layout[layout.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' ');

        width--;

        /* Doesn't fit screen: move field below the label */
        if (width >= MenuCanvas.width - 4) {
            // Two text lines: the label, then the field below it. The width then only covers the
            // label.
            height = (NAM_Midlet.DEF_FONT.getHeight() << 1) + padding;
            width = layout[layout.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' ');

        /* Fits screen: draw one after the other */
        } else {
            height = NAM_Midlet.DEF_FONT.getHeight() + padding;
        }
        this.width = width;

        /* Raise flag if layout changes */
        if (oldHeight != height && container != null) {
            container.needsLayout = true;
        }
    }

    /**
     * Editable values are normalized first. Then the field count becomes 4 exactly for the hour
     * and sign pairs that normalizeFlags lets keep a fraction: ±3 and ±9, +4, +5, +6, +8 and +10
     * to +13, and -2. handleKey repeats the same table, so change both together.
     */
    public void setFlags(byte flags) {
        this.flags = flags;

        if (validOnly) {
            normalizeFlags();

            /* Show the fraction field only for hours that allow one */
            byte hours = (byte) (this.flags & 0xF);
            if (hours == 3 || hours == 9 ||
                    ((hours == 4 || hours == 5 || hours == 6 || hours == 8 ||
                    hours == 10 || hours == 11 || hours == 12 || hours == 13) && this.flags >= 0) ||
                    (hours == 2 && this.flags < 0))
                fieldCount = 4;
            else fieldCount = 3;

            /* Keep cursor inside the fields */
            if (cursor >= fieldCount) cursor = (byte) (fieldCount - 1);

        } else fieldCount = 4;

        updateLayout();
    }

    private void normalizeFlags() {
        // Placeholder only; the caller sets the real count after normalizing.
        fieldCount = 3;

        byte minutes = (byte) (flags & 0x30);
        byte hours = (byte) (flags & 0xF);

        // The quarter fraction (0x30) is never kept, and bit 6 is never read here, so a normalized
        // value holds only no fraction, half, or three-quarter.
        if (minutes == 0x30) minutes = 0;

        /* Normalize hours */
        if (flags < 0) {
            if (hours > 12) hours = 0;

            // A negative offset keeps at most a half hour. For example, -3 with the three-quarter
            // bits becomes -3:30, and -4 with any fraction becomes -4.
            if (minutes != 0) {
                /* Only these hours keep a half-hour fraction */
                if (hours == 2 || hours == 3 || hours == 9) minutes = 0x10;

                /* Clear fraction */
                else minutes = 0;
            }
            // hours was masked to 0-15, so the sign bit is restored here. The byte cast below then
            // makes flags negative.
            hours |= 0x80;

        } else {
            if (hours > 13) hours = 0;

            if (minutes != 0) {
                /* Half-hour fraction */
                if (minutes == 0x10) {
                    if (hours != 3 && hours != 4 && hours != 5 && hours != 6 &&
                            hours != 9 && hours != 10 && hours != 11)
                        minutes = 0; /* Clear fraction */

                /* Three-quarter fraction */
                } else if (minutes == 0x20) {
                    if (hours != 5 && hours != 8 &&
                            hours != 12 && hours != 13)
                        minutes = 0; /* Clear fraction */
                }
            }
        }

        /* Recombine flags */
        flags = (byte) (minutes | hours);
    }

    /**
     * Bits 4-6 give 0x10 = 30, 0x20 = 45 and any other non-zero value = 15 minutes. For example,
     * flags 0x95 gives -(5 * 60 + 30) = -330.
     */
    public int getOffsetMinutes() {
        int offset = (flags & 0xF) * 60;

        if ((flags & 0x70) != 0) {
            if ((flags & 0x70) == 0x10) offset += 30; /* +0:30 */
            else if ((flags & 0x70) == 0x20) offset += 45; /* +0:45 */
            else offset += 15; /* +0:15 */
        }
        // The sign is bit 7, which is the byte's sign bit.
        if (flags < 0) return -offset;
        else return offset;
    }

    /**
     * The two-line case is detected from height, matching the layout chosen in updateLayout.
     */
    public void paint(Graphics g, int y, int x) {
        /* Draw label */
        UiUtils.drawText(g, (byte) 1, x, y, text, this.layout, 0);

        /* Align editable field below label, if it doesn't fit the screen */
        if (this.height > NAM_Midlet.DEF_FONT.getHeight())
            y += NAM_Midlet.DEF_FONT.getHeight();
        else x += this.layout[this.layout.length - 1] + NAM_Midlet.DEF_FONT.charWidth(' ');

        /* Draw cursor for sign */
        drawCursor(g, x, y, NAM_Midlet.DEF_FONT.charWidth('8'), NAM_Midlet.DEF_FONT.getHeight(), 0);

        /* Draw field: minus or plus sign */
        if (flags < 0) {
            // The sign is centred in a digit-wide cell, so + and - take the same column.
            g.drawChar('-', x +
                    ((NAM_Midlet.DEF_FONT.charWidth('8') - NAM_Midlet.DEF_FONT.charWidth('-')) >> 1),
                    y, Graphics.LEFT | Graphics.TOP);

        } else {
            g.drawChar('+', x +
                    ((NAM_Midlet.DEF_FONT.charWidth('8') - NAM_Midlet.DEF_FONT.charWidth('+')) >> 1),
                    y, Graphics.LEFT | Graphics.TOP);
        }
        x += NAM_Midlet.DEF_FONT.charWidth('8');

        /* Draw fields: hours */
        x += drawField(g, x, y, flags & 0xF, 2, 1);

        /* Draw cursor for the fraction */
        if (cursor == 3) {
            drawCursor(g, x, y, NAM_Midlet.DEF_FONT.charWidth('M'), NAM_Midlet.DEF_FONT.getHeight(), 3);
        }

        /* Draw quarter hour fraction */
        if ((flags & 0x70) == 0) return;

        // Any fraction value other than 0x10 or 0x20 draws as a quarter.
        char c = 0x00BC; /* ¼ */
        if ((flags & 0x70) == 0x10) c = 0x00BD; /* ½ */
        else if ((flags & 0x70) == 0x20) c = 0x00BE; /* ¾ */

        g.drawChar(c,
                x + ((NAM_Midlet.DEF_FONT.charWidth('M') - NAM_Midlet.DEF_FONT.charWidth(c)) >> 1),
                y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The super class handles cursor movement. UP and DOWN step the value up or down. The owner
     * is told only when the value actually changes.
     */
    public boolean handleKey(int key, int action) {
        /* Cursor movement, etc. */
        if (super.handleKey(key, action)) {
            updateLayout(); /* Cursor may move onto or off the fraction */
            return true;

        /* Modify field */
        } else if (cursor >= 0 && (action == Canvas.UP || action == Canvas.DOWN)) {
            byte oldFlags = this.flags;

            if (validOnly) {
                // The field count and the cursor are updated after each step, because the hour or
                // sign may remove the fraction field.
                stepField(action == Canvas.UP);

                /* Update field count */
                byte hours = (byte) (this.flags & 0xF);
                if (hours == 3 || hours == 9 ||
                        ((hours == 4 || hours == 5 || hours == 6 || hours == 8 ||
                        hours == 10 || hours == 11 || hours == 12 || hours == 13) && this.flags >= 0) ||
                        (hours == 2 && this.flags < 0))
                    fieldCount = 4;
                else fieldCount = 3;

                /* Keep cursor inside the fields */
                if (cursor >= fieldCount) cursor = (byte) (fieldCount - 1);

            } else stepAnyField(action == Canvas.UP);

            /* Quarter hour mark may appear/disappear */
            if ((this.flags & 0x70) != (oldFlags & 0x70)) updateLayout();

            /* Raise flag if value changes */
            if (container != null && oldFlags != this.flags)
                container.onItemChanged(this);

            return true;
        }
        return false;
    }

    /** Changes the field under the cursor without restricting the combinations. */
    private void stepAnyField(boolean up) {

        /* Sign */
        if (cursor == 0) {
            if (flags < 0) flags &= 0x7F; /* -hh to +hh */
            else flags |= 0x80; /* +hh to -hh */

        /* Remaining numeric fields: hours */
        } else if (cursor < 3) {
            // Only the hour bits change; the sign and fraction bits are kept.
            flags = (byte) ((flags & 0xF0) | stepValue(0xF, 0, flags & 0xF, (byte) 2, (byte) (cursor - 1), up));

        /* Change quarter */
        } else { /* cursor == 3 */
            byte quarter = (byte) (flags & 0x30);
            // Clears bits 4-6, but quarter was read with 0x30, so a set bit 6 is lost here.
            flags &= 0x8F;

            /* Cycle through +0, +15, +30 and +45 minutes */
            if (up) {
                // UP steps up through the minutes: 0, then 15, 30, 45, and back to 0.
                if (quarter == 0x00) quarter = 0x30;
                else if (quarter == 0x30) quarter = 0x10;
                else if (quarter == 0x10) quarter = 0x20;
                else quarter = 0;

            } else {
                // DOWN steps down through the minutes: 0, then 45, 30, 15, and back to 0.
                if (quarter == 0x00) quarter = 0x20;
                else if (quarter == 0x20) quarter = 0x10;
                else if (quarter == 0x10) quarter = 0x30;
                else quarter = 0;
            }
            flags |= quarter;
        }
    }

    /** Changes the field under the cursor, keeping only valid offsets. */
    private void stepField(boolean up) {

        /* Sign */
        if (cursor == 0) {
            if (flags < 0) flags &= 0x7F; /* -hh to +hh */
            else flags |= 0x80; /* +hh to -hh */

            // For example, +13 switched to negative becomes -12 (0x8C).
            if (flags < 0 && (flags & 0xF) > 12) /* Limit negative hours to 12 */
                flags = (byte) 0x8C;

            // Any fraction is dropped on a sign change, because the allowed fractions depend on
            // the sign.
            flags &= 0x8F; /* Clear fraction */

        /* Remaining numeric fields: hours */
        } else if (cursor < 3) {
            int fullFlags;

            /* Negative offsets go down to -12, positive ones up to +13 */
            if (flags < 0) fullFlags = stepValue(12, 0, flags & 0xF, (byte) 2, (byte) (cursor - 1), up);
            else fullFlags = stepValue(13, 0, flags & 0xF, (byte) 2, (byte) (cursor - 1), up);

            // stepValue gets only the hour bits, so the sign is put back here.
            if (flags < 0) fullFlags |= 0x80; /* Keep sign */

            // Changing the hour drops the fraction for the same reason.
            flags = (byte) (fullFlags & 0x8F); /* Clear fraction */

        } else { /* cursor == 3 */
            byte quarter = (byte) (flags & 0x30);

            if (flags < 0) { /* Negative offsets: half hour or nothing */
                if (quarter == 0) flags |= 0x10; /* Add half hour */
                else flags &= 0x8F; /* Clear fraction */

            } else {
                // The index maps 0 to none, 1 to half (0x10) and 2 to three-quarter (0x20), stored
                // back as index << 4.
                quarter >>= 4; /* Temporary fraction index */

                /* Hour 5 cycles through all fractions */
                if ((flags & 0xF) == 5) {
                    if (up) quarter++;
                    else quarter--;
                    // A stored quarter (0x30) gives index 3, which also wraps to 0.
                    if (quarter > 2) quarter = 0; /* Outside [0,2] */
                    if (quarter < 0) quarter = 2;

                /* Three-quarter fraction only */
                } else if ((flags & 0xF) == 8 ||
                        (flags & 0xF) == 12 ||
                        (flags & 0xF) == 13) {

                    if (quarter == 0) quarter = 2; /* From 0 to 2 */
                    else quarter = 0; /* From 2 to 0 */

                /* Half-hour fraction only */
                } else {
                    if (quarter == 0) quarter = 1;
                    else quarter = 0;
                }
                flags = (byte) ((flags & 0x8F) | (quarter << 4));
            }
        }
    }
}
