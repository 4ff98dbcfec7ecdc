/*
 * Extends the spatial grid so that each added region also keeps its bounding Rectangle, stored at
 * the index the grid's add returns and read back with getRegion.
 */
package hal8999.hexedit;

import hal8999.font.SpatialGrid;

import java.awt.Rectangle;

/**
 * Regions of interest.
 */
public final class HitRegionMap extends SpatialGrid
{
	private Rectangle[] regions;

	public HitRegionMap(int gridWidth, int gridHeight)
	{
		super(gridWidth, gridHeight);
	}

	public final int add(int x, int y, int w, int h, long userData, String name)
	{
		int index = super.add(x, y, w, h, userData, name);

		//add rectangle reference
		if(regions==null) regions = new Rectangle[100];

		//grow array
		if(index == regions.length)
		{
			Rectangle[] grown = new Rectangle[regions.length+10];
			System.arraycopy(regions, 0, grown, 0, regions.length);
			regions = grown;
		}

		//set rectangle
		regions[index] = new Rectangle(x, y, w, h);

		return index;
	}

	public final Rectangle getRegion(int index)
	{
		return regions[index];
	}
}
