/*
 * Tests RetryWithDelay as a retryWhen handler. A failing source should be resubscribed after each
 * delay until the retry limit is used up. Errors should be counted from one, and an unknown-host
 * error should end the stream as an error.
 */
package co.telnotec.network.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Observable;
import rx.functions.Action0;
import rx.observers.TestSubscriber;

public class RetryWithDelayTest {

    @Test
    public void resubscribesAFailingSourceAfterEachDelay() {
        // Incremented in doOnSubscribe, so it counts the first subscription plus every retry.
        final AtomicInteger subscriptions = new AtomicInteger();
        TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        long start = System.nanoTime();
        Observable.error(new IOException()).doOnSubscribe(new Action0() {
            @Override
            public void call() {
                subscriptions.incrementAndGet();
            }
        }).retryWhen(new RetryWithDelay(2, 1)).subscribe(subscriber);
        subscriber.awaitTerminalEvent(5, TimeUnit.SECONDS);
        // The handler allows two retries, each one second apart, so at least two seconds must
        // pass.
        assertTrue(System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(2));
        // Three subscriptions: the first one plus two retries, after which the IOException reaches
        // the subscriber.
        assertEquals(3, subscriptions.get());
        subscriber.assertError(IOException.class);
    }

    @Test
    public void countsAttemptsFromOneAndPassesAnUnknownHostOn() {
        TestSubscriber<Object> subscriber = new TestSubscriber<Object>();
        // The error stream is passed to call directly, as retryWhen would pass it, with zero
        // delay.
        new RetryWithDelay(3, 0).call(Observable.just(new IOException(), new UnknownHostException())).subscribe(subscriber);
        subscriber.awaitTerminalEvent();
        // The IOException is emitted as attempt 1, and the UnknownHostException then ends the
        // stream as an error.
        subscriber.assertValues(1);
        subscriber.assertError(UnknownHostException.class);
    }
}
