package com.mivoro.KicauTengkekButo;

/**
 * Listener told when an activity of an {@link ActivityChooserModel} is chosen; it can
 * consume the choice.
 */
interface OnChooseListener {
	/**
	 * @return True if the choice was handled, so the model neither records it nor returns an
	 *         intent for it.
	 */
	boolean onChoose();
}
