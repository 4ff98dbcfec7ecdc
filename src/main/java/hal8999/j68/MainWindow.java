package hal8999.j68;

import emu.ui.CpuRegisterPanel;
import emu.ui.EditorMenuBar;
import emu.ui.EmulatorWindow;
import emu.ui.KeyMapPanel;
import emu.ui.RegisterPanel;
import emu.ui.ScreenPanel;
import hal8999.blocks.EmulatorThread;
import hal8999.blocks.Machine;
import hal8999.font.KeyLayout;
import hal8999.font.OptionList;
import hal8999.hexedit.SwingHelper;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.filechooser.FileFilter;

/**
 * MB-6880 のメインウィンドウ
 */
public final class MainWindow extends EmulatorWindow{
	static private final FileFilter paletteFilter=SwingHelper.createFilter("rgb - CRT Palette",".rgb");
	
	// set in the hooks, which the base constructor calls before the initialisers of this class
	private String baseTitle;
	
	public MainWindow(MachineConfig config,boolean versionOk){
		// The base class gets the inverse of versionOk.
		super(config,!versionOk);
	}
	
	/** The core starts when the window opens (or on RESET while the power is off); the screen takes the touch panel's clicks from now on. */
	public final void startEmulation(){
		// From here on, the keyboard reports to the screen panel.
		this.core.keyboard.setListener(this.display);
	}
	
	protected EmulatorThread createCore(emu.ui.MachineConfig cfg){
		return new hal8999.j68.machine.Machine((MachineConfig)cfg);
	}
	protected OptionList createConfig(emu.ui.MachineConfig cfg){
		// A single model is offered and selected.
		return new OptionList(new String[]{"MB-6880"},0);
	}
	/** The machine's character font (FONT ROM) for the monitor's text column; null if the ROM cannot be read. */
	protected KeyLayout createKeyLayout(emu.ui.MachineConfig cfg){
		try{
			// Index 2 is the FONT entry of the ROM names.
			return new KeyLayout(cfg.patchNames[2],cfg.patchFlags[2]);
		}catch(IOException e){
			return null;
		}
	}
	
	protected void initMenus(EditorMenuBar menuBar,emu.ui.MachineConfig config,OptionList typerConfig){
		// The title is "j68", or "j68 - " followed by the configuration's name when it has one.
		this.baseTitle=config.configName==null ? "j68" : "j68 - "+config.configName;
		setIconImage(SwingHelper.waitForImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/res/icon.png")),this));
		
		//----- screen 256x192
		this.resizable=true;
		this.baseWidth=256;
		this.baseHeight=192;
		this.cellSize=8;
		// baseSize is the config's array itself, so the adjustment below also changes
		// config.windowBounds.
		this.baseSize=config.windowBounds;
		// The width is at least 100, otherwise rounded down to a multiple of 25 to fit the 25%
		// scale steps. For example, 237 becomes 225.
		this.baseSize[0]=(this.baseSize[0]<100 ? 100 : this.baseSize[0]/25*25);
		this.pivot=this.lastPivot=config.pivotControl.selected;
		setDisplay(new ScreenPanel(this,this.baseWidth,this.baseHeight,config),config.cursorVisible);
		this.layout=new GridBagLayout();
		this.constraints=new GridBagConstraints();
		this.constraints.insets=computeMargins();
		this.layout.setConstraints(this.display,this.constraints);
		getContentPane().setLayout(this.layout);
		getContentPane().add(this.display);
		// This runs after setDisplay, so the core is connected to the panel just created.
		this.core.connectOutputs(this.display,null);
		
		JMenu menu,sub;
		//----- System
		menu=new JMenu("System");
		// The label depends on whether the core is already running.
		this.resetItem=SwingHelper.addMenuItem(this,menu,this.running ? "RESET" : "POWER ON","RESET",null);
		this.resetClearItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Clear Memory on RESET","RESET.clear",config.clearFlag);
		SwingHelper.addMenuItem(this,menu,"Pause","Pause",null);
		menu.addSeparator();
		this.boostItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Boost","Boost",false);
		sub=new JMenu("Clock");
		this.doublerGroup=SwingHelper.createRadioGroup(this,sub,config.doublerKnob,"Doubler=");
		menu.add(sub);
		sub=new JMenu("Sound Smoothing");
		this.smoothGroup=SwingHelper.createRadioGroup(this,sub,config.smoothKnob,"Smooth=");
		menu.add(sub);
		menu.addSeparator();
		SwingHelper.addMenuItem(this,menu,"About...","+About",null);
		SwingHelper.addMenuItem(this,menu,"Exit","Exit",null);
		menuBar.add(menu);
		
		//----- Screen
		menu=new JMenu("Screen");
		SwingHelper.addMenuItem(this,menu,"Scale +25%","Scale+=25",null);
		SwingHelper.addMenuItem(this,menu,"Scale -25%","Scale-=25",null);
		SwingHelper.addMenuItem(this,menu,"Full Screen","FullScreen",null);
		SwingHelper.addMenuItem(this,menu,"Menu Bar","Menu",null);
		this.cursorItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Mouse Cursor","Cursor",config.cursorVisible);
		menu.addSeparator();
		this.crtItems=new JCheckBoxMenuItem[2];
		for(int i=0;i<this.crtItems.length;i++){
			File palette=this.crtFiles[i];
			// A palette item is checked only when its file exists.
			this.crtItems[i]=addCheckMenuItem(menu,"Palette #"+(i+1)+"...","+CRT:"+(i+1),palette==null ? null : palette.getName(),"CRT="+(i+1),palette!=null);
		}
		// The second palette starts unselected even when its file exists.
		this.crtItems[1].setSelected(false);
		menu.addSeparator();
		SwingHelper.addMenuItem(this,menu,"Screen Shot","ScreenShot",null);
		addCrtMenus(menu,config);
		menuBar.add(menu);
		
		//----- CMT
		if(config.cmtFiles!=null){
			menu=new JMenu("CMT");
			SwingHelper.updateFilter(anyFilter,"cas,cmt,t88,bas,bin,cmu,n80 - CassetteTape Image",new String[]{".cas",".cmt",".t88",".bas",".bin",".cmu",".n80"});
			addCmtMenus(menu,config);
			SwingHelper.addMenuItem(this,menu,"Next Label","CMT:1+",null);
			SwingHelper.addMenuItem(this,menu,"Previous Label","CMT:1-",null);
			SwingHelper.addMenuItem(this,menu,"Stop / Go","CMT:1>",null);
			SwingHelper.addMenuItem(this,menu,"Apply Key Map and Touch Panel","CMT:1.setmap",null);
			menu.addSeparator();
			// The recorder item is only built when CMT files are configured, so cmtRecordItems[0]
			// may stay unset otherwise.
			this.cmtRecordItems[0]=addCheckMenuItem(menu,this.core.getDeckLabel(0,true)+" Recorder...","+CMT:2",this.core.getDeckFileName(0,true),"CMT:2");
			menuBar.add(menu);
		}
		
		//----- Keyboard
		menu=new JMenu("Keyboard");
		this.keyMapItem=addMenuItem(menu,"Key Map...","+KEY",this.mediaFiles[0].getName());
		SwingHelper.addMenuItem(this,menu,"Release All Keys","ResetKEY",null);
		menu.addSeparator();
		SwingHelper.addMenuItem(this,menu,"Paste","Typer.#CLP",null);
		SwingHelper.addMenuItem(this,menu,"Type File...","+Typer.#INP",null);
		sub=new JMenu("Typer");
		// The Typer submenu is added only when a radio group was created from it.
		if(config.typerKnob!=null && (this.typerGroup=SwingHelper.createRadioGroup(this,sub,config.typerKnob,"Typer="))!=null)menu.add(sub);
		// At most 6 lock items. Labels past that are ignored, and null labels leave null slots.
		this.lockItems=new JCheckBoxMenuItem[6];
		if(config.lockOptions!=null){
			for(int i=0;i<config.lockOptions.labels.length && i<this.lockItems.length;i++)
				if(config.lockOptions.labels[i]!=null)
					this.lockItems[i]=SwingHelper.addCheckBoxMenuItem(this,menu,config.lockOptions.labels[i],"LOCK:"+i,false);
		}
		this.blasterItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Auto Blaster","Blaster",false);
		sub=new JMenu("Blaster");
		if(config.blasterRate!=null && (this.blasterGroup=SwingHelper.createRadioGroup(this,sub,config.blasterRate,"Blaster="))!=null)menu.add(sub);
		if(typerConfig!=null){
			this.vkeyItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Virtual Keyboard","VKEY",false);
			sub=new JMenu("Virtual Keyboard Layout");
			this.vkeyGroup=SwingHelper.createRadioGroup(this,sub,typerConfig,"VKEY=");
			menu.add(sub);
		}
		menu.addSeparator();
		// The item shows a file name only when the touch panel file exists.
		this.panelItem=addCheckMenuItem(menu,"Touch Panel...","+Typer.PNL",this.mediaFiles[1].isFile() ? this.mediaFiles[1].getName() : null,"Typer.PNL");
		this.panelItem.setSelected(this.core.getPanelFileName()!=null);
		this.modItem=addCheckMenuItem(menu,"Patch File...","+Typer.#mod",this.mediaFiles[5].isFile() ? this.mediaFiles[5].getName() : null,"Typer.#mod");
		this.modItem.setSelected(false);
		this.typerModified=true;// the patch file item applies its file and a key may open Patch File...
		menuBar.add(menu);
		
		//----- Sound slots and printer
		menu=new JMenu("Slot");
		// The system slot takes the shared slot parameters before the three boards.
		addSlotMenus(menu,this.sysSlotPrefix,config.slotParams,config.volumeKnob);
		// These four arrays are parallel: element slot - 1 belongs to slot 1..3, so their orders
		// must agree.
		String[] assigns={this.cSlotAssign,this.dSlotAssign,this.eSlotAssign};
		String[] prefixes={this.cSlotPrefix,this.dSlotPrefix,this.eSlotPrefix};
		String[] names={config.sectionOne,config.sectionTwo,config.sectionThree};
		OptionList[] boards={config.cSlotKnob,config.dSlotKnob,config.eSlotKnob};
		for(int slot=1;slot<=3;slot++){
			sub=new JMenu(names[slot-1]);
			addGroupMenu(sub,slot,assigns[slot-1],boards[slot-1]);
			sub.addSeparator();
			// The submenus follow the board currently selected for the slot.
			addSlotSubmenus(sub,slot,prefixes[slot-1],boards[slot-1].selected,config.slotParams,config.volumeKnob);
			menu.add(sub);
		}
		menu.addSeparator();
		this.printerItem=addCheckMenuItem(menu,"Printer...","+PRN",this.core.getPrinterFileName(),"PRN",config.printFile!=null);
		menuBar.add(menu);
		
		//----- Util
		menu=new JMenu("Util");
		this.debugItems=SwingHelper.addMenuItems(this,menu,config.debugKnob,"Debug:");
		this.traceItems=SwingHelper.addMenuItems(this,menu,config.traceKnob,"Trace:");
		menu.addSeparator();
		this.debugFileItem=addCheckMenuItem(menu,"Tracer File...","+DBG",config.debugFile.isFile() ? config.debugFile.getName() : null,"DBG");
		this.memoryWindowItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Monitor","Util:6",false);
		this.debuggerWindowItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Tracer","Util:7",false);
		menu.addSeparator();
		this.presetsItem=SwingHelper.addCheckBoxMenuItem(this,menu,"Console Presets","Util:5",config.escapeMode);
		SwingHelper.addMenuItem(this,menu,"Message","Util:1",null);
		SwingHelper.addMenuItem(this,menu,"Memory Map","Util:2",null);
		SwingHelper.addMenuItem(this,menu,"Window Layout","Util:4",null);
		menuBar.add(menu);
		
		// The fourth list offers the values 0 to 3, and each starts at 0.
		registerKeys(this.display,config,typerConfig,new OptionList(new int[]{0,1,2,3},"","",0));
	}
	
	protected void refresh(){
		setTitle(titleFor(this.baseTitle));
	}
	protected String decorateStatus(String stateInfo,boolean[] lockStates){
		// Without lock states, the status text is returned unchanged.
		if(lockStates==null)return stateInfo;
		StringBuffer title=new StringBuffer(stateInfo);
		// Bounded by both arrays. Locks without a menu item add nothing.
		for(int i=0;i<lockStates.length && i<this.lockItems.length;i++)
			if(lockStates[i] && this.lockItems[i]!=null)title.append(" <").append(this.lockItems[i].getText()).append('>');
		return title.toString();
	}
	protected boolean handleCommandLine(emu.ui.MachineConfig config,String token){
		// No command-line tokens of its own, so every token gives false.
		return false;
	}
	protected boolean handleUnknown(String actionCommand){
		// printer on/off
		if(actionCommand.equals("PRN")){
			updatePrinter();
			// PRN gives false after updating the printer, and every other command gives true.
			return false;
		}
		return true;
	}
	protected File chooseFile(int index,File currentDirectory){
		// With no directory given, the dialog starts at the first palette file.
		return SwingHelper.openFile(this,"CRT Palette #"+(index+1),paletteFilter,currentDirectory==null ? this.crtFiles[0] : currentDirectory);
	}
	protected void showAbout(){
		SwingHelper.showInfoDialog(this,"About","j68 - MB-6880 Series Emulator",j68.VERSION,"Copyright (c)2016-2025 Taro YAMADA");
	}
	// the layout's picture and key map: keyboard.png/.map beside KeyboardPanel, or the KEY:n file and its .map
	protected KeyMapPanel createTyperWindow(Machine keyboard,int index,String name,int bgType){
		// A negative bgType gives a light gray background.
		return new KeyboardPanel(this,keyboard,"keyboard",name,bgType<0 ? Color.LIGHT_GRAY : new Color(bgType));
	}
	protected void configureTyper(KeyMapPanel panel,int index,String name,int bgType){
		panel.loadImages("keyboard",name,bgType<0 ? Color.LIGHT_GRAY : new Color(bgType));
	}
	protected RegisterPanel createMemoryView(Machine cpu){
		return new CpuRegisterPanel(cpu);
	}
}
