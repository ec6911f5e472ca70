/*
 * Exposes a single boxed Boolean constant, fixed at false, to other code.
 */
package com.welredor.android;

public final class BuildConfig {
    public static final Boolean ENABLE_METRIC_DATETIME = false;
}
