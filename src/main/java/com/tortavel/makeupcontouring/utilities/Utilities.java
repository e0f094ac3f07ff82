package com.tortavel.makeupcontouring.utilities;

import android.content.Context;

/**
 * Utilities holder the screens create with their context; nothing is called on it yet.
 */
public class Utilities {

	/**
	 * The context is not stored, so an instance keeps no screen alive.
	 */
	public Utilities(Context context) {
	}
}
