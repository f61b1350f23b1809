package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.License;

import java.util.HashMap;

import org.junit.Test;

public class ResubscribeTrackerTest {

    private static License license(String productId, String licenseId) {
        License license = new License();
        license.productId = productId;
        license.licenseId = licenseId;
        return license;
    }

    @Test
    public void anAddedLicenceIsPendingWhateverItsCaseAndOthersAreNot() {
        ResubscribeTracker tracker = new ResubscribeTracker(MapSettings.over(new HashMap<>()));
        assertFalse(tracker.isPendingResubscribe(license("SW", "Monthly")));

        tracker.addResubscribe(license("SW", "Monthly"));
        tracker.addResubscribe(license("SW", "Yearly"));

        assertTrue(tracker.isPendingResubscribe(license("sw", "MONTHLY")));
        assertTrue(tracker.isPendingResubscribe(license("SW", "Yearly")));
        assertFalse(tracker.isPendingResubscribe(license("SW", "Daily")));
    }
}
