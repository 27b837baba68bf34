package unnamed;

import NAM_UI.NAM_Midlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

// Starts the Geonames stand-in and the program (once, in MicroEmulator's headless mode, with the
// suite's JAD pointed at the stand-in), and drives the program as a user does.
final class Emu
{
  private static boolean started;
  static Process stub;
  // The sun page the program first showed
  static String firstPage;

  static synchronized void start() throws Exception
  {
    if (!started)
    {
      stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GeonamesStub.java", "0").start();
      Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
      String port = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().split(" ")[1];

      File jad = new File("target/test.jad");
      FileWriter w = new FileWriter(jad);
      w.write(new String(Files.readAllBytes(Paths.get("src/main/jad/SunMoon.jad")), "UTF-8") + "Geonames-URL: http://127.0.0.1:" + port + "\n");
      w.close();
      Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "SunMoon.SunMoon_2"});
      started = true;
      // The page shows before its first calculation starts
      until(() -> current() instanceof SunMoonScreen && SunMoonScreen.workerThread == null && ((SunMoonScreen)current()).sunText.text != null);
      firstPage = text(((SunMoonScreen)current()).sunText);
    }
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  static void until(Check c) throws Exception
  {
    for (int i = 0; !c.ok(); i++)
    {
      if (i > 300)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  // Runs on the event thread, as the phone delivers keys and commands, and waits until it is done.
  // A running calculation ends first: its serviceRepaints waits for the event thread, where a new
  // calculation would join it.
  static void onEventThread(Runnable r)
  {
    CountDownLatch done = new CountDownLatch(1);
    try
    {
      until(() -> SunMoonScreen.workerThread == null);
      UiUtils.display().callSerially(() -> {
        try
        {
          r.run();
        }
        finally
        {
          done.countDown();
        }
      });
      done.await();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // A key with its game action, as the phone sends it
  static void action(int gameAction)
  {
    key(NAM_Midlet.canvas.getKeyCode(gameAction));
  }

  static void key(int keyCode)
  {
    onEventThread(() -> NAM_Midlet.canvas.keyPressed(keyCode));
  }

  // Selects an item of the current screen and presses a key on it
  static void press(int item, int gameAction)
  {
    onEventThread(() -> current().selectItem(item));
    action(gameAction);
  }

  static ListContainer current()
  {
    return MenuCanvas.getCurrent();
  }

  // A command of the current screen, as its soft key or menu gives it
  static void command(Command c) throws Exception
  {
    if (!shows(c))
      throw new AssertionError(c.getLabel() + " not offered");
    CommandListener l = (CommandListener)current();
    onEventThread(() -> l.commandAction(c, NAM_Midlet.canvas));
  }

  static boolean shows(Command c) throws Exception
  {
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    return ((java.util.Vector)m.invoke(NAM_Midlet.canvas)).contains(c);
  }

  static String text(MenuItem item)
  {
    return new String(item.text);
  }
}
