/*
 * Holds four int constants as public static final fields of a final class.
 */
package com.lansano.otpublishers.headless;

public final class c {
    public static final int a = 2131231132;
    public static final int b = 2131231378;
    public static final int c = 2131231617;
    public static final int d = 2131231618;
}
