package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import NAM_UI.NAM_Midlet;

import SunMoon.SunMoon_2;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FormTest
{
  static LocationForm form() throws Exception
  {
    Emu.start();
    // A place search that the form started for an earlier test ends first, as it shares the picker's state.
    Field worker = LocationForm.class.getDeclaredField("worker");
    worker.setAccessible(true);
    if (worker.get(null) != null)
      ((Thread)worker.get(null)).join();
    // Back from the place screens
    while (!(Emu.current() instanceof LocationForm || Emu.current() instanceof SunMoonScreen))
      Emu.command(Emu.current() instanceof MessageScreen ? NAM_Midlet.c_ok : NAM_Midlet.c_can);
    if (!(Emu.current() instanceof LocationForm))
      Emu.command(SunMoon_2.c_ops);
    return (LocationForm)Emu.current();
  }

  // Types a coordinate into the form: FIRE starts editing, FIRE ends it and the place is looked up.
  static void type(LocationForm form, int field, int value, boolean flip)
  {
    ((CoordinateField)form.items[field]).setValue(value);
    if (((ChoiceItem)form.items[field + 1]).firstChosen == flip)
      Emu.press(field + 1, Canvas.FIRE);
    Emu.press(field, Canvas.FIRE);
    Emu.action(Canvas.FIRE);
  }

  static String place() throws Exception
  {
    char[] c = LocationForm.getCustomLocation();
    return c == null ? null : new String(c);
  }

  @Test
  public void digitsStepWithinTheirLimits() throws Exception
  {
    LocationForm form = form();
    CoordinateField lat = (CoordinateField)form.items[7];
    lat.setValue(88 << 16);
    Emu.press(7, Canvas.FIRE);
    Emu.action(Canvas.RIGHT);
    Emu.action(Canvas.UP);
    Emu.action(Canvas.UP);
    assertEquals(90 << 16, lat.packedValue);
    // From the top the units wrap to 0; 90 takes no minutes, and 89 is the most with minutes.
    Emu.action(Canvas.UP);
    assertEquals(0, lat.packedValue);
    lat.setValue(90 << 16);
    Emu.action(Canvas.RIGHT);
    assertFalse(lat.handleKey(0, Canvas.UP));
    lat.setValue(80 << 16 | 30 << 8);
    lat.cursor = 0;
    Emu.action(Canvas.UP);
    assertEquals(89 << 16 | 30 << 8, lat.packedValue);
    Emu.action(Canvas.FIRE);
    assertEquals(-1, lat.cursor);

    // The day wraps within its month; a shorter month pulls the day in.
    DateItem date = (DateItem)form.items[1];
    date.setActive(true);
    date.setDate(UiUtils.unpackDate(31 << 24 | 0 << 16 | 2026));
    Emu.press(1, Canvas.FIRE);
    Emu.action(Canvas.RIGHT);
    Emu.action(Canvas.UP);
    assertEquals(1, date.day);
    date.day = 31;
    date.month = 2;
    Emu.action(Canvas.RIGHT);
    Emu.action(Canvas.UP);
    assertEquals(3, date.month);
    assertEquals(30, date.day);
    Emu.action(Canvas.FIRE);

    // +13 is a zone, -13 is not.
    TimezoneField zone = (TimezoneField)form.items[2];
    zone.setFlags((byte)13);
    assertEquals(13, zone.flags);
    zone.setFlags((byte)0x8D);
    assertEquals((byte)0x80, zone.flags);
  }

  @Test
  public void datesPackAsUtcDays() throws Exception
  {
    form();
    DateItem date = new DateItem(UiUtils.unpackDate(29 << 24 | 1 << 16 | 2024) + 15 * 3600000L);
    assertEquals(29, date.day);
    assertEquals(1, date.month);
    assertEquals(2024, date.year);
    assertEquals(1709164800000L, date.getDate());
  }

  @Test
  public void helpWrapsAndReturns() throws Exception
  {
    LocationForm form = form();
    Emu.command(NAM_Midlet.c_hlp);
    ListContainer help = Emu.current();
    MenuItem body = help.items[1];
    assertTrue(body.layout[3] > 5);
    assertTrue(body.width <= MenuCanvas.width);
    assertEquals(body.layout[3] * NAM_Midlet.DEF_FONT.getHeight(), body.height);
    assertTrue(help.overflows);
    Emu.command(NAM_Midlet.c_ok);
    assertTrue(Emu.current() == form);

    // A layout that fits after one that overflowed no longer overflows.
    NAM_Midlet.msger.showMessage(form, "T".toCharArray(), "Short".toCharArray(), (byte)0);
    assertFalse(help.overflows);
    Emu.command(NAM_Midlet.c_ok);
  }

  @Test
  public void typedCoordinatesNameTheTown() throws Exception
  {
    LocationForm form = form();
    // West, then South chosen after the degrees were typed
    type(form, 7, 34 << 16 | 36 << 8, false);
    type(form, 10, 58 << 16 | 23 << 8, false);
    Emu.press(8, Canvas.FIRE);
    Emu.until(() -> "Buenos Aires, Argentina".equals(place()));
    assertEquals("Buenos Aires, Argentina", Emu.text(form.items[4]));
    Emu.command(NAM_Midlet.c_ok);
    LocationForm again = new LocationForm();
    assertEquals(34 << 16 | 36 << 8, ((CoordinateField)again.items[7]).packedValue);
    assertFalse(((ChoiceItem)again.items[8]).firstChosen);
    form = form();
    // North and east, 40" past the minute: the next minute is the town's
    type(form, 7, 48 << 16 | 51 << 8, false);
    type(form, 10, 2 << 16 | 20 << 8 | 40, true);
    Emu.until(() -> "Paris, France".equals(place()));
  }

  @Test
  public void untickingOnAFirstStartShowsToday() throws Exception
  {
    form();
    // A first start: no stored settings
    RecordStore.deleteRecordStore(NAM_Midlet.DEF_STORE);
    LocationForm first = new LocationForm();
    first.items[12].handleKey(0, Canvas.FIRE);
    assertEquals(new DateItem(System.currentTimeMillis()).getDate(), ((DateItem)first.items[1]).getDate());
  }

  @Test
  public void settingsKeptAcrossARestart() throws Exception
  {
    LocationForm form = form();
    type(form, 7, 51 << 16 | 30 << 8, false);
    type(form, 10, 7 << 8, false);
    Emu.until(() -> "London, United Kingdom".equals(place()));
    if (((CheckboxItem)form.items[12]).checked)
      Emu.press(12, Canvas.FIRE);
    ((DateItem)form.items[1]).setDate(UiUtils.unpackDate(3 << 24 | 2 << 16 | 2025));
    Emu.command(NAM_Midlet.c_ok);

    LocationForm again = new LocationForm();
    assertEquals("London, United Kingdom", Emu.text(again.items[4]));
    assertEquals(UiUtils.unpackDate(3 << 24 | 2 << 16 | 2025), ((DateItem)again.items[1]).getDate());

    // Cancel drops a change and shows the results
    form = form();
    ((DateItem)form.items[1]).setDate(UiUtils.unpackDate(4 << 24 | 2 << 16 | 2025));
    Emu.command(NAM_Midlet.c_can);
    assertTrue(Emu.current() instanceof SunMoonScreen);
    assertEquals(UiUtils.unpackDate(3 << 24 | 2 << 16 | 2025), ((DateItem)form.items[1]).getDate());
  }
}
