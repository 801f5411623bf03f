/*
 * Declares an empty class with no members, state or behavior.
 */
package ma.bipassistance.mobile

class ExternalSyntheticBackportWithForwarding0
