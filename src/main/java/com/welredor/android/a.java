/*
 * Exposes a single boxed Boolean constant, fixed at false, to other code.
 */
package com.welredor.android;

public final class a {
    public static final Boolean a = false;
}
