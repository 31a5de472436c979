/*
 * Carries one payload, of any type and possibly null, to listeners.
 */
package events

class Event(@JvmField val payload: Any?)
