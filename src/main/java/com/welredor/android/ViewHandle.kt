/*
 * An interface with no members, used only as a type.
 */
package com.welredor.android

interface ViewHandle
