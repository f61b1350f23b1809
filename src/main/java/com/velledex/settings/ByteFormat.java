package com.velledex.settings;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * The stats report as the screens read it (StatsReport is one), and the byte-count formatting of
 * the stats screens.
 */
public interface ByteFormat {

    /** Bytes protected (sent over a secured connection), in the last period or all time. */
    long formatBytes(boolean allTime);

    long getAppsProtected(boolean allTime);

    long getWebsitesProtected(boolean allTime);

    List<CacheStats> getCacheStats();

    long countSafeWebRequests(int days);

    long getCountForDays(int days);

    /** Wi-Fi boost figures of the last days; null when unknown. */
    BoostInfo getBoostInfo(int days);

    /**
     * Binary units: below 1024 as "512 B", else one decimal of KB, MB, GB or TB ("1.5 KB" for
     * 1536). A negative count keeps its sign.
     */
    static String formatBytes(long bytes) {
        long magnitude = Math.abs(bytes);
        if (magnitude < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = magnitude / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%s%.1f %s", bytes < 0 ? "-" : "", value, units[unit]);
    }

    /** Writes the lines, one a line, to dir/fileName, replacing it; a failure is logged. */
    static void writeStatsFile(File dir, String fileName, List<String> lines, Logger logger) {
        File file = new File(dir, fileName);
        try (Writer writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line);
                writer.write("\r\n");
            }
        } catch (IOException e) {
            logger.error("Writing stats file " + file, e);
        }
    }

    /** Bytes sent over boosted Wi-Fi out of all bytes of a period. */
    final class BoostInfo {
        private final long boostedBytes;
        private final long totalBytes;

        public BoostInfo(long boostedBytes, long totalBytes) {
            this.boostedBytes = boostedBytes;
            this.totalBytes = totalBytes;
        }

        public long getBoostedBytes() {
            return boostedBytes;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        /** The boosted share of all bytes, in whole percent; 0 when there were no bytes. */
        public int getPerformanceIncrease() {
            return totalBytes == 0 ? 0 : (int) (boostedBytes * 100 / totalBytes);
        }
    }
}
