/*
 * Splits a dotted version string into major, minor and maintenance parts and records whether it
 * ends in -SNAPSHOT. It keeps the original text for toString. The int getters parse the stored
 * part on each call and throw NumberFormatException when that part is null or not numeric.
 */
package ru.ralvotec.workspace.updater;

class VersionData {
    private String major;
    private String minor;
    private String maintenance;
    private boolean snapshot;

    private String version;

    VersionData(String version) {
        this.version = version;

        snapshot = version.endsWith("-SNAPSHOT");
        String[] parts = version.split("\\.");
        if (parts.length > 0) {
            major = parts[0];
        }
        if (parts.length > 1) {
            minor = parts[1];
        }
        if (parts.length > 2) {
            maintenance = parts[2];
            if (snapshot) {
                // Only the third part has the suffix cut off, so 1.6.3-SNAPSHOT gives a
                // maintenance part of 3, while snapshot stays true.
                maintenance = maintenance.substring(0, maintenance.length() - "-SNAPSHOT".length());
            }
        }
    }

    public String getMajor() {
        return major;
    }

    public int getMajorAsint() {
        return Integer.parseInt(major);
    }

    public String getMinor() {
        return minor;
    }

    public int getMinorAsint() {
        return Integer.parseInt(minor);
    }

    public String getMaintenance() {
        return maintenance;
    }

    public int getMaintenanceAsint() {
        return Integer.parseInt(maintenance);
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    @Override
    public String toString() {
        return version;
    }

}
