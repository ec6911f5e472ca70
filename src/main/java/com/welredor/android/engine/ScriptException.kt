/*
 * A script failed in the engine; the message names the script that was run.
 */
package com.welredor.android.engine

class ScriptException(val script: String, cause: Throwable) : Exception("Error running script: $script", cause)
