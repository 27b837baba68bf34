package unnamed;

import NAM_UI.NAM_Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

// Geonames.org place-name search (mode 0), and the stored results of the last search (mode 2)
public final class StaticDatabase extends ListContainer implements CommandListener, Runnable
{
  private static final String STORE = "Geonames";
  // First byte of the stored record
  private static final byte TAG = 71;
  private static final int MAX_ROWS = 10;
  // Named XML entities, 5 chars apart, in the order of "&<>\"'"
  private static final String ENTITIES = " amp  lt   gt   quot apos ";

  private static ListContainer parent;
  private static boolean loaded;
  private static int recordId;

  // Last successful search: the record as stored, and its places (coordinates packed)
  private static byte[] record;
  private static int count;
  private static String[] names;
  private static String[] countries;
  private static int[] lats;
  private static int[] lons;
  private static int chosen;

  private byte sourceMode;
  private char[] query;
  private TextInputItem input;
  private TextItem searchButton;
  private TextItem status;
  // Index of the first result button
  private int firstResult;
  // The thread while a search runs, and its failure message (null when places were found)
  private Thread worker;
  private String message;

  public StaticDatabase()
  {
    byte[] data = NAM_Midlet.loadRecord(STORE, 1, -1, TAG);
    loaded = true;
    if (data != null)
    {
      recordId = midlet.getLastRecordId();
      decode(data);
    }
    rebuild(false);
  }

  public static void attach(ListContainer parent)
  {
    StaticDatabase.parent = parent;
  }

  public static boolean isLoaded()
  {
    return loaded;
  }

  public int getCount()
  {
    return count;
  }

  // 0 new search, 2 stored results
  public void setSourceMode(byte mode)
  {
    sourceMode = mode;
  }

  public void reload()
  {
    rebuild(sourceMode == 2);
    show();
  }

  public char[] getName()
  {
    return chosen < count ? label(chosen) : null;
  }

  // "Place, Country"
  private static char[] label(int i)
  {
    return (countries[i].length() > 0 ? names[i] + ", " + countries[i] : names[i]).toCharArray();
  }

  public int getLatitude()
  {
    return chosen < count ? lats[chosen] : 0;
  }

  public int getLongitude()
  {
    return chosen < count ? lons[chosen] : 0;
  }

  public void release()
  {
    clear();
  }

  private void rebuild(boolean withResults)
  {
    clear();

    addItem(new TextItem((sourceMode == 2 ? "Last search results" : "Geonames search").toCharArray(), true));
    if (sourceMode != 2)
    {
      addItem(new TextItem("Place name".toCharArray(), NAM_Midlet.DEF_PEN1));
      addItem(input = new TextInputItem(query, (short)40, TextField.ANY));
      addItem(searchButton = new TextItem("Search".toCharArray(), false, true));
    }
    addItem(status = new TextItem(null, false));
    status.setMaxWidth(MenuCanvas.width);
    if (worker != null)
      status.setText("Searching...".toCharArray());
    else if (sourceMode == 2 && count == 0)
      status.setText("No stored results".toCharArray());

    firstResult = itemCount;
    for (int i = 0; withResults && i < count; i++)
      addItem(new TextItem(label(i), false, true));
    if (itemCount > firstResult)
      selectedIndex = firstResult;
    equalizeWidths(3);
  }

  private void startSearch()
  {
    if (worker != null)
      return;
    // Without a name, the text box is opened.
    query = input.getText();
    if (query == null)
      input.handleKey(0, Canvas.FIRE);
    else
    {
      status.setText("Searching...".toCharArray());
      menuCanvas.repaint();
      worker = new Thread(this);
      worker.start();
    }
  }

  // On the worker thread: the search; then on the UI thread (callSerially): its outcome
  public void run()
  {
    if (Thread.currentThread() == worker)
    {
      message = search(new String(query));
      UiUtils.display().callSerially(this);
      return;
    }

    worker = null;
    if (message != null)
      status.setText(message.toCharArray());
    else if (sourceMode != 2)
    {
      rebuild(true);
      if (MenuCanvas.getCurrent() == this)
      {
        show();
        scrollToItem(selectedIndex);
      }
    }
    menuCanvas.repaint();
  }

  // Returns null when places were found (and stored), else the message to show
  private static String search(String name)
  {
    HttpConnection c = null;
    InputStream in = null;
    try
    {
      String base = midlet.getAppProperty("Geonames-URL");
      c = (HttpConnection)Connector.open((base == null ? "http://api.geonames.org" : base) + "/search?q=" + encode(name) + "&maxRows=" + MAX_ROWS);
      c.setRequestMethod(HttpConnection.GET);
      if (c.getResponseCode() != HttpConnection.HTTP_OK)
        return "Search failed: HTTP " + c.getResponseCode();

      InputStreamReader r = new InputStreamReader(in = c.openInputStream(), "UTF-8");
      StringBuffer sb = new StringBuffer();
      char[] buf = new char[512];
      for (int n; (n = r.read(buf, 0, buf.length)) > 0;)
        sb.append(buf, 0, n);
      String xml = sb.toString();

      if (parse(xml) > 0)
      {
        // A record deleted meanwhile is added again.
        int id = NAM_Midlet.saveRecord(STORE, recordId, record);
        recordId = id != 0 ? id : NAM_Midlet.saveRecord(STORE, 0, record);
        return null;
      }
      // The service reports errors as <status message="..." value="..."/>
      int s = xml.indexOf("message=\"");
      if (xml.indexOf("<status") >= 0 && s >= 0)
        return "Search failed: " + unescape(xml.substring(s + 9, xml.indexOf('"', s + 9)));
      return "No places found for " + name;
    }
    catch (Exception e)
    {
      return "Search failed: " + (e.getMessage() != null ? e.getMessage() : e.toString());
    }
    finally
    {
      try
      {
        c.close();
        in.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  // Percent-encodes the UTF-8 bytes of s, all but letters, digits and -_.~
  private static String encode(String s) throws Exception
  {
    byte[] b = s.getBytes("UTF-8");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++)
    {
      int ch = b[i] & 0xFF;
      if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9' || "-_.~".indexOf(ch) >= 0)
        sb.append((char)ch);
      else
        sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
    }
    return sb.toString();
  }

  /**
   * Reads name, countryName, lat and lng of each geoname element into a record (as stored). When
   * any place is found it replaces the results, otherwise they are left as they were. Returns the
   * number found.
   */
  static int parse(String xml)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int found = 0;
    try
    {
      out.writeByte(TAG);
      out.writeByte(0);
      for (int p = 0, end; found < MAX_ROWS && (p = xml.indexOf("<geoname>", p)) >= 0 && (end = xml.indexOf("</geoname>", p)) > 0; p = end)
      {
        String g = xml.substring(p, end);
        // A place without a name is left out; one without coordinates ends the reading.
        if (field(g, "name").length() == 0)
          continue;
        int lat = pack(Double.parseDouble(field(g, "lat")));
        int lon = pack(Double.parseDouble(field(g, "lng")));
        out.writeUTF(field(g, "name"));
        out.writeUTF(field(g, "countryName"));
        out.writeInt(lat);
        out.writeInt(lon);
        found++;
      }
    }
    catch (Exception e)
    {
    }
    if (found == 0)
      return 0;
    byte[] data = bytes.toByteArray();
    data[1] = (byte)found;
    decode(data);
    return found;
  }

  // Record: tag, count, then per place name, country, latitude, longitude
  private static void decode(byte[] data)
  {
    try
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      in.readByte();
      int n = in.readByte();
      // count is cleared first, so the arrays are never read beyond what is filled.
      count = chosen = 0;
      names = new String[n];
      countries = new String[n];
      lats = new int[n];
      lons = new int[n];
      for (; count < n; count++)
      {
        names[count] = in.readUTF();
        countries[count] = in.readUTF();
        lats[count] = in.readInt();
        lons[count] = in.readInt();
      }
      record = data;
    }
    catch (Exception e)
    {
    }
  }

  // Text of <tag>...</tag> in g, "" when absent
  private static String field(String g, String tag)
  {
    int s = g.indexOf("<" + tag + ">");
    int e = g.indexOf("</" + tag + ">");
    return s < 0 || e < s ? "" : unescape(g.substring(s + tag.length() + 2, e).trim());
  }

  // Replaces the named XML entities
  private static String unescape(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      int semi = s.indexOf(';', i);
      int k = s.charAt(i) == '&' && semi > i ? ENTITIES.indexOf(" " + s.substring(i + 1, semi) + " ") : -1;
      if (k >= 0)
        i = semi;
      sb.append(k >= 0 ? "&<>\"'".charAt(k / 5) : s.charAt(i));
    }
    return sb.toString();
  }

  // degrees << 16 | minutes << 8 | seconds, rounded to the second, 0x80 when negative (S or W)
  static int pack(double v)
  {
    long s = (long)(Math.abs(v) * 3600 + 0.5);
    return (int)(s / 3600) << 16 | (int)(s / 60 % 60) << 8 | (int)(s % 60) | (v < 0 && s > 0 ? 0x80 : 0);
  }

  // code 0: the place at index was chosen, 1: cancelled
  private void finish(int code, int index)
  {
    // The list may be replaced while a search runs.
    if (code == 0 && (worker != null || index < firstResult))
      return;
    if (code == 0)
      chosen = index - firstResult;
    if (parent != null)
      parent.onChildEvent(this, code);
    else
      midlet.screenCallback(this, code);
  }

  public void onItemSelected(MenuItem item)
  {
    if (item == searchButton)
      startSearch();
    else
      finish(0, indexOf(item));
  }

  public void onShow()
  {
    menuCanvas.addCommand(NAM_Midlet.c_ok);
    menuCanvas.addCommand(NAM_Midlet.c_can);
    menuCanvas.setCommandListener(this);
  }

  public void onHide()
  {
    menuCanvas.removeCommand(NAM_Midlet.c_ok);
    menuCanvas.removeCommand(NAM_Midlet.c_can);
    menuCanvas.setCommandListener(null);
  }

  // OK on a result chooses it, elsewhere it searches; Cancel goes back.
  public void commandAction(Command c, Displayable d)
  {
    if (c == NAM_Midlet.c_can)
      finish(1, 0);
    else if (selectedIndex >= firstResult)
      finish(0, selectedIndex);
    else if (sourceMode != 2)
      startSearch();
  }
}
