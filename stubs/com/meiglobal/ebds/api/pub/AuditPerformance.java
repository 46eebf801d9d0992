/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

import java.util.Map;

public class AuditPerformance extends Audit {
    public AuditPerformance(Map<String, Integer> unitCounts) {
        super(unitCounts);
    }

    public int getCC0Rejects() { return count("CC0Rejects"); }
    public int getCC1Rejects() { return count("CC1Rejects"); }
    public int getJams() { return count("Jams"); }
    public int getJamRecovery() { return count("JamRecovery"); }
    public int getJamReject() { return count("JamReject"); }
    public int getJamStacker() { return count("JamStacker"); }
    public int getJamNotRecovery() { return count("JamNotRecovery"); }
    public int getOutOfService() { return count("OutOfService"); }
    public int getOutOfOrder() { return count("OutOfOrder"); }
    public int getOperatingHours() { return count("OperatingHours"); }
    public int getDocTooLong() { return count("DocTooLong"); }
    public int getDocTease() { return count("DocTease"); }
    public int getFailedReachEscrow() { return count("FailedReachEscrow"); }
    public int getCalibrations() { return count("Calibrations"); }
    public int getResets() { return count("Resets"); }
    public int getDownloads() { return count("Downloads"); }
    public int getCassetteFull() { return count("CassetteFull"); }
    public int getCassetteRemoved() { return count("CassetteRemoved"); }
}
