/*
 * Holds only an integer type; ApiSettings takes one as mapper.
 */
package callbacks

class Callback(@JvmField val type: Int)
