/*
 * Static bridge that lets other code in this package call the protected fast-path failure getter;
 * the private constructor blocks instances.
 */
package com.evvinia.com.google.common.util.concurrent.internal;

public final class InternalFutures {
    public static Throwable tryInternalFastPathGetFailure(InternalFutureFailureAccess future) {
        return future.tryInternalFastPathGetFailure();
    }

    private InternalFutures() {
    }
}
