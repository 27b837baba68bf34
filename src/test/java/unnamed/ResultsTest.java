package unnamed;

import static org.junit.Assert.assertTrue;

import NAM_UI.NAM_Midlet;

import SunMoon.SunMoon_2;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ResultsTest
{
  static final String NOTICE = "un-registered version";

  // The settings form, filled as a user does: date, zone, summer time and place.
  static LocationForm settings(int day, int month, int year, int zone, boolean summer, int lat, boolean north, int lon, boolean west) throws Exception
  {
    Emu.start();
    Emu.command(SunMoon_2.c_ops);
    LocationForm form = (LocationForm)Emu.current();
    CheckboxItem live = (CheckboxItem)form.items[12];
    if (live.checked)
      press(form, 12, Canvas.FIRE);
    ((DateItem)form.items[1]).setDate(UiUtils.unpackDate(day << 24 | month << 16 | year));
    ((TimezoneField)form.items[2]).setFlags((byte)zone);
    if (((CheckboxItem)form.items[3]).checked != summer)
      press(form, 3, Canvas.FIRE);
    ((CoordinateField)form.items[7]).setValue(lat);
    if (((ChoiceItem)form.items[8]).selected != north)
      press(form, 8, Canvas.FIRE);
    ((CoordinateField)form.items[10]).setValue(lon);
    if (((ChoiceItem)form.items[11]).selected != west)
      press(form, 11, Canvas.FIRE);
    return form;
  }

  static void press(ListContainer list, int item, int action)
  {
    list.selectItem(item);
    Emu.action(action);
  }

  // Sun and moon text for the settings: the notice withholds one of them at random, so the day is
  // computed again (# then *) until both have been seen.
  static String[] results() throws Exception
  {
    Emu.command(NAM_Midlet.c_ok);
    String[] seen = new String[2];
    for (int i = 0; i < 40 && (seen[0] == null || seen[1] == null); i++)
    {
      Emu.until(() -> SunMoonScreen.workerThread == null);
      SunMoonScreen s = (SunMoonScreen)Emu.current();
      String sun = new String(s.sunText.text), moon = new String(s.moonText.text);
      if (sun.indexOf(NOTICE) < 0)
        seen[0] = sun;
      if (moon.indexOf(NOTICE) < 0)
        seen[1] = moon;
      Emu.key(Canvas.KEY_POUND);
      Emu.until(() -> SunMoonScreen.workerThread == null);
      Emu.key(Canvas.KEY_STAR);
    }
    return seen;
  }

  @Test
  public void londonMidsummer() throws Exception
  {
    settings(21, 5, 2026, 0, true, 51 << 16 | 30 << 8, true, 7 << 8, true);
    String[] r = results();
    System.out.println(r[0]);
    System.out.println(r[1]);
  }
}
