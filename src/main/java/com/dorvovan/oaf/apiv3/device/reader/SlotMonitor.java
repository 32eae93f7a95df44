/*
 * The search thread calls poll once per pass, and halt stops a monitor when another slot wins or
 * the search ends.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface SlotMonitor {
    void poll();

    void halt();
}
