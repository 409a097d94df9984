/*
 * Keeps a persisted list of strings in one preference entry joined by a separator, plus a selected
 * item stored under the key with _CUR appended. Every read goes back to Prefs, so the preferences
 * hold all the state, and instances with the same key share the same list. addString moves an item
 * to the front and keeps the selection consistent, removeString drops an item and clears the
 * selection when it matches, and getString falls back to the first item when nothing is selected.
 */
package com.syraren.gvid.util;

import com.syraren.ims.api.dialog.IMSHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class PStrings {
	public static final char COMMA_SEPARATOR = ',';
	protected char separator = COMMA_SEPARATOR;
	public static final String GENERAL_KEY = "GENERAL_KEY";

	/**
	 * Preference name of the list; the selection is stored at key + CUR_KEY.
	 */
	protected String key = GENERAL_KEY;
	public static final String CUR_KEY = "_CUR";

	public PStrings() {
		this(GENERAL_KEY, COMMA_SEPARATOR);
	}

	public PStrings(String key, char separator) {
		this.key = key;
		this.separator = separator;
	}

	public PStrings(String key) {
		this(key, COMMA_SEPARATOR);
	}

	public void clear() {
		// Both entries are set to empty strings rather than removed.
		Prefs.get().setPref(key, "");
		setSelected("");
	}

	public boolean hasItems() {
		return getCount() > 0;
	}

	public int getCount() {
		int count = 0;

		List<String> usirs = getStrings();
		if (usirs != null) {
			count = usirs.size();
		}

		return count;
	}

	/**
	 * Splits on the separator taken literally and drops empty pieces, returning null rather than
	 * an empty list when nothing is left. Example: "a,,b" gives [a, b]; "" or "," gives null.
	 */
	public synchronized List<String> getStrings() {
		List<String> result = null;

		String eids = Prefs.get().getPref(key);

		if (IMSHelper.notEmpty(eids)) {
			String[] split = eids.split(Pattern.quote(Character.toString(separator)));
			List<String> tresult = new LinkedList<String>(Arrays.asList(split));
			for (String str : tresult) {
				if (IMSHelper.notEmpty(str)) {
					if (result == null) {
						result = new ArrayList<String>();
					}
					result.add(str);
				}
			}
		}

		return result;
	}

	public boolean exists(String id) {
		boolean exists = false;
		
		List<String> ids = getStrings();
		if (ids != null) {
			exists = ids.contains(id);
		}
		
		return exists;
	}

	/**
	 * Example: for the list [x, y] with no selection, x is selected and returned; a stale
	 * selection z is removed and "" is returned.
	 */
	public String getString() {
		String id = "";
		
		final List<String> ids = getStrings();
		if (ids != null && ids.size() > 0) {
			String cur = getSelected();
			if (IMSHelper.isEmpty(cur)) {
				cur = ids.get(0);
				if (IMSHelper.notEmpty(cur)) {
					setSelected(cur);
				}
			}
			
			if (ids.contains(cur)) {
				id = cur;
			} else {
				removeSelected();
			}
		}
		
		return id;
	}
	
	public synchronized void addString(String id) {
		// Empty ids are ignored.
		if (IMSHelper.notEmpty(id)) {	
			List<String> ids = getStrings();
			if (ids == null) {
				ids = new ArrayList<String>();
			}
		
			// Removing first prevents duplicates, and re-adding puts the id in front, so the list
			// is ordered most recent first. Example: [a, b] plus b becomes [b, a].
			ids = removeString(id, ids);
			
			ids.add(0,id);
			
			// When the new id is the only item, it becomes the selection before the list is saved.
			if (ids != null && 1 == ids.size()) {
				setSelected(id);
			}
			
			// Prefs.toString joins the list with this instance's separator for storage.
			final String strings = Prefs.get().toString(ids, separator);
			Prefs.get().setPref(key, strings);
			
			String cur = getSelected();
			
			//no selection yet - select the new string
			if (cur == null) {
				if (getCount() > 0) {
					setSelected(id);
				}
			} else if (ids.size() > 1) {
				//the new string is the selected one - clear the selection
				if (cur.equals(id)) {
					// If the selection still equals the added id at this point, it is cleared,
					// unless it is the first item, selected above.
					Prefs.get().removePref(key +CUR_KEY);
				}
			}
		}
	}

	/**
	 * Edits the given list in place and returns it, clearing the stored selection if the removed
	 * id was selected; it does not save the list, which callers do afterwards.
	 */
	public synchronized List<String> removeString(String id, List<String> ids) {
		if (ids != null && ids.contains(id)) {
			ids.remove(id);
			
			String cur = getSelected();
			if (cur != null) {
				if (cur.equals(id)) {
					//the selected string was removed - clear the selection
					removeSelected();
				}
			}
		}
		
		return ids;
	}

	
	public synchronized void removeString(String id) {
		if (IMSHelper.notEmpty(id)) {
			//load list
			List<String> ids = getStrings();
			if (ids == null) {
				ids = new ArrayList<String>();
			}
		
			//remove from list
			ids = removeString(id, ids);

			final String strings = Prefs.get().toString(ids, separator);
			// Persists the shortened list under key.
			Prefs.get().setPref(key, strings);
			
			final String sel = getSelected();
			if (id.equals(sel)) {
				removeSelected();
			}
		}
	}
	
	public void removeSelected() {
		Prefs.get().removePref(key+CUR_KEY);
	}

	public String getSelected() {
		// Returns null when Prefs is not available.
		return Prefs.get() != null ? Prefs.get().getPref(key + CUR_KEY) : null;
	}

	public void setSelected(String selected) {
		Prefs.get().setPref(key + CUR_KEY, selected);
	}
	
	@Override
	public String toString() {
		// Reads the list from Prefs, so it shows null when nothing is stored.
		return "Key: "+key + " Data: "+getStrings();
	}
}
