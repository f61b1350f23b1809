package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.manager.ServiceManager;

/**
 * The VPN client's site-blocking prompt: hands the user's decision to the VPN service as command
 * 200 (proceed) or 201 (cancel), with the BlacklistRequest text "domain[,requestId]".
 */
public class VpnDomainBlacklistDialogActivity extends DomainBlacklistDialogActivity {
  @Override
  protected void blockDomain() {
    applyDecision(true);
  }

  @Override
  protected void applyDecision(boolean domainBlocked) {
    if (domain == null) {
      return;
    }
    String text = requestId == null ? domain : domain + "," + requestId;
    ServiceManager.sendCommandWithExtra(this, domainBlocked ? 201 : 200, "string", text);
  }
}
