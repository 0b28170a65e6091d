/* Stand-in for the engine's yes/no question layer: on top it prints `[confirm] question`; the
 * runner's `yes` or `no` answers it, closes it and tells the listener. */
package net.bytten.inceptus.logic.layer.menu;

import net.bytten.inceptus.GameEngine;
import net.bytten.inceptus.logic.layer.Layer;

public class YesNoMenuLayer extends Layer {
    public interface IResultListener {
        void setResult(boolean result);
    }

    private final String question;
    private final IResultListener listener;

    public YesNoMenuLayer(GameEngine engine, String question, IResultListener listener) {
        super(engine);
        this.question = question;
        this.listener = listener;
    }

    @Override public void show() { engine().print("confirm", question); }

    @Override public void answer(boolean yes) {
        close();
        listener.setResult(yes);
    }
}
