// Working replacement of the engine's component base: a part of the program that is switched on and off. Java, so
// that Kotlin subclasses may override isActive() and setActive() and still read the state as isActive.
package component;

public class Component {
    private boolean active;

    public boolean isActive() { return active; }

    public void setActive(boolean value) { active = value; }
}
