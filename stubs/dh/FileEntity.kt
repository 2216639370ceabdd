// Working replacement of the engine's database row type of an appdata file record: a path under the appdata
// folder (a file or a folder) and the GMT time at which it expires.
package dh

data class FileEntity(val path: String, val expirationGmt: String)
