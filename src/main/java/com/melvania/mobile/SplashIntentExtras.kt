/*
 * Intent extra keys for the splash screen; JvmName sets the generated facade class name.
 */
@file:JvmName("SplashMobileKt")

package com.melvania.mobile

const val EXTRA_INTRO_PLAYED = "com.melvania.mobile.extra.INTRO_PLAYED"

const val EXTRA_SPLASH_PREVIEW = "com.melvania.mobile.extra.SPLASH_PREVIEW"
