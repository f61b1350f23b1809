/*
 * Shows a single dialog asking whether to proceed to a blocked domain or block it, with the domain
 * and optional request id taken from the launching intent. The dialog text names the app, the
 * safe-web feature, the domain's category as looked up in the blacklist, and the domain.
 * Proceeding calls applyDecision(false) and blocking calls blockDomain, and both then finish. If
 * the activity pauses before either button is pressed, applyDecision(true) runs and the activity
 * finishes, so leaving without choosing counts as blocked.
 */
package com.velledex.cacheengine.app.blacklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class DomainBlacklistDialogActivity extends Activity {
  protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(DomainBlacklistDialogActivity.class.getName());
  protected FeatureUIConfig.SafeWebFeatureUIConfig safeWebConfig;
  @Inject protected DomainBlacklist blacklistLookup;
  /**
   * Keeps the dialog from being rebuilt and shown again on every onResume.
   */
  private boolean dialogShown = false;
  /**
   * Set before finish, so the onPause that follows finish does not also apply the blocked
   * decision.
   */
  private boolean userDecided = false;
  protected String domain = null;
  protected Integer requestId = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(this.getApplicationContext()).getComponent()).inject(this);
    safeWebConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSafeWebFeatureUI();
    setContentView(R.layout.unsecured_wifi_network_activity);
    Intent intent = getIntent();
    if (intent != null) {
      domain = intent.getStringExtra("domain");
      int request = intent.getIntExtra("request_id", -1);
      // -1 serves as the "absent" marker. A missing extra, or one actually equal to -1, leaves
      // requestId null.
      if (request != -1) requestId = request;
      LOGGER.warn("onCreate: domain=" + domain);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A null or empty domain shows no dialog at all.
    if (!dialogShown && domain != null && !domain.isEmpty()) {
      String blockCategory = getCategoryText();
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
              R.style.myDialog));
      // The prompt resource is formatted with app name, feature name, category and domain in that
      // order, and Html.fromHtml renders any markup it contains.
      builder.setTitle(R.string.block_dialog_header)
          .setMessage(
              Html.fromHtml(String.format(getString(R.string.block_dialog_prompt),
                      CacheUtilities.getApplicationName(this), safeWebConfig.getFeatureName(), blockCategory, domain)))
          .setPositiveButton(R.string.block_dialog_proceed_button,
              new DialogInterface.OnClickListener() {
                public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                                    @SuppressWarnings("unused") int which) {
                  userDecided = true;
                  applyDecision(false);
                  finish();
                }
              })
          .setNegativeButton(R.string.block_dialog_block_button,
              new DialogInterface.OnClickListener() {
                public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                                    @SuppressWarnings("unused") int which) {
                  userDecided = true;
                  blockDomain();
                  finish();
                }
              }).setCancelable(false);
      builder.show();
      dialogShown = true;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Any pause without a button press, such as switching apps, applies the blocked decision and
    // closes the screen.
    if (!userDecided) {
      applyDecision(true);
      finish();
    }
  }

  protected abstract void blockDomain();

  protected abstract void applyDecision(boolean domainBlocked);

  private String getCategoryText() {
    // The default category text is kept when the lookup throws SQLException.
    String result = getString(R.string.default_safe_web_category);
    try {
      BlacklistConfig.BlacklistCategories category = blacklistLookup.getCategory(domain);
      // Only the porn, malware and phishing categories get their own text, and every other
      // category falls back to the default.
      switch (category) {
        case CATEGORY_PORN:
          result = getString(R.string.safe_web_category_porn);
          break;
        case CATEGORY_MALWARE:
          result = getString(R.string.safe_web_category_malware);
          break;
        case CATEGORY_PHISHING:
          result = getString(R.string.safe_web_category_phishing);
          break;
        default:
          result = getString(R.string.default_safe_web_category);
      }
    } catch (SQLException e) {
      LOGGER.warn("Error looking up domain category", e);
    }
    return result;
  }
}
