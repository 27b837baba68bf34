package NAM_UI;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ListContainer;
import unnamed.MenuCanvas;
import unnamed.MessageScreen;

/**
 * Base of the program's MIDlet: the canvas, the shared commands, colours and fonts, the message
 * screen and the record store.
 */
public abstract class NAM_Midlet extends MIDlet
{
  public static MenuCanvas canvas;
  public static MessageScreen msger;

  public static final Command c_ok = new Command("OK", Command.OK, 1);
  public static final Command c_can = new Command("Cancel", Command.CANCEL, 2);
  public static final Command c_exit = new Command("Exit", Command.EXIT, 9);
  public static final Command c_hlp = new Command("Help", Command.HELP, 8);

  // 0xRRGGBB
  public static final int DEF_PAPER = 0xFFFFFF;
  public static final int DEF_PEN = 0x000000;
  public static final int DEF_PEN1 = 0x404080;
  public static final int DEF_PEN2 = 0x800000;
  public static final int DEF_PEN3 = 0xC0C0C0;
  public static final int DEF_HLPEN = 0xC00000;
  public static final int DEF_HLPAPER = 0xA0C0FF;

  public static final Font DEF_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font DEF_TITLE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  // Record store used when none is named
  public static final String DEF_STORE = "SunMoon";

  private static int lastRecordId;

  /**
   * Finds the record, from id first on (up to last, or all when last < 0), whose first byte is tag,
   * and remembers its id for getLastRecordId(). Returns null when there is none.
   */
  public static byte[] loadRecord(String store, int first, int last, byte tag)
  {
    lastRecordId = 0;
    try
    {
      RecordStore rs = RecordStore.openRecordStore(store == null ? DEF_STORE : store, true);
      RecordEnumeration e = rs.enumerateRecords(null, null, false);
      byte[] found = null;
      while (found == null && e.hasNextElement())
      {
        int id = e.nextRecordId();
        byte[] data = rs.getRecord(id);
        if (id >= first && (last < 0 || id <= last) && data != null && data.length > 0 && data[0] == tag)
        {
          found = data;
          lastRecordId = id;
        }
      }
      e.destroy();
      rs.closeRecordStore();
      return found;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  // Adds a record when id is 0, else replaces record id; returns the record's id (0 on failure).
  public static int saveRecord(String store, int id, byte[] data)
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(store == null ? DEF_STORE : store, true);
      if (id == 0)
        id = rs.addRecord(data, 0, data.length);
      else
        rs.setRecord(id, data, 0, data.length);
      rs.closeRecordStore();
      return id;
    }
    catch (Exception ex)
    {
      return 0;
    }
  }

  public int getLastRecordId()
  {
    return lastRecordId;
  }

  // Releases the screens and ends the program.
  public abstract void destroyApp(boolean unconditional);

  // What a screen reports when it ends.
  public abstract void screenCallback(ListContainer screen, int code);
}
