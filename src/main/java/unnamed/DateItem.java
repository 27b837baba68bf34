package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Day, month name and year fields. cursor below 2 selects the day, 2 the month, and above 2 the
 * year; a negative cursor selects no field.
 */
public final class DateItem extends MenuItem
{
	public byte day;
	public byte month;
	public short year;
	public short maxYear;
	
	public DateItem()
	{
		this(0);
	}
	
	public DateItem(long date)
	{
		// Room for six digits and two dashes, plus the month column, which is UiUtils.monthWidth
		// pixels wide.
		width = NAM_Midlet.DEF_FONT.charWidth('8') * 6 + (NAM_Midlet.DEF_FONT.charWidth('-') << 1);
		width += UiUtils.monthWidth;
		height = NAM_Midlet.DEF_FONT.getHeight() + padding;
		fieldCount = 7;
		
		selectable = true;
		mode = 4;
		
		maxYear = 4000;
		setDate(date);
	}
	
	public final void setMaxYear(short year)
	{
		maxYear = year;
		// Lowering the limit also pulls the current year down to it.
		if (this.year > maxYear) this.year = maxYear;
	}
	
	public final void setDate(long date)
	{
		// The packed value holds the day in bits 24..31, the month in bits 16..23 and the year in
		// the low 16 bits; getDate must use the same layout.
		int packed = (int)(UiUtils.packDate(date) & 0xffffffffl);
		day = (byte)((packed >> 24) & 0xff);
		month = (byte)((packed >> 16) & 0xff);
		year = (short)(packed & 0xffff);
	}
	
	public final long getDate()
	{
		return UiUtils.unpackDate(day << 24 | month << 16 | year);
	}
	
	public final void paint(Graphics g, int y, int x)
	{
		int x2 = x + drawField(g, x, y, day, 2, 0);
		
		x2 += drawSeparator(g, x2, y);
		
		// Month names are three chars each in UiUtils.monthNames, so month must be 0 .. 11.
		int w = NAM_Midlet.DEF_FONT.charsWidth(UiUtils.monthNames, month * 3, 3);
		
		// month name centered in its column
		int monthX = x2 + ((UiUtils.monthWidth - w) >> 1);
		
		drawCursor(g, monthX, y, w, NAM_Midlet.DEF_FONT.getHeight(), 2);
		
		g.drawChars(UiUtils.monthNames, month * 3, 3, monthX, y, Graphics.TOP | Graphics.LEFT);
		
		x2 += UiUtils.monthWidth;
		
		x2 += drawSeparator(g, x2, y);
		
		drawField(g, x2, y, year, 4, 3);
	}
	
	private final int drawSeparator(Graphics g, int x, int y)
	{
		// The separators are highlighted only while the day field has focus.
		g.setColor(cursor == 0 && visible ? NAM_Midlet.DEF_HLPEN : NAM_Midlet.DEF_PEN);
		
		g.drawChar('-', x, y, Graphics.TOP | Graphics.LEFT);
		return NAM_Midlet.DEF_FONT.charWidth('-');
	}
	
	public final boolean handleKey(int key, int action)
	{
		if (super.handleKey(key, action)) return true;
		
		if (cursor < 0) return false;
		
		// UP and DOWN step the selected field up and down
		if (action != Canvas.UP && action != Canvas.DOWN) return false;
		
		byte oldDay = day;
		byte oldMonth = month;
		short oldYear = year;
		
		// UP passes true, which moves the month forward.
		adjustField(action == Canvas.UP);
		
		// Listeners are told only about a real change, so a step that leaves every field unchanged
		// stays silent.
		if (container != null && (oldDay != day || oldMonth != month || oldYear != year)) container.onItemChanged(this);
		
		return true;
	}
	
	private final void adjustField(boolean up)
	{
		///month uses values 0-11
		
		if (cursor == 2)
		{
			if (up)
			{
				month++;
				if (month > 11) month = 0;
			}
			else
			{
				month--;
				if (month < 0) month = 11;
			}
			
			// Clamps the day when the month changes. February takes 29 in leap years: every fourth
			// year before 1582, and the century rule after it. Months 3, 5, 8 and 10 have 30 days.
			if (month == 1)
			{
				//determine correct day(1-28/29)
				//check year(4) & solar/lunar change(1582) condition
				if (year % 4 == 0 && (year < 1582 || year > 1582 && (year % 100 != 0 || year % 400 == 0)))
				{
					if (day > 29) day = 29;
				}
				else if (day > 28) day = 28;
			}
			else
			{
				if (day == 31 && (month == 3 || month == 5 || month == 8 || month == 10)) day = 30;
			}
		}
		else if (cursor < 2)
		{
			// The day wraps within 1 .. the month's length, with February's leap rule as above.
			if (month == 1)
			{
				//check for leap year(1-29)
				if (year % 4 == 0 && (year < 1582 || year > 1582 && (year % 100 != 0 || year % 400 == 0))) day = (byte)stepValue(29, 1, day, (byte)2, cursor, up);
				else day = (byte)stepValue(28, 1, day, (byte)2, cursor, up);
			}
			else if (month == 3 || month == 5 || month == 8 || month == 10) day = (byte)stepValue(30, 1, day, (byte)2, cursor, up);
			else day = (byte)stepValue(31, 1, day, (byte)2, cursor, up);
		}
		else
		{
			// The year runs from 0 to maxYear; leaving a leap year pulls 29 February back to 28.
			year = (short)stepValue(maxYear, 0, year, (byte)4, (byte)(cursor - 3), up);
			
			//check for leap year changes
			if (month == 1 && day == 29 && !(year % 4 == 0 && (year < 1582 || year > 1582 && (year % 100 != 0 || year % 400 == 0)))) day = 28;
		}
	}
}
