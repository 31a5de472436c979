/*
 * Wraps a transport; type 28 uploads its context unless it is null.
 */
package scheduling

import transportruntime.Transport

class Scheduler(@JvmField val transport: Transport)
