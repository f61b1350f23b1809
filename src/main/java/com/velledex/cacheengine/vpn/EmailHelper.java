package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Sends the activation email to the configured recipients through the user's mail app, once the
 * device has its AOID.
 */
public class EmailHelper {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(EmailHelper.class.getSimpleName());

    private final SettingsStore settings;
    private final Activity activity;

    public EmailHelper(SettingsStore settings, Activity activity) {
        this.settings = settings;
        this.activity = activity;
    }

    /**
     * Opens a mail composer addressed to the recipients, with the AOID in the body, and records
     * ACTIVATION_EMAIL_SENT so it is offered once.
     */
    public void sendActivationEmail() {
        String[] recipients = MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients();
        long aoid = settings.getLong(PreferenceKey.AOID);
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.activation_email_subject));
        email.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.activation_email_body, String.valueOf(aoid)));
        log.warn("sendActivationEmail to {} recipients, AOID {}", recipients.length, aoid);
        settings.putBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT, true);
        activity.startActivity(Intent.createChooser(email, activity.getString(R.string.activation_email_chooser)));
    }
}
