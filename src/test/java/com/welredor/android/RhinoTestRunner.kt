package com.welredor.android

import org.junit.runners.model.FrameworkMethod
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner, with Rhino loaded once by the parent class loader and warmed up on the
 * test thread: Rhino has no Android parts, and loading its classes takes more stack than the
 * engine thread's 64 KiB.
 */
class RhinoTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.mozilla.javascript").build()

    private companion object {
        init {
            val context = Context.enter()
            try {
                context.evaluateString(context.initStandardObjects(), javaClass.getResource("/engine.js")!!.readText(), "engine.js", 1, null)
            } finally {
                Context.exit()
            }
        }
    }
}
