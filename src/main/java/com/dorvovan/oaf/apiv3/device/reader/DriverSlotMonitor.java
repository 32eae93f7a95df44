package com.dorvovan.oaf.apiv3.device.reader;

// A slot polled through the POS driver: opened on the first poll, reports one card, closed when halted
abstract class DriverSlotMonitor implements SlotMonitor {
    private final MonitorCallback callback;
    private final OnCardInfoListener listener;
    private boolean opened;
    private boolean finished;

    DriverSlotMonitor(MonitorCallback callback, OnCardInfoListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    abstract void open();

    // the card in the slot, or null while there is none
    abstract CardInfoEntity detect();

    abstract void close();

    @Override
    public void poll() {
        SearchResult result = null;
        synchronized (this) {
            if (finished) {
                return;
            }
            try {
                if (!opened) {
                    open();
                    opened = true;
                }
                CardInfoEntity info = detect();
                if (info != null) {
                    finished = true;
                    result = new SearchResult(listener, 0, info);
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        // outside the lock: the callback halts the other monitors
        if (result != null) {
            callback.onResult(this, result);
        }
    }

    @Override
    public synchronized void halt() {
        finished = true;
        try {
            if (opened) {
                close();
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        opened = false;
    }
}
