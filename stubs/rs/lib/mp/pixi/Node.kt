// Stand-in for the engine's render node (the renderer is not rebuilt): a subtree that is not drawn as a
// child of the stage but handed to the renderer's renderObject by its owner. It draws nothing.
package rs.lib.mp.pixi

open class Node : Container()
