package com.aldebex.sol3dtabpro.graphics;

/**
 * Layout of the 3D table view.
 */
public class LayoutConfig
{
	/**
	 * Height of the table, in model units, that fills the height of the view: the 320 table units
	 * of the touch code span 3 units (y -1.5 to 1.5), as its 480 units span 5 across the play area.
	 */
	public static float scale = 3f;
}
