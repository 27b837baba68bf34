/*
 * Drives the place search screen against the local search server that Emu starts: a name is typed,
 * Search is fired, a result is picked, and the test checks that the settings form and the results
 * page take its coordinates. It also checks that a new StaticDatabase lists the found places again
 * after the server is stopped. It further checks that StaticDatabase.parse fills the list from an
 * answer's XML and leaves it unchanged when the answer names no place. Each test begins with
 * FormTest.form() or Emu.start(), so the emulator runs once for all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GeonamesTest
{
  // Types a name into the search screen's field and fires Search
  static void search(StaticDatabase db, String name) throws Exception
  {
    // FIRE on item 2 enters the name field; the text box is then filled directly and its OK
    // command is delivered to the item, as when the user confirms an edit.
    Emu.press(2, Canvas.FIRE);
    TextInputItem input = (TextInputItem)db.items[2];
    input.textBox.setString(name);
    input.commandAction(NAM_Midlet.c_ok, input.textBox);
    // Item 3 fires Search. The wait ends once item 4 has no text or no longer reads Searching.
    Emu.press(3, Canvas.FIRE);
    Emu.until(() -> db.items[4].text == null || Emu.text(db.items[4]).indexOf("Searching") < 0);
  }

  @Test
  public void searchSetsTheFormAndIsKept() throws Exception
  {
    FormTest.form();
    Emu.press(5, Canvas.FIRE);
    Emu.press(2, Canvas.FIRE);
    StaticDatabase db = (StaticDatabase)Emu.current();

    search(db, "zzz");
    assertEquals("No places found for zzz", Emu.text(db.items[4]));
    search(db, "london");
    assertEquals("London, United Kingdom", Emu.text(db.items[5]));
    assertEquals("London, Canada", Emu.text(db.items[6]));
    Emu.press(5, Canvas.FIRE);
    // 51.50853° is 51° 30.51', and 0.51' is 30.7", which rounds to 31; north leaves 0x80 clear.
    // The longitude -0.12574° gives 7' 32.7", so it packs to 7 << 8 | 33 and is marked west.
    assertEquals(51 << 16 | 30 << 8 | 31, SourceSelector.getSelectedLatitude());

    LocationForm form = (LocationForm)Emu.current();
    assertEquals(51 << 16 | 30 << 8 | 31, ((CoordinateField)form.items[7]).packedValue);
    assertTrue(((ChoiceItem)form.items[8]).firstChosen);
    assertEquals(7 << 8 | 33, ((CoordinateField)form.items[10]).packedValue);
    assertTrue(((ChoiceItem)form.items[11]).firstChosen);
    Emu.command(NAM_Midlet.c_ok);
    ResultsTest.assertLines(Emu.text(ResultsTest.page().sunText), "London, United Kingdom\nN 51°30'31\"\nW 00°07'33\"\n");

    // After a restart the last results are listed without a request.
    Emu.stub.destroy();
    Emu.stub.waitFor();
    StaticDatabase again = new StaticDatabase();
    again.setSourceMode((byte)2);
    again.reload();
    assertEquals(2, again.getCount());
    assertEquals("London, Canada", Emu.text(again.items[3]));
    Emu.command(NAM_Midlet.c_can);
  }

  @Test
  public void answersParse() throws Exception
  {
    Emu.start();
    String place = "<geoname><name>%s</name><lat>%s</lat><lng>%s</lng><countryName>%s</countryName></geoname>";
    String xml = "<geonames><totalResultsCount>2</totalResultsCount>" + String.format(place, "Lima", "-12.04318", "-77.02824", "Peru")
        + String.format(place, "Tokyo", "35.6895", "139.69171", "Japan") + "</geonames>";
    // Lima's -12.04318 is 12° 2' 35.4", which gives 35 seconds plus 0x80 for south. Its -77.02824
    // is 77° 1' 41.7", which rounds to 42 and is marked west.
    assertEquals(2, StaticDatabase.parse(xml));
    StaticDatabase db = new StaticDatabase();
    db.setSourceMode((byte)2);
    db.reload();
    assertEquals("Lima, Peru", Emu.text(db.items[2]));
    Emu.press(2, Canvas.FIRE);
    assertEquals(12 << 16 | 2 << 8 | 35 | 0x80, db.getLatitude());
    assertEquals(77 << 16 | 1 << 8 | 42 | 0x80, db.getLongitude());

    // An answer with no place leaves the results as they were.
    assertEquals(0, StaticDatabase.parse("<geonames><totalResultsCount>0</totalResultsCount></geonames>"));
    assertEquals(2, db.getCount());
    Emu.command(NAM_Midlet.c_can);
  }
}
