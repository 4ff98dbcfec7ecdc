/*
 * Save action bound to Ctrl+S and shown as Update in the popup menu; it only calls save on the
 * host machine.
 */
package emu.ui;

import hal8999.blocks.Machine;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class UpdateAction extends AbstractAction
{
	private Machine host;
	
	UpdateAction (Machine host) {
		super ();
		this.host = host;
	}
	
	public final void actionPerformed (ActionEvent event) {
		this.host.save ();
	}
}
