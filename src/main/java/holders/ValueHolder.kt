/*
 * Names a file in a metadata store; type 27 writes lists there.
 */
package holders

import metadata.MetadataStore

class ValueHolder(@JvmField val store: MetadataStore, @JvmField val name: String)
