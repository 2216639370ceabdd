/*
 * Tests SceneView by drawing a recording Content node through a real AndroidPixiRenderer. Its
 * first child is the render node that carries the flip, half scale and offset, and its second is a
 * Background sized to the view. The tests check the transform and clip rectangle that content sees
 * while it draws. They also check that the renderer's state is null again after rendering.
 */
package app.input

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.Background
import rs.lib.mp.pixi.Node
import rs.lib.mp.pixi.Rect
import rs.lib.mp.pixi.Stage

class SceneViewTest {
    private val renderer = AndroidPixiRenderer()
    private val stage = Stage().also { it.setRenderer(renderer) }
    private val view = SceneView().also { stage.addChild(it) }
    /**
     * The view's first child is its render node, and its second is the Background.
     */
    private val renderNode = view.children[0]

    /** Records the renderer state it is drawn under. */
    private inner class Content : Node() {
        var transform: FloatArray? = null
        var clip: Rect? = null

        /**
         * Records the renderer's transform and clip as they are at draw time.
         */
        override fun doRender(transform: FloatArray) {
            this.transform = renderer.worldTransform
            clip = renderer.worldClipRect
        }
    }

    @Test
    fun drawsContentThroughFlippedHalfScaleClippedNode() {
        view.setSize(200f, 100f)
        val background = view.children[1] as Background
        assertEquals(200f, background.width)
        assertEquals(100f, background.height)
        view.setOffset(10f)
        assertEquals(-0.5f, renderNode.scaleY)
        // The render node is flipped at half scale: an offset of 10 gives y 5.
        assertEquals(5f, renderNode.y)
        val content = Content()
        view.setContent(content)

        renderer.render(stage)

        // The matrix is x scale 1, y scale -0.5 and y translation 5, which is the render node's
        // own world transform.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, -0.5f, 0f, 5f), content.transform, 0f)
        assertSame(renderNode.worldTransform, content.transform)
        assertEquals(Rect(0f, 0f, 200f, 100f), content.clip)
        // Once render returns, the renderer holds no transform and no clip.
        assertNull(renderer.worldTransform)
        assertNull(renderer.worldClipRect)
    }

    @Test
    fun sameOffsetChangesNothingAndRenderingWithoutContentStillClearsRendererState() {
        view.setOffset(10f)
        renderNode.y = 0f
        // Passing the same offset again leaves the y of 0, set by hand, unchanged.
        view.setOffset(10f)
        assertEquals(0f, renderNode.y)

        renderer.render(stage)

        // The flip and half scale stay, and the y translation is the manual 0.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, -0.5f, 0f, 0f), renderNode.worldTransform, 0f)
        assertNull(renderer.worldTransform)
        assertNull(renderer.worldClipRect)
    }
}
