/*
 * An input method service that publishes its running instance in a static field, so other code can
 * type characters into the focused input connection. SendKeyEvent presses the chosen modifiers,
 * sends the key events that the virtual-keyboard map gives for the character, and then releases
 * the modifiers in the same order. Nothing is sent while no input connection is bound.
 */
package com.priravel.ui.classroombrowser;

import android.inputmethodservice.InputMethodService;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class InputService extends InputMethodService {
	/** The instance the system runs, or null while the app's input method is not running */
	public static InputService instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before super.onDestroy, so code reading instance stops finding this service as
		// it shuts down.
		instance = null;
		super.onDestroy();
	}

	public final void SendKeyEvent(char key, boolean shift, boolean ctrl, boolean alt) {
		
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
        	
        	if(alt){ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));}
        	if(ctrl){ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));}
            if(shift) {ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)); }

            // getEvents turns the character into a full press and release sequence, which may
            // include modifier presses the map itself needs, separate from the ones sent above.
            KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
          
            char[] chars = {key};
            KeyEvent[] keyEvents = keyCharacterMap.getEvents(chars);
  
				// a character the keyboard has no keys for sends nothing
				for(int j=0;keyEvents!=null && j<keyEvents.length;j++){
					ic.sendKeyEvent(keyEvents[j]);
				}
            
            if(alt){ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT));}
            if(ctrl){ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT));}
            if(shift){ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));}
        }	
	}
} // end class
