/*
 * Records a probe serial with an alias and the time it was added, orders these records by that
 * time, and answers whether a given probe's serial matches any stored record by loading all
 * records through the database adapter.
 */
package com.ixrovo.android.models;

import android.content.Context;

import com.ixrovo.android.cmn.ProbeData;
import com.ixrovo.android.data.databaseAdapters.AssociatedProbeDatabaseAdapter;

import java.util.List;

public class AssociatedProbe extends Model implements Comparable<AssociatedProbe> {

    private String serial;
    private long timeAddedMillis;
    private String alias;

    /*
        GETTERS/SETTERS
     */
    public String getSerial() {
        return serial;
    }

    public void setSerial(final String serial) {
        this.serial = serial;
    }

    public long getTimeAddedMillis() {
        return this.timeAddedMillis;
    }

    public void setTimeAddedMillis(final long timeAddedMillis) {
        this.timeAddedMillis = timeAddedMillis;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /*
        OVERRIDDEN METHODS
     */
    @Override
    public int compareTo(AssociatedProbe another) {
        // Uses relational tests instead of subtracting, so large millisecond gaps cannot overflow
        // an int; earlier-added probes sort first.
        return (this.timeAddedMillis > another.getTimeAddedMillis()) ? 1 : (this.timeAddedMillis < another.getTimeAddedMillis() ? -1 : 0);
    }

    public static boolean isProbeAssociated(final ProbeData probe, final Context context) {
        final boolean isAssociated;

        // Loads every stored row on each call and scans them in order, returning true at the first
        // matching serial; each stored row needs a non-null serial because it is the receiver of
        // equals.
        final List<AssociatedProbe> associatedProbes = new AssociatedProbeDatabaseAdapter(context).findAll(null);

        for (AssociatedProbe assProbe : associatedProbes) {
            if (assProbe.getSerial().equals(probe.getSerialNumber())) {
                isAssociated = true;
                return isAssociated;
            }
        }

        isAssociated = false;

        return isAssociated;
    }
}
