package SunMoon;

import javax.microedition.lcdui.Command;

import NAM_UI.NAM_Midlet;

import unnamed.AboutScreen;
import unnamed.ListContainer;
import unnamed.LocationForm;
import unnamed.MenuCanvas;
import unnamed.MessageScreen;
import unnamed.SourceSelector;
import unnamed.SunMoonScreen;
import unnamed.UiUtils;

/**
 * The program's start: a splash while the screens are made, then the results for the stored
 * settings.
 */
public class SunMoon_2 extends NAM_Midlet implements Runnable
{
  public static final Command c_sun = new Command("Sun", Command.SCREEN, 3);
  public static final Command c_moon = new Command("Moon", Command.SCREEN, 4);
  public static final Command c_ops = new Command("Settings", Command.SCREEN, 5);

  private LocationForm form;
  private SourceSelector sources;
  private SunMoonScreen results;

  protected void startApp()
  {
    // Coming back from a pause leaves the screens as they were.
    if (form != null)
      return;

    canvas = new MenuCanvas();
    ListContainer.init(this);
    msger = new MessageScreen();
    UiUtils.display().setCurrent(canvas);
    // The screens are made on another thread, so the splash shows meanwhile.
    new Thread(this).start();
  }

  public void run()
  {
    AboutScreen about = new AboutScreen(getAppProperty("MIDlet-Name"), getAppProperty("MIDlet-Version"), getAppProperty("MIDlet-Vendor"));
    about.show();
    canvas.serviceRepaints();
    about.startProgress(4, 0, 1500, 0);

    form = new LocationForm();
    about.advanceProgress();
    sources = new SourceSelector();
    form.setSourceSelector(sources);
    SourceSelector.setCallback(form);
    about.advanceProgress();
    results = new SunMoonScreen(form);
    about.advanceProgress();
    about.refresh();

    results.show();
    results.refresh(true, false);
  }

  protected void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    if (results != null)
      results.clear();
    if (sources != null)
      sources.clear();
    if (form != null)
      form.clear();
    notifyDestroyed();
  }

  // LocationForm: -1 cancel, 0 accept, 1 sun, 2 moon. The place screens report back to the form.
  public void screenCallback(ListContainer screen, int code)
  {
    if (screen != form)
    {
      form.show();
      return;
    }

    if (code > 0)
      results.setMoonMode(code == 2);
    results.show();
    if (code >= 0)
      results.refresh(true, SunMoonScreen.isMoonMode());
  }
}
