/* Stand-in for the engine's bloodstain decoration mob: one of a few stain pictures (none drawn). */
package net.bytten.inceptus.model.mob;

public class BloodstainMob extends Mob {
    public final int variant;

    public BloodstainMob(String id, int variant) {
        super(id);
        this.variant = variant;
        tags.add("bloodstain");
    }
}
