package io.github.zaltavel.mareshine;

import android.content.Context;
import android.view.KeyEvent;

/**
 * Swapped menu buttons: when the setting is on, gamepad buttons A and B are
 * exchanged on the key events passing through {@link MenuDialog}.
 */
final class MenuKeys {
	static final String KEY = "SMS_MENU_SWAP_AB";
	/**
	 * Volatile, so a value written by load or set is seen by any thread that reads it.
	 */
	private static volatile boolean sSwap;

	private MenuKeys() {
	}

	static void load(Context context) {
		// Only "1" turns the swap on. A missing key or any other value leaves it off.
		sSwap = "1".equals(Settings.read(context).get(KEY));
	}

	static void set(boolean swap) {
		sSwap = swap;
	}

	static boolean swapped() {
		return sSwap;
	}

	static KeyEvent apply(KeyEvent event) {
		if (!sSwap) {
			return event;
		}
		int code = event.getKeyCode();
		if (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_BUTTON_B) {
			// Builds a new event that copies every field except the key code. Other keys, and the
			// unswapped case, return the same event object.
			return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
					code == KeyEvent.KEYCODE_BUTTON_A ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A,
					event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
					event.getFlags(), event.getSource());
		}
		return event;
	}
}
