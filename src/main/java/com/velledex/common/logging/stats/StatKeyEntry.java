package com.velledex.common.logging.stats;

import java.util.ArrayList;
import java.util.List;

/** The samples taken for one key and not posted yet. */
public class StatKeyEntry {
    public final StatKey statKey;
    public final List<StatSample> samples = new ArrayList<StatSample>();

    public StatKeyEntry(StatKey statKey) {
        this.statKey = statKey;
    }
}
