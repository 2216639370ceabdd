// Stand-in for the Spine runtime's skeleton loader (not rebuilt): no skeleton files exist, so it loads nothing;
// Spine objects take it as their source.
package rs.lib.mp.spine

class SpineManager
