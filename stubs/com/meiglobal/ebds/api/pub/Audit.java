/* Stand-in for the MEI EBDS library (no registry serves it): see Acceptor and the README. */
package com.meiglobal.ebds.api.pub;

import java.util.HashMap;
import java.util.Map;

/** The unit's audit counters, as they were when read. */
abstract class Audit {
    private final Map<String, Integer> counts;

    Audit(Map<String, Integer> unitCounts) {
        counts = new HashMap<>(unitCounts);
    }

    int count(String name) {
        return counts.getOrDefault(name, 0);
    }
}
