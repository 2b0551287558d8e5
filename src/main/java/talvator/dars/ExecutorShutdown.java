/*
 * Shuts an executor down and blocks until it terminates, waiting in one-day slices. The first
 * interrupt escalates to shutdownNow, and the caller's interrupt status is restored once
 * termination is reached.
 */
package talvator.dars;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    public static void shutdownAndAwait(ExecutorService exec) {
        // The common pool is never shut down on newer platforms
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && exec == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = exec.isTerminated();
        if (!terminated) {
            exec.shutdown();
            boolean interrupted = false;
            // The loop keeps waiting after interrupts, so the method returns only once the
            // executor has terminated.
            while (!terminated) {
                try {
                    terminated = exec.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        exec.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
