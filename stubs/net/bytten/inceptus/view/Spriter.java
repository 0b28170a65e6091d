/* Stand-in for the engine's sheet sprite maker: the sheet, row and colours are kept; the sprite it
 * makes is a blank placeholder, as nothing is drawn. */
package net.bytten.inceptus.view;

import net.bytten.inceptus.model.mob.ISpriter;

public class Spriter implements ISpriter {
    public String sheetName;
    public int sheetRow;
    public Pindxed colors;

    public void setSheetName(String name) { sheetName = name; }
    public void setSheetRow(int row) { sheetRow = row; }
    public Spriter setColors(Pindxed c) { colors = c; return this; }

    public ISprite createSprite(ISpriteFactory sf) { return ISprite.BLANK; }
}
