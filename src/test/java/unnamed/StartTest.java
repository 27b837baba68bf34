package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void firstScreenIsTheResultsPage() throws Exception
  {
    Emu.start();
    SunMoonScreen s = (SunMoonScreen)Emu.current();
    String sun = new String(s.sunText.text);
    System.out.println(sun);
    assertTrue(sun.startsWith("Sun information for:\n"));
  }
}
