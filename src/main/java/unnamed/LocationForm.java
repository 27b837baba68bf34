/*
 * Holds the settings screen for date, time zone, summer time, location and display options, and
 * saves them all as one record. Most of the state is static, so it outlives a form instance and is
 * shared with the coordinate search thread. syncFromFields folds edits to the coordinate fields
 * into latitude and longitude, and the picker engine describes the result. When no description is
 * at hand, searchPlace starts run on a worker thread to find the nearest place. Accept, Sun and
 * Moon store the state and report to the midlet, while Cancel reloads the last stored state.
 */
package unnamed;

import NAM_UI.NAM_Midlet;

import SunMoon.SunMoon_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class LocationForm extends ListContainer implements CommandListener, Runnable {

  /**
   * Set through setSourceSelector. The engine is taken from it, and clear drops both.
   */
  private static SourceSelector sourceSelector;
  private static LocationPicker engine;

  private final DateItem clock;
  private final TimezoneField zone;
  private final CheckboxItem summerTimeToggle;
  private final CheckboxItem liveToggle;
  private final CheckboxItem optionToggle;
  private final TextItem locationText;
  private final TextItem selectLabel;

  private final CoordinateField longitudeField;
  private final CoordinateField latitudeField;
  private final ChoiceItem northSouth;
  private final ChoiceItem eastWest;

  /**
   * Packed like CoordinateField.packedValue, with 0x80 in the low byte for south or west.
   */
  private static int longitude;
  private static int latitude;
  /**
   * The coordinates the running search was started for. They are compared with the current ones to
   * tell whether its result still applies.
   */
  private static int searchLongitude;
  private static int searchLatitude;
  private static int selectedCity;
  private static int selectedCountry;

  private static Thread worker;
  /**
   * Keeps the hand-set date while the live date is shown, so that turning live off brings it back.
   */
  private static long pausedTime;
  /**
   * Location description shown in locationText; null means the default Location label is shown.
   */
  private static char[] customLocation;

  /**
   * Last serialized record. recordId is the store record it was saved to and is passed back on the
   * next save.
   */
  public static byte[] savedState;
  public static int recordId;

  private static final char[][] labels = 
  {
    {'S', 'e', 't', 't', 'i', 'n', 'g', 's'},
    {'S', 'u', 'm', 'm', 'e', 'r', ' ', 't', 'i', 'm', 'e'},
    {'L', 'o', 'c', 'a', 't', 'i', 'o', 'n'},
    {'S', 'e', 'l', 'e', 'c', 't', ' ', 'L', 'o', 'c', 'a', 't', 'i', 'o', 'n'},
    {'L', 'a', 't', 'i', 't', 'u', 'd', 'e'},
    {'N', 'o', 'r', 't', 'h'},
    {'S', 'o', 'u', 't', 'h'},
    {'L', 'o', 'n', 'g', 'i', 't', 'u', 'd', 'e'},
    {'W', 'e', 's', 't'},
    {'E', 'a', 's', 't'},
    {'C', 'u', 'r', 'r', 'e', 'n', 't', ' ', 'd', 'a', 't', 'e'},
    {'B', 'a', 'c', 'k', 'g', 'r', 'o', 'u', 'n', 'd', ' ', 'i', 'm', 'a', 'g', 'e'},
    {'S', 'e', 't', 't', 'i', 'n', 'g', 's', ' ', 'h', 'e', 'l', 'p'},
    ("The navigation controls can be used to move around, select or de-select an item, and to edit or alter it.\n"
        + "Numerical fields tend to have upper and lower limits to their values.\n"
        + "Some time zones will allow for a fraction after the hour.\n"
        + "The menu items 'Accept', 'Sun', and 'Moon' will calculate and show the results for the displayed settings.\n"
        + "Cancel abandons any changes to the settings and shows you the last calculation results.\n\n"
        + "The results are on two pages, with the menu, or the navigation keys; 'select', 'left', and 'right' used to change page.\n"
        + "When viewing the results, '#' and '*' can be used to quickly view times for the next or last day. '0' is used to return to showing the date set from the settings screen.").toCharArray()
  };

  public LocationForm() {
    addItem(new TextItem(labels[0], true));

    clock = new DateItem(System.currentTimeMillis());
    clock.setMaxYear((short)4000);
    addItem(clock);

    zone = new TimezoneField((byte)0, true);
    addItem(zone);

    summerTimeToggle = new CheckboxItem(labels[1]);
    summerTimeToggle.checked = false;
    addItem(summerTimeToggle);
    addItem(locationText = new TextItem(labels[2], NAM_Midlet.DEF_PEN1));
    selectLabel = new TextItem(labels[3], false, true);
    addItem(selectLabel);

    addItem(new TextItem(labels[4], NAM_Midlet.DEF_PEN1));
    addItem(latitudeField = new CoordinateField(0, false));
    addItem(northSouth = new ChoiceItem(labels[5], labels[6], true));

    addItem(new TextItem(labels[7], NAM_Midlet.DEF_PEN1));
    addItem(longitudeField = new CoordinateField(0, true));
    addItem(eastWest = new ChoiceItem(labels[8], labels[9], true));

    addItem(liveToggle = new CheckboxItem(labels[10]));
    addItem(optionToggle = new CheckboxItem(labels[11]));

    // Loads the record tagged 45. When none is saved, the defaults from the items above are
    // written at once, so a record and its recordId exist.
    savedState = NAM_Midlet.loadRecord(null, 1, -1, (byte)45);
    if (savedState == null) {
      pausedTime = clock.getDate();
      storeState();
      // The clock is editable only while the live date is off.
      clock.setActive(!liveToggle.checked);
    } else {
      LocationForm.recordId = midlet.getLastRecordId();
      loadState();
    }
  }

  public final void setSourceSelector(SourceSelector source) {
    sourceSelector = source;
    if (sourceSelector == null) {
      selectLabel.setActive(false);
    } else {
      // The saved country and city are selected again in the new source's engine.
      engine = sourceSelector.getLoadedSource();
      engine.selectLocation(selectedCountry, selectedCity);
    }
  }

  /**
   * Fields are read in the same order storeState writes them, so a change to one must be matched in
   * the other. An IOException leaves the remaining fields unchanged.
   */
  private final void loadState() {
    if (savedState == null) {
      storeState();
    } else {
      try {
        ByteArrayInputStream bis = new ByteArrayInputStream(savedState);
        DataInputStream flash;
        (flash = new DataInputStream(bis)).readByte();
        // Bit 0 is the live date, bit 1 summer time and bit 2 the background image, as storeState
        // writes them.
        byte flags = flash.readByte();
        pausedTime = flash.readLong();
        // With the live date on, the clock shows the current time and cannot be edited, while
        // pausedTime still holds the hand-set date.
        if ((flags & 0x1) != 0) {
          clock.setDate(System.currentTimeMillis());
          liveToggle.checked = (flags & 0x1) != 0;
          clock.setActive(false);
        } else {
          liveToggle.checked = false;
          clock.setDate(pausedTime);
          clock.setActive(true);
        }
        zone.setFlags(flash.readByte());
        summerTimeToggle.checked = (flags & 0x2) != 0;
        // Latitude is read before longitude, in the order storeState writes them.
        setCoordinates(flash.readInt(), flash.readInt());
        if ((flags & 0x4) != 0) {
          optionToggle.checked = true;
          MenuCanvas.setCompact(true);
        } else {
          optionToggle.checked = false;
          MenuCanvas.setCompact(false);
        }

        selectedCountry = flash.readInt();
        selectedCity = flash.readInt();
        byte len = 0;
        // A length byte of 0 reads as no custom text and shows the default Location label.
        if ((len = flash.readByte()) == 0) {
          locationText.setText(labels[2]);
          customLocation = null;
        } else {
          // The stored byte is the length minus one, and the characters were written from the last
          // index down, so reading them into the same indices restores their order.
          LocationForm.customLocation = new char[len + 1];
          while (len >= 0) {
            LocationForm.customLocation[len--] = flash.readChar();
          }

          locationText.setText(customLocation);
        }
      } catch (IOException ex) {
      }
    }
  }

  /**
   * The record holds tag 45, the flags byte, pausedTime, zone flags, latitude, longitude,
   * selectedCountry, selectedCity and then the location characters.
   */
  private void storeState() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream flash;
      (flash = new DataOutputStream(bos)).writeByte(45);
      // bit 0: live date, bit 1: summer time, bit 2: background image
      byte flags = 0;
      if (liveToggle.checked) {
        flags = 0x1;
      }

      if (summerTimeToggle.checked) {
        flags |= 0x2;
      }

      if (optionToggle.checked) {
        flags |= 0x4;
      }

      flash.writeByte(flags);
      // A date set by hand is the one shown; pausedTime keeps it only while the live date shows.
      if (!liveToggle.checked) {
        pausedTime = clock.getDate();
      }
      flash.writeLong(pausedTime);
      flash.writeByte(zone.flags);
      flash.writeInt(latitude);
      flash.writeInt(longitude);
      flash.writeInt(selectedCountry);
      flash.writeInt(selectedCity);
      if (LocationForm.customLocation == null) {
        flash.writeByte(0);
      } else {
        // Writes the length as one less than the array size, then the characters from last to
        // first.
        byte len = (byte)(LocationForm.customLocation.length - 1);
        flash.writeByte(len);
        while (len >= 0) {
          flash.writeChar(LocationForm.customLocation[len--]);
        }
      }

      savedState = bos.toByteArray();
      flash.close();
    } catch (IOException ex) {
      // When a write fails, nothing is passed to saveRecord.
      return;
    }

    // saveRecord returns the record id it used, which is kept so that later saves go to the same
    // record.
    LocationForm.recordId = NAM_Midlet.saveRecord(null, LocationForm.recordId, savedState);
  }

  @Override
  public final void onItemChanged(MenuItem trigger) {
    if (trigger == optionToggle) {
      MenuCanvas.setCompact(optionToggle.checked);
    } else if (trigger == liveToggle) {
      if (liveToggle.checked) {
        // Turning live on keeps the hand-set date in pausedTime before the clock switches to now;
        // turning it off puts that date back.
        pausedTime = clock.getDate();
        clock.setDate(System.currentTimeMillis());
        clock.setActive(false);
      } else {
        clock.setDate(pausedTime);
        clock.setActive(true);
      }
    } else if (trigger == northSouth) {
      // Flipping the hemisphere toggles the 0x80 mark directly and searches at once, since the
      // degrees, minutes and seconds are unchanged.
      latitude ^= 0x80;
      this.searchPlace();
    } else if (trigger == eastWest) {
      longitude ^= 0x80;
      this.searchPlace();
    } else if ((trigger == latitudeField || trigger == longitudeField) 
        && this.syncFromFields()) {
      // Field edits refresh the description only when the packed coordinates changed; the search
      // itself waits for onFieldNavigated or onFieldCommitted.
      this.updateLocationText();
    }
  }

  @Override
  public final void onFieldNavigated(MenuItem trigger) {
    if (trigger == longitudeField || trigger == latitudeField) {
      searchPlace();
    }
  }

  @Override
  public final void onItemSelected(MenuItem trigger) {
    // Whichever item is selected, the source selector opens when one is set.
    if (sourceSelector != null) {
      sourceSelector.show();
    }
  }
  
  @Override
  public final void onFieldCommitted(MenuItem field) {
    if (field == latitudeField || field == longitudeField) {
      // Committing a field always calls searchPlace, even when syncFromFields finds no change.
      // searchPlace itself skips a search already running for the same coordinates.
      syncFromFields();
      this.searchPlace();
    }
  }

  // 0x80 marks the hemisphere chosen by the north/south and east/west items
  private boolean syncFromFields() {
    int latValue = latitudeField.packedValue;
    // South, the second latitude choice, sets the mark on latitude. West, the first choice of
    // eastWest, sets it on longitude.
    if (!northSouth.firstChosen) {
      latValue |= 0x80;
    }
    int lonValue = longitudeField.packedValue;
    if (eastWest.firstChosen) {
      lonValue |= 0x80;
    }
    if (LocationForm.latitude == latValue && LocationForm.longitude == lonValue) {
      return false;
    }
    LocationForm.latitude = latValue;
    LocationForm.longitude = lonValue;
    return true;
  }

  // The picker takes coordinates negative for S or W instead of with 0x80
  private static int signed(int packed) {
    // For example, 0x2D1EA5 gives -0x2D1E25, and an unmarked value passes through unchanged.
    return (packed & 0x80) != 0 ? -(packed & ~0x80) : packed;
  }

  private void setCoordinates(int lat, int lon) {
    LocationForm.latitude = lat;
    latitudeField.setValue(lat);
    northSouth.firstChosen = (lat & 0x80) == 0;
    LocationForm.longitude = lon;
    longitudeField.setValue(lon);
    // A longitude of zero shows West.
    eastWest.firstChosen = (lon & 0x80) != 0 || lon == 0;
  }

  @Override
  public final void onChildEvent(ListContainer screen, int code) {
    if (screen == sourceSelector) {
      // Only code 0 copies the selection; for any code the form is shown again.
      if (code == 0) {
        selectedCountry = LocationForm.engine.getSelectedCountry();
        selectedCity = LocationForm.engine.getSelectedCity();

        setCoordinates(sourceSelector.getSelectedLatitude(), sourceSelector.getSelectedLongitude());
        zone.setFlags(sourceSelector.getSelectedFlags());
        // A name from the selector is kept as the custom location. Without one, the engine
        // describes the coordinates.
        if (sourceSelector.getSelectedName() != null) {
          locationText.setText(customLocation = sourceSelector.getSelectedName());
        } else {
          this.updateLocationText();
        }

      }

      show();
    }
  }
  
  /**
   * Asks the engine to describe the current coordinates. It returns true when a description
   * exists, which lets searchPlace skip the background search.
   */
  private boolean updateLocationText() {
    customLocation = engine.describeLocation(signed(LocationForm.longitude), signed(LocationForm.latitude));
    if (customLocation == null) {
      locationText.setText(labels[2]);
      return false;
    } else {
      locationText.setText(LocationForm.customLocation);
      return true;
    }
  }

  @Override
  public final void show() {
    selectLabel.setActive(sourceSelector != null);
    // Clamps the remembered index into the selectable range before selecting it.
    if (selectedIndex < firstSelectable) {
      selectedIndex = firstSelectable;
    }
    if (selectedIndex > lastSelectable) {
      selectedIndex = lastSelectable;
    }
    selectItem(selectedIndex);
    super.show();
  }

  /**
   * The commands added here are the ones onHide removes, so both lists must change together.
   */
  public final void onShow() {
    menuCanvas.setCommandListener(this);
    menuCanvas.addCommand(NAM_Midlet.c_ok);
    menuCanvas.addCommand(NAM_Midlet.c_can);
    menuCanvas.addCommand(NAM_Midlet.c_exit);
    menuCanvas.addCommand(NAM_Midlet.c_hlp);
    menuCanvas.addCommand(SunMoon_2.c_sun);
    menuCanvas.addCommand(SunMoon_2.c_moon);
  }

  public final void onHide() {
    menuCanvas.setCommandListener(null);
    menuCanvas.removeCommand(NAM_Midlet.c_ok);
    menuCanvas.removeCommand(NAM_Midlet.c_can);
    menuCanvas.removeCommand(NAM_Midlet.c_exit);
    menuCanvas.removeCommand(NAM_Midlet.c_hlp);
    menuCanvas.removeCommand(SunMoon_2.c_sun);
    menuCanvas.removeCommand(SunMoon_2.c_moon);
  }

  @Override
  public final void clear() {
    // Static state outlives the form, so it is dropped here along with the selector and the
    // engine.
    super.clear();
    LocationForm.savedState = null;
    LocationForm.customLocation = null;
    LocationForm.sourceSelector = null;
    LocationForm.engine = null;
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == NAM_Midlet.c_can) {
      // A running search is cancelled before the stored state is reloaded, which discards every
      // edit made since the last store.
      if (LocationPicker.isSearchBusy()) {
        LocationPicker.requestCancel();
      }
      loadState();
      midlet.screenCallback(this, -1);
    } else if (c == NAM_Midlet.c_ok || c == SunMoon_2.c_moon || c == SunMoon_2.c_sun) {
      if (LocationPicker.isSearchBusy()) {
        LocationPicker.requestCancel();
      }
      storeState();
      // Reports code 0 for Accept, 1 for Sun and 2 for Moon.
      midlet.screenCallback(this,
        c == NAM_Midlet.c_ok ? 0 : (c == SunMoon_2.c_sun ? 1 : 2));
    } else if (c == NAM_Midlet.c_exit) {
      midlet.destroyApp(true);
    } else if (c == NAM_Midlet.c_hlp) {
      NAM_Midlet.msger.showMessage(this, labels[12], labels[13], (byte)0);
    }
  }

  private void searchPlace() {
    // A search already running for the same coordinates is left to finish; one running for other
    // coordinates is asked to stop.
    if (LocationPicker.isSearchBusy()) {
      if (searchLongitude == LocationForm.longitude && searchLatitude == LocationForm.latitude) {
        return;
      }
      LocationPicker.requestCancel();
    }

    // When a description is found without searching, no worker is started.
    if (updateLocationText())
      return;

    searchLongitude = LocationForm.longitude;
    searchLatitude = LocationForm.latitude;
    // The previous worker is joined before a new one starts, so a new search never overlaps the
    // last worker.
    if (worker != null) {
      if (worker.isAlive()) {
        try {
          worker.join();
        } catch (Exception ex) {}
      }
      worker = null;
      System.gc();
    }

    (worker = new Thread(this)).start();
  }

  public final void run() {
    if (engine.findNearest(signed(searchLongitude), signed(searchLatitude))) {
      // The found place is selected only if the coordinates have not changed since this search
      // began; the description is refreshed whenever findNearest succeeds.
      if (searchLongitude == LocationForm.longitude && searchLatitude == LocationForm.latitude) {
        engine.selectFound();
      }
      this.updateLocationText();
      System.gc();
      // Repaints only while this form is the current screen.
      if (MenuCanvas.getCurrent() == this) {
        menuCanvas.repaint();
      }
    }
  }

  public final long getDayStartMillis() {
    long select;
    if (!liveToggle.checked) {
      select = clock.getDate();
    } else {
      select = System.currentTimeMillis();
    }

    // Rounds down to a multiple of 86400000 ms, so 90000000 gives 86400000.
    return select - select % 86400000L;
  }

  public final long getZoneOffset() {
    if (!summerTimeToggle.checked) {
      // The offset is in minutes, and summer time adds 60.
      return zone.getOffsetMinutes();
    } else {
      return zone.getOffsetMinutes() + 60;
    }
  }

  public final int getLatitude() {
    // Syncs first so that values edited in the fields but not yet committed are included.
    this.syncFromFields();
    return LocationForm.latitude;
  }

  public final int getLongitude() {
    this.syncFromFields();
    return LocationForm.longitude;
  }

  public static char[] getCustomLocation() {
    if (customLocation == null) {
      return null;
    }

    // Returns a copy, so callers cannot change the stored location text.
    char[] copy = new char[customLocation.length];
    System.arraycopy(customLocation, 0, copy, 0, customLocation.length);
    return copy;
  }
}
