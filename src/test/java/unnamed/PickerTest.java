/*
 * Drives the built-in place list, reached from the settings form through Select Location and
 * Static Database. The country and town lists are stepped with RIGHT and a town is accepted; the
 * test then checks the coordinates, hemispheres and zone that the form and the results page show.
 * It also checks that Cancel leaves the form's place unchanged and that findNearest finds each
 * listed town from its own coordinates but fails where none is near. Finally it checks that
 * stepping past the last country record returns to the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickerTest
{
  // Settings form, Select Location, Static Database
  static LocationPicker open() throws Exception
  {
    LocationForm form = FormTest.form();
    // Item 5 of the form opens the source selector, and its item 1 opens the picker.
    Emu.press(5, Canvas.FIRE);
    assertTrue(Emu.current() instanceof SourceSelector);
    Emu.press(1, Canvas.FIRE);
    return (LocationPicker)Emu.current();
  }

  // Steps a list with RIGHT until the picker's selection is at the given record
  static void step(LocationPicker picker, int list, int record)
  {
    // The loop stops after at most 30 presses, so a record that the list never reaches ends the
    // loop instead of hanging. List 2 is read through the selected country, and any other list
    // through the selected town.
    for (int i = 0; i < 30 && (list == 2 ? picker.getSelectedCountry() : picker.getSelectedCity()) != record; i++)
      Emu.press(list, Canvas.RIGHT);
  }

  @Test
  public void pickedTownSetsTheForm() throws Exception
  {
    LocationPicker picker = open();
    step(picker, 2, 0);
    step(picker, 4, 0);
    assertEquals("S 34°36'00\"\nW 58°23'00\"\nGMT -3hrs", Emu.text(picker.items[5]));
    Emu.command(NAM_Midlet.c_ok);
    // The selector reports south as 0x80 in the packed latitude. The form splits this into an
    // unsigned value at item 7 and a hemisphere choice at item 8, where firstChosen false means
    // south.
    assertEquals(34 << 16 | 36 << 8 | 0x80, SourceSelector.getSelectedLatitude());

    LocationForm form = (LocationForm)Emu.current();
    assertEquals(34 << 16 | 36 << 8, ((CoordinateField)form.items[7]).packedValue);
    assertFalse(((ChoiceItem)form.items[8]).firstChosen);
    assertEquals(58 << 16 | 23 << 8, ((CoordinateField)form.items[10]).packedValue);
    assertTrue(((ChoiceItem)form.items[11]).firstChosen);
    // 0x80 marks a negative offset, and 3 in the low bits makes the page read GMT -3hrs.
    assertEquals((byte)0x83, ((TimezoneField)form.items[2]).flags);
    assertEquals("Buenos Aires, Argentina", Emu.text(form.items[4]));

    // The form is set to 21 June 2026 (months count from 0), zone 0x83 and no summer time, at the
    // same place, so the page's header matches the picked town.
    ResultsTest.settings(21, 5, 2026, 0x83, false, 34 << 16 | 36 << 8 | 0x80, 58 << 16 | 23 << 8 | 0x80);
    String sun = ResultsTest.results()[0];
    ResultsTest.assertLines(sun, "Buenos Aires, Argentina\nS 34°36'00\"\nW 58°23'00\"\n(GMT -3hrs)\n\nRise: 08:00\nSet: 17:51\n");

    // Another town, then Cancel: the form keeps its place.
    picker = open();
    step(picker, 2, 13);
    Emu.command(NAM_Midlet.c_can);
    assertTrue(Emu.current() instanceof SourceSelector);
    // After Cancel the picker reports country record 0 again, the one last accepted, rather than
    // record 13.
    assertEquals(0, picker.getSelectedCountry());
    Emu.command(NAM_Midlet.c_can);
    assertEquals("Buenos Aires, Argentina", Emu.text(Emu.current().items[4]));
    assertEquals(34 << 16 | 36 << 8, ((CoordinateField)Emu.current().items[7]).packedValue);
  }

  @Test
  public void recordsWalk() throws Exception
  {
    LocationPicker picker = open();
    // The town found for coordinates belongs to its own country, first, middle or last.
    int[][] towns = {{-(31 << 16 | 25 << 8), -(64 << 16 | 11 << 8)}, {45 << 16 | 46 << 8, 4 << 16 | 50 << 8}, {53 << 16 | 29 << 8, -(2 << 16 | 15 << 8)}};
    String[] names = {"Cordoba, Argentina", "Lyon, France", "Manchester, United Kingdom"};
    for (int i = 0; i < 3; i++)
    {
      assertTrue(picker.findNearest(towns[i][1], towns[i][0]));
      picker.selectFound();
      assertEquals(names[i], new String(picker.describeLocation(towns[i][1], towns[i][0])));
    }
    // A point with no listed town near it gives false.
    assertFalse(picker.findNearest(1 << 16, 1 << 16));

    // The last record's next is the first.
    TextList countries = (TextList)picker.items[2];
    int last = countries.selectedIndex;
    // nextEntry is followed until it points back at 0, which leaves last at the final record of
    // the chain.
    while (countries.nextEntry(last) != 0)
      last = countries.nextEntry(last);
    assertTrue(countries.select(last));
    Emu.press(2, Canvas.RIGHT);
    assertEquals(0, countries.selectedIndex);
    Emu.command(NAM_Midlet.c_can);
    Emu.command(NAM_Midlet.c_can);
  }
}
