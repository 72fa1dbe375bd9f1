/*
 * Runs one map screen that takes telephony, location, GNSS status and broadcast events, turns them
 * into eleven status lines and map markers, and appends samples to rotating CSV files under
 * external storage. Listener, receiver and task objects are built with a reference to this
 * activity, and most state lives in package-visible fields that those callbacks, the worker
 * threads and the UI methods all read and write. The lifecycle fixes the order: onCreate asks for
 * permissions and resolves hidden platform members by reflection, onResume restores settings,
 * opens the logs and registers listeners, and onPause and onDestroy undo this and save settings.
 * Base station positions come from CDMA reports in quarter seconds of arc, from a bundled table,
 * or from a binary lookup written by writeMmapData and parsed by readMmapData.
 */
package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Cell connection tracker.
 * <p>
 * Displays connection and status info on a Google Map and records cell
 * and GPS data samples to CSV files.
 */

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback {

    /**
     * File name handed to BaseStationTable in onResume. The table is loaded once per activity
     * instance, because baseStationCount starts at -1 and keeps the result of load() afterwards,
     * so later resumes skip the load.
     */
    private static String fileBaseStations = "base_station_coordinates.csv";

    /**
     * Four frames appended to the end of every status line. Each line indexes it with its own
     * counter masked by 3, so the last character changes on every refresh even when the text
     * itself does not. The mask keeps the index within 0..3 even after the int counter wraps to
     * negative values.
     */
    private static final String[] spinnerFrames = {" |", " /", " -", " \\"};

    // ---------------------------------------------------------------------
    // Diagnostic counters

    private static int crashCount = 0;

    static boolean debug = false;

    /**
     * Counts Version menu clicks for the whole process; being static, clicks made in an earlier
     * activity instance still count toward the debug toggle.
     */
    private static int versionClickCount = 0;

    // ---------------------------------------------------------------------
    // Permission management

    private static boolean needFineLocation = true;
    /**
     * The need flags say whether getPermissions should still ask for a permission. A denial in
     * onRequestPermissionsResult clears the matching flag, and because the flags are static the
     * request is not repeated while the process lives.
     */
    private static boolean needWriteStorage = true;
    private static boolean needPhoneState = true;

    /**
     * The has flags record a grant. onResume opens log files, starts listeners and reads phone
     * state only when the matching flag is true, and below Android M getPermissions sets them
     * without asking.
     */
    private static boolean hasFineLocation = false;
    private static boolean hasWriteStorage = false;
    private static boolean hasPhoneState = false;

    // ---------------------------------------------------------------------
    // User-settable state (saved & restored)

    static boolean cellWrite = true;
    /**
     * Write switches for the two CSV logs, saved to preferences and to the instance bundle.
     * gpsWrite also decides whether startListeners registers the GNSS status callback or the GPS
     * status listener at all.
     */
    static boolean gpsWrite = true;

    /**
     * When set, a touch, the automatic dim and onResume queue getAllCellInfoTask;
     * requestLocationOnTouch adds a CellLocation.requestLocationUpdate call at those same three
     * points.
     */
    static boolean fetchCellInfoOnTouch = true;
    static boolean requestLocationOnTouch = true;

    static boolean extraFlag = false;

    /**
     * Adds one detail row per satellite to the GPS log on each satellite status event from the GPS
     * status listener.
     */
    static boolean satelliteDetail = false;

    /**
     * Gates playTone. The ToneGenerator is created lazily in onResume or onMenuSound, and only
     * while this flag is set.
     */
    static boolean soundOn = false;

    /**
     * Lets buildCellRow write the lookup coordinates; when off, or when either coordinate is 0.0,
     * the two columns stay empty.
     */
    private static boolean logMmapCoords = true;

    static boolean verboseCsv = false;  // toggled in Debug menu

    // ---------------------------------------------------------------------
    // Variables for cell provider detection

    private static final int usCellularSids [] = new int [] {
            0x10F,  // 271
            0x1AB,  // 427
            0x1BD,  // 445
            0x521,  // 1313
            0x523,  // 1315
            0x525,  // 1317
            0x528,  // 1320
            0x5CC,  // 1484
            0x5CD,  // 1485
            0x1100, // 4352
            0x138A, // 5010
            0x1942, // 6482
    };

    /**
     * SID values checked second by classifyCarrier, after the single-entry table below; a match
     * sets the matching carrier flag and ends the search. The hex literals and decimal notes give
     * the same numbers.
     */
    private static final int verizonSids [] = new int [] {
            2 ,
            0x1C ,    // 28
            0x3C ,    // 60
            0x77 ,    // 119
            0x12C ,   // 300
            0x1AC ,   // 428
            0x6D2 ,   // 1746
            0x6D4 ,   // 1748
            0x7E4 ,   // 2020
    };

    /**
     * Checked first by classifyCarrier; a match sets its flag and returns before the other two
     * tables are read.
     */
    private static final int sprintSids [] = new int [] {
            0x100A, // 4106
    };

    /**
     * Last phone position in degrees, static so it outlives an activity instance. 0.0 in both
     * values means no position yet, which centerMap, convertCellCoords and updateLine6 treat as
     * unset. Saved to preferences as a float.
     */
    static double latitude = 0.0;
    static double longitude = 0.0;

    /**
     * Cosine of the mean latitude of the first pair of points passed to distanceMeters or
     * bearingLabel. Both methods share it and compute it only while it is still 0.0, so whichever
     * runs first sets it for later calls.
     */
    private static double cosLatFactor = 0.0;

    // ---------------------------------------------------------------------
    // CSV data file directories

    public static File externalDir = null;
    /**
     * Directories are cached statically once found: externalDir is the external storage root,
     * appDir its CellTracker folder, and cellDir, gpsDir and crashDir subfolders named after the
     * file prefixes "cell", "gps" and "crash".
     */
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;

    /**
     * Indexed by sectorDigit, which both guess methods clamp to 0..3; digit 0 prints two blanks.
     */
    private static final String[] sectorLabels = {"  ", "SW", "NW", "E "};
    /**
     * Indexed by sideIndex + 1, so -1 shows R, 0 a blank and 1 an L.
     */
    private static final String[] sideLabels = {"R", " ", "L"};

    /**
     * Text for lookup return codes 0 through 9. updateLine7Mmap prints the raw number for anything
     * outside that range, and requestMmapLocation uses code 9 (IDLE) for a rejected cell id.
     */
    private static final String[] mmapStatusNames = {
            "OK",
            "NOT FOUND",
            "ERROR",
            "SEARCHING",
            "TIMEOUT",
            "MALFORMED",
            "PROTOCOL",
            "EOF",
            "I/O EXP",
            "IDLE",
    };

    /**
     * Minimum distance in metres between location updates: largeStep while the Large Step menu
     * item is on, otherwise smallStep.
     */
    private static final int largeStep = 100;
    private static final int smallStep = 20;

    /**
     * Coordinate limits in quarter seconds of arc: 90 degrees times 14400 quarter seconds per
     * degree gives 1296000, and 180 degrees gives 2592000. Raw CDMA values outside them are
     * replaced by Integer.MAX_VALUE in processCellInfoCdma.
     */
    private static final double maxLat = 1296000.0;
    private static final double maxLon = 2592000.0;

    /**
     * Shift used by correctCoordWrap: clearing the low 16 bits of the phone's fixed-point
     * coordinate leaves the block into which the reported 16-bit offset is inserted.
     */
    private static final int shotBitsToMiddle = 16;

    /**
     * resetScreenDimTimer reposts screenDimTask this long after each accepted touch, each toast
     * and each resume.
     */
    private static final int dimInterval = 60000;  // Milliseconds after last touch

    // ---------------------------------------------------------------------
    // Base station position

    double baseLat;
    /**
     * Base station position in degrees, written only by convertCellCoords together with the three
     * base flags further down.
     */
    double baseLon;

    /**
     * File objects of the open logs, kept so the close methods can pass them to
     * makeFileDiscoverable.
     */
    private File cellFile;
    private File crashFile;

    /**
     * Lookup result in degrees, cleared to 0.0 at the start of every requestMmapLocation and by
     * readMmapData on a non-zero return code.
     */
    double mmapLat;
    double mmapLon;

    // Battery values shown on line 9
    float batteryTemp;
    float batteryVolts;

    private GoogleMap map;

    private File gpsFile;

    /**
     * Plug source as reported by battery broadcasts; updateLine9Battery maps 0 to BAT, the AC, USB
     * and wireless constants to their labels and anything else to ???.
     */
    int batteryPlugged;
    /**
     * Bit mask of the id bits the sector digit came from: 15 for the lowest hex digit, 3840
     * (0xF00) for bits 8 to 11, and 0 for a decimal digit or no digit at all.
     */
    int sectorMask;
    int batteryLevel;

    /**
     * Kept from onCreateOptionsMenu, so it stays null until the menu is first created.
     */
    Menu optionsMenu;

    /**
     * Radius in metres of the accuracy circle that showCellMarkerIf draws around the lookup
     * position.
     */
    int mmapAccuracy;
    int mmapReturnCode;

    /**
     * File names are prefix, underscore, a timestamp to the second and the extension, set each
     * time a file is opened.
     */
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;

    String batteryText;

    int sectorDigit;   // sector part of the cell id
    int lastSectorDigit;

    private ActionBar actionBar;

    /**
     * Source flags for baseLat/baseLon: adjusted means rebuilt by fixBaseStationCoords and shown
     * as (FXD); fromTable means read from BaseStationTable and shown as (TBL); valid means one of
     * the three sources produced a position.
     */
    boolean baseAdjusted;
    boolean baseValid;
    boolean baseFromTable;

    /**
     * When set, bg, the My Location handler and the Center menu item move the camera; saved to
     * preferences under "Centering".
     */
    boolean centerMap = true;

    // ---------------------------------------------------------------------
    // TextView feedback.

    private TextView line1View = null;
    private TextView line2View = null;
    private TextView line3View = null;
    private TextView line4View = null;
    private TextView line5View = null;
    private TextView line6View = null;
    private TextView line7View = null;
    /**
     * Eighth status line, bound to txt_message_8 and written only by updateIpLine.
     */
    private TextView ipView = null;
    private TextView line9View = null;
    private TextView line10View = null;
    private TextView line11View = null;

    /**
     * True from the moment getAllCellInfoTask is posted until it finishes. Without it every touch
     * would remove and repost the task, pushing the 30 s call further back each time.
     */
    boolean allCellInfoPending = false;

    /**
     * Pairs registerStateReceiver in onResume with unregisterReceiver in onPause, so neither runs
     * twice in a row.
     */
    private boolean broadcastRegistered = false;

    // ---------------------------------------------------------------------
    // Cell, phone and Android API data & object references

    private SharedPreferences prefs = null;
    /**
     * Used with packageName to check the fine-location grant before every request or removal of
     * location updates.
     */
    private PackageManager packageManager = null;
    private String packageName = null;
    /**
     * Obtained once by initSystemServices; readPhoneType and readSimInfo return early while it is
     * still null.
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Guards telephonyManager.listen so startListeners registers once and stopListeners
     * unregisters once per registration.
     */
    private boolean phoneListening = false;

    /**
     * -1 until onResume loads the table; afterwards it holds the count returned by load(), and
     * convertCellCoords consults the table only when it is not 0.
     */
    private int baseStationCount = -1;
    private BaseStationTable baseStationTable = null;

    /**
     * Phone type from readPhoneType; the default branches of the line writers print its number.
     */
    private int phoneType = 0;
    /**
     * Radio type used for labels and the connection column: readPhoneType copies phoneType here,
     * and each accepted cell entry then sets it to the technology it saw.
     */
    int radioType = 0;

    private String netCountryIso = "";        // Country Name
    private String netOperator = "";          // MCC:MNC
    private String netOperatorName = "";      // Provider
    /**
     * -1 until parseOperator reads a code of at least three digits from the network operator
     * string.
     */
    int netMcc = -1;
    int netMnc = -1;
    int lastMnc = -1;

    private String simCountryIso = "";        // Country Name
    private String simOperator = "";          // MCC:MNC
    private String simOperatorName = "";      // Provider
    /**
     * Same as netMcc but parsed from the SIM operator; updateIpLine shows the SIM pair only when
     * it differs from the network pair.
     */
    int simMcc = -1;
    int simMnc = -1;

    /**
     * Carrier flags recomputed on every classifyCarrier call; they decide how the CDMA sector
     * digit is read and whether updateLine10 adds the derived LTE cell value.
     */
    private boolean verizonFlag = false;
    private boolean sprintFlag = false;
    private boolean usCellularFlag = false;

    /**
     * Set by readPhoneType; selects the GSM or CDMA form of the marker labels.
     */
    boolean gsmPhone = false;
    boolean gsmSeen = false;
    boolean cdmaSeen = false;
    boolean networkFlag = false;
    private boolean serviceFlag = false;
    /**
     * Set to true by readNetworkInfo when the network type is LTE and not cleared there. While it
     * is true buildCellRow writes the five LTE signal columns, otherwise they are empty.
     */
    boolean lteNetwork = false;
    boolean wasLteNetwork = false;
    boolean locationFlag = false;

    // CDMA cell identifiers
    int cdmaSid = 0;
    /**
     * CDMA ids of the current cell, set by processCellInfoCdma. The cell-info methods clear the
     * CDMA ids when they take a GSM or WCDMA cell and clear the GSM ids when they take a CDMA
     * cell.
     */
    int cdmaNid = 0;
    int cdmaBid = 0;
    int lastSid = 0;
    int lastNid = 0;
    int lastBid = 0;

    int sideIndex = 0;

    // CDMA base station coordinates in quarter seconds
    int cellLatRaw = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE marks a missing or out-of-range value; processCellInfoCdma and updateLine6
     * also treat 0 as missing.
     */
    int cellLonRaw = Integer.MAX_VALUE;

    // Cell position in degrees, cleared on each cell location change
    double cellLatitude = 0.0;
    double cellLongitude = 0.0;

    int cdmaDbm = 0;
    int cdmaEcio = 0;

    //  GSM cell identifiers
    int gsmLac = 0;
    /**
     * GSM and WCDMA ids share these fields; gsmPsc stays -1 except for WCDMA cells.
     */
    int gsmCid = 0;
    int gsmPsc = -1;
    int lastLac = 0;
    int lastCid = 0;

    // Android gsmSignalStrength is 0..31 or 99 for N/A.
    int gsmSs = 0;   // gsmSignalStrength ASU
    int gsmBer = 0;  // gsmBitErrorRate

    int evdoDbm = 0;
    int evdoEcio = 0;
    int evdoSnr = 0;

    // Channel numbers
    private int gsmArfcn = -1;
    /**
     * Channel numbers read by reflection, -1 meaning not read. updateLine3 and buildCellRow show
     * the first one present in the order LTE, WCDMA, GSM.
     */
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;

    boolean gpsLocation = false;
    boolean wasGpsFix = false;
    boolean networkLocation = false;
    boolean passiveLocation = false;

    /**
     * Written by localIpAddress while it scans, so it can briefly hold a non-IPv4 address;
     * refreshIpInfo then overwrites it with that method's return value, which may be null.
     */
    private String localIpAddr = null;
    /**
     * Set by the worker thread in fetchPublicIp: null at the start of each request and after any
     * failure, otherwise the reply text without its trailing newline.
     */
    private String publicIp = null;

    /**
     * Reason of the last row actually written; writeCellRow uses it to drop a TOUCH row that would
     * directly follow another TOUCH row.
     */
    private LogEvent lastWriteReason = LogEvent.NOREASON;

    boolean stateFlag = false;

    /**
     * Wall-clock time of a manual dim by long press, or 0. screenDimTask resets it to 0, so only a
     * manual dim makes resetScreenDimTimer ignore touches for one second.
     */
    private long screenDimAtMs = 0L;

    /**
     * Event time of the last touch event of any kind, in the uptime clock that MotionEvent uses,
     * so it must not be compared with System.currentTimeMillis.
     */
    private long lastTouchMs = 0L;

    ConnectivityManager connectivityManager = null;

    // LTE cell identifiers (MCC and MNC are shared with GSM and WCDMA)
    int lteMcc = -1;
    int lteMnc = -1;
    int lteTac = 0;
    int lteCi = 0;
    private int ltePci = 0;

    private int timingAdvance = 0;  // LTE Timing Advance

    // LTE signal values
    int lteSs = -1;
    /**
     * LTE signal values where -1 means not available. After the extract methods run, a missing
     * lteSs reads 99 instead; readNetworkInfo resets all of them to -1 when the network is not
     * LTE.
     */
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    private int lteTimingAdv = -1;
    private int lteTdScdmaDbm = -1;

    /**
     * Telephony network type from readNetworkInfo, turned into text by decodeNetworkType and into
     * a generation number by networkClass.
     */
    int networkType = 0;
    int dataState = 0;

    String networkLocationType = null;
    String networkLocationSource = null;
    String travelState = null;
    boolean isWifi = false;

    // ---------------------------------------------------------------------
    // GPS data

    private LocationManager locationManager = null;

    /**
     * True while locationListener is registered with both providers; startListeners sets it and
     * stopListeners and restartGpsUpdates clear it only after removing the updates.
     */
    private boolean locationUpdating = false;

    double altitude = 0.0;
    float accuracy = 0.0f;
    float speed = 0.0f;
    float bearing = 0.0f;
    String providerName = "none";
    double prevLatitude = 0.0;
    double prevLongitude = 0.0;
    double gpsDistance = 0.0;

    int locationCount = 0;
    /**
     * GPS fixes in a row that moved less than their accuracy.
     */
    int jitterCount = 0;

    /**
     * Camera zoom restored from preferences and the bundle, read back from the map whenever state
     * is saved.
     */
    private float zoom = 11.0f;

    /**
     * Map type flags; mapTypeFor combines the two into one map type code.
     */
    private boolean satelliteView = false;
    private boolean terrainView = false;
    /**
     * Location request tuning: largeStepOn picks 100 m instead of 20 m and longTime 10 s instead
     * of 2 s; changing either through the menu calls restartGpsUpdates.
     */
    private boolean largeStepOn = false;
    private boolean longTime = false;

    // ---------------------------------------------------------------------
    // Update timers

    long cellRowTime = 0L;
    /**
     * Times of the latest cell, signal, network and GPS events; buildCellRow writes each as
     * milliseconds before cellRowTime, or 0 while the time is still 0.
     */
    long cellSinceMs = 0L;
    long signalSinceMs = 0L;
    long netSinceMs = 0L;
    long gpsSinceMs = 0L;

    /**
     * Tracks whichever GNSS status hook startListeners added, so stopListeners removes the same
     * kind on the same SDK branch.
     */
    private boolean gpsListenerRegistered = false;

    // ---------------------------------------------------------------------
    // CSV data files

    FileOutputStream cellFileStream = null;
    /**
     * A null stream means no open file; the writers check it and the close methods set it back to
     * null.
     */
    FileOutputStream gpsFileStream = null;
    private FileOutputStream crashFileStream = null;

    /**
     * cellRowCount numbers rows across all files and fills the id column; cellRowsInFile restarts
     * at 0 with each new file and triggers rotation.
     */
    private int cellRowCount = 0;
    private int cellRowsInFile = 0;
    private int gpsRowCount = 0;
    private int gpsRowsInFile = 0;

    // Indexes for progress spinners
    private int spinnerLine1 = 0;
    private int spinnerLine2 = 0;
    private int spinnerLine3 = 0;
    int spinnerLine4 = 0;
    private int spinnerLine9 = 0;
    private int spinnerLine6 = 0;
    private int spinnerLine5 = 0;
    private int spinnerLine7 = 0;
    private int spinnerLine10 = 0;
    private int spinnerLine11 = 0;
    private int spinnerLineIp = 0;

    int satsUsed = 0;
    int satsTracked = 0;
    int satsUsedPrev = 0;
    int satsTrackedPrev = 0;
    /**
     * Satellite count from the last location fix's extras.
     */
    int satellites = 0;

    /**
     * Re-entry guards for writeCellRow and writeGpsRow.
     */
    private boolean writingCell = false;
    private boolean writingGps = false;

    private String lineOneText = "";
    private String lineTwoText = "";
    private String lineFourText = "";
    private String lineFiveText = "";
    private String lineTenText = "";

    /**
     * Five decimals resolve about 1.1 m of latitude.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("###0.00000");
    DecimalFormat speedFormat = new DecimalFormat("#0.00");

    /**
     * Created in onCreate on the UI thread; delayed tasks and results from worker threads are
     * posted through it.
     */
    Handler handler = null;

    // ---------------------------------------------------------------------
    // Audio

    private ToneGenerator toneGenerator = null;

    // ---------------------------------------------------------------------
    // Look-up method and field references once at startup

    private Method timeStampTypeMethod = null;
    /**
     * All Method and Field references are looked up once by initReflection; a null reference means
     * the lookup failed and the callers skip that value.
     */
    private Method timeStampTypeToStringMethod = null;

    private Method networkTypeNameMethod = null;
    private Method networkClassMethod = null;
    private Method currentPhoneTypeMethod = null;

    private Method lteSignalStrengthMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method lteTimingAdvanceMethod = null;
    private Method tdScdmaDbmMethod = null;

    /**
     * Looked up only below LOLLIPOP, so they stay null on newer systems.
     */
    Method cdmaLteCellIdMethod = null;
    Method cdmaLteTacMethod = null;

    /**
     * Channel getters invoked on each accepted cell identity; buildCellRow leaves both channel
     * columns blank when all three are null.
     */
    private Method getArfcnMethod = null;
    private Method getBsicMethod = null;
    private Method getEarfcnMethod = null;
    private Method getUarfcnMethod = null;

    /**
     * Fields read through setAccessible on each CellSignalStrengthLte the cell-info path receives.
     */
    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field lteTimingAdvanceField = null;

    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;

    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;

    // ---------------------------------------------------------------------
    // View and change marker on map

    MarkerOptions baseMarkerOptions = new MarkerOptions();
    /**
     * Marker and circle objects are rebuilt from the shared options objects on every show call;
     * the references are kept so the previous one can be dropped first.
     */
    Marker baseMarker = null;

    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker cellMarker = null;

    CircleOptions accuracyCircleOptions = new CircleOptions();
    Circle accuracyCircle = null;

    // Trace counters shown on line 3 in debug mode
    private int traceCellSub = 0;
    private int traceGpsSub = 0;
    private int traceNetSub = 0;
    private int traceIpSub = 0;
    private int traceCellCount = 0;
    private int traceGpsCount = 0;
    private int traceNetCount = 0;
    private int traceIpCount = 0;

    SignalStrength lastSignalStrength = null;
    boolean isGsmSignal = false;
    /**
     * Off: a GSM-format signal is labelled LTE, the other CDMA.
     */
    boolean verboseNames = false;
    CellLocation lastCellLocation = null;

    // ---------------------------------------------------------------------
    // Crash screen

    private Thread.UncaughtExceptionHandler uncaughtHandler = (thread, ex) -> {

        // The counter is static: a second uncaught exception, including one thrown while this
        // handler runs, ends the process at once without writing anything.
        if (crashCount++ > 0) {

            // If crash also happens in handler, get out

            Runtime.getRuntime().exit(0);
        }

        try {

            // Opens a new crash_<timestamp>.txt in the crash folder. Without storage permission,
            // or if the folder cannot be made, the stream stays null and the writes below reach
            // only the log.
            setupCrashFile("crash");

            writeCrashString("CellTracker " + versionString() + "\n\n");

            // Walks the cause chain from the thrown exception downward; each level gets a header,
            // its toString and one "file:line>> method()" line per stack frame, followed by a
            // blank line.
            for (Throwable cause = ex; cause != null; cause = cause.getCause()) {

                if (cause == ex) {
                    writeCrashString("Exception: ");
                } else {
                    writeCrashString("Caused by: ");
                }

                writeCrashString(cause + "\n\n");

                for (StackTraceElement element : cause.getStackTrace()) {

                    writeCrashString(element.getFileName() + ":"
                            + element.getLineNumber()
                            + ">> "
                            + element.getMethodName()
                            + "()\n");
                }

                writeCrashString("\n");
            }

            closeCrashFile();

        } catch (Exception eh) {

            Log.e("Unhandled exception", "Exception", eh);
        }

        // Leaves a comment row in the cell log naming the crash file before exitApp writes the
        // EXIT row and closes both logs.
        if (cellWrite && (cellFileStream != null)) {

            // Add a comment to the CSV file.

            writeCellString("// Uncaught Exception " + ex + " wrote to " + crashFileName + "\n");
        }

        // A null message makes exitApp end the process immediately instead of after a toast and a
        // delay.
        exitApp(null, LogEvent.EXIT);
    };

    // ---------------------------------------------------------------------
    // Lengthy operations

    Runnable getAllCellInfoTask = () -> {
        // Runs on the UI thread through handler; a null or empty list makes processCellInfos
        // return without changing any state.
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        // Cleared only after processing, so callers that see the flag set do not post another call
        // while one is queued.
        allCellInfoPending = false;
    };

    // ---------------------------------------------------------------------
    // Dim screen after specified interval & manage related timer

    private Runnable screenDimTask = () -> {

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // The keep-screen-on flag stays set: dimming works through brightness alone, so the
        // display is not turned off by this task.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        // Use zero for minimum screen brightness
        layoutParams.screenBrightness = 0.0f;
        getWindow().setAttributes(layoutParams);

        // Zero marks an automatic dim, which resetScreenDimTimer does not debounce, so the next
        // touch brightens the screen at once.
        screenDimAtMs = 0L;

        if (debug) Log.i("screenDimTaskRun", "Screen dimmed");

        // An automatic dim also queues a cell info refresh, exactly as an accepted touch does.
        if (fetchCellInfoOnTouch) {

            if (!allCellInfoPending) {
                // Don't keep banging on this many times before it returns

                handler.removeCallbacks(getAllCellInfoTask);
                handler.postDelayed(getAllCellInfoTask, 30000L);

                if (debug) Log.i("screenDimTaskRun",
                        "Posting call to getAllCellInfos (from screenDimTask) "
                                + allCellInfoPending);

                allCellInfoPending = true;
            }

            if (requestLocationOnTouch)
                CellLocation.requestLocationUpdate();
        }
    };

    private View.OnLongClickListener longClickShowMenu = view -> {
        if (!actionBar.isShowing()) {
            actionBar.show();
        }
        return true;
    };

    private View.OnLongClickListener longClickDim = view -> {

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.screenBrightness = 0.0f;   // Use zero for minimum brightness

        getWindow().setAttributes(layoutParams);

        handler.removeCallbacks(screenDimTask);

        // Remember when the screen was dimmed by hand
        screenDimAtMs = System.currentTimeMillis();

        if (debug) Log.i("mLongClickLastListener", "Screen Dimmed");

        return true;
    };

    // ---------------------------------------------------------------------
    // stateReceiver catches connectivity and battery event broadcasts

    BroadcastReceiver stateReceiver = new StateReceiver(this);

    // ---------------------------------------------------------------------
    // Register to receive cell telephony signal strength information

    private PhoneStateListener signalListener = new CellPhoneStateListener(this);

    // ---------------------------------------------------------------------
    // Register to receive GPS and location updates

    private LocationListener locationListener = new CellLocationListener(this);

    // ---------------------------------------------------------------------
    // Register to receive GPS status updates

    private GpsStatus.Listener gpsStatusListener = event -> {

        // Each status event is logged with a wall-clock timestamp; rows go to the GPS file only
        // while gpsWrite is on and a file is open.
        long timeMs = System.currentTimeMillis();
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);

        // Fetch location for display under GPS headings

        Location lastLocation = getLastKnownLocation();

        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED: {
                satsUsed = 0;
                satsTracked = 0;

                String s = "GPS SL " + formatLogTime(timeMs) + " STARTED";

                if (debug) Log.v("onGpsStatusChanged", s + " (Status Listener)");

                if (gpsWrite && gpsFileStream != null) {
                    writeGpsRow(s + "\n");
                }

                break;
            }

            case GpsStatus.GPS_EVENT_STOPPED: {
                satsUsed = 0;
                satsTracked = 0;

                String s = "GPS SL " + formatLogTime(timeMs) + " STOPPED";

                if (debug) Log.v("onGpsStatusChanged", s + " (Status Listener)");

                if (gpsWrite && gpsFileStream != null) {
                    writeGpsRow(s + "\n");
                }

                break;
            }

            case GpsStatus.GPS_EVENT_FIRST_FIX: {
                // Time to first fix in milliseconds, written in seconds; for example 12345 becomes
                // 12.345 sec.
                int ttff = gpsStatus.getTimeToFirstFix();

                String s = "GPS SL " + formatLogTime(timeMs) + " ";

                if (lastLocation != null) {
                    s += " "
                            + lastLocation.getLatitude()
                            + ", "
                            + lastLocation.getLongitude() + " ";
                }

                s += "TimetoFirstFix " + ttff / 1000.0 + " sec";

                if (debug) Log.v("onGpsStatusChanged", s + " (Status Listener)");

                if (gpsWrite && gpsFileStream != null) {
                    writeGpsRow(s + "\n");
                }

                break;
            }

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                // Counts are rebuilt from scratch on each event: every satellite in the list
                // counts as tracked, and those with usedInFix as used.
                int satsTrackedCount = 0;
                int satsUsedCount = 0;
                int satsAlmanacsCount = 0;
                int satsEphemeridesCount = 0;

                for (GpsSatellite satellite : gpsStatus.getSatellites()) {

                    if (satellite.usedInFix())
                        satsUsedCount++;

                    if (satellite.hasAlmanac())
                        satsAlmanacsCount++;

                    if (satellite.hasEphemeris())
                        satsEphemeridesCount++;

                    satsTrackedCount++;
                }

                satsTracked = satsTrackedCount;
                satsUsed = satsUsedCount;

                String s = "GPS SL " + formatLogTime(timeMs) + " ";
                if (lastLocation != null) {
                    s += lastLocation.getLatitude()
                            + ", "
                            + lastLocation.getLongitude() + " ";
                }

                s += "List of "
                        + satsTracked
                        + " satellites ("
                        + satsUsedCount
                        + " used in fix):";

                Log.v("onGpsStatusChanged", s + " (Status Listener)");

                if (gpsWrite && gpsFileStream != null) {
                    writeGpsRow(s + "\n");
                }

                // The satellite list is walked a second time to write one detail row per
                // satellite.
                if (satelliteDetail) {

                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {

                        StringBuilder sb = new StringBuilder(128);

                        int prn = satellite.getPrn(); // Pseudo Random Noise Number

                        float snr = satellite.getSnr(); // Signal to Noise

                        float azimuth = satellite.getAzimuth();

                        float elevation = satellite.getElevation();

                        boolean used = satellite.usedInFix();
                        boolean almanac = satellite.hasAlmanac();
                        boolean ephemeris = satellite.hasEphemeris();

                        sb.append("GPS PR ");

                        // Pads PRN and SNR values below 10 with one space so the columns of
                        // successive detail rows line up.
                        if (prn < 10)
                            sb.append(" ");

                        sb.append(prn);

                        sb.append(almanac ? " A=Y " : " A=N ");

                        sb.append(ephemeris ? " E=Y " : " E=N ");

                        sb.append(used ? " U=Y " : " U=N ");

                        sb.append(" SNR ");

                        if (snr < 10.0)
                            sb.append(" ");

                        sb.append(snr);

                        sb.append(" azi ");

                        if (azimuth < 100.0f)
                            sb.append("  ");

                        if (azimuth < 10.0f)
                            sb.append("  ");
                        else if (azimuth < 100.0f)
                            sb.append(" ");

                        sb.append(azimuth);

                        sb.append(" ele ");

                        if (elevation < 10.0f)
                            sb.append(" ");

                        String detail = sb.append(elevation).toString();

                        Log.v("onGpsStatusChanged", detail + " ");

                        if (gpsWrite && gpsFileStream != null) {
                            writeGpsRow(detail + "\n");
                        }
                    }
                }

                if ((satsTracked == satsTrackedPrev)
                        && (satsUsed == satsUsedPrev)) {
                    break;
                }

                updateLine5(false);

                satsTrackedPrev = satsTracked;
                satsUsedPrev = satsUsed;

                break;
            }

            default:
                break;
        }
    };

    /**
     * Order matches the GnssStatus constellation constants 0 through 6, each name padded to seven
     * characters for aligned log columns.
     */
    final String[] constellationNames = {
            "UNKNOWN",
            "GPS    ",
            "SBAS   ",
            "GLONASS",
            "QZSS   ",
            "BEIDOU ",
            "GALILEO",
    };

    /**
     * Created by initGnssCallback only on API N and later, just before it is registered.
     */
    private GnssStatus.Callback gnssStatusCallback = null;

    /**
     * Builds and shows a titled dialog with a single OK button that just closes it.
     */
    Runnable legalNoticeTask = () -> {
        com.google.android.gms.common.a api = com.google.android.gms.common.a.a();

        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Legal Notice");
        alertDialogBuilder.setMessage(api.n(this));
        alertDialogBuilder.setPositiveButton("OK", null);
        alertDialogBuilder.show();
    };

    /**
     * Used when exitApp has a message to show: runs finalization and ends the process with status
     * 0.
     */
    private Runnable delayedExitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    // Google Mmap lookup

    int mmapVersion = 0x0015;
    /**
     * Version and flag values written at the start of each request and compared with the reply
     * header; a mismatch is only logged.
     */
    int mmapFlagByte = 0x1B;
    int mmapSource = 4;     // 0 GSM, 4 CDMA
    String mmapUrl = "https://www.google.com/glm/mmap";
    /**
     * Queried by fetchPublicIp; the first bytes of the reply are taken as the public address.
     */
    String ipUrl = "http://www.icanhazip.com";

    /**
     * Setup order matters: the saved bundle is read before the layout, services exist before the
     * first onResume, and the reflection lookups run last. onResume later applies the same
     * settings from preferences, so stored preferences win over bundle values.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (debug) Log.i("onCreate", "******************************************** onCreate");

        if (debug) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);

        if (!debug) verboseCsv = false;     // Initialize false for day-to-day use

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            restoreFromBundle(savedInstanceState);
        }

        setContentView(R.layout.main);

        ((SupportMapFragment) m().c(R.id.map)).k(this);

        // Activity-private preferences, the same store that saveState and restoreState use.
        prefs = getPreferences(Context.MODE_PRIVATE);

        // Bound to the UI thread's looper, because onCreate runs on that thread.
        handler = new Handler();

        packageManager = getPackageManager();
        packageName = getPackageName();

        if (debug) Log.d("onCreate", "PackageName " + packageName);

        // Asks at runtime on Android M and later; answers arrive in onRequestPermissionsResult, so
        // the has flags can still change after onCreate returns.
        getPermissions();

        initTextViews();
        initSystemServices();

        logDeviceInfo();

        actionBar = getActionBar();

        if (actionBar != null) {

            actionBar.setDisplayShowTitleEnabled(false);
        }

        findViewById(R.id.txt_message_1).setOnLongClickListener(longClickShowMenu);

        findViewById(R.id.txt_message_9).setOnLongClickListener(longClickDim);
        findViewById(R.id.txt_message_10).setOnLongClickListener(longClickDim);
        findViewById(R.id.txt_message_11).setOnLongClickListener(longClickDim);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().getDecorView();

        // Installed for every thread of the process, so a crash on a worker thread also goes
        // through the crash file and exitApp.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // Passing false keeps the per-lookup log lines off even in debug mode.
        initReflection(false);
    }

    /**
     * Shared by bg and the two view menu handlers, so every map type change in this file comes
     * from the current pair of flags.
     */
    private int mapTypeFor(boolean sat, boolean terr) {

        if (sat) {
            if (terr) {
                return 2;   // satellite
            }
            return 4;       // hybrid
        }

        if (terr) {
            return 3;       // terrain
        }

        return 1;           // normal
    }

    /**
     * Keeps the map handed in, then applies the stored view type, zoom and centering to it.
     * Methods that use map dereference it without checks, except the two that save the zoom.
     */
    @Override
    public void bg(GoogleMap googleMap) {

        this.map = googleMap;

        // On M and later the grant is checked live; below M the flag that getPermissions sets
        // without asking is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                this.map.f(true);
            }

        } else if (hasFineLocation) {

            this.map.f(true);
        }

        UiSettings settings = this.map.h();

        settings.d(false);
        settings.g(false);
        settings.f(false);
        settings.b(false);

        settings.h(true);
        settings.c(true);
        settings.a(true);
        settings.e(true);

        this.map.e(mapTypeFor(satelliteView, terrainView));

        this.map.i(() -> onMyLocationClick());

        this.map.b(CameraUpdateFactory.c(zoom));

        // Centres on the last stored position; with none stored both values are 0.0 and centerMap
        // does nothing.
        if (centerMap)
            centerMap(latitude, longitude);

        if (debug) Log.w("onMapReady", "in onMapReady()");
    }

    /**
     * Checks each permission still needed, sets the has flag for those already granted, and
     * requests all missing ones in one dialog with request code 0.
     */
    private void getPermissions() {

        if (debug) Log.v("getPermissions", "in getPermissions()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Sized above the three possible entries and trimmed below to the number actually
            // collected, since requestPermissions takes the array as is.
            String[] wantedPermissions = new String[4];
            int wantedCount = 0;

            if (needFineLocation) {

                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    hasFineLocation = true;

                } else {

                    // Signal to android that we want these
                    wantedPermissions[wantedCount++] = Manifest.permission.ACCESS_FINE_LOCATION;
                }
            }

            if (needWriteStorage) {

                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    hasWriteStorage = true;

                } else {

                    wantedPermissions[wantedCount++] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            }

            if (needPhoneState) {

                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {

                    hasPhoneState = true;

                } else {

                    wantedPermissions[wantedCount++] = Manifest.permission.READ_PHONE_STATE;
                }
            }

            if (wantedCount > 0) {

                if (debug) Log.d("getPermissions", "Need to ask for " + wantedCount + " permissions");

                if (wantedCount < wantedPermissions.length) {

                    wantedPermissions = Arrays.copyOf(wantedPermissions, wantedCount);
                }

                if (debug) {

                    for (String str : wantedPermissions) {

                        Log.w("getPermissions", str);
                    }
                }

                // onRequestPermissionsResult passes any other code to the superclass, so this must
                // stay 0.
                int requestCode = 0;
                requestPermissions(wantedPermissions, requestCode);
            }

        } else {

            // Before M permissions come from installation, so every needed one counts as granted.
            if (needFineLocation)
                hasFineLocation = true;

            if (needWriteStorage)
                hasWriteStorage = true;

            if (needPhoneState)
                hasPhoneState = true;
        }
    }

    /**
     * Handles the three permissions by name, in whatever order the result arrays list them. A
     * grant starts what depended on it; a denial clears the need flag and shows a long toast
     * without a tone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        if (debug) Log.w("onRequestPermitResult", "in onRequestPermissionsResult(...) ("
                + requestCode
                + ")");

        if (requestCode != 0) {
            Log.e("onRequestPermitResult", "Unexpected requestCode " + requestCode);

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array changes nothing, since the loop then never runs.
        int requested = grantResults.length;

        if (debug) Log.w("onRequestPermitResult", "requestCode="
                + requestCode
                + " for "
                + requested
                + " permissions");

        for (int k = 0; k < requested; k++) {

            String permission = permissions[k];

            if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {

                    if (debug) Log.w("onRequestPermitResult",
                            "ACCESS_FINE_LOCATION Permission granted (" + k + ")");

                    hasFineLocation = true;

                    // Fills only managers that are still null, so managers obtained earlier stay
                    // in place.
                    initSystemServices();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {

                            map.f(true);
                        }

                    } else if (hasFineLocation) {

                        map.f(true);
                    }

                } else {

                    // Permission is denied for Fine Location

                    needFineLocation = false;

                    // The cleared need flag keeps getPermissions from asking again for the rest of
                    // the process.
                    Log.e("onRequestPermitResult",
                            "You must grant ACCESS_FINE_LOCATION permission to get fine location");

                    showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location",
                            Toast.LENGTH_LONG, -1);
                }

            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {

                    if (debug) Log.w("onRequestPermitResult",
                            "WRITE_EXTERNAL_STORAGE permission granted (" + k + ")");

                    hasWriteStorage = true;
                    // Opens the CSV files now rather than waiting for the next onResume.
                    startLogFiles();

                } else {

                    // Permission is denied for writing to storage

                    needWriteStorage = false;

                    Log.e("onRequestPermitResult",
                            "You should grant WRITE_EXTERNAL_STORAGE permission to write log files");

                    showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files",
                            Toast.LENGTH_LONG, -1);
                }

            } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {

                if (grantResults[k] == PackageManager.PERMISSION_GRANTED) {

                    if (debug) Log.w("onRequestPermitResult",
                            "READ_PHONE_STATE permission granted (" + k + ")");

                    hasPhoneState = true;

                } else {

                    // Permission is denied for READ_PHONE_STATE

                    needPhoneState = false;

                    Log.e("onRequestPermitResult",
                            "You should grant READ_PHONE_STATE permission to read phone state");

                    showToast("You should grant READ_PHONE_STATE permission to read phone state",
                            Toast.LENGTH_LONG, -1);
                }
            }
        }
    }

    /**
     * Resolves hidden or newer platform members once. Each group sits in its own try, so a missing
     * member leaves it and the later members of its group null while other groups still resolve.
     */
    private void initReflection(boolean debugFlag) {

        if (!debug) debugFlag = false;

        try {

            lteSignalStrengthMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (debugFlag) Log.v("getByReflection", lteSignalStrengthMethod.toString());

            lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if (debugFlag) Log.v("getByReflection", lteRsrpMethod.toString());

            lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if (debugFlag) Log.v("getByReflection", lteRsrqMethod.toString());

            lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if (debugFlag) Log.v("getByReflection", lteRssnrMethod.toString());

            lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if (debugFlag) Log.v("getByReflection", lteCqiMethod.toString());

            tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if (debugFlag) Log.v("getByReflection", tdScdmaDbmMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength " + e);
        }

        try {

            // setAccessible lets the extract methods read these fields regardless of their
            // declared access.
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteSignalStrengthField.toString());

            lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            lteRsrpField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteRsrpField.toString());

            lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            lteRsrqField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteRsrqField.toString());

            lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            lteRssnrField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteRssnrField.toString());

            lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            lteCqiField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteCqiField.toString());

            lteTimingAdvanceField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            lteTimingAdvanceField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", lteTimingAdvanceField.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte " + e);
        }

        try {

            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", gsmSignalStrengthField.toString());

            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", gsmBitErrorRateField.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm " + e);
        }

        // The WCDMA signal class exists from JELLY_BEAN_MR2 on, so the lookup is skipped below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {

                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (debugFlag) Log.v("getByReflection", wcdmaSignalStrengthField.toString());

                wcdmaBitErrorRateField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorRateField.setAccessible(true);
                if (debugFlag) Log.v("getByReflection", wcdmaBitErrorRateField.toString());

            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma " + e);
            }
        }

        // The CDMA LTE id methods are looked up only below LOLLIPOP and stay null from then on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            try {
                cdmaLteCellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (debugFlag) Log.v("getByReflection", cdmaLteCellIdMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + e);
            }

            try {
                cdmaLteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (debugFlag) Log.v("getByReflection", cdmaLteTacMethod.toString());
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation " + e);
            }
        }

        try {

            // Both methods take the network type as an int, hence the int.class parameter in the
            // lookup.
            networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (debugFlag) Log.v("getByReflection", networkClassMethod.toString());

            networkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (debugFlag) Log.v("getByReflection", networkTypeNameMethod.toString());

            currentPhoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (debugFlag) Log.v("getByReflection", currentPhoneTypeMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager " + e + " " + e.getCause());
        }

        try {
            timeStampTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (debugFlag) Log.v("getByReflection", timeStampTypeMethod.toString());

            timeStampTypeToStringMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            timeStampTypeToStringMethod.setAccessible(true);
            if (debugFlag) Log.v("getByReflection", timeStampTypeToStringMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo " + e);
        }

        try {

            getArfcnMethod = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
            if (debugFlag) Log.v("getByReflection", getArfcnMethod.toString());

            getBsicMethod = CellIdentityGsm.class.getDeclaredMethod("getBsic");
            if (debugFlag) Log.v("getByReflection", getBsicMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm " + e);
        }

        try {

            getEarfcnMethod = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
            if (debugFlag) Log.v("getByReflection", getEarfcnMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte " + e);
        }

        try {

            getUarfcnMethod = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
            if (debugFlag) Log.v("getByReflection", getUarfcnMethod.toString());

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma " + e);
        }
    }

    // ---------------------------------------------------------------------
    // Convert quarter seconds of arc (as reported by CDMA) to degrees.

    private double quarterSecondsToDegrees(int x) {

        // One degree is 14400 quarter seconds, and 1E6 / 14400 = 625 / 9, so the first two steps
        // give micro-degrees. Example: 648000 * 625 = 405000000, / 9 = 45000000, / 1E6 = 45.0.
        // Those steps are int arithmetic, so the result is truncated to whole micro-degrees; at
        // the limit 2592000 * 625 = 1620000000 still fits in an int.
        return x * 625 / 9 / 1E6;
    }

    // ---------------------------------------------------------------------
    // Convert degrees to quarter seconds of arc.

    private int toFixedPoint(double x) {

        // Inverse of quarterSecondsToDegrees. Example: 45.0 degrees gives 648000 quarter seconds.
        // Rounding keeps a round trip within one quarter second (about 7.7 m of latitude).
        return (int) Math.round(14400.0 * x);
    }

    /**
     * Replaces the base marker with one at (lat, lon) built from s and the coordinate string.
     * iconType 1 to 3 picks one of three numbered drawables and any other value the default one;
     * the callers in this file pass the sector digit.
     */
    private void showBaseMarker(
            double lat, double lon, String s, int iconType) {

        String coordString = "(" + lat + ", " + lon + ")";
        LatLng pos = new LatLng(lat, lon);

        if (baseMarker != null)
            baseMarker.a();

        baseMarker = null;

        baseMarkerOptions.c(pos);
        baseMarkerOptions.e(s);
        baseMarkerOptions.f(coordString);

        switch (iconType) {

            case 1:
                baseMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.circlered_small_030));
                break;

            case 2:
                baseMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.circlered_small_150));
                break;

            case 3:
                baseMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.circlered_small_270));
                break;

            default:
                baseMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.circlered_small));
                break;
        }

        baseMarker = map.d(baseMarkerOptions);

        if (debug) Log.i("showOverlayA", s + " " + lat + " " + lon + " " + iconType);
    }

    /**
     * Same replacement scheme as showBaseMarker for the lookup marker, plus an accuracy circle of
     * the given radius in metres around the same point, which is also replaced each call.
     */
    private void showCellMarker(
            double lat, double lon, String s, int iconType, int radius) {

        String coordString = "(" + lat + ", " + lon + ")";
        LatLng pos = new LatLng(lat, lon);

        if (cellMarker != null)
            cellMarker.a();

        cellMarker = null;

        cellMarkerOptions.c(pos);
        cellMarkerOptions.e(s);
        cellMarkerOptions.f(coordString);

        switch (iconType) {

            case 1:
                cellMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.cat_favicon_030));
                break;

            case 2:
                cellMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.cat_favicon_150));
                break;

            case 3:
                cellMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.cat_favicon_270));
                break;

            default:
                cellMarkerOptions.d(
                        BitmapDescriptorFactory.c(R.drawable.cat_favicon_transparent));
                break;
        }

        cellMarker = map.d(cellMarkerOptions);

        if (debug) Log.i("showOverlayB", s + " " + lat + " " + lon + " " + iconType);

        if (accuracyCircle != null)
            accuracyCircle.a();

        accuracyCircle = null;

        // Alpha 40 of 255 gives a faint blue fill, and the outline colour is transparent.
        int circleFill = Color.argb(40, 0, 0, 250);

        accuracyCircleOptions.b(pos);
        accuracyCircleOptions.c(radius);
        accuracyCircleOptions.d(Color.TRANSPARENT);
        accuracyCircleOptions.e(circleFill);
        accuracyCircleOptions.f(true);

        accuracyCircle = map.c(accuracyCircleOptions);

        map.j(circle -> onCircleClick(circle));
    }

    /**
     * Shows the tapped circle's position and radius in a long toast; toneIndex -1 plays no tone.
     */
    public void onCircleClick(Circle circle) {

        LatLng pos = circle.b();
        double radius = circle.c();

        String str = "(" + pos.c + ", " + pos.d + ")\n" + radius + " m";

        showToast(str, Toast.LENGTH_LONG, -1);
    }

    /**
     * Hands brightness back to the system and restarts the countdown to screenDimTask; called on
     * accepted touches, on resume and by every showToast.
     */
    private void resetScreenDimTimer() {

        final int INTERVAL_MS = 1000;

        // Ignore touches right after the screen was dimmed by hand
        if (screenDimAtMs > 0) {

            // Example: after a long-press dim at time T, a touch before T + 1000 ms is ignored and
            // the screen stays dark.
            if (System.currentTimeMillis() < screenDimAtMs + INTERVAL_MS) {

                return;
            }
        }

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // BRIGHTNESS_OVERRIDE_NONE (-1) hands brightness back to the system setting and undoes the
        // 0.0 set by the dim paths.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(layoutParams);

        // Removing before posting keeps exactly one dim pending.
        handler.removeCallbacks(screenDimTask);
        handler.postDelayed(screenDimTask, dimInterval);

        if (debug) Log.i("setupScreenBright", "Screen dimmer timer set for "
                + dimInterval / 1000
                + " sec");
    }

    /**
     * Uses locals that shadow the static latitude and longitude, so this tap does not change the
     * stored position.
     */
    public boolean onMyLocationClick() {

        Location loc = map.g();

        // No fix yet: false leaves the button to its default behaviour.
        if (loc == null) return false;

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        String s = "(" + latitude + ", " + longitude + ")";

        // Tone index 0 plays nothing, since showToast needs an index above 0.
        showToast(s, Toast.LENGTH_LONG, 0);

        if (debug) Log.w("myLocationButton", s);

        if (centerMap) {

            centerMap(latitude, longitude);
        }

        return true;
    }

    // ---------------------------------------------------------------------
    // User interaction callbacks

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        // Acts on the first event after more than a second without touch events. lastTouchMs moves
        // with every event, so a drag or long press counts once, at its start.
        final long DEBOUNCE_MS = 1000L;

        float x = me.getX();
        float y = me.getY();
        long eventTime = me.getEventTime();

        if (lastTouchMs == 0L || eventTime > lastTouchMs + DEBOUNCE_MS) {

            if (debug) Log.v("dispatchTouchEvent",
                    "touch at x " + x + " y " + y + " t " + eventTime);

            if (cellWrite && (cellFileStream != null)) {

                // A TOUCH row directly after another TOUCH row is dropped by writeCellRow.
                writeCellRow(LogEvent.TOUCH);
            }

            resetScreenDimTimer();

            if (fetchCellInfoOnTouch) {

                if (!allCellInfoPending) {
                    // Don't keep banging on this many times before it returns

                    handler.removeCallbacks(getAllCellInfoTask);
                    // The fetch runs 30 s after the first accepted touch; later touches in that
                    // window only request a location update.
                    handler.postDelayed(getAllCellInfoTask, 30000L);

                    if (debug) Log.i("dispatchTouchEvent",
                            "Posting call to getAllCellInfos (from dispatchTouchEvent) "
                                    + allCellInfoPending);

                    allCellInfoPending = true;
                }

                if (requestLocationOnTouch)
                    CellLocation.requestLocationUpdate();
            }
        }

        lastTouchMs = eventTime;

        // Every event is forwarded, so views still receive touches that the debounce ignored.
        return super.dispatchTouchEvent(me);
    }

    // ---------------------------------------------------------------------
    // Text formatting helpers.

    private String fileTimestamp() {

        long ms = System.currentTimeMillis();

        SimpleDateFormat fmt;
        // kk is the hour 1 to 24, so a file opened at 00:30 carries 24 in the hour field; names
        // have one-second resolution.
        fmt = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());

        return fmt.format(ms);
    }

    final String formatLogTime(long ms) {

        SimpleDateFormat fmt;
        fmt = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.getDefault());

        return fmt.format(ms);
    }

    /**
     * Returns the CellTracker folder on external storage, making it when missing, or null when no
     * directory can be had at that path; each outcome is logged.
     */
    public static File getAppDir() {

        if (externalDir == null)
            externalDir = Environment.getExternalStorageDirectory();

        if (debug) Log.v("makeAppDir", "ExternalStorage " + externalDir);

        String dirPath = externalDir.getAbsolutePath();
        if (debug) Log.v("makeAppDir", "dirPath " + dirPath);

        String dirName = dirPath + File.separator + "CellTracker";
        if (debug) Log.v("makeAppDir", "dirName " + dirName);

        File dir = new File(dirName);

        if (dir.exists()) {

            Log.i("makeAppDir", "OK, folder exists " + dir);

        } else if (dir.mkdirs()) {

            Log.i("makeAppDir", "Made new directory " + dirName);

        } else {

            Log.e("makeAppDir", "Failed to make directory " + dirName);
        }

        // Checked after mkdirs because a plain file with that name passes exists() but cannot hold
        // the log files.
        if (!dir.isDirectory()) {

            Log.e("makeAppDir", dirName + " is not a directory");

            return null;
        }

        return dir;
    }

    /**
     * Builds the subfolder under the same CellTracker path and returns null when either the app
     * folder or the subfolder is unavailable.
     */
    private static File getSubDir(String subdirName) {

        if (appDir == null)
            appDir = getAppDir();

        if (appDir == null) {
            return null;
        }

        String dirName = externalDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator + subdirName;

        File dir = new File(dirName);

        if (dir.exists()) {

            Log.i("makeSubDir", "OK, folder exists " + dir);

        } else if (dir.mkdirs()) {

            Log.i("makeSubDir", "Made new directory " + dirName);

        } else {

            Log.e("makeSubDir", "Failed to make directory " + dirName);
        }

        if (!dir.isDirectory()) {

            Log.e("makeSubDir", dirName + " is not a directory");

            return null;
        }

        return dir;
    }

    /**
     * Opens a crash text file once; later calls return while a stream is open, and without the
     * storage grant nothing is opened.
     */
    private void setupCrashFile(String extension) {

        if (!hasWriteStorage) {
            return;
        }

        if (crashFileStream != null) {

            return;
        }

        crashFileName = extension + "_" + fileTimestamp() + ".txt";

        if (debug) Log.w("setupCrashFile", "Will write to " + crashFileName);

        // crashDir is static and cached, so later crash files reuse the folder found the first
        // time.
        if (crashDir == null)
            crashDir = getSubDir(extension);

        if (crashDir == null) {

            return;
        }

        crashFile = new File(crashDir, crashFileName);

        try {

            crashFileStream = new FileOutputStream(crashFile);

        } catch (IOException e) {

            crashFileStream = null;

            Log.e("setupCrashFile", "Unable to open " + crashFileName + " " + e);
        }
    }

    /**
     * Opens a new timestamped CSV in the cell folder and writes the header. A failing header write
     * closes the file again, leaving cellFileStream null so later writes return false.
     */
    private void setupCellFile(String extension) {

        if (!hasWriteStorage) {

            return;
        }

        if (cellFileStream != null) {

            return;
        }

        if (debug) Log.d("setupCellFile", "in [setupCellFile()]...");

        cellFileName = extension + "_" + fileTimestamp() + ".csv";

        if (cellDir == null)
            cellDir = getSubDir(extension);

        if (cellDir == null) {
            return;
        }

        cellFile = new File(cellDir, cellFileName);

        try {

            cellFileStream = new FileOutputStream(cellFile);

            if (debug) Log.d("setupCellFile", "Opened: "
                    + cellDir
                    + File.separator
                    + cellFileName);

        } catch (IOException e) {

            cellFileStream = null;

            Log.e("setupCellFile", "Unable to open " + extension + " " + e);

            return;
        }

        cellRowsInFile = 0;

        if (cellWrite && cellFileStream != null) {

            if (!writeCellString(csvHeader()))

                // I/O error
                closeCellFile();
        }
    }

    /**
     * Like setupCellFile but writes no header; the GPS rows written in this file are plain text
     * lines.
     */
    private void setupGpsFile(String extension) {

        if (!hasWriteStorage) {

            return;
        }

        if (gpsFileStream != null) {

            return;
        }

        if (debug) Log.d("setupGpsFile", "in [setupGpsFile()]...");

        gpsFileName = extension + "_" + fileTimestamp() + ".csv";

        if (gpsDir == null)
            gpsDir = getSubDir(extension);

        if (gpsDir == null) {
            return;
        }

        gpsFile = new File(gpsDir, gpsFileName);

        try {

            gpsFileStream = new FileOutputStream(gpsFile);

            if (debug) Log.d("setupGpsFile", "Opened: "
                    + gpsDir
                    + File.separator
                    + gpsFileName);

        } catch (IOException e) {

            gpsFileStream = null;

            Log.e("setupGpsFile", "Unable to open " + extension + " " + e);

            return;
        }

        gpsRowsInFile = 0;
    }

    /**
     * Closes the stream, logs the row count in debug mode, nulls the stream even if close failed,
     * and asks the media scanner to index the file.
     */
    private void closeCellFile() {

        if (cellFileStream == null) {
            return;
        }

        try {

            cellFileStream.close();

            if (debug) Log.d("closeCellFile", "Closed: "
                    + cellDir
                    + File.separator
                    + cellFileName
                    + " with "
                    + cellRowsInFile
                    + " rows");

        } catch (IOException e) {

            Log.e("closeCellFile", "Cell data file close failed: e " + e);
        }

        // Nulling after a failed close still stops further writes to that stream.
        cellFileStream = null;

        makeFileDiscoverable(cellFile);
    }

    private void closeGpsFile() {

        if (gpsFileStream == null) {
            return;
        }

        try {

            gpsFileStream.close();

            if (debug) Log.d("closeGpsFile", "Closed: "
                    + gpsDir
                    + File.separator
                    + gpsFileName
                    + " with "
                    + gpsRowsInFile
                    + " rows");

        } catch (IOException e) {

            Log.e("closeGpsFile", "GPS file close failed: e " + e);
        }

        gpsFileStream = null;

        makeFileDiscoverable(gpsFile);
    }

    private void closeCrashFile() {

        if (crashFileStream == null)
            return;

        try {
            crashFileStream.close();
            if (debug) Log.d("closeCrashFile", "Closed: "
                    + crashDir
                    + File.separator
                    + crashFileName);

        } catch (IOException e) {
            Log.e("closeCrashFile", "Crash data file close failed " + e);
        }

        crashFileStream = null;

        makeFileDiscoverable(crashFile);
    }

    public void makeFileDiscoverable(File file) {

        // Ask the media scanner to index the file

        Uri contentUri = Uri.fromFile(file);

        if (debug) Log.i("makeFileDiscoverable", "contentUri " + contentUri);

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    /**
     * Fetches each system manager only while its field is null, so a second call after a
     * permission grant leaves existing managers in place.
     */
    private void initSystemServices() {

        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private double toRadians(double degrees) {
        return Math.PI * degrees / 180.0;
    }

    /**
     * Flat-earth estimate: the longitude difference is scaled by cosLatFactor, both differences
     * are combined by Pythagoras, converted to radians and multiplied by the mean earth radius.
     * Example: a latitude difference of 0.01 degrees with equal longitudes gives 0.01 * pi / 180 *
     * 6371007, about 1112 m.
     */
    public double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        // Use a flat-earth approximation to estimate distance quickly.
        // Degrees of longitude separation are smaller by a factor of Cos(latitude).

        if (cosLatFactor == 0.0) {

            // Only compute once.
            cosLatFactor = Math.cos(toRadians(lat1 + lat2) / 2.0);
        }

        double latDiff = lat2 - lat1;

        // Apply latitude-dependent factor to longitude difference
        double lonDiff = (lon2 - lon1) * cosLatFactor;

        double diff = Math.sqrt(latDiff * latDiff + lonDiff * lonDiff);

        // Mean radius of the earth in meters
        return toRadians(diff) * 6371007.0;
    }

    /**
     * Names one of eight compass points from the first point toward the second. The tests compare
     * scaled differences against tan 22.5 degrees, and the labels are two characters, single
     * letters padded with a space.
     */
    private String bearingLabel(double lat1, double lon1, double lat2, double lon2) {

        if (cosLatFactor == 0.0) {

            // Only compute once.
            cosLatFactor = Math.cos(toRadians(lat1 + lat2) / 2.0);
        }

        double latDiff = lat2 - lat1;

        // Apply latitude-dependent factor to longitude difference
        double lonDiff = (lon2 - lon1) * cosLatFactor;

        // Compare vertical and horizontal distances (tan 22.5 degrees)

        double m = 0.4142135;

        // Example heading north with latDiff 1: lonDiff 0.3 gives N because 0.3 < 0.414; lonDiff
        // 0.8 gives NE; lonDiff 3.0 exceeds 1 / 0.414 = 2.414 and gives E.
        if (latDiff >= 0) {

            // Heading to north-ish compass points

            if (Math.abs(lonDiff) < m * latDiff) {
                return "N ";
            }
            if (lonDiff > latDiff / m) {
                return "E ";
            }
            if (lonDiff < -latDiff / m) {
                return "W ";
            }
            if (lonDiff > 0) {
                return "NE";
            }
            return "NW";
        }

        // Heading to south-ish compass points

        if (Math.abs(lonDiff) < -latDiff * m) {
            return "S ";
        }
        // The remaining south-half tests mirror the north ones with -latDiff as the vertical
        // distance; here latDiff / m is negative, so the W test compares against a negative bound.
        if (lonDiff > -latDiff / m) {
            return "E ";
        }
        if (lonDiff < latDiff / m) {
            return "W ";
        }
        if (lonDiff > 0) {
            return "SE";
        }
        return "SW";
    }

    // ---------------------------------------------------------------------
    // Show or hide base station markers

    final void showBaseMarkerIf(boolean show, int index) {

        // Refreshes the phone type first so the label takes the GSM form, MCC:MNC then LAC:CID, or
        // the CDMA form SID:NID:BID.
        if (show) {

            readPhoneType();

            String label = gsmPhone
                    ? lteMcc + ":" + lteMnc + "  " + gsmLac + ":" + gsmCid
                    : cdmaSid + ":" + cdmaNid + ":" + cdmaBid;

            showBaseMarker(baseLat, baseLon, label, index);

        } else {

            hideBaseMarker();
        }
    }

    /**
     * Same as showBaseMarkerIf for the lookup position, passing mmapAccuracy as the circle radius;
     * false removes the marker and its circle.
     */
    final void showCellMarkerIf(boolean show, int index) {

        if (show) {

            readPhoneType();

            String label = gsmPhone
                    ? lteMcc + ":" + lteMnc + "  " + gsmLac + ":" + gsmCid
                    : cdmaSid + ":" + cdmaNid + ":" + cdmaBid;

            showCellMarker(mmapLat, mmapLon, label, index, mmapAccuracy);

        } else {

            hideCellMarkers();
        }
    }

    private void hideBaseMarker() {

        if (baseMarker != null)
            baseMarker.a();

        baseMarker = null;
    }

    /**
     * Drops both the lookup marker and its accuracy circle.
     */
    private void hideCellMarkers() {

        if (cellMarker != null)
            cellMarker.a();

        cellMarker = null;

        if (accuracyCircle != null)
            accuracyCircle.a();

        accuracyCircle = null;
    }

    /**
     * Reads device and screen details; everything is logged only in debug mode, while the screen
     * metrics are computed either way.
     */
    private void logDeviceInfo() {

        int sdkInt = Build.VERSION.SDK_INT;
        String buildRel = Build.VERSION.RELEASE;

        if (debug) {
            Log.i("getDeviceInfo", "API: " + sdkInt + " Android: " + buildRel);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: "
                    + Build.DEVICE
                    + " Product:"
                    + Build.PRODUCT
                    + " Board: "
                    + Build.BOARD
                    + " Brand: "
                    + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        float dpiX = dm.xdpi;
        float dpiY = dm.ydpi;

        float screenWidthInches = screenWidth / dpiX;
        float screenHeightInches = screenHeight / dpiY;

        // Diagonal in inches from pixel size and density; for example 1080 x 1920 at 440 dpi gives
        // about 2.45 by 4.36 inches and a 5.0 inch diagonal.
        float screenSize = (float) Math.sqrt(screenWidthInches * screenWidthInches
                + screenHeightInches * screenHeightInches);

        if (debug) Log.i("getDeviceInfo",
                "Screen  "
                        + screenWidth
                        + " x "
                        + screenHeight
                        + " ("
                        + dpiX
                        + " x "
                        + dpiY
                        + " dpi) ("
                        + screenWidthInches
                        + "\" x "
                        + screenHeightInches
                        + "\" diag "
                        + screenSize
                        + "\")");
    }

    // ---------------------------------------------------------------------
    // Fetch and decode phone type

    final void readPhoneType() {

        if (telephonyManager == null)
            return;

        // The public value is read first and kept when the reflected current-type call is missing
        // or throws.
        phoneType = telephonyManager.getPhoneType();

        if (currentPhoneTypeMethod != null) {
            try {
                phoneType = (Integer) currentPhoneTypeMethod.invoke(telephonyManager);
                if (debug) Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
            } catch (Exception e) {
                if (debug) Log.e("getPhoneType", "CurrentPhoneType " + e);
            }
        }

        gsmPhone = (phoneType == TelephonyManager.PHONE_TYPE_GSM);

        // radioType starts from the phone type here and is later replaced by the technology of
        // accepted cell entries.
        radioType = phoneType;
    }

    /**
     * Reads SIM country, operator and name and splits the operator code into simMcc and simMnc.
     */
    final void readSimInfo() {

        if (telephonyManager == null)
            return;

        simCountryIso = telephonyManager.getSimCountryIso();
        simOperator = telephonyManager.getSimOperator();
        simOperatorName = telephonyManager.getSimOperatorName();

        if (debug) Log.d("getPhoneInfo",
                "SimOperator: \""
                        + simOperator
                        + "\" SimOperatorName: \""
                        + simOperatorName
                        + "\" SimCountryCode: \""
                        + simCountryIso + "\"");

        parseOperator(simOperator, true);

        if (debug) Log.d("getPhoneInfo",
                "SIM PhoneType: "
                        + phoneTypeName(phoneType)
                        + " MCC:MNC "
                        + simMcc
                        + ":"
                        + simMnc);
    }

    /**
     * Refreshes the registered network's operator fields, MCC/MNC and type. Unlike readSimInfo it
     * does not test telephonyManager for null, so callers must have it set.
     */
    final void readNetworkInfo() {

        netCountryIso = telephonyManager.getNetworkCountryIso();
        netOperator = telephonyManager.getNetworkOperator();
        netOperatorName = telephonyManager.getNetworkOperatorName();

        // The operator name "Searching for Service" is also surfaced as a long toast with tone 2.
        if (netOperatorName.equals("Searching for Service")) {
            showToast(netOperatorName, Toast.LENGTH_LONG, 2);
        }

        if (debug) Log.d("getRegisteredInfo",
                "NetworkOperator: \""
                        + netOperator
                        + "\" NetworkOperatorName: \""
                        + netOperatorName
                        + "\" NetworkCountryCode: \""
                        + netCountryIso + "\"");

        parseOperator(netOperator, false);

        if (debug) Log.d("getRegisteredInfo",
                "Network PhoneType: "
                        + phoneTypeName(phoneType)
                        + " MCC:MNC "
                        + netMcc
                        + ":"
                        + netMnc);

        networkType = telephonyManager.getNetworkType();

        if (debug) Log.d("getRegisteredInfo", "Network Data: "
                + decodeNetworkType(networkType)
                + " ("
                + networkType
                + ")");

        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {

            // Clear LTE values
            lteCqi = -1;
            lteRssnr = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSs = -1;

            updateLine11(false);

        } else {

            lteNetwork = true;
        }
    }

    /**
     * Splits an operator string into a three-digit MCC and the remaining MNC and stores them in
     * the SIM or network pair. Example: "310260" gives 310 and 260; "310" gives 310 and -1. A part
     * that fails to parse stays -1, and a failing MCC also leaves MNC at -1. An empty string
     * returns -1 and leaves the stored pair unchanged; otherwise the result is 0.
     */
    private int parseOperator(String str, boolean simFlag) {

        int mcc = -1;
        int mnc = -1;

        int maxLength = str.length();

        if (maxLength == 0) {
            Log.e("parseOperator", "operator " + str + " string " + maxLength + " length");
            return -1;
        }

        try {

            if (maxLength >= 3)
                mcc = Integer.parseInt(str.substring(0, 3));

            if (maxLength >= 4)
                mnc = Integer.parseInt(str.substring(3));

        } catch (NumberFormatException e) {

            Log.e("parseOperator", "NumberFormatException " + e);

        } catch (StringIndexOutOfBoundsException e) {

            Log.e("parseOperator", "SubString " + e);
        }

        if (debug) Log.v("parseOperator",
                "MCC "
                        + mcc
                        + " MNC "
                        + mnc
                        + " ("
                        + str
                        + ") "
                        + (simFlag ? "SIM" : "NET"));

        if (simFlag) {

            simMcc = mcc;
            simMnc = mnc;

        } else {

            netMcc = mcc;
            netMnc = mnc;
        }

        return 0;
    }

    /**
     * Logs connectivity details only in debug mode: on LOLLIPOP and later every network is listed,
     * before it the mobile, Wi-Fi and active entries.
     */
    private void logNetworkingInfo() {

        if (connectivityManager == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (debug) {

                Network[] allNets = connectivityManager.getAllNetworks();
                Log.i("getNetworkingInfo", "There are " + allNets.length + " networks");
                for (Network netId : allNets) {
                    Log.i("getNetworkingInfo", networkInfoString(connectivityManager.getNetworkInfo(netId), true));
                }
            }

        } else if (debug) {

            NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile == null) {
                Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
            } else {
                Log.d("getNetworkingInfo", "Mobile " + networkInfoString(mobile, true));
            }

            NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null) {
                Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
            } else {
                Log.d("getNetworkingInfo", "WiFi   " + networkInfoString(wifi, true));
            }

            NetworkInfo active = connectivityManager.getActiveNetworkInfo();
            if (active == null) {
                Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
            } else {
                Log.d("getNetworkingInfo", "Active " + networkInfoString(active, true));
            }
        }
    }

    /**
     * One-line summary of a NetworkInfo; null gives "no connection", and verboseFlag adds extra
     * info, reason and detailed state when present.
     */
    final String networkInfoString(NetworkInfo networkInfo, boolean verboseFlag) {

        if (networkInfo == null) {

            return "no connection";
        }

        boolean available = networkInfo.isAvailable();
        boolean connected = networkInfo.isConnected();
        boolean roaming = networkInfo.isRoaming();
        boolean failover = networkInfo.isFailover();
        String typeName = networkInfo.getTypeName();
        String subtypeName = networkInfo.getSubtypeName();

        String s = "NetType: "
                + typeName
                + " "
                + subtypeName
                + " "
                + (available ? "(available) " : "(not available) ")
                + (connected ? "(connected) " : "(not connected) ")
                + (roaming ? "(roaming) " : "")
                + (failover ? "(failover) " : "")
                + "state: " + networkInfo.getState() + " ";

        if (verboseFlag) {

            String extraInfo = networkInfo.getExtraInfo();
            if (extraInfo != null)
                s += "extrainfo: " + extraInfo + " ";

            String reason = networkInfo.getReason();
            if (reason != null)
                s += "reason: " + reason + " ";

            String detailedInfo = networkInfo.getDetailedState().toString();
            if (detailedInfo != null)
                s += "details: " + detailedInfo + " ";
        }

        return s;
    }

    /**
     * Shows the local address on the IP line at once and starts the public address lookup, which
     * redraws the line again only when it succeeds.
     */
    final void refreshIpInfo() {

        localIpAddr = localIpAddress();

        if (localIpAddr != null) {
            Log.i("getIpInfo", "Local IP " + localIpAddr);
        }

        if (localIpAddr != null) {

            updateIpLine();
        }

        fetchPublicIp();
    }

    @Override
    public void onStart() {

        if (debug) Log.d("onStart", "in [onStart()]...");
        super.onStart();
    }

    /**
     * Restores preferences, opens logs, restarts the dim timer and listeners, registers the
     * receiver, loads the base station table once, reads phone and network state and queues a cell
     * info fetch after 2 s. Each step depends on a permission flag, so a missing grant skips only
     * its part.
     */
    @Override
    public void onResume() {

        if (debug) Log.d("onResume", "in [onResume()]...");

        super.onResume();

        // Runs after the bundle restore in onCreate and onRestoreInstanceState, so stored
        // preferences override bundle values.
        restoreState();

        if (soundOn && toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }

        if (hasWriteStorage) {

            startLogFiles();
        }

        resetScreenDimTimer();

        if (hasFineLocation) {

            startListeners();
        }

        // The flag is set true afterwards in both branches, since in the else branch the receiver
        // is already registered.
        if (!broadcastRegistered) {

            registerStateReceiver();

        } else {

            Log.e("onResume", "broadcastReceiver already registered!");
        }

        broadcastRegistered = true;

        // The table is built and loaded only on the first resume of this instance; later resumes
        // find a count of 0 or more and skip it.
        if (baseStationCount < 0) {

            baseStationTable = new BaseStationTable(fileBaseStations);

            baseStationCount = baseStationTable.load();

            if (debug) Log.i("onResume", "nBaseStations " + baseStationCount);
        }

        if (hasPhoneState) {

            readPhoneType();
            readSimInfo();

            logNetworkingInfo();

            readNetworkInfo();
            refreshIpInfo();
        }

        if (hasFineLocation && fetchCellInfoOnTouch) {

            if (!allCellInfoPending) {

                // Don't keep banging on this many times before it returns

                handler.removeCallbacks(getAllCellInfoTask);
                handler.postDelayed(getAllCellInfoTask, 2000L);

                if (debug) Log.i("onResume", "Posting call to getAllCellInfos (from onResume) "
                        + allCellInfoPending);

                allCellInfoPending = true;
            }

            if (requestLocationOnTouch)
                CellLocation.requestLocationUpdate();
        }
    }

    /**
     * Opens whichever enabled log is not yet open and, when the cell log is open, records a RESUME
     * row; called from onResume and after a storage grant.
     */
    private void startLogFiles() {

        if (!hasWriteStorage) {
            return;
        }

        if (cellWrite && (cellFileStream == null)) {

            setupCellFile("cell");
        }

        if (gpsWrite && (gpsFileStream == null)) {

            setupGpsFile("gps");
        }

        if (cellWrite && (cellFileStream != null))

            writeCellRow(LogEvent.RESUME);
    }

    // ---------------------------------------------------------------------
    // Start telephony, location and GPS status listeners

    final void startListeners() {

        // Register to receive cell telephony signal strength information

        if (telephonyManager != null && !phoneListening) {

            // A single registration covers cell info, cell location, data connection and signal
            // strength changes.
            telephonyManager.listen(signalListener, 0
                    | PhoneStateListener.LISTEN_CELL_INFO
                    | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            );

            phoneListening = true;
        }

        // Register to receive GPS and location updates

        if (locationManager != null && !locationUpdating) {

            // Same tuning as restartGpsUpdates: 2 s or 10 s, and 20 m or 100 m.
            int minimumMs = longTime ? 10000 : 2000;
            float minDistance = largeStepOn ? largeStep : smallStep;

            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName)
                    == PackageManager.PERMISSION_GRANTED) {

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minimumMs /* minTime in milliseconds */,
                        minDistance /* minDistance in meters */,
                        locationListener);

                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minimumMs,
                        minDistance,
                        locationListener);

                locationUpdating = true;

            } else {

                Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        // Register to receive GPS status updates

        if (locationManager != null && gpsWrite && !gpsListenerRegistered) {

            // API N and later use the GNSS callback, older versions the GpsStatus listener defined
            // above; either is registered only while gpsWrite is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                initGnssCallback();

                locationManager.registerGnssStatusCallback(gnssStatusCallback);

            } else {

                locationManager.addGpsStatusListener(gpsStatusListener);
            }

            gpsListenerRegistered = true;
        }
    }

    // ---------------------------------------------------------------------
    // Register StateReceiver

    private void registerStateReceiver() {

        // One receiver with seven filters; the single unregisterReceiver call in onPause removes
        // all of them.
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        this.registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        this.registerReceiver(stateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---------------------------------------------------------------------
    // Save and restore Activity life cycle state info.

    private String stateSummary() {

        return " Zoom: " + zoom
                + " Satellite: " + satelliteView
                + " Terrain: " + terrainView
                + " Center: " + centerMap
                + " LongTime: " + longTime
                + " LargeStep: " + largeStepOn
                + " CellWrite: " + cellWrite
                + " GpsWrite: " + gpsWrite
                + " Sound: " + soundOn
                + " Latitude: " + latitude
                + " Longitude: " + longitude;
    }

    /**
     * Writes the view, logging and sound settings and the last position to preferences; commit
     * writes synchronously before returning.
     */
    private void saveState() {

        if (prefs == null) {

            prefs = getPreferences(Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor ed = prefs.edit();

        // The map is null until bg runs, and a pause or rotation can come first.
        if (map != null) zoom = map.a().d_2;
        ed.putFloat("Zoom", zoom);

        ed.putBoolean("Satellite", satelliteView);
        ed.putBoolean("Terrain", terrainView);
        ed.putBoolean("Centering", centerMap);
        ed.putBoolean("LongTime", longTime);
        ed.putBoolean("LargeStep", largeStepOn);
        ed.putBoolean("CellWrite", cellWrite);
        ed.putBoolean("GpsWrite", gpsWrite);
        ed.putBoolean("Sound", soundOn);

        // Stored as float, which keeps about seven significant digits, so 123.456789 comes back
        // near 123.45679.
        ed.putFloat("Latitude", (float) latitude);
        ed.putFloat("Longitude", (float) longitude);

        ed.commit();

        if (debug) Log.w("saveState", stateSummary());
    }

    /**
     * Reads back each setting saved by saveState, keeping the current value for any missing key.
     * An exception stops at the failing key and keeps the values already read.
     */
    private void restoreState() {

        if (prefs == null) {

            prefs = getPreferences(Context.MODE_PRIVATE);
        }

        try {

            zoom = prefs.getFloat("Zoom", zoom);
            satelliteView = prefs.getBoolean("Satellite", satelliteView);
            terrainView = prefs.getBoolean("Terrain", terrainView);
            centerMap = prefs.getBoolean("Centering", centerMap);
            longTime = prefs.getBoolean("LongTime", longTime);
            largeStepOn = prefs.getBoolean("LargeStep", largeStepOn);
            cellWrite = prefs.getBoolean("CellWrite", cellWrite);
            gpsWrite = prefs.getBoolean("GpsWrite", gpsWrite);
            soundOn = prefs.getBoolean("Sound", soundOn);

            latitude = prefs.getFloat("Latitude", (float) latitude);
            longitude = prefs.getFloat("Longitude", (float) longitude);

            if (debug) Log.w("restoreState", stateSummary());

        } catch (Exception e) {

            Log.e("restoreState", "Exception " + e);
        }
    }

    /**
     * Same keys and values as saveState, written to the bundle that the system keeps across
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle stateBundle) {

        super.onSaveInstanceState(stateBundle);

        // The map is null until bg runs, and a pause or rotation can come first.
        if (map != null) zoom = map.a().d_2;
        stateBundle.putFloat("Zoom", zoom);

        stateBundle.putBoolean("Satellite", satelliteView);
        stateBundle.putBoolean("Terrain", terrainView);
        stateBundle.putBoolean("Centering", centerMap);
        stateBundle.putBoolean("LongTime", longTime);
        stateBundle.putBoolean("LargeStep", largeStepOn);
        stateBundle.putBoolean("CellWrite", cellWrite);
        stateBundle.putBoolean("GpsWrite", gpsWrite);
        stateBundle.putBoolean("Sound", soundOn);

        stateBundle.putFloat("Latitude", (float) latitude);
        stateBundle.putFloat("Longitude", (float) longitude);

        if (debug) Log.w("onSaveInstanceState", stateSummary());
    }

    /**
     * Bundle counterpart of restoreState, called from onCreate and onRestoreInstanceState; missing
     * keys keep the current values.
     */
    private void restoreFromBundle(Bundle stateBundle) {

        try {

            zoom = stateBundle.getFloat("Zoom", zoom);

            satelliteView = stateBundle.getBoolean("Satellite", satelliteView);
            terrainView = stateBundle.getBoolean("Terrain", terrainView);
            centerMap = stateBundle.getBoolean("Centering", centerMap);
            longTime = stateBundle.getBoolean("LongTime", longTime);
            largeStepOn = stateBundle.getBoolean("LargeStep", largeStepOn);
            cellWrite = stateBundle.getBoolean("CellWrite", cellWrite);
            gpsWrite = stateBundle.getBoolean("GpsWrite", gpsWrite);
            soundOn = stateBundle.getBoolean("Sound", soundOn);

            latitude = stateBundle.getFloat("Latitude", (float) latitude);
            longitude = stateBundle.getFloat("Longitude", (float) longitude);

            if (debug) Log.w("recoverInstanceState", stateSummary());

        } catch (Exception e) {

            Log.e("recoverInstanceState", "Exception " + e);
        }
    }

    /**
     * Runs between onStart and onResume, so the preference restore in onResume still has the last
     * word.
     */
    @Override
    public void onRestoreInstanceState(Bundle stateBundle) {

        if (debug) Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + stateBundle);

        super.onRestoreInstanceState(stateBundle);

        restoreFromBundle(stateBundle);
    }

    @Override
    public void onBackPressed() {

        if (debug) Log.w("onBackPressed", "in [onBackPressed()]...");
        super.onBackPressed();
    }

    @Override
    public void onRestart() {

        if (debug) Log.w("onRestart", "in [onRestart()]...");

        super.onRestart();
    }

    /**
     * Writes a PAUSE row, stops listeners, unregisters the receiver, cancels the queued tasks and
     * saves settings; the log files stay open across a pause.
     */
    @Override
    public void onPause() {

        if (debug) Log.d("onPause", "in [onPause()]...");

        if (cellWrite && (cellFileStream != null))

            writeCellRow(LogEvent.PAUSE);

        stopListeners();

        if (broadcastRegistered) {

            this.unregisterReceiver(stateReceiver);

        } else {

            Log.e("onPause", "broadcastReceiver not registered?");
        }

        broadcastRegistered = false;

        // Both queued tasks are dropped so neither runs while the activity is paused.
        handler.removeCallbacks(getAllCellInfoTask);
        handler.removeCallbacks(screenDimTask);

        saveState();

        super.onPause();
    }

    @Override
    public void onStop() {

        if (debug) Log.i("onStop", "in [onStop()]...");

        super.onStop();
    }

    /**
     * Writes a DESTROY row, closes both logs, stops listeners, saves settings and releases the
     * tone player; the receiver was already removed in onPause.
     */
    @Override
    public void onDestroy() {

        if (debug) Log.d("onDestroy", "in [onDestroy()]...");

        if (cellWrite && (cellFileStream != null))

            writeCellRow(LogEvent.DESTROY);

        if (cellFileStream != null)
            closeCellFile();

        if (gpsFileStream != null)
            closeGpsFile();

        stopListeners();

        saveState();

        // Releases the tone player; a recreated activity makes its own in onResume.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        if (debug) Log.i("onDestroy", "******************************************** onDestroy");

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        Log.e("onLowMemory", "in [onLowMemory()]...");

        super.onLowMemory();
    }

    final void stopListeners() {

        // Unregister cell telephony signal strength information monitor

        if (telephonyManager != null && phoneListening) {

            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);

            phoneListening = false;
        }

        // Unhook GPS & cell site location manager if active.

        if (locationManager != null && locationUpdating) {

            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName)
                    == PackageManager.PERMISSION_GRANTED) {

                // The listener is registered twice: GPS and network providers.

                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);

                locationUpdating = false;

            } else {

                Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        // Unregister GPS status listener

        if (locationManager != null && gpsListenerRegistered) {

            // Removes the same kind of status hook that startListeners added on this SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                locationManager.unregisterGnssStatusCallback(gnssStatusCallback);

            } else {

                locationManager.removeGpsStatusListener(gpsStatusListener);
            }

            gpsListenerRegistered = false;
        }
    }

    /**
     * Plays only when sound is on and a generator exists; n is a ToneGenerator tone constant and
     * duration is in milliseconds.
     */
    private void playTone(int n, int duration) {

        if (soundOn && toneGenerator != null)
            toneGenerator.startTone(n, duration);
    }

    // ---------------------------------------------------------------------
    // Rebuild full base station coordinates from the low 16 bits reported
    // by the network, using the phone's position as reference.

    private Pair<Integer, Integer> fixBaseStationCoords(int rawLat, int rawLon, double centerLat, double centerLon) {

        // Needs a non-zero raw value and a phone position other than (0, 0), otherwise returns (0,
        // 0). Both 16-bit offsets are taken from rawLat: the low half for latitude and the high
        // half for longitude, each placed in the 16-bit block nearest the phone's own fixed-point
        // coordinate.
        if (rawLat != 0 && (centerLat != 0.0 || centerLon != 0.0)) {

            int baseX = toFixedPoint(centerLat);
            int baseY = toFixedPoint(centerLon);

            int calcX = correctCoordWrap(baseX, 0xFFFF & rawLat);
            int calcY = correctCoordWrap(baseY, rawLat >>> 16);

            if (debug) Log.w("sgxLocationFix",
                    "Corrected bsLat " + calcX + "  corrected bsLon " + calcY);

            return Pair.create(calcX, calcY);
        }

        return Pair.create(0, 0);
    }

    /**
     * Inserts a 16-bit offset into the high bits of nominalCenter, then tries the neighbouring
     * block and keeps whichever lies closer. Example: center 648000 (45 degrees) has high part
     * 589824; offset 100 gives 589924, 58076 away, while 589924 + 65536 = 655460 is only 7460
     * away, so 655460 is returned.
     */
    private int correctCoordWrap(int nominalCenter, int offset) {

        int shotOne;
        int shotTwo;

        shotOne = ((nominalCenter >>> shotBitsToMiddle)
                << shotBitsToMiddle)
                | offset;

        int diffOne = Math.abs(shotOne - nominalCenter);

        // Pick the neighbouring 16-bit block if it lies closer

        if (shotOne < nominalCenter) {

            shotTwo = shotOne + 65536;

        } else {

            shotTwo = shotOne - 65536;
        }

        if (Math.abs(shotTwo - nominalCenter) < diffOne) {

            return shotTwo;
        }

        return shotOne;
    }

    // ---------------------------------------------------------------------
    // Carrier and sector detection

    private void classifyCarrier(int sid) {

        // All three flags start cleared; the operator name can set any of them, then the SID
        // tables are searched in order and the first hit sets one more flag and returns.
        verizonFlag = false;
        usCellularFlag = false;
        sprintFlag = false;

        if (netOperatorName.contains("Verizon")) {
            verizonFlag = true;
        }

        if (netOperatorName.contains("U.S. Cellular")) {
            usCellularFlag = true;
        }

        if (netOperatorName.contains("Sprint")) {
            sprintFlag = true;
        }

        for (int id : sprintSids) {
            if (sid == id) {
                sprintFlag = true;
                return;
            }
        }

        for (int id : verizonSids) {
            if (sid == id) {
                verizonFlag = true;
                return;
            }
        }

        for (int id : usCellularSids) {
            if (sid == id) {
                usCellularFlag = true;
                return;
            }
        }
    }

    /**
     * Picks the sector digit of a CDMA base station id by carrier: with either of the first two
     * declared carrier flags set it is bits 8 to 11, with only the third it is the lowest hex
     * digit, otherwise 0. Example: bid 0x1234 gives 2 in the first case and 4 in the second.
     * Digits above 3 are returned as 0 so they stay within sectorLabels.
     */
    final int guessSectorDigitCdma(int sid, int nid, int bid) {

        classifyCarrier(sid);

        if (!verizonFlag && !sprintFlag) {

            if (usCellularFlag) {
                sectorDigit = bid & 0xF;
                sectorMask = 15;
            } else {
                sectorDigit = 0;
                sectorMask = 0;
            }

        } else {

            // >>> binds tighter than &, so this reads (bid >>> 8) & 0xF.
            sectorDigit = bid >>> 8 & 0xF;
            sectorMask = 3840;
        }

        String s = "sectorDigit (CDMA) " + sectorDigit + " " + bid
                + " (0x" + Integer.toHexString(bid).toUpperCase(Locale.US) + ") ";

        if (verizonFlag) {
            s += " (verizon)";
        }

        if (sprintFlag) {
            s += " (SPRINT)";
        }

        if (usCellularFlag) {
            s += " (US Cellular)";
        }

        if (debug) {
            if (sectorDigit >= 1 && sectorDigit <= 3) {
                Log.i("guessSectorDigit_cdma", s);
            } else {
                Log.w("guessSectorDigit_cdma", s);
            }
        }

        if (sectorDigit > 3) {
            sectorDigit = 0;
        }

        return sectorDigit;
    }

    /**
     * Ids below 65535 use the last decimal digit, larger ids up to 24 bits the lowest hex digit,
     * and negative or larger ids give 0. Example: 12343 gives 3; 0x1A2B3C gives 12, which the
     * clamp below turns into 0.
     */
    final int guessSectorDigitGsm(int cid) {

        if (cid >= 0 && cid < 65535) {
            sectorDigit = cid % 10 % 15;
            sectorMask = 0;
        } else if (cid >= 0 && cid < 16777215) {
            sectorDigit = cid & 0xF;
            sectorMask = 15;
        } else {
            sectorDigit = 0;
            sectorMask = 0;
        }

        String s = "sectorDigit (GSM) " + sectorDigit + " " + cid
                + " (0x" + Integer.toHexString(cid).toUpperCase(Locale.US) + ") ";

        if (debug) {
            if (sectorDigit >= 1 && sectorDigit <= 3) {
                Log.i("guessSectorDigit_gsm", s);
            } else {
                Log.w("guessSectorDigit_gsm", s);
            }
        }

        if (sectorDigit > 3) {
            sectorDigit = 0;
        }

        return sectorDigit;
    }

    // ---------------------------------------------------------------------
    // Cell info processing

    private void processCellInfoCdma(CellInfoCdma cellInfo, boolean registered, int index) {

        // Only the registered entry or the first list entry becomes the current cell, but raw
        // coordinates and signal values are copied from every entry passed in.
        boolean first = (index == 0);

        CellIdentityCdma cellIdentity = cellInfo.getCellIdentity();

        if (debug) Log.i("processCellInfoCdma",
                "CDMA " + index + (registered ? " (reg) " : " (not reg) ") + cellIdentity);

        if (verboseCsv) writeCellString("// processCellInfoCdma CDMA " + index
                + (registered ? " (reg " : " (not reg) ") + cellIdentity + "\n");

        int systemId = cellIdentity.getSystemId();
        int networkId = cellIdentity.getNetworkId();
        int basestationId = cellIdentity.getBasestationId();

        cellLatRaw = cellIdentity.getLatitude();
        cellLonRaw = cellIdentity.getLongitude();

        // Integer.MAX_VALUE is the platform's unavailable value; it is mapped to 0 so the checks
        // below see a missing id.
        if (systemId == Integer.MAX_VALUE) {
            systemId = 0;
        }

        if (networkId == Integer.MAX_VALUE) {
            networkId = 0;
        }

        if (basestationId == Integer.MAX_VALUE) {
            basestationId = 0;
        }

        // Out-of-range coordinates become Integer.MAX_VALUE, which convertCellCoords and
        // buildCellRow treat as absent.
        if (cellLatRaw > maxLat || cellLatRaw < -maxLat) {
            cellLatRaw = Integer.MAX_VALUE;
        }

        if (cellLonRaw > maxLon || cellLonRaw < -maxLon) {
            cellLonRaw = Integer.MAX_VALUE;
        }

        // A registered cell with any zero id is rejected; non-registered entries with zero ids
        // still pass.
        if (registered && (basestationId == 0 || networkId == 0 || systemId == 0)) {

            if (debug) Log.w("processCellInfoCdma",
                    "BAD CDMA ID   SID " + systemId + " NID " + networkId + " BID " + basestationId);

        } else {

            if (registered || first) {

                cdmaBid = basestationId;
                cdmaNid = networkId;
                cdmaSid = systemId;

                wcdmaUarfcn = -1;
                gsmBsic = -1;
                gsmArfcn = -1;

                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;

                radioType = TelephonyManager.PHONE_TYPE_CDMA;

                updateLine1(true, radioType);
            }

            if (cellLatRaw != Integer.MAX_VALUE && cellLatRaw != 0
                    && cellLonRaw != Integer.MAX_VALUE && cellLonRaw != 0) {

                convertCellCoords();

                updateLine6(TelephonyManager.PHONE_TYPE_SIP);

                if (cellWrite && cellFileStream != null) {
                    writeCellRow(LogEvent.CELLINFO);
                }
            }

            if (debug) Log.i("processCellInfoCdma",
                    "CDMA " + index + (registered ? " (reg) " : " (not reg) ")
                            + " SID " + systemId
                            + " NID " + networkId
                            + " BID " + basestationId
                            + " " + baseLat
                            + " " + baseLon);
        }

        CellSignalStrengthCdma signalStrength = cellInfo.getCellSignalStrength();

        if (debug) Log.i("processCellInfoCdma",
                "CDMA " + index + (registered ? " (reg) " : " (not reg) ") + signalStrength);

        if (verboseCsv) writeCellString("// processCellInfoCdma CDMA " + index
                + (registered ? " (reg) " : " (not reg) ") + signalStrength + "\n");

        cdmaDbm = signalStrength.getCdmaDbm();
        cdmaEcio = signalStrength.getCdmaEcio();
        evdoDbm = signalStrength.getEvdoDbm();
        evdoEcio = signalStrength.getEvdoEcio();
        evdoSnr = signalStrength.getEvdoSnr();

        if (registered || first) {

            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {

                updateLine23(radioType);

            } else if (debug) {

                Log.w("processCellInfoCdma", "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
            }

            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {

                updateLine3(true);

            } else if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) {

                updateLine3(true);
            }
        }
    }

    private void processCellInfoLte(CellInfoLte cellInfo, boolean registered, int index) {

        boolean first = (index == 0);

        CellIdentityLte cellIdentity = cellInfo.getCellIdentity();

        if (debug) Log.i("processCellInfoLte",
                "LTE  " + index + (registered ? " (reg) " : " (not reg) ") + cellIdentity);

        if (verboseCsv) writeCellString("// processCellInfoLte LTE   " + index
                + (registered ? " (reg) " : " (not reg) ") + cellIdentity + "\n");

        int mcc = cellIdentity.getMcc();
        int mnc = cellIdentity.getMnc();
        int tac = cellIdentity.getTac();
        int cellId = cellIdentity.getCi();
        int pci = cellIdentity.getPci();

        if (registered || first) {

            // EARFCN is reset to -1 before the reflected read, so a failed call leaves it unknown
            // instead of holding the previous cell's value.
            lteEarfcn = -1;

            if (getEarfcnMethod != null) {
                try {
                    lteEarfcn = (Integer) getEarfcnMethod.invoke(cellIdentity);
                } catch (Exception e) {
                    Log.e("processCellInfoLte", "getEarfcn failed");
                }
            }
        }

        // MCC 0 counts as missing as well as Integer.MAX_VALUE; the other ids treat only MAX_VALUE
        // as missing.
        if (mcc == Integer.MAX_VALUE || mcc == 0) {
            mcc = -1;
        }

        if (mnc == Integer.MAX_VALUE) {
            mnc = -1;
        }

        if (tac == Integer.MAX_VALUE) {
            tac = -1;
        }

        if (cellId == Integer.MAX_VALUE) {
            cellId = -1;
        }

        if (pci == Integer.MAX_VALUE) {
            pci = -1;
        }

        // A registered cell needs all four ids and a PCI within 0..503; a non-registered one needs
        // the four ids but any PCI.
        if (registered && (mcc == -1 || mnc == -1 || tac == -1 || cellId == -1 || pci < 0 || pci > 503)) {

            if (debug) Log.w("processCellInfoLte",
                    "BAD LTE ID MCC " + mcc + " MNC " + mnc + " TAC " + tac + " CI " + cellId + " PCI " + pci
                            + " EARFCN " + lteEarfcn);

        } else if (mcc != -1 && mnc != -1 && tac != -1 && cellId != -1) {

            if (debug) Log.i("processCellInfoLte",
                    "LTE  " + index + (registered ? " (reg) " : " (not reg) ")
                            + "MCC " + mcc
                            + " MNC " + mnc
                            + " TAC " + tac
                            + " CI " + cellId
                            + " PCI " + pci
                            + " EARFCN " + lteEarfcn);

            if (registered || first) {

                lteMcc = mcc;
                lteMnc = mnc;
                lteTac = tac;
                lteCi = cellId;
                ltePci = pci;

                if (!baseValid) {
                    updateLine6(TelephonyManager.PHONE_TYPE_GSM);
                }

                updateLine10(true);
                updateLine11(true);
            }
        }

        CellSignalStrengthLte signalStrength = cellInfo.getCellSignalStrength();

        if (debug) Log.i("processCellInfoLte",
                "LTE  " + index + (registered ? " (reg) " : " (not reg) ") + signalStrength);

        if (verboseCsv) writeCellString("// processCellInfoLte LTE  " + index
                + (registered ? " (reg) " : " (not reg) ") + signalStrength + "\n");

        int dbm = signalStrength.getDbm();

        if (dbm == Integer.MAX_VALUE) {
            dbm = -1;
        }

        // Timing advance comes from the public getter, while lteTimingAdv is filled separately
        // from the reflected field.
        timingAdvance = signalStrength.getTimingAdvance();

        if (timingAdvance == Integer.MAX_VALUE) {
            timingAdvance = -1;
        }

        // Overwrites the shared LTE signal fields with this entry's values, whichever entry it is.
        extractLteReflective(signalStrength);

        if (lteCqi != -1) {
            Log.w("processCellInfoLte", "CQI: " + lteCqi);
        }

        if (lteTimingAdv != -1) {
            Log.w("processCellInfoLte", "TA: " + lteTimingAdv);
        }

        // Logged without the debug check whenever RSRP differs from getDbm.
        if (lteRsrp != dbm) {
            Log.w("processCellInfoLte", "RSRP " + lteRsrp + " Dbm " + dbm);
        }

        if (registered && (lteSs == -1 || lteRsrp == -1 || lteRsrq == -1)) {

            if (debug) Log.w("processCellInfoLte",
                    "BAD LTE " + index + " (reg)  SS " + lteSs + " RSRP " + lteRsrp + " RSRQ " + lteRsrq
                            + " RSSNR " + lteRssnr);

        } else {

            if (debug) Log.i("processCellInfoLte",
                    "LTE  " + index + (registered ? " (reg) " : " (not reg) ")
                            + "SS " + lteSs
                            + " RSRP " + lteRsrp
                            + " RSRQ " + lteRsrq
                            + " RSSNR " + lteRssnr);

            if (registered || first) {

                updateLine11(false);

                if (cellWrite && cellFileStream != null) {
                    writeCellRow(LogEvent.CELLINFO);
                }
            }
        }
    }

    private void processCellInfoGsm(CellInfoGsm cellInfo, boolean registered, int index) {

        boolean first = (index == 0);

        CellIdentityGsm cellIdentity = cellInfo.getCellIdentity();

        if (debug) Log.i("processCellInfoGsm",
                "GSM  " + index + (registered ? " (reg " : " (not reg) ") + cellIdentity);

        if (verboseCsv) writeCellString("// processCellInfoGsm GSM  " + index
                + (registered ? " (reg) " : " (not reg) ") + cellIdentity + "\n");

        int mcc = cellIdentity.getMcc();
        int mnc = cellIdentity.getMnc();
        int cid = cellIdentity.getCid();
        int lac = cellIdentity.getLac();

        if (registered || first) {

            gsmBsic = -1;
            gsmArfcn = -1;

            if (getArfcnMethod != null) {
                try {
                    // Both reads share one try, so a failing BSIC call after a good ARFCN leaves
                    // gsmArfcn set and gsmBsic at -1.
                    gsmArfcn = (Integer) getArfcnMethod.invoke(cellIdentity);
                    gsmBsic = (Integer) getBsicMethod.invoke(cellIdentity);

                    if (debug) Log.w("processCellInfoGsm", "(GSM) ARFCN " + gsmArfcn + " BSIC " + gsmBsic);

                } catch (Exception e) {
                    Log.e("processCellInfoGsm", "getArfcn failed");
                }
            }
        }

        if (mcc == Integer.MAX_VALUE || mcc == 0) {
            mcc = -1;
        }

        if (mnc == Integer.MAX_VALUE) {
            mnc = -1;
        }

        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }

        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }

        // A registered cell needs LAC and CID present and within 16 bits.
        if (registered && (cid == -1 || lac == -1 || cid > 65535 || lac > 65535)) {

            if (debug) Log.w("processCellInfoGsm", "BAD GSM  LAC " + lac + " CID " + cid);

        } else if (cid != -1 && lac != -1) {

            if (debug) Log.i("processCellInfoGsm",
                    "GSM " + index + (registered ? " (reg) " : " (not reg) ")
                            + " LAC " + lac + " CID " + cid);

            if (registered || first) {

                gsmCid = cid;
                gsmLac = lac;
                gsmPsc = -1;

                lteMcc = mcc;
                lteMnc = mnc;

                radioType = TelephonyManager.PHONE_TYPE_GSM;

                cdmaBid = 0;
                cdmaNid = 0;
                cdmaSid = 0;

                updateLine1(true, radioType);
                updateLine6(TelephonyManager.PHONE_TYPE_GSM);
            }
        }

        CellSignalStrengthGsm signalStrength = cellInfo.getCellSignalStrength();

        if (debug) Log.i("processCellInfoGsm",
                "GSM  " + index + (registered ? " (reg) " : " (not reg) ") + signalStrength);

        if (verboseCsv) writeCellString("// processCellInfoGsm GSM  " + index
                + (registered ? " (reg) " : " (not reg) ") + signalStrength + "\n");

        // Reflection fills gsmSs and gsmBer from this entry; a missing or negative value then
        // becomes 99, the not-available code.
        extractGsmReflective(signalStrength);

        if (gsmSs == Integer.MAX_VALUE || gsmSs < 0) {
            gsmSs = 99;
        }

        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) {
            gsmBer = 99;
        }

        if ((registered || first) && (gsmSs != 99 || gsmBer != 99)) {
            updateLine23(radioType);
        }
    }

    /**
     * Same flow as GSM for WCDMA, adding the PSC (0..511 for a registered cell) and the UARFCN;
     * the signal values go into the shared GSM fields.
     */
    private void processCellInfoWcdma(CellInfoWcdma cellInfo, boolean registered, int index) {

        // Repeats the caller's SDK check, because the WCDMA classes exist only from
        // JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }

        boolean first = (index == 0);

        CellIdentityWcdma cellIdentity = cellInfo.getCellIdentity();

        if (debug) Log.i("processCellInfoWcdma",
                "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + cellIdentity);

        if (verboseCsv) writeCellString("// processCellInfoWcdma WCDMA " + index
                + (registered ? " (reg) " : " (not reg) ") + cellIdentity + "\n");

        int mcc = cellIdentity.getMcc();
        int mnc = cellIdentity.getMnc();
        int cid = cellIdentity.getCid();
        int lac = cellIdentity.getLac();
        int psc = cellIdentity.getPsc();

        if (registered || first) {

            wcdmaUarfcn = -1;

            if (getUarfcnMethod != null) {
                try {
                    wcdmaUarfcn = (Integer) getUarfcnMethod.invoke(cellIdentity);

                    if (debug) Log.w("processCellInfoWcdma", "(WCDMA) UARFCN " + wcdmaUarfcn);

                } catch (Exception e) {
                    Log.e("processCellInfoWcdma", "getUarfcn failed");
                }
            }
        }

        if (mcc == Integer.MAX_VALUE || mcc == 0) {
            mcc = -1;
        }

        if (mnc == Integer.MAX_VALUE) {
            mnc = -1;
        }

        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }

        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }

        if (psc == Integer.MAX_VALUE) {
            psc = -1;
        }

        if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511)) {

            if (debug) Log.w("processCellInfoWcdma", "BAD WCDMA  LAC " + lac + " CID " + cid + " PSC " + psc);

        } else if (cid != -1 && lac != -1 && psc != -1) {

            if (debug) Log.i("processCellInfoWcdma",
                    "WCDMA " + index + (registered ? " (reg) " : " (not reg) ")
                            + " LAC " + lac + " CID " + cid + " PSC " + psc);

            if (registered || first) {

                gsmCid = cid;
                gsmLac = lac;
                gsmPsc = psc;

                lteMcc = mcc;
                lteMnc = mnc;

                radioType = TelephonyManager.PHONE_TYPE_GSM;

                cdmaBid = 0;
                cdmaNid = 0;
                cdmaSid = 0;

                updateLine1(true, radioType);
                updateLine6(TelephonyManager.PHONE_TYPE_GSM);
            }
        }

        CellSignalStrengthWcdma signalStrength = cellInfo.getCellSignalStrength();

        if (debug) Log.i("processCellInfoWcdma",
                "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + signalStrength);

        if (verboseCsv) writeCellString("// processCellInfoWcdma WCDMA " + index
                + (registered ? " (reg) " : " (not reg) ") + signalStrength + "\n");

        extractWcdmaReflective(signalStrength);

        if (gsmSs == Integer.MAX_VALUE || gsmSs < 0) {
            gsmSs = 99;
        }

        if (gsmBer == Integer.MAX_VALUE || gsmBer < 0) {
            gsmBer = 99;
        }

        if ((registered || first) && (gsmSs != 99 || gsmBer != 99)) {
            updateLine23(radioType);
        }
    }

    /**
     * Dispatches each non-null entry to its technology handler with its list index. Index 0 and
     * every registered entry update the current-cell state, so a later registered entry overwrites
     * what the first one set. Null or empty lists return at once; registered counts are only
     * logged.
     */
    final void processCellInfos(List<CellInfo> cellInfos, boolean allFlag) {

        if (cellInfos == null) {

            if (debug) Log.w("processCellInfos", "cellInfos is null (no connection?)");
            return;
        }

        int size = cellInfos.size();

        if (size == 0) {

            if (debug) Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
            return;
        }

        if (debug) Log.w("processCellInfos",
                "cellInfos for " + size + " cells " + (allFlag ? " (all)" : " (single)") + ":");

        if (verboseCsv) writeCellString("// processCellInfos cellInfos for " + size + " cells "
                + (allFlag ? " (all)" : " (single)") + ":" + "\n");

        Iterator<CellInfo> iterator = cellInfos.iterator();

        int registeredCount = 0;
        int index = 0;

        while (iterator.hasNext()) {

            CellInfo cellInfo = iterator.next();

            if (cellInfo == null) {
                continue;
            }

            boolean registered = cellInfo.isRegistered();

            if (registered) {
                registeredCount++;
            }

            long timeStamp = cellInfo.getTimeStamp();

            if (timeStampTypeMethod != null && timeStampTypeToStringMethod != null) {
                timeStampTypeName(cellInfo, timeStamp);
            }

            if (cellInfo instanceof CellInfoCdma) {

                processCellInfoCdma((CellInfoCdma) cellInfo, registered, index);

            } else if (cellInfo instanceof CellInfoLte) {

                processCellInfoLte((CellInfoLte) cellInfo, registered, index);

            } else if (cellInfo instanceof CellInfoGsm) {

                processCellInfoGsm((CellInfoGsm) cellInfo, registered, index);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                if (cellInfo instanceof CellInfoWcdma) {
                    processCellInfoWcdma((CellInfoWcdma) cellInfo, registered, index);
                }

            } else {

                radioType = TelephonyManager.PHONE_TYPE_NONE;

                Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
                Log.e("processCellInfos", "CellInfo " + index
                        + (registered ? " (reg) " : " (not reg) ") + cellInfo);

                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;

                cdmaBid = 0;
                cdmaNid = 0;
                cdmaSid = 0;

                if (debug) writeCellString("// ERROR: processCellInfos " + cellInfo + "\n");
            }

            // Null entries skip this increment, so a leading null makes the next entry index 0,
            // the "first" one.
            index++;
        }

        if (debug) {

            if (registeredCount == 0) {
                Log.w("processCellInfos", "No registered cells");
            }

            if (registeredCount > 2) {
                Log.e("processCellInfos", "More than two registered cells " + registeredCount);
            } else if (registeredCount > 1) {
                Log.w("processCellInfos", "Two registered cells");
            }
        }
    }

    /**
     * Calls the two reflected CellInfo methods to name the timestamp type; returns null and logs
     * when either call fails. Both references must be non-null, which processCellInfos checks
     * before calling.
     */
    private String timeStampTypeName(CellInfo cellInfo, long timeStamp) {

        try {

            int timeStampType = (Integer) timeStampTypeMethod.invoke(cellInfo);

            return (String) timeStampTypeToStringMethod.invoke(cellInfo, timeStampType);

        } catch (Exception e) {

            Log.e("getTimeStampType", "Exception " + e);

            return null;
        }
    }

    void convertCellCoords() {

        // Three sources in priority order: raw values inside the quarter-second limits are
        // converted directly; otherwise a present raw latitude is rebuilt around the phone's
        // position; otherwise the base station table is asked by SID, NID and BID.
        if (cellLatRaw >= -maxLat && cellLatRaw <= maxLat
                && cellLonRaw >= -maxLon && cellLonRaw <= maxLon) {

            baseLat = quarterSecondsToDegrees(cellLatRaw);
            baseLon = quarterSecondsToDegrees(cellLonRaw);

            baseValid = true;
            baseFromTable = false;
            baseAdjusted = false;

        } else if (cellLatRaw != 0 && cellLatRaw != Integer.MAX_VALUE) {

            // Needs a phone position in both coordinates; without it the previous base values and
            // flags stay as they were.
            if (latitude != 0.0 && longitude != 0.0) {

                Pair<Integer, Integer> fixedCoord = fixBaseStationCoords(cellLatRaw, cellLonRaw, latitude, longitude);

                int latInt = fixedCoord.first;
                int longInt = fixedCoord.second;

                baseLat = quarterSecondsToDegrees(latInt);
                baseLon = quarterSecondsToDegrees(longInt);

                baseAdjusted = true;
                baseValid = true;
                baseFromTable = false;

                if (debug)
                    Log.w("convertLatLong", "bsLat/bsLon Adjusted " + latInt +
                            " " + longInt + " => " + baseLat + " " + baseLon);
            }

        } else if (baseStationCount != 0) {

            Pair<Double, Double> baseStnCoord = baseStationTable.lookup(cdmaSid, cdmaNid, cdmaBid);

            baseLat = baseStnCoord.first;
            baseLon = baseStnCoord.second;

            if (baseLat != 0.0 && baseLon != 0.0) {

                baseFromTable = true;
                baseValid = true;
                baseAdjusted = false;
            }
        }
    }

    void extractLteSignalStrength(SignalStrength signalStrength) {

        // Fetch values with reflective API calls.

        try {

            // flags counts methods that were not found, not calls that failed; one exception ends
            // the whole block and keeps the fields already read.
            int flags = 0;

            if (lteSignalStrengthMethod != null)
                lteSs = (Integer) lteSignalStrengthMethod.invoke(signalStrength);
            else
                flags++;

            if (lteRsrpMethod != null)
                lteRsrp = (Integer) lteRsrpMethod.invoke(signalStrength);
            else
                flags++;

            if (lteRsrqMethod != null)
                lteRsrq = (Integer) lteRsrqMethod.invoke(signalStrength);
            else
                flags++;

            if (lteRssnrMethod != null)
                lteRssnr = (Integer) lteRssnrMethod.invoke(signalStrength);
            else
                flags++;

            if (lteCqiMethod != null)
                lteCqi = (Integer) lteCqiMethod.invoke(signalStrength);
            else
                flags++;

            if (tdScdmaDbmMethod != null) {

                lteTdScdmaDbm = (Integer) tdScdmaDbmMethod.invoke(signalStrength);

                if (lteTdScdmaDbm != Integer.MAX_VALUE && debug) {
                    Log.w("extractSignalStrengthLteSS", "TD-SCDMA Dbm " + lteTdScdmaDbm);
                }
            }

            if (lteTimingAdvanceMethod != null) {

                lteTimingAdv = (Integer) lteTimingAdvanceMethod.invoke(signalStrength);

                if (debug) Log.w("extractSignalStrengthLteSS", "LTE TA " + lteTimingAdv);
            }

            if (debug && flags > 0)
                Log.w("extractSignalStrengthLteSS", "failed invocations " + flags);

            if (lteSs != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE
                    && lteRsrq != Integer.MAX_VALUE && debug) {

                Log.i("extractSignalStrengthLteSS",
                        "SS: " + lteSs
                                + " RSRP: " + lteRsrp
                                + " RSRQ: " + lteRsrq
                                + " RSSNR: " + lteRssnr
                                + " CQI: " + lteCqi
                                + " TA " + lteTimingAdv);
            }

            // After reading, Integer.MAX_VALUE and an SS of 0 are normalised: SS to 99 and the
            // rest to -1, the values the display and CSV treat as missing.
            if (lteSs == Integer.MAX_VALUE || lteSs == 0) {
                lteSs = 99;
            }

            if (lteRsrp == Integer.MAX_VALUE) {
                lteRsrp = -1;
            }

            if (lteRsrq == Integer.MAX_VALUE) {
                lteRsrq = -1;
            }

            if (lteRssnr == Integer.MAX_VALUE) {
                lteRssnr = -1;
            }

            if (lteCqi == Integer.MAX_VALUE) {
                lteCqi = -1;
            }

            if (lteTimingAdv == Integer.MAX_VALUE) {
                lteTimingAdv = -1;
            }

        } catch (Exception e) {
            Log.e("extractSignalStrengthLteSS", "Exception " + e);
        }
    }

    void extractLteReflective(CellSignalStrengthLte lteCsl) {

        // Use reflection to extract signal strength values.

        try {

            // Same normalisation as extractLteSignalStrength, but the values come from one
            // CellSignalStrengthLte's reflected fields; a null field reference leaves the previous
            // value in place.
            if (lteSignalStrengthField != null)
                lteSs = (Integer) lteSignalStrengthField.get(lteCsl);

            if (lteRsrpField != null)
                lteRsrp = (Integer) lteRsrpField.get(lteCsl);

            if (lteRsrqField != null)
                lteRsrq = (Integer) lteRsrqField.get(lteCsl);

            if (lteRssnrField != null)
                lteRssnr = (Integer) lteRssnrField.get(lteCsl);

            if (lteCqiField != null)
                lteCqi = (Integer) lteCqiField.get(lteCsl);

            if (lteTimingAdvanceField != null)
                lteTimingAdv = (Integer) lteTimingAdvanceField.get(lteCsl);

            if (lteSs == Integer.MAX_VALUE || lteSs == 0) {
                lteSs = 99;
            }

            if (lteRsrp == Integer.MAX_VALUE) {
                lteRsrp = -1;
            }

            if (lteRsrq == Integer.MAX_VALUE) {
                lteRsrq = -1;
            }

            if (lteRssnr == Integer.MAX_VALUE) {
                lteRssnr = -1;
            }

            if (lteCqi == Integer.MAX_VALUE) {
                lteCqi = -1;
            }

            if (lteTimingAdv == Integer.MAX_VALUE) {
                lteTimingAdv = -1;
            }

        } catch (Exception e) {
            Log.e("extractSignalStrengthLte", "Reflection LTE " + e);
        }
    }

    void extractGsmReflective(CellSignalStrengthGsm gsmCsl) {

        // Use reflection for extracting signal strength values on GSM

        try {

            // No normalisation here; the GSM and WCDMA callers map MAX_VALUE and negatives to 99
            // afterwards.
            if (gsmSignalStrengthField != null)
                gsmSs = (Integer) gsmSignalStrengthField.get(gsmCsl);

            if (gsmBitErrorRateField != null)
                gsmBer = (Integer) gsmBitErrorRateField.get(gsmCsl);

        } catch (Exception e) {
            Log.e("extractSignalStrengthGsm", "Reflection GSM " + e);
        }
    }

    void extractWcdmaReflective(CellSignalStrengthWcdma wcdmaCsl) {

        // Use reflection for extracting signal strength values on WCDMA

        try {

            // WCDMA values land in gsmSs and gsmBer, the fields shared with GSM.
            if (wcdmaSignalStrengthField != null)
                gsmSs = (Integer) wcdmaSignalStrengthField.get(wcdmaCsl);

            if (wcdmaBitErrorRateField != null)
                gsmBer = (Integer) wcdmaBitErrorRateField.get(wcdmaCsl);

        } catch (Exception e) {
            Log.e("extractSignalStrengthWcdma", "Reflection WCDMA " + e);
        }
    }

    /**
     * Called only when no status hook is registered, so the callback replaced here is not still
     * registered.
     */
    private void initGnssCallback() {

        gnssStatusCallback = new GnssStatusLogger(this);
    }

    /**
     * Returns the last GPS fix or null. && binds tighter than ||, so the test reads (M or later
     * and granted) or hasFineLocation.
     */
    final Location getLastKnownLocation() {

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
                || hasFineLocation) {

            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        return null;
    }

    // ---------------------------------------------------------------------
    // Write text to status screen

    final void updateLine1(boolean newFlag, int type) {

        // With newFlag the text is rebuilt from the ids of type; without it the cached lineOneText
        // is reused and only the row count and spinner change.
        StringBuilder sb = new StringBuilder(64);

        if (newFlag) {

            int cellId;

            switch (type) {

                case TelephonyManager.PHONE_TYPE_NONE:

                    sb.append("NONE - no radio?");
                    cellId = -1;
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:

                    sb.append("GSM  ");

                    if (netMcc > 0 && netMnc > 0) {

                        sb.append(netMcc);
                        sb.append(":");
                        sb.append(netMnc);
                        sb.append(" ");
                    }

                    sb.append(gsmLac);
                    sb.append(":");
                    sb.append(gsmCid);

                    cellId = gsmCid;

                    // For UMTS show the PSC value too.
                    if (gsmPsc >= 0 && gsmPsc != Integer.MAX_VALUE) {

                        sb.append(":");
                        sb.append(gsmPsc);
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:

                    sb.append("CDMA ");
                    sb.append(cdmaSid);
                    sb.append(":");
                    sb.append(cdmaNid);
                    sb.append(":");
                    sb.append(cdmaBid);

                    if (cdmaBid < 1000)
                        sb.append(" ");

                    cellId = cdmaBid;
                    break;

                case TelephonyManager.PHONE_TYPE_SIP:

                    sb.append("SIP  ");
                    cellId = -1;
                    break;

                default:

                    sb.append("PhoneType ");
                    sb.append(phoneType);
                    cellId = -1;
                    break;
            }

            String cellIdString;

            // Hex cell id padded toward four digits with a single zero. Examples: 0x1A3 prints
            // 0x01A3, 5 prints 0x05, and -1 prints 0xFFFF.
            if (cellId == -1) {

                cellIdString = "FFFF";

            } else {

                cellIdString = Integer.toHexString(cellId).toUpperCase(Locale.US);
            }

            if (cellIdString.length() < 4) {
                cellIdString = "0x0" + cellIdString;
            } else {
                cellIdString = "0x" + cellIdString;
            }

            sb.append(" (");
            sb.append(cellIdString);
            sb.append(") ");

            // Append sector as compass label and R/L side identifier

            if (sectorDigit >= 0 && sectorDigit <= 3) {

                sb.append(sectorLabels[sectorDigit]);

            } else {

                sb.append("  ");
            }

            sb.append(" ");

            if (sideIndex >= -1 && sideIndex <= 1) {

                sb.append(sideLabels[sideIndex + 1]);

            } else {

                sb.append(" ");
            }

            lineOneText = sb.toString();

        } else {

            sb.append(lineOneText);
        }

        // Count of rows in the CSV file

        sb.append(" (");
        sb.append(cellRowsInFile);
        sb.append(")");
        sb.append(spinnerFrames[(spinnerLine1++) & 0x3]);
        String s = sb.toString();

        line1View.setText(s);

        if (newFlag && debug) Log.d("Line 1", s);
    }

    /**
     * Converts a GSM ASU of 0..31 to dBm with 2 * asu - 113, so 0 gives -113 and 31 gives -51; 99
     * means unknown and maps to -120.
     */
    private int dbmFromAsu(int asu) {
        if (asu == 99)
            return -120;

        return 2 * asu - 113;
    }

    final void updateLine23(int type) {

        StringBuilder sb = new StringBuilder(64);

        switch (type) {

            case TelephonyManager.PHONE_TYPE_NONE:
                sb.append("NONE - no radio?");
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                sb.append("GSM");
                sb.append(" dBm ");
                sb.append(dbmFromAsu(gsmSs));
                sb.append(" BER ");
                sb.append(gsmBer);
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                // Shown when either the dBm is above -120 or the EcIo above -160. EcIo is printed
                // divided by 10: -75 prints -7.5 and -80 prints -8.
                if (cdmaDbm > -120 || cdmaEcio > -160) {

                    sb.append("CDMA dBm ");

                    if (cdmaDbm > -100)
                        sb.append(" ");

                    sb.append(cdmaDbm);
                    sb.append(" EcIo ");

                    if (isWhole(cdmaEcio / 10.0)) {
                        sb.append((int) (cdmaEcio / 10.0));
                    } else {
                        sb.append(cdmaEcio / 10.0);
                    }

                } else {

                    sb.append("CDMA N/A");
                }

                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                sb.append("SIP  ");
                break;

            default:
                sb.append("PhoneType ");
                sb.append(phoneType);
                break;
        }

        sb.append(spinnerFrames[(spinnerLine2++) & 0x3]);
        String s = sb.toString();
        line2View.setText(s);

        lineTwoText = s;

        // Line 3 does the logging of both lines.
    }

    /**
     * Shows the first known channel in the order LTE, WCDMA, GSM, then the EvDo signal, followed
     * by the network type name and, in debug mode, the trace counters.
     */
    final void updateLine3(boolean logFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (lteEarfcn >= 0) {

            sb.append("LTE EARFCN ");
            sb.append(lteEarfcn);
            sb.append(" ");

        } else if (wcdmaUarfcn >= 0) {

            sb.append("WCDMA UARFCN ");
            sb.append(wcdmaUarfcn);
            sb.append(" ");

        } else if (gsmArfcn >= 0 && gsmBsic >= 0) {

            sb.append("GSM ARFCN ");
            sb.append(gsmArfcn);
            sb.append("BSIC ");
            sb.append(gsmBsic);
            sb.append(" ");

        } else if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {

            sb.append("EvDo dBm ");

            if (evdoDbm > -100)
                sb.append(" ");

            sb.append(evdoDbm);
            sb.append(" ");

            if (evdoEcio != -1) {
                sb.append("EcIo ");
                sb.append(evdoEcio);
                sb.append(" ");
            }

            sb.append("SNR ");

            if (evdoSnr >= 0)
                sb.append(" ");

            sb.append(evdoSnr);
            sb.append(" ");

        } else {

            sb.append("EVDo N/A --- ");
        }

        sb.append(decodeNetworkType(networkType));

        if (debug) {

            sb.append(" ");
            sb.append(traceCellCount);
            sb.append(traceCellSub);

            sb.append(" ");
            sb.append(traceGpsCount);
            sb.append(traceGpsSub);

            sb.append(" ");
            sb.append(traceNetCount);
            sb.append(traceNetSub);

            sb.append(" ");
            sb.append(traceIpCount);
            sb.append(traceIpSub);
        }

        sb.append(spinnerFrames[(spinnerLine3++) & 0x3]);
        String s = sb.toString();
        line3View.setText(s);

        if (logFlag && debug) Log.d("Line 2 & 3", lineTwoText + " " + s);

        lineTwoText = "";
    }

    final void updateLine4(boolean logFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (networkLocationType == null) {

            sb.append(providerName.toUpperCase(Locale.US));

        } else {

            sb.append(networkLocationType.toUpperCase(Locale.US));
        }

        if (gpsLocation)
            sb.append(" ");

        sb.append(" ");
        sb.append(latFormat.format(latitude));
        sb.append(" ");
        sb.append(lonFormat.format(longitude));

        if (gpsLocation) {

            sb.append(" h ");
            sb.append(Math.round(altitude));
        }

        sb.append(spinnerFrames[(spinnerLine4++) & 0x3]);
        String s = sb.toString();
        line4View.setText(s);

        // Line 5 does the logging of both lines.
        if (logFlag && debug)
            lineFourText = s;
    }

    final void updateLine5(boolean newFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (newFlag) {

            // The cast truncates, so an accuracy of 9.9 m shows as 9 with two leading spaces.
            int accuracyInt = (int) accuracy;

            sb.append("R ");

            if (accuracyInt < 10) {
                sb.append("  ");
            } else if (accuracyInt < 100) {
                sb.append(" ");
            }

            sb.append(accuracyInt);

            if (gpsLocation) {

                sb.append(" vel ");
                sb.append(speedFormat.format(speed));
                int bearingInt = (int) bearing;
                sb.append(" azi ");

                if (bearingInt < 10) {
                    sb.append("  ");
                } else if (bearingInt < 100) {
                    sb.append(" ");
                }

                sb.append(bearingInt);
            }

            lineFiveText = sb.toString();

        } else {

            sb.append(lineFiveText);
        }

        // Also applies on a redraw without new data, which is how the status listener adds changed
        // satellite counts to the cached text.
        if ((lineFiveText.length() > 0)
                && ((satsTracked > 0) || (satsUsed > 0))) {

            sb.append(" Sat ");
            sb.append(satsUsed);
            sb.append("/");
            sb.append(satsTracked);
        }

        sb.append(spinnerFrames[(spinnerLine5++) & 0x3]);
        String s = sb.toString();
        line5View.setText(s);

        if (newFlag && debug) {
            String logLine = s + " (dR " + (int) gpsDistance + ")";
            Log.d("Line 4 & 5", lineFourText + " " + logLine);
        }

        lineFourText = "";
    }

    /**
     * CDMA and SIP show the base position, with distance and compass label when a GPS position is
     * known; without a base position, raw coordinates as BAD; without either, they fall through to
     * the GSM branch and show the operator.
     */
    final void updateLine6(int type) {

        StringBuilder sb = new StringBuilder(64);

        switch (type) {

            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_SIP:

                if (baseValid) {

                    sb.append("BASE ");
                    sb.append(latFormat.format(baseLat));
                    sb.append(" ");
                    sb.append(lonFormat.format(baseLon));

                    if (latitude != 0.0 && longitude != 0.0 && gpsLocation) {

                        int dMeters = (int) distanceMeters(latitude, longitude, baseLat, baseLon);

                        String dirLabel = bearingLabel(latitude, longitude, baseLat, baseLon);

                        sb.append(" d ");
                        sb.append(dMeters);
                        sb.append(" ");
                        sb.append(dirLabel);
                    }

                    if (baseAdjusted) {
                        sb.append(" (FXD)");
                    }

                    if (baseFromTable) {
                        sb.append(" (TBL)");
                    }

                    break;
                }

                // && binds tighter than ||, so either raw value being present and non-zero selects
                // the BAD form.
                if (cellLatRaw != 0 && cellLatRaw != Integer.MAX_VALUE
                        || cellLonRaw != 0 && cellLonRaw != Integer.MAX_VALUE) {

                    sb.append("BAD ");
                    sb.append("(LAT ");
                    sb.append(Integer.toHexString(cellLatRaw).toUpperCase(Locale.US));
                    sb.append(" LONG ");
                    sb.append(Integer.toHexString(cellLonRaw).toUpperCase(Locale.US));
                    sb.append(")");

                    break;
                }

                // No coordinates: show the operator instead

            case TelephonyManager.PHONE_TYPE_GSM:

                // Operator strings of three characters or fewer are shown raw instead of as
                // MCC:MNC.
                if (netMcc >= 0 && netMnc >= 0) {
                    if (netOperator.length() > 3) {
                        sb.append("MCC:MNC ");
                        sb.append(netMcc);
                        sb.append(":");
                        sb.append(netMnc);
                    } else {
                        sb.append("NetworkOperator ");
                        sb.append(netOperator);
                    }
                } else {
                    sb.append("NetworkOperator ");
                    sb.append(netOperator);
                }

                sb.append(" ");
                sb.append(netOperatorName);
                break;

            default:
                break;
        }

        sb.append(spinnerFrames[(spinnerLine6++) & 0x3]);
        String s = sb.toString();
        line6View.setText(s);

        if (debug) {

            Log.d("Line 6", type == TelephonyManager.PHONE_TYPE_CDMA
                    ? s + " (Lat/Lon Raw " + cellLatRaw + " " + cellLonRaw + ")"
                    : s);
        }
    }

    /**
     * Shows the lookup position and accuracy on success, otherwise the status name and the ids
     * that were asked for.
     */
    final void updateLine7Mmap(int returnCode, boolean gsmFlag) {

        StringBuilder sb = new StringBuilder("MMAP ");

        if (returnCode == 0) {

            sb.append(latFormat.format(mmapLat));
            sb.append(" ");
            sb.append(lonFormat.format(mmapLon));
            sb.append(" s ");
            sb.append(mmapAccuracy);

        } else {

            if (returnCode >= 0 && returnCode <= 9) {

                sb.append(mmapStatusNames[returnCode]);

            } else {

                sb.append(returnCode);
                sb.append(" (");
                sb.append(returnCode);
                sb.append(")");
            }

            sb.append(" for ");

            if (gsmFlag) {

                if (lteMcc > 0 && lteMnc > 0) {

                    sb.append(lteMcc);
                    sb.append(":");
                    sb.append(lteMnc);
                    sb.append(" ");
                }

                sb.append(gsmLac);
                sb.append(":");
                sb.append(gsmCid);

            } else {

                sb.append(cdmaSid);
                sb.append(":");
                sb.append(cdmaNid);
                sb.append(":");
                sb.append(cdmaBid);
            }
        }

        sb.append(spinnerFrames[(spinnerLine7++) & 0x3]);
        String s = sb.toString();
        line7View.setText(s);

        if (debug) {

            if (returnCode == 0) {

                if (gsmFlag)
                    s += " for " + netMcc + ":" + netMnc + " " + gsmLac + ":" + gsmCid;
                else
                    s += " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }

            Log.d("Line 7", s);
        }
    }

    /**
     * Shows local and public IP, or, when the public one is missing or 16 characters or longer,
     * the network MCC:MNC and the SIM pair if it differs.
     */
    private void updateIpLine() {

        StringBuilder sb = new StringBuilder("IP ");

        if (localIpAddr != null) {

            sb.append(localIpAddr);
        }

        // 15 characters fit the longest dotted IPv4 address, 255.255.255.255.
        if (publicIp != null && publicIp.length() < 16) {

            sb.append(" ");
            sb.append(publicIp);

            int lastIp = sb.length() - 1;

            if (sb.charAt(lastIp) == '\n') {
                sb.deleteCharAt(lastIp);
            }

        } else {

            sb.append(" MCC:MNC ");
            sb.append(netMcc);
            sb.append(":");
            sb.append(netMnc);

            if (simMcc != netMcc || simMnc != netMnc) {
                sb.append(" ");
                sb.append(simMcc);
                sb.append(":");
                sb.append(simMnc);
                sb.append(" (SIM)");
            }
        }

        sb.append(spinnerFrames[(spinnerLineIp++) & 0x3]);
        ipView.setText(sb.toString());
    }

    /**
     * Battery source, level, volts, temperature without a trailing .0, and batteryText, with
     * logging only when logFlag and debug are set.
     */
    final void updateLine9Battery(boolean logFlag) {

        StringBuilder sb = new StringBuilder(64);

        switch (batteryPlugged) {

            case 0:
                sb.append("BAT ");
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                sb.append("PWR ");
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                sb.append("USB ");
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                sb.append("WiF ");
                break;

            default:
                sb.append("??? ");
                break;
        }

        sb.append(batteryLevel);
        sb.append("% ");

        sb.append(batteryVolts);
        sb.append(" V ");

        if (isWhole(batteryTemp)) {
            sb.append((int) batteryTemp);
        } else {
            sb.append(batteryTemp);
        }

        sb.append(" C ");
        sb.append(batteryText);
        sb.append(spinnerFrames[(spinnerLine9++) & 0x3]);
        String s = sb.toString();
        line9View.setText(s);

        if (logFlag && debug) Log.d("Line 9", s);
    }

    /**
     * LTE ids when a cell id and TAC are known, otherwise the network generation and an MCC:MNC,
     * falling back to the SIM pair.
     */
    final void updateLine10(boolean logFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (lteCi > 0 && lteTac > 0) {
            sb.append("LTE ");
            sb.append(lteMcc);
            sb.append(":");
            sb.append(lteMnc);
            sb.append(" ");
            sb.append(lteTac);
            sb.append(":");
            sb.append(lteCi);
            sb.append(" (0x");
            sb.append(Integer.toHexString(lteCi).toUpperCase(Locale.US));
            sb.append(") ");
            sb.append(ltePci);

            // classifyCarrier also matches on the network operator name, so a flag can be set here
            // even while cdmaSid is 0.
            classifyCarrier(cdmaSid);

            if (verizonFlag) {
                int cellValue = extractLteCellId(lteCi);
                if (cellValue > 0) {
                    sb.append(" (");
                    sb.append(cellValue);
                    sb.append(")");
                }
            }

        } else {

            // LTE cell identifiers not available

            sb.append(networkClass(networkType));
            // networkClass returns 0 for an unrecognised type, which prints as 0G.
            sb.append("G ");

            if (lteMcc > 0 && lteMnc > 0) {
                sb.append(lteMcc);
                sb.append(":");
                sb.append(lteMnc);
            } else {
                sb.append(simMcc);
                sb.append(":");
                sb.append(simMnc);
                sb.append(" (SIM)");
            }
        }

        sb.append(spinnerFrames[(spinnerLine10++) & 0x3]);
        String s = sb.toString();
        line10View.setText(s);

        // Line 11 does the logging of both lines.
        lineTenText = s;
    }

    final void updateLine11(boolean logFlag) {

        StringBuilder sb = new StringBuilder(64);

        if (lteCi > 0 && lteTac > 0 && lteSs > 0) {
            sb.append("LTE SS ");
            sb.append(lteSs);
            sb.append(" RP ");
            sb.append(lteRsrp);
            sb.append(" RQ ");
            sb.append(lteRsrq);
            sb.append(" SNR ");
            sb.append(lteRssnr);
            sb.append(" CQI ");
            sb.append(lteCqi);

            if (timingAdvance >= 0) {
                sb.append(" TA ");
                sb.append(timingAdvance);
            }

        } else {

            // LTE signal strength not available

            sb.append(networkClass(networkType));
            sb.append("G ");
            sb.append(decodeNetworkType(networkType));
        }

        sb.append(spinnerFrames[(spinnerLine11++) & 0x3]);
        String s = sb.toString();
        line11View.setText(s);

        if (logFlag && debug) Log.d("Line 10 & 11", lineTenText + " " + s);
    }

    // ---------------------------------------------------------------------
    // Cell data log.

    private String csvHeader() {

        // 48 header fields: 47 named columns and a last field holding the version. Every data row
        // ends with a comma, so it has the same field count.
        StringBuilder sb = new StringBuilder(256);

        sb.append("id,source,mUTC,connection");

        sb.append(",c_dt");
        sb.append(",MCC,MNC");
        sb.append(",LAC,CID");   // 2G
        sb.append(",PSC");       // 3G
        sb.append(",SID,NID,BID");
        sb.append(",s_dt");

        sb.append(",gsmSS,gsmBER");
        sb.append(",Cdma_Lat,Cdma_Lon");

        sb.append(",CDMA_dBm,CDMA_Ecio");
        sb.append(",EvDo_dBm,EvDo_Ecio,EvDo_Snr");

        sb.append(",TAC,CI,PCI"); // LTE

        sb.append(",lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi");

        sb.append(",n_dt");
        sb.append(",NetworkType");
        sb.append(",g_dt");
        sb.append(",Provider");
        sb.append(",Phone_Lat,Phone_Lon");
        sb.append(",Phone_Alt");
        sb.append(",Accuracy,Speed,Bearing");
        sb.append(",UsedSats,TrackedSats");

        sb.append(",mmap_Lat,mmap_Lon");

        sb.append(",ARFCN");
        sb.append(",BSIC");

        sb.append(",");
        // Version string in the last header field, matching versionString.
        sb.append("2.3.422");

        sb.append("\n");

        return sb.toString();
    }

    /**
     * Builds one CSV row in header order from the current shared state; zero, negative or sentinel
     * values become empty fields, so missing data reads as blank instead of 0.
     */
    private String buildCellRow(LogEvent reason) {

        // Age of each input at row time in milliseconds; a source never seen (time 0) gives 0
        // instead of the whole clock value.
        final int ms_deltaGps = (gpsSinceMs != 0L) ? (int) (cellRowTime - gpsSinceMs) : 0;

        final int ms_deltaCell = (cellSinceMs != 0L) ? (int) (cellRowTime - cellSinceMs) : 0;

        final int ms_deltaSignal = (signalSinceMs != 0L) ? (int) (cellRowTime - signalSinceMs) : 0;

        final int ms_deltaNet = (netSinceMs != 0L) ? (int) (cellRowTime - netSinceMs) : 0;

        StringBuilder sb = new StringBuilder(300);

        sb.append(cellRowCount);
        sb.append(",");

        sb.append(reason.toString());
        sb.append(",");     // source

        sb.append(cellRowTime);
        sb.append(",");

        sb.append(phoneTypeName(radioType));

        sb.append(",");
        sb.append(ms_deltaCell);

        sb.append(",");
        if (lteMcc > 0) {
            sb.append(lteMcc);
        }

        sb.append(",");
        if (lteMnc > 0) {
            sb.append(lteMnc);
        }

        sb.append(",");
        if (gsmLac > 0) {
            sb.append(gsmLac);
        }

        sb.append(",");
        if (gsmCid > 0) {
            sb.append(gsmCid);
        }

        sb.append(",");
        if (gsmPsc > 0) {
            sb.append(gsmPsc);
        }

        sb.append(",");
        if (cdmaSid > 0) {
            sb.append(cdmaSid);
        }

        sb.append(",");
        if (cdmaNid > 0) {
            sb.append(cdmaNid);
        }

        sb.append(",");
        if (cdmaBid > 0) {
            sb.append(cdmaBid);
        }

        sb.append(",");
        sb.append(ms_deltaSignal);

        sb.append(",");
        if (gsmSs != 99) {
            sb.append(gsmSs);
        }

        sb.append(",");
        if (gsmBer != 99) {
            sb.append(gsmBer);
        }

        // Base station coordinates: converted if valid, raw otherwise

        sb.append(",");
        // Degrees when a base position is known, otherwise the raw quarter-second integers, so the
        // unit of these two columns depends on baseValid.
        if (baseValid) {
            if (cellLatRaw != Integer.MAX_VALUE) {
                sb.append(baseLat);
            }
            sb.append(",");
            if (cellLonRaw != Integer.MAX_VALUE) {
                sb.append(baseLon);
            }
        } else {
            if (cellLatRaw != Integer.MAX_VALUE) {
                sb.append(cellLatRaw);
            }
            sb.append(",");
            if (cellLonRaw != Integer.MAX_VALUE) {
                sb.append(cellLonRaw);
            }
        }

        sb.append(",");
        if (cdmaDbm > -120) {
            sb.append(cdmaDbm);
        }

        sb.append(",");
        if (cdmaEcio > -160) {
            sb.append(cdmaEcio);
        }

        sb.append(",");
        if (evdoDbm > -120) {
            sb.append(evdoDbm);
        }

        sb.append(",");
        if (evdoEcio > -160) {
            sb.append(evdoEcio);
        }

        sb.append(",");
        if (evdoSnr > 0) {
            sb.append(evdoSnr);
        }

        sb.append(",");
        if (lteTac > 0) {
            sb.append(lteTac);
        }

        sb.append(",");
        if (lteCi > 0) {
            sb.append(lteCi);
        }

        sb.append(",");
        if (ltePci > 0) {
            sb.append(ltePci);
        }

        sb.append(",");

        // Without lteNetwork the five LTE signal fields are written empty.
        if (lteNetwork) {

            sb.append(lteSs);

            sb.append(",");
            sb.append(lteRsrp);

            sb.append(",");
            sb.append(lteRsrq);

            sb.append(",");
            sb.append(lteRssnr);

            sb.append(",");

            if (lteCqi > 0 && lteCqi != Integer.MAX_VALUE) {
                sb.append(lteCqi);
            }

        } else {

            sb.append(",,,,");
        }

        sb.append(",");
        sb.append(ms_deltaNet);
        sb.append(",");
        sb.append(decodeNetworkType(networkType));

        sb.append(",");
        sb.append(ms_deltaGps);
        sb.append(",");
        if (networkLocationType == null) {
            sb.append(providerName);
        } else {
            sb.append(networkLocationType);
        }

        sb.append(",");
        sb.append(latitude);
        sb.append(",");
        sb.append(longitude);

        sb.append(",");
        if (isWhole(altitude)) {
            sb.append((int) altitude);
        } else {
            sb.append(altitude);
        }

        sb.append(",");
        if (isWhole(accuracy)) {
            sb.append((int) accuracy);
        } else {
            sb.append(accuracy);
        }

        sb.append(",");
        if (speed != 0.0f) {
            sb.append(speed);
        }

        sb.append(",");
        if (bearing != 0.0f) {
            sb.append(bearing);
        }

        sb.append(",");
        if (satsUsed > 0) {
            sb.append(satsUsed);
        }

        sb.append(",");
        if (satsTracked > 0) {
            sb.append(satsTracked);
        }

        sb.append(",");
        if (logMmapCoords && mmapLat != 0.0 && mmapLon != 0.0) {
            sb.append(mmapLat);
            sb.append(",");
            sb.append(mmapLon);
            sb.append(",");
        } else {
            sb.append(",,");
        }

        // When no channel method was found both ARFCN and BSIC are blank; otherwise ARFCN holds
        // the first known of EARFCN, UARFCN and GSM ARFCN.
        if (getArfcnMethod == null && getUarfcnMethod == null && getEarfcnMethod == null) {

            sb.append(",,"); // Shows empty

        } else {

            if (lteEarfcn >= 0) {

                sb.append(lteEarfcn);

            } else if (wcdmaUarfcn >= 0) {

                sb.append(wcdmaUarfcn);

            } else if (gsmArfcn >= 0) {

                sb.append(gsmArfcn);
            }

            sb.append(",");
            if (gsmBsic >= 0) {
                sb.append(gsmBsic);
            }

            sb.append(",");
        }

        sb.append("\n");

        return sb.toString();
    }

    /**
     * True when x has no fractional part within int range, e.g. 31.0 but not 31.5; used to print
     * whole numbers without .0.
     */
    private boolean isWhole(double x) {
        return x == (int) x;
    }

    // ---------------------------------------------------------------------
    // CSV event writers.

    final synchronized boolean writeCellRow(LogEvent reason) {

        // Returns false when logging is off or no file is open, and true also for a dropped
        // repeated touch row.
        if (!cellWrite) return false;

        if (cellFileStream == null) {

            return false;
        }

        // Don't write consecutive rows to the file for touch events
        if (reason == LogEvent.TOUCH && lastWriteReason == LogEvent.TOUCH) {
            return true;
        }

        // synchronized alone lets the same thread enter again, so this flag refuses a nested call.
        if (writingCell) {
            Log.e("writeCellRow", "ERROR:  RE-ENTERED!");

            return false;
        }

        writingCell = true;

        if (!writeCellString(buildCellRow(reason))) {

            // On a write error the file is closed and the guard released before returning.
            closeCellFile();
            writingCell = false;
            return false;
        }

        cellRowCount++;
        cellRowsInFile++;

        // Start a new file when this one gets long
        if (cellRowsInFile > 3333) {

            // Rotation after the 3334th row: the new file starts with a header and cellRowsInFile
            // back at 0, while cellRowCount keeps counting.
            closeCellFile();
            setupCellFile("cell");
        }

        // Set only after a successful write, so a failed touch row does not suppress the next one.
        lastWriteReason = reason;

        writingCell = false;

        return true;
    }

    /**
     * Writes the bytes in the platform default charset; returns false without a stream or after an
     * I/O error, which also closes the file.
     */
    final boolean writeCellString(String s) {

        if (cellFileStream == null) {
            return false;
        }

        byte[] outputBytes = s.getBytes();

        try {

            cellFileStream.write(outputBytes, 0, outputBytes.length);

            return true;

        } catch (IOException e) {

            // The stream is closed, so every later write returns false until a new file is
            // opened.
            Log.e("writeCellString", "File write failed " + e);

            closeCellFile();   // Make sure we no longer try to write
            return false;
        }
    }

    /**
     * Logs every string first, so the crash report reaches the log even when no crash file is
     * open.
     */
    private boolean writeCrashString(String s) {

        byte[] outputBytes = s.getBytes();

        Log.e("writeCrashString", s);

        if (crashFileStream == null) {
            return false;
        }

        try {

            crashFileStream.write(outputBytes, 0, outputBytes.length);

            return true;

        } catch (IOException e) {

            Log.e("writeCrashString", "File write failed " + e);

            closeCrashFile();   // Make sure we no longer try to write
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // GPS event writers.

    final synchronized boolean writeGpsRow(String str) {

        // Same guard and rotation scheme as writeCellRow, rotating after the 6667th row and
        // writing no header.
        if (gpsFileStream == null)
            return false;

        if (writingGps) {
            Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            return false;
        }

        writingGps = true;

        if (!writeGpsString(str)) {

            closeGpsFile();
            writingGps = false;
            return false;
        }

        gpsRowCount++;
        gpsRowsInFile++;

        // Start a new file when this one gets long
        if (gpsRowsInFile > 6666) {

            closeGpsFile();
            setupGpsFile("gps");
        }

        writingGps = false;

        return true;
    }

    /**
     * Same as writeCellString for the GPS stream, including closing the file on an I/O error.
     */
    private boolean writeGpsString(String s) {

        if (gpsFileStream == null)
            return false;

        byte[] outputBytes = s.getBytes();

        try {

            gpsFileStream.write(outputBytes, 0, outputBytes.length);

            return true;

        } catch (IOException e) {

            Log.e("writeGpsString", "File write failed " + e);

            closeGpsFile();   // Make sure we no longer try to write
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // TextView initialization

    private void initTextViews() {

        if (debug) Log.d("initializetxt", "in [initializetxt()]...");

        // Must run after setContentView, which onCreate calls first.
        line1View = (TextView) findViewById(R.id.txt_message_1);
        line2View = (TextView) findViewById(R.id.txt_message_2);
        line3View = (TextView) findViewById(R.id.txt_message_3);
        line4View = (TextView) findViewById(R.id.txt_message_4);
        line5View = (TextView) findViewById(R.id.txt_message_5);
        line6View = (TextView) findViewById(R.id.txt_message_6);
        line7View = (TextView) findViewById(R.id.txt_message_7);
        ipView = (TextView) findViewById(R.id.txt_message_8);
        line9View = (TextView) findViewById(R.id.txt_message_9);
        line10View = (TextView) findViewById(R.id.txt_message_10);
        line11View = (TextView) findViewById(R.id.txt_message_11);
    }

    /**
     * Every toast also counts as activity for the dim timer; a 500 ms tone plays when sound is on
     * and toneIndex is above 0.
     */
    final void showToast(CharSequence text, int duration, int toneIndex) {

        resetScreenDimTimer();

        if (soundOn && toneIndex > 0)
            playTone(toneIndex, 500);

        Toast.makeText(this, text, duration).show();
    }

    /**
     * Inflates the menu and keeps a reference to it in optionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (debug) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        this.optionsMenu = menu;

        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * Syncs each checkable item with its flag every time the menu opens; the Debug item is visible
     * only in debug mode and its check mirrors verboseCsv.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (debug) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");

        menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
        menu.findItem(R.id.menuTerrain).setChecked(terrainView);
        menu.findItem(R.id.menuCenter).setChecked(centerMap);
        menu.findItem(R.id.menuLargeStep).setChecked(largeStepOn);
        menu.findItem(R.id.menuLongTime).setChecked(longTime);
        menu.findItem(R.id.menuCell).setChecked(cellWrite);
        menu.findItem(R.id.menuGps).setChecked(gpsWrite);
        menu.findItem(R.id.menuSound).setChecked(soundOn);
        menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
        menu.findItem(R.id.menuDebug).setChecked(verboseCsv);

        menu.findItem(R.id.menuDebug).setVisible(debug);

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    // ---------------------------------------------------------------------
    // Main menu handlers.

    private void saveLogs() {

        // Writes a SAVE row, then closes and reopens each open log so the closed file is indexed
        // and a fresh one begins; the toasts use tone 7.
        if (cellWrite && (cellFileStream != null)) {

            writeCellRow(LogEvent.SAVE);
        }

        if (cellFileStream != null) {

            closeCellFile();

            showToast("Saved: "
                    + cellDir
                    + File.separator
                    + cellFileName
                    + " with "
                    + cellRowsInFile
                    + " lines", Toast.LENGTH_LONG, 7);

            setupCellFile("cell");
        }

        if (gpsFileStream != null) {

            closeGpsFile();

            showToast("Saved: "
                    + gpsDir
                    + File.separator
                    + gpsFileName
                    + " with "
                    + gpsRowsInFile
                    + " lines", Toast.LENGTH_LONG, 7);

            setupGpsFile("gps");
        }
    }

    /**
     * Stops listeners, then exits through exitApp with no message, so the process ends at once.
     */
    private void exitActivity() {

        if (cellWrite && (cellFileStream != null)) {

            writeCellRow(LogEvent.EXIT);
        }

        if (debug) Log.d("doExit", "leaving activity...");

        stopListeners();
        exitApp(null, LogEvent.EXIT);
    }

    public void onMenuSave(MenuItem item) {

        if (debug) Log.w("onMenuSave", "Save " + item);

        saveLogs();
    }

    public void onMenuExit(MenuItem item) {

        if (debug) Log.w("onMenuExit", "Exit " + item);

        exitActivity();
    }

    public void onMenuFlush(MenuItem item) {

        if (debug) Log.w("onMenuFlush", "" + item);

        actionBar.hide();
    }

    public void onMenuVersion(MenuItem item) {

        if (debug) Log.w("onMenuVersion", "Version " + item);

        // From the fifth click on, each click toggles debug mode, and the menu is prepared again
        // so that the Debug item follows it.
        if (versionClickCount++ >= 4) {
            debug = !debug;
            invalidateOptionsMenu();
        }

        showToast(versionString(), Toast.LENGTH_LONG, -1);
    }

    /**
     * The new state is the opposite of the item's current check, and the map type is recomputed
     * from both view flags.
     */
    public void onMenuSatellite(MenuItem item) {

        satelliteView = !item.isChecked();

        item.setChecked(satelliteView);

        map.e(mapTypeFor(satelliteView, terrainView));
    }

    public void onMenuTerrain(MenuItem item) {

        terrainView = !item.isChecked();

        item.setChecked(terrainView);

        map.e(mapTypeFor(satelliteView, terrainView));
    }

    final void centerMap(double latitude, double longitude) {

        // (0, 0) is the unset position, so no camera move happens before a location is known.
        if (latitude != 0.0 || longitude != 0.0) {

            LatLng latlng = new LatLng(latitude, longitude);

            if (debug) Log.w("CellTracker", "LatLng " + latlng);

            map.b(CameraUpdateFactory.d(latlng));
        }
    }

    public void onMenuCenter(MenuItem item) {

        centerMap = !item.isChecked();
        item.setChecked(centerMap);

        if (centerMap)
            centerMap(latitude, longitude);

        item.setChecked(centerMap);
    }

    /**
     * Re-registers location updates so the new minimum distance takes effect at once.
     */
    public void onMenuLargeStep(MenuItem item) {

        largeStepOn = !item.isChecked();

        item.setChecked(largeStepOn);

        restartGpsUpdates();
    }

    public void onMenuLongTime(MenuItem item) {

        longTime = !item.isChecked();

        item.setChecked(longTime);

        restartGpsUpdates();
    }

    /**
     * Turning the cell log on opens a file at once; turning it off closes the current one.
     */
    public void onMenuCell(MenuItem item) {

        cellWrite = !item.isChecked();

        item.setChecked(cellWrite);

        if (cellWrite) {

            if (cellFileStream == null) {
                setupCellFile("cell");
            }

        } else if (cellFileStream != null) {

            closeCellFile();
        }
    }

    public void onMenuGps(MenuItem item) {

        gpsWrite = !item.isChecked();

        item.setChecked(gpsWrite);

        if (gpsWrite) {

            if (gpsFileStream == null) {
                setupGpsFile("gps");
            }

        } else if (gpsFileStream != null) {

            closeGpsFile();
        }
    }

    /**
     * The generator is kept when sound goes off; playTone checks soundOn.
     */
    public void onMenuSound(MenuItem item) {

        soundOn = !item.isChecked();

        item.setChecked(soundOn);

        if (soundOn && (toneGenerator == null)) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
     * Toggles verbose CSV comments and starts the two diagnostic threads with the values 1, 2, 3
     * and 4.
     */
    public void onMenuDebug(MenuItem item) {

        verboseCsv = !item.isChecked();
        item.setChecked(verboseCsv);

        startMethodLThread(1, 2, 3, 4);
        startMethodRThread(1, 2, 3, 4);
    }

    public void showVersion(MenuItem item) {

        showToast("CellTracker " + versionString(), Toast.LENGTH_LONG, -1);
    }

    /**
     * When the check returns 0 a toast appears and the dialog task is posted one second later on
     * the main looper; any other result shows the version toast.
     */
    public void onMenuLegal(MenuItem item) {

        if (com.google.android.gms.common.a.a().h(this) == 0) {

            showToast("This may take a while...", Toast.LENGTH_LONG, -1);
            new Handler(Looper.getMainLooper()).postDelayed(legalNoticeTask, 1000L);

        } else {

            showVersion(item);
        }
    }

    /**
     * Opens the system airplane mode settings screen.
     */
    public void onMenuAirplane(MenuItem item) {

        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
    }

    /**
     * Reads the global airplane flag, taking 0 (off) when the setting is absent.
     */
    private static boolean isAirplaneModeOn(Context context) {

        return Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private String versionString() {

        return "Version 2.3.422 (422)  (release)" + (debug ? " (DBG)" : "");
    }

    /**
     * Final shutdown: writes a row for reason, closes both logs and saves settings, then ends the
     * process now, or 10 s after a toast when a message is given.
     */
    final void exitApp(String msg, LogEvent reason) {

        if (cellWrite && (cellFileStream != null))

            writeCellRow(reason);

        if (cellFileStream != null)
            closeCellFile();

        if (gpsFileStream != null)
            closeGpsFile();

        saveState();

        if (debug) Log.i("exitApp", "******************************************** exitApp");

        if (msg != null) {

            // Show message while event loop continues to run, then exit later.

            showToast("Exiting: " + msg, Toast.LENGTH_LONG, 11);

            handler.postDelayed(delayedExitTask, 10000L);

        } else {

            System.runFinalization();
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Removes the location listener from both providers and requests updates again with the
     * current step and interval; without the fine-location grant it only logs.
     */
    private void restartGpsUpdates() {

        if (debug) Log.d("setGPSParams", "in [setGPSParams()]...");

        if (locationManager == null)
            return;

        if (locationUpdating) {

            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName)
                    == PackageManager.PERMISSION_GRANTED) {

                // The listener is registered twice: GPS and network providers.

                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);

                locationUpdating = false;

            } else {

                Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        int minimumMs = longTime ? 10000 : 2000;
        float minDistance = largeStepOn ? largeStep : smallStep;

        if (debug) Log.d("setGPSParams", "GPS minDistance " + minDistance + " minTime " + minimumMs);

        if (!locationUpdating) {

            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    packageName)
                    == PackageManager.PERMISSION_GRANTED) {

                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        minimumMs /* minTime in milliseconds */,
                        minDistance /* minDistance in meters */,
                        locationListener);

                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        minimumMs,
                        minDistance,
                        locationListener);

                locationUpdating = true;

            } else {

                Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
            }
        }
    }

    /**
     * Names PHONE_TYPE values for logs and the CSV connection column; others read "Unknown
     * PhoneType" followed by the number.
     */
    private String phoneTypeName(int n) {

        switch (n) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "NONE";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "Unknown PhoneType " + n;
        }
    }

    // Last part of a dotted action name
    final String actionString(String action) {

        // Example: "android.intent.action.BATTERY_LOW" gives "BATTERY_LOW"; a name with no dot or
        // ending in a dot is returned whole.
        int length = action.length();
        int lastDot = action.lastIndexOf('.');

        if (lastDot >= 0 && lastDot + 1 < length) {

            try {
                return action.substring(lastDot + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds " + e);
                return action;
            }
        }

        return action;
    }

    /**
     * Names LocationProvider status constants, or "unknown" with the number for anything else.
     */
    String describeAvailability(int n) {

        switch (n) {
            case LocationProvider.OUT_OF_SERVICE:
                return "Out of service";
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return "Temporarily unavailable";
            case LocationProvider.AVAILABLE:
                return "Available";
            default:
                return "unknown " + n;
        }
    }

    /**
     * Gets the platform's type name by reflection and shortens CDMA names, e.g. "CDMA - EvDo rev.
     * A" becomes "EvDo A"; any failure or a missing method gives "unknown".
     */
    String decodeNetworkType(int type) {

        if (networkTypeNameMethod != null) {

            try {

                String s = (String) networkTypeNameMethod.invoke(telephonyManager, type);

                if (s.startsWith("CDMA - ")) {
                    s = s.substring(7);
                }

                return s.startsWith("EvDo rev. ") ? "EvDo " + s.substring(10) : s;

            } catch (SecurityException e) {
                Log.e("decodeNetworkType", "SecurityException " + e);
                return "unknown";
            } catch (InvocationTargetException e) {
                Log.e("decodeNetworkType", "InvocationTargetException " + e);
                return "unknown";
            } catch (IllegalAccessException e) {
                Log.e("decodeNetworkType", "IllegalAccessException " + e);
                return "unknown";
            } catch (IllegalArgumentException e) {
                Log.e("decodeNetworkType", "IllegalArgumentException " + e);
                return "unknown";
            } catch (Exception e) {
                Log.e("decodeNetworkType", "Exception " + e);
                return "unknown";
            }
        }

        return "unknown";
    }

    /**
     * Example: DATA_CONNECTED gives "connected (2)".
     */
    final String dataStateName(int state) {

        String s;

        switch (state) {
            case TelephonyManager.DATA_DISCONNECTED:
                s = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                s = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                s = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                s = "suspended";
                break;
            default:
                s = "unknown";
                break;
        }

        return s + " (" + state + ")";
    }

    private boolean is2G(int type) {

        // An unknown type asks the telephony manager for the current network type.
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            type = telephonyManager.getNetworkType();
        }

        return type == TelephonyManager.NETWORK_TYPE_GPRS || type == TelephonyManager.NETWORK_TYPE_EDGE
                || type == TelephonyManager.NETWORK_TYPE_CDMA || type == TelephonyManager.NETWORK_TYPE_1xRTT
                || type == TelephonyManager.NETWORK_TYPE_IDEN;
    }

    private boolean is3G(int type) {

        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            type = telephonyManager.getNetworkType();
        }

        return type == TelephonyManager.NETWORK_TYPE_UMTS || type == TelephonyManager.NETWORK_TYPE_EVDO_0
                || type == TelephonyManager.NETWORK_TYPE_EVDO_A || type == TelephonyManager.NETWORK_TYPE_HSDPA
                || type == TelephonyManager.NETWORK_TYPE_HSUPA || type == TelephonyManager.NETWORK_TYPE_HSPA
                || type == TelephonyManager.NETWORK_TYPE_EVDO_B || type == TelephonyManager.NETWORK_TYPE_EHRPD
                || type == TelephonyManager.NETWORK_TYPE_HSPAP;
    }

    private boolean is4G(int type) {

        return (type == TelephonyManager.NETWORK_TYPE_UNKNOWN ? telephonyManager.getNetworkType() : type)
                == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /**
     * Returns the reflected class plus one when that call works, otherwise 4, 3, 2 or 0 from the
     * local type lists; callers print the result followed by G.
     */
    private int networkClass(int type) {

        if (networkClassMethod != null) {

            try {

                int networkClass = (Integer) networkClassMethod.invoke(telephonyManager, type);

                return networkClass + 1;

            } catch (SecurityException e) {
                Log.e("decodeNetworkClass", "SecurityException " + e);
            } catch (InvocationTargetException e) {
                Log.e("decodeNetworkClass", "InvocationTargetException " + e);
            } catch (IllegalAccessException e) {
                Log.e("decodeNetworkClass", "IllegalAccessException " + e);
            } catch (IllegalArgumentException e) {
                Log.e("decodeNetworkClass", "IllegalArgumentException " + e);
            } catch (Exception e) {
                Log.e("decodeNetworkClass", "Exception " + e);
            }
        }

        if (is4G(type)) {
            return 4;
        }

        if (is3G(type)) {
            return 3;
        }

        if (is2G(type)) {
            return 2;
        }

        return 0;
    }

    // ---------------------------------------------------------------------
    // Google Mmap location lookup

    final void requestMmapLocation(int mcc, int sid, int nid, int bid, boolean gsm) {

        // Old coordinates are cleared before validation, so a rejected request leaves no earlier
        // lookup in the CSV.
        mmapLon = 0.0;
        mmapLat = 0.0;

        // For GSM the arguments carry MNC, LAC and CID in the sid, nid and bid slots. All three
        // must be positive, and nid and bid may be neither 65535 nor Integer.MAX_VALUE.
        if (sid > 0 && nid > 0 && bid > 0 && nid != 65535 && bid != 65535
                && nid != Integer.MAX_VALUE && bid != Integer.MAX_VALUE) {

            if (debug) Log.i("requestMmapLocation",
                    gsm ? "MCC " + mcc + " MNC " + sid + " LAC " + nid + " CID " + bid + " GSM"
                            : "MCC " + mcc + " SID " + sid + " NID " + nid + " BID " + bid + " CDMA");

            HttpRequestTask task = new HttpRequestTask(this, "requestMmapLocation", mcc, sid, nid, bid, gsm);
            // The request is handed to HttpRequestTask on a new thread, and this method returns at
            // once.
            new Thread(task).start();
            return;
        }

        if (debug) Log.w("requestMmapLocation",
                "Bad cell ID  " + sid + " " + nid + " " + bid + (gsm ? "GSM" : "CDMA"));

        mmapReturnCode = 9;
        updateLine7Mmap(mmapReturnCode, gsm);
        showCellMarkerIf(false, sectorDigit);
    }

    /**
     * Parses a reply: a version short and flag byte (only logged when different), a status int
     * and, for status 0, latitude and longitude in millionths of a degree, an accuracy, one
     * ignored int and a message string. Example: 45123456 becomes 45.123456. A short stream throws
     * EOFException from DataInputStream.
     */
    final int readMmapData(InputStream is) throws IOException {

        DataInputStream dis = new DataInputStream(is);

        short replyVersion = dis.readShort();
        byte replyFlagByte = dis.readByte();

        if (replyVersion != mmapVersion || replyFlagByte != mmapFlagByte) {

            Log.e("readMmapData", "MMAP n1r n2r "
                    + replyVersion
                    + " "
                    + replyFlagByte
                    + " versus "
                    + mmapVersion
                    + " "
                    + mmapFlagByte);
        }

        mmapReturnCode = dis.readInt();

        if (mmapReturnCode == 0) {

            int latInt = dis.readInt();
            int lonInt = dis.readInt();

            mmapLat = latInt / 1E6;
            mmapLon = lonInt / 1E6;

            mmapAccuracy = dis.readInt();

            dis.readInt();

            String message = dis.readUTF();

            if (message.length() > 0) {

                Log.e("readMmapData", "MMAP "
                        + replyVersion
                        + " "
                        + replyFlagByte
                        + " "
                        + latInt
                        + " "
                        + lonInt
                        + " "
                        + message);
            }

        } else {

            Log.e("readMmapData", "Bad MMAP return error code " + mmapReturnCode);

            mmapAccuracy = 0;
            mmapLon = 0.0;
            mmapLat = 0.0;
        }

        if (debug) Log.w("readMmapData", "end of readMmapData");

        return mmapReturnCode;
    }

    /**
     * Writes the request in a fixed big-endian order: version, a zero long, four UTF strings, the
     * flag byte, two zero ints, the source, an empty string, then bid, nid, sid (negative sent as
     * 0), mcc and two trailing ints. The stream is flushed, not closed.
     */
    final void writeMmapData(OutputStream os, int mcc, int sid, int nid, int bid, boolean gsm)
            throws IOException {

        mmapSource = gsm ? 0 : 4;

        if (debug) Log.w("writeMmapData",
                "MCC: " + mcc
                        + " SID: " + sid
                        + " NID: " + nid
                        + " BID: " + bid
                        + (gsm ? " (GSM)" : " (CDMA)"));

        DataOutputStream dos = new DataOutputStream(os);

        dos.writeShort(mmapVersion);

        dos.writeLong(0L);

        dos.writeUTF("us");
        dos.writeUTF("Motorola Nexus 6");
        dos.writeUTF("1.0");
        dos.writeUTF("Web");

        dos.writeByte(mmapFlagByte);

        dos.writeInt(0);
        dos.writeInt(0);

        dos.writeInt(mmapSource);

        dos.writeUTF("");

        dos.writeInt(bid);  // bid cdma or cid gsm
        dos.writeInt(nid);  // nid cdma or lac gsm
        dos.writeInt(sid < 0 ? 0 : sid);
        dos.writeInt(mcc);
        dos.writeInt(-1);
        dos.writeInt(0);

        dos.flush();

        if (debug) Log.w("writeMmapData", "end of writeMmapData");
    }

    // ---------------------------------------------------------------------
    // Diagnostic threads started from the Debug menu

    private void startMethodLThread(int a, int b, int c, int d) {

        // Runs reportResult on a new thread with the given values.
        String label = "myMethodL";
        Runnable target = () -> reportResult(label, a, b, c, d);
        new Thread(target).start();
    }

    /**
     * Logs the four values and, when each adjacent pair differs, posts a toast to the UI thread;
     * with 1, 2, 3, 4 the toast appears.
     */
    void reportResult(String label, int a, int b, int c, int d) {

        Log.w(label, "a " + a + " b " + b + " c " + c + " d " + d);

        if (a != b && b != c && c != d) {

            // Called on a worker thread: the toast is shown on the handler's thread.
            handler.post(() -> showToast("myMethodL is producing the correct result!", Toast.LENGTH_LONG, -1));
        }
    }

    /**
     * Runs a DebugLogTask with the same values on its own thread.
     */
    private void startMethodRThread(int a, int b, int c, int d) {

        DebugLogTask target = new DebugLogTask(this, "myMethodR", a, b, c, d);
        new Thread(target).start();
    }

    // ---------------------------------------------------------------------
    // IP addresses

    private String localIpAddress() {

        // Returns the first non-loopback address containing a dot, scanning interfaces in
        // enumeration order, so IPv6 addresses are passed over; returns null when none is found or
        // enumeration fails.
        try {

            Enumeration<NetworkInterface> nifEn = NetworkInterface.getNetworkInterfaces();

            while (nifEn.hasMoreElements()) {

                Enumeration<InetAddress> addrEn = nifEn.nextElement().getInetAddresses();

                while (addrEn.hasMoreElements()) {

                    InetAddress anAddress = addrEn.nextElement();

                    if (!anAddress.isLoopbackAddress()) {

                        localIpAddr = anAddress.getHostAddress();

                        // Only IPv4 addresses contain dots
                        if (localIpAddr.indexOf('.') >= 0)
                            return localIpAddr;
                    }
                }
            }

        } catch (SocketException e) {

            Log.e("getAndroidIP", "SockedException in getting local IP " + e);
        }

        return null;
    }

    /**
     * Fetches the public address on a new thread and posts updateIpLine to the UI thread on
     * success; failures only log and leave publicIp null.
     */
    private void fetchPublicIp() {

        Runnable ipTask = () -> {

            HttpURLConnection httpConn = null;
            publicIp = null;

            try {

                httpConn = (HttpURLConnection) new URL(ipUrl).openConnection();
                httpConn.setConnectTimeout(10000);

                InputStream is = new BufferedInputStream(httpConn.getInputStream());
                byte[] buffer = new byte[32];

                int bytesRead = is.read(buffer);

                if (bytesRead < 0) {
                    bytesRead = 0;
                }

                // A trailing newline byte is dropped so the address fits on the IP line as is.
                if (bytesRead > 0 && buffer[bytesRead - 1] == '\n') {
                    bytesRead--;
                }

                publicIp = new String(buffer, 0, bytesRead);

                if (debug) Log.w("getCurrentIP", "returned " + bytesRead + " " + publicIp);

            } catch (MalformedURLException ex) {

                Log.e("getCurrentIP", "HTTP malformed URL " + ex);
                return;

            } catch (SocketTimeoutException ex) {

                Log.e("getCurrentIP", "HTTP SocketTimeout " + ex);
                return;

            } catch (ProtocolException ex) {

                Log.e("getCurrentIP", "HTTP protocol error " + ex);
                return;

            } catch (IOException ex) {

                Log.e("getCurrentIP", "HTTP I/O exception " + ex);
                return;

            } finally {

                if (httpConn != null) {

                    httpConn.disconnect();
                }
            }

            // Update the display on the UI thread
            handler.post(() -> updateIpLine());
        };

        new Thread(ipTask).start();
    }

    // Strips whole thousands from the upper part of an LTE cell id and
    // reorders the remaining hex digits; -1 if they don't fit the pattern.
    private int extractLteCellId(int cellIdValue) {

        int[] digits = new int[6];

        // Example: 315909 is 1234 << 8 plus 5; removing 1000 << 8 leaves 59909 = 0xEA05, whose hex
        // digits from low to high are 5, 0, A, E, 0, 0. Digits 5 and 1 are zero, so the result is
        // digits 4, 0, 3, 2 = 0x05EA = 1514.
        int value = cellIdValue - ((cellIdValue >>> 8) / 1000 * 1000 << 8);

        for (int k = 0; k < 6; k++) {

            digits[k] = value & 0xF;

            value >>>= 4;
        }

        if (digits[5] == 0 && digits[1] == 0) {
            return digits[4] << 12 | digits[0] << 8 | digits[3] << 4 | digits[2];
        }

        return -1;
    }
}
