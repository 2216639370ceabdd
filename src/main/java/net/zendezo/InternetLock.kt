package net.zendezo

/** Locks the program's internet access: while it is locked, a download fails at once. */
object InternetLock {
    /**
     * Volatile, so a lock set on one thread is seen at once by downloads on other threads.
     */
    @Volatile
    var locked = false

    fun isLocked(): Boolean = locked
}
