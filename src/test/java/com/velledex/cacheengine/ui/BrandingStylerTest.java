package com.velledex.cacheengine.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigParserFactoryImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandingStylerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stepOverridesWinAndTheButtonTextFallsBackToTheBrandingForeground() throws Exception {
    File yml = tmp.newFile("branding.yml");
    Files.write(yml.toPath(), ("global:\n  brandingConfig:\n    foregroundColorHex: \"#123456\"\n"
        + "  setupWizardConfig:\n    steps:\n      intro:\n        action: NO_ACTION\n"
        + "        backgroundColorHexOverride: \"#FF0000\"\n"
        + "        foregroundColorHexOverride: \"#00FF00\"\n").getBytes(StandardCharsets.UTF_8));
    GlobalConfig global = new MoboConfigParserFactoryImpl().create().loadMoboConfig(yml.getPath()).getGlobal();
    Context context = RuntimeEnvironment.getApplication();
    LinearLayout layout = new LinearLayout(context);
    Button next = new Button(context);
    TextView title = new TextView(context);
    TextView subtitle = new TextView(context);
    TextView description = new TextView(context);
    TextView fourth = new TextView(context);
    fourth.setTextColor(Color.BLUE);

    BrandingStyler.styleSetupStep(global, global.getSetupWizardConfig().getStep(0), layout, next,
        title, subtitle, description, fourth);

    assertEquals(Color.RED, ((ColorDrawable) layout.getBackground()).getColor());
    assertEquals(Color.parseColor("#123456"), next.getCurrentTextColor());
    assertEquals(Color.GREEN, title.getCurrentTextColor());
    assertEquals(Color.GREEN, description.getCurrentTextColor());
    // Only the first three views take the step's text colour.
    assertEquals(Color.BLUE, fourth.getCurrentTextColor());
  }
}
