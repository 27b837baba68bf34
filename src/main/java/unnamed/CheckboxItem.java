/*
 * A selectable menu item that draws an 8-pixel box before its wrapped label and flips its checked
 * state on FIRE. It starts checked. With round false the box is a square crossed by an X when
 * checked; otherwise it is a circle that is filled when checked.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CheckboxItem extends MenuItem
{
	public boolean checked;
	
	private boolean round = false;
	
	public CheckboxItem(char[] label)
	{
		selectable = true;
		checked = true;
		
		text = label;
		
		fieldCount = 0;
		
		mode = 7;
		
		layout = UiUtils.wrapText(text, NAM_Midlet.DEF_FONT, MenuCanvas.width - 8, 0, text.length);
		height = NAM_Midlet.DEF_FONT.getHeight()*layout[3] + padding;
		width = layout[5] + NAM_Midlet.DEF_FONT.charWidth(' ') + 8;
	}
	
	public final void paint(Graphics g, int y, int x)
	{
		// Centres the 8-pixel box on the first text line; a font height of 14 gives (14 - 8) >> 1
		// = 3.
		int boxY = (NAM_Midlet.DEF_FONT.getHeight() - 8) >> 1;
		
		if (round)
		{
			g.drawArc(x, y + boxY, 8, 8, 0, 360);
			if (checked) g.fillArc(x, y + boxY, 8, 8, 0, 360);
		}
		else
		{
			g.drawRect(x, y + boxY, 8, 8);
			if (checked)
			{
				g.drawLine(x, y + boxY, x + 8, y + 8 + boxY);
				g.drawLine(x + 8, y + boxY, x, y + 8 + boxY);
			}
		}
		
		// The label starts one space plus 8 pixels right of x, the same amount the constructor
		// adds to the width.
		UiUtils.drawText(g, (byte)0, x + (NAM_Midlet.DEF_FONT.charWidth(' ') + 8), y, text, layout, 0);
	}
	
	public final boolean handleKey(int key, int action)
	{
		if (!selectable || !visible) return false;
		
		// FIRE toggles the box
		if (action == Canvas.FIRE)
		{
			checked = !checked;
			if (container != null) container.onItemChanged(this);
			return true;
		}
		return false;
	}
}
