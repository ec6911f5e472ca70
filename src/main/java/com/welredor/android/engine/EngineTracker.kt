/*
 * Handed to the engines a factory creates; nothing in the library calls a member of it.
 */
package com.welredor.android.engine

interface EngineTracker
