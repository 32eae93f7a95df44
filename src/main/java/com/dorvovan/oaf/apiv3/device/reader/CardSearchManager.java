/*
 * Runs card searches through a lazily created singleton. startSearch starts a background thread if
 * none is running and adds one slot monitor per requested slot. The thread copies the monitors,
 * sorts them RF first, then ICC, then magnetic stripe, and polls each one roughly every 10 ms. The
 * first result triggers stopAll, which stops the thread, halts the other monitors and clears all
 * monitors and listeners before the result's own listener is called. On timeout every registered
 * listener gets -3. Start, stop, result and timeout handling all lock on the class object.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CardSearchManager {

    private static CardSearchManager instance;
    private SearchThread searchThread;
    private SearchResultListener resultListener = new SearchResultListener();
    /**
     * Copy-on-write, because the search thread reads this list while startSearch adds to it.
     */
    private List<SlotMonitor> monitors = new CopyOnWriteArrayList<>();
    /**
     * A set, so a listener registered for several slots counts once; only the timeout path reads
     * it.
     */
    private HashSet<OnCardInfoListener> listeners = new HashSet<>();
    private SlotMonitorComparator monitorOrder = new SlotMonitorComparator();

    private boolean felicaSupport;
    private byte[] felicaSystemCode;
    private byte[] felicaRequestCode;
    private boolean magRawData;

    public static CardSearchManager getInstance() {
        synchronized (CardSearchManager.class) {
            if (null == instance) {
                instance = new CardSearchManager();
            }
        }
        return instance;
    }

    private CardSearchManager() {
    }

    // Polling order: RF, then ICC, then magnetic stripe
    static class SlotMonitorComparator implements Comparator<SlotMonitor> {
        @Override
        public int compare(SlotMonitor o1, SlotMonitor o2) {
            // Lower rank is polled first: RF (1) against magnetic (3) gives -2, so RF sorts ahead.
            // Unknown monitor types rank 4 and go last.
            return rank(o1) - rank(o2);
        }

        int rank(SlotMonitor monitor) {
            if (monitor instanceof RfSlotMonitor)
                return 1;
            else if (monitor instanceof IccSlotMonitor)
                return 2;
            else if (monitor instanceof MscSlotMonitor)
                return 3;
            return 4;
        }
    }

    public void startSearch(HashSet<CardSlotTypeEnum> cardSlots, int timeout, OnCardInfoListener listener) {
        synchronized (CardSearchManager.class) {
            // A call while a thread is running keeps that thread and its original timeout; the new
            // slots are still added and picked up on the thread's next pass.
            if (null == searchThread) {
                searchThread = new SearchThread(timeout);
                searchThread.start();
            } else {
                LogUtils.warn("寻卡线程已开启");
            }

            for (CardSlotTypeEnum slot : cardSlots) {
                listeners.add(listener);
                SlotMonitor monitor = SlotMonitorFactory.createMonitor(resultListener, slot, listener, felicaSupport, felicaSystemCode, felicaRequestCode, magRawData);
                monitors.add(monitor);
            }
        }
    }

    public void stopSearch() {
        stopAll(null);
    }

    private void stopAll(SlotMonitor retainedMonitor) {
        synchronized (CardSearchManager.class) {

            if (null != searchThread) {
                searchThread.requestStop();
                // Clearing the reference lets the next startSearch create a fresh thread, while
                // the old one exits once it sees the flag.
                searchThread = null;
            }

            // The retained monitor produced the result, so it is not halted; stopSearch passes
            // null, so every monitor is halted.
            haltOthers(retainedMonitor);

            listeners.clear();
            monitors.clear();
        }
    }

    private void haltOthers(SlotMonitor retainedMonitor) {
        for (SlotMonitor monitor : monitors) {
            if (null != retainedMonitor && monitor.equals(retainedMonitor))
                continue;
            monitor.halt();
        }
    }

    public void setFelicaSupport(boolean support) {
        this.felicaSupport = support;
    }

    public void setFelicaSystemCode(byte[] systemCode) {
        this.felicaSystemCode = systemCode;
    }

    public void setFelicaRequestCode(byte[] requestCode) {
        this.felicaRequestCode = requestCode;
    }

    public void setMagRawData(boolean magRawData) {
        this.magRawData = magRawData;
    }

    private class SearchResultListener implements MonitorCallback {

        @Override
        public void onResult(SlotMonitor monitor, SearchResult result) {
            LogUtils.debug("收到寻卡结果");

            synchronized (CardSearchManager.class) {
                LogUtils.debug("关闭其它卡槽");
                // stopAll runs before the listener is called, so a listener that starts a new
                // search finds no thread and gets a new one.
                stopAll(monitor);
                result.getListener().onCardInfo(result.getRetCode(), result.getCardInfo());
            }
        }
    }

    private class SearchThread extends Thread {

        /**
         * Volatile because stopAll may set it from a thread other than the one running the loop.
         */
        private volatile boolean stopRequested = false;
        private int timeoutSeconds;
        private final long startTime;
        private List<SlotMonitor> monitors;

        SearchThread(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            startTime = System.currentTimeMillis();
            monitors = new ArrayList<>();
        }

        void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            LogUtils.debug("寻卡线程开启");

            while (!stopRequested) {
                // The local sorted copy is rebuilt whenever the counts differ: on the first pass
                // (0 local against 2 shared, for example) or after another startSearch adds slots.
                if (monitors.size() != CardSearchManager.this.monitors.size()) {
                    monitors.clear();
                    monitors.addAll(CardSearchManager.this.monitors);
                    Collections.sort(monitors, monitorOrder);
                }
                for (SlotMonitor monitor : monitors) {
                    monitor.poll();
                    // Checked after each poll, since a result handled during a poll, or a
                    // stopSearch from another thread, sets the flag; the rest of the monitors are
                    // then skipped.
                    if (stopRequested) {
                        monitors.clear();
                        return;
                    }
                }
                SystemClock.sleep(10);
                // Timeout is in seconds, measured from thread creation, and 0 disables it; for
                // example, 30 ends the search once more than 30000 ms have passed.
                if (timeoutSeconds > 0 && (System.currentTimeMillis() - startTime) > (timeoutSeconds*1000)) {
                    monitors.clear();
                    onTimeout();
                    break;
                }
            }
        }

        private void onTimeout() {
            LogUtils.debug("寻卡超时");

            OnCardInfoListener[] typeArray = new OnCardInfoListener[0];
            OnCardInfoListener[] callbackArray;
            synchronized (CardSearchManager.class) {
                // A stop that arrived first, such as a found card, wins, and no timeout is
                // reported.
                if (stopRequested) {
                    return;
                }
                // Listeners are copied before stopSearch clears them, and the -3 callbacks then
                // run outside the lock with null card info.
                HashSet<OnCardInfoListener> listeners = new HashSet<>(CardSearchManager.this.listeners);
                callbackArray = listeners.toArray(typeArray);
                stopSearch();
            }
            for (OnCardInfoListener callback : callbackArray) {
                callback.onCardInfo(-3, null);
            }
        }

    }

}
