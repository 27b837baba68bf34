package unnamed;

import NAM_UI.NAM_Midlet;

import SunMoon.SunMoon_2;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display sun rise/set times and moon phase info.
 */
public final class SunMoonScreen extends ListContainer
implements CommandListener, Runnable {
  /**
   * Static text to display in un-registered version.
   */
  private static final char[] unregisteredNotice = (
    "Each time a calculation for a new date or " +
    "location is made, the un-registered " +
    "version of this program will randomly " +
    "choose to show either Sun information or " +
    "Moon information only."
    ).toCharArray();

  /**
   * Stored reference to location data.
   */
  private final LocationForm model;

  /**
   * Image to display moon phase.
   */
  public static Image phaseImage;

  /**
   * Canvas to display moon phase image.
   */
  public final ImageField phaseCanvas;
  
  /**
   * Display field for sun data.
   */
  public final TextItem sunText;
  
  /**
   * Display field for moon data.
   */
  public final TextItem moonText;
  
  /**
   * Status field for calculations.
   */
  public final TextItem calcText;

  /**
   * Terminator arc offset table.
   */
  private static final int[] arcOffsets = {
     5,  9, 10, 12, 14, 15, 17, 18, 19,
    19, 20, 21, 22, 22, 23, 23, 24, 24,
    24, 25, 25, 25, 25, 25, 25 };

  /**
   * Whether moon information is displayed instead of sun information.
   */
  private static boolean moonMode;

  /**
   * Whether the moon information is built before the sun information.
   */
  private static boolean moonFirst;

  /**
   * In the un-registered version, whether the sun information is withheld.
   */
  private static boolean sunChosen;

  /**
   * Whether sun information is still being calculated.
   */
  private static boolean sunPending;

  /**
   * Whether moon information is still being calculated.
   */
  private static boolean moonPending;

  /**
   * Date parameters, 32.32 format.
   */
  private static long dateValue, longitude, latitude, timeZone;

  /**
   * Text populating sun and moon displays.
   */
  private static StringBuffer headerText, dateText;

  /**
   * Thread running the sun and moon calculations.
   */
  public static Thread workerThread;

  public SunMoonScreen (LocationForm model) {
    try {
      // An unreadable image leaves phaseImage null, and the screen is still built.
      phaseImage = Image.createImage("/res/phase.png");
    } catch (IOException ioException) { phaseImage = null; }
    calcText = new TextItem("Calculating".toCharArray(), false);
    addItem(calcText);
    phaseCanvas = new ImageField(phaseImage, true);
    addItem(phaseCanvas);
    sunText = new TextItem(null, false);
    sunText.setAlignment((byte)0);
    sunText.setMaxWidth(MenuCanvas.width);
    addItem(sunText);
    moonText = new TextItem(null, false);
    moonText.setAlignment((byte)0);
    moonText.setMaxWidth(MenuCanvas.width);
    addItem(moonText);

    this.model = model;
    // The screen opens in the sun view. Other static state carries over from earlier instances.
    moonMode = false;
  }

  /**
   * Add soft menu key commands when the screen is active.
   */
  public final void onShow () {
    menuCanvas.setCommandListener(this);
    menuCanvas.addCommand(SunMoon_2.c_ops);
    menuCanvas.addCommand(NAM_Midlet.c_exit);
    // The moon view offers a command back to the sun, and the sun view one to the moon.
    if (moonMode) {
      menuCanvas.addCommand(SunMoon_2.c_sun);
    } else {
      menuCanvas.addCommand(SunMoon_2.c_moon);
    }
  }

  /**
   * Remove menu key commands when screen is inactive.
   */
  public final void onHide () {
    menuCanvas.setCommandListener(null);
    menuCanvas.removeCommand(NAM_Midlet.c_exit);
    menuCanvas.removeCommand(SunMoon_2.c_ops);
    // Both mode commands are removed, since either may have been added.
    menuCanvas.removeCommand(SunMoon_2.c_sun);
    menuCanvas.removeCommand(SunMoon_2.c_moon);
  }

  /**
   * Shade the unlit part of the moon phase image.
   * @param graphics  draw on this object
   * @param y         vertical display position
   * @param x         horizontal display position
   * @param offset    vertical padding
   */
  public final void paintOverlay (
    Graphics graphics, int y, int x, int offset) {
    int upperY = y + offset + 24;
    int lowerY = y + offset + 25;
    int scale, endX, row, startX;
    // Full illumination leaves the image unshaded.
    if (graphics == null || SunMoonCalc2.illumination == 100) {
      return;
    }
    if (SunMoonCalc2.illumination == 0) {
      scale = 0;
    } else {
      // Dividing before multiplying drops precision. At 50% this gives 1310*100 = 131000, and (25
      // << 17) / 131000 = 25, so the terminator reaches the centre column and half the disc is
      // shaded. Zero illumination skips the division and shades whole rows.
      scale = 65536 / SunMoonCalc2.illumination * 100;
    }
    graphics.setColor(NAM_Midlet.DEF_PAPER);
    // Rows are drawn in pairs working outward from the middle: upperY moves up, lowerY moves down,
    // and row walks arcOffsets from the centre row (24) to the outer edge (0).
    for (row = 24; row >= 0; --row) {
      if (scale == 0) {
        startX = 24 - arcOffsets[row];
        endX = 25 + arcOffsets[row];
      } else if (SunMoonCalc2.phaseAngle >> 32 < 180L) {
        startX = 24 - arcOffsets[row];
        endX = 25 + arcOffsets[row]
               - (arcOffsets[row] << 17) / scale;
      } else {
        startX = 25 + arcOffsets[row];
        endX = 24 - arcOffsets[row]
               + (arcOffsets[row] << 17) / scale;
      }
      startX = startX + (x - 1);
      endX = endX + (x - 1);
      // Equal endpoints would still plot one pixel.
      if (startX != endX) {
        graphics.drawLine(startX, upperY, endX, upperY);
        graphics.drawLine(startX, lowerY, endX, lowerY);
      }
      --upperY;
      ++lowerY;
    }
  }

  public final void clear () {
    super.clear();
    // Only the constructor loads the image again.
    phaseImage = null;
    phaseCanvas.setImage(null, false);
    sunText.setText(null);
    moonText.setText(null);
  }

  /**
   * Convert DDMMSS coordinates to degrees 32.32.
   * Bits 0-6 seconds, bit 7 sign, 8-15 minutes, 16-23 degrees.
   * @param encodedValue  degrees, minutes and seconds coordinate
   */
  private static long decodeCoordinate (int encodedValue) {
    // Seconds divided by 60 give minutes. Minutes sit at bit 8, so shifting them by 24 lands them
    // on bit 32. The sum divided by 60 gives degrees, and degrees at bit 16 shift by 16 to bit 32.
    // Example: 51°30'00" yields 51.5 in 32.32.
    long value = ((((long)(encodedValue & 0x7F) << 32)/60
                 + ((long)(encodedValue & 0xFF00) << 24))/60)
                 + ((long)(encodedValue & 0xFF0000) << 16);
    if (((encodedValue & 0x80) != 0) || encodedValue < 0) {
      value = -value;
    }
    return value;
  }

  private boolean inputsChanged () {
    long oldDate = dateValue;
    long oldTime = timeZone;
    long oldLong = longitude;
    long oldLat = latitude;
    // The new values are stored even when nothing changed, so a day stepped with # or * is
    // replaced here by the model's date.
    long newDate = model.getDayStartMillis() - 946728000000L;
    dateValue = newDate/86400000L;
    // The upper 32 bits hold whole days and the lower 32 the fraction of a day. Example: 1.5 days
    // of milliseconds gives 1 above and 0x80000000 below. For earlier instants both quotient and
    // remainder are negative, and the sum is still the signed day count.
    dateValue = (dateValue << 32) + (((newDate - dateValue*86400000L) << 32)/86400000L);
    // The zone offset is divided by 60 to give hours in 32.32; 330 becomes 5.5.
    timeZone = (model.getZoneOffset() << 32)/60L;
    longitude = decodeCoordinate(model.getLongitude());
    latitude = decodeCoordinate(model.getLatitude());
    return (oldDate != dateValue ||
            oldTime != timeZone ||
            oldLong != longitude ||
            oldLat != latitude);
  }

  public static boolean isMoonMode () {
    return moonMode;
  }

  /**
   * Start a calculation for a new location or time.
   * @param checkNeeded  first check whether refresh is needed
   * @param moonFirst  build the moon information first
   */
  public final void refresh (boolean checkNeeded, boolean moonFirst) {
    SunMoonScreen.moonFirst = moonFirst;
    if (checkNeeded && !inputsChanged()) {
      updateView();
    } else {
      // Results live in static fields shared with SunMoonCalc and SunMoonCalc2, so a new worker
      // waits in run() for a running one to end. The event thread does not wait: the running
      // worker's serviceRepaints needs it.
      if ((sunPending || moonPending) &&
        workerThread != null) {
        System.gc();
      }
      workerThread = new Thread(this);
      workerThread.start();
    }
  }

  /**
   * Run every time sun or moon info is requested.
   */
  private void computeInfo () {
    // A fresh choice is made on every calculation. While the idle count is under 30, it decides
    // whether the sun or the moon text is replaced by the notice.
    Random random = new Random();
    if ((random.nextInt() & 1) == 0) {
      sunChosen = true;
    } else {
      sunChosen = false;
    }
    // Both flags mean still calculating, so the first updateView shows the Calculating item.
    moonPending = true;
    sunPending = true;
    updateView();
    if (dateText == null) {
      dateText = new StringBuffer(20);
    } else {
      dateText.delete(0, dateText.length());
    }
    appendDateTime(dateText, dateValue + 10529305599672320L, false);
    buildHeader();
    // Callers pass the current mode, so the text on screen is built and shown first. The second is
    // repainted only when it is the one now on screen.
    if (moonFirst) {
      buildMoonText();
    } else {
      buildSunText();
    }
    updateView();
    if (moonFirst) {
      buildSunText();
      if (!moonMode) {
        updateView();
      }
    } else {
      buildMoonText();
      if (moonMode) {
        updateView();
      }
    }
    // A newer worker keeps its reference until it ends too.
    if (workerThread == Thread.currentThread()) {
      workerThread = null;
    }
  }

  /**
   * Format date and position information.
   */
  private void buildHeader () {
    char[] customLoc;
    if (headerText == null) {
      headerText = new StringBuffer(60);
    } else {
      headerText.delete(0, headerText.length());
    }
    // A custom location name, when set, goes above the coordinates.
    if ((customLoc = LocationForm.getCustomLocation()) != null) {
      headerText.append(customLoc);
      headerText.append('\n');
    }
    appendCoordinate(headerText, true);
    headerText.append('\n');
    appendCoordinate(headerText, false);
    headerText.append("\n(GMT");
    if (timeZone != 0) {
      long minutes;
      int hours;
      headerText.append(' ');
      if (timeZone < 0) {
        headerText.append('-');
      } else {
        headerText.append('+');
      }
      hours = (int)((timeZone < 0 ? -timeZone : timeZone) >> 32);
      if (hours >= 10) {
        headerText.append(hours/10);
      }
      headerText.append(hours%10);
      if (timeZone < 0) {
        minutes = (-timeZone & 0xffffffffL)*60;
      } else {
        minutes = (timeZone & 0xffffffffL)*60;
      }
      // Only 30 minutes shows as ½; any other nonzero part shows as ¾. Example: 5.5 hours prints
      // "(GMT +5½hrs)".
      if ((int)(minutes >> 32) != 0) {
        if ((int)(minutes >> 32) == 30) {
          headerText.append('\u00bd');
        } else {
          headerText.append('\u00be');
        }
      }
      headerText.append("hr");
      if (hours > 1) {
        headerText.append('s');
      }
    }
    headerText.append(")\n\n");
  }

  /**
   * Prepare text for sun movements.
   */
  private void buildSunText () {
    long temp1, temp2;
    boolean twilightEndMissing, twilightBeginMissing;
    StringBuffer curText = new StringBuffer(256);
    curText.append("Sun information for:\n");
    curText.append(dateText);
    curText.append('\n');
    curText.append(headerText);
    if (UiUtils.idleCount < 30 && sunChosen) {
      curText.append(unregisteredNotice);
      sunText.setText(curText.toString().toCharArray());
      sunPending = false;
      System.gc();
      return;
    }
    // civil twilight
    SunMoonCalc.computeRiseSet(1, dateValue, longitude, latitude, timeZone);
    // The twilight results are copied out because the next computeRiseSet call overwrites the same
    // static fields.
    temp1 = SunMoonCalc.setTime;
    temp2 = SunMoonCalc.riseTime;
    twilightEndMissing = SunMoonCalc.setMissing;
    twilightBeginMissing = SunMoonCalc.riseMissing;
    // sunrise and sunset
    SunMoonCalc.computeRiseSet(4, dateValue, longitude, latitude, timeZone);
    boolean midnightSun = SunMoonCalc.alwaysAbove;

    if (!SunMoonCalc.riseMissing) {
      curText.append("Rise: ");
      appendTime(curText, SunMoonCalc.riseTime, true);
      curText.append('\n');
    } else if (midnightSun) {
      curText.append("Midnight Sun\n");
    } else {
      curText.append("Sun below horizon\n");
    }
    if (!SunMoonCalc.setMissing) {
      curText.append("Set: ");
      appendTime(curText, SunMoonCalc.setTime, true);
      curText.append('\n');
    } else if (midnightSun && !SunMoonCalc.riseMissing) {
      curText.append("Midnight Sun\n");
    }

    // Twilight lines are left out when the matching event is missing.
    if (!twilightBeginMissing) {
      curText.append("Begin civil twilight: ");
      appendTime(curText, temp2, true);
      curText.append('\n');
    }
    if (!twilightEndMissing) {
      curText.append("End civil twilight: ");
      appendTime(curText, temp1, true);
      curText.append('\n');
    }

    SunMoonCalc.computeTransit(dateValue, timeZone, longitude, latitude);
    curText.append("Highest elevation: ");
    // maxElevation is the signed elevation in degrees, maxElevationTime its time.
    if ((temp1 = SunMoonCalc.maxElevation) < 0L) {
      curText.append('-');
      temp1 = -temp1;
    }
    curText.append(temp1 >> 32);
    if ((temp2 = temp1 & 0xffffffffL) != 0) {
      curText.append('.');
      // Two decimal places, rounded half up: a fraction of 0.255 becomes 25.5 and prints as 26.
      if (((temp2 = temp2*100) & 0x80000000L) != 0) {
        temp2 += 1L << 32;
      }
      if ((temp2 >> 32) < 10) {
        curText.append('0');
      }
      curText.append(temp2 >> 32);
    }

    curText.append("\u00b0 at ");
    appendTime(curText, SunMoonCalc.maxElevationTime, true);
    curText.append('\n');

    // The duration is shown only when both rise and set fall on this day.
    if (!SunMoonCalc.riseMissing && !SunMoonCalc.setMissing) {
      curText.append("Rise to set: ");
      appendTime(curText, SunMoonCalc.setTime - SunMoonCalc.riseTime, false);
      curText.append('\n');
    }
    sunText.setText(curText.toString().toCharArray());
    sunPending = false;
    System.gc();
  }

  /**
   * Prepare text for moon movements.
   */
  private void buildMoonText () {
    StringBuffer curText = new StringBuffer(256);
    curText.append("Moon information for:\n");
    curText.append(dateText);
    curText.append('\n');
    curText.append(headerText);
    if (UiUtils.idleCount < 30 && !sunChosen) {
      // The phase is still computed so paintOverlay has illumination and phase angle for this date
      // even when the moon text is withheld.
      SunMoonCalc2.computeAt(dateValue, timeZone, false);
      curText.append(unregisteredNotice);
      moonText.setText(curText.toString().toCharArray());
      moonPending = false;
      System.gc();
      return;
    }
    appendMoonTimes(curText);
    curText.append('\n');
    appendMoonPhase(curText, true, true);
    moonText.setText(curText.toString().toCharArray());
    moonPending = false;
    System.gc();
  }

  /**
   * Display information about the moon phase.
   */
  private void appendMoonPhase (
    StringBuffer curText, boolean roundToDay, boolean withPhaseTimes) {
    if (roundToDay) {
      SunMoonCalc2.computeAt(dateValue, timeZone, withPhaseTimes);
    } else {
      SunMoonCalc2.computePhase(dateValue, timeZone, withPhaseTimes);
    }
    // past pi radians the moon is waning
    if (SunMoonCalc2.elongation > 13493037704L) {
      curText.append("Waning ");
    } else {
      curText.append("Waxing ");
    }
    if (SunMoonCalc2.illumination >= 50) {
      curText.append("gibbous with ");
    } else {
      curText.append("crescent with ");
    }
    curText.append(SunMoonCalc2.illumination);
    curText.append("% of the Moon's disk illuminated\n");
    if (!withPhaseTimes) {
      return;
    }
    // phase angle boundaries at 45, 135, 225 and 315 degrees
    if (SunMoonCalc2.phaseAngle < 193273528320L ||
        SunMoonCalc2.phaseAngle > 1352914698240L) {
      curText.append("Full");
    } else {
      if (SunMoonCalc2.phaseAngle >= 193273528320L &&
          SunMoonCalc2.phaseAngle < 579820584960L) {
        curText.append("First quarter");
      } else if (SunMoonCalc2.phaseAngle >= 579820584960L &&
          SunMoonCalc2.phaseAngle < 966367641600L) {
        curText.append("New");
      } else {
        curText.append("Last quarter");
      }
    }
    curText.append(" moon at: ");
    appendDateTime(curText, SunMoonCalc2.phaseTime, true);
    curText.append('\n');
    // When phaseTime matches only one of the two events, the other is listed. When it matches
    // neither, both are listed, earlier first.
    if (SunMoonCalc2.fullMoonTime == SunMoonCalc2.phaseTime &&
        SunMoonCalc2.newMoonTime != SunMoonCalc2.phaseTime) {
      curText.append("New moon at ");
      appendDateTime(curText, SunMoonCalc2.newMoonTime, true);
      curText.append('\n');
    }
    if (SunMoonCalc2.fullMoonTime != SunMoonCalc2.phaseTime &&
        SunMoonCalc2.newMoonTime == SunMoonCalc2.phaseTime) {
      curText.append("Full moon at ");
      appendDateTime(curText, SunMoonCalc2.fullMoonTime, true);
      curText.append('\n');
    }
    if (SunMoonCalc2.fullMoonTime != SunMoonCalc2.phaseTime &&
        SunMoonCalc2.newMoonTime != SunMoonCalc2.phaseTime) {
      if (SunMoonCalc2.fullMoonTime > SunMoonCalc2.newMoonTime) {
        if (SunMoonCalc2.fullMoonTime == SunMoonCalc2.phaseTime) {
          return;
        }
        curText.append("New moon at ");
        appendDateTime(curText, SunMoonCalc2.newMoonTime, true);
        curText.append('\n');

        curText.append("Full moon at ");
        appendDateTime(curText, SunMoonCalc2.fullMoonTime, true);
      } else {
        if (SunMoonCalc2.newMoonTime == SunMoonCalc2.phaseTime) {
          return;
        }
        curText.append("Full moon at ");
        appendDateTime(curText, SunMoonCalc2.fullMoonTime, true);
        curText.append('\n');

        curText.append("New moon at ");
        appendDateTime(curText, SunMoonCalc2.newMoonTime, true);
      }
      curText.append('\n');
    }
  }

  /**
   * Display list of moon rise and set times.
   */
  private void appendMoonTimes (StringBuffer curText) {
    SunMoonCalc2.computeEvents(dateValue, longitude, latitude, timeZone);
    if (!SunMoonCalc2.riseMissing) {
      curText.append("Rise: ");
      appendTime(curText, SunMoonCalc2.riseTime, true);
      curText.append('\n');
    }
    if (!SunMoonCalc2.setMissing) {
      curText.append("Set: ");
      appendTime(curText, SunMoonCalc2.setTime, true);
      curText.append('\n');
    }
    if (!SunMoonCalc2.secondRiseMissing) {
      curText.append("Rise: ");
      appendTime(curText, SunMoonCalc2.secondRiseTime, true);
      curText.append('\n');
    }
    if (!SunMoonCalc2.secondSetMissing) {
      curText.append("Set: ");
      appendTime(curText, SunMoonCalc2.secondSetTime, true);
      curText.append('\n');
    }
    // Zero prints nothing; the sign picks above or below.
    if (SunMoonCalc2.allDayPosition != 0) {
      curText.append("Moon ");
      if (SunMoonCalc2.allDayPosition > 0) {
        curText.append("above");
      } else {
        curText.append("below");
      }
      curText.append(" horizon all day\n");
    }
    curText.append("Highest elevation: ");
    long elevation;
    if ((elevation = SunMoonCalc2.maxElevation) < 0L) {
      curText.append('-');
      elevation = -elevation;
    }
    curText.append(elevation >> 32);
    long fraction;
    if ((fraction = elevation & 0xffffffffL) != 0) {
      curText.append('.');
      if (((fraction = fraction*100) & 0x80000000L) != 0) {
        fraction += 1L << 32;
      }
      if ((fraction >> 32) < 10) {
        curText.append('0');
      }
      curText.append(fraction >> 32);
    }
    curText.append("\u00b0 at ");
    appendTime(curText, SunMoonCalc2.maxElevationTime, true);
    curText.append('\n');
    // A zero riseToSet leaves the duration line out.
    if (SunMoonCalc2.riseToSet == 0) {
      return;
    }
    curText.append("Rise to set: ");
    appendTime(curText, SunMoonCalc2.riseToSet, false);
    curText.append('\n');
  }

  /**
   * Format an encoded location to human-readable position.
   * @param curText  append here
   */
  private void appendCoordinate (StringBuffer curText, boolean isLatitude) {
    int coordinate;
    int degrees, minutes, seconds;
    if (isLatitude) {
      coordinate = model.getLatitude();
    } else {
      coordinate = model.getLongitude();
    }
    // Only bit 7 carries the sign here. True selects the latitude with N or S, false the longitude
    // with E or W.
    if ((coordinate & 0x80) != 0) {
      if (isLatitude) {
        curText.append("S ");
      } else {
        curText.append("W ");
      }
    } else {
      if (isLatitude) {
        curText.append("N ");
      } else {
        curText.append("E ");
      }
    }
    // Each field is zero-padded to two digits.
    if ((degrees = (coordinate >> 16) & 0xFF) < 10) {
      curText.append('0');
    }
    curText.append(degrees);
    curText.append('\u00b0');
    if ((minutes = (coordinate >> 8) & 0xFF) < 10) {
      curText.append('0');
    }
    curText.append(minutes);
    curText.append('\'');
    if ((seconds = coordinate & 0x7F) < 10) {
      curText.append('0');
    }
    curText.append(seconds);
    curText.append('"');
  }

  /**
   * Format an encoded time to human-readable date, optionally with clock time.
   * @param curText    append here
   * @param withClock  also append the clock time
   */
  private static void appendDateTime (
    StringBuffer curText, long dateValue, boolean withClock) {
    long ms = dateValue - 10482243495526400L;
    long days;
    days = ms >> 32;
    // Whole days and the day fraction are each converted to milliseconds for UiUtils.
    ms = (days * 86400000L) + (((ms & 0xffffffffL) * 86400000L) >> 32);
    if (withClock) {
      UiUtils.appendClock(curText, ms, false);
      curText.append(" on ");
    }
    UiUtils.appendDate(curText, ms, true);
  }

  /**
   * Format an encoded time to human-readable clock time.
   * @param curText    append here
   * @param dateValue  time
   * @param asClock    wrap into one day and note the previous or following day;
   *                   otherwise show a signed duration
   */
  private static void appendTime (
    StringBuffer curText, long dateValue, boolean asClock) {
    long time, minutes, hours;
    time = dateValue;
    // In clock mode a negative time is moved into the day by adding 24 hours and marked as the
    // previous day. As a duration it gets a minus sign instead.
    if (time < 0) {
      if (asClock) {
        time += 24L << 32;
      } else {
        time = -time;
      }
    }
    // Minutes are the fraction times 60, rounded half up, and 59.5 or more carries into the hour.
    // Example: 6.25 hours prints 06:15.
    minutes = (time & 0xffffffffL)*60;
    // round to the nearest minute
    if (((minutes & 0xffffffffL) >= 1L << 31)) {
      minutes += 1L << 32;
    }
    minutes = minutes >> 32;
    hours = time >> 32;
    if (minutes >= 60) {
      minutes -= 60;
      hours += 1;
    }
    // Only clock mode wraps past midnight; durations may show 24 hours or more.
    if (hours >= 24 && asClock) {
      hours -= 24;
    }
    if (dateValue < 0 && !asClock) {
      curText.append('-');
    }
    if ((hours >= 0 && hours < 10) ||
        (hours < 0 && hours > -10)) {
      curText.append('0');
    }
    curText.append(hours);
    curText.append(':');
    if (minutes < 10) {
      curText.append('0');
    }
    curText.append(minutes);
    if (!asClock) {
      return;
    }
    if (dateValue < 0) {
      curText.append(" the previous day");
    } else if (dateValue >= 24L << 32) {
      curText.append(" the following day");
    }
  }

  /**
   * Implement Runnable interface, start calculation for sun info and moon info.
   */
  public final void run () {
    // One calculation at a time
    synchronized (SunMoonScreen.class) {
      computeInfo();
    }
  }

  public final void commandAction (
    Command command, Displayable displayable) {

    if (command == SunMoon_2.c_ops) {
      model.show();
    } else if (command == NAM_Midlet.c_exit) {
      midlet.destroyApp(true);
    } else if (command == SunMoon_2.c_sun) {
      // c_sun returns to the sun view. Every other command not matched above, c_moon included,
      // selects the moon view.
      setMoonMode(false);
    } else {
      setMoonMode(true);
    }
  }

  public final void setMoonMode (boolean moon) {

    // True shows the moon view, false the sun view.
    moonMode = moon;
    // The page's commands offer the other page.
    if (MenuCanvas.getCurrent() == this) {
      onHide();
      onShow();
    }
    resetView();
    updateView();
  }

  /**
   * Start the page again from its top, laid out again.
   */
  private void resetView () {
    selectedIndex = -1;
    needsLayout = true;
    if (MenuCanvas.getCurrent() == this) {
      MenuCanvas.setScrollY((short)0);
    }
  }

  /**
   * Display sun and moon info status items.
   */
  private void updateView () {
    // While its flag is set, the shown text stays hidden behind the Calculating item.
    if (moonMode) {
      calcText.setVisible(moonPending);
      sunText.setVisible(false);
      phaseCanvas.setVisible(!moonPending);
      moonText.setVisible(!moonPending);
    } else {
      calcText.setVisible(sunPending);
      sunText.setVisible(!sunPending);
      phaseCanvas.setVisible(false);
      moonText.setVisible(false);
    }
    // serviceRepaints paints before returning, so each stage appears while the worker goes on.
    if (MenuCanvas.getCurrent() == this) {
      menuCanvas.repaint();
      menuCanvas.serviceRepaints();
    }
  }

  public final boolean handleKey (int keyCode, int action) {

    // Left, right and fire flip between the sun and moon views.
    if (action == Canvas.LEFT ||
        action == Canvas.RIGHT ||
        action == Canvas.FIRE) {
      setMoonMode(!moonMode);
      return true;
    }

    if (keyCode == Canvas.KEY_POUND) {
      resetView();
      // One day is 1 << 32 in 32.32. refresh(false, ...) skips inputsChanged, so the stepped date
      // is kept.
      dateValue = dateValue + (1L << 32);
    } else if (keyCode == Canvas.KEY_STAR) {
      resetView();
      dateValue = dateValue - (1L << 32);
    } else if (keyCode == Canvas.KEY_NUM0) {
      resetView();
      // Re-reads the model, which replaces any day stepped with # or *.
      refresh(true, moonMode);
      return true;
    } else {
      return false;
    }
    refresh(false, moonMode);
    return true;
  }
}
