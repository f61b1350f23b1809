package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

  @Test
  public void enablingAsksForConsentAndAGrantOpensTheHome() {
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();

    activity.findViewById(R.id.enable_vpn_button).performClick();
    Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("consent", consent.getAction());

    shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
    assertEquals(VpnSimpleCacheFrontActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void learnMoreOpensItsPage() {
    ShadowVpnService.setPrepareResult(new Intent("consent"));
    VpnActivity activity = Robolectric.buildActivity(VpnActivity.class).setup().get();
    TextView learnMore = activity.findViewById(R.id.vpn_activity_learn_more);
    URLSpan[] links = ((Spanned) learnMore.getText()).getSpans(0, learnMore.length(), URLSpan.class);

    links[0].onClick(learnMore);
    Intent page = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals("http://www.vendor.example/android-faqs/", page.getDataString());
  }
}
