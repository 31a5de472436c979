/*
 * Holds one integer code; type 4 completes with code 0.
 */
package results

class Result(@JvmField val code: Int)
