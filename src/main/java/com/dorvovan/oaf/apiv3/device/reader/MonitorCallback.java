/*
 * Lets a monitor report its result together with itself, so the handler can skip halting that
 * monitor.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface MonitorCallback {
    void onResult(SlotMonitor monitor, SearchResult result);
}
