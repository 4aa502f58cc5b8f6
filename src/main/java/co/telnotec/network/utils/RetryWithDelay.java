/*
 * Builds a retry policy shaped for RxJava 1's retryWhen, turning a stream of errors into a stream
 * whose values allow another attempt and whose error ends retrying; unresolved hosts are never
 * retried.
 */
package co.telnotec.network.utils;

import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int MAX_RETRIES;
    private final int DELAY_DURATION;
    private final int START_RETRY;

    public RetryWithDelay(int maxRetries, int delayDurationInSeconds) {
        super();
        this.MAX_RETRIES = maxRetries;
        this.DELAY_DURATION = delayDurationInSeconds;
        // Attempts are numbered from 1, so MAX_RETRIES also counts the retries; with maxRetries 0
        // the range is empty and the first error is passed on.
        this.START_RETRY = 1;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> observable) {
        // Each error is delayed, then paired with an attempt number; retries end once the range is used up.
        // The error paired with the value past the range is passed on.
        return observable.delay(DELAY_DURATION, TimeUnit.SECONDS)
        .zipWith(Observable.range(START_RETRY, MAX_RETRIES).concatWith(Observable.just(MAX_RETRIES + 1)),
                new Func2<Throwable, Integer, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Throwable throwable, Integer attempt) {
                // A host that cannot be resolved is forced past the limit, failing after one
                // delay.
                if (throwable instanceof UnknownHostException) {
                    attempt = MAX_RETRIES + 1;
                }
                // With maxRetries 3, errors paired with 1, 2 and 3 emit, and the fourth, paired
                // with 4, is rethrown.
                return attempt > MAX_RETRIES ? Observable.error(throwable) : Observable.just(attempt);
            }
        })
        .concatMap(new Func1<Observable<Integer>, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(Observable<Integer> attempt) {
                // concatMap flattens the inner observables in order, so a rethrown error ends the
                // outer stream.
                return attempt;
            }
        });
    }
}
