/*
 * Hosts a dialog that shows a debugger configuration file in an editor, writes edits back to that
 * file and asks the owning window to load or unload it. Work is posted through
 * SwingStateTask.runLater with a code from 0 to 4, and setFlags handles exactly those codes: 0
 * fills the editor, 1 fills it and loads the file, 2 unloads it, and 3 and 4 refresh the status
 * bar. The core listener methods pause, resume and setTimeout post 3 or 4. stop marks the editor
 * text unsaved until update writes it out.
 */
package emu.ui;

import hal8999.blocks.Machine;
import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;
import hal8999.hexedit.SwingHelper;
import hal8999.hexedit.SwingStateTask;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final class TracerDialog extends JDialog implements Machine, DropTargetListener, ActionListener {
	/**
	 * Matches names ending in .dbg; drop uses it to choose which dropped file to load.
	 */
	private static final FileFilter dbgFileFilter = SwingHelper.createFilter("dbg - Debugger Configuration File", ".dbg");

	private JCheckBox  enabledBox;
	private JButton    updateButton;
	private SourceEditor codeView;
	private DebugPanel statusBar;
	private EmulatorWindow owner;

	/**
	 * Set before code 0 or 1 is posted, because setFlags reads this field rather than taking a
	 * file argument.
	 */
	private File file;
	/**
	 * Read from the file in setFlags and written back around the editor text by update.
	 */
	private String headerText;
	private String footerText;
	/**
	 * True from stop until update or a reload succeeds; while true, ticking the checkbox writes
	 * the file before it is loaded.
	 */
	private boolean dirty;

	public TracerDialog(EmulatorWindow owner, EmulatorCore core, File file, boolean enabled) {
		super(owner, "Tracer");
		this.owner = owner;
		core.addListener(this);

		enabledBox = new JCheckBox();
		enabledBox.setActionCommand("enabled");
		// Stays disabled until setFlags has filled the editor from a file.
		enabledBox.setEnabled(false);
		enabledBox.setSelected(enabled);
		enabledBox.addActionListener(this);

		updateButton = new JButton("Update");
		updateButton.setEnabled(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);

		//upper panel
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(enabledBox, BorderLayout.CENTER);
		panel.add(updateButton, BorderLayout.EAST);

		//code view
		JScrollPane pane = SourceEditor.createScrollPane(this);
		codeView = (SourceEditor)pane.getViewport().getView();
		// When the path is not a regular file the editor stays disabled until loadFile or a drop
		// supplies one.
		if(file.isFile()) {
			//load the file without enabling the tracer
			this.file = file;
			SwingStateTask.runLater(this, 0);
		} else {
			codeView.setEnabled(false);
		}

		//status panel
		statusBar = new DebugPanel(owner, core.getTarget(0), core.getTarget(1));

		//layout
		Container screen = getContentPane();
		screen.add(panel, BorderLayout.NORTH);
		screen.add(pane, BorderLayout.CENTER);
		screen.add(statusBar, BorderLayout.SOUTH);

		new EditorPopupMenu(codeView);
		new DropTarget(codeView, this);

		pack();
		owner.placeRelative(this, 4);
		setVisible(true);
		codeView.requestFocus();
	}

	//========================
	// update
	//========================

	public final void loadFile(File file) {
		// A null file posts code 2, which unticks the checkbox and has the owner unload its debug
		// file; any other file is stored and posted as code 1, so it is loaded and enabled.
		if(file == null) {
			SwingStateTask.runLater(this, 2);
		} else {
			this.file = file;
			SwingStateTask.runLater(this, 1);
		}
	}

	public final void refreshStatus() {
		statusBar.refreshSelection();
	}

	//========================
	// events
	//========================

	@Override
	protected final void processWindowEvent(WindowEvent event) {
		switch(event.getID()) {
		case WindowEvent.WINDOW_ACTIVATED:
			owner.pauseOrResume(false);
			break;
		// Closing only hides the dialog, keeping its editor state, and tells the owner to clear
		// its debugger item.
		case WindowEvent.WINDOW_CLOSING:
			setVisible(false);
			owner.clearDebuggerItem();
			break;
		}
	}

	//--------------------------------
	// Drop Target
	//--------------------------------

	public final void dragEnter(DropTargetDragEvent event) {}
	public final void dragOver(DropTargetDragEvent event) {
		if(event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			event.rejectDrag();
		}
	}
	public final void dropActionChanged(DropTargetDragEvent event) {}
	public final void dragExit(DropTargetEvent event) {}

	/**
	 * Only the first entry that is a regular file matching the .dbg filter is loaded, and the drop
	 * still completes successfully when none match; drops without a file list fall through to
	 * rejectDrop.
	 */
	public final void drop(DropTargetDropEvent event) {
		try {
			if(event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				event.acceptDrop(DnDConstants.ACTION_COPY);

				for(File file : (List<File>)event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
					if(file.isFile() && dbgFileFilter.accept(file)) {
						loadFile(file);
						break;
					}
				}

				event.dropComplete(true);
				toFront();
				return;
			}
		} catch(UnsupportedFlavorException ex) {
			Log.error("Tracer", ex);
			event.dropComplete(false);
			return;
		} catch(IOException ex) {
			Log.error("Tracer", ex);
			event.dropComplete(false);
			return;
		}
		event.rejectDrop();
	}

	//--------------------------------
	// Button
	//--------------------------------

	public final void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();
		if(action.equals("update")) {
			update();
		} else if(action.equals("enabled")) {
			// Ticking with unsaved edits writes them first, and update then makes the owner load
			// the file; otherwise the file on disk is loaded as is. Unticking unloads it.
			if(enabledBox.isSelected()) {
				if(dirty)
					update();
				else
					owner.loadDebugFile(file);
			} else {
				owner.loadDebugFile(null);
			}
		}
		owner.pauseOrResume(false);
	}

	/**
	 * Writes the header, the editor text and the footer to the file. On any write or close error
	 * it returns early, so the owner does not reload, dirty stays true and Update stays enabled.
	 */
	private void update() {
		BufferedWriter writer = null;
		try {
			writer = Log.openWriter(file, headerText, footerText);
			codeView.write(writer);
		} catch(IOException ex) {
			Log.error("Tracer", ex);
			return;
		} finally {
			if(writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch(IOException ex) {
					Log.error("Tracer", ex);
					return;
				}
			}
		}

		owner.loadDebugFile(file);
		dirty = false;
		updateButton.setEnabled(false);
		enabledBox.setEnabled(true);
	}

	//--------------------------------
	// Listener
	//--------------------------------

	public final void pause() {
		SwingStateTask.runLater(this, 3);
	}

	/**
	 * Posts the same running-state refresh as resume; the msec value is not used.
	 */
	public final void setTimeout(int msec) {
		SwingStateTask.runLater(this, 4);
	}

	public final void resume() {
		SwingStateTask.runLater(this, 4);
	}

	public final void start() {}

	public final void setFlags(int code) {
		switch(code) {
		case 0:
		case 1:
		case 2: {
			updateState: {
				// Code 2 skips all file reading, so it works even when no file has been set.
				if(code == 2) {
					enabledBox.setSelected(false);
					owner.loadDebugFile(null);
					owner.pauseOrResume(false);
					break updateState;
				}

				//Fill editor
				enabledBox.setText(file.getName());
				enabledBox.setEnabled(true);
				if(code != 0)
					enabledBox.setSelected(true);
				updateButton.setEnabled(false);

				BufferedReader reader = null;
				int sourceCount = 0;

				try {
					headerText = Log.readHeader(file);
					footerText = Log.readFooter(file);
					// The reader is assigned inside the call so the finally block can close it
					// even when readBody throws; readBody's result is the count later passed to
					// install.
					sourceCount = Log.readBody(reader = Log.openReader(file, headerText, footerText), footerText);

					if(headerText != null || footerText == "") {
						footerText = null;
					}

					codeView.read(reader, codeView.getDocument());
				} catch(IOException ex) {
					// A failed read disables the editor and skips install, the dirty reset and the
					// owner reload.
					Log.error("Tracer", ex);
					codeView.setEnabled(false);
					break updateState;
				} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch(IOException ex) {
							Log.error("Tracer", ex);
						}
					}
				}

				codeView.install(sourceCount);

				dirty = false;
				updateButton.setEnabled(false);

				// Code 0 only fills the editor; the owner loads the file only for code 1.
				if(code != 0)
					owner.loadDebugFile(file);
				owner.pauseOrResume(false);

				codeView.setEnabled(true);
			}
			break;
		}

		case 3:
		case 4:
			// Code 3 passes true to the status bar and code 4 passes false.
			statusBar.updateState(code == 3);
			break;
		}
	}

	public final void stop() {
		// Marks the editor text as differing from the file and enables Update.
		dirty = true;
		updateButton.setEnabled(true);
	}

	public final void save() {
		update();
	}
}
