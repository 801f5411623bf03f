/*
 * Holds one user's id, name, role, device count and last-seen text.
 */
package ma.bipassistance.mobile

data class NtUser(val id: Int, val name: String, val role: String, val devices: Int, val lastSeen: String)
