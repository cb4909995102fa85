/*
 * Declares public string keys used to label device signals, such as memory, font size, power and
 * data modes, orientation, foreground state and timezone.
 */
package com.almevia.prebidadapter

/**
 * Device signal keys
 */
public const val DEVICE_SIGNAL_AVAILABLE_MEMORY: String = "available_memory"
public const val DEVICE_SIGNAL_FONT_SIZE: String = "font_size"
public const val DEVICE_SIGNAL_IS_LOW_DATA_MODE: String = "is_low_data_mode"
public const val DEVICE_SIGNAL_IS_LOW_POWER_MODE: String = "is_low_power_mode"
public const val DEVICE_SIGNAL_ORIENTATION: String = "orientation"
public const val DEVICE_SIGNAL_IS_IN_FOREGROUND: String = "is_in_foreground"
public const val DEVICE_SIGNAL_TIMEZONE: String = "timezone"
