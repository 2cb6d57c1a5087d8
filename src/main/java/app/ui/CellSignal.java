/*
 * Turns a telephony SignalStrength snapshot into a bar level from 0 to 4. The constructor hands
 * the snapshot to update, which copies the public readings and pulls hidden LTE and TD-SCDMA
 * fields by reflection into instance fields; every level method then works only from those cached
 * fields. getLevel picks the radio family by isGsm and combines the per-technology levels, each of
 * which maps raw readings through fixed threshold ladders and takes the weaker of two readings
 * where it has two. hashCode and toString summarise the same cached fields.
 */
package app.ui;

import android.content.res.Resources;
import android.telephony.SignalStrength;

import java.lang.reflect.Field;

public class CellSignal {

    /**
     * Five labels, one for each value getLevel can return, from 0 to 4.
     */
    public static final String[] qualityLabels = new String[] { "none", "poor", "moderate", "good", "great" };

    /**
     * LTE readings filled by reflection in update; only lteRsrp and lteRssnr feed getLteLevel,
     * while lteRsrq and lteCqi reach only hashCode and toString.
     */
    private int lteRsrp;
    private int lteRsrq;
    private int lteRssnr;
    private int lteCqi;

    /**
     * Read by reflection as well; getTdScdmaLevel treats the default 0 as out of range and yields
     * level 0 for it.
     */
    private int tdScdmaRscp;

    private int gsmSignalStrength;
    private int gsmBitErrorRate;
    private int cdmaDbm;
    private int cdmaEcio;
    private int evdoDbm;
    private int evdoEcio;
    private int evdoSnr;
    private int lteSignalStrength;
    /**
     * Chooses the GSM/LTE branch or the CDMA/EVDO branch in getLevel.
     */
    private boolean isGsm;

    /**
     * Ascending RSRP bounds for getLteLevel: readings above index 5 or below index 0 are unusable,
     * and index n is the lowest reading for level n, up to level 4.
     */
    private static final int[] rsrpThresholdsDefault = { -140, -115, -105, -95, -85, -44 };
    /**
     * Same layout with lower bounds per level, chosen when the system resource looked up in
     * getLteLevel exists.
     */
    private static final int[] rsrpThresholdsAlt = { -140, -128, -118, -108, -98, -44 };

    public CellSignal(final SignalStrength ss) {
        update(ss);
    }

    /**
     * Can be called again to refresh the cached readings from a newer snapshot.
     */
    protected void update(final SignalStrength ss) {
        // cache values
        this.gsmSignalStrength = ss.getGsmSignalStrength();
        this.gsmBitErrorRate = ss.getGsmBitErrorRate();
        this.cdmaDbm = ss.getCdmaDbm();
        this.cdmaEcio = ss.getCdmaEcio();
        this.evdoDbm = ss.getEvdoDbm();
        this.evdoEcio = ss.getEvdoEcio();
        this.evdoSnr = ss.getEvdoSnr();

        // use reflection to get LTE info
        try {
            // Each hidden field is read in its own try, so a missing one does not skip the rest.
            // On failure the field keeps its previous value, which is 0 on the first call, except
            // RSSNR and the LTE signal strength, which are set out of their usable range.
            final Field f = SignalStrength.class.getDeclaredField("mLteSignalStrength");
            f.setAccessible(true);
            lteSignalStrength = (Integer) f.get(ss);
        } catch (final Exception e1) {
            lteSignalStrength = 99;
            e1.printStackTrace();
        }
        try {
            final Field f = SignalStrength.class.getDeclaredField("mLteRsrp");
            f.setAccessible(true);
            lteRsrp = (Integer) f.get(ss);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        try {
            final Field f02 = SignalStrength.class.getDeclaredField("mLteRsrq");
            f02.setAccessible(true);
            lteRsrq = (Integer) f02.get(ss);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        try {
            final Field f03 = SignalStrength.class.getDeclaredField("mLteRssnr");
            f03.setAccessible(true);
            lteRssnr = (Integer) f03.get(ss);
        } catch (final Exception e1) {
            lteRssnr = Integer.MAX_VALUE;
            e1.printStackTrace();
        }
        try {
            final Field f04 = SignalStrength.class.getDeclaredField("mLteCqi");
            f04.setAccessible(true);
            lteCqi = (Integer) f04.get(ss);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        try {
            final Field f05 = SignalStrength.class.getDeclaredField("mTdScdmaRscp");
            f05.setAccessible(true);
            tdScdmaRscp = (Integer) f05.get(ss);
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        this.isGsm = ss.isGsm();
    }

    public int getGsmSignalStrength() {
        return gsmSignalStrength;
    }

    public int getCdmaDbm() {
        return cdmaDbm;
    }

    public int getCdmaEcio() {
        return cdmaEcio;
    }

    public int getEvdoDbm() {
        return evdoDbm;
    }

    public int getEvdoSnr() {
        return evdoSnr;
    }

    /**
     * On GSM devices LTE is used when it gives a nonzero level, then TD-SCDMA, then GSM. Otherwise
     * CDMA and EVDO are combined: a zero on one side uses the other, and if both are nonzero the
     * lower wins, so CDMA 3 with EVDO 2 gives 2, and CDMA 0 with EVDO 2 also gives 2.
     */
    public int getLevel() {
        int level = 0;
        if (this.isGsm) {
            level = this.getLteLevel();
            if (level == 0) {
                level = this.getTdScdmaLevel();
            }
            if (level == 0) {
                level = this.getGsmLevel();
            }
        } else {
            level = this.getCdmaLevel();
            final int evdoLevel = this.getEvdoLevel();
            if (evdoLevel != 0) {
                if (level == 0) {
                    level = evdoLevel;
                } else if (level < evdoLevel) {
                } else {
                    level = evdoLevel;
                }
            }
        }
        return level;
    }

    public int getGsmLevel() {
        final int signal = this.getGsmSignalStrength();
        int level;
        // 99 marks an unknown reading and, like 0 to 2, gives level 0; a reading of 10 falls to
        // the >= 8 step and gives 3.
        if (signal <= 2 || signal == 99) {
            level = 0;
        } else if (signal >= 12) {
            level = 4;
        } else if (signal >= 8) {
            level = 3;
        } else if (signal >= 5) {
            level = 2;
        } else {
            level = 1;
        }

        return level;
    }

    public int getCdmaLevel() {
        final int dbm = this.getCdmaDbm();
        final int ecio = this.getCdmaEcio();
        int level;

        if (dbm >= -75) {
            level = 4;
        } else if (dbm >= -85) {
            level = 3;
        } else if (dbm >= -95) {
            level = 2;
        } else if (dbm >= -100) {
            level = 1;
        } else {
            level = 0;
        }

        final int ecioLevel;
        if (ecio >= -90) {
            ecioLevel = 4;
        } else if (ecio >= -110) {
            ecioLevel = 3;
        } else if (ecio >= -130) {
            ecioLevel = 2;
        } else if (ecio >= -150) {
            ecioLevel = 1;
        } else {
            ecioLevel = 0;
        }

        // The weaker of the two ladders wins: -80 dBm gives 3 and an Ec/Io of -120 gives 2, so the
        // result is 2.
        level = (level < ecioLevel) ? level : ecioLevel;

        return level;
    }

    public int getEvdoLevel() {
        final int evdoDbm = this.getEvdoDbm();
        final int evdoSnr = this.getEvdoSnr();
        int levelEvdoDbm;
        int levelEvdoSnr;

        if (evdoDbm >= -65) {
            levelEvdoDbm = 4;
        } else if (evdoDbm >= -75) {
            levelEvdoDbm = 3;
        } else if (evdoDbm >= -90) {
            levelEvdoDbm = 2;
        } else if (evdoDbm >= -105) {
            levelEvdoDbm = 1;
        } else {
            levelEvdoDbm = 0;
        }

        if (evdoSnr >= 7) {
            levelEvdoSnr = 4;
        } else if (evdoSnr >= 5) {
            levelEvdoSnr = 3;
        } else if (evdoSnr >= 3) {
            levelEvdoSnr = 2;
        } else if (evdoSnr >= 1) {
            levelEvdoSnr = 1;
        } else {
            levelEvdoSnr = 0;
        }

        // Weaker of power and SNR: -70 dBm gives 3 and an SNR of 4 gives 2, so 2 is returned.
        return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
    }

    public int getLteLevel() {

        final int[] rsrpThresholds;
        final int rsrpLevel;
        final int rssnrLevel;
        int level = -1;

        // A nonzero identifier, meaning the system declares this boolean resource, selects the
        // alternative RSRP table.
        final Resources r = Resources.getSystem();

        final int rsrpThresholdsId = r.getIdentifier("config_LTE_RSRP_threshold_type", "bool", "android");

        if (rsrpThresholdsId == 0) {
            rsrpThresholds = CellSignal.rsrpThresholdsDefault;
        } else {
            rsrpThresholds = CellSignal.rsrpThresholdsAlt;
        }

        // With the default table an RSRP of -100 is below -95 but at least -105, so it gets level
        // 2; the alternative table gives it 3, since it is at least -108.
        if (this.lteRsrp > rsrpThresholds[5]) {
            rsrpLevel = -1;
        } else if (lteRsrp >= rsrpThresholds[4]) {
            rsrpLevel = 4;
        } else if (lteRsrp >= rsrpThresholds[3]) {
            rsrpLevel = 3;
        } else if (lteRsrp >= rsrpThresholds[2]) {
            rsrpLevel = 2;
        } else if (lteRsrp >= rsrpThresholds[1]) {
            rsrpLevel = 1;
        } else if (lteRsrp >= rsrpThresholds[0]) {
            rsrpLevel = 0;
        } else {
            rsrpLevel = -1;
        }

        // Integer.MAX_VALUE, stored by update when the field can't be read, is above 300 and so
        // marks RSSNR as unusable.
        if (lteRssnr > 300) {
            rssnrLevel = -1;
        } else if (lteRssnr >= 130) {
            rssnrLevel = 4;
        } else if (lteRssnr >= 45) {
            rssnrLevel = 3;
        } else if (lteRssnr >= 10) {
            rssnrLevel = 2;
        } else if (lteRssnr >= -30) {
            rssnrLevel = 1;
        } else if (lteRssnr >= -200) {
            rssnrLevel = 0;
        } else {
            rssnrLevel = -1;
        }

        // When both are usable the weaker wins, so RSRP level 2 with an RSSNR of 50 (level 3)
        // gives 2; when only one is usable it is used alone.
        if (rssnrLevel != -1 && rsrpLevel != -1) {
            level = (rsrpLevel < rssnrLevel) ? rsrpLevel : rssnrLevel;
        } else if (rssnrLevel != -1) {
            level = rssnrLevel;
        } else if (rsrpLevel != -1) {
            level = rsrpLevel;
        }

        // fall back to the LTE signal strength when neither RSRP nor RSSNR is usable
        if (level == -1) {
            final int asu = this.lteSignalStrength;

            // Values above 63, including the 99 stored when the read fails, give 0, and 0 to 4
            // gives 1; every branch assigns a level, so getLteLevel always returns 0 to 4 and
            // never -1.
            if (asu > 63) {
                level = 0;
            } else if (asu >= 12) {
                level = 4;
            } else if (asu >= 8) {
                level = 3;
            } else if (asu >= 5) {
                level = 2;
            } else if (asu >= 0) {
                level = 1;
            } else {
                level = 0;
            }
        }

        return level;
    }

    public int getTdScdmaRscp() {
        return tdScdmaRscp;
    }

    public int getTdScdmaLevel() {
        final int rscp = this.getTdScdmaRscp();

        final int level;

        // Values above -25, which include the default 0 left by a failed first read, and
        // Integer.MAX_VALUE give level 0; -80 is at least -97 and gives 2.
        if (rscp <= -25 && rscp != Integer.MAX_VALUE) {
            if (rscp >= -49) {
                level = 4;
            } else if (rscp >= -73) {
                level = 3;
            } else if (rscp >= -97) {
                level = 2;
            } else if (rscp >= -110) {
                level = 1;
            } else {
                level = 0;
            }
        } else {
            level = 0;
        }

        return level;
    }

    @Override
    public int hashCode() {
      // Sums each cached int times 31, plus 1 for GSM; int overflow wraps, and the sum does not
      // depend on the order of the fields.
      int sum = 0;
      sum += gsmSignalStrength * 31;
      sum += gsmBitErrorRate * 31;
      sum += cdmaDbm * 31;
      sum += cdmaEcio * 31;
      sum += evdoDbm * 31;
      sum += evdoEcio * 31;
      sum += evdoSnr * 31;
      sum += lteSignalStrength * 31;
      sum += lteRsrp * 31;
      sum += lteRsrq * 31;
      sum += lteRssnr * 31;
      sum += lteCqi * 31;
      sum += tdScdmaRscp * 31;
      sum += isGsm ? 1 : 0;
      return sum;
    }

    @Override
    public String toString() {
        // Writes all thirteen cached readings separated by spaces, in the same order hashCode sums
        // them, then gsm|lte or cdma from isGsm.
        final StringBuilder builder = new StringBuilder("SignalStrength: ")
                .append(gsmSignalStrength).append(' ')
                .append(gsmBitErrorRate).append(' ')
                .append(cdmaDbm).append(' ')
                .append(cdmaEcio).append(' ')
                .append(evdoDbm).append(' ')
                .append(evdoEcio).append(' ')
                .append(evdoSnr).append(' ')
                .append(lteSignalStrength).append(' ')
                .append(lteRsrp).append(' ')
                .append(lteRsrq).append(' ')
                .append(lteRssnr).append(' ')
                .append(lteCqi).append(' ')
                .append(tdScdmaRscp).append(' ')
                .append(isGsm ? "gsm|lte" : "cdma");
        return builder.toString();
    }
}
