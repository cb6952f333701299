/*
 * Represents a component version as major, minor, year, fixpack and patch numbers, with an
 * optional three-part semantic string for Integration Factory components. parseFrom reads the
 * dotted forms and toString writes them back. compare orders versions field by field, and the
 * boolean helpers and getLatestVersionFrom build on it. Equality, hashing and ordering use only
 * the five numbers.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.util.List;
import java.util.Objects;

public class EMComponentVersion {
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(EMComponentVersion.class.getName());

    /**
     * getLatestVersionFrom returns this for a null or empty list.
     */
    public static final EMComponentVersion NO_VERSION = new EMComponentVersion(0, 0, 0, 0, 0);
    public static final EMComponentVersion SAAS_20_080 = new EMComponentVersion(9, 0, 20, 0, 80);
    /**
     * Fixpack 1 with patch 80, printed as 9.0.20.180.
     */
    public static final EMComponentVersion SAAS_20_180 = new EMComponentVersion(9, 0, 20, 1, 80);
    public static final EMComponentVersion SAAS_20_280 = new EMComponentVersion(9, 0, 20, 2, 80);
    public static final EMComponentVersion EM_21_000 = new EMComponentVersion(9, 0, 21, 0, 0);

    /**
     * A patch at or above this value marks a version as SaaS; every SAAS_ constant uses exactly
     * 80.
     */
    public static final int SAAS_PATCH_NUMBER = 80;
    /**
     * These defaults apply to the no-argument constructor and so to every builder: unset builder
     * fields read 9, 0, 20, 0 and 0.
     */
    private int major = 9;
    private int minor = 0;
    private int year = 20;
    private int fixpack = 0;
    private int patch = 0;

    /** If this versions come from an IF component, this String contains the Semantic Version */
    private String semanticVer;

    /**
     * build returns the same object each time, so builder calls made after build change the
     * version already handed out; use one builder per version.
     */
    public static class EMComponentVersionBuilder {
        private EMComponentVersion object = new EMComponentVersion();

        public EMComponentVersionBuilder major(int major) {
            object.major = major;
            return this;
        }

        public EMComponentVersionBuilder minor(int minor) {
            object.minor = minor;
            return this;
        }

        public EMComponentVersionBuilder year(int year) {
            object.year = year;
            return this;
        }

        public EMComponentVersionBuilder fixpack(int fixpack) {
            object.fixpack = fixpack;
            return this;
        }

        /**
         * The argument fills the patch field.
         */
        public EMComponentVersionBuilder patch(int build) {
            object.patch = build;
            return this;
        }

        public EMComponentVersionBuilder semanticVersion(String sem) {
            object.semanticVer = sem;
            return this;
        }

        public EMComponentVersion build() {
            return object;
        }
    }

    public EMComponentVersion() {

    }

    /**
     * Compare this version to {@code rhs}.
     *
     * @param rhs The version to which this version should be compared
     * @return < 0 if less than, 0 if equal, > 0 if greater than
     */
    public int compare(EMComponentVersion rhs) {
        // This shortcut uses equals, which ignores semanticVer, so two versions that differ only
        // in that string compare as 0.
        if (this.equals(rhs)) {
            return 0;
        }
        // Fields are compared in the order major, minor, year, fixpack, patch, and the first
        // difference decides. Only -1, 0 or 1 is ever returned, which the == 1 and == -1 tests
        // below rely on.
        if (this.major < rhs.major) {
            return -1;
        }
        if (this.major > rhs.major) {
            return 1;
        }
        if (this.minor < rhs.minor) {
            return -1;
        }
        if (this.minor > rhs.minor) {
            return 1;
        }
        if (this.year < rhs.year) {
            return -1;
        }
        if (this.year > rhs.year) {
            return 1;
        }
        if (this.fixpack < rhs.fixpack) {
            return -1;
        }
        if (this.fixpack > rhs.fixpack) {
            return 1;
        }
        if (this.patch < rhs.patch) {
            return -1;
        }
        if (this.patch > rhs.patch) {
            return 1;
        }
        return 0;
    }

    /**
     * Is this version greater than {@code version}.
     *
     * @param version The version with which to compare to.
     * @return true if this version is greater than {@code version}
     */
    public boolean isSuperiorTo(EMComponentVersion version) {
        return compare(version) == 1;
    }

    /**
     * Is this version greater than or equal to {@code version}.
     *
     * @param version The version with which to compare to.
     * @return true if this version is greater than or equal to {@code version}
     */
    public boolean isAtLeast(EMComponentVersion version) {
        return compare(version) >= 0;
    }

    /**
     * Is this version less than {@code version}.
     *
     * @param version The version with which to compare to.
     * @return true if this version is less than {@code version}.
     */
    public boolean isInferiorTo(EMComponentVersion version) {
        return compare(version) == -1;
    }

    /**
     * Is this version less than or equal to {@code version}.
     *
     * @param version The version with which to compare to.
     * @return true if this version is less than or equal to {@code version}.
     */
    public boolean isUpOrEqualTo(EMComponentVersion version) {
        return compare(version) <= 0;
    }

    public boolean isSaasVersion() {
        return this.patch >= SAAS_PATCH_NUMBER;
    }

    public EMComponentVersion(int major, int minor, int year, int fixpack, int patch) {
        this.major = major;
        this.minor = minor;
        this.year = year;
        this.fixpack = fixpack;
        this.patch = patch;
    }

    /**
     * Version of new IFs have a different format (3 numbers instead of 4)
     * @return true if the format is the one used for IFs
     */
    private boolean isIfVersion(){
        // A null or empty semantic string, or one with other than three dot-separated parts, gives
        // false, and toString then uses the numeric form.
        return (semanticVer!=null && !semanticVer.isEmpty() && semanticVer.split("\\.").length==3);
    }

    /**
     * Parses a string of the form xx.xx.xx.x[x]xx
     *
     * @param EMComponentVersionStr the string representation of an EMComponentVersion
     * @return an EMComponentVersion corresponding to the string or throw an exception
     */
    public static EMComponentVersion parseFrom(String EMComponentVersionStr) {
        // A null string fails here with NullPointerException, and a non-numeric part fails in
        // Integer.parseInt with NumberFormatException.
        String[] parts = EMComponentVersionStr.split("\\.");
        if (parts.length==3)
        {
            //9.0.2;
            return new EMComponentVersion.EMComponentVersionBuilder()
                    .major(Integer.parseInt(parts[0]))
                    .minor(Integer.parseInt(parts[1]))
                    .year(Integer.parseInt(parts[2]))
                    .semanticVersion(EMComponentVersionStr)
                    .build();
        }
        else if(parts.length==4) {
            //9.0.21.000
            return new EMComponentVersion.EMComponentVersionBuilder().major(Integer.parseInt(parts[0]))
                    .minor(Integer.parseInt(parts[1]))
                    .year(Integer.parseInt(parts[2]))
                    .fixpack(Integer.parseInt(parts[3]) / 100)
                    .patch(Integer.parseInt(parts[3]) % 100)
                    .build();
        }
        else
        {
            // Any other number of parts, including a single number, is rejected.
            throw new IllegalArgumentException("Illegal argument: "+EMComponentVersionStr);
        }

    }

    @Override
    public String toString() {
        if(isIfVersion()) {
            return semanticVer;
        }
        else {
            return String.format("%d.%d.%d.%d%02d", major, minor, year, fixpack, patch);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EMComponentVersion other = (EMComponentVersion) o;
        // semanticVer is left out, matching hashCode, so a version parsed from 9.0.2 equals one
        // built from the numbers 9, 0, 2, 0, 0.
        return major == other.major &&
                minor == other.minor &&
                year == other.year &&
                fixpack == other.fixpack &&
                patch == other.patch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, year, fixpack, patch);
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getFixpack() {
        return fixpack;
    }

    public void setFixpack(int fixpack) {
        this.fixpack = fixpack;
    }

    public int getPatch() {
        return patch;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public String getSemanticVer() {
        return semanticVer;
    }

    public void setSemanticVer(String semanticVer) {
        this.semanticVer = semanticVer;
    }

    public static EMComponentVersion getLatestVersionFrom(List<EMComponentVersion> versions) {
        if (versions == null || versions.isEmpty()) {
            logger.debug("No versions provided.");
            return EMComponentVersion.NO_VERSION;
        }

        // Starts from the first element and replaces it only with a strictly greater version, so
        // among equal versions the earliest in the list is returned.
        EMComponentVersion latestVersion = versions.get(0);
        for (EMComponentVersion v : versions) {
            logger.debug("Comparing " + v + " with " + latestVersion);
            if (v.isSuperiorTo(latestVersion)) {
                logger.debug(v + " is superior to " + latestVersion);
                latestVersion = v;
            }
        }
        logger.debug("Returned latest version is " + latestVersion);
        return latestVersion;
    }

}
