/*
 * A menu item that shows trimmed text. FIRE opens a TextBox screen pre-filled with that text, with
 * OK and cancel commands and this item as listener. On OK, updateText stores the entered
 * characters and re-measures the item, and the container is notified. Any command then drops the
 * box and shows the menu canvas again.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class TextInputItem extends MenuItem implements CommandListener
{
	public short maxSize;
	public int constraints;
	
	public TextBox textBox;
	
	public TextInputItem(char[] label, short maxSize, int constraints)
	{
		mode = 12;
		
		selectable = true;
		
		updateText(label, maxSize, constraints);
	}
	
	private void updateText(char[] label, short maxSize, int constraints)
	{
		text = trimText(label);
		if (text != null)
		{
			layout = UiUtils.wrapText(text, NAM_Midlet.DEF_FONT, MenuCanvas.width, 0, text.length);
			
			height = layout[3] * NAM_Midlet.DEF_FONT.getHeight() + padding;
			width = layout[5];
		}
		else
		{
			// Null text still takes one line and ten space widths, so the empty item keeps a
			// visible, selectable slot.
			height = NAM_Midlet.DEF_FONT.getHeight() + padding;
			width = NAM_Midlet.DEF_FONT.charWidth(' ') * 10;
		}
		this.maxSize = maxSize;
		this.constraints = constraints;
		// The size may have changed, so the container must lay out again.
		if (container != null) container.needsLayout = true;
	}
	
	// Removes leading and trailing characters up to and including the space; returns null if nothing is left
	private static char[] trimText(char[] text)
	{
		if (text == null || text.length == 0) return (null);
		int i=0;
		// Skips characters up to and including space from the front; "  ab " gives i = 2 and j =
		// 3, so the copy is "ab".
		while (text[i] <= ' ')
		{
			i++;
			if (i == text.length) return null;
		}
		
		int j = text.length - 1;
		while (text[j] <= ' ') if (--j < 0 || j < i) return null;
		
		char[] trimmed = new char[j-i+1];
		
		int k = 0;
		while (i <= j) trimmed[k++] = text[i++];
		
		return trimmed;
	}
	
	public final char[] getText()
	{
		if (text == null) return null;
		
		return text;
	}
	
	
	public final void paint(Graphics g, int y, int x)
	{
		if (text != null) UiUtils.drawText(g, (byte)0, x, y, text, layout, 0);
	}
	
	public final boolean handleKey(int key, int action)
	{
		if (!selectable || !visible) return false;
		
		// FIRE opens the text box
		if (action == Canvas.FIRE)
		{
			String s = null;
			if (text != null) s = new String(text);
			
			textBox = new TextBox("Enter information", s, maxSize, constraints);
			textBox.addCommand(NAM_Midlet.c_ok);
			textBox.addCommand(NAM_Midlet.c_can);
			textBox.setCommandListener(this);
			
			// With no text, passing null with length 0 clears the box.
			if (text != null) textBox.setChars(text, 0, text.length);
			else textBox.setChars(null,0,0);
			
			UiUtils.display().setCurrent(textBox);
			return true;
		}
		
		return false;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if (c == NAM_Midlet.c_ok)
		{
			char[] s = null;
			
			// An empty entry leaves s null, so updateText stores null text.
			if (textBox.size() != 0)
			{
				s = new char[textBox.size()];
				textBox.getChars(s);
			}
			
			updateText(s, maxSize, constraints);
			if (container != null) container.onItemChanged(this);
		}
		
		// Cancel also reaches here, so the old text is kept and the screen still returns to the
		// menu.
		textBox = null;
		
		UiUtils.display().setCurrent(ListContainer.menuCanvas);
		ListContainer.menuCanvas.repaint();
	}
}
