package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
  @Test
  public void firstScreenIsTheResultsPage() throws Exception
  {
    Emu.start();
    StringBuffer today = new StringBuffer("Sun information for:\n");
    UiUtils.appendDate(today, System.currentTimeMillis(), true);
    // Computed for the stored settings: none yet, so today at 0°N 0°W (the form's defaults)
    assertTrue(Emu.firstPage, Emu.firstPage.startsWith(today + "\nN 00°00'00\"\nW 00°00'00\"\n(GMT)\n\n"));
    assertTrue(Emu.firstPage, Emu.firstPage.indexOf("Rise: ") > 0 || Emu.firstPage.indexOf(ResultsTest.NOTICE) > 0);
  }
}
