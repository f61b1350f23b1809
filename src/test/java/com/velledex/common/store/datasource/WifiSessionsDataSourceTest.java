package com.velledex.common.store.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.common.store.rows.WifiSessionRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiSessionsDataSourceTest {

    @Test
    public void sessionsAndAccessPointsAreStoredAndMarkedPosted() throws Exception {
        DataUsageDataSourceFactory factory = DataUsageDataSourceFactoryTest.newFactory();
        WifiSessionsDataSource sessions = factory.getWifiSessionSource();
        NetworkAccessPointDataSource accessPoints = factory.getNetworkAccessPointDataSource();
        sessions.ensureOpen();
        WifiSessionRow session = new WifiSessionRow();
        session.ssid = "Cafe";
        session.protectedSession = true;
        session.startTime = 1000;
        session.endTime = 61000;
        sessions.insert(session);
        NetworkAccessPointRow accessPoint = new NetworkAccessPointRow();
        accessPoint.apType = "WIFI";
        accessPoint.networkAccessPointId = "aa:bb:cc:dd:ee:ff";
        accessPoint.latitude = 47.5;
        long id = accessPoints.insert(accessPoint).id;

        List<WifiSessionRow> toPost = sessions.getRowsToPost();
        assertEquals(1, toPost.size());
        assertEquals("Cafe", toPost.get(0).ssid);
        assertTrue(toPost.get(0).protectedSession);
        assertEquals(61000, toPost.get(0).endTime);
        assertEquals(47.5, accessPoints.findById(id).latitude, 0);

        assertEquals(1, sessions.markPosted(toPost, 99000));
        assertEquals(1, accessPoints.markPosted(accessPoints.getRowsToPost(), 99000));
        assertTrue(sessions.getRowsToPost().isEmpty());
        assertTrue(accessPoints.getRowsToPost().isEmpty());
        assertEquals(1, accessPoints.clearPosted());
        assertEquals(1, accessPoints.getRowsToPost().size());
    }
}
