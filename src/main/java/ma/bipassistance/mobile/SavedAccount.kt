/*
 * Pairs an account's name and role with its token.
 */
package ma.bipassistance.mobile

data class SavedAccount(val name: String, val role: String, val token: String)
