/*
 * Keeps an ordered list of strings as one delimited value in Prefs under a given setting key, and
 * getString treats the first entry as the current one. Every method re-reads the list through
 * getStrings, edits it, and writes it back with Prefs.toString, so each call works on the latest
 * stored state.
 */
package com.syraren.gvid.util;

import com.syraren.ims.api.dialog.IMSHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class Strings {
    public String getString(String setting) {
        String id = null;
        List<String> ids = this.getStrings(setting);
        if (ids != null) {
            if (ids.size() > 0) {
                id = ids.get(0);
            }
        }
        return id;
    }

    /**
     * Removes and then re-adds the id, so it ends up last in the list. An empty id changes
     * nothing, because both steps ignore it.
     */
    public void setString(String setting, String id, char delim) {
        removeString(setting, id, delim);
        addString(setting, id, delim);
    }

    /**
     * Always splits on a comma, whatever delim the writers used, and returns a new mutable list
     * that is empty when nothing is stored.
     */
    public List<String> getStrings(String setting) {
        List<String> ids;

        String eids = Prefs.get().getPref(setting);
        if (IMSHelper.notEmpty(eids)) {
            String[] sids = eids.split(",");
            ids = new LinkedList<String>(Arrays.asList(sids));
        } else {
            ids = new ArrayList<String>();
        }
        return ids;
    }
    
    /**
     * Appends an id only if it is not already stored, using an exact, case-sensitive match. Adding
     * b to "a" stores "a,b", and adding a again writes nothing.
     */
    public void addString(String setting, String id, char delim) {
        if (IMSHelper.notEmpty(id)) {
            List<String> ids = getStrings(setting);
            if (ids == null) {
                ids = new ArrayList<String>();
            }
            
            if (!ids.contains(id)) {
                ids.add(id);
                Prefs.get().setPref(setting, Prefs.get().toString(ids, delim));
            }
        }
    }
    
    public void removeString(String setting, String rmId, char delim) {
        if (IMSHelper.notEmpty(rmId)) {
            List<String> ids = getStrings(setting);
            if (ids == null) {
                ids = new ArrayList<String>();
            }
            // If we are removing the current, we need to set it to something else
            if (rmId.equals(getString(setting))) {
                setString(setting, "", delim);
            }

            if (ids.contains(rmId)) {
                ids.remove(rmId);
                // Removing the last id writes an empty string, which setPref turns into deleting
                // the key.
                Prefs.get().setPref(setting, Prefs.get().toString(ids, delim));
            }

            // When no current entry remains but ids do, the first remaining id is passed to
            // setString, which moves it to the end.
            if (IMSHelper.isEmpty(getString(setting)) && ids.size() > 0) {
                setString(setting, getNextString(ids), delim);
            }
        }
    }

    public String getNextString(List<String> ids) {
        String userId = "";
        if (ids != null && ids.size() > 0) {
            userId = ids.get(0);
        }
        return userId;
    }
    
}
