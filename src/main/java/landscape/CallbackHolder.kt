package landscape

class CallbackHolder {
    private object NoOpCallback : Function0<Unit> {
        override fun invoke() {
        }
    }
    /**
     * Starts as a no-op, so a callback is always set.
     */
    private var callback: () -> Unit = NoOpCallback

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }
}
