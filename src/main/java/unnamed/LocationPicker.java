package unnamed;

import NAM_UI.NAM_Midlet;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The data arrays, offsets and search flags are static and shared by every instance. The lists,
 * the text item and dataLoaded belong to each instance.
 */
public final class LocationPicker
extends ListContainer
implements CommandListener {

  /// Parent screen
  private static ListContainer parentScreen;

  /// Country list
  private final TextList countryList;
  /// Town/City list
  private final TextList cityList;

  /// Longitude / latitude / time zone text
  private final TextItem locationText;

  /// Loading data has completed and the interface can be used
  public boolean dataLoaded;


  /// Country string array
  private static byte[] countryData;
  /// Selected country offset in the country string array
  private static int countryIndex;
  /// Country offset saved when the screen is shown
  private static int savedCountryIndex;

  /// Town/City string array
  private static byte[] cityData;
  /// Selected Town/City offset in the Town/City string array
  private static int cityOffset;
  /// Town/City offset saved when the screen is shown
  private static int savedCityOffset;
  /// Town/City string array length
  private static int cityDataLength;
  /// Town/City string array buffer length (for reading in sections)
  private static int cityBufferLength;

  /// Whether the entire Town/City string array is read into memory
  private static boolean cityDataInMemory;


  /// Screen texts
  private static final char[][] texts = {
    "Select a location".toCharArray(),  // 0
    "Country".toCharArray(),            // 1
    "Town/City".toCharArray(),          // 2
    "Place Select help".toCharArray(),  // 3
    (
     "The Countries or Cities can be stepped through using 'left' and 'right'. "+
     "They can also be accessed using a letter highlighting method (press 'select' to enter and exit this mode). "+
     "Then, with the 'up' and 'down' keys, the next or previous record where all letters prior to the highlighted one are the same, and the highlighted one is different will be given (if there is one).\n" +
     "The menu option 'ok' returns you to the last screen, updating the location with what is displayed here.\n" +
     "'Cancel' returns you without updating the location."
     ).toCharArray(),   // 4
  };


  /// Constructor
  public LocationPicker() {

    super();

    cityDataInMemory = false;
    // This stays false until selectCountry fills the city list. Until then the getters return -1
    // or 0.
    dataLoaded = false;

    addItem(new TextItem(texts[0], true));

    addItem(new TextItem(texts[1], NAM_Midlet.DEF_PEN1));
    countryList = new TextList(null, 0, 0, 0);
    addItem(countryList);

    addItem(new TextItem(texts[2], NAM_Midlet.DEF_PEN1));
    cityList = new TextList(null, 0, 0, 0);
    addItem(cityList);

    locationText = new TextItem(null, NAM_Midlet.DEF_PEN1);

    addItem(locationText);

    if (loadCountryData()) {
      countryList.setEntries(countryList.buildEntries(countryData, 0, countryData.length, 2));

      loadCityData();

      // countryIndex is static, so a value left by an earlier instance could equal the new
      // selection and make selectCountry skip building the city list.
      countryIndex = -1;  // Force a mismatch
      if (selectCountry() && updateCoordinateText()) {
        locationText.setActive(true);
      }
    }

  }


  /// Set the screen that receives the result of this one
  public static void setParentScreen(ListContainer parent) {
    parentScreen = parent;
  }  // setParentScreen()


  /// Load the country data
  private boolean loadCountryData() {
    try {
      InputStream is = getClass().getResourceAsStream("/res/country.bin");
      int countryLength = 0;

      // Flag
      is.read();

      // Country data length
      countryLength = (is.read() & 0xFF) << 8;
      countryLength |= is.read() & 0xFF;
      // The length includes the 7-byte header
      countryLength -= 7;

      // Town/City data length
      cityDataLength = (is.read() & 0xFF) << 8;
      cityDataLength |= is.read() & 0xFF;

      // Town/City buffer length
      cityBufferLength = (is.read() & 0xFF) << 8;
      cityBufferLength |= is.read() & 0xFF;

      // Load the country data into memory
      countryData = new byte[countryLength];
      is.read(countryData, 0, countryLength);

      is.close();

      System.gc();

    } catch (Exception e) {
      return false;
    }

    return true;
  }


  /// Load the town/city data
  private void loadCityData() {
    try {
      InputStream is = getClass().getResourceAsStream("/res/city.bin");
      cityData = new byte[cityDataLength + 1];
      // A short read counts as failure. cityData is left null, so selectCountry reads each
      // country's block from the file instead.
      int len = is.read(cityData, 0, cityDataLength);
      is.close();

      // Data length mismatch
      if (len != cityDataLength) {
        cityData = null;
        cityDataInMemory = false;

      } else {
        cityDataInMemory = true;

      }

      System.gc();

    } catch (Exception e) {
      cityData = null;
      cityDataInMemory = false;

    }
  }  // loadCityData()


  /// Construct the list of towns/cities
  /// using the selected country to splice out the
  /// correct strings from the Town/City array
  private boolean selectCountry() {

    if (countryData == null) {  // The form didn't load
      return false;
    }

    // Current country unchanged
    if (countryIndex == countryList.selectedIndex) {
      return true;
    }

    countryIndex = countryList.selectedIndex;

    // Next location index
    int next = countryList.nextEntry(countryIndex);

    // Town/City splicing indices
    int from;
    int to;

    // Index into the data array
    from = (countryData[countryIndex + countryData[countryIndex] + 2] << 8) | (countryData[countryIndex + countryData[countryIndex] + 3] & 0xFF);

    // Next Town/City index
    to = (countryData[next + countryData[next] + 2] << 8) | (countryData[next + countryData[next] + 3] & 0xFF);

    // The last country runs to the end of the data
    if (to < from) {
      to = cityDataLength;
    }

    // The whole data is not in memory
    if (!cityDataInMemory) {

      // Size the buffer
      to -= from;
      if (cityData == null) {
        cityData = new byte[cityBufferLength + 1];
      } else if (cityData.length < to + 1) {
        // The old array is released before the larger one is made, so the two need not be held
        // together.
        cityData = null;
        System.gc();
        cityData = new byte[to + 1];
      }

      // Town/City data file
      InputStream cityFile = null;

      try {

        cityFile = getClass().getResourceAsStream("/res/city.bin");

        // Skip to the country's first Town/City
        cityFile.skip(from);

        // Read the entire block in
        cityFile.read(cityData, 0, to);

        // Close and free memory
        cityFile.close();
        cityFile = null;

        // Offset
        from = 0;

      } catch (Exception e) {

        try {
          cityFile.close();
          dataLoaded = false;
          cityList.buildEntries(null, 0, 0, 5);
          return false;
        } catch (Exception e2) {
          dataLoaded = false;
          cityList.buildEntries(null, 0, 0, 5);
          return false;
        }

      }

    }  // if (!cityDataInMemory)

    // Go through the Town/Cities
    // and set them as the list strings
    cityList.setEntries(cityList.buildEntries(cityData, from, to, 5));
    // -1 makes the next updateCoordinateText redo the text for the new list.
    cityOffset = -1;
    dataLoaded = true;
    return true;
  }  // selectCountry()


  /// Update the coordinate text item
  private boolean updateCoordinateText() {

    if (countryData == null) {
      return false;
    }

    if ((cityOffset == cityList.selectedIndex) && (cityData != null)) {
      return true;  // Current Town/City unchanged
    }

    cityOffset = cityList.selectedIndex;

    int n;
    StringBuffer sb = new StringBuffer(22);

    // Town/City record: name length, name, one byte, latitude degrees and minutes, longitude
    // degrees and minutes, time zone. It is 7 bytes plus the name length. Bit 7 of each minutes
    // byte is the sign (S or W).
    int cityPointer = cityOffset + cityData[cityOffset] + 2;

    // Latitude
    if (cityData[cityPointer + 1] < 0) {
      sb.append("S ");
    } else {
      sb.append("N ");
    }

    // Degrees
    n = cityData[cityPointer++] & 0xFF;

    if (n < 10) {
      sb.append('0');
    }
    sb.append(n);

    sb.append('\u00B0');

    // Minutes
    n = cityData[cityPointer++] & 0x7F;
    if (n < 10) {
      sb.append('0');
    }
    sb.append(n);

    sb.append("'00\"\n");

    // Longitude
    if (cityData[cityPointer + 1] < 0) {
      sb.append("W ");
    } else {
      sb.append("E ");
    }

    // Degrees
    n = cityData[cityPointer++] & 0xFF;
    if (n < 10) {
      sb.append('0');
    }
    sb.append(n);

    sb.append('\u00B0');

    // Minutes
    n = cityData[cityPointer++] & 0x7F;
    if (n < 10) {
      sb.append('0');
    }
    sb.append(n);

    sb.append("'00\"\n");

    // Status/timezone
    sb.append("GMT");
    // Bit 7 gives the sign, bits 4-5 a fraction (01 is ½, 10 is ¾), and bits 0-3 whole hours. 0x95
    // shows "GMT -5½hrs", 0x01 shows "GMT +1hr", and 0 shows only "GMT".
    n = cityData[cityPointer] & 0xFF;
    if (n != 0) {

      sb.append(' ');

      // Sign
      if ((n & 0x80) != 0) {
        sb.append('-');
      } else {
        sb.append('+');
      }

      // Offset
      sb.append(n & 0x0F);

      // Half-hour
      if ((n & 0x30) == 0x10) {
        sb.append('\u00BD');
      }

      // Three-quarter hour
      if ((n & 0x30) == 0x20) {
        sb.append('\u00BE');
      }

      sb.append("hr");

      // Plural
      if ((n & 0x0F) != 1) {
        sb.append('s');
      }

    }  // Not 0

    locationText.setText(sb.toString().toCharArray());

    return true;
  }  // updateCoordinateText()


  /// Select a location by country offset and Town/City index
  /// (relative to the country's first Town/City)
  public final boolean selectLocation(int listIndex, int itemIndex) {

    if (!dataLoaded) {
      return false;
    }

    if (countryList.select(listIndex)) {
      if (selectCountry()) {
        // itemIndex arrives relative to the country's first Town/City; adding dataOffset turns it
        // into an index the list accepts.
        itemIndex += cityList.dataOffset;
        if (cityList.select(itemIndex)) {
          if (updateCoordinateText()) {
            return true;
          }
        }
      }
    }
    return false;
  }


  /// Return the selected country index
  public final int getSelectedCountry() {
    if (!dataLoaded) {
      return -1;
    }
    return countryIndex;
  }


  /// Return the selected city index
  public final int getSelectedCity() {
    if (!dataLoaded) {
      return -1;
    }
    return (cityOffset - cityList.dataOffset);
  }


  /// Get longitude
  public final int getLongitude() {
    if (!dataLoaded) {
      return 0;
    }
    int cityPointer = cityOffset + cityData[cityOffset] + 4;
    // Returns ((degrees << 8) | minutes) << 8, negated when the sign bit is set. 51°30' with the
    // sign bit gives -((51 << 8 | 30) << 8) = -3350016, the form setTargetCoordinates takes.
    int n = ((cityData[cityPointer++] & 0xFF) << 8) | (cityData[cityPointer] & 0x7F);
    n <<= 8;
    if (cityData[cityPointer] < 0) {
      n = -n;
    }
    return n;
  }

  /// Get longitude as stored (degrees, minutes and sign bit)
  public final int getLongitudeRaw() {
    if (!dataLoaded) {
      return 0;
    }
    int cityPointer = cityOffset + cityData[cityOffset] + 4;
    int n = ((cityData[cityPointer++] & 0xFF) << 8) | (cityData[cityPointer] & 0xFF);
    return n;
  }


  /// Get latitude
  public final int getLatitude() {

    if (!dataLoaded) {
      return 0;
    }

    int cityPointer = cityOffset + cityData[cityOffset] + 2;

    int n = ((cityData[cityPointer++] & 0xFF) << 8) | (cityData[cityPointer] & 0x7F);

    n <<= 8;

    if (cityData[cityPointer] < 0) {
      n = -n;
    }

    return n;
  }  // getLatitude()

  /// Get latitude as stored (degrees, minutes and sign bit)
  public final int getLatitudeRaw() {

    if (!dataLoaded) {
      return 0;
    }

    int cityPointer = cityOffset + cityData[cityOffset] + 2;

    int n = ((cityData[cityPointer++] & 0xFF) << 8) | (cityData[cityPointer] & 0xFF);

    return n;
  }  // getLatitudeRaw()


  /// Get time zone
  public final byte getTimeZone() {

    if (!dataLoaded) {
      return 0;
    }

    int cityPointer = cityOffset + cityData[cityOffset] + 6;

    return cityData[cityPointer];
  }  // getTimeZone()


  /// Cancel any location find action
  private static boolean cancelRequested;

  public static void requestCancel() {
    cancelRequested = true;
  }


  /// Whether a location search is running
  private static boolean searchBusy;


  /// Whether a location find action is running
  public static boolean isSearchBusy() {
    return searchBusy;
  }  // isSearchBusy()


  /// Decrement a packed coordinate by one minute
  private static int decrementCoordinate(int coordinate) {
    // Packed form: degrees in bits 8-15, sign in bit 7, minutes in bits 0-6. Borrowing below 0°00'
    // returns 0°00' with the sign bit flipped.
    int degrees = (coordinate & 0xFF00);
    int minutes = (coordinate & 0x7F);
    int sign = (coordinate & 0x80);

    if (--minutes < 0) {
      minutes = 59;
      degrees -= 0x100;
      if (degrees < 0) {
        return (sign ^ 0x80);
      }
    }

    degrees = degrees | minutes | sign;

    return degrees;
  }  // decrementCoordinate()


  /// Increment a packed coordinate by one minute
  private static int incrementCoordinate(int coordinate) {
    int degrees = (coordinate & 0xFF00);
    int minutes = (coordinate & 0x7F);
    int sign = (coordinate & 0x80);

    if (++minutes > 59) {
      minutes = 0;
      degrees += 0x100;
      // Degrees are held in the high byte
      if (degrees > (180 << 8)) {
        degrees = 179 << 8;
        sign ^= 0x80;
        minutes = 59;
      }
    }

    degrees = degrees | minutes | sign;

    return degrees;
  }  // incrementCoordinate()


  /// Increment a packed latitude coordinate by one minute
  private static int incrementLatitude(int latitude) {
    int degrees = (latitude & 0xFF00);
    int minutes = (latitude & 0x7F);
    int sign = (latitude & 0x80);

    if (++minutes > 59) {
      minutes = 0;
      degrees += 0x100;
      // Degrees are held in the high byte
      if (degrees > (90 << 8)) {
        degrees = 91 << 8;
        minutes = 59;
      }
    }

    degrees = degrees | minutes | sign;

    return degrees;
  }


  /// Saved latitude values for matching searches
  private static int lastLongitude;
  private static int lastLatitude;
  private static int lonHigh;
  private static int latHigh;

  private static int lonAdjusted;
  private static int latAdjusted;

  /// Saved location data for a successful search
  private static int foundCountryIndex;
  private static int foundCityOffset;



  /// Set up the saved location coordinates for the target value
  private void setTargetCoordinates(int longitude, int latitude) {

    // Arguments use the getLatitude form, ((degrees << 8) | minutes) << 8, signed. Shifting right
    // by 8 and moving the sign into bit 7 gives the stored form: -3350016 >> 8 is -13086, kept as
    // 13086 | 0x80 = 13214, which is 51°30' with the sign bit. Nonzero low 8 bits mean a
    // part-minute, so the adjacent minute is kept as a second accepted value. Repeated arguments
    // reuse the cached values.
    if ((longitude == lastLongitude) && (latitude == lastLatitude)) {
      return;
    }
    lastLongitude = longitude;
    lonHigh = lastLongitude >> 8;
    if (lonHigh < 0) {
      lonHigh = -lonHigh;
      lonHigh |= 0x80;
    }

    lastLatitude = latitude;
    latHigh = lastLatitude >> 8;
    if (latHigh < 0) {
      latHigh = -latHigh;
      latHigh |= 0x80;
    }

    if ((lastLongitude & 0xFF) != 0) {
      if ((lonHigh & 0x80) != 0) {
        lonAdjusted = decrementCoordinate(lonHigh);
      } else {
        lonAdjusted = incrementCoordinate(lonHigh);
      }
    } else {
      lonAdjusted = lonHigh;
    }

    if ((lastLatitude & 0xFF) != 0) {
      if ((latHigh & 0x80) != 0) {
        latAdjusted = decrementCoordinate(latHigh);
      } else {
        latAdjusted = incrementLatitude(latHigh);
      }
    } else {
      latAdjusted = latHigh;
    }

  }  // setTargetCoordinates()



  /// Compare the currently selected location with the
  /// provided longitude and latitude
  private boolean matchesTarget(int longitude, int latitude) {

    int lon = getLongitudeRaw();
    int lat = getLatitudeRaw();

    setTargetCoordinates(longitude, latitude);

    // Longitude mismatch
    if ((lonHigh != lon) && (lonAdjusted != lon)) {
      foundCityOffset = -1;
      foundCountryIndex = -1;
      return false;
    }

    // Latitude mismatch
    if ((latHigh != lat) && (latAdjusted != lat)) {
      foundCityOffset = -1;
      foundCountryIndex = -1;
      return false;
    }

    foundCountryIndex = countryIndex;
    foundCityOffset = cityOffset;

    return true;
  }  // matchesTarget()


  /// Search the Town/City data for a location at the given
  /// coordinates (or at the adjacent minute when the target
  /// is not a whole minute). On success the found country
  /// and Town/City are saved for selectFound().
  public final boolean findNearest(int longitude, int latitude) {

    foundCityOffset = -1;
    foundCountryIndex = -1;

    // Ask a running search to stop
    if (searchBusy) {
      // These static flags are shared with any running search, which checks cancelRequested once
      // per entry and once per country step.
      cancelRequested = true;
      Thread.yield();
    }

    cancelRequested = false;
    searchBusy = true;

    long freeMem;

    // Set-up our target values
    setTargetCoordinates(longitude, latitude);

    // Buffer length (1k by default)
    int bufferLength = 1024;

    // Able to load in the whole file in one chunk
    if ((freeMem = Runtime.getRuntime().freeMemory()) >= ((cityDataLength + 1) << 1)) {
      bufferLength = cityDataLength + 1;
    }

    // The whole file fits into free memory, but read it in halves
    else if (freeMem > cityDataLength + 1) {
      bufferLength = cityDataLength >> 1;  // /2 to be safe
    }

    // Low memory: use half of what is free
    else if (freeMem < 2048) {
      bufferLength = (int) freeMem >> 1;
    }

    // The general read buffer
    byte[] buf = new byte[bufferLength];

    // Buffer offset in the city data
    int startIndex = 0;

    // Town/City buffer index
    int cityIndex;

    // Read the data into the buffer one chunk at a time
    while (startIndex < cityDataLength) {

      // Each fill takes the whole buffer, less on the last fill
      bufferLength = buf.length;
      if (startIndex + bufferLength > cityDataLength) {
        bufferLength = cityDataLength - startIndex;
      }

      // Town/City file
      InputStream cityFile = null;

      try {

        cityFile = getClass().getResourceAsStream("/res/city.bin");

        // Skip to the start of this chunk
        cityFile.skip(startIndex);

        // Read the entire block in
        cityFile.read(buf, 0, bufferLength);

        // Close and free
        cityFile.close();
        cityFile = null;

        // Reset the index
        cityIndex = 0;

      } catch (Exception e) {

        try {
          cityFile.close();
          System.gc();
          searchBusy = false;
          return false;
        } catch (Exception e2) {
          System.gc();
          searchBusy = false;
          return false;
        }

      }  // try

      // Search the buffer
      while (cityIndex < bufferLength) {

        if (cancelRequested) {
          searchBusy = false;
          System.gc();
          return false;
        }

        // The pointer to the entry's coordinates
        int p = cityIndex + buf[cityIndex] + 2;

        // Entry is incomplete: the next chunk starts at it
        if (p > bufferLength - 5) {
          // This entry's five trailing bytes do not all fit in the chunk. The chunk is therefore
          // cut at the entry's start, startIndex advances only that far, and the next read begins
          // at this entry.
          bufferLength = cityIndex;
          break;
        }

        int n = ((buf[p++] & 0xFF) << 8) | (buf[p++] & 0xFF);
        if ((n == latHigh) || (n == latAdjusted)) {

          n = ((buf[p++] & 0xFF) << 8) | (buf[p] & 0xFF);
          if ((n == lonHigh) || (n == lonAdjusted)) {

            System.gc();

            // Index in the whole data string
            foundCityOffset = startIndex + cityIndex;

            // Find the owning country, stepping in from both
            // ends of the country data
            int front = 0;
            int back;
            // Stepping backwards needs the byte after each country name to repeat the name length.
            // From that byte, subtracting the length plus 1 gives the record start, and
            // subtracting 2 more lands on the previous record's last byte.
            for (int last = countryData.length - 1; front < last; last = back - (countryData[back] + 2)) {

              if (cancelRequested) {
                searchBusy = false;
                System.gc();
                return false;
              }

              // First Town/City index of the country after the front one
              int next = countryData[front] + 2 + front + 2;
              next += countryData[next] + 2;
              int nextFirst = ((countryData[next++] & 0xFF) << 8) | (countryData[next] & 0xFF);

              if (nextFirst > foundCityOffset) {
                foundCountryIndex = front;
                int first = countryData[front] + 2 + front;
                int firstCity = ((countryData[first++] & 0xFF) << 8) | (countryData[first] & 0xFF);
                foundCityOffset -= firstCity;
                searchBusy = false;
                return true;
              }

              // Next country from the front
              front += countryData[front] + 2 + 2;

              // First Town/City index of the back country, stored after it
              back = last;
              // A record's last two bytes hold its first Town/City offset, low byte last, so
              // reading backwards takes the low byte first. After both reads, back points at the
              // repeated length byte.
              int backFirst = (countryData[back--] & 0xFF) | ((countryData[back--] & 0xFF) << 8);
              if (foundCityOffset >= backFirst) {
                foundCountryIndex = back - (countryData[back] + 1);
                foundCityOffset -= backFirst;
                searchBusy = false;
                return true;
              }
            }

            searchBusy = false;
            System.gc();
            return false;

          }  // Latitude match

        }  // Longitude match

        // Next entry
        cityIndex = cityIndex + buf[cityIndex] + 5 + 2;
      }

      // Next chunk
      startIndex += bufferLength;
    }

    searchBusy = false;
    System.gc();
    return false;
  }  // findNearest()


  /// Get the "Town/City, Country" text of the selected location,
  /// if it matches the given coordinates
  public final char[] describeLocation(int longitude, int latitude) {
    if (dataLoaded != true ) {
      return null;
    }

    // This also sets the found country and Town/City used by selectFound, or -1 for both on a
    // mismatch.
    if (!matchesTarget(longitude, latitude)) {
      return null;
    }

    int ptr = 0;

    // Allocate space for the string
    char[] str = new char[cityData[cityOffset] + countryData[countryIndex] + 2];

    // Copy the string
    int cityPointer = cityOffset;

    int n = cityData[cityPointer++];

    while (n > 0) {
      str[ptr++] = (char) cityData[cityPointer++];
      n--;
    }

    // Comma
    str[ptr++] = ',';

    // Space
    str[ptr++] = ' ';

    // Copy the country string
    cityPointer = countryIndex;

    n = countryData[cityPointer++];

    while (n > 0) {
      str[ptr++] = (char) countryData[cityPointer++];
      n--;
    }

    return str;

  }  // describeLocation()


  /// Select the found location
  public final boolean selectFound() {

    return selectLocation(foundCountryIndex, foundCityOffset);

  }  // selectFound()


  /// Report a database that could not be loaded
  public final void show() {

    if (dataLoaded != true) {

      NAM_Midlet.msger.showMessage(this,
                                                "Error reading database".toCharArray(),
                                                "The locations database failed to load.".toCharArray(),
                                                (byte) 1);


      return;
    }

    super.show();

  }  // show()


  /// Save the selection and add the menu commands
  public final void onShow() {

    // Saved in the form selectLocation takes. The offset is made relative only when the whole data
    // is in memory.
    savedCityOffset = cityOffset;
    if (cityDataInMemory) {
      savedCityOffset -= cityList.dataOffset;
    }
    savedCountryIndex = countryIndex;

    // Add the menu selections
    menuCanvas.setCommandListener(this);
    menuCanvas.addCommand(NAM_Midlet.c_ok);
    menuCanvas.addCommand(NAM_Midlet.c_can);
    menuCanvas.addCommand(NAM_Midlet.c_hlp);

  }  // onShow()


  /// Remove the menu commands
  public final void onHide() {

    // Remove the menu selections
    menuCanvas.setCommandListener(null);
    menuCanvas.removeCommand(NAM_Midlet.c_ok);
    menuCanvas.removeCommand(NAM_Midlet.c_can);
    menuCanvas.removeCommand(NAM_Midlet.c_hlp);

  }  // onHide()


  /// update on list change
  public final void onItemChanged(MenuItem item) {

    if (item == countryList) {
      // The city list is rebuilt first, so the coordinates below are read from the new country's
      // entries.
      selectCountry();
    }
    updateCoordinateText();

  }  // onItemChanged()



  /// Process local events
  public final void commandAction(Command command, Displayable screen) {


    if (command == NAM_Midlet.c_hlp) {

      NAM_Midlet.msger.showMessage(this, texts[3], texts[4], (byte)0);
      return;

    }


    // Restore the last selection
    else if (command == NAM_Midlet.c_can) {

      // This selection can change when selecting countries
      // - we'll restore the saved one
      selectLocation(savedCountryIndex, savedCityOffset);

      if (parentScreen != null) {
        parentScreen.onChildEvent(this, 1);
      } else {
        midlet.screenCallback(this, 1);
      }

      return;

    }


    else {

      if (parentScreen != null) {
        parentScreen.onChildEvent(this, 0);
      } else {
        midlet.screenCallback(this, 0);
      }

      return;

    }


  }  // commandAction


  /// Clean up RAM use
  public final void clear() {
    super.clear();

    // The arrays are static and shared, and a new LocationPicker loads them again.
    cityData = null;
    countryData = null;
  }


}
