/*
 * Looks up Android resource IDs and strings by name through Resources.getIdentifier, resolving
 * every name against one shared static package name. initR replaces that package for all later
 * lookups, so it must run before any lookup whose resources live under another package.
 */
package com.syraren.ims;

import android.content.Context;
import android.util.Log;

public class IMSR {

	static String packageName = "com.syraren.ims";
	
	public static void initR(String packagename)
	{
		packageName = packagename;
	}
	
	static public int getRID(Context context,String type, String id)
	{
		// getIdentifier returns 0 when no resource matches; that case is logged here and the 0 is
		// passed back to the caller.
		int res =  context.getResources().getIdentifier(id, type, 
				packageName);
		if (res == 0) {
			Log.d("IMSR", "Could not find resource ID " + id + " of type " + type + " with package name " + packageName);
		}
		return res;
	}
	
	static public int getRID(Context context,String id)
	{
		return getRID(context,"id", id);
	}
	
	static public String getRString(Context context, String strResName) {
		Log.d("IMSR","get resource string "+strResName);
		return context.getString(context.getResources().getIdentifier(strResName, "string", 
				packageName));		
	}
	
	static public String getRString(Context context, String strResName, Object... frmtArgs) {
		int nString = getRID(context, "string", strResName);
		// Unlike the single-argument overload, a name that resolves to 0 yields null instead of
		// being passed on to getString.
		if(nString != 0)			
			return context.getResources().getString(nString, frmtArgs);
		else
			return null;
	}
	
	static public int getRLayout(Context context, String strResName) {
		Log.d("IMSR","get resource layout "+strResName);
		return context.getResources().getIdentifier(strResName, "layout", 
				packageName);
	}
	
	static public int getRDrawable(Context context, String strResName) {
		Log.d("IMSR","get resource drawable "+strResName);
		return context.getResources().getIdentifier(strResName, "drawable", 
				packageName);
	}

	public static String getPackageName() {
		return packageName;
	}
}
