// Stand-in for the Spine runtime's skeleton (not rebuilt): the skin is recorded; there is no pose to reset.
package rs.lib.mp.spine;

public class SpineSkeleton {
    private String skin = "";

    public String getSkin() { return skin; }
    public void setSkin(String skin) { this.skin = skin; }

    /**
     * Empty in this stub, unlike the Spine runtime, where it resets bones and slots to the setup
     * pose.
     */
    public void setToSetupPose() {
    }
}
