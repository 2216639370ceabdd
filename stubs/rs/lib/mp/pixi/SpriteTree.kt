// Stand-in for the engine's sprite tree (the renderer is not rebuilt): the tree of sprites that one texture atlas
// holds. Here each node is a plain container named as in the node list, "/" between a parent's name and its
// child's, under a root named after the tree; the texture is not kept.
package rs.lib.mp.pixi

class SpriteTree(name: String, nodePaths: List<String>) {
    val root = Container().also { it.name = name }

    init {
        for (path in nodePaths.map { it.trim() }.filter { it.isNotEmpty() }) {
            var parent = root
            for (part in path.split('/')) {
                parent = parent.getChildByNameOrNull(part) as? Container
                    ?: Container().also { it.name = part; parent.addChild(it) }
            }
        }
    }
}
