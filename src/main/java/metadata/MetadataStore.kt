package metadata

import java.io.File

class MetadataStore(@JvmField val dir: File) {
    // One value a line, replacing what the file held.
    fun writeList(name: String, values: List<Long>) {
        File(dir, name).writeText(values.joinToString("") { "$it\n" })
    }

    fun writeUserId(id: String?) {
        // A null id writes an empty file rather than removing it.
        File(dir, "user").writeText(id ?: "")
    }
}
