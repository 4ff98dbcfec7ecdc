/*
 * Hosts an emulated machine in a Swing frame. It builds the menus and sends every menu action, key
 * stroke, dropped file and window event to the EmulatorThread core and the Machine keyboard, then
 * keeps check marks, the title and the cursor in step with what the core reports. The constructor
 * reads a MachineConfig and lets the subclass create the core, the typer options and the menus. It
 * then loads media files, sizes and places the frame and may enter full screen. Scaling is driven
 * by validate, which picks a scale in 25% steps from the window size; resizeToScale and the pivot
 * command ask for a scale by resizing the window. actionPerformed dispatches commands by string
 * prefix, passing unknown ones through handleCommand, the typer and lock commands and finally the
 * subclass's handleUnknown, and resumes the core after each action unless a debug window must keep
 * it stopped.
 */
package emu.ui;

import hal8999.blocks.EmulatorThread;
import hal8999.blocks.Machine;
import hal8999.font.KeyLayout;
import hal8999.font.Log;
import hal8999.font.OptionList;
import hal8999.hexedit.SwingHelper;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.FocusManager;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.filechooser.FileFilter;

/**
 * Subclasses supply the core, typer options, menus, command fallback, status decoration, file
 * chooser and dialogs. The constructor reads traceItems and other menu fields right after
 * initMenus returns, so those must exist by then, and display must be set by then for full screen
 * to be possible.
 */
public abstract class EmulatorWindow extends JFrame
implements DropTargetListener,ActionListener,KeyListener{
	/**
	 * Extensions accepted by memoryFilter; a dropped file matching either one is handed to
	 * core.getStateFile.
	 */
	static private final String[] memoryImageExtensions={
		".mot"	//[0]motorola
		,".s"	//[1]s format
	};
	/**
	 * File-dialog and drop filters. drop() tests textFilter, hexFilter, memoryFilter and
	 * debugFilter in that order, so a file matching several of them goes to the first.
	 */
	static private final FileFilter cmtFilter       =SwingHelper.createFilter   ( "cmt - CassetteTape Image"      ,".cmt" )
	                ,keyMapFilter   =SwingHelper.createFilter   ( "key - Key Map"                 ,".key" )
	                ,panelFilter    =SwingHelper.createFilter   ( "pnl - Touch Panel Map"         ,".pnl" )
	                ,debugFilter    =SwingHelper.createFilter   ( "dbg - Tracer Configuration File"    ,".dbg" )
	                ,textFilter     =SwingHelper.createFilter   ( "txt - Text File"               ,".txt" )
	                ,hexFilter      =SwingHelper.createFilter   ( "hex - Memory Image"           ,".hex" )
	              ,memoryFilter   =SwingHelper.createExtensionFilter( "mot,s - Memory Image"    ,memoryImageExtensions )
	                ;
	/**
	 * Built with a null description and null extensions. drop() tries it last, for deck 0, and the
	 * cassette player chooser uses it.
	 */
	static protected final FileFilter anyFilter      =SwingHelper.createExtensionFilter( null                     ,null );
	/**
	 * Settings file that exit() overwrites with the frame location; when null, nothing is saved.
	 */
	private final File iniFile;
	
	/**
	 * False in batch mode. Debug flags, the memory monitor, the tracer and debug-file loading then
	 * do nothing.
	 */
	public boolean interactive;
	private MainFrame cachedState;
	private int id;
	private final int screenWidth,screenHeight;
	
	// window chrome
	private int horizontalChrome=-1,verticalChrome=-1;
	/**
	 * Pivot for which the current display scale was computed; validate compares it with pivot to
	 * notice a rotation even when the window size has not changed.
	 */
	public int lastPivot;
	
	// emulator
	public EmulatorThread core;
	/**
	 * Keyboard object taken once from core.getKeyboard(); key events and the lock and typer
	 * commands are sent to it.
	 */
	public Machine   cpu;
	/**
	 * True once the machine is powered. start() does nothing while it is false, and RESET or Pause
	 * first boots the machine.
	 */
	public boolean running;
	/**
	 * Pause state as last reported by reset, pollIdle or debugStep. It appears in the title and
	 * forces the default cursor.
	 */
	private boolean paused;
	public boolean boost;
	/**
	 * Speed exponent: positive values multiply and negative values divide by a power of two, so
	 * titleFor shows 2 as "x4" and -1 as "1/2".
	 */
	private int    doubler;
	private boolean   debug;
	
	/**
	 * Palette file per CRT entry, replaced by whatever core.loadPalette returns after the user
	 * picks a file.
	 */
	public  File[]  crtFiles;
	private File    screenShotDir;
	/**
	 * Screen-shot burst count and mixer selection; the mixer is passed to the core as one less
	 * than the selected index.
	 */
	private int     burstIndex,mixerIndex;
	/**
	 * Media slots by index: 0 key map, 1 touch panel, 2 typer text, 3 and 4 the key map and panel
	 * taken from a tape (labelled with a "* " prefix), 5 the mod file. loadFiles reads entries 1
	 * and 2 without a null check.
	 */
	public  File[]  mediaFiles;
	/**
	 * One entry per lock option label. Entry k mirrors lockItems[k] and is also handed to the
	 * typer panel as its pressed states.
	 */
	private boolean[] lockStates;
		private boolean kanaMode;
	private KeyMapPanel typerPanel;
	private KeyboardDialog typerDialog;
	private int     typerIndex;
		public boolean typerModified;
	/**
	 * Pairs per deck: index 2k is the player tape of deck k and index 2k+1 is its recorder file or
	 * directory, so the length is twice the deck count.
	 */
	private File[]  cmtFiles;
	private File    printerFile;
		/**
		 * Command prefixes built from the configured section names: the "=" forms choose a board
		 * for a slot and the ".slot:" forms set a bank parameter. The SYS prefix is fixed.
		 */
		protected   String  sysSlotPrefix ,cSlotAssign,cSlotPrefix ,dSlotAssign,dSlotPrefix ,eSlotAssign,eSlotPrefix;
	private File    utilDir; 
		private File    debugFile;
		private MonitorDialog memoryWindow;
		private TracerDialog  debuggerWindow;
		/**
		 * Characters handed to the memory monitor: the default set when no key font is loaded,
		 * otherwise 256 codes in the private-use range U+F000 to U+F0FF.
		 */
		private final char[] keyChars ;
		private final Font   keyFont;
	private boolean escapeMode; 
		/**
		 * Preset names and values that setPresets hands to the core while escape mode is on;
		 * escapeMode holds that state.
		 */
		private String[] presetNames;
		private String[] presetValues;
		private boolean trace;
		private Color foreground,background;
	
	public JMenuItem          resetItem;
	public JCheckBoxMenuItem  resetClearItem;
	public JCheckBoxMenuItem  boostItem;
	public ButtonGroup    doublerGroup;
	public ButtonGroup    smoothGroup;
	public JMenuItem          crtFileItem;
	public JCheckBoxMenuItem[]crtItems;
	public JCheckBox          crtSecondBox;
	private JCheckBoxMenuItem noiseItem;
	private ButtonGroup       burstGroup;
	private ButtonGroup       mixerGroup;
	public JCheckBoxMenuItem  cursorItem;
	private JCheckBoxMenuItem redrawItem;
	public JMenuItem          keyMapItem;
	public JCheckBoxMenuItem  []lockItems;
	public JCheckBoxMenuItem  r2kItem;
	public JCheckBoxMenuItem  vkeyItem;
	public JCheckBoxMenuItem  panelItem;
	public ButtonGroup    vkeyGroup;
	public ButtonGroup    typerGroup;
	public JCheckBoxMenuItem  modItem;
	public JCheckBoxMenuItem  blasterItem;
	public ButtonGroup    blasterGroup;
	private JCheckBoxMenuItem []cmtPlayerItems;
	private JMenu             []cmtSearchMenus;
	private JMenuItem         [][]cmtSearchItems;
	private JCheckBoxMenuItem []cmtPauseItems;
	public JCheckBoxMenuItem  []cmtRecordItems;
	public JCheckBoxMenuItem  printerItem;
	/**
	 * Radio groups for the board choice of slots 0 to 3, created lazily by addGroupMenu and read
	 * by applySlotSelection.
	 */
	private ButtonGroup  [] slotGroups;
		/**
		 * For each slot, the bank submenus built by addSlotSubmenus; applySlotSelection relabels,
		 * enables and hides them after a board change.
		 */
		private JMenu        [][] slotMenus;
		/**
		 * For each slot and bank, the radio group whose selection is sent to core.setSlotParam; a
		 * null row or entry means that slot or bank has no settings.
		 */
		private ButtonGroup  [][]slotGroupGrid;
	public JCheckBoxMenuItem  []debugItems;
	public JCheckBoxMenuItem  []traceItems;
	public JCheckBoxMenuItem  debugFileItem;
	public JCheckBoxMenuItem  debuggerWindowItem;
	public JCheckBoxMenuItem  memoryWindowItem;
	public JCheckBoxMenuItem  presetsItem;
	
	// ui
	public ScreenPanel display;
	// full screen
	private GraphicsDevice device;
	private DisplayMode originalMode;
	private DisplayMode fullScreenMode;
	/**
	 * Full-screen display scale, set by initFullScreen from the configured scale and normalized
	 * there when that scale is positive.
	 */
	private int fullScreenScale;
	private Insets    fullScreenInsets;
	private boolean   fullScreenActive;
	private boolean   fullScreenUnavailable;// set while full screen mode cannot be used
	/**
	 * Set on entering full screen and cleared by exitFullScreen; while it is set, validate skips
	 * rescaling so the fixed full-screen scale is not overwritten.
	 */
	private boolean   inTransition;
	// logical
	public boolean resizable;
	/**
	 * [0] is the display scale in percent; [1] to [4] are the unscaled top, left, bottom and right
	 * margins around the display.
	 */
	public int     []baseSize;
	/**
	 * 0 means upright. For any other value, window-size calculations swap the base width and
	 * height, and computeMargins rotates the margins for 1 and 2.
	 */
	public int     pivot;
	/**
	 * One Insets object returned by computeMargins and updated in place rather than replaced.
	 */
	private Insets margins;
	// physical
	public GridBagLayout layout;
	public GridBagConstraints constraints;
	/**
	 * Base screen size in unscaled pixels. cellSize is divided by in toggleTyper, so it must be
	 * nonzero there.
	 */
	public int baseWidth,baseHeight,cellSize;
	// cursor
	private Cursor []cursors;
	/**
	 * cursorFlags is a bit set in which value 1 is set from setDisplay on and value 2 is set while
	 * a panel overlay shows. cursorMask selects which bits count: -1 counts all of them, while
	 * cursorDefault (-2) counts all but bit 0.
	 */
	private int    cursorFlags,cursorMask,cursorDefault;
	// key
	private KeyStroke[] menuKeyStrokes;
	
	/**
	 * Cache for the overlay picture, so reloading the same panel image reuses it; the old image is
	 * flushed when a different file is loaded.
	 */
	private File      lastImageFile;
	private Image     cachedImage;
	/**
	 * Set when certain AWT methods are missing. Key handlers then use raw key codes without
	 * translateKey, and the constructor turns off the Swing focus manager.
	 */
	private boolean   keyCodeOnly;
	private EditorMenuBar menuBar;
		private boolean menuVisible=true;
	/**
	 * Time the last accepted action finished; actionPerformed drops actions that arrive within 125
	 * ms of it.
	 */
	private long lastActionTime=System.currentTimeMillis();
		private long actionTime;
	
	//
	public static final Font smallFont=new Font("Dialog",Font.PLAIN,10);
	
	//=============================================================
	// constructor
	//=============================================================
	public EmulatorWindow(MachineConfig config,boolean batch){
		// The public constructor always passes display type 0.
		this(config,batch,(byte)0);
	}
	/**
	 * Order matters. The core must exist before loadFiles and the menus, initMenus must finish
	 * before initFullScreen, refresh and the traceItems check, and the frame is packed before its
	 * preferred size is used for placement.
	 */
	private EmulatorWindow(MachineConfig config,boolean batch,byte displayType){
		super(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
		this.interactive=!batch;
		Rectangle windowBounds;
			// getMaximumWindowBounds excludes desktop bars, so screenWidth and screenHeight hold
			// the usable area that all later clamping and scale fitting use.
			windowBounds=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		screenWidth=windowBounds.width;
		screenHeight=windowBounds.height;
		this.iniFile=config.currentFile;
		this.cachedState=null;
		this.id=-1;
		SwingHelper.setLookAndFeel(this,config.lookAndFeel);
		
		this.presetNames=config.cpu1Commands;
		this.presetValues=config.cpu2Commands;
		sysSlotPrefix="SYS.slot:";
		// Example: a sectionOne of "EXT" gives cSlotAssign "EXT=" and cSlotPrefix "EXT.slot:";
		// registerKeys and actionPerformed match commands against these.
		cSlotAssign=new StringBuffer().append(config.sectionOne).append("=").toString();
		cSlotPrefix=new StringBuffer().append(config.sectionOne).append(".slot:").toString();
		dSlotAssign=new StringBuffer().append(config.sectionTwo).append("=").toString();
		dSlotPrefix=new StringBuffer().append(config.sectionTwo).append(".slot:").toString();
		eSlotAssign=new StringBuffer().append(config.sectionThree).append("=").toString();
		eSlotPrefix=new StringBuffer().append(config.sectionThree).append(".slot:").toString();
		
		//----- cpu
		this.running=config.powerOn;
		this.boost=false;
		this.doubler=config.doublerKnob.selected;
			// The subclass creates the core, which is then configured with a sound output built
			// for its host before anything else reads it.
			this.core=createCore(config);
			this.core.configure(config,SoundOutput.create(config,this.core.getHost()));
			// When escape mode is on in the config, the preset names go to the core right away.
			if(config.escapeMode){
				setPresets(config.escapeMode);
			}
		this.cpu=this.core.getKeyboard();
			// A null option list means the machine has no typer, and typerIndex -1 marks that.
			// Otherwise the chosen layout index is written back into config.vkey.
			OptionList typerConfig=createConfig(config);
			if(typerConfig!=null){
				this.typerIndex=typerConfig.select(config.vkey);
				this.typerNames=config.keyCommands;
				this.typerKeys=config.keyBackgrounds;
				config.vkey=this.typerIndex;
			}else{
				this.typerIndex=-1;
			}
		
		//----- media
		loadFiles(config);
		
		//----- lock
		if(config.lockOptions!=null){
			// Sized only when the config has lock options; otherwise lockStates stays null.
			this.lockStates=new boolean[config.lockOptions.labels.length];
		}
		
		//----- menu colors
		if(config.mountFg>=0){
			// Negative config values mean no custom color. The colors apply to items added later
			// through addMenuItem and addCheckMenuItem.
			this.foreground=new Color(config.mountFg);
		}
		if(config.mountBg>=0){
			this.background=new Color(config.mountBg);
		}
		
		//----- Menu
		this.menuBar=new EditorMenuBar(this);
		// typerConfig may be null here.
		initMenus(this.menuBar,config,typerConfig);
		
		//----- init
		initFullScreen(config);
		
		//----- start
		loadCmtTapes(config.cmtIndices);
		// Runs after the tapes are loaded, so the first title already reflects them.
		refresh();
		enableInputMethods(false);
		addKeyListener(this);
		// Without the full key API the Swing focus manager is disabled. Otherwise only focus
		// traversal keys are turned off, so Tab reaches keyPressed.
		if(this.keyCodeOnly){
			FocusManager.disableSwingFocusManager();
		}else{
			this.setFocusTraversalKeysEnabled(false);
		}
		this.setJMenuBar(this.menuBar);
		updateBuffering();
		// The frame is resizable only when a display exists and the subclass marked it resizable.
		this.setResizable(this.display!=null && this.resizable);
		this.pack();
		Dimension size=this.getPreferredSize();
		// A saved location is clamped so the packed window fits the usable area; for example x
		// 1800 with a width of 300 on a 1920-wide area becomes 1620.
		if(config.mainLocation!=null){
			Point location=config.mainLocation;
			if(location.x<0){
				location.x=0;
			}else       if(location.x>this.screenWidth-size.width ){
				location.x=this.screenWidth-size.width;
			}
			if(location.y<0){
				location.y=0;
			}else       if(location.y>this.screenHeight-size.height){
				location.y=this.screenHeight-size.height;
			}
			this.setLocation(location);
		}else if(this.id==-1){
			this.setLocation((screenWidth-size.width)/2,(screenHeight-size.height)/3);
		}else{
			this.setLocation((screenWidth-size.width)/2,screenHeight/2+size.height*(this.id-1));
		}
		
		//----- dnd
		new DropTarget(this.getContentPane(),this);
		// ToolTipManager is shared, so these delays apply to every component in the process.
		ToolTipManager tipManager;
			tipManager=ToolTipManager.sharedInstance();
			tipManager.setInitialDelay(250);
			tipManager.setReshowDelay(2500);
			tipManager.setDismissDelay(5000);
		KeyLayout keyLayoutDeclaration;
		// A subclass without a key layout leaves keyFont null, and loadFont may also return null;
		// both cases fall back to the default characters.
		if((keyLayoutDeclaration=createKeyLayout(config))==null){
			this.keyFont=null;
		}else{
			this.keyFont=SwingHelper.loadFont(keyLayoutDeclaration);
		}
			if(this.keyFont==null){
				this.keyChars=Log.defaultChars;
			}else{
				// Example: i 0x41 gives the character U+F041.
				this.keyChars=new char[256];
				for(int i=0;i<this.keyChars.length;i++)
					this.keyChars[i]=(char)(0xf000|i);
			}
		
		// init core
		this.core.applyTraces();
		// traceItems must already be built by initMenus. If trace option 0 starts selected, key
		// tracing is turned on now.
		if(this.traceItems[0].isSelected()){
			setTrace(0,true);
		}
		
		//----- 
		if(config.fullMode && this.id==-1){
			// Full screen at startup applies only to the window whose id is -1.
			toggleFullScreen();
		}
	}
	private String[] typerNames;private int[] typerKeys;
	
	//--------------------------------------------------------
	// abstracts
	//--------------------------------------------------------
	protected KeyLayout createKeyLayout(MachineConfig cfg){return null;}
	/**
	 * Called once in the constructor before any other use of the core, so it must not return null.
	 */
	protected abstract EmulatorThread createCore(MachineConfig cfg);
	/**
	 * May return null to mean there is no typer; otherwise select(config.vkey) on the result gives
	 * the starting layout.
	 */
	protected abstract OptionList createConfig(MachineConfig cfg);
	
	/**
	 * Copies the file settings, creates missing output directories, then asks the core to load the
	 * files that exist. The core may return a resolved File, which replaces the configured one.
	 * mediaFiles, utilDir and debugFile must be non-null.
	 */
	private void loadFiles(MachineConfig config){
		this.crtFiles=config.displayFiles;
		this.mediaFiles=config.inputFiles;
		this.cmtFiles=config.cmtFiles;
		this.printerFile=config.printFile;
		this.screenShotDir=config.pngDir;
		this.utilDir=config.dumpDir;
		this.debugFile=config.debugFile;
		if(this.cmtFiles!=null){
			// recorder directories
			for(int i=1;i<cmtFiles.length;i+=2){
				File rec;
				// Recorder entries at odd indexes that are not existing files are treated as
				// directories and created.
				if((rec=cmtFiles[i])!=null && !rec.isFile())rec.mkdirs();
			}
		}
		// A printer path that is not yet a file is created as a directory; updatePrinter later
		// refuses to open a directory.
		if(this.printerFile!=null && !this.printerFile.isFile())
			this.printerFile.mkdirs();
		// The screen-shot directory and the burst and mixer settings are used only when CRT
		// palettes are configured.
		if(this.crtFiles!=null){
			this.screenShotDir.mkdirs();
			this.burstIndex=config.burstKnob.selected;
			this.mixerIndex=config.mixerKnob.selected;
		}
		this.utilDir.mkdirs();
		
		// attach recorder files
		if(this.cmtFiles!=null){
			// Attaches existing recorder files per deck: i 0 reads cmtFiles[1] for deck 0 and i 2
			// reads cmtFiles[3] for deck 1, so the array length must be even.
			for(int i=0;i<cmtFiles.length;i+=2){
				int index=i/2;
				File tape;
				if((tape=cmtFiles[i+1])!=null){
					if(tape.isFile()){
						this.core.recordDeckFile(index,tape);
					}
				}
			}
		}
		
		// The typer text file is loaded only when the machine has a typer knob.
		if(config.typerKnob!=null){
			if(this.mediaFiles[2].isFile()){
				this.mediaFiles[2]=this.core.loadKeyboard(this.mediaFiles[2]);
			}
		}
		
		if(this.mediaFiles[1].isFile()){
			this.mediaFiles[1]=this.core.loadKeymap(1,this.mediaFiles[1]);
		}
		if(this.printerFile!=null && this.printerFile.isFile()){
			this.printerFile=this.core.setPrinterFile(this.printerFile);
		}
		if(this.debugFile.isFile()){
			this.core.loadDebugFile(this.debugFile);
		}
		// Runs last, so the overlay matches the panel file loaded above.
		updateImageLabel();
	}
		
	/**
	 * Builds the menu items this class reads later, such as traceItems, resetItem, debugItems and
	 * the cassette items made by addCmtMenus.
	 */
	protected abstract void initMenus(EditorMenuBar editorMenuBar,MachineConfig config,OptionList typerConfig);
	
	/**
	 * Opens each deck's player tape if the file exists, passing that deck's entry of indices
	 * through to core.openDeckFile.
	 */
	private void loadCmtTapes(int[]indices){
		if (this.cmtFiles==null) return;
		for(int i=0;i<cmtFiles.length;i+=2){
			File tape;
			if((tape=cmtFiles[i])!=null && tape.isFile())
				loadCmtTape(i/2,tape,indices[i/2]);
		}
	}
	
	/**
	 * Scales the four base margins by baseSize[0] percent and rotates them by pivot. Example:
	 * scale 200 with base margins top 8, left 4, bottom 8, right 4 gives 16, 8, 16, 8; pivot 1
	 * then yields top 8, left 16, bottom 8, right 16.
	 */
	public final Insets computeMargins(){
		int scalePercent=this.baseSize[0];
		int top   =scalePercent*this.baseSize[1]/100;
		int left  =scalePercent*this.baseSize[2]/100;
		int bottom=scalePercent*this.baseSize[3]/100;
		int right =scalePercent*this.baseSize[4]/100;
		// Pivot 0, and any value other than 1 or 2, keeps the margins unrotated.
		switch(this.pivot){
			default:
			if(this.margins==null){
				this.margins=new Insets(top,left,bottom,right);
			}else{
				this.margins.top   =   top;
				this.margins.left  =  left;
				this.margins.bottom=bottom;
				this.margins.right =right;
			}
		break;
			// Pivot 1: top takes left, left takes bottom, bottom takes right and right takes top.
			case 1:
			if(this.margins==null){
				this.margins=new Insets(   left,bottom,  right,  top);
			}else{
				this.margins.top   =   left;
				this.margins.left  = bottom;
				this.margins.bottom=  right;
				this.margins.right =    top;
			}
		break;
			// Pivot 2 shifts the other way: top takes right, left takes top, bottom takes left and
			// right takes bottom.
			case 2:
			if(this.margins==null){
				this.margins=new Insets(right,   top,   left,bottom);
			}else{
				this.margins.top   =right;
				this.margins.left  =  top;
				this.margins.bottom=left;
				this.margins.right =bottom;
			}
		}
		// Callers store this object in constraints.insets, so later calls change what the layout
		// uses.
		return this.margins;
	}
	/**
	 * Full screen disables Swing double buffering entirely. Windowed mode enables it globally but
	 * turns it off on the root and content panes. The menu bar shows only outside full screen and
	 * only when menuVisible is set.
	 */
	private void updateBuffering(){
		this.menuBar.setVisible(!this.fullScreenActive && this.menuVisible);
		if(this.fullScreenActive){
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
		}else{
			RepaintManager.currentManager(this).setDoubleBufferingEnabled(true);
			getRootPane().setDoubleBuffered(false);
			((JComponent)this.getContentPane()).setDoubleBuffered(false);
		}
	}
	/**
	 * Calling pack in full screen would resize the full-screen window, so it is skipped.
	 */
	public final void packIfWindowed(){
		if(this.fullScreenActive)return;
		this.pack();
	}
	/**
	 * Asks for a new display scale by resizing the window; validate then derives the real scale
	 * from the new size. The core is made idle first.
	 */
	private void resizeToScale(int scale){
		if(this.fullScreenActive || !this.resizable)return;
		
		// stop CPU
		this.core.waitIdle();
		Dimension preferredSize=this.getPreferredSize();
		Dimension windowSize=this.getSize();
		int wDiff=windowSize.width-preferredSize.width;
		int hDiff=windowSize.height-preferredSize.height;
		
		int windowWidth,windowHeight;
		// A larger scale, or a window within 1 pixel of its preferred size, gets the size for the
		// requested scale. A smaller scale on a user-resized window instead snaps back to the
		// preferred size.
		if(scale>=this.baseSize[0] || hDiff>=-1 && hDiff<=1 && wDiff>=-1 && wDiff<=1){
			// A scale below 100 is raised to 100.
			if(scale<=100)scale=100;
			int adjustedBaseWidth,adjustedBaseHeight;
			// consider pivot
			if(this.pivot==0){
				// Rotated pivots swap the base dimensions and the margin pairs.
				adjustedBaseWidth =this.baseWidth +this.baseSize[2]+this.baseSize[4];
				adjustedBaseHeight=this.baseHeight+this.baseSize[1]+this.baseSize[3];
			}else{
				adjustedBaseWidth =this.baseHeight+this.baseSize[1]+this.baseSize[3];
				adjustedBaseHeight=this.baseWidth +this.baseSize[2]+this.baseSize[4];
			}
			// calculate window chrome
			int windowChromeHeight=this.menuBar.isVisible() ? this.verticalChrome : this.verticalChrome-this.menuBar.getHeight();
			// Steps down by 25 until the window fits. For example, width 660 at 300% is 1980 plus
			// chrome on a 1920-wide area, so 275% (1815) is tried next. If even 100% does not fit,
			// the 100% size is used.
			while(true){
				windowWidth =adjustedBaseWidth *scale/100+this.horizontalChrome;
				windowHeight=adjustedBaseHeight*scale/100+windowChromeHeight;
				if(windowWidth>this.screenWidth || windowHeight>this.screenHeight){
					scale-=25;
					if(scale>=100)continue;
				}
				// Nothing changes when the resulting scale is the current one and the window
				// already has its preferred size.
				if(scale==this.baseSize[0] && windowSize.equals(preferredSize))return;
				break;
			}
		}else{
			// shrink back to the preferred size
			windowWidth =preferredSize.width;
			windowHeight=preferredSize.height;
		}
		this.setSize(windowWidth,windowHeight);
	}
	/**
	 * Leaves fullScreenUnavailable true unless the device supports full screen and lists a display
	 * mode equal to the requested one. It also sets keyCodeOnly when the AWT methods are missing.
	 */
	private void initFullScreen(MachineConfig config){
		this.fullScreenUnavailable=true;
		this.keyCodeOnly=false;
		// Without a display, the only work is probing for getMouseModifiersText; if it is absent,
		// key handling switches to raw key codes.
		if(this.display==null){
			try{
				MouseEvent.getMouseModifiersText(InputEvent.ALT_MASK);
			}catch(NoSuchMethodError err){
				this.keyCodeOnly=true;
			}
			return;
		}
		// Full screen needs quality 100; any other value is treated as stretch mode.
		if(config.quality!=100){
			Log.warn("FullScreen","Unavailable in stretch mode");
			return;
		}
		int   scale=config.screenBounds[0];
		int   fullScreenWidth=config.screenBounds[1];
		int   fullScreenHeight=config.screenBounds[2];
		// A positive scale is floored to a multiple of 25 with a minimum of 100, so 130 becomes
		// 125 and 50 becomes 100. A zero width or height then defaults to 640x400 scaled, so 200
		// gives 1280x800.
		if(scale>0){
			// normalize scale value
			scale=(scale<100 ? 100 :(scale/25*25));
			if(fullScreenWidth ==0)fullScreenWidth =scale*640/100;
			if(fullScreenHeight==0)fullScreenHeight=scale*400/100;
		}
		try{
			this.device=GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int bitDepth=this.device.getDisplayMode().getBitDepth();
			// Depth 0 keeps the current depth, and screenBounds[4] is the refresh rate.
			int fullScreenDepth=(config.screenBounds[3]==0 ? bitDepth : config.screenBounds[3]);
			this.fullScreenMode=new DisplayMode(fullScreenWidth,fullScreenHeight,fullScreenDepth,config.screenBounds[4]);
			if(this.device.isFullScreenSupported()){
				// check support
				DisplayMode[] modes=this.device.getDisplayModes();
				// DisplayMode.equals compares width, height, depth and refresh rate, so all four
				// must match a listed mode.
				for(int i=0;i<modes.length;i++){
					if(modes[i].equals(this.fullScreenMode)){
						this.fullScreenUnavailable=false;
						break;
					}
				}
				// When nothing matches, the requested mode and every available mode are logged.
				if(this.fullScreenUnavailable){
					Log.warn("FullScreen","Unsupported Mode ("+ describeMode(this.fullScreenMode,scale) +")");
					for(int i=0;i<modes.length;i++){
						Log.println(describeMode(modes[i],-1));
					}
					return;
				}
				this.fullScreenScale=scale;
				this.fullScreenInsets=new Insets(0,0,0,0);
				Log.info("FullScreen",describeMode(this.fullScreenMode,scale));
			}else{
				Log.warn("FullScreen","Unsupported");
				return;
			}
		}catch(NoSuchMethodError err){
			Log.warn("FullScreen","Unsupported (Java : "+System.getProperty("java.vm.version")+")");
			this.keyCodeOnly=true;
			return;
		}
	}
	/**
	 * Example: 1280x800 at scale 200 with 32 bits and 60 Hz gives "1280x800<200%>\t32bit\t60Hz". A
	 * scale below 100, such as the -1 used for listed modes, omits the percent marker.
	 */
	static private String describeMode(DisplayMode mode,int scale){
		return mode.getWidth()+"x"+mode.getHeight()+(scale<100 ? "\t" : "<"+scale+"%>\t")+mode.getBitDepth()+"bit\t"+mode.getRefreshRate()+"Hz";
	}
	/**
	 * Works only when upright (pivot 0) and when initFullScreen found a matching mode. A visible
	 * typer, memory or tracer dialog blocks the switch with a "reject" warning; hidden ones are
	 * disposed so they are built again later.
	 */
	private void toggleFullScreen(){
		if(this.fullScreenUnavailable)return;
		if(this.pivot!=0)return;
		
		// close or reject open dialogs
		this.core.waitIdle();
		if(this.typerDialog!=null){
			if(this.typerDialog.isVisible()){
				Log.warn(null,"reject");
				return;
			}
			clearVkey();
			this.typerDialog.dispose();
			this.typerDialog=null;
		}
		if(this.memoryWindow!=null){
			if(this.memoryWindow.isVisible()){
				Log.warn(null,"reject");
				return;
			}
			this.memoryWindow.setVisible(false);
			this.memoryWindow.dispose();
			this.memoryWindow=null;
		}
		if(this.debuggerWindow!=null){
			if(this.debuggerWindow.isVisible()){
				Log.warn(null,"reject");
				return;
			}
			this.debuggerWindow.setVisible(false);
			this.debuggerWindow.dispose();
			this.debuggerWindow=null;
		}
		// The frame is hidden during the switch and shown again at the end, after updateBuffering.
		this.setVisible(false);// hide rootWindow
		this.menuBar.setVisible(false);
		if(this.fullScreenActive){
			exitFullScreen(true);
		}else{
			// inTransition stops validate from recomputing the scale while the frame changes size.
			this.inTransition=true;
			// set target scale
			this.display.setScale(this.fullScreenScale,this.pivot);
			// set insets
			this.constraints.insets=this.fullScreenInsets;
			this.layout.setConstraints(this.display,this.constraints);
			// switch device to full screen mode
			this.originalMode=this.device.getDisplayMode();
			// recreate native peer before active full screen
			if(this.isDisplayable())this.removeNotify();
			this.setUndecorated(true);
			this.device.setFullScreenWindow(this);
			// If the device cannot change modes, the window leaves full screen without restoring a
			// mode (none was changed), and fullScreenUnavailable blocks any later attempt.
			if(this.device.isDisplayChangeSupported()){
				this.device.setDisplayMode(this.fullScreenMode);
				this.fullScreenActive=true;
			}else{
				Log.warn("FullScreen","Unsupported");
				exitFullScreen(false);
				this.fullScreenUnavailable=true;
			}
		}
		updateBuffering();
		this.setVisible(true);
	}
	/**
	 * Restores the windowed scale and margins, restores the saved display mode when modeRestored
	 * is true, and decorates the frame again, once more after removeNotify.
	 */
	private void exitFullScreen(boolean modeRestored){
		// cancel target scale
		this.display.setScale(this.baseSize[0],this.pivot);
		// cancel insets
		this.constraints.insets=this.margins;
		this.layout.setConstraints(this.display,this.constraints);
		// restore original device mode
		if(modeRestored)this.device.setDisplayMode(this.originalMode);
		this.device.setFullScreenWindow(null);
		if(this.isDisplayable())this.removeNotify();
		this.setUndecorated(false);
		this.fullScreenActive=false;
		
		this.inTransition=false;
	}

	//----------------------------------
	// Display
	//----------------------------------
	protected abstract void refresh();
	protected final String titleFor(String baseTitle){
		String title=baseTitle;
		if(this.debug){
			title="[debug] "+baseTitle;
		}else if(this.paused){
			title="[pause] "+baseTitle;
		}
		String clock;
		if(this.doubler==0){
			clock=(this.boost?" [*]":"");
		}else{
			clock=(this.doubler>0 ?
			( (this.boost?" [*":" [x")+(1<< this.doubler) )
		:
			( (this.boost?" [*/":" [1/")+(1<<-this.doubler) )
		)+"]";
		}
		if(kanaMode){
			return title+clock+" <R/KANA>"; 
		}else{
			return decorateStatus(title+clock,this.lockStates);
		}
	}
	/**
	 * lockStates may be null when the config has no lock options.
	 */
	abstract protected String decorateStatus(String stateInfo,boolean[] lockStates);
	
	/**
	 * Adds two entries: a titled item built by SwingHelper and a plain item that shows value and
	 * sends path as its command. The second is returned for later relabeling.
	 */
	public JMenuItem addMenuItem(JMenu menu,String title,String path,String value){
		JMenuItem item=SwingHelper.addMenuItem(this,menu,title,path,null);
		JMenuItem item2=new JMenuItem();
		item2.setActionCommand(path);
		item2.addActionListener(this);
		if(this.foreground!=null)item2.setForeground(this.foreground);
		if(this.background!=null){item .setBackground(this.background);item2.setBackground(this.background);}
		menu.add(item2);
		(item2).setText(value);
		return item2;
	}
	public JCheckBoxMenuItem addCheckMenuItem(JMenu menu,String title,String path,String value,String actionCommand){
		return this.addCheckMenuItem(menu, title, path, value, actionCommand, true );
	}
	/**
	 * A disabled item gets no listener or colors and shows "== empty ==". An enabled one gets
	 * actionCommand and shows value through setFileLabel, so a null value still gives an empty,
	 * unchecked, disabled item.
	 */
	public JCheckBoxMenuItem addCheckMenuItem(JMenu menu,String title,String path,String value,String actionCommand,boolean enabled){
		JMenuItem    item =SwingHelper.addMenuItem(this,menu,title,path,null);
			item .setEnabled(enabled);// hidden menu
		JCheckBoxMenuItem item2=new JCheckBoxMenuItem();
			item2.setEnabled(enabled);
			if(enabled){
				item2.setActionCommand(actionCommand);
				item2.addActionListener(this);
				if(this.foreground!=null)item2.setForeground(this.foreground);
				if(this.background!=null){item .setBackground(this.background);item2.setBackground(this.background);}
			}
		menu.add(item2);
			if(enabled){
				setFileLabel(item2,value);
			}else{
				item2.setText("== empty ==");
			}
		return item2;
	}
	/**
	 * slotGroups holds four slots, so groupIndex must be 0 to 3.
	 */
	protected final void addGroupMenu(JMenu menu,int groupIndex,String group,OptionList src){
		if(this.slotGroups==null)this.slotGroups=new ButtonGroup[4];
		this.slotGroups[groupIndex]=SwingHelper.createRadioGroup(this,menu,src,group);
	}
	/**
	 * Builds one submenu per named slot of row 0 from maps[0][0], preselecting each from the map;
	 * unnamed slots leave a null group. Radio commands are the group, the slot number and "=", for
	 * example "SYS.slot:1=". Returns how many submenus were built and clears the row when there
	 * are none.
	 */
	protected final int addSlotMenus(JMenu menu,String group,final int[][][]maps,OptionList src){
		if(this.slotMenus==null){
			this.slotMenus=new JMenu[4][];
			this.slotGroupGrid=new ButtonGroup[4][];
		}
		int[]  slots=maps[0][0];
		ButtonGroup[]groups=this.slotGroupGrid[0]=new ButtonGroup[slots.length];
		int slotCount=0;
		for(int slot=0;slot< slots.length;slot++){
			String slotLabel;
			if((slotLabel=this.core.getSlotParamName(0,slot))==null)continue;
			JMenu slotMenu=new JMenu(slotLabel);
			src.select(slots[slot]);
			groups[slot]=SwingHelper.createRadioGroup(this,slotMenu,src,group+(slot+1)+"=");
			menu.add(slotMenu);
			++slotCount;
		}
		if(slotCount==0)this.slotGroupGrid[0]=null;
		return slotCount;
	}
	/**
	 * Does the same for slotIndex 1 to 3 using maps[slotIndex][memIndex], but keeps a submenu for
	 * every slot. Slot 0 is always visible, others only when the core names them, and unnamed ones
	 * are disabled.
	 */
	protected final void addSlotSubmenus(JMenu menu,int slotIndex,String group,int memIndex,int[][][]maps,OptionList src){
		if(this.slotMenus==null){
			this.slotMenus=new JMenu[4][];
			this.slotGroupGrid=new ButtonGroup[4][];
		}
		int[]  slots=maps[slotIndex][memIndex];
		JMenu[]bankTable=this.slotMenus[slotIndex]=new JMenu[slots.length];
		ButtonGroup[]groups=this.slotGroupGrid[slotIndex]=new ButtonGroup[slots.length];
		for(int slot=0;slot< slots.length;slot++){
			String slotLabel=this.core.getSlotParamName(slotIndex,slot);
			bankTable[slot]=new JMenu(this.core.resolveName(slotIndex,slotLabel));
			bankTable[slot].setEnabled(slotLabel!=null);
			bankTable[slot].setVisible(slot==0||slotLabel!=null);
			src.select(slots[slot]);
			groups[slot]=SwingHelper.createRadioGroup(this,bankTable[slot],src,group+(slot+1)+"=");
			menu.add(bankTable[slot]);
		}
	}
	
	protected final void addCrtMenus(JMenu menu,MachineConfig cfg){
		if(this.core.hasInput()^this.core.hasInput()){
			menu.addSeparator();
			this.noiseItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Noise","CRT.noise",cfg.noise);
		}
		// first is true when no noise item was added above.
		addExtraMenus(menu,cfg,this.noiseItem==null);
		if(this.resizable){
			menu.addSeparator();
			JMenu crtMenu;
				crtMenu=new JMenu("Pivot");
				SwingHelper.createRadioGroup(this,crtMenu,cfg.pivotControl,"CRT.pivot=");
				menu.add(crtMenu);
		}
		
		menu.addSeparator();
			JMenu m;
			m=new JMenu("Screen Shot (Burst)");
			this.burstGroup=SwingHelper.createRadioGroup(this,m,cfg.burstKnob,"SS.burst=");
			menu.add(m);
			m=new JMenu("Screen Shot (Mixer)");
			this.mixerGroup=SwingHelper.createRadioGroup(this,m,cfg.mixerKnob,"SS.mixer=");
			menu.add(m);
		menu.addSeparator();
			this.redrawItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Force Redraw","CRT.redraw",cfg.redrawMode);
	}
	protected void addExtraMenus(JMenu menu,MachineConfig cfg,boolean first){
	}
	/**
	 * Allocates the per-deck arrays once, sized to half of cmtFiles, then builds the menu for deck
	 * 0 only. It adds the chooser "+CMT:1", the toggle "CMT:1", a hidden Search submenu holding 8
	 * hidden items "CMT:1=1" to "CMT:1=8" for loadCmtTape to fill, and the pause-mode toggle
	 * "CMT:1.pause". cmtFiles must be non-null.
	 */
	protected final void addCmtMenus(JMenu menu,MachineConfig config){
		if(this.cmtPlayerItems==null){
			int tapeCount=cmtFiles.length/2;
			this.cmtPlayerItems=new JCheckBoxMenuItem[ tapeCount ];
			this.cmtSearchMenus=new JMenu         [ tapeCount ];
			this.cmtSearchItems=new JMenuItem     [ tapeCount ][];
			this.cmtPauseItems =new JCheckBoxMenuItem[ tapeCount ];
			this.cmtRecordItems=new JCheckBoxMenuItem[ tapeCount ];
		}
		String chooseCmtFile="CMT:"+(0+1);
		this.cmtPlayerItems[0]=addCheckMenuItem(menu,this.core.getDeckLabel(0,true)+" Player..."
			,'+'+chooseCmtFile//path
			,this.core.getDeckFileName(0,false),chooseCmtFile);//value
			JMenu bankMenu=this.cmtSearchMenus[0]=new JMenu("Search");
				JMenuItem[] bankItemTable=this.cmtSearchItems[0]=new JMenuItem[8];
				for(int j=0;j<bankItemTable.length;j++){
					bankItemTable[j]=SwingHelper.addMenuItem(this,bankMenu
					,"",chooseCmtFile+'='+(j+1),null);
					Font font=bankItemTable[j].getFont();
					Font newFont=new Font("Monospaced",Font.PLAIN,font.getSize());
					bankItemTable[j].setFont(newFont);
					bankItemTable[j].setVisible(false);
				}
			this.cmtSearchMenus[0].setVisible(false);
			menu.add(this.cmtSearchMenus[0]);
		this.cmtPauseItems[0]=
			SwingHelper.addCheckBoxMenuItem(this,menu,"Pause Mode",chooseCmtFile+".pause",config.cmtPause[0]);
	}
	/**
	 * Reads tab-separated lines of command, key code and modifiers from config.cmdFile and binds
	 * each as a window-wide shortcut, skipping commands that do not apply to this configuration.
	 * It then collects every bound stroke, plus Alt with each menu mnemonic, into menuKeyStrokes
	 * so the key handlers keep them from the machine.
	 */
	protected final void registerKeys(JComponent target,MachineConfig config,OptionList vkeys,OptionList freqs){
		BufferedReader r=null;
		try{
			r=Log.openReader(config.cmdFile);
			String line;
			while((line=r.readLine())!=null){
				if(line.length()==0)continue;
				StringTokenizer st=new StringTokenizer(line,"\t");
				if(!st.hasMoreTokens())continue;
				String token=st.nextToken();
				// A field that starts with "//" turns the rest of the line into a comment.
				if(token.startsWith("//"))continue;
				if(token.startsWith("Doubler=")){
					if(config.doublerKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith("SS.burst=")){
					if(config.burstKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith("SS.mixer=")){
					if(config.mixerKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith("LOCK:")){
					if(config.lockOptions==null ||
						config.lockOptions.isInvalidValueString(token))continue;
				}else if(token.startsWith("Typer=")){
					if(config.typerKnob==null ||
						config.typerKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith("Blaster=")){
					if(config.blasterRate==null ||
						config.blasterRate.isInvalidIntString(token))continue;
				}else if(token.startsWith("VKEY=")){
					if(vkeys.isInvalidIntString(token))continue;
				}else if (token.equals("+Typer.#mod")){
						if(!this.typerModified){
							System.out.println("\u5374\u4e0b");
							continue;
						}
				}else if(token.startsWith(sysSlotPrefix)){
					if(isSlotUnset(0,token))continue;
				}else if(token.startsWith(this.cSlotPrefix)){
					if(isSlotUnset(1,token))continue;
				}else if(token.startsWith(this.dSlotPrefix)){
					if(isSlotUnset(2,token))continue;
				}else if(token.startsWith(this.eSlotPrefix)){
					if(isSlotUnset(3,token))continue;
				}else if(token.startsWith(this.cSlotAssign)){
					if(config.cSlotKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith(this.dSlotAssign)){
					if(config.dSlotKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith(this.eSlotAssign)){
					if(config.eSlotKnob.isInvalidIntString(token))continue;
				}else if(token.startsWith("Trace:")){
					if(config.traceKnob.isInvalidValueString(token))continue;
				}else if(token.startsWith("Debug:")){
					if(config.debugKnob.isInvalidValueString(token))continue;
				}else if(token.startsWith("Debug.step=")){
					if(freqs.isInvalidIntString(token))continue;
				}else{
					// Unknown prefixes go to the subclass, and a true result skips the line.
					if(handleCommandLine(config,token))continue;
				}
				String path=token;
				int keyCode,modifiers;
				// A command with no key code, or a key code with no modifiers, is skipped;
				// non-numeric values are logged and skipped.
				if(!st.hasMoreTokens())continue;
				token=st.nextToken();
				if(token.startsWith("//"))continue;
				try{
					keyCode=Integer.parseInt(token);
					if(!st.hasMoreTokens())continue;
					token=st.nextToken();
					if(token.startsWith("//"))continue;
					modifiers=Integer.parseInt(token);
				}catch(NumberFormatException e){
					Log.error(null,e);
					continue;
				}
				// registerKeyboardAction makes path the action command that reaches
				// actionPerformed.
				target.registerKeyboardAction(this,path,KeyStroke.getKeyStroke(keyCode,modifiers)
					,JComponent.WHEN_IN_FOCUSED_WINDOW);
			}
		}catch(IOException e){
			Log.error(null,e);
		}finally{
			if(r!=null){
				try{r.close();
				}catch(IOException e){
					Log.error(null,e);
				}
			}
		}
		// collect every key stroke bound to a command or a menu mnemonic
		KeyStroke[] keySrc=target.getRegisteredKeyStrokes();
		// Example: 3 strokes on target, none on the menu bar and 4 menus of which 1 is null give
		// an array of 6.
		int targetCount=keySrc==null?0:keySrc.length;
		KeyStroke[] keySrc2=this.menuBar.getRegisteredKeyStrokes();
		int menuBarCount=keySrc2==null?0:keySrc2.length;
		int modCount=this.menuBar.getMenuCount();
		int noModCount=0;
		for(int c=0;c<modCount;c++)
			if(this.menuBar.getMenu(c)==null)noModCount++;
		KeyStroke[] keyStrokes=new KeyStroke[targetCount+menuBarCount+modCount-noModCount];
		if(keySrc!=null)for(int c=0;c<targetCount;c++)keyStrokes[c]=keySrc[c];
		if(keySrc2!=null)for(int c=0;c<menuBarCount;c++)keyStrokes[targetCount+c]=keySrc2[c];
		for(int c=0,index=0;c<modCount;c++)if(this.menuBar.getMenu(c)!=null){keyStrokes[targetCount+menuBarCount+index++]=KeyStroke.getKeyStroke(this.menuBar.getMenu(c).getMnemonic(),InputEvent.ALT_MASK);}
		this.menuKeyStrokes=keyStrokes;
	}
	protected abstract boolean handleCommandLine(MachineConfig config,String token);

	/**
	 * Returns false only when slot grids exist and the index parsed from the command is between 1
	 * and the number of banks in that slot.
	 */
	private boolean isSlotUnset(int slot,String commandLine){
		int assignedSlot=Log.parseIndex(commandLine);
		if(this.slotGroupGrid!=null && assignedSlot>0 && assignedSlot<=this.slotGroupGrid[slot].length)
			return false;
		return true;
	}
	
	/**
	 * Handles the display-related commands. Returns true when the command is not one of them, so
	 * the caller keeps looking, and false when it was handled or deliberately ignored.
	 */
	public boolean handleCommand(String actionCommand){
		// Pick a crt to mount
		if(actionCommand.startsWith("CRT=")){
			if(this.crtItems!=null){
				int crtIndex;
				if((crtIndex=Log.getInt(actionCommand))==0){
					crtIndex=this.crtItems[0].isSelected() ?2:1;
				}
				selectCrt(this.core.selectCrtMode(crtIndex-1));
			}
		}
		// Turn on the noise filter
		else if(actionCommand.equals("CRT.noise")){
			if(this.noiseItem!=null)
				this.noiseItem.setSelected(this.core.hasInput());
		}
		else if(actionCommand.equals("CRT.crtopt")){
		}
		//Set the screen pivot
		else if(actionCommand.startsWith("CRT.pivot=")){
			// Ignored in full screen, on a fixed-size display or when the pivot is unchanged.
			// Otherwise the window is resized for the new orientation at the current scale,
			// stepping down 25% until it fits, with the 100% size as the floor. validate then sees
			// pivot differ from lastPivot and rescales.
			int crtPivot=Log.getInt(actionCommand);
			if(this.fullScreenActive || !this.resizable || crtPivot==this.pivot)return false;
			this.pivot=crtPivot;
			this.core.waitIdle();
			int pixelWidth,pixelHeight;
			// consider pivot
			if(this.pivot==0){
				pixelWidth =this.baseWidth +this.baseSize[2]+this.baseSize[4];
				pixelHeight=this.baseHeight+this.baseSize[1]+this.baseSize[3];
			}else{
				pixelWidth =this.baseHeight+this.baseSize[1]+this.baseSize[3];
				pixelHeight=this.baseWidth +this.baseSize[2]+this.baseSize[4];
			}
			// consider window chrome
			int windowLastHeight=this.verticalChrome;
			if(!this.menuBar.isVisible()){
				windowLastHeight-=this.menuBar.getHeight();
			}
			int   displayScale;
			int   desiredWidth,desiredHeight;
			displayScale=this.baseSize[0];
			do{
				desiredWidth =this.horizontalChrome+pixelWidth *displayScale/100;
				desiredHeight=windowLastHeight     +pixelHeight*displayScale/100;
				if(desiredWidth<=this.screenWidth && desiredHeight<=this.screenHeight){
					break;
				}
				displayScale-=25;
			}while(displayScale>=100);
			// Setting 0x0 first makes sure the next setSize changes the size even when the desired
			// size equals the current one.
			this.setSize(0,0);
			this.setSize(desiredWidth,desiredHeight);
		}
		// Take a screen shot
		else if(actionCommand.equals("ScreenShot")){
			// When paused, the directory goes to loadFile; when running, loadFileRange also gets
			// the burst count and the mixer index minus one.
			if(this.paused){
				this.core.loadFile(screenShotDir);
			}else{
				this.core.loadFileRange(screenShotDir,this.burstIndex,this.mixerIndex-1);
			}
		// Screen shot: set the burst count
		}else if(actionCommand.startsWith("SS.burst=")){
			this.burstIndex=SwingHelper.selectItem(this.burstGroup,actionCommand);
		// Screen shot: set the mixer
		}else if(actionCommand.startsWith("SS.mixer=")){
			this.mixerIndex=SwingHelper.selectItem(this.mixerGroup,actionCommand);
		// Toggle the cursor over the display
		}else if(actionCommand.equals("Cursor")){
			// cursorMask flips between -1, where all flags count, and cursorDefault; the menu
			// check is on when -1 was just set.
			boolean      newState=(this.cursorMask!=-1);
				this.cursorMask=(newState
				?-1
				: this.cursorDefault);
			this.updateCursor();
			this.cursorItem.setSelected(newState);
		// Toggle the visibility of the menubar
		}else if(actionCommand.equals("Menu")){
			// If the window had exactly its preferred height, it follows the new preferred height,
			// shrinking or growing by the menu bar. Otherwise it only grows, and only if it is now
			// too short.
			if(this.fullScreenActive)return false;
			// save old status
			Dimension preferedSize=this.getPreferredSize();
			Dimension windowSize = this.getSize();
			this.menuBar.setVisible(this.menuVisible=!this.menuVisible);
			if(windowSize.height==preferedSize.height){
				this.setSize(windowSize.width,this.getPreferredSize().height);
			}else{
				if(windowSize.height<=(preferedSize=this.getPreferredSize()).height){
					// small to big
					this.setSize(windowSize.width,preferedSize.height);
				}
			}
		// Toggle full screen
		}else if(actionCommand.equals("FullScreen")){
			toggleFullScreen();
		}
		// Scale down
		else if(actionCommand.startsWith("Scale-=")){
			// The step is rounded up to a multiple of 25: 10 becomes 25 and 30 becomes 50, so
			// "Scale+=30" from 100 asks for 150.
			int step;
			if((step=Log.getInt(actionCommand))>0){
				resizeToScale(this.baseSize[0]-(step+24)/25*25);
			}
		//Scale up
		}else if(actionCommand.startsWith("Scale+=")){
			int step;
			if((step=Log.getInt(actionCommand))>0){
				resizeToScale(this.baseSize[0]+(step+24)/25*25);
			}
		// Force a screen redrawing
		}else if(actionCommand.startsWith("CRT.redraw")){
			if(this.redrawItem!=null){
				this.redrawItem.setSelected(this.display.toggleFlipped());
			}
		}else {
			return true;
		}
		return false;
	}
	/**
	 * Splits a command such as "CMT:3+" into an operation in the low byte and the number after
	 * target shifted left by 8. Operations are 1 for "=", 2 "+", 3 "-", 4 ">", 5 ".setmap", 6
	 * ".pause" and 0 for a bare number. "CMT:3+" gives 2|3<<8 = 770 and "CMT:1=4" gives 1|1<<8 =
	 * 257. Returns -1 when target does not match or the number has a non-digit.
	 */
	private static final int parseSlotCode(String actionCommand,String target){
		if(!actionCommand.startsWith(target))return -1;
		int pos=target.length();
		int op;
		int limit;
		// The "=" test comes first, so the number runs up to the first "=" and nothing after it is
		// checked.
		if((limit=actionCommand.indexOf("="))!=-1){
			op=1;
		}else if(actionCommand.endsWith("+")){
			op=2;limit=actionCommand.length()-1;
		}else if(actionCommand.endsWith("-")){
			op=3;limit=actionCommand.length()-1;
		}else if(actionCommand.endsWith(">")){
			op=4;limit=actionCommand.length()-1;
		}else if(actionCommand.endsWith(".setmap")){
			op=5;limit=actionCommand.length()-7;
		}else if(actionCommand.endsWith(".pause")){
			op=6;limit=actionCommand.length()-6;
		}else{
			op=0;limit=actionCommand.length();
		}
		String indexStr=actionCommand.substring(pos,limit);
		for(int c=0;c<indexStr.length();c++){
			if("0123456789".indexOf(indexStr.substring(c,c+1))==-1)return -1;
		}
		return (op|Integer.decode(indexStr).intValue()<<8);
	}
	abstract protected boolean handleUnknown(String actionCommand);
	abstract protected File chooseFile(int index,File currentDirectory);
	/**
	 * Checks the first or second palette item to match the index the core chose; the optional
	 * second-screen box follows index 1.
	 */
	private void selectCrt(int crtIndex){
		this.crtItems[0].setSelected(crtIndex==0);
		this.crtItems[1].setSelected(crtIndex==1);
		if(this.crtSecondBox!=null)this.crtSecondBox.setSelected(crtIndex==1);
	}
	
	abstract protected void showAbout();
	//----------------------------------
	// Media
	//----------------------------------
	private static void setFileLabel(JCheckBoxMenuItem item,String path){
		// A null path shows an empty, unchecked, disabled item; any other path shows it checked
		// and enabled.
		if(path==null){
			item.setText("== empty ==");
			item.setSelected(false);
			item.setEnabled(false);
		}else{
			item.setText(path);
			item.setSelected(true);
			item.setEnabled(true);
		}
	}
	/**
	 * Starts the core only when the machine is powered. It runs when the window opens and when
	 * RESET boots the machine.
	 */
	private void start(){
		if(!this.running)return;
		this.core.start();
	}
	/**
	 * The first use boots the machine: it marks running, relabels the reset item, starts the core
	 * and returns false (not paused). Later calls return the core's reset result, which callers
	 * store as paused.
	 */
	private boolean reset(){
		boolean boot=!this.running;
		if(boot){
			this.running=true;
			this.resetItem.setText("RESET");
			this.start();
		}
		if(boot)return false;
		return this.core.reset();
	}
	
	/**
	 * Pausing waits for the core to become idle; resuming lets it continue.
	 */
	public final void pauseOrResume(boolean pause){
		if(pause){// Pause
			this.core.waitIdle();
		}else{   // Resume
			this.core.resume();
		}
	}
	
	/**
	 * Resumes the core and unchecks the monitor item.
	 */
	public final void clearMemoryItem (){pauseOrResume(false);this.memoryWindowItem.setSelected(false);}
	public final void clearDebuggerItem(){this.debuggerWindowItem.setSelected(false);}
	
	/**
	 * Overwrites the settings file with a DATE line and a MAIN=x,y line holding the frame
	 * location. It then stops the core, leaves full screen, frees the overlay image and shuts down
	 * the log. Write errors are logged and close errors are ignored.
	 */
	private void exit(){
		
		if (this.iniFile!=null){
			// Fetch the main frame location
			Point point = this.getLocation();
			File f = this.iniFile;
			BufferedWriter w = null;
			try{
				w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f,false)));
				Calendar c = Calendar.getInstance();
				//write the date
				w.write(new StringBuffer().append("DATE=").append(c.getTime()).append("\n").toString());
				//Write the main frame's location
				w.write(new StringBuffer().append("MAIN=").append(point.x).append(",").append(point.y).append("\n").toString());
				Log.info("update",f.getAbsolutePath());
			}catch(IOException e){
				Log.error("INI",e);
			}finally{
				if(w!=null){
					try{
						w.flush();
						w.close();
					}catch(IOException e){
					}
				}
			}
		}
		this.core.exit();
		// When full screen is active, toggleFullScreen takes its exit branch and restores the
		// original display mode.
		if(this.fullScreenActive)this.toggleFullScreen();
		if(this.cachedImage!=null)this.cachedImage.flush();
		Log.shutdown("*** bye ***\n");
	}
	/**
	 * Both loaders reset a visible typer panel before the core replaces the file, and return the
	 * File the core reports.
	 */
	private File loadIndexedFile(int index,File selection){
		flushTyper();
		return this.core.loadKeymap(index,selection);
	}
	private File loadFile(File selection){
		flushTyper();
		return this.core.loadKeyboard(selection);
	}
	
	/**
	 * Creates the keyboard dialog on first use, centered below the main window (placement 11),
	 * then flips its visibility. Showing it copies lockStates to the panel; hiding it resets the
	 * panel and refreshes the core keyboard. Returns the new visibility, and needs typerIndex of 0
	 * or more.
	 */
	private boolean toggleTyper(){
		if(this.typerDialog==null){
			this.typerPanel=createTyperWindow(this.cpu,this.typerIndex,this.typerNames[this.typerIndex],this.typerKeys[this.typerIndex]);

			SwingHelper.copyKeyBindings(this.typerPanel,this.display);
			// center the keyboard within 512 pixels rounded up to whole cells
			int cs = this.cellSize;
			// Rounds 512 up to whole cells: a cellSize of 24 gives 22 cells and 528 pixels, so an
			// image 500 wide gets an offset of 14.
			int cellCount = 512/this.cellSize + ((512%this.cellSize==0)?0:1);
			int totalWidth = cellCount * cs;
			int displayWidth = this.typerPanel.getImageWidth();
			int xOff = (totalWidth-displayWidth)/2;
			this.typerDialog=new KeyboardDialog(this,this.typerPanel,xOff);
			placeWindow(this.typerDialog,11,this);
		}
		boolean visible;
		if(visible=!this.typerDialog.isVisible()){
			this.typerPanel.setPressedStates(this.lockStates);
		}else{
			flushTyper();
			core.refreshKeyboard();	// update main display
		}
		this.typerDialog.setVisible(visible);
		return visible;
	}
	abstract protected KeyMapPanel createTyperWindow(Machine core,int index,String name,int bgType);
	abstract protected void configureTyper(KeyMapPanel panel,int index,String name,int bgType);
	public final void clearVkey(){this.vkeyItem.setSelected(false);flushTyper();this.core.refreshKeyboard();}
	/**
	 * Only a visible typer is reset.
	 */
	private void flushTyper(){if(this.typerDialog!=null&&this.typerDialog.isVisible()){this.typerPanel.init();}}
	
	/**
	 * code is negative: -6 maps to index 5, the kana switch, and -1 to -k map to lock indexes 0 to
	 * k-1. Nothing happens when the state already equals value; otherwise the item takes the
	 * keyboard's result and the title is refreshed.
	 */
	public final void setSwitch(int code,boolean value){
		int index=-1-code;
		if(index==5){// Kana
			if(value==this.r2kItem.isSelected())return;
			this.r2kItem.setSelected(this.kanaMode=this.cpu.isReady());
		}else{
			if(this.lockItems[index]==null||value==this.lockStates[index])return;
			this.lockItems[index].setSelected(this.lockStates[index]=this.cpu.isMuted(index));
		}
		refresh();
	}
	/**
	 * When selected, mediaFiles[5] takes the resolved path even if the file is missing, and a
	 * missing file clears the label and unchecks the item. When not selected, only the check mark
	 * changes.
	 */
	private void setModFile(boolean selected,File fname){
		File src;
		if(selected){
			if(!(src=this.core.resolveDirectory(fname)).isFile()){
				this.mediaFiles[5]=src;
				setFileLabel(this.modItem,null);// file not found
				selected=false;
			}else{
				this.mediaFiles[5]=src;
				setFileLabel(this.modItem,src.getName());
			}
		}
		this.modItem.setSelected(selected);
	}
	/**
	 * A tape-provided panel (mediaFiles[4]) wins and is marked "* ". Otherwise the user's panel
	 * file is shown if it exists, and otherwise the item is empty. The check mark follows whether
	 * the core has a panel loaded.
	 */
	private void refreshPanelLabel(){
		if(this.mediaFiles[4]!=null){
			setFileLabel(this.panelItem,"* "+this.mediaFiles[4].getName());
		}else if(this.mediaFiles[1].isFile()){
			setFileLabel(this.panelItem,this.mediaFiles[1].getName());
		}else{
			setFileLabel(this.panelItem,null);
		}
		this.panelItem.setSelected(this.core.getPanelFileName()!=null);// REFRESH
		updateImageLabel();
	}
	//----------------------------------
	// Cassette
	//----------------------------------
	private void loadCmtTape(int index,File f,int retries){
		int channel=index<<1;
		String chooseCmtFile="CMT:"+(channel+1)+'=';
		this.cmtFiles[channel]=this.core.openDeckFile(index,f,retries);
		setFileLabel(this.cmtPlayerItems[index],this.core.getDeckFileName(index,false));// REFRESH
		String[]list=this.core.getDeckDetails(index);
		if(list==null){
			this.cmtSearchMenus[index].setVisible(false);
			return;
		}
		JMenuItem[] bankItemTable;
		// Growth keeps the existing items and appends new ones; with 8 items and 10 entries, items
		// 9 and 10 are added.
		if(list.length>=(bankItemTable=this.cmtSearchItems[index]).length){
			JMenuItem[] newItems=new JMenuItem[list.length];
			for(int j=0;j<this.cmtSearchItems[index].length;j++)newItems[j]=this.cmtSearchItems[index][j];
			for(int j=this.cmtSearchItems[index].length;j<list.length;j++){
				newItems[j]=SwingHelper.addMenuItem(this,this.cmtSearchMenus[index]
					,"",chooseCmtFile+(j+1),null);
				Font font=newItems[j].getFont();
				Font newFont=new Font("Monospaced",Font.PLAIN,font.getSize());
				newItems[j].setFont(newFont);
			}
			bankItemTable=this.cmtSearchItems[index]=newItems;
		}
		for(int j=0;j<list.length;j++){
			bankItemTable[j].setText(list[j]);
			bankItemTable[j].setVisible(true);
		}
		// Items past the list are hidden rather than removed, so later tapes can reuse them.
		for(int j=list.length;j<this.cmtSearchItems[index].length;j++)
			this.cmtSearchItems[index][j].setVisible(false);
		this.cmtSearchMenus[index].setVisible(true);
	}
	
	/**
	 * Toggles printer output. Opening is refused while printerFile is a directory; on success,
	 * machines that support saving have slot 3 switched to "PRN=0".
	 */
	protected final void updatePrinter(){
		if(this.core.getPrinterFileName()==null){
			if(!this.printerFile.isDirectory()){
				this.printerFile=this.core.setPrinterFile(this.printerFile);
				setFileLabel(this.printerItem,this.core.getPrinterFileName());// REFRESH
				if(this.core.supportsSave()){
					applySlotSelection(3,"PRN=0");
				}
			}
		}else{
			this.core.setPrinterFile(null);
			this.printerItem.setSelected(false);// REFRESH
		}
	}
	
	/**
	 * Applies a board choice for a slot. A true result from core.setSlot ends the work. Otherwise
	 * each bank submenu of the slot is relabeled, enabled, shown or hidden, and its radio
	 * selection is refreshed from the core.
	 */
	protected final void applySlotSelection(int slotIndex,String actionCommand){
		if(this.slotGroups==null||this.slotGroups[slotIndex]==null)return;
		if(this.core.setSlot(slotIndex,SwingHelper.selectItem(this.slotGroups[slotIndex],actionCommand))||this.slotMenus==null)return;
		for(int slot=0,limit=this.slotMenus[slotIndex].length;slot<limit;slot++){
			String slotLabel=this.core.getSlotParamName(slotIndex,slot);
			this.slotMenus[slotIndex][slot].setText(this.core.resolveName(slotIndex,slotLabel));
			this.slotMenus[slotIndex][slot].setEnabled(slotLabel!=null);
			this.slotMenus[slotIndex][slot].setVisible(slot==0||slotLabel!=null);
			SwingHelper.selectItem(this.slotGroupGrid[slotIndex][slot],this.core.getSlotParam(slotIndex,slot));
		}
	}
	/**
	 * Sends a bank setting: the index parsed from the command, minus one, picks the bank's radio
	 * group, and its selection goes to the core. A bank without a group is ignored.
	 */
	private void applySlotSetting(int slot,String cmd){
		if(this.slotGroupGrid==null)return;
		int page=Log.parseIndex(cmd)-1;
		if(this.slotGroupGrid[slot][page]==null)return;
		this.core.setSlotParam(slot,page,SwingHelper.selectItem(this.slotGroupGrid[slot][page],cmd));
	}
	/**
	 * Only option 0 has effects here: it switches key tracing, and when turned on it logs the
	 * InputEvent modifier masks next to which traced values can be read.
	 */
	private void setTrace(int mode,boolean active){
		switch(mode){
			case 0:
			this.trace=active;
			Log.logFlag("GUI Thread[TRACE]",trace);
			if(this.trace){
				Log.info(null,"--------------------");
				Log.info(null," SHIFT_MASK     = "+InputEvent.SHIFT_MASK    );
				Log.info(null," CTRL_MASK      = "+InputEvent.CTRL_MASK     );
				Log.info(null," META_MASK      = "+InputEvent.META_MASK     );
				Log.info(null," ALT_MASK       = "+InputEvent.ALT_MASK      );
				Log.info(null," ALT_GRAPH_MASK = "+InputEvent.ALT_GRAPH_MASK);
				Log.info(null,"--------------------");
			}
			break;
			default:
			break;
		}
	}
	//------------------------------------------
	// Presets
	//------------------------------------------
	private boolean setPresets(boolean state){
		if(state){
			this.core.setBreakNames(this.presetNames,this.presetValues);
		}else{
			this.core.setBreakNames(null,null);
		}
		return this.escapeMode=state;
	}
	
	//------------------------------------------
	// Debug
	//------------------------------------------
	protected abstract RegisterPanel createMemoryView(Machine cpu);
	/**
	 * Ignored in batch mode. With the tracer open, the tracer's loadFile takes the file instead.
	 */
	private void requestDebugFile(File src){
		if(!interactive)return;
		if(this.debuggerWindow!=null){
			this.debuggerWindow.loadFile(src);
		}else{
			loadDebugFile(src);
		}
	}
	/**
	 * null unloads the file and unchecks the item. If the core cannot load src it returns null and
	 * the previous debugFile is kept; otherwise the resolved file becomes debugFile and its name
	 * becomes the label.
	 */
	public final void loadDebugFile(File src){
		File resolved;
		if(src==null){
			this.core.loadDebugFile(null);
			this.debugFileItem.setSelected(false);// REFRESH
			return;
		}
		if((resolved=this.core.loadDebugFile(src))==null){
			this.debugFileItem.setSelected(false);// REFRESH
			return;
		}
		this.debugFile=resolved;
		setFileLabel(this.debugFileItem,this.debugFile.getName());// REFRESH
	}
	//------------------------------------------
	// Cursor
	//------------------------------------------
	protected final void setDisplay(ScreenPanel disp,boolean grab){
		this.display=disp;
			this.cursors=new Cursor[3];
			this.cursors[0]=Cursor.getDefaultCursor();	// normal cursor
			this.cursors[1]=SwingHelper.createCursor(disp,"/res/null.png",new Point(),"NULL");
			this.cursors[2]=Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);	// hand cursor

			for(int c=3;c<this.cursors.length;c++){
				this.cursors[c]=null;
			}
			this.cursorDefault=-2;
			this.cursorFlags=1;
			this.cursorMask=grab ?-1:1;
			this.updateCursor();
	}
	/**
	 * The default cursor shows whenever the machine is stopped, paused or in debug mode. Otherwise
	 * the masked flags choose: flags 1 with mask -2 give 0, so the cursor is hidden, while flags 3
	 * with mask -2 give 2, so the hand shows for the overlay.
	 */
	private void updateCursor(){
		if(this.display==null){
			return;
		}
		int nextCursor;
		if(!this.running||this.paused||this.debug){
			nextCursor=0;
		}else if((this.cursorFlags&this.cursorMask)==0){
			nextCursor=1; // hidden
		}else if((this.cursorFlags&2)!=0){
			nextCursor=2; // overlay image shown
		}else if((this.cursorFlags&4)!=0){
			nextCursor=3;
		}else if((this.cursorFlags&8)!=0){
			nextCursor=4;
		}else if((this.cursorFlags&16)!=0){
			nextCursor=5;
		}else if((this.cursorFlags&32)!=0){
			nextCursor=6;
		}else{
			nextCursor=0; // else use default
		}
		this.display.changeCursor(this.cursors[nextCursor]);
	}
	/**
	 * When the core has a panel loaded, shows its overlay image and sets cursor flag 2; otherwise
	 * removes the overlay and clears the flag.
	 */
	private void updateImageLabel(){
		if(this.display==null){
			return;
		}
		boolean active=this.core.getPanelFileName()!=null;
		Image image=null;
		if(active)image=loadScreenImage();
		this.display.setOverlay(image);
		if(active){
			this.cursorFlags|= 2; // overlay image
		}else{
			this.cursorFlags&=~2; // overlay image
		}
	}
	/**
	 * The overlay file is the panel's path with its extension replaced by ".png". A missing file
	 * or a path error gives null, and the same file is served from the cache.
	 */
	private Image loadScreenImage(){
		Image image=null;
		try{
			String imageName=Log.replaceExtension(this.mediaFiles[1].getCanonicalPath(),".png");
			File imageFile;
			if(!(imageFile=new File(imageName)).exists() || !imageFile.isFile())return image;
			if(!imageFile.equals(this.lastImageFile)){
				// obsolete
				if(this.cachedImage!=null)this.cachedImage.flush();
				this.cachedImage=image=SwingHelper.loadImage(imageName,this);
				this.lastImageFile=imageFile;
			}else{
				image=this.cachedImage;
			}
		}catch(IOException e){
		}
		return image;
	}
	/**
	 * Places child next to this window; placeWindow lists the index values.
	 */
	public final void placeRelative(Window child,int index){
		placeWindow(child,index,this);
	}
	/**
	 * Index values: 1 left and 2 right, both at the anchor's full height; 4 above and 8 below,
	 * both at least as wide as the anchor; 5, 6 and 7 above, aligned left, right or centered; 9,
	 * 10 and 11 below with the same alignments. Any other value uses setLocationRelativeTo.
	 */
	private void placeWindow(Window w,int relativeIndex,Window anchor){
		Point anchorPoint = anchor.getLocation();
		int newX,newY,newWidth,newHeight;
		switch(relativeIndex){
			case 1:case 2://left(1),right(2)
				newWidth =w.getWidth();
				newY     =anchorPoint.y;
				newHeight=anchor.getHeight();
				if (relativeIndex==1){
					newX=anchorPoint.x-newWidth;
					// Keeps at least 32 pixels of the window on screen: a 300-wide window left of
					// an anchor at x 20 would start at -280 and is moved to -268.
					if (newX+newWidth<32){
						newX=32-newWidth;
					}
				}else{
					newX=anchorPoint.x+anchor.getWidth();
					if (screenWidth-newX<32){
						newX=screenWidth-32;
					}
				}
			break;
			case 4: case 8:
				newWidth = w.getWidth();
				newHeight = w.getHeight();
				newX = anchorPoint.x;
				// A narrower window is widened to the anchor's width; a wider one shifts left so
				// both right edges line up.
				if (newWidth<anchor.getWidth()){
					newWidth = anchor.getWidth();
				}else{
					if (newWidth>anchor.getWidth()){
						newX += (anchor.getWidth()-newWidth);
					}
				}
				if (newX + newWidth > screenWidth){
					// check if off screen.
					newX = screenWidth - newWidth;
				}
				if (relativeIndex==4){
					newY = anchorPoint.y-newHeight;
					// When there is no room above, the window starts at the top and its height
					// shrinks to the anchor's y.
					if (newY<0){
						newY =0;
						newHeight = anchorPoint.y;
					}
				}else{
					newY = anchorPoint.y + anchor.getHeight();
					if (screenHeight-newY < newHeight){
						newY = screenHeight - newHeight;
					}
				}
			break;
			case 5://top left
			case 6://top right
			case 7://top center
			case 9://bottom left
			case 10://bottom right
			case 11://bottom center
				newWidth = w.getWidth();
				newHeight = w.getHeight();
				newX = anchorPoint.x;
				// The low two bits choose the alignment: 5 and 9 give 1 (left), 6 and 10 give 2
				// (right), 7 and 11 give 3 (centered).
				switch (relativeIndex&3){
					case 2://right
					newX += anchor.getWidth()-newWidth;
					break;
					case 3:
					newX += (anchor.getWidth()-newWidth)/2;
				}
				// Clearing the low two bits leaves 4 for 5 to 7 (above) and 8 for 9 to 11 (below).
				if ((relativeIndex & 0xfffffffc)==4){
					newY = anchorPoint.y-w.getHeight();
					if (newY<0){
						newY = 0;
					}
				}else{
					newY = anchorPoint.y+anchor.getHeight();
					if (screenHeight-newY < newHeight){
						newY = screenHeight - newHeight;
					}
				}
			break;
			default:
			w.setLocationRelativeTo(anchor);
			return;
		}
		w.setBounds(newX,newY,newWidth,newHeight);
	}

	/**
	 * target must be a JFrame or a JDialog.
	 */
	private static Container contentOf(Window target){
		if(target instanceof JFrame)return ((JFrame )target).getContentPane();
		return ((JDialog)target).getContentPane();
	}
	/**
	 * On resizable displays, derives the display scale from the current window size before normal
	 * validation; this is skipped during full-screen transitions.
	 */
	public final void validate(){
		if(this.display!=null){
			// Adjust scale by changing layout constraints
			if(this.resizable && !this.inTransition){
				Dimension perferredSize=this.getPreferredSize();
				Dimension windowSize = this.getSize();
				// measure the window chrome once
				if(this.horizontalChrome==-1){
					Dimension size=EmulatorWindow.contentOf(this).getSize();
					if(size.width>0){
						this.horizontalChrome=windowSize.width -size.width;
						this.verticalChrome=windowSize.height-size.height;
					}
				}
				if(!windowSize.equals(perferredSize) || this.pivot!=this.lastPivot){
					// Calculate other base size by context
					int adjustedBaseWidth,adjustedBaseHeight;
					if(this.pivot==0){
						adjustedBaseWidth =this.baseWidth +this.baseSize[2]+this.baseSize[4];
						adjustedBaseHeight=this.baseHeight+this.baseSize[1]+this.baseSize[3];
					}else{
						adjustedBaseWidth =this.baseHeight+this.baseSize[1]+this.baseSize[3];
						adjustedBaseHeight=this.baseWidth +this.baseSize[2]+this.baseSize[4];
					}
					int vChrome=this.verticalChrome;
					if( !this.menuBar.isVisible()){
						vChrome-=this.menuBar.getHeight();
					}
					// largest scale in steps of 25% that fits the client area
					int hDisplayScale=(windowSize.width -this.horizontalChrome)*100/adjustedBaseWidth;
					int vDisplayScale=(windowSize.height-vChrome             )*100/adjustedBaseHeight;
					int displayScale=((hDisplayScale<vDisplayScale ? hDisplayScale : vDisplayScale)/25)*25;
					// Below 100% the scale is forced to 100, and the window is grown to at least
					// the 100% size in each direction.
					if(displayScale<100){
						// min 100
						if(100!=this.baseSize[0] || this.pivot!=this.lastPivot){
							logScale(100);
							this.display.setScale(this.baseSize[0]=100,this.lastPivot=this.pivot);// Change display scale
							this.constraints.insets=computeMargins();
							this.layout.setConstraints(this.display,this.constraints);
							EmulatorWindow.contentOf(this).setLayout(this.layout);
						}
						this.setSize(windowSize.width<adjustedBaseWidth+this.horizontalChrome  ? adjustedBaseWidth +this.horizontalChrome:windowSize.width ,
							       windowSize.height<adjustedBaseHeight+ vChrome  ? adjustedBaseHeight+ vChrome:windowSize.height);
					}else if(displayScale!=this.baseSize[0] || this.pivot!=this.lastPivot){
						logScale(displayScale);
						this.display.setScale(this.baseSize[0]=displayScale,this.lastPivot=this.pivot);// Change display scale
						this.constraints.insets=computeMargins();
						this.layout.setConstraints(this.display,this.constraints);
						EmulatorWindow.contentOf(this).setLayout(this.layout);
						this.invalidate();
					}
				}
			}
		}
		super.validate();
	}
	/**
	 * Logs only real changes.
	 */
	private void logScale(int newScale){
		if(newScale==this.baseSize[0])return;
		Log.info("Scale",this.baseSize[0]+"% -> "+newScale+"%");
	}
	//========================================================
	// EVENT DISPATCHING
	//========================================================
	protected void processWindowEvent(WindowEvent event){
		// Handled here alone, without calling super. Opening focuses the frame and starts the
		// core, and closing runs exit(). Iconifying stops the core and shows the default cursor.
		// Activation resumes the core while the memory monitor is visible.
		switch(event.getID()){
			case WindowEvent.WINDOW_OPENED:
				this.getContentPane().requestFocus();
				this.requestFocus();
				start();
				return;
			case WindowEvent.WINDOW_CLOSING:
				exit();
				return;
			case WindowEvent.WINDOW_ICONIFIED:
				menuSelectionChanged(true );
				return;
			case WindowEvent.WINDOW_DEICONIFIED:
				menuSelectionChanged(false);
				return;
			case WindowEvent.WINDOW_ACTIVATED:
				if(this.memoryWindow!=null && this.memoryWindow.isVisible()){
					pauseOrResume(false);
				}
				break;
			default:
				break;
		}
	}
	/** KeyListener */
	
	public final void keyPressed(KeyEvent keyEvent){
		
		int keyCode=keyEvent.getKeyCode();
		
		// With keyCodeOnly the raw key code is used; otherwise translateKey may replace it with
		// 1020 to 1023 or a numpad code.
		int code=keyCodeOnly ? keyCode : translateKey(keyEvent);
		// Keeps the low 10 bits and moves bits 12 and 13 down to bits 4 and 5, so 0x1041 becomes
		// 0x41|0x10 = 0x51.
		int keySym=(code&0x03ff)//split keycode
			|((code&0x3000)>>>8)//bank check
		;
		
		if(this.trace){
			Log.info("Key<Pressed> ","key="+keySym+" cmd="+keyCode);
		}
		
		// keys bound to commands and menus are not passed on
		KeyStroke keyStroke=KeyStroke.getKeyStroke(keyCode,keyEvent.getModifiers());
		// A stroke that matches a bound command or an Alt mnemonic returns before the machine sees
		// it; release runs the same check.
		if(this.menuKeyStrokes!=null){
			for(int c=0;c<this.menuKeyStrokes.length;c++)
				if(this.menuKeyStrokes[c].equals(keyStroke))return;
		}
		
		if(keySym>=1024){
			return;
		}
		cpu.isSet(keySym);
		
	}
	public final void keyReleased(KeyEvent keyEvent){
		
		int code=keyCodeOnly ? keyEvent.getKeyCode() : translateKey(keyEvent);
		int keySym=(code&0x03ff)
			|((code&0x3000)>>>8)
		;
		
		if(this.trace){
			Log.info("Key<Released>","key="+keySym);
		}
		
		// keys bound to commands and menus are not passed on
		KeyStroke keyStroke=KeyStroke.getKeyStroke(keyEvent.getKeyCode(),keyEvent.getModifiers());
		if(this.menuKeyStrokes!=null){
			for(int c=0;c<this.menuKeyStrokes.length;c++)
				if(this.menuKeyStrokes[c].equals(keyStroke))return;
		}
		
		if(keySym>=1024){
			return;
		}
		cpu.isActive(keySym);
	}

	public final void keyTyped(KeyEvent keyEvent){
	}
	
	/**
	 * Separates keys that share a key code: right Control gives 1021, right Shift 1023, numpad
	 * Enter 1022, and a backslash with native raw code 226 gives 1020. Numpad navigation keys sent
	 * without Num Lock become their digit keys after the keyboard's bank is cleared.
	 */
	private int translateKey(KeyEvent keyEvent){
		int code=keyEvent.getKeyCode();
		switch(keyEvent.getKeyLocation()){
		case KeyEvent.KEY_LOCATION_RIGHT:
			if(code==KeyEvent.VK_CONTROL)return 1021;
			if(code==KeyEvent.VK_SHIFT  )return 1023;
			break;
		case KeyEvent.KEY_LOCATION_NUMPAD:
			// numpad keys without num lock map to their digit codes
			int rcode;
			switch(code){
				case  KeyEvent.VK_ENTER:    return 1022;
				case  KeyEvent.VK_CLEAR:    rcode =KeyEvent.VK_NUMPAD5;break;
				case  KeyEvent.VK_PAGE_UP:  rcode =KeyEvent.VK_NUMPAD9;break;
				case  KeyEvent.VK_PAGE_DOWN:rcode =KeyEvent.VK_NUMPAD3;break;
				case  KeyEvent.VK_END:      rcode =KeyEvent.VK_NUMPAD1;break;
				case  KeyEvent.VK_HOME:     rcode =KeyEvent.VK_NUMPAD7;break;
				case  KeyEvent.VK_LEFT:     rcode =KeyEvent.VK_NUMPAD4;break;
				case  KeyEvent.VK_UP:       rcode =KeyEvent.VK_NUMPAD8;break;
				case  KeyEvent.VK_RIGHT:    rcode =KeyEvent.VK_NUMPAD6;break;
				case  KeyEvent.VK_DOWN:     rcode =KeyEvent.VK_NUMPAD2;break;
				case  KeyEvent.VK_DELETE:   rcode =KeyEvent.VK_DECIMAL;break;
				case  KeyEvent.VK_INSERT:   rcode =KeyEvent.VK_NUMPAD0;break;
				default: return code;
			}
			this.cpu.clearBank();
			return rcode;
		default:
			break;
		}
		// The native raw code is read from the text of the event's paramString.
		if(code==KeyEvent.VK_BACK_SLASH && keyEvent.paramString().indexOf("rawCode=226")>=0){
			return 1020;
		}
		return code;
	}
	
	//------------------------------------------------------
	// final DropTargetListener
	//------------------------------------------------------
		public void dragEnter(DropTargetDragEvent dtde){
		}
		/**
		 * Only file lists are accepted, and only as copies.
		 */
		public void dragOver (DropTargetDragEvent dtde){
			if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
				dtde.acceptDrag(DnDConstants.ACTION_COPY);
			}else{
				dtde.rejectDrag();
			}
		}
		public void dropActionChanged(DropTargetDragEvent dtde){
		}
		public void dragExit(DropTargetEvent dte){
		}
		/**
		 * Handles the first regular file in the list that a filter claims. Text goes to the typer,
		 * .hex to core.getSaveFile, .mot or .s to core.getStateFile, .dbg to the debugger, and any
		 * other file is tried on deck 0. The drop is then reported complete, the window raised and
		 * the core resumed, even when no file matched.
		 */
		public void drop(DropTargetDropEvent dtde){
			try{
				if(dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)){
					dtde.acceptDrop(DnDConstants.ACTION_COPY);
					Transferable t=dtde.getTransferable();
					@SuppressWarnings("unchecked") List<File> list=(List<File>)t.getTransferData(DataFlavor.javaFileListFlavor);
					for(File file: list){
						if(!file.isFile())continue;
						if(textFilter.accept(file)){
							this.mediaFiles[2]=loadFile(file);
							break;
						}else if(hexFilter.accept(file)){
							this.core.getSaveFile(file);
							break;
						}else if(memoryFilter.accept(file)){
							this.core.getStateFile(file);
							break;
						}else if(debugFilter.accept(file)){
							requestDebugFile(file);
							break;
						}else if(this.cmtPlayerItems[0]!=null && anyFilter.accept(file)){
							loadCmtTape(0,file,1);
							break;
						}
					}
					dtde.dropComplete(true);
					this.toFront();
					this.core.resume();
					return;
				}
			}catch(UnsupportedFlavorException e){
				Log.error(null,e);
				dtde.dropComplete(false);
				return;
			}catch(IOException e){
				Log.error(null,e);
				dtde.dropComplete(false);
				return;
			}
			// Drops that are not file lists are rejected.
			dtde.rejectDrop();
		}
	
	//------------------------------------------------------
	// final ActionListener
	//------------------------------------------------------
	public final void actionPerformed(ActionEvent event){
		
		// An action within 125 ms of the last one is dropped and restarts the window, so in a
		// burst at 100 ms intervals every action after the first is ignored.
		this.actionTime=System.currentTimeMillis();
		if(this.actionTime-this.lastActionTime<125){
			this.lastActionTime=this.actionTime;
			return;
		}
		
		String actionCommand=event.getActionCommand();
		// suppress marks a command not yet handled; keepPaused leaves the core stopped after the
		// action.
		boolean       suppress=false;
		boolean       keepPaused=false;
		
		// file choosers
		if(actionCommand.startsWith("+")){
			// Commands starting with "+" open dialogs, so the core is stopped first.
			this.core.waitIdle();
			String path          = actionCommand;
			if(path.startsWith("+CMT:")){
				int resultCode;
				// A chooser command must be bare ("+CMT:n"); a suffix, or a parse failure (-1 has
				// a nonzero low byte), makes it unknown. An odd n opens the player chooser for
				// deck (n-1)/2 and an even n opens that deck's recorder save dialog, so "+CMT:2"
				// is deck 0's recorder.
				if(((resultCode=parseSlotCode(path,"+CMT:"))&0xff)!=0){
					suppress=true;
				}else{
					int recorderIndex,index;
					// Unknown when the deck lies beyond the menus or its pause item was never
					// built.
					if((index=(recorderIndex=(resultCode>>>8)-1)/2)>=this.cmtPauseItems.length || this.cmtPauseItems[index]==null){
						suppress=true;
					}else if((recorderIndex&1)==0){
						File file;
						if((file=SwingHelper.openFile(this,"DataRecorder "+this.core.getDeckLabel(index,false)+" [PLAYER]",anyFilter,this.cmtFiles[recorderIndex]))!=null)this.loadCmtTape(index,file,1);
					}else{
						File file;
						if((file=SwingHelper.saveFile(this,"DataRecorder "+this.core.getDeckLabel(index,false)+" [RECORDER]",cmtFilter,this.cmtFiles[recorderIndex],".cmt"))!=null){
							this.cmtFiles[recorderIndex]=this.core.recordDeckFile(index,file);
							setFileLabel(this.cmtRecordItems[index],this.core.getDeckFileName(index,true));
						}
					}
				}
			}else
			if(path.equals("+PRN")){
				// Without a printer path the command is unknown.
				if(this.printerFile==null){
					suppress=true;
				}else{
					File file;
					if((file=SwingHelper.saveFile(this,"Printer[LogFile]",this.printerFile))!=null){
						this.printerFile=this.core.setPrinterFile(file);
						setFileLabel(this.printerItem,this.core.getPrinterFileName());// REFRESH
						if(this.core.supportsSave()){
							this.applySlotSelection(3,"PRN=0");
						}
					}
				}
			}else
			if(path.equals("+Typer.#INP")){
				File file;
				if((file=SwingHelper.openFile(this,"Typer.#INP",this.mediaFiles[2]))!=null){
					this.mediaFiles[2]=this.loadFile(file);
				}
			}else
			if(path.equals("+Typer.#mod")){
				File file;
				if((file=SwingHelper.openFile(this,"Typer.#mod",this.mediaFiles[5]))!=null){
					this.setModFile(this.cpu.isOpen(),file);
				}
			}else
			if(path.startsWith("+CRT:")){
				// With a single palette item index 0 is used; with a list, the index comes from
				// the command.
				if(this.crtFileItem==null && this.crtItems==null){
					suppress=true;
				}else{
					int index =(this.crtItems==null ?0:Log.parseIndex(path)-1);
					File file;
					if((file=this.chooseFile(index,this.crtFiles[index]))!=null){
						this.crtFiles[index]=this.core.loadPalette(index,file);
						if(this.crtItems==null){
							this. crtFileItem.setText(this.crtFiles[index].getName());
						}else{
							setFileLabel(this. crtItems[index],this.crtFiles[index].getName());// REFRESH
							this.selectCrt(index);
						}
					}
				}
			}else
			if(path.equals("+KEY")){
				File file;
				if((file=SwingHelper.openFile(this,"Key Map",keyMapFilter,this.mediaFiles[0]))!=null){
					// A key map the user chooses replaces any tape-provided one.
					this.mediaFiles[0]=this.loadIndexedFile(0,file);
					this.mediaFiles[3]=null;
					this.keyMapItem.setText(this.mediaFiles[0].getName());
				}
			}else
			if(path.equals("+Typer.PNL")){
				File file;
				if((file=SwingHelper.openFile(this,"Touch Panel",panelFilter,this.mediaFiles[1]))!=null){
					this.mediaFiles[1]=this.loadIndexedFile(1,file);
					this.mediaFiles[4]=null;
					setFileLabel(this.panelItem,this.mediaFiles[1].getName());// REFRESH
					this.updateImageLabel();
				}
			}else
			if(path.equals("+DBG")){
				File src;
				if((src=SwingHelper.openFile(this,"Debugger",debugFilter,this.debugFile))!=null){
					this.requestDebugFile(src);
				}
			}else
			if(path.equals("+About")){
				this.showAbout();
			}else{
				suppress=true;
			}
		// Reset the computer
		}else if(actionCommand.equals("RESET")){
			// Boots a stopped machine, which is then not paused, or resets a running one.
			this.paused=reset();
		}else if(actionCommand.equals("RESET.clear")){
			this.resetClearItem.setSelected(this.core.toggleClearOnReset());
		}
		//Clocker
		else if(actionCommand.equals("Boost")){
			this.boostItem.setSelected(this.boost=this.core.toggleFastForward());
		}
		//Clocker : Pick a multiple
		else if(actionCommand.startsWith("Doubler=")){
			// The core returns the speed it applied, which the title then shows.
			this.doubler=this.core.setSpeed(SwingHelper.selectItem(this.doublerGroup,actionCommand));
		}
		//Smoothing
		else if(actionCommand.startsWith("Smooth=")){
			this.core.notifyFlush(SwingHelper.selectItem(this.smoothGroup,actionCommand));
		}
		else if(actionCommand.equals("Exit"))    {
			exit();
		}else if(actionCommand.equals("Pause"))    {
			// On a stopped machine, Pause boots it instead.
			if(!this.running){
				this.paused=reset();
			}else{
				this.paused=this.core.pollIdle();
			}
		}else if(actionCommand.equals("ResetKEY")){
			this.requestFocus();
			this.flushTyper();
			// refresh
			this.core.refreshKeyboard();
		}
		else if(actionCommand.startsWith("Blaster")){
			if(this.blasterItem!=null){
				if(actionCommand.equals("Blaster")){
					this.blasterItem.setSelected(this.core.toggleAutoBlaster());
				}else if(actionCommand.startsWith("Blaster=")){
					int blasterIndex;
					JCheckBoxMenuItem blasterMenuItem = this.blasterItem;
					blasterIndex = SwingHelper.selectItem(this.blasterGroup,actionCommand);
					blasterMenuItem.setSelected(this.core.enableBlaster(blasterIndex));
				}else{
					suppress=true;
				}
			}
		}else if(actionCommand.startsWith("CMT")){
			// Operate the cassette player/recorder 
			if(this.cmtPlayerItems!=null){
				String tapeCommand    = actionCommand;
				int resultCode;
				//Parse the tape slot we are playing with
				if((resultCode=parseSlotCode(tapeCommand,"CMT:"))==-1){
					suppress=true;
				}else{
					int recorderIndex,index;
					if((index=(recorderIndex=(resultCode>>>8)-1)/2)>=this.cmtPlayerItems.length || this.cmtPlayerItems[index]==null){
						suppress=true;
					}else if((recorderIndex&1)==0){
						//Player
						switch(resultCode&0xff){
							// toggle the tape
							case 0:{
								// Toggle: with no tape loaded, the configured player file is
								// reloaded if it exists; otherwise the tape is closed and its
								// menus cleared.
								int channel=index<<1;
								if(this.core.getDeckFileName(index,false)==null){
									File file;
									if((file=this.cmtFiles[channel]).isFile()){
										this.loadCmtTape(index,file,1);
									}
								}else{
									this.core.openDeckFile(index,null,1);
									this.cmtPlayerItems[index].setSelected(false);
									this.cmtSearchMenus[index].setVisible(false);
								}
								break;
							}
							// search position
							case 1:this.core.seekDeck(index,Log.getInt(tapeCommand));break;
							// rewind
							case 2:this.core.seekDeck(index,0);break;
							// go to end of tape
							case 3:this.core.seekDeck(index,-1);break;
							case 4:this.core.toggleTapePause(index);break;
							// apply the key map and touch panel of the tape
							case 5:{
								// Applies the tape's own key map and panel. The core's labels
								// replace the current files, the tape-provided entries go into
								// slots 3 and 4, and a file is reloaded only when it differs from
								// the active one.
								File keyMap=this.mediaFiles[3]!=null ? this.mediaFiles[3] : this.mediaFiles[0];
								String keyMapPath;
								File newKeyMap;
								if((keyMapPath=this.core.getKeymapLabel(index,0))==null){
									this.mediaFiles[3]=null;
									newKeyMap=this.mediaFiles[0];
								}else{
									newKeyMap=this.mediaFiles[3]=new File(keyMapPath);
								}
								if(!newKeyMap.equals(keyMap)){
									this.loadIndexedFile(0,newKeyMap);
								}
								File panel=this.mediaFiles[4]!=null ? this.mediaFiles[4] : this.mediaFiles[1];
								String panelPath;
								// A tape without a panel unloads the panel.
								if((panelPath=this.core.getKeymapLabel(index,1))==null){
									this.mediaFiles[4]=null;
									this.loadIndexedFile(1,null);
								}else{
									File newPanel=this.mediaFiles[4]=new File(panelPath);
									if(this.core.getPanelFileName()==null || !newPanel.equals(panel)){
										this.loadIndexedFile(1,newPanel);
									}
								}
								if(this.mediaFiles[3]!=null){
									this.keyMapItem.setText("* "+this.mediaFiles[3].getName());
								}else{
									this.keyMapItem.setText(this.mediaFiles[0].getName());
								}
								this.refreshPanelLabel();
								break;
							}
							case 6:this.cmtPauseItems[index].setSelected(this.core.toggleTapePauseMode(index));break;
							default:
								suppress=true;
						}
					}
					// Toggle Writing Mode
					else if((resultCode&0xff)!=0) {
						// Recorder commands only toggle, so any suffix makes the command unknown.
						suppress=true;
					}else{
						int recorder,channel;
						channel =(recorder=index)<<1;
						channel |=1;
						if(this.core.getDeckFileName(index,true)==null){
							File f;
							// The recorder entry of the deck is 2k+1. A directory there means no
							// file has been chosen yet, so recording does not start.
							if(!(f=this.cmtFiles[channel]).isDirectory()){
								this.cmtFiles[channel]=this.core.recordDeckFile(recorder,f);
								setFileLabel(this.cmtRecordItems[recorder],this.core.getDeckFileName(recorder,true));
							}
						}else{
							this.core.recordDeckFile(recorder,null);
							this.cmtRecordItems[recorder].setSelected(false);
						}
					}
				}
			}
		}
		// Assign the expansion slots
		else if(actionCommand.startsWith(this.sysSlotPrefix)){
			// ".slot:" prefixes set a bank parameter; the section "=" prefixes choose the board.
			applySlotSetting(0,actionCommand);
		}
		else if(actionCommand.startsWith(this.cSlotPrefix)){
			applySlotSetting(1,actionCommand);
		}else if(actionCommand.startsWith(this.dSlotPrefix)){
			applySlotSetting(2,actionCommand);
		}else if(actionCommand.startsWith(this.eSlotPrefix)){
			applySlotSetting(3,actionCommand);
		}else if(actionCommand.startsWith(this.cSlotAssign)){
			applySlotSelection(1,actionCommand);
		}else if(actionCommand.startsWith(this.dSlotAssign)){
			applySlotSelection(2,actionCommand);
		}else if(actionCommand.startsWith(this.eSlotAssign)){
			applySlotSelection(3,actionCommand);
		}
		// Debug flags
		else if(actionCommand.startsWith("Debug:")){
			int debugIndex;
			debugIndex=Log.parseIndex(actionCommand);
			if(this.interactive){
				this.debugItems[debugIndex].setSelected(this.core.toggleDebug(debugIndex));
				switch(debugIndex){
					case 0:case 1:
					boolean dbg;
					dbg=this.debug;
					// Debug mode is on while option 0 or option 1 is selected; leaving it clears
					// paused.
					this.debug=this.debugItems[0].isSelected() || (this.debugItems[1]!=null&& this.debugItems[1].isSelected());
					if   (dbg&& !this.debug)this.paused=false;
					if(this.debuggerWindow!=null)this.debuggerWindow.refreshStatus();
					break;
					default:
					break;
				}
			}
		}
		// Debug:Trace Mask
		else if(actionCommand.startsWith("Trace:")){
			int option;
			option=Log.parseIndex(actionCommand);
			// The core's toggle result becomes the check mark and drives the key-trace flag.
			this.traceItems[option].setSelected(this.core.toggleTrace(option));
			this.setTrace(option,this.traceItems[option].isSelected());
		}
		// Debug:Util
		else if(actionCommand.startsWith("Util:")){
			int optionNumber;
			boolean needReset = false;
			optionNumber=Log.parseIndex(actionCommand);
			// Util options: 1 onFrame, 2 onBoot, 4 log the window layout, 5 toggle presets, 6
			// memory monitor, 7 tracer; 3 and any other value do nothing.
			switch(optionNumber){
				case 1:
				this.core.onFrame();
				break;
				case 2:
				this.core.onBoot ();
				break;
				case 3:
				break;
				case 4:
					// dump the window layout
					if(this.display!=null){
						// Logs a sketch of the frame, content pane and display bounds in screen
						// coordinates.
						Rectangle bounds=this.getBounds();
						Point point=new Point(0,0);
						SwingUtilities.convertPointToScreen(point,this.display);
						int displayWidth=this.display.getWidth();
						int displayHeight=this.display.getHeight();
						String screenSize=displayWidth+"x"+displayHeight+" ("+point.x+","+point.y+")-("+(point.x+displayWidth)+","+(point.y+displayHeight)+")";
						Container container=EmulatorWindow.contentOf(this);
						point.x=0;point.y=0;
						int scrollWidth=container.getWidth();
						int scrollHeight=container.getHeight();
						SwingUtilities.convertPointToScreen(point,container);
						Log.info("Screen","*-----------------------+ "+bounds.width+"x"+bounds.height+" ("+bounds.x+","+bounds.y+")-("+(bounds.x+bounds.width)+","+(bounds.y+bounds.height)+")");
						Log.info("Screen","| Title / Menu          |");
						Log.info("Screen","| *-------------------+ | "+scrollWidth+"x"+scrollHeight+" ("+point.x+","+point.y+")-("+(point.x+scrollWidth)+","+(point.y+scrollHeight)+")");
						Log.info("Screen","| |  * - - - - - - +  | | "+screenSize);
						Log.info("Screen","| |  :             :  | |");
						Log.info("Screen","| |  :             :  | |");
						Log.info("Screen","| |  :             :  | |");
						Log.info("Screen","| |  + - - - - - - +  | |");
						Log.info("Screen","| +-------------------+ |");
						Log.info("Screen","+-----------------------+");
					}else{
						Rectangle bounds=this.getBounds();
						Point point=new Point(0,0);
						Container container=this.getContentPane();
						SwingUtilities.convertPointToScreen(point,container);
						int srcWidth=container.getWidth();
						int srcHeight=container.getHeight();
						Log.info("Screen","*-----------------------+ "+bounds.width+"x"+bounds.height+" ("+bounds.x+","+bounds.y+")-("+(bounds.x+bounds.width)+","+(bounds.y+bounds.height)+")");
						Log.info("Screen","| Title / Menu          |");
						Log.info("Screen","| *-------------------+ | "+srcWidth+"x"+srcHeight+" ("+point.x+","+point.y+")-("+(point.x+srcWidth)+","+(point.y+srcHeight)+")");
						Log.info("Screen","| |                   | |");
						Log.info("Screen","| |                   | |");
						Log.info("Screen","| |                   | |");
						Log.info("Screen","| |                   | |");
						Log.info("Screen","| |                   | |");
						Log.info("Screen","| +-------------------+ |");
						Log.info("Screen","+-----------------------+");
					}
				break;
				case 5:
					this.presetsItem.setSelected(this.setPresets(!this.escapeMode));
				break;
				case 6:
					if(this.interactive){
						// Creating or showing the monitor keeps the core stopped after the action;
						// hiding it lets actionPerformed resume the core.
						this.core.waitIdle();
						if(this.memoryWindow==null){
							this.memoryWindow=new MonitorDialog(this,this.core.getCore(),this.keyFont,this.keyChars,this.cpu.getLabel());
							this.memoryWindowItem.setSelected(true);
							needReset=true;	// stay suspended
						}else if(this.memoryWindow.isVisible()){
							this.memoryWindow.setVisible(false);
							this.memoryWindowItem.setSelected(false);
						}else{
							this.memoryWindow.setVisible(true);
							this.memoryWindowItem.setSelected(true);
							needReset=true;	// stay suspended
						}
					}
				break;
				case 7:
					if(this.interactive){
						// Creating the tracer keeps the core stopped; later uses only toggle its
						// visibility.
						if(this.debuggerWindow==null){
							this.core.waitIdle();
							this.debuggerWindow=new TracerDialog(this,this.core.getCore(),this.debugFile,this.debugFileItem.isSelected());
							this.debuggerWindowItem.setSelected(true);
							needReset=true;	// stay suspended
						}else{
							boolean visible=!this.debuggerWindow.isVisible();
							this.debuggerWindow.setVisible(visible);
							this.debuggerWindowItem.setSelected(visible);
						}
					}
				break;
				default:
				break;
			}
			keepPaused=needReset;
		}
		else if(actionCommand.equals("DBG")){
			if(this.interactive){
				// Toggles the debug file: loads the configured file when none is loaded and that
				// file exists, and unloads it otherwise.
				if(this.core.getDebugFileName()==null){
					if(this.debugFile.isFile())this.requestDebugFile(this.debugFile);
				}else{
					this.requestDebugFile(null);
				}
			}
		}
		// Debug.step
		else if(actionCommand.startsWith("Debug.step=")){
			// Steps the core; the result becomes paused.
			this.paused=this.core.debugStep(Log.getInt(actionCommand));
		}else if(actionCommand.startsWith("Debug.cmd=")){
			this.core.setBreakCommand(Log.getInt(actionCommand));
		}else{
			// Remaining commands pass through three stages: display commands through handleCommand
			// when a display exists, typer and lock commands when lock items exist, then the
			// subclass's handleUnknown. A notice appears if all three decline.
			suppress=true;
			if(this.display!=null){
				suppress=this.handleCommand(actionCommand);
			}
			if(suppress && this.lockItems!=null){
				String command    = actionCommand;
				suppress=false;
				if(command.startsWith("Typer=")){
					this.core.setKeyboardType(SwingHelper.selectItem(this.typerGroup,command));
				}else if(command.equals("Typer.#CLP")){
					// Clipboard text is fed to the machine after a visible typer panel is reset.
					String text=SwingHelper.getClipboardText();
					this.flushTyper();
					this.core.feedText(text);
				}else if(command.equals("Typer.PNL")){
					// Toggles the panel. When none is loaded, the tape-provided panel is loaded
					// first, else the user's file if it exists; when one is loaded, it is
					// unloaded.
					if(this.core.getPanelFileName()==null){
						if(this.mediaFiles[4]!=null){
							this.loadIndexedFile(1,this.mediaFiles[4]);
						}else if(this.mediaFiles[1].isFile()){
							this.loadIndexedFile(1,this.mediaFiles[1]);
						}
					}else{
						this.loadIndexedFile(1,null);
					}
					this.refreshPanelLabel();
				}else if(command.equals("Typer.R2K")){
					if(this.r2kItem!=null){
						this.r2kItem.setSelected(this.kanaMode=this.cpu.isReady());
					}
				}else if(command.equals("Typer.#mod")){
					if(this.modItem!=null){
						if(this.typerModified){
							this.setModFile(this.cpu.isBusy(),this.mediaFiles[5]);
						}else{
							this.cpu.isBusy();
						}
					}
				}else if(command.startsWith("LOCK:")){
					if(this.lockItems!=null){
						int lockIndex=Log.parseIndex(command);
						// lockStates and lockItems share indexes, and a visible typer panel is
						// updated to match.
						if(this.lockItems[lockIndex]!=null){
							this.lockItems[lockIndex].setSelected(this.lockStates[lockIndex]=this.cpu.isMuted(lockIndex));
							if(this.typerPanel!=null && this.typerPanel.isVisible()){
								this.typerPanel.setPressedStates(this.lockStates);
							}
						}
					}
				}else if(command.equals("VKEY")){
					if(this.vkeyItem!=null){
						this.vkeyItem.setSelected(this.toggleTyper());
					}
				}else if(command.startsWith("VKEY=")){
					if(this.vkeyGroup!=null){
						JCheckBoxMenuItem menuItem=this.vkeyItem;
						int selected=SwingHelper.selectItem(this.vkeyGroup,command);
						boolean visible;
						// When the dialog exists and is either visible or set to another layout,
						// the panel is reconfigured in place and shown; otherwise the dialog is
						// toggled.
						if(this.typerDialog!=null && (this.typerDialog.isVisible() || selected!=this.typerIndex)){
							// switch the layout of the existing keyboard
							this.typerIndex=selected;
							this.flushTyper();
							this.core.refreshKeyboard();
							this.configureTyper(this.typerPanel,this.typerIndex,this.typerNames[this.typerIndex],this.typerKeys[this.typerIndex]);
							this.typerDialog.getContentPane().setBackground(this.typerPanel.getBackground());
							this.typerPanel.setPressedStates(this.lockStates);
							this.typerDialog.setVisible(true);
							visible=true;
						}else{
							this.typerIndex=selected;
							visible=this.toggleTyper();
						}
						menuItem.setSelected(visible);
					}
				}else{
					suppress=true;
				}
			}
			if(suppress){
				suppress=this.handleUnknown(actionCommand);
			}
		}
		
		if(suppress)Log.showNotice(null,"'"+actionCommand+"' Command Not Found");
		
		// resume process if not paused
		if(!keepPaused)this.core.resume();
		
		// The title and cursor are refreshed after every accepted action, whether it was handled
		// or not.
		this.refresh();
		this.updateCursor();
		
		// The time is taken after the work, so a long action does not use up the 125 ms window.
		this.lastActionTime=System.currentTimeMillis();
		
	}
	
	//--------------------------------------------------
	// final WindowListener
	//--------------------------------------------------
	protected final void menuSelectionChanged(boolean visible){
		// Iconifying shows the default cursor and stops the core; restoring sets latency 100 and
		// recomputes the cursor.
		if(visible){
			if(this.display!=null){this.display.changeCursor(this.cursors[0]);}
			this.core.waitIdle();
		}else{
			this.core.setLatency(100);
			updateCursor();
		}
	}
}
