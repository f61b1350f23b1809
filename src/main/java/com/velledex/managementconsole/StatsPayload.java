package com.velledex.managementconsole;

import com.velledex.agent.messaging.model.MoboManagerResult;

/** A stats post: the message sent and the batch it was built from. */
public class StatsPayload {
    public final StatsBatch batch;
    public final MoboManagerResult result;

    public StatsPayload(StatsBatch batch, MoboManagerResult result) {
        this.batch = batch;
        this.result = result;
    }
}
