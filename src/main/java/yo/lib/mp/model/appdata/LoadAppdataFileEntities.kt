package yo.lib.mp.model.appdata

import core.Threads
import dh.FileEntity
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

/**
 * Reads every appdata file record on the background thread, after the records written there before it.
 */
class LoadAppdataFileEntities : ThreadTask(Threads.backgroundThread()) {
    @Volatile
    var entities: List<FileEntity> = emptyList()
        private set

    override fun doRun() {
        entities = MpOptionsDatabaseAccess.db.appdataFileQueries.selectAll()
    }
}
