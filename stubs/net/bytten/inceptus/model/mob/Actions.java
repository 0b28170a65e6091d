/* Stand-in for the engine's mob actions (touch areas, sword swings): a list of named actions. */
package net.bytten.inceptus.model.mob;

import java.util.ArrayList;

public class Actions extends ArrayList<Action> {
    public boolean has(String name) {
        for (Action a : this) if (a.name.equals(name)) return true;
        return false;
    }
}
