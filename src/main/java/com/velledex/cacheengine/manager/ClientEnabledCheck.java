/*
 * Scheduled task that reconciles the client's enabled state with the management console (MMC).
 * Each run first reports a user-disabled client, or a background-execution-limit detection not yet
 * delivered, to the MMC. Then, once the engine is ready, it asks the MMC whether a client it had
 * disabled is enabled again, and starts the engine if so. All state lives in the SettingsStore.
 * Both remote calls run synchronously, and every failure is logged and turned into false rather
 * than thrown.
 */
package com.velledex.cacheengine.manager;

import static com.velledex.settings.PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED;
import static com.velledex.settings.PreferenceKey.BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED;
import static com.velledex.settings.PreferenceKey.DISABLED_EXCESSIVE_RESTARTS;
import static com.velledex.settings.PreferenceKey.ENABLED;
import static com.velledex.settings.PreferenceKey.LICENSE_ACTIVE;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.managementconsole.MmcRegistration;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.managementconsole.MmcClient;
import com.velledex.settings.Callback;
import com.velledex.settings.ScheduledTask;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import org.slf4j.Logger;

public class ClientEnabledCheck implements ScheduledTask, Runnable
{
	private static final Logger log = LoggerProvider.INSTANCE.getLogger(ClientEnabledCheck.class.getSimpleName());

	private final EngineStarter engine;
	private final ConnectionPolicy connectionInfo;
	final SettingsStore settings;
	private final com.velledex.cache.TelephonyManager2 phoneNumberProvider;

	public ClientEnabledCheck(EngineStarter engine, ConnectionPolicy connectionInfo,
							  SettingsStore settings, com.velledex.cache.TelephonyManager2 phoneNumberProvider)
	{
		this.engine = engine;
		this.connectionInfo = connectionInfo;
		this.settings = settings;
		this.phoneNumberProvider = phoneNumberProvider;
	}

	/**
	 * Returns true only after a successful check that re-enabled the client; skipped checks and
	 * failures return false, and run() ignores the value.
	 */
	private Boolean checkEnabledWithMmc()
	{
		// With the Wi-Fi-only setting, the check is skipped on any non-Wi-Fi connection.
		if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly())
		{
			final ConnectionType currentNetworkType = connectionInfo.getActiveType();
			if (currentNetworkType != ConnectionType.WIFI)
			{
				log.debug("Skipping client enabled check, ConnectionType=" + currentNetworkType);
				return false;
			}
		}

		// There is nothing to ask when the MMC has not disabled this client.
		if (!settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED))
		{
			return false;
		}

		try
		{
			log.debug("Check with MMC for enabled client");
			Map<String, String> params = MmcRequests.createParams(settings.getString(PreferenceKey.MMC_AGENT_GUID));

			String ownerGuid = getOwnerGuid();
			params.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
			params.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

			AgentControlMessage resp =
					new MmcClient().call("checkClientEnabled", settings.getString(PreferenceKey.MMC_ADDRESS), params, null, true);
			String isEnabled = (String) resp.getHeader(AgentRequestHeader.UPDATED);
			String agentGuid = resp.getAgentGuid();
			String responseCode = resp.getResponseCode();

			// The UPDATED header is checked before the response code, so a non-200 reply without
			// that header reports the missing flag instead of the error code.
			if (isEnabled == null || isEnabled.equals(""))
			{
				throw new RuntimeException("Updated flag missing (response: " + responseCode + ", agentGuid:" +
						agentGuid + ") server response:"+
						(resp.getContentText() != null ? resp.getContentText() : ""));
			}

			if (responseCode == null || responseCode.equals(""))
			{
				throw new RuntimeException("Missing response code.");
			}
			else if (!responseCode.equals("200"))
			{
				throw new RuntimeException("Exception on server side, error code: " + responseCode);
			}

			// Boolean.valueOf treats only "true", in any case, as true; any other value leaves the
			// client disabled.
			Boolean enabled = Boolean.valueOf(isEnabled);
			if (enabled)
			{
				log.warn("Client enabled - activate the client!");
				settings.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, false);

				// Clearing the MMC flag unblocks the client, but the engine is started only if the
				// user's ENABLED setting is also on.
				if (settings.getBoolean(PreferenceKey.ENABLED))
				{
					engine.start();
				}
			}
			return enabled;
		}
		catch (Throwable ex)
		{
			log.error(ex.toString(), ex);
			return false;
		}
	}

	/**
	 * Sends the userDisabledCacheFront report and delivers the outcome to the callback
	 * synchronously: true only for response code 200, false for any failure.
	 */
	private void reportUserDisabled(Callback<Boolean> result)
	{
		try
		{
			log.warn("Report user disabled client to MMC, excessiveRestarts={}, backgroundExecutionLimits={}, licenseActive={}",
							 settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS),
							 settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED),
							 settings.getBoolean(PreferenceKey.LICENSE_ACTIVE));

			String ownerGuid = getOwnerGuid();
			Map<String, String> params = MmcRequests.createParams(settings.getString(PreferenceKey.MMC_AGENT_GUID));

			String unencryptedPhone = MmcRegistration.resolvePhoneNumber(
					phoneNumberProvider.getSubscriberInfo(),
					phoneNumberProvider.getPhoneNumber(true),
					settings).number;

			// When both config flags allow it, the resolved number is replaced by the raw one from
			// the telephony provider, and its "NULL" string is sent as empty.
			if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc() &&
					MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmcWhenDisabled())
			{
				unencryptedPhone = phoneNumberProvider.getPhoneNumber(true);
				if (unencryptedPhone.equals("NULL"))
				{
					unencryptedPhone = "";
				}
			}

			params.put(AgentRequestHeader.PHONE_NUMBER.getToken(), unencryptedPhone);
			params.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
			params.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
			// Reason precedence: excessive restarts wins; otherwise background limits are reported
			// with or without an active license; otherwise the value is empty. E.g.
			// restarts=false, limits=true, license=false gives "background execution limits, no
			// purchase".
			params.put(AgentRequestHeader.AUTO_DISABLED.getToken(),
							   settings.getBoolean(DISABLED_EXCESSIVE_RESTARTS) ? "excessive restarts" :
							   										settings.getBoolean(BACKGROUND_EXECUTION_LIMITS_DETECTED) ?
							   												settings.getBoolean(LICENSE_ACTIVE) ?
							   													"background execution limits, but license active" :
																			"background execution limits, no purchase" :
																											"");

			AgentControlMessage resp = new MmcClient().call("userDisabledCacheFront",
														settings.getString(PreferenceKey.MMC_ADDRESS), params, null, true);
			String responseCode = resp.getResponseCode();
			if (responseCode == null || responseCode.equals(""))
			{
				throw new RuntimeException("Missing response code.");
			}
			else if (!responseCode.equals("200"))
			{
				throw new RuntimeException("Exception on server side, error code: " + responseCode);
			}

			result.callback(true);
		}
		catch (Throwable th)
		{
			log.warn(th.toString(), th);
			result.callback(false);
		}

	}

	private String getOwnerGuid()
	{
		String ownerGuid = settings.getString(PreferenceKey.MMC_OWNER_GUID);
		// A missing or empty stored owner GUID falls back to the default from the global config.
		if (ownerGuid == null || ownerGuid.length() == 0)
		{
			log.error("No MCOG found - Using Mobolize default owner guid.");
			ownerGuid = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
		}

		return ownerGuid;
	}

	@Override
	public void run()
	{
		boolean enabled = settings.getBoolean(ENABLED);
		// A user-disabled client means ENABLED is false, the key is actually stored rather than
		// defaulted, and the settings are initialized.
		boolean isUserDisabledClient = !enabled && settings.contains(ENABLED) && (settings.isInitialized());
		if (isUserDisabledClient)
		{
			reportUserDisabled(new Callback<Boolean>()
			{
				@Override
				public void callback(Boolean result)
				{
					// Rechecks the same condition with the captured enabled value, then marks the
					// limit report as delivered whatever result the MMC call gave.
					if (!enabled && settings.contains(ENABLED) && settings.isInitialized())
					{
						settings.setBoolean(BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED, true);
					}
				}
			});
		}
		
		// Read after the first report, so when that path has already set
		// BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED this second report is skipped; e.g. a
		// user-disabled, initialized client with limits detected is reported once.
		boolean isReportedToMmc = settings.getBoolean(BACKGROUND_EXECUTION_LIMITS_DETECTED) &&
				                  !settings.getBoolean(BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED);
		if (isReportedToMmc)
		{
			reportUserDisabled(new Callback<Boolean>()
			{
				@Override
				public void callback(Boolean result)
				{
					settings.setBoolean(BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED, true);
				}
			});
		}

		// The MMC enabled-check runs only when the engine reports ready, and its result is
		// discarded.
		if (engine.isReady())
		{
			checkEnabledWithMmc();
		}
	}

	@Override
	public final String getName() {
		return "ClientEnabledCheck";
	}
}
