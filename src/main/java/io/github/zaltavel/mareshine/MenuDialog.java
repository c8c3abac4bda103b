package io.github.zaltavel.mareshine;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * A Dialog that passes every key event through {@link MenuKeys}, so the swapped
 * menu buttons are remapped before the dialog handles them.
 */
class MenuDialog extends Dialog {
	MenuDialog(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The remap happens before super, so the dialog and its views only ever see the swapped
		// code.
		return super.dispatchKeyEvent(MenuKeys.apply(event));
	}
}
