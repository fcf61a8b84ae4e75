// Stand-in for the push SDK (not served by any registry here): whether push can work on this device.
package ru.rustore.sdk.core.feature.model;

public final class FeatureAvailabilityResult {
    private final boolean available;
    private final Throwable cause;

    public FeatureAvailabilityResult(boolean available, Throwable cause) {
        this.available = available;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return available ? "Available" : "Unavailable(cause=" + cause + ")";
    }
}
