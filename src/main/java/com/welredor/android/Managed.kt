package com.welredor.android

/**
 * Marker interface for managed components.
 */
interface Managed
