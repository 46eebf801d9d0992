/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

import java.util.Map;

public class AuditQP extends Audit {
    public AuditQP(Map<String, Integer> unitCounts) {
        super(unitCounts);
    }

    public int getLast100() { return count("Last100"); }
    public int getMotorStarts() { return count("MotorStarts"); }
    public int getDocsStacked() { return count("DocsStacked"); }
    public int getDocsEscrow() { return count("DocsEscrow"); }
    public int getDocsRecognition() { return count("DocsRecognition"); }
    public int getDocsValidated() { return count("DocsValidated"); }
    public int getDocsRecReject() { return count("DocsRecReject"); }
    public int getDocsSecReject() { return count("DocsSecReject"); }
    public int getDocsOrientReject() { return count("DocsOrientReject"); }
    public int getDocsDisabledReject() { return count("DocsDisabledReject"); }
    public int getDocsFFReject() { return count("DocsFFReject"); }
    public int getDocsWhileDisabled() { return count("DocsWhileDisabled"); }
    public int getDocsHostReject() { return count("DocsHostReject"); }
}
