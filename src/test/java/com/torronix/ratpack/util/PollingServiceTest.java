/*
 * Drives a Lifecycle.PollingService on a Ratpack ExecHarness with a 20 ms interval, counting all
 * polls and any that run outside a Ratpack execution. It waits for three polls, stops the service
 * and allows time for a running poll to finish. It then checks that the count stays the same over
 * a further 200 ms and that no poll ran outside an execution.
 */
package com.torronix.ratpack.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import ratpack.exec.Execution;
import ratpack.test.exec.ExecHarness;

class PollingServiceTest {

    @Test
    void pollsInsideAnExecutionEveryIntervalUntilStopped() throws Exception {
        try (ExecHarness harness = ExecHarness.harness()) {
            AtomicInteger polls = new AtomicInteger();
            AtomicInteger pollsOutsideExecution = new AtomicInteger();
            // The third poll releases the latch, so the wait lasts only as long as three polls
            // take, up to the five-second limit.
            CountDownLatch threePolls = new CountDownLatch(3);
            Lifecycle.PollingService service = new Lifecycle.PollingService(harness.getController(), Duration.ofMillis(20)) {
                @Override
                protected void poll() {
                    if (!Execution.isActive()) {
                        pollsOutsideExecution.incrementAndGet();
                    }
                    polls.incrementAndGet();
                    threePolls.countDown();
                }
            };

            service.onStart(null);
            assertTrue(threePolls.await(5, TimeUnit.SECONDS), "polled three times");
            service.onStop(null);
            // A poll already running when stop was called may still finish.
            Thread.sleep(500);
            // The two counts are taken 200 ms apart; at a 20 ms interval about ten more polls
            // would fall in that gap if polling had gone on.
            int afterStop = polls.get();
            Thread.sleep(200);

            assertEquals(afterStop, polls.get(), "no polls after stop");
            // Execution.isActive() is false on a thread outside a Ratpack execution, so a poll run
            // that way would raise this count.
            assertEquals(0, pollsOutsideExecution.get());
        }
    }
}
