/*
 * Landscape component that shows a sprite built from a sprite tree preloaded from filePath,
 * attached only while the subclass's isLoadAllowed holds. updateVisibility reacts only to changes
 * in that condition. When loading becomes disallowed it removes the sprite; when allowed it either
 * starts the one-time preload or attaches the finished result. The preload's callback attaches the
 * sprite directly if the conditions still hold when it completes. dispose cancels and disposes the
 * preload.
 */
package landscape

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

abstract class SpriteTreePart(private val filePath: String, id: String, title: String) : LandscapeComponent(id, title) {

    /**
     * Set by attachSprite and cleared by removeSprite; attachSprite requires it to be null first.
     */
    protected var sprite: Container? = null
        private set

    // Last result of isLoadAllowed(), used to react only to changes.
    private var ready = false
    private lateinit var preloadTask: SpriteTreeLoadTask
    var scale = 1f

    /**
     * Attach only if the preload wasn't cancelled and had no error, the part is active and loading is still
     * allowed. Otherwise a later updateVisibility attaches it through attachIfLoaded.
     */
    private val preloadListener = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val task = preloadTask
            if (task.isCancelled) return
            if (task.error != null) return
            if (!isActive) return
            if (!isLoadAllowed()) return
            attachSprite()
        }
    }

    private fun attachSprite() {
        require(sprite == null)
        val spriteTree: SpriteTree = checkNotNull(preloadTask.spriteTree)
        require(isLoadAllowed())
        val sprite = createSprite(spriteTree)
        this.sprite = sprite
        container.addChild(sprite)
        onSpriteAttached()
    }

    private fun startPreload() {
        // The preload is created at most once; later calls never restart it, even after an error.
        if (::preloadTask.isInitialized) return
        val task = SpriteTreeDiskLoadTask(renderer, filePath, 4)
        task.onFinishCallback = preloadListener
        preloadTask = task
        task.start()
    }

    private fun removeSprite() {
        // Does nothing when no sprite is attached; onSpriteDetached runs before the sprite leaves
        // its parent.
        val rmSprite = sprite ?: return
        onSpriteDetached()
        val parent = checkNotNull(rmSprite.parent)
        parent.removeChild(rmSprite)
        sprite = null
    }

    private fun attachIfLoaded() {
        if (!::preloadTask.isInitialized) {
            startPreload()
            return
        }
        val task = preloadTask
        // A running preload attaches through preloadListener when it finishes, while a failed one
        // is never attached.
        if (task.isRunning) return
        if (task.error != null) {
            return
        }
        attachSprite()
    }

    override fun dispose() {
        if (!::preloadTask.isInitialized) return
        val task = preloadTask
        if (task.isRunning) {
            task.cancel()
        }
        task.dispose()
    }

    protected fun updateVisibility() {
        val isAllowed = isLoadAllowed()
        if (ready == isAllowed) return
        ready = isAllowed
        if (!isAllowed) {
            removeSprite()
        } else {
            attachIfLoaded()
        }
    }

    override fun refresh() {
        updateVisibility()
    }

    override fun deactivate() {
        // Resets ready so that the next updateVisibility call with loading allowed attaches the
        // sprite again.
        if (!ready) return
        ready = false
        removeSprite()
    }

    protected abstract fun isLoadAllowed(): Boolean

    protected abstract fun onSpriteAttached()

    protected abstract fun onSpriteDetached()

    protected abstract fun createSprite(spriteTree: SpriteTree): Container
}
