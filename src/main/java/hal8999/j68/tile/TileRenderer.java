/*
 * Converts 32-cell text rows of video memory into a 256-pixel-wide frame buffer, one scanline each
 * time the accumulated clock count reaches the next threshold, for 192 visible lines per frame.
 * Each 8-pixel cell combines font glyph bits with a raw byte from a second region that advances 32
 * bytes per scanline. The cell's per-cell attribute byte can also be folded in. The mode's color
 * mask chooses which of these sources are drawn. Each cell's combined value is cached, so
 * unchanged cells are skipped and changed ones are marked dirty on the sink. Palettes are rebuilt
 * when the band's color vector changes.
 */
package hal8999.j68.tile;

import hal8999.j68.MachineConfig;
import hal8999.j68.machine.KeyState;

public final class TileRenderer extends CrtRenderer {
	
	/**
	 * Per-cell attribute bytes, indexed like pixelData; rendering reads 0x100 through 0x3FF, which
	 * is the last row's base 0x3E0 plus 31.
	 */
	private int[] buffer = new int[1024];
	/**
	 * Copy of the initial random attributes, restored by a hard reset.
	 */
	private int[] savedBuffer = new int[1024];
	
	private int currentColor;
	/**
	 * Low byte keeps glyph bits and high byte keeps cursor-region bits: 0xff draws glyphs only,
	 * 0xff00 the region only, 0xffff both, 0 neither.
	 */
	private int colorMask;
	
	/**
	 * Indexed by (high nibble << 4) | low nibble of an attribute, so the largest index is 0x77.
	 */
	private int[] paletteNormal, paletteHighlight, paletteDim;
	private int[] activePalette, tileColors;
	
	private int highlightColor, fillColor;
	
	private int mode;
	/**
	 * frameCount wraps at 64; frames 0 to 31 form the first blink half.
	 */
	private int cursorBase, cursorOffset, frameCount;
	
	/**
	 * active stays false until the first setAttributeWrite call, and the attribute-colored paths
	 * need both it and interlaced.
	 */
	private boolean flipped, interlaced, active, attributeWrite;
	private int colorIndex, attribute;
	
	public TileRenderer(MachineConfig machine,KeyState keyState,int[] video) {
		super(machine,keyState,video,new int[palette.length]);
		
		// Entries below 256 stay zero; the rest start random, and savedBuffer keeps the same
		// values.
		for(int i=256;i<buffer.length;i++) buffer[i]=savedBuffer[i]=(int)(Math.random()*256);
		
		paletteNormal=new int[128];
		paletteHighlight=new int[128];
		paletteDim=new int[128];
		
		tileColors=new int[2];
		
		flipped=machine.noise;
		paletteFile(0,machine.displayFiles[0]);
		paletteFile(1,machine.displayFiles[1]);
		
		// An impossible mode makes the setMode(0) inside resetVideo run fully, which also sets
		// cursorOffset to cursorBase.
		mode=-1;
		resetVideo(true);
	}
	
	public final void setMode(int mode) {
		if(mode==this.mode) return;
		
		// Each mode's low nibble selects a 512-byte region, e.g. mode 0x43 gives 0x900 + 0x600 =
		// 0xF00.
		cursorBase=0x900+((mode&0xf)<<9);
		
		/* On the first call the cursor starts at the base */
		if(this.mode==-1) cursorOffset=cursorBase;
		
		this.mode=mode;
		// The top two bits pick the mask and the color drawn where exactly one of two bits is set;
		// 0xc0 shares the normal palette but keeps only the cursor-region byte.
		switch(this.mode&0xc0) {
			case 0x00:
				colorMask=0xff;
				fillColor=colorOn;
				activePalette=paletteNormal;
				break;
			case 0x40:
				colorMask=0xffff;
				fillColor=highlightColor;
				activePalette=paletteHighlight;
				break;
			case 0x80:
				colorMask=0;
				fillColor=colorOff;
				activePalette=paletteDim;
				break;
			case 0xc0:
				colorMask=0xff00;
				fillColor=colorOn;
				activePalette=paletteNormal;
				break;
		}
		
		// fillColor may have changed, and clearing the cache forces every cell to redraw with the
		// new mask.
		level=currentLevel();
		clearLineCache();
	}
	
	public final void writeVram(int address,int data) {
		pixelData[address]=data;
		// The current attribute is stored only while attribute writing is enabled.
		if(attributeWrite) buffer[address]=attribute;
	}
	
	public final void setAttribute(int data) {
		attribute=data;
	}
	
	public final void setColorIndex(int index) {
		if(index==colorIndex) return;
		
		colorIndex=index;
		currentColor=currentMode[index];
		level=currentLevel();
	}
	
	/**
	 * The first call turns on attribute coloring for good until a hard reset; later calls only
	 * toggle attribute capture.
	 */
	public final void setAttributeWrite(boolean override) {
		if(!active) {
			active=true;
			level=currentLevel();
		}
		attributeWrite=override;
	}
	
	public final void resetVideo(boolean hard) {
		super.resetVideo(hard);
		
		/* A hard reset restores the initial random attribute buffer */
		if(hard) {
			// Restores only from index 256, the range the constructor randomised.
			System.arraycopy(savedBuffer,256,buffer,256,buffer.length-256);
			active=attributeWrite=false;
			currentColor=currentMode[colorIndex=0];
		}
		
		// If the mode is already 0 this returns early, so level and cache are refreshed explicitly
		// below.
		setMode(0);
		level=currentLevel();
		clearLineCache();
	}
	
	@Override
	public final int clock(int clocks) {
		// The clock count is never consumed; a scanline is drawn only once state passes the
		// threshold for the current line.
		if((state+=clocks)<nextThreshold) return clocks;
		
		if(scanline<192) {
			if(scanline==0) {
				refreshLevel();
				sink.startFrame();
				
				keyState.setFlags(4);
			}
			
			// With mask 0xffff, odd frames keep the cached glyph byte and refresh the region byte,
			// and even frames do the reverse.
			if(!flipped) switch(colorMask) {
				case 65535:
					if(1==(frameCount&1)) renderRow(0xff,0xff00);
					else renderRow(0xff00,0xff);
					break;
				default:
					renderRow(0,colorMask);
					break;
			}else if(colorMask!=65280&&(colorMask!=65535||1!=(frameCount&1))) {
				if(interlaced&&active) {
					boolean odd=frameCount<32;
					int dp=scanline<<8;
					int op=pixelBase;
					int[] table=fontTable[scanline&0x7];
					
					for(int i=0;i<32;i++) {
						int col=buffer[op+i];
						// In frames 0 to 31 a set bit 7 clears the high nibble; in frames 32 to 63
						// a set bit 3 clears the low nibble; flag bits 7 and 3 are always
						// stripped.
						if(odd) {if(128==(col&128)) col&=0x7; else col&=0x77;}
						else if(8==(col&8)) col&=0x70; else col&=0x77;
						
						// Putting the attribute in bits 16 and up makes an attribute change
						// invalidate the cached cell.
						int add=((table[pixelData[op+i]]^xorMask)&colorMask)|(col<<16);
						if(add!=lineCache[dp>>>3]) {
							int c0=currentMode[col&7];
							int c1=currentMode[(col>>>4)&7];
							
							// Bit 7 is the leftmost pixel; set bits take the low-nibble color and
							// clear bits the high-nibble color.
							frameBuffer[dp++]=(add&128)==0?c1:c0;
							frameBuffer[dp++]=(add&64)==0?c1:c0;
							frameBuffer[dp++]=(add&32)==0?c1:c0;
							frameBuffer[dp++]=(add&16)==0?c1:c0;
							frameBuffer[dp++]=(add&8)==0?c1:c0;
							frameBuffer[dp++]=(add&4)==0?c1:c0;
							frameBuffer[dp++]=(add&2)==0?c1:c0;
							frameBuffer[dp++]=(add&1)==0?c1:c0;
							
							sink.markDirty(i<<3,scanline);
							// dp has already moved 8 pixels on, so dp-8 addresses the cache slot
							// of the cell just drawn.
							lineCache[dp-8>>>3]=add;
						}else dp+=8;
					}
				}else {
					int dp=scanline<<8;
					int c0=colorOn;
					int c1=colorOff;
					int[] table=fontTable[scanline&0x7];
					
					for(int i=0;i<32;i++) {
						int add=(table[pixelData[pixelBase+i]]^xorMask)&colorMask;
						if(add!=lineCache[dp>>>3]) {
							frameBuffer[dp++]=(add&128)==0?c1:c0;
							frameBuffer[dp++]=(add&64)==0?c1:c0;
							frameBuffer[dp++]=(add&32)==0?c1:c0;
							frameBuffer[dp++]=(add&16)==0?c1:c0;
							frameBuffer[dp++]=(add&8)==0?c1:c0;
							frameBuffer[dp++]=(add&4)==0?c1:c0;
							frameBuffer[dp++]=(add&2)==0?c1:c0;
							frameBuffer[dp++]=(add&1)==0?c1:c0;
							
							sink.markDirty(i<<3,scanline);
							lineCache[dp-8>>>3]=add;
						}else dp+=8;
					}
				}
			}else {
				if(interlaced&&active) {
					boolean odd=frameCount<32;
					int dp=scanline<<8;
					int op=pixelBase;
					
					for(int i=0;i<32;i++) {
						int col=buffer[op+i];
						if(odd) {if(128==(col&128)) col&=0x7; else col&=0x77;}
						else if(8==(col&8)) col&=0x70; else col&=0x77;
						
						// The raw region byte is drawn as pixel bits directly, without the font
						// table or xorMask.
						int add=pixelData[cursorOffset+i]|(col<<16);
						if(add!=lineCache[dp>>>3]) {
							int c0=currentMode[col&7];
							int c1=currentMode[(col>>>4)&7];
							
							frameBuffer[dp++]=(add&128)==0?c1:c0;
							frameBuffer[dp++]=(add&64)==0?c1:c0;
							frameBuffer[dp++]=(add&32)==0?c1:c0;
							frameBuffer[dp++]=(add&16)==0?c1:c0;
							frameBuffer[dp++]=(add&8)==0?c1:c0;
							frameBuffer[dp++]=(add&4)==0?c1:c0;
							frameBuffer[dp++]=(add&2)==0?c1:c0;
							frameBuffer[dp++]=(add&1)==0?c1:c0;
							
							sink.markDirty(i<<3,scanline);
							lineCache[dp-8>>>3]=add;
						}else dp+=8;
					}
				}else {
					int dp=scanline<<8;
					int c0=colorOn;
					int c1=colorOff;
					
					for(int i=0;i<32;i++) {
						int add=pixelData[cursorOffset+i];
						if(add!=lineCache[dp>>>3]) {
							frameBuffer[dp++]=(add&128)==0?c1:c0;
							frameBuffer[dp++]=(add&64)==0?c1:c0;
							frameBuffer[dp++]=(add&32)==0?c1:c0;
							frameBuffer[dp++]=(add&16)==0?c1:c0;
							frameBuffer[dp++]=(add&8)==0?c1:c0;
							frameBuffer[dp++]=(add&4)==0?c1:c0;
							frameBuffer[dp++]=(add&2)==0?c1:c0;
							frameBuffer[dp++]=(add&1)==0?c1:c0;
							
							sink.markDirty(i<<3,scanline);
							lineCache[dp-8>>>3]=add;
						}else dp+=8;
					}
				}
			}
			
			nextThreshold=phaseTable[++scanline];
			// Eight scanlines share one 32-cell row, e.g. scanline 9 gives 0x100 + (8 << 2) =
			// 0x120.
			pixelBase=0x100+((scanline&0xf8)<<2);
			cursorOffset+=32;
		}else {
			sink.endFrame(outLevel);
			scanline=0;
			nextThreshold=0;
			// Subtracting a fixed count instead of zeroing carries any excess clocks into the next
			// frame.
			state-=803331;
			pixelBase=0x100;
			cursorOffset=cursorBase;
			frameCount=(frameCount+1)&0x3f;
		}
		return clocks;
	}
	
	/**
	 * clearMask keeps part of the cached value, and andColor selects the freshly read bits.
	 */
	private void renderRow(int clearMask,int andColor) {
		if(interlaced&&active) {
			boolean odd=frameCount<32;
			int dp=scanline<<8;
			int dpoff=dp>>>3;
			int[] table=fontTable[scanline&0x7];
			for(int i=0;i<32;i++) {
				int r,col=buffer[pixelBase+i];
				if(odd) {if(128==(col&128)) col&=0x7; else col&=0x77;}
				else if(8==(col&8)) col&=0x70; else col&=0x77;
				
				/* skip the write-out if the cached cell did not change */
				int add=(lineCache[dpoff]&clearMask)|(((table[pixelData[pixelBase+i]]^xorMask)|(pixelData[cursorOffset+i]<<8))&andColor)|(col<<16);
				if(add==lineCache[dpoff]) {
					dp+=8;
					dpoff++;
					continue;
				}
				
				int c0=currentMode[col&7];
				// c2 comes from the active palette entry for the masked attribute.
				int c2=activePalette[col];
				int c1=currentMode[(col>>>4)&7];
				
				// Each pixel tests a glyph bit and the matching region bit, 8 apart: both set
				// gives c0, neither gives c1, one gives c2, e.g. r = 0x80 gives c2.
				frameBuffer[dp++]=(r=add&0x8080)==0?c1:r==0x8080?c0:c2;
				frameBuffer[dp++]=(r=add&0x4040)==0?c1:r==0x4040?c0:c2;
				frameBuffer[dp++]=(r=add&0x2020)==0?c1:r==0x2020?c0:c2;
				frameBuffer[dp++]=(r=add&0x1010)==0?c1:r==0x1010?c0:c2;
				frameBuffer[dp++]=(r=add&0x808)==0?c1:r==0x808?c0:c2;
				frameBuffer[dp++]=(r=add&0x404)==0?c1:r==0x404?c0:c2;
				frameBuffer[dp++]=(r=add&0x202)==0?c1:r==0x202?c0:c2;
				frameBuffer[dp++]=(r=add&0x101)==0?c1:r==0x101?c0:c2;
				
				sink.markDirty(i<<3,scanline);
				lineCache[dpoff]=add;
				dpoff++;
			}
			return;
		}
		
		int dp=scanline<<8;
		int dpoff=dp>>>3;
		int c0=colorOn;
		int c2=fillColor;
		int c1=colorOff;
		int[] table=fontTable[scanline&0x7];
		for(int i=0;i<32;i++) {
			int r;
			
			/* skip the write-out if the cached cell did not change */
			int add=(lineCache[dpoff]&clearMask)|(((table[pixelData[pixelBase+i]]^xorMask)|(pixelData[cursorOffset+i]<<8))&andColor);
			if(add==lineCache[dpoff]) {
				dp+=8;
				dpoff++;
				continue;
			}
			
			frameBuffer[dp++]=(r=add&0x8080)==0?c1:r==0x8080?c0:c2;
			frameBuffer[dp++]=(r=add&0x4040)==0?c1:r==0x4040?c0:c2;
			frameBuffer[dp++]=(r=add&0x2020)==0?c1:r==0x2020?c0:c2;
			frameBuffer[dp++]=(r=add&0x1010)==0?c1:r==0x1010?c0:c2;
			frameBuffer[dp++]=(r=add&0x808)==0?c1:r==0x808?c0:c2;
			frameBuffer[dp++]=(r=add&0x404)==0?c1:r==0x404?c0:c2;
			frameBuffer[dp++]=(r=add&0x202)==0?c1:r==0x202?c0:c2;
			frameBuffer[dp++]=(r=add&0x101)==0?c1:r==0x101?c0:c2;
			
			sink.markDirty(i<<3,scanline);
			lineCache[dpoff]=add;
			dpoff++;
		}
	}
	
	@Override
	protected final String getModeName(int index) {
		return modeNames[index+1];
	}
	
	@Override
	protected final void onModeChanged(int band,int[] vector) {
		int[] rp2=rampShifted16[2];
		int[] gp2=rampShifted8[2];
		int[] bp2=ramp[2];
		
		/* Band highlight color, built from entry 7 */
		int p7=vector[7];
		// Each channel is halved and then brightened by ramp 2, e.g. red 200 becomes index 100,
		// then 100 × (2 − 100/255) truncates to 160.
		tileColors[band]=0xff000000|rp2[(p7&0x00ff0000)>>>(8+9)]|gp2[(p7&0x0000ff00)>>>(0+9)]|bp2[(p7&0x000000ff)>>>(0+1)];
		
		/* Band 0 only sets its highlight color */
		if(0==band) return;
		
		/* Setup palettes */
		int dim=vector[0];
		
		
		// Palettes are built for every band except 0: normal holds vector[low nibble], dim always
		// holds vector[0], and highlight blends the two nibbles' entries.
		for(int row=0;row<8;row++) {
			int base=vector[row];
			int pr=base&0x00ff0000;
			int pg=base&0x0000ff00;
			int pb=base&0x000000ff;
			
			for(int col=0;col<8;col++) {
				int highlight;
				int p1=vector[col];
				int offset=(col<<4)|row;
				
				paletteNormal[offset]=base;
				paletteDim[offset]=dim;
				
				if(p1==base) {
					paletteHighlight[offset]=p1;
					continue;
				}
				
				/* Blend of the two entries, passed through the brightening ramp */
				highlight=0xff000000|
				rp2[pr+(p1&0x00ff0000)>>>(8+9)]|
				gp2[pg+(p1&0x0000ff00)>>>(0+9)]|
				bp2[pb+(p1&0x000000ff)>>>(0+1)];
				// Addition binds before the shift, so each channel is the average of the two
				// entries, e.g. reds 100 and 200 give 150, which ramp 2 maps to 211.
				paletteHighlight[offset]=highlight;
			}
		}
	}
	
	/**
	 * Switching band changes currentMode and highlightColor, so the color and fill choices are
	 * re-derived from the current mask, following the same table as setMode.
	 */
	final void selectMode(int band) {
		super.selectMode(band);
		highlightColor=tileColors[band];
		
		interlaced=band==1;
		currentColor=currentMode[colorIndex];
		switch(colorMask) {
			case 0:
				fillColor=colorOff;
				activePalette=paletteDim;
				break;
			case 0xff:
			case 0xff00:
				fillColor=colorOn;
				activePalette=paletteNormal;
				break;
			case 0xffff:
				fillColor=highlightColor;
				activePalette=paletteHighlight;
				break;
		}
	}
	
	/**
	 * With doubleField set this returns the same value as currentLevel; otherwise it returns
	 * colorAlt.
	 */
	public final int pick(boolean doubleField) {
		if(doubleField) {
			if(interlaced&&active) return currentColor;
			return inverted?fillColor:colorOff;
		}
		return colorAlt;
	}
	
	final int currentLevel() {
		if(interlaced&&active) return currentColor;
		return inverted?fillColor:colorOff;
	}
	
	public final boolean hasStatus() {
		// Each call inverts which rendering path clock uses and returns the new state.
		return flipped=!flipped;
	}
	
	private static final int rampShifted16[][]=new int[3][256];
	private static final int rampShifted8[][]=new int[3][256];
	private static final int ramp[][]=new int[3][256];
	
	static {
		// Ramps 1 and 2 both map 0 to 0 and 255 to 255 and lift the middle values, e.g.
		// ramp[2][128] = 191; the shifted copies place values in the green and red bytes.
		for(int i=0;i<256;i++) {
			ramp[0][i]=i;
			ramp[1][i]=(int)(i*Math.pow(2-i/255d,1/2d));
			ramp[2][i]=(int)(i*(2-i/255d));
			rampShifted16[0][i]=(rampShifted8[0][i]=ramp[0][i]<<8)<<8;
			rampShifted16[1][i]=(rampShifted8[1][i]=ramp[1][i]<<8)<<8;
			rampShifted16[2][i]=(rampShifted8[2][i]=ramp[2][i]<<8)<<8;
		}
	}
}
