/*
 * Checks that AndroidExecutor runs all ten submitted tasks, and that each runs on a thread whose
 * name starts with "android_".
 */
package com.dorvovan.oaf.apiv3.executor;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

public class AndroidExecutorTest {

    @Test
    public void runsEveryTaskItIsGiven() throws Exception {
        AndroidExecutor executor = new AndroidExecutor();
        final CountDownLatch done = new CountDownLatch(10);
        final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
        for (int i = 0; i < 10; i++) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Adding the name before countDown means the set is complete once await
                    // succeeds.
                    threads.add(Thread.currentThread().getName());
                    done.countDown();
                }
            });
        }
        // Fails instead of hanging if any task has not run within five seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (String name : threads) {
            assertTrue(name.startsWith("android_"));
        }
    }
}
