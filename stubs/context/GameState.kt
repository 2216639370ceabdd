// Working replacement of the engine's game state: busy while the player is in a game of the landscape.
package context

class GameState {
    private var busy = false

    fun isBusy(): Boolean = busy

    fun setBusy(busy: Boolean) {
        this.busy = busy
    }
}
