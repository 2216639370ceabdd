/*
 * Shows an externally supplied node inside a clipping container. A private render node child draws
 * that node through the Android renderer, using the render node's own world transform and clip. As
 * a result, the content follows that node's scale and position. setOffset shifts it vertically,
 * and a background child is resized with the view.
 */
package app.input

import rs.lib.mp.android.pixi.AndroidPixiRenderer
import rs.lib.mp.pixi.Background
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Node
import rs.lib.mp.pixi.Stage
import ui.Container

class SceneView : Container() {
   private var content: Node? = null
   private var offset = 0.0f
   private val renderNode: RenderNode
   private val background: Background

   fun setOffset(offset: Float) {
      if (this.offset != offset) {
         this.offset = offset
         // The offset is multiplied by the current Y scale: with scaleY -0.5 and offset 100, y =
         // -100 * -0.5 = 50.
         this.renderNode.setY(-offset * this.renderNode.getScaleY())
      }
   }

   fun setContent(content: Node?) {
      this.content = content
   }

   override fun onSizeChanged() {
      this.background.width = this.getWidth()
      this.background.height = this.getHeight()
   }

   init {
      this.setClipping(true)
      renderNode = RenderNode()
      this.renderNode.setScaleY(-0.5f)
      this.addChild(this.renderNode)
      background = Background()
      this.addChild(this.background)
      this.background.setColorTransform(null)
      this.background.setVertexValue(0, 0, 0.4f)
      this.background.setVertexValue(1, 0, 0.4f)
      this.background.setVertexValue(2, 0, 1.0f)
      this.background.setVertexValue(3, 0, 1.0f)
   }

   private inner class RenderNode : DisplayObject() {
      override fun doInit() {
      }

      override fun doRender(transform: FloatArray) {
         val pixiStage = this.getStage() as Stage
         val renderer = pixiStage.getRenderer() as AndroidPixiRenderer
         renderer.worldTransform = this.getWorldTransform()
         renderer.worldClipRect = this.getWorldClipRect()
         // Content is read at draw time, so setContent takes effect on the next render, and null
         // content draws nothing.
         val sceneContent = this@SceneView.content
         if (sceneContent != null) {
            renderer.renderObject(sceneContent)
         }

         // Both are cleared after drawing so they apply only to the content rendered here.
         renderer.worldTransform = null
         renderer.worldClipRect = null
      }
   }
}
