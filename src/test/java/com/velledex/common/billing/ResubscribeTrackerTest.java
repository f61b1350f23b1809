package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.License;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResubscribeTrackerTest {

    private static License license(String productId, String licenseId) {
        License license = new License();
        license.productId = productId;
        license.licenseId = licenseId;
        return license;
    }

    @Test
    public void anAddedLicenceIsPendingWhateverItsCaseAndOthersAreNot() {
        ResubscribeTracker tracker = new ResubscribeTracker(BillingUtilsTest.settings());
        assertFalse(tracker.isPendingResubscribe(license("SW", "Monthly")));

        tracker.addResubscribe(license("SW", "Monthly"));
        tracker.addResubscribe(license("SW", "Yearly"));

        assertTrue(tracker.isPendingResubscribe(license("sw", "MONTHLY")));
        assertTrue(tracker.isPendingResubscribe(license("SW", "Yearly")));
        assertFalse(tracker.isPendingResubscribe(license("SW", "Daily")));
    }
}
