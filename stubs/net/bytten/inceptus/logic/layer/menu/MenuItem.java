/* Stand-in for the engine's menu item: a label, a description, an optional picture and a listener.
 * choose() runs when the player picks it; the menu closes when it returns true. */
package net.bytten.inceptus.logic.layer.menu;

import net.bytten.inceptus.model.mob.ISpriter;

public class MenuItem {
    public interface IListener {
        void onChoose(MenuItem item);
    }

    protected final ISpriter sprite;
    protected final String name;
    protected String description;
    protected final IListener listener;

    public MenuItem(ISpriter sprite, String name, String description, IListener listener) {
        this.sprite = sprite;
        this.name = name;
        this.description = description;
        this.listener = listener;
    }

    /** An item with a portrait; no art, so the portrait is not shown. */
    public MenuItem(String portrait, String name, IListener listener) { this(null, name, null, listener); }

    public MenuItem(String name, IListener listener) { this(null, name, null, listener); }

    /** An item with a description (a String) and no listener. */
    public MenuItem(String name, Object description) { this(null, name, (String) description, null); }

    public MenuItem(net.bytten.inceptus.view.ISprite picture, String name, String description) {
        this(sf -> picture, name, description, null);
    }

    public String getText() { return name; }

    public String getName() { return name; }
    public void setDescription(String d) { description = d; }

    /** Tells the listener; true closes the menu. */
    public boolean choose() {
        if (listener != null) listener.onChoose(this);
        return true;
    }
}
