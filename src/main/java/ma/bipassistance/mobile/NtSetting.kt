/*
 * Holds a named setting with an on/off flag and an optional integer value.
 */
package ma.bipassistance.mobile

data class NtSetting(val name: String, val enabled: Boolean, val value: Int?)
