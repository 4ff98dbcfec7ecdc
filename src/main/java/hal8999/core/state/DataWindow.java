/*
 * Gives a movable view onto the tabular data of a Machine. The constructor lays out the table's
 * rows that have at least one column as a flat run of cells; seek points the cursor at one cell,
 * creates its page on first use and keeps a first-seen copy of it. value is refreshed from the
 * page through the owner, and dump and hdata format the current page in one of several layouts.
 */
package hal8999.core.state;

import hal8999.blocks.Machine;

@SuppressWarnings({"UnusedReturnValue", "UnnecessaryLocalVariable", "unused"})
public final class DataWindow {
	public Machine owner;
	public String[] names;

	// Each row holds a base index in [0], the page length in [1], the column count in [2] and an
	// optional parameter in [3].
	private int[][] table;
	public int baseIndex;
	public int value, param;

	public int cursorRow, cursorCol, cursorIndex;
	public int[][] pages;
	private int[][] pagesCopy;
	public int[] currentPage, currentPageCopy;
	public int[] indexMap;
	private int[] offsetMap;

	public boolean dirty = true;

	DataWindow(Machine autoref){
		this.owner = autoref;
		table = autoref.getTable();
		names = autoref.getNames();

		// Column counts 2, 0 and 3 give count 2 and extent 5, then indexMap {0,2} and offsetMap
		// {0,2}.
		int count = 0;
		int extent = 0;

		for(int row = 0; row < table.length; row++)
			if(table[row][2] > 0){
				count++;
				extent += table[row][2];
			}

		pages = new int[extent][];
		pagesCopy = new int[extent][];
		indexMap = new int[count];
		offsetMap = new int[count];

		for(int i = 0, y = 0, row = 0; row < table.length; row++){
			// Rows with zero columns get no cell and no visible index.
			if(table[row][2] == 0) continue;

			indexMap[i] = row;
			offsetMap[i] = y;
			y += table[row][2];
			i++;
		}

		seek(0,0);
	}

	public final String getName(int index){
		return names[indexMap[index]];
	}

	public final int offsetOf(int index, int column){
		return offsetMap[index] + column;
	}

	public final int getColumns(int index){
		return table[indexMap[index]][2];
	}

	public final void seek(int index, int column){
		int[] entry = table[indexMap[index]];
		int offset = offsetMap[index] + column;
		cursorRow = index;
		cursorCol = column;
		cursorIndex = offset;
		// The base index is the row's base plus the column.
		baseIndex = entry[0] + column;

		if(pages[offset] == null)
			pages[offset] = new int[entry[1]];

		currentPage = pages[offset];
		refreshValue();
		dirty = false;
		param = entry.length > 3? entry[3]:0;

		// The copy is made only on the first visit to a cell, so later seeks compare against the
		// page as it was then.
		if(pagesCopy[offset] == null){
			pagesCopy[offset] = new int[currentPage.length];
			System.arraycopy(currentPage, 0, pagesCopy[offset], 0, currentPage.length);
		}

		currentPageCopy = pagesCopy[offset];
	}

	public final void refreshValue(){
		value = owner.indexOfValue(currentPage,baseIndex);
	}

	public final boolean writeValue(int mode, int extra){
		owner.matchValues(baseIndex,currentPage, mode, extra);
		return true;
	}

	public final String dump(int flags, int size, int base){
		// 0 and 1 give the digit table, 2 to 6 fixed formats with width 0 or 16, and other bases
		// go to the owner's formatter.
		switch(base){
			case 0: case 1:
				return EmulatorCore.formatTable(currentPage, flags,
						value, size, EmulatorCore.digits);

			case 2:
				return EmulatorCore.formatIntelHex(currentPage, flags,
						value, size);

			case 3:
				return EmulatorCore.formatMotorolaHex(currentPage, flags,
						value, size);

			case 4:
				return EmulatorCore.formatDumpListing(currentPage, flags,
						value, size, 0);

			case 5:
				return EmulatorCore.formatBasicData(currentPage, flags,
					value, size, 16);

			case 6:
				return EmulatorCore.formatAsmData(currentPage, flags,
						value, size, 16);

			default:
				return owner.formatArray(currentPage, flags, value, size, base);
		}
	}
	// Like dump, but bases 4 to 6 take the caller's format instead of the fixed width.
	public final String hdata(int flags, int size,
														 int base, int format){
		switch(base){
			case 4:
				return EmulatorCore.formatDumpListing(currentPage, flags,
						value, size, format);

			case 5:
				return EmulatorCore.formatBasicData(currentPage, flags,
						value, size, format);

			case 6:
				return EmulatorCore.formatAsmData(currentPage, flags,
						value, size, format);

			default: return dump(flags, size, base);
		}
	}
	public final int lookupValue(int[] array,String input,int type){
		return owner.parseInto(array,input,type);
	}
}
