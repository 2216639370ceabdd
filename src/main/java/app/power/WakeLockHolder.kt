/*
 * Reference-counts one full wake lock that also wakes the device. Only the first of nested
 * acquireWakeLock calls creates and acquires it. releaseWakeLock releases it only when the count
 * drops back to zero, so each acquire needs exactly one matching release, and both calls begin
 * with ThreadGuard.checkThread.
 */
package app.power

import android.content.Context
import android.os.PowerManager
import core.Logger as Log
import common.Platform
import threading.ThreadGuard

object WakeLockHolder {
   private val context: Context = Platform.getContext()
   private var wakeLock: PowerManager.WakeLock? = null
   private var holdCount = 0

   fun isHeld() = wakeLock != null


    /**
     * release wake lock.
     * Return true if released was done
     */
    fun releaseWakeLock(): Boolean {
      ThreadGuard.checkThread()
      // Releases beyond the number of acquires are ignored, so the count never goes negative.
      if (holdCount == 0) {
         Log.i("FullWakeLockHolder", "releaseWakeLock. NOT held")
         return false
      }

      holdCount--
      if (holdCount > 0) {
         Log.i("FullWakeLockHolder", "releaseWakeLock: still held. Counter=" + holdCount)
         return false
      }
      Log.i("FullWakeLockHolder", "releaseWakeLock: releasing")

      // The count just fell from one to zero, so the lock made by the first acquire exists here.
      val wl = checkNotNull(wakeLock)
      wl.release()
      wakeLock = null
      return true
   }

    /**
     * returns true if acquired done
     */
    fun acquireWakeLock(): Boolean {
      ThreadGuard.checkThread()
      // The count is raised before the check: 0 to 1 creates the lock and returns true, while 1 to
      // 2 returns false.
      holdCount++
      if (holdCount > 1) {
         // nested required
         Log.i("FullWakeLockHolder", "requestWakeLock: already held. Counter=" + holdCount)
         return false
      }
      Log.i("FullWakeLockHolder", "requestWakeLock: creating lock")
      val wl = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, context.packageName + ":FullWakeLockHolder")
      wl.acquire()
      wakeLock = wl
      return true
   }
}
