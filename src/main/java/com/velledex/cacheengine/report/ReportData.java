package com.velledex.cacheengine.report;

import com.velledex.settings.CacheStats;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * What one StatsReport.buildReport run gathered: the per-section domain rows, the account rows
 * and the totals.
 */
public class ReportData {
    public TreeMap<String, HashMap<String, CacheStats>> sections;
    public List<CacheStats> accountStats;
    public TotalsRow totals;
}
