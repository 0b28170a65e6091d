/* Stand-in for the engine's list of a mob's active effects (ActiveEffect). */
package net.bytten.inceptus.model.mob;

import java.util.ArrayList;

import net.bytten.inceptus.logic.mob.effect.EffectDefinition;
import net.bytten.inceptus.model.mob.effect.ActiveEffect;

public class Effects extends ArrayList<Object> {
    /** Whether one of the effects is of that definition. */
    public boolean has(EffectDefinition d) {
        for (Object e : this) if (e == d || e instanceof ActiveEffect && ((ActiveEffect) e).defn() == d) return true;
        return false;
    }
}
