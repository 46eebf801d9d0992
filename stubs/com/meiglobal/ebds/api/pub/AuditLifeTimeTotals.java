/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

import java.util.Map;

public class AuditLifeTimeTotals extends Audit {
    public AuditLifeTimeTotals(Map<String, Integer> unitCounts) {
        super(unitCounts);
    }

    public int getDataMap() { return count("DataMap"); }
    public int getOpHours() { return count("OpHours"); }
    public int getMotStart() { return count("MotStart"); }
    public int getEscrow() { return count("Escrow"); }
    public int getRecognized() { return count("Recognized"); }
    public int getValidated() { return count("Validated"); }
}
