package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import NAM_UI.NAM_Midlet;

import SunMoon.SunMoon_2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResultsTest
{
  static final String NOTICE = "un-registered version";

  // The settings form filled as a user does; lat and lon as the form keeps them, 0x80 for S or W.
  static LocationForm settings(int day, int month, int year, int zone, boolean summer, int lat, int lon) throws Exception
  {
    LocationForm form = FormTest.form();
    if (((CheckboxItem)form.items[12]).checked)
      Emu.press(12, Canvas.FIRE);
    ((DateItem)form.items[1]).setDate(UiUtils.unpackDate(day << 24 | month << 16 | year));
    ((TimezoneField)form.items[2]).setFlags((byte)zone);
    if (((CheckboxItem)form.items[3]).checked != summer)
      Emu.press(3, Canvas.FIRE);
    ((CoordinateField)form.items[7]).setValue(lat);
    if (((ChoiceItem)form.items[8]).firstChosen != ((lat & 0x80) == 0))
      Emu.press(8, Canvas.FIRE);
    ((CoordinateField)form.items[10]).setValue(lon);
    if (((ChoiceItem)form.items[11]).firstChosen != ((lon & 0x80) != 0))
      Emu.press(11, Canvas.FIRE);
    return form;
  }

  static SunMoonScreen page() throws Exception
  {
    Emu.until(() -> SunMoonScreen.workerThread == null);
    return (SunMoonScreen)Emu.current();
  }

  // Accepts the settings and returns the sun and moon text. The notice withholds one of them at
  // random on each calculation, so the day is computed again (# then *) until both were seen.
  static String[] results() throws Exception
  {
    Emu.command(NAM_Midlet.c_ok);
    String[] seen = new String[2];
    for (int i = 0; i < 40 && (seen[0] == null || seen[1] == null); i++)
    {
      SunMoonScreen s = page();
      if (Emu.text(s.sunText).indexOf(NOTICE) < 0)
        seen[0] = Emu.text(s.sunText);
      if (Emu.text(s.moonText).indexOf(NOTICE) < 0)
        seen[1] = Emu.text(s.moonText);
      Emu.key(Canvas.KEY_POUND);
      page();
      Emu.key(Canvas.KEY_STAR);
    }
    page();
    return seen;
  }

  static void assertLines(String text, String lines)
  {
    assertTrue(text, text.indexOf(lines) >= 0);
  }

  @Test
  public void londonMidsummer() throws Exception
  {
    settings(21, 5, 2026, 0, true, 51 << 16 | 30 << 8, 7 << 8 | 0x80);
    String[] r = results();
    String header = "21 Jun 2026\nN 51°30'00\"\nW 00°07'00\"\n(GMT +1hr)\n\n";
    assertLines(r[0], "Sun information for:\n" + header + "Rise: 04:43\nSet: 21:22\nBegin civil twilight: 03:55\nEnd civil twilight: 22:09\n"
        + "Highest elevation: 61.94° at 13:02\nRise to set: 16:38\n");
    assertLines(r[1], "Moon information for:\n" + header + "Set: 00:36\nRise: 12:42\nSet: 00:47 the following day\n"
        + "Highest elevation: 37.04° at 18:47\nRise to set: 12:05\n\nWaxing crescent with 46% of the Moon's disk illuminated\n"
        + "First quarter moon at: 22:55 on 21 Jun 2026\nFull moon at 00:58 on 30 Jun 2026\nNew moon at 10:45 on 14 Jul 2026\n");

    // # next day, * previous day, 0 the settings' day again
    Emu.key(Canvas.KEY_POUND);
    assertLines(Emu.text(page().sunText), "22 Jun 2026");
    Emu.key(Canvas.KEY_STAR);
    page();
    Emu.key(Canvas.KEY_STAR);
    assertLines(Emu.text(page().moonText), "20 Jun 2026");
    Emu.key(Canvas.KEY_NUM0);
    assertLines(Emu.text(page().sunText), "21 Jun 2026");

    // # again while a calculation runs: the event thread goes on, and the days are calculated in turn.
    SunMoonScreen screen = page();
    CountDownLatch keys = new CountDownLatch(1);
    UiUtils.display().callSerially(() -> {
      NAM_Midlet.canvas.keyPressed(Canvas.KEY_POUND);
      for (long end = System.currentTimeMillis() + 2000; !screen.calcText.visible && System.currentTimeMillis() < end;)
        Thread.yield();
      NAM_Midlet.canvas.keyPressed(Canvas.KEY_POUND);
      keys.countDown();
    });
    assertTrue(keys.await(10, TimeUnit.SECONDS));
    assertLines(Emu.text(page().sunText), "23 Jun 2026");

    // RIGHT, LEFT and FIRE switch pages; each page offers the command for the other
    Emu.action(Canvas.RIGHT);
    assertTrue(SunMoonScreen.isMoonMode() && Emu.shows(SunMoon_2.c_sun) && page().moonText.visible && !page().sunText.visible);
    Emu.command(SunMoon_2.c_sun);
    assertTrue(!SunMoonScreen.isMoonMode() && Emu.shows(SunMoon_2.c_moon));
    Emu.action(Canvas.FIRE);
    assertTrue(SunMoonScreen.isMoonMode());
    Emu.action(Canvas.LEFT);
    assertTrue(!SunMoonScreen.isMoonMode());
  }

  @Test
  public void pageTextRules() throws Exception
  {
    // A clock time before midnight or past it names the day; a duration does not wrap.
    settings(21, 5, 2026, 0x8C, false, 51 << 16 | 30 << 8, 7 << 8 | 0x80);
    String sun = results()[0];
    assertLines(sun, "(GMT -12hrs)\n\nRise: 15:43 the previous day\nSet: 08:22\n");
    assertLines(sun, "Rise to set: 16:38\n");

    // Hundredths keep their leading zero.
    settings(5, 5, 2026, 0, true, 51 << 16 | 30 << 8, 7 << 8 | 0x80);
    assertLines(results()[0], "Highest elevation: 61.08° at 12:59\n");
    // The moon's highest elevation is the angle, not 180/π times its sine.
    settings(4, 11, 2026, 0, true, 51 << 16 | 30 << 8, 7 << 8 | 0x80);
    assertLines(results()[1], "Highest elevation: 27.11° at 09:08\n");

    // A negative zone with a fraction: the hours are those of the offset, not one more.
    settings(21, 5, 2026, 0x93, false, 47 << 16 | 34 << 8, 52 << 16 | 43 << 8 | 0x80);
    Emu.command(NAM_Midlet.c_ok);
    assertLines(Emu.text(page().sunText), "N 47°34'00\"\nW 52°43'00\"\n(GMT -3½hrs)\n");
  }

  @Test
  public void arcSineReachesItsEnds()
  {
    // ±1.0 gives ±PI/2 (6746518852 in 32.32), and arc cosine of 1.0 gives 0.
    assertEquals(6746518852L, FixedMath.asin(4294967296L), 100000);
    assertEquals(-6746518852L, FixedMath.asin(-4294967296L), 100000);
    assertEquals(0, FixedMath.acos(4294967296L), 100000);
  }

  @Test
  public void phasePictureWithoutAnImage() throws Exception
  {
    Emu.start();
    // The placeholder for a picture that could not be read paints nothing.
    new ImageField(null, true).paint(Image.createImage(60, 60).getGraphics(), 0, 0);
  }
}
