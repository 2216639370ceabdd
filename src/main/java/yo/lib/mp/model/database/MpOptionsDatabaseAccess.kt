package yo.lib.mp.model.database

import common.Platform
import dh.FileEntity
import org.sqlite.SQLiteDataSource
import java.io.File
import java.sql.Connection

/** The options database: a SQLite file in the app's files folder, made from the schema the code ships. */
object MpOptionsDatabaseAccess {
    private var current: MpOptionsDatabase? = null

    /** The database of the app's current files folder, opened on first use. */
    val db: MpOptionsDatabase
        @Synchronized get() {
            // The file follows the current context's files folder. A different file closes the old
            // database and opens the new one.
            val file = File(Platform.getContext().filesDir, "mp_options.db")
            current?.let {
                if (it.file == file) return it
                it.close()
            }
            return MpOptionsDatabase(file).also { current = it }
        }
}

class MpOptionsDatabase(val file: File) {
    private val connection: Connection = SQLiteDataSource().apply { url = "jdbc:sqlite:" + file.path }.connection

    val appdataFileQueries = AppdataFileQueries(connection)

    init {
        // The schema runs on every open, existing file or not. Its statements must therefore
        // succeed when run again, and a missing resource throws here.
        val schema = javaClass.getResource("mp_options.sql")!!.readText()
        connection.createStatement().use { st ->
            schema.replace(Regex("--.*"), "").split(";").filter { it.isNotBlank() }.forEach { st.executeUpdate(it) }
        }
    }

    /**
     * Holds the connection's lock, so closing waits for a running query or insert.
     */
    fun close() = synchronized(connection) { connection.close() }
}

class AppdataFileQueries(private val connection: Connection) {
    /** Records [path] with its expiration; a path recorded before keeps its one row and gets the new time. */
    fun insert(path: String, expirationGmt: String) = synchronized(connection) {
        connection.prepareStatement(
            "INSERT INTO appdata_file (path, expiration_gmt) VALUES (?, ?) " +
                "ON CONFLICT (path) DO UPDATE SET expiration_gmt = excluded.expiration_gmt"
        ).use {
            it.setString(1, path)
            it.setString(2, expirationGmt)
            it.executeUpdate()
        }
        // Returns Unit, not the row count.
        Unit
    }

    fun selectAll(): List<FileEntity> = synchronized(connection) {
        // No ORDER BY, so the order of rows is not fixed.
        connection.prepareStatement("SELECT path, expiration_gmt FROM appdata_file").use { st ->
            st.executeQuery().use { rs ->
                val list = ArrayList<FileEntity>()
                while (rs.next()) list.add(FileEntity(rs.getString(1), rs.getString(2)))
                list
            }
        }
    }
}
