// default.cmd: keys for the main window's commands
// command<TAB>key code<TAB>modifiers (java.awt.event.KeyEvent)
Menu	123	0	// F12: show or hide the menu bar
FullScreen	122	0	// F11: full screen or window
