package com.example.myandroid;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Track changes in cell location, signal strength, cell info and data connection state.
 */
final class CellPhoneStateListener extends PhoneStateListener {
    /**
     * Every handler in this class writes its results into this shared tracker; the listener keeps
     * no state of its own.
     */
    final CellTracker tracker;

    /**
     * Constructor.
     *
     * @param cellTracker tracker that receives the updates.
     */
    CellPhoneStateListener(CellTracker cellTracker) {
        tracker = cellTracker;
    }

    /**
     * Receive cell location update.
     *
     * {@inheritDoc}
     */
    @Override
    public void onCellLocationChanged(android.telephony.CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        String status = "onCellLocationChanged";
        if (cellLocation == null) {
            if (CellTracker.debug) Log.w(status, "Null cellLocation?");
            if (CellTracker.verboseCsv) tracker.writeCellString("// " + status + " Null cellLocations\n");
            return;
        }

        // A repeated location returns before timestamps and ids are touched, so cellSinceMs
        // marks only real changes. On the first call lastCellLocation is null and equals returns
        // false.
        if (cellLocation.equals(tracker.lastCellLocation)) return;

        // The cell position is cleared only on a real change, so a null or repeated location
        // keeps it.
        tracker.cellLatitude = 0.0;
        tracker.cellLongitude = 0.0;

        if (CellTracker.debug) Log.v(status, "CellLocation:     " + cellLocation);
        tracker.lastCellLocation = cellLocation;
        tracker.cellSinceMs = tracker.cellRowTime = System.currentTimeMillis();
        // Integer.MAX_VALUE marks the base station position as unknown. Only the CDMA branch
        // overwrites it.
        tracker.cellLatRaw = tracker.cellLonRaw = Integer.MAX_VALUE;
        tracker.baseValid = false;
        tracker.gsmSeen = tracker.cdmaSeen = false;

        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;
            if (CellTracker.debug) Log.v(status, "GsmCellLocation: " + gsmCell);
            if (CellTracker.verboseCsv) tracker.writeCellString("// (GSM) " + status + " " + gsmCell + "\n");

            tracker.gsmCid  = gsmCell.getCid();
            // Integer.MAX_VALUE is folded to -1 so later code sees a single marker for an unknown
            // cid, lac or psc.
            if (tracker.gsmCid == Integer.MAX_VALUE) tracker.gsmCid = -1;
            tracker.gsmLac  = gsmCell.getLac();
            if (tracker.gsmLac == Integer.MAX_VALUE) tracker.gsmLac = -1;
            tracker.gsmPsc  = gsmCell.getPsc();
            if (tracker.gsmPsc == Integer.MAX_VALUE) tracker.gsmPsc = -1;

            // Clearing the CDMA ids keeps a GSM update from showing values left over from an
            // earlier CDMA cell.
            tracker.cdmaNid = tracker.cdmaSid = tracker.cdmaBid = 0;
            tracker.sectorDigit = tracker.guessSectorDigitGsm(tracker.gsmCid);
            // This is only valid if we have a previous valid cell id for the same LAC.
            if ((tracker.gsmLac == tracker.lastLac) && (tracker.sectorDigit > 0)) {
                // When the cid is unchanged, sideIndex keeps its previous value rather than
                // being reset.
                if (tracker.gsmCid != tracker.lastCid) {
                    // The ids count as one block when they differ only in bits inside sectorMask.
                    // With a sectorMask of 3, ids 0x1231 and 0x1232 XOR to 0x3, and 0x3 & ~3 is 0.
                    boolean sameCidBlock = (0 == ((tracker.gsmCid ^ tracker.lastCid) & ~tracker.sectorMask));
                    if (sameCidBlock) {
                        // Wrap the sector change into the range -1..1.
                        tracker.sideIndex = tracker.sectorDigit - tracker.lastSectorDigit;
                        // Assumes three sectors. Sector 3 after sector 1 gives 2, which wraps to
                        // -1. Sector 1 after sector 3 gives -2, which wraps to +1.
                        if (tracker.sideIndex < -1) tracker.sideIndex += 3;
                        else if (tracker.sideIndex > 1) tracker.sideIndex -= 3;
                    } else {
                        tracker.sideIndex = 0;
                    }
                }
            } else {
                tracker.sideIndex = 0;
            }
            // Uses the first MCC:MNC pair whose parts are both positive: the cell's, then the
            // network's, then the SIM's.
            if (tracker.lteMcc > 0 && tracker.lteMnc > 0) {
                tracker.requestMmapLocation(tracker.lteMcc, tracker.lteMnc, tracker.gsmLac, tracker.gsmCid, true);
            } else if (tracker.netMcc > 0 && tracker.netMnc > 0) {
                tracker.requestMmapLocation(tracker.netMcc, tracker.netMnc, tracker.gsmLac, tracker.gsmCid, true);
            } else {
                tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
            }

            // Lookup network information for this LAC-CID location.
            if (tracker.netMnc != tracker.lastMnc || tracker.gsmLac != tracker.lastLac) {
                tracker.readNetworkInfo();
                // The last values are updated only after the sector check and the lookup have read
                // the old ones. Moving these updates earlier would make every LAC look unchanged.
                tracker.lastMnc = tracker.netMnc;
                tracker.lastLac = tracker.gsmLac;
            }

            // Like lastSectorDigit below, this must stay after the sideIndex calculation, which
            // compares against the old value.
            if (tracker.gsmCid != tracker.lastCid) {
                tracker.lastCid = tracker.gsmCid;
            }
            if (tracker.sectorDigit != tracker.lastSectorDigit) {
                tracker.lastSectorDigit = tracker.sectorDigit;
            }
            // radioType is 1 for GSM, 2 for CDMA and 0 for anything else. updateLine1 takes it
            // as an argument.
            tracker.radioType = TelephonyManager.PHONE_TYPE_GSM;
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
            if (CellTracker.debug) Log.v(status, "CdmaCellLocation: " + cdmaCell);
            if (CellTracker.verboseCsv) tracker.writeCellString("// (CDMA) " + status + " " + cdmaCell + "\n");

            tracker.cdmaBid = cdmaCell.getBaseStationId();
            tracker.cdmaNid = cdmaCell.getNetworkId();
            tracker.cdmaSid  = cdmaCell.getSystemId();
            // Set cellLatRaw and cellLonRaw from base station location.
            tracker.cellLatRaw    = cdmaCell.getBaseStationLatitude();
            tracker.cellLonRaw   = cdmaCell.getBaseStationLongitude();
            // Below Lollipop, TAC and cell id are read through reflective methods only when the
            // tracker holds them. Any exception is logged and CDMA processing continues.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (tracker.cdmaLteTacMethod != null)
                        tracker.lteTac = (Integer) tracker.cdmaLteTacMethod.invoke(cdmaCell);
                    if (tracker.cdmaLteCellIdMethod != null)
                        tracker.lteCi = (Integer) tracker.cdmaLteCellIdMethod.invoke(cdmaCell);
                    if (tracker.cdmaLteTacMethod != null && tracker.cdmaLteCellIdMethod != null) {
                        if (CellTracker.debug) Log.w(status, "TAC: " + tracker.lteTac + " CI: " + tracker.lteCi);
                    }
                } catch (Exception e) {
                    Log.e(status, "Exception " + e);
                }
            }

            // convertCellCoords works from the raw cellLatRaw and cellLonRaw read just above, so it
            // must follow them.
            tracker.convertCellCoords();

            // The GSM ids are cleared, with -1 for psc as in the GSM branch's unknown value.
            tracker.gsmLac  = tracker.gsmCid = 0;
            tracker.gsmPsc  = -1;
            tracker.sectorDigit = tracker.guessSectorDigitCdma(tracker.cdmaSid, tracker.cdmaNid,
                    tracker.cdmaBid);
            // This is only valid if we have a previous valid base station id for the same SID-NID.
            if ((tracker.cdmaSid == tracker.lastSid) &&
            (tracker.cdmaNid == tracker.lastNid) &&
            (tracker.sectorDigit > 0)) {
                if (tracker.cdmaBid != tracker.lastBid) {
                    boolean sameCidBlock = (0 == ((tracker.cdmaBid ^
                            tracker.lastBid) & ~tracker.sectorMask));

                    if (sameCidBlock) {
                        // Wrap the sector change into the range -1..1.
                        tracker.sideIndex = tracker.sectorDigit - tracker.lastSectorDigit;
                        if (tracker.sideIndex < -1) tracker.sideIndex += 3;
                        else if (tracker.sideIndex > 1) tracker.sideIndex -= 3;
                    } else {
                        tracker.sideIndex = 0;
                    }
                }
            } else {
                tracker.sideIndex = 0;
            }

            // Only the MCC is tested here, and the system id is passed in the MNC position. The
            // final flag is true only for the SIM's MCC.
            if (tracker.lteMcc > 0) {
                tracker.requestMmapLocation(tracker.lteMcc, tracker.cdmaSid, tracker.cdmaNid,
                        tracker.cdmaBid, false);
            } else if (tracker.netMcc > 0) {
                tracker.requestMmapLocation(tracker.netMcc, tracker.cdmaSid, tracker.cdmaNid,
                        tracker.cdmaBid, false);
            } else {
                tracker.requestMmapLocation(tracker.simMcc, tracker.cdmaSid, tracker.cdmaNid,
                        tracker.cdmaBid, true);
            }

            // Lookup network information for this SID-NID location.
            if (tracker.cdmaSid != tracker.lastSid ||
                    tracker.cdmaNid != tracker.lastNid) {
                tracker.readNetworkInfo();
                // As in the GSM branch, these are updated after the sector check has used the old
                // SID and NID.
                tracker.lastSid = tracker.cdmaSid;
                tracker.lastNid = tracker.cdmaNid;
            }

            if (tracker.cdmaBid != tracker.lastBid) {
                tracker.lastBid = tracker.cdmaBid;
            }
            if (tracker.sectorDigit != tracker.lastSectorDigit) {
                tracker.lastSectorDigit = tracker.sectorDigit;
            }
            tracker.radioType = TelephonyManager.PHONE_TYPE_CDMA;
        } else {
            // For an unrecognised location class, all ids are cleared and radioType is set to 0.
            // The method returns before the display, the marker and the row log are updated.
            Log.e(status, "not GSM or CDMA class " + cellLocation.getClass());
            Log.e(status, "not an instance of CdmaCellLocation or GsmCellLocation " + cellLocation);
            if (CellTracker.verboseCsv) tracker.writeCellString("// " + status + " " + cellLocation + "\n");

            tracker.gsmLac = tracker.gsmCid = 0;
            tracker.gsmPsc  = -1;
            tracker.cdmaSid = tracker.cdmaNid = tracker.cdmaBid = 0;
            tracker.radioType = TelephonyManager.PHONE_TYPE_NONE;

            if(CellTracker.debug) tracker.writeCellString("// ERROR: " + status + " " + cellLocation + "\n");
            return;
        }

        // The display, the marker and the row log are reached only for a new GSM or CDMA location.
        tracker.updateLine1(true, tracker.radioType);

        if (tracker.baseValid) tracker.updateLine6(TelephonyManager.PHONE_TYPE_CDMA);
        tracker.showBaseMarkerIf(tracker.baseValid, tracker.sectorDigit);
        if (CellTracker.cellWrite && tracker.cellFileStream != null) tracker.writeCellRow(LogEvent.BASE);

        // Centers on the last fix from the location listener, not on the cell position.
        if (tracker.centerMap) tracker.centerMap(CellTracker.latitude, CellTracker.longitude);
    }

    /**
     * Retrieve signal strength information.
     *
     * {@inheritDoc}
     * @param   signalStrength signal strength object
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        if (signalStrength == null) {
            if (CellTracker.debug) Log.w("onSignalStrengthsChanged", "signalStrenghts null");
            return;
        }

        // isGsmSignal is updated even for a repeated signal strength, because it is set before the
        // duplicate check.
        tracker.isGsmSignal = signalStrength.isGsm();
        String networkType = tracker.isGsmSignal ? (tracker.verboseNames ? "GSM" : "LTE") : (tracker.verboseNames ? "???" : "CDMA");

        // On the first call lastSignalStrength is null, so the update is always processed.
        if (signalStrength.equals(tracker.lastSignalStrength)) {
            if (CellTracker.debug) Log.w("onSignalStrengthsChanged", "Ignoring repeated " + signalStrength);
            return;
        }

        if (CellTracker.debug) Log.v("onSignalStrengthsChanged", signalStrength.toString() + " " + networkType);
        tracker.lastSignalStrength = signalStrength;
        if (CellTracker.verboseCsv) tracker.writeCellString("// onSignalStrengthsChanged " + signalStrength + "\n");

        tracker.cellRowTime = System.currentTimeMillis();
        tracker.signalSinceMs = tracker.cellRowTime;

        tracker.gsmSs = signalStrength.getGsmSignalStrength();
        tracker.gsmBer = signalStrength.getGsmBitErrorRate();
        tracker.cdmaDbm = signalStrength.getCdmaDbm();
        tracker.cdmaEcio = signalStrength.getCdmaEcio();
        tracker.evdoDbm = signalStrength.getEvdoDbm();
        tracker.evdoSnr = signalStrength.getEvdoSnr();
        // Integer.MAX_VALUE is mapped to -1 as the unknown SNR.
        if (tracker.evdoSnr == Integer.MAX_VALUE) tracker.evdoSnr = -1;
        tracker.evdoEcio = signalStrength.getEvdoEcio();

        tracker.extractLteSignalStrength(signalStrength);

        // LTE is decided by the network type stored in onDataConnectionStateChanged, not by the
        // SignalStrength object.
        boolean bIsLte = (tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE);

        if (bIsLte != tracker.lteNetwork && CellTracker.debug)
                Log.w("onSignalStrengthsChanged", "bIsLte " + tracker.lteNetwork + " (NetworkType)");
        tracker.lteNetwork = bIsLte;

        tracker.updateLine1(false, tracker.radioType);
        tracker.updateLine23(tracker.radioType);
        tracker.updateLine3(true);

        // Line 10 is refreshed while on LTE, and once more on the first update after leaving LTE.
        // wasLteNetwork is updated below, after this check.
        if (tracker.lteNetwork) tracker.updateLine10(false);
        else if (tracker.wasLteNetwork) tracker.updateLine10(false);

        if (CellTracker.cellWrite && tracker.cellFileStream != null) tracker.writeCellRow(LogEvent.SSI);

        tracker.wasLteNetwork = tracker.lteNetwork;

        // The cell info task is posted at most once while allCellInfoPending stays true. Removing it
        // first leaves at most one pending run. 30000 ms is 30 seconds.
        if (tracker.lteNetwork && CellTracker.fetchCellInfoOnTouch) {
            // Allow 30 seconds to get initial LTE cell information.
            if (!tracker.allCellInfoPending) {
                tracker.handler.removeCallbacks(tracker.getAllCellInfoTask);
                tracker.handler.postDelayed(tracker.getAllCellInfoTask, 30000);
                if (CellTracker.debug) Log.i("onSignalStrengthsChanged",
                        "Posting call to getAllCellInfos (from onSignalStrengthsChanged) " + tracker.allCellInfoPending);
                tracker.allCellInfoPending = true;
            }
            if (CellTracker.requestLocationOnTouch) CellLocation.requestLocationUpdate();
        }
    }

    /**
     * Receive updated cell information.
     *
     * {@inheritDoc}
     * @param cellInfos list of observed cells
     */
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfos) {
        if (cellInfos == null) {
            if (CellTracker.debug) Log.w("onCellInfoChanged", "Null cellInfos");
            if (CellTracker.verboseCsv) tracker.writeCellString("// onCellInfoChanged Null cellInfos\n");
            return;
        }
        tracker.processCellInfos(cellInfos, false);
   }

    /**
     * Combine the data connection state and network type into a single code.
     */
    private int mapNetworkType(int state, int networkType) {
        int mappedType;

        // Returns -1 when mapping is disabled. It returns 0 for states other than connected or
        // disconnected and for types not listed.
        if (!CellTracker.soundOn) return -1;

        // For example, connected LTE maps to 91 and disconnected LTE maps to 86.
        if (state == TelephonyManager.DATA_CONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    mappedType = 6;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    mappedType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    mappedType = 91;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    mappedType = 90;
                    break;
                default:
                    mappedType = 0;
                    break;
            }
        } else if (state == TelephonyManager.DATA_DISCONNECTED) {
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    mappedType = 4;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    mappedType = 1;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    mappedType = 86;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    mappedType = 94;
                    break;
                default:
                    mappedType = 0;
                    break;
            }
        } else mappedType = 0;

        return mappedType;
    }

    /**
     * Called when the direction of data traffic changes.
     *
     * {@inheritDoc}
     * @param   dataActivity one of the TelephonyManager DATA_ACTIVITY values
     */
    @Override
    public void onDataActivity(int dataActivity) {
         // This handler only logs; no tracker state changes here.
         switch (dataActivity) {
             case TelephonyManager.DATA_ACTIVITY_NONE:
                 if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_NONE " + tracker.dataState);
                 } else {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_NONE " + tracker.dataState);
                 }
                 break;

             case TelephonyManager.DATA_ACTIVITY_IN:
                 if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_IN " + tracker.dataState);
                 } else {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_IN " + tracker.dataState);
                 }
                 break;

             case TelephonyManager.DATA_ACTIVITY_OUT:
                 if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_OUT " + tracker.dataState);
                 } else {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_OUT " + tracker.dataState);
                 }
                 break;

             case TelephonyManager.DATA_ACTIVITY_INOUT:
                 if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_INOUT " + tracker.dataState);
                 } else {
                     if (CellTracker.debug) Log.i("onDataActivity", "DATA_ACTIVITY_INOUT " + tracker.dataState);
                 }
                 break;
         }
     }

    /**
     * Called when connection state changed.
     *
     * {@inheritDoc}
     * @param state data connection state as a TelephonyManager DATA_ value
     * @param networkType type as a NetworkType constant
     */
    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);

        String message;
        int mappedType;
        tracker.cellRowTime = System.currentTimeMillis();
        tracker.netSinceMs = tracker.cellRowTime;
        // The type stored here is what onSignalStrengthsChanged later compares against
        // NETWORK_TYPE_LTE.
        tracker.networkType = networkType;
        tracker.dataState = state;
        message = "DATA " + tracker.dataStateName(state) + " " + tracker.decodeNetworkType(networkType);
        // -1 means no mapping, the same value mapNetworkType returns when disabled.
        if (CellTracker.soundOn) mappedType = mapNetworkType(state, networkType);
        else mappedType = -1;
        tracker.showToast(message, Toast.LENGTH_LONG, mappedType);
        if (CellTracker.debug) Log.i("onDataConnectionState", message);
        // The LTE signal values are reset to -1 whenever the type is not LTE. lteNetwork is only set to
        // true here; the next signal strength update recomputes it.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            tracker.lteSs = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;
        }
        else {
            tracker.lteNetwork = true;
        }
        // The row is written after the new state and type are stored, so it records them.
        if (CellTracker.cellWrite && tracker.cellFileStream != null) tracker.writeCellRow(LogEvent.DATA);
        tracker.updateLine3(true);
        tracker.updateLine11(true);
        tracker.updateLine10(true);
    }
}
