/*
 * A source of user aliases handed to createSdk; nothing in the library calls a member of it.
 */
package com.welredor.android.identity

interface AliasProvider
