package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the program once in MicroEmulator's headless mode and drives it as a user does.
final class Emu
{
  private static boolean started;

  static synchronized void start() throws Exception
  {
    if (!started)
      Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/SunMoon.jad", "SunMoon.SunMoon_2"});
    started = true;
    until(() -> MenuCanvas.getCurrent() instanceof SunMoonScreen && SunMoonScreen.workerThread == null);
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  static void until(Check c) throws Exception
  {
    for (int i = 0; !c.ok(); i++)
    {
      if (i > 200)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  // A key with its game action, as the phone sends it
  static void action(int gameAction)
  {
    NAM_Midlet.canvas.keyPressed(NAM_Midlet.canvas.getKeyCode(gameAction));
  }

  static void key(int keyCode)
  {
    NAM_Midlet.canvas.keyPressed(keyCode);
  }

  static ListContainer current()
  {
    return MenuCanvas.getCurrent();
  }

  static void command(javax.microedition.lcdui.Command c)
  {
    ((javax.microedition.lcdui.CommandListener)current()).commandAction(c, NAM_Midlet.canvas);
  }
}
