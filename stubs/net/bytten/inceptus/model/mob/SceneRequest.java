/* Stand-in for the engine's scene request (PlayerMob.SceneRequest): a mob asks to go to a scene;
 * for the player the engine asks "[confirm] ..." and runs onAgree when they say yes. */
package net.bytten.inceptus.model.mob;

import net.bytten.gameutil.Vec2I;

public class SceneRequest {
    public final String targetSceneId;
    public final Vec2I fromPos;
    public final boolean confirm;
    public final Runnable onAgree;

    public SceneRequest(String targetSceneId, Vec2I fromPos, boolean confirm, Runnable onAgree) {
        this.targetSceneId = targetSceneId;
        this.fromPos = fromPos;
        this.confirm = confirm;
        this.onAgree = onAgree;
    }
}
