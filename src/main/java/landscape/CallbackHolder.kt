/*
 * Holds one replaceable no-argument callback, initially an empty lambda.
 */
package landscape

class CallbackHolder {
    private var callback: () -> Unit = {}

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }
}
