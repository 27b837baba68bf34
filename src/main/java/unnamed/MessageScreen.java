package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Message and help screen: a title and a wrapped text; OK returns to the screen it came from.
 */
public final class MessageScreen extends ListContainer implements CommandListener
{
  private ListContainer back;

  // kind 0 is help, 1 an error; both show alike
  public final void showMessage(ListContainer back, char[] title, char[] text, byte kind)
  {
    this.back = back;
    clear();
    addItem(new TextItem(title, true));
    TextItem body = new TextItem(text, false);
    body.setAlignment((byte)0);
    body.setMaxWidth(MenuCanvas.width);
    addItem(body);
    show();
  }

  public final void onShow()
  {
    menuCanvas.addCommand(NAM_Midlet.c_ok);
    menuCanvas.setCommandListener(this);
  }

  public final void onHide()
  {
    menuCanvas.removeCommand(NAM_Midlet.c_ok);
    menuCanvas.setCommandListener(null);
  }

  public final void commandAction(Command c, Displayable d)
  {
    menuCanvas.goBack(back);
  }
}
