/*
 * Callback that calls resumeAfterFlip on the given duck when invoked.
 */
package app.fitness

internal class ResumeSwimAction(private val duck: SwimmingDuck) : () -> Unit {
    override fun invoke() {

        duck.resumeAfterFlip()
    }
}
