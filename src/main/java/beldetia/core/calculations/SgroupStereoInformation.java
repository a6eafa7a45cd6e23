/*
 * Orders Sgroups by a location in space, falling back to the next axis when two values are within
 * 1e-5 of each other. Equality and hash code depend only on the identity of the Sgroup.
 */
package beldetia.core.calculations;

import beldetia.struc.DPoint3;
import beldetia.struc.Sgroup;

public class SgroupStereoInformation implements Comparable<SgroupStereoInformation>{

    private static final double EPSILON = 0.00001;
    private final Sgroup sgroup;
    private final DPoint3 location;

    public SgroupStereoInformation(Sgroup sgroup, DPoint3 location) {
        this.sgroup = sgroup;
        this.location = location;
    }

    public SgroupStereoInformation(Sgroup sgroup) {
        this.sgroup = sgroup;
        this.location = new DPoint3();
    }

    /**
     * A higher y sorts first, then a lower x, then a higher z. For example, a location at y=1
     * sorts before one at y=0, because compareTo returns -1. Two entries at the same location
     * compare as 0 even when equals reports their Sgroups as different.
     */
    @Override
    public int compareTo(SgroupStereoInformation ssi) {
        if (location.y < ssi.location.y && hasRealDiff(location.y, ssi.location.y)) {
            return 1;
        } else if (!hasRealDiff(location.y, ssi.location.y) && location.x > ssi.location.x && hasRealDiff(location.x, ssi.location.x)) {
            return 1;
        } else if (!hasRealDiff(location.y, ssi.location.y) && !hasRealDiff(location.x, ssi.location.x) && location.z < ssi.location.z && hasRealDiff(location.z, ssi.location.z)) {
            return 1;
        } else if (!hasRealDiff(location.y, ssi.location.y) && !hasRealDiff(location.x, ssi.location.x) && !hasRealDiff(location.z, ssi.location.z)) {
            return 0;
        } else {
            return -1;
        }
    }

    private boolean hasRealDiff(double d1, double d2) {
        return Math.abs(d1 - d2) > EPSILON;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SgroupStereoInformation) {
            return this.sgroup == ((SgroupStereoInformation)obj).sgroup;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return sgroup.hashCode();
    }

    public Sgroup getSgroup() {
        return sgroup;
    }
}
