package emu.ui;

import hal8999.blocks.Machine;
import hal8999.core.state.EmulatorCore;
import hal8999.font.Log;
import hal8999.hexedit.SwingHelper;
import hal8999.hexedit.SwingStateTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Monitor window with a memory editor and one register panel per machine. It receives the core's
 * state messages and imports files dropped onto it.
 */
public final class MonitorDialog extends JDialog
    implements Machine, DropTargetListener
{
    private static final String[] romExtensions = { ".rom", ".ram", ".mem", ".raw" };
    private static final String[] motExtensions = { ".mot", ".s" };
    private static final String[] asmExtensions = { ".asz", ".z80" };

    private static final FileFilter romFileFilter =
        SwingHelper.createExtensionFilter( "rom,ram,mem,raw - RAW File", romExtensions );

    private static final FileFilter binFileFilter =
        SwingHelper.createFilter( "bin - Binary File", ".bin" );

    private static final FileFilter hexFileFilter =
        SwingHelper.createFilter( "hex - Intel HEX File", ".hex" );

    private static final FileFilter motFileFilter =
        SwingHelper.createExtensionFilter( "mot,s - MOTOROLA S File", motExtensions );

    private static final FileFilter dumpFileFilter =
        SwingHelper.createFilter( "dmp - HEX DUMP File", ".dmp" );

    private static final FileFilter asmFileFilter =
        SwingHelper.createFilter( "asm - Assemble Source File", ".asm" );

    private static final FileFilter assembleFileFilter =
        SwingHelper.createExtensionFilter( "asz,z80 - Assemble Source File", asmExtensions );

    private MemoryEditorPanel memoryEditor;
    private RegisterPanel primaryPanel;
    private RegisterPanel secondaryPanel;
    private EmulatorWindow emulator;
    private Machine primaryTarget;
    private Machine secondaryTarget;

    public MonitorDialog( EmulatorWindow emulator, EmulatorCore core,
                          Font font, char[] chars, String charSet )
    {
        super( emulator, "Monitor" );
        this.emulator = emulator;
        primaryTarget = core.getMachine( 0 );
        // Machine 1 may be null. Every use of secondaryPanel is therefore guarded by a check on
        // secondaryTarget.
        secondaryTarget = core.getMachine( 1 );
        // Registers this dialog so the core's pause, resume, start and flag messages reach the
        // handlers below.
        core.addListener( this );
        setBackground( Color.green );
        memoryEditor = new MemoryEditorPanel( core.getBus(), this,
            font, chars, charSet );
        JPanel subPanel = new JPanel( new BorderLayout() );
        primaryPanel = emulator.createMemoryView( primaryTarget );
        subPanel.add( primaryPanel, BorderLayout.NORTH );
        if ( secondaryTarget != null ) {
            secondaryPanel = emulator.createMemoryView( secondaryTarget );
            subPanel.add( secondaryPanel, BorderLayout.SOUTH );
        }
        Container c = getContentPane();
        c.add( memoryEditor, BorderLayout.CENTER );
        c.add( subPanel, BorderLayout.SOUTH );
        // Packed first so placeRelative works with the final size. Focus is requested only after
        // setVisible, since a hidden component cannot take focus.
        pack();
        emulator.placeRelative( this, 1 );
        setVisible( true );
        memoryEditor.focusEditor();
    }

    private void refreshPanels()
    {
        primaryPanel.refresh();
        if ( secondaryTarget != null ) {
            secondaryPanel.refresh();
        }
    }

    /**
     * Levels index the panel's state names: 0 "---", 1 "RUN", 2 "BREAK", 3 "pause".
     */
    private void setPanelStatus( int primaryLevel, int secondaryLevel )
    {
        primaryPanel.setStatus( primaryLevel );
        if ( secondaryTarget != null ) {
            secondaryPanel.setStatus( secondaryLevel );
        }
    }

    /* --- Window actions --- */

    protected final void processWindowEvent( WindowEvent e )
    {
        switch ( e.getID() ) {
        case WindowEvent.WINDOW_ACTIVATED:
            emulator.pauseOrResume( true );
            // a target at position -1 is shown as paused
            if ( ( primaryTarget.getPosition() == -1 ) ||
                 ( ( secondaryTarget != null ) &&
                   ( secondaryTarget.getPosition() == -1 ) ) )
            {
                refreshPanels();
                memoryEditor.reloadIfModified();
                // Level 3 shows "pause" on both panels.
                setPanelStatus( 3, 3 );
            }
            break;
        case WindowEvent.WINDOW_CLOSING:
            setVisible( false );
            emulator.clearMemoryItem();
            break;
        }
    }

    /* --- File transfer --- */

    public final void dragEnter( DropTargetDragEvent e )
    {
    }

    public final void dragOver( DropTargetDragEvent e )
    {
        if ( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
            e.acceptDrag( DnDConstants.ACTION_COPY );
        } else {
            e.rejectDrag();
        }
    }

    public final void dropActionChanged( DropTargetDragEvent e )
    {
    }

    public final void dragExit( DropTargetEvent e )
    {
    }

    /**
     * Only the first regular file that matches a filter is imported, and the loop stops there. The
     * number passed to importFile differs per filter. A drop with no matching file is still
     * completed as successful.
     */
    public final void drop( DropTargetDropEvent e )
    {
        try {
            if ( e.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
                // The drop must be accepted before the transfer data is read.
                e.acceptDrop( DnDConstants.ACTION_COPY );
                Transferable tr = e.getTransferable();
                List fileList = ( List ) tr.getTransferData( DataFlavor.javaFileListFlavor );
                Iterator i = fileList.iterator();
                while ( i.hasNext() ) {
                    File f = ( File ) i.next();
                    if ( f.isFile() ) {
                        if ( romFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 0 );
                            break;
                        } else if ( binFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 0 );
                            break;
                        } else if ( hexFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 1 );
                            break;
                        } else if ( motFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 2 );
                            break;
                        } else if ( dumpFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 4 );
                            break;
                        } else if ( asmFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 7 );
                            break;
                        } else if ( assembleFileFilter.accept( f ) ) {
                            emulator.pauseOrResume( true );
                            memoryEditor.importFile( f, 8 );
                            break;
                        }
                    }
                }
                e.dropComplete( true );
                toFront();
                return;
            }
        } catch ( UnsupportedFlavorException ex ) {
            Log.warn( "Monitor", ex );
            e.dropComplete( false );
            return;
        } catch ( IOException ex ) {
            Log.warn( "Monitor", ex );
            e.dropComplete( false );
            return;
        }
        // Reached only when the drag offers no file list.
        e.rejectDrop();
    }

    /* --- Message handlers --- */

    public final void pause()
    {
        SwingStateTask.runLater( this, 17 );
    }

    /**
     * msec is not used.
     */
    public final void setTimeout( int msec )
    {
        SwingStateTask.runLater( this, 50 );
    }

    public final void resume()
    {
        SwingStateTask.runLater( this, 51 );
    }

    public final void start()
    {
        // Refreshes the values but leaves the state labels unchanged.
        refreshPanels();
        memoryEditor.reloadIfModified();
    }

    public final void setFlags( int flags )
    {
        refreshPanels();
        memoryEditor.reloadIfModified();
        // The low nibble is the primary panel's level and the next nibble the secondary's. For
        // example, 0x32 gives primary 2 ("BREAK") and secondary 3 ("pause").
        setPanelStatus( ( flags >>> 0 ) & 0xF, ( flags >>> 4 ) & 0xF );
    }
}
