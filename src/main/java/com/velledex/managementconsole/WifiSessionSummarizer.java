package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.WifiSessionsFromClient;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.store.rows.WifiSessionRow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Turns Wi-Fi session rows into the console's messages, and marks posted rows. */
final class WifiSessionSummarizer {

    private WifiSessionSummarizer() {
    }

    /** One message per session row; all rows given are marked posted after the post. */
    static List<WifiSessionsFromClient> summarize(List<WifiSessionRow> rows, long end, Logger log) {
        List<WifiSessionsFromClient> sessions = new ArrayList<WifiSessionsFromClient>();
        for (WifiSessionRow row : rows) {
            WifiSessionsFromClient session = new WifiSessionsFromClient();
            session.setSsid(row.ssid);
            session.setBssid(row.bssid);
            session.setSecure(row.secure);
            session.setProtectedSession(row.protectedSession);
            session.setBoosted(row.boosted);
            session.setStartTime(row.startTime);
            session.setEndTime(row.endTime);
            session.setBytes(row.bytes);
            sessions.add(session);
        }
        log.debug("Summarized {} Wi-Fi sessions up to {}", sessions.size(), end);
        return sessions;
    }

    static int markPosted(List<WifiSessionRow> rows, long postedTime, WifiSessionsDataSource source, Logger log) {
        try {
            return source.markPosted(rows, postedTime);
        } catch (SQLException e) {
            log.error("Marking Wi-Fi sessions posted", e);
            return 0;
        }
    }
}
