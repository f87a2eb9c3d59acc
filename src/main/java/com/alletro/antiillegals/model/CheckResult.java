/*
 * Immutable verdict of an item check: legal() carries an empty reason, illegal(reason) sets the
 * flag with its reason.
 */
package com.alletro.antiillegals.model;

public record CheckResult(boolean illegal, String reason) {
    public static CheckResult legal() {
        return new CheckResult(false, "");
    }

    public static CheckResult illegal(String reason) {
        return new CheckResult(true, reason);
    }
}
