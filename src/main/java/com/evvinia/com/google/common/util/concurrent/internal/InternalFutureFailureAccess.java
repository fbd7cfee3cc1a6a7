/*
 * Base type whose subclasses report a failure Throwable through one protected fast-path method.
 */
package com.evvinia.com.google.common.util.concurrent.internal;

public abstract class InternalFutureFailureAccess {
    protected InternalFutureFailureAccess() {
    }

    protected abstract Throwable tryInternalFastPathGetFailure();
}
