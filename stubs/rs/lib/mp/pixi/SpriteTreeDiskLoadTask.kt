// Stand-in for the engine's sprite tree disk loader (the renderer is not rebuilt): it finds the "<basePath>.png"
// and "<basePath>.bin" pair and builds the tree of plain containers that the .bin's lines name (see SpriteTree);
// the .png, the texture, is not read. It fails when a file of the pair is missing. priority orders loads in the
// engine; here each runs at once.
package rs.lib.mp.pixi

import rs.lib.mp.RsError
import java.io.File

class SpriteTreeDiskLoadTask(renderer: Renderer, val basePath: String, priority: Int) : SpriteTreeLoadTask(renderer) {
    override fun doStart() {
        val png = File("$basePath.png")
        val bin = File("$basePath.bin")
        if (!png.isFile || !bin.isFile) {
            errorFinish(RsError("error", "Sprite tree files not found", "basePath=$basePath"))
            return
        }
        spriteTree = SpriteTree(File(basePath).name, bin.readLines())
        done()
    }
}
