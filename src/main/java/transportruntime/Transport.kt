/*
 * Holds a transport context, which may be null.
 */
package transportruntime

class Transport(@JvmField val context: TransportContext?)
