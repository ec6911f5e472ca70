/*
 * Error whose message shows the size and the limit, for example "Event too large: 120 > 100".
 */
package com.welredor.android

class EventTooLargeException(actualSize: Int, limit: Int) : Throwable("Event too large: $actualSize > $limit")
