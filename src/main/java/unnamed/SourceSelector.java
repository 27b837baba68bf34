package unnamed;

import NAM_UI.NAM_Midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Menu for choosing the location source (static database, geonames web service
 * or the last search results).
 * The chosen name, coordinates and flags are kept in static fields.
 */
public final class SourceSelector extends ListContainer implements CommandListener {
    /* Labels */
    private static final char[][] labels = {
        "Select Source".toCharArray(),
        "Static Database".toCharArray(),
        "Geonames.org webservice".toCharArray(),
        "Last Geonames Search Results".toCharArray()
    };

    /* Menu item references */
    private final TextItem staticItem, geonamesItem, lastSearchItem;

    /* Sub-selectors */
    private final StaticDatabase geonames;
    private final LocationPicker database;
    private static ListContainer callback;

    /* Selected result */
    private static char[] selectedName;
    private static byte selectedFlags;
    private static int selectedLatitude, selectedLongitude;

    /* Whether data sources are available */
    public final boolean hasData;

    /**
     * Clears the static callback, so setCallback must be called after each new instance or choices
     * are not reported. hasData is final and reflects only what was loaded at this point.
     */
    public SourceSelector() {
        super();

        callback = null;

        geonames = new StaticDatabase();
        StaticDatabase.attach(this);

        database = new LocationPicker();
        LocationPicker.setParentScreen(this);
        // hasData is true when either source had data at construction.
        hasData = (database.dataLoaded || StaticDatabase.isLoaded());

        addItem(new TextItem(labels[0], true)); /* Header */

        staticItem = new TextItem(labels[1], false, true); /* Static database item */
        addItem(staticItem);

        geonamesItem = new TextItem(labels[2], false, true); /* Geonames.org item */
        addItem(geonamesItem);

        lastSearchItem = new TextItem(labels[3], false, true); /* Last search results item */
        addItem(lastSearchItem);

        equalizeWidths(3);
    }

    /**
     * The callback is static, so one target is shared by all instances; the last call wins.
     */
    public static void setCallback(ListContainer target) {
        callback = target;
    }

    public static char[] getSelectedName() {
        return selectedName;
    }

    public static byte getSelectedFlags() {
        return selectedFlags;
    }

    public static int getSelectedLatitude() {
        return selectedLatitude;
    }

    public static int getSelectedLongitude() {
        return selectedLongitude;
    }

    /** Returns the source behind the static database item, or null if it has no data. */
    public final LocationPicker getLoadedSource() {
        if (database.dataLoaded) {
            return database;
        }
        return null;
    }

    /**
     * Item enabled states are recomputed on every show, so a source that loads later becomes
     * selectable. onHide undoes the command and the listener registered here.
     */
    public final void onShow() {
        staticItem.setActive(database.dataLoaded);
        geonamesItem.setActive(StaticDatabase.isLoaded());
        lastSearchItem.setActive(geonames.getCount() > 0);

        menuCanvas.addCommand(NAM_Midlet.c_can);
        menuCanvas.setCommandListener(this);
    }

    public final void onHide() {
        menuCanvas.removeCommand(NAM_Midlet.c_can);
        menuCanvas.setCommandListener(null);
    }

    /**
     * Cancel passes choice 1 to the callback; any other command goes to the midlet, also with 1.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == NAM_Midlet.c_can) { /* Cancel */
            callback.onChildEvent(this, 1);
        } else {
            midlet.screenCallback(this, 1);
        }
    }

    /**
     * Choice 1 only goes back and leaves the stored selection as it was. Any other choice
     * overwrites all four static fields from src, then notifies the callback with 0.
     */
    public final void onChildEvent(ListContainer src, int choice) {
        /* Go back */
        if (choice == 1) {
            menuCanvas.goBack(this);
            return;

        /* Geonames results */
        } else if (src == geonames) {
            selectedName = geonames.getName();
            selectedLatitude = geonames.getLatitude();
            selectedLongitude = geonames.getLongitude();
            selectedFlags = 0;

        /* Static database */
        } else { /* `src` is `database` */
            // The raw value is shifted into bits 8-23 and bit 15 is moved to bit 7. For example,
            // raw 0x1280 becomes 0x128000, then (0x128000 & 0xFF7F00) | 0x80 = 0x120080. Bits
            // above 23 are dropped by the mask.
            selectedLatitude = database.getLatitudeRaw() << 8;
            if ((selectedLatitude & 0x8000) != 0) /* Move bit 15 down to bit 7 */
                selectedLatitude = (selectedLatitude & 0xFF7F00) | 0x0080;

            selectedLongitude = database.getLongitudeRaw() << 8;
            if ((selectedLongitude & 0x8000) != 0) /* Move bit 15 down to bit 7 */
                selectedLongitude = (selectedLongitude & 0xFF7F00) | 0x0080;

            selectedName = database.describeLocation(database.getLongitude(), database.getLatitude());
            selectedFlags = database.getTimeZone();
        }

        /* Trigger external callback */
        if (callback != null)
            callback.onChildEvent(this, 0);
    }

    /**
     * Any item other than staticItem or geonamesItem falls through to source mode 2.
     */
    public final void onItemSelected(MenuItem item) {
        /* Static database */
        if (item == staticItem) {
            database.show();

        /* Geonames.org webservice */
        } else if (item == geonamesItem) {
            geonames.setSourceMode((byte) 0);
            geonames.reload();

        /* Last Geonames Search Results */
        } else {
            geonames.setSourceMode((byte) 2);
            geonames.reload();
        }
    }

    /**
     * Releases the base list first, then both sub-selectors.
     */
    public final void clear() {
        super.clear();

        if (geonames != null)
            geonames.release();
        if (database != null)
            database.clear();
    }
}
