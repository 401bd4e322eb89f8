package com.zalrerel.Elissa;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Plays Android's part for the screens' managed dialogs. Robolectric's Activity shadow keeps its
 * own table of the dialogs that showDialog manages and prepares a dialog only when it creates it. Android prepares it at every showDialog and saves
 * and restores the open ones with the screen; this shadow lets Android's own methods run.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, this.real).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, this.real).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(Framework.class, this.real).removeDialog(id);
	}

	@ForType(value = Activity.class, direct = true)
	interface Framework {
		boolean showDialog(int id, Bundle args);

		void dismissDialog(int id);

		void removeDialog(int id);
	}
}
