package com.velledex.cacheengine.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velledex.resources.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheFrontButtonTest {

  @Test
  public void aFeatureRowShowsItsTextsStateAndTakesTapsOnItsContainer() {
    Context context = RuntimeEnvironment.getApplication();
    CacheFrontButton button = new CacheFrontButton(context);
    final AtomicInteger taps = new AtomicInteger();
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        taps.incrementAndGet();
      }
    });
    button.set(R.drawable.secure_wifi_on, "Secure Wi-Fi", "3 sessions secured");
    button.setNextItemVisible(false);

    button.setTitleColor(true);
    assertEquals(Color.BLACK, ((TextView) button.findViewById(R.id.title)).getCurrentTextColor());
    button.setTitleColor(false);
    assertEquals(ContextCompat.getColor(context, R.color.gray_margin_color),
        ((TextView) button.findViewById(R.id.title)).getCurrentTextColor());
    assertEquals("3 sessions secured", ((TextView) button.findViewById(R.id.description)).getText().toString());
    assertEquals(View.GONE, button.findViewById(R.id.nextItem).getVisibility());

    button.performClick();
    assertEquals(0, taps.get());
    button.findViewById(R.id.container).performClick();
    assertEquals(1, taps.get());
  }
}
