package com.taltaren;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

/** What a user does on the screen: finds a text in any window (screens, dialogs, menus), taps, types. */
public final class User {

	private User() {
	}

	/** The visible view showing the text, in the newest window that has one; null when none. */
	public static View find(String text) {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] names = windows.getViewRootNames();
		for (int i = names.length - 1; i >= 0; i--) {
			View found = find(windows.getRootView(names[i]), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text of a view under root that starts with prefix, or null. */
	public static String text(View root, String prefix) {
		if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
			return ((TextView) root).getText().toString();
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			String found = text(((ViewGroup) root).getChildAt(i), prefix);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view that shows the text (a list or menu item through its list), then settles. */
	public static void tap(Host host, String text) {
		View view = find(text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on the screen");
		}
		tap(host, view);
	}

	public static void tap(Host host, View view) {
		View item = view;
		while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView) && !item.isClickable()) {
			item = (View) item.getParent();
		}
		if (!item.isClickable() && item.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) item.getParent();
			int position = list.getPositionForView(item);
			list.performItemClick(item, position, list.getItemIdAtPosition(position));
		} else {
			item.performClick();
		}
		host.settle();
	}

	public static void tap(Host host, Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
		}
		tap(host, view);
	}

	public static void type(Host host, Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
		host.settle();
	}
}
