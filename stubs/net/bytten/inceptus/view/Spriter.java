/* Stand-in for the engine's sheet sprite maker: the sheet, row and colours are kept; the sprite it
 * makes is a blank placeholder, as nothing is drawn. */
package net.bytten.inceptus.view;

import net.bytten.inceptus.model.mob.ISpriter;

public class Spriter implements ISpriter {
    public String sheetName;
    public int sheetRow;
    public Pindxed colors;
    public ITweakable.AnimKind animationKind = ITweakable.AnimKind.FORWARDS;
    public int animationSlowness = 1;

    public Spriter() {}
    public Spriter(String sheetName, int sheetRow) { this.sheetName = sheetName; this.sheetRow = sheetRow; }

    public void setSheetName(String name) { sheetName = name; }
    public void setSheetRow(int row) { sheetRow = row; }
    public void setAnimationKind(ITweakable.AnimKind k) { animationKind = k; }
    public void setAnimationSlowness(int s) { animationSlowness = s; }
    public Spriter setColors(Pindxed c) { colors = c; return this; }

    public ISprite createSprite(ISpriteFactory sf) { return ISprite.BLANK; }
}
