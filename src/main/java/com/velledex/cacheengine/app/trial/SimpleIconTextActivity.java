/*
 * Shows a screen with an optional icon and HTML-formatted text under a branded app bar that
 * carries the client's logo. The static start method packs an icon resource id and a text into the
 * "icon" and "text" intent extras, and onCreate reads them back after dependency injection. The
 * options menu's report-problem item opens whatever activity class the injected client context
 * supplies.
 */
package com.velledex.cacheengine.app.trial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.ui.BrandingStyler;
import com.velledex.common.client.ClientContext;
import com.velledex.resources.R;

import javax.inject.Inject;

public class SimpleIconTextActivity extends AppCompatActivity {
  /**
   * Set by the component injection in onCreate; the logo and the report-problem target both come
   * from it, so nothing may touch it before that call.
   */
  @Inject
  ClientContext clientContext;

  /**
   * Passing -1 as iconResourceId hides the icon, because onCreate treats -1 both as the
   * missing-extra default and as "no icon".
   */
  public static void start(Activity contextActivity, int iconResourceId, String text) {
    Intent intent = new Intent(contextActivity, SimpleIconTextActivity.class);
    intent.putExtra("icon", iconResourceId);
    intent.putExtra("text", text);
    contextActivity.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
    // Layout is inflated only after injection, so clientContext is ready when the logo is set just
    // below.
    setContentView(R.layout.activity_simple_icon_text);

    ImageView logoImage = (ImageView) findViewById(R.id.logo_image);
    logoImage.setImageResource(clientContext.getLogoResId());
    BrandingStyler.styleAppBar((AppBarLayout) findViewById(R.id.appbar_layout));

    ImageView iconImageView = (ImageView) findViewById(R.id.icon);
    TextView textView = (TextView) findViewById(R.id.text);
    Intent intent = getIntent();
    // Example: start(activity, -1, "Hi") or an intent with no "icon" extra both yield -1, so the
    // image view is set to GONE and takes no space.
    int icon = intent.getIntExtra("icon", -1);
    if (icon == -1) {
      iconImageView.setVisibility(View.GONE);
    } else {
      iconImageView.setVisibility(View.VISIBLE);
      iconImageView.setImageResource(icon);
    }
    // The text is parsed as HTML, so markup such as bold tags renders instead of showing
    // literally.
    textView.setText(Html.fromHtml(intent.getStringExtra("text")));
 }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.pr_only, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_report_problem) {
      startActivity(new Intent(this, clientContext.getReportProblemActivityClass()));
    }
    // Returns true for every item, including unmatched ones, so each menu event counts as handled
    // here.
    return true;
  }
}
