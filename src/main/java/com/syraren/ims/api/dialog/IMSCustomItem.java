package com.syraren.ims.api.dialog;

import android.view.View;

/**
 * The IMSCustomItem class stores and manages all the data required to represent a row item
 * within a custom panel. A custom panel is a container a row items.
 *
 */
public class IMSCustomItem {
    public static final String BLANK_SEPARATOR = "BLANK_SEPARATOR";
    public static final String LARGE_SEPARATOR = "LARGE_SEPARATOR";
    public static final String SMALL_SEPARATOR = "SMALL_SEPARATOR";
    /**
     * Shares the suffix of the three separator ids above.
     */
    public static final String _SEPARATOR      = "_SEPARATOR";

    /**
     * Defaults to the empty string rather than null, although setId accepts null.
     */
    private String id = "";
	// left, center, right data
	private int panelLeftIconResId = 0;
	private int panelLeftIconHighlightResId = 0;
	private String panelCenterText = "";
	private String panelRightText = "";

	// colors
	private int textColor = 0;
	private int backColor = 0;
	private int highliteBackColor = 0;
	private int highliteTextColor = 0;

	// functions
	private View.OnClickListener leftClickedListener = null;
	private View.OnClickListener rightClickedListener = null;
	/**
	 * This only records the flag; whatever view reads it decides whether the left area is
	 * disabled.
	 */
	private boolean disableLeftIfNoRight = false;

	/**
	 * Create a blank custom panel
	 *
	 */
	public IMSCustomItem() {
		super();
	}

	/**
	 * Create a simple custom panel with only text and no functionality
	 *
	 * @param text
	 */
	public IMSCustomItem(String text) {
		// Delegates with a text colour of 0, which leaves the colour at its field default.
		this(0, text);
	}

	/**
	 * Create a simple custom panel with only text and no functionality
	 *
	 * @param textColor
	 * @param text
	 */
	public IMSCustomItem(int textColor, String text) {
		// Passes null for rightText and both listeners, so the item has no click handling.
		this(textColor, 0, 0, 0, 0, 0, text, null, null, null);
	}

	/**
	 * Create a customer panel using the same icon in enabled and highlight states
	 *
	 * @param textColor
	 * @param backColor
	 * @param highliteTextColor
	 * @param highliteBackColor
	 * @param icon
	 * @param text
	 * @param leftClicked
	 */
	public IMSCustomItem(int textColor, int backColor, int highliteTextColor, int highliteBackColor, int icon,  String text, View.OnClickListener leftClicked) {
		// Passes the same icon twice, as both the normal and the highlight icon.
		this(textColor, backColor, highliteTextColor, highliteBackColor, icon,icon, text, null, leftClicked, null);
	}

	/**
	 * Create a customer panel using separate images for icon in enabled and highlight states
	 *
	 * @param textColor
	 * @param backColor
	 * @param highliteTextColor
	 * @param highliteBackColor
	 * @param icon
	 * @param highlightIcon
	 * @param text
	 * @param leftClicked
	 */
	public IMSCustomItem(int textColor, int backColor, int highliteTextColor, int highliteBackColor, int icon, int highlightIcon, String text, View.OnClickListener leftClicked) {
		this(textColor, backColor, highliteTextColor, highliteBackColor, icon, highlightIcon, text, null, leftClicked, null);
	}

	/**
	 * Create a custom panel
	 *
	 * @param textColor
	 * @param backColor
	 * @param highliteTextColor
	 * @param highliteBackColor
	 * @param icon
	 * @param highlightIcon
	 * @param text
	 * @param rightText
	 * @param leftClicked
	 * @param rightClicked
	 */
	public IMSCustomItem(int textColor, int backColor, int highliteTextColor, int highliteBackColor, int icon, int highlightIcon, String text, String rightText, View.OnClickListener leftClicked, View.OnClickListener rightClicked) {
		// Fixes disableLeftIfNoRight to false and id to the empty string.
		this(false, "", textColor, backColor, highliteTextColor, highliteBackColor, icon, highlightIcon, text, rightText, leftClicked, rightClicked);
	}

	/**
	 * Create a custom panel
	 *
	 * @param disableLeftIfNoRight disable the left area if there is no handler on the right side
	 * @param id a textual identifier used in events
	 * @param textColor
	 * @param backColor
	 * @param highliteTextColor
	 * @param highliteBackColor
	 * @param icon
	 * @param highlightIcon
	 * @param text
	 * @param rightText
	 * @param leftClicked
	 * @param rightClicked
	 */
	public IMSCustomItem(boolean disableLeftIfNoRight, String id, int textColor, int backColor, int highliteTextColor, int highliteBackColor, int icon, int highlightIcon, String text, String rightText, View.OnClickListener leftClicked, View.OnClickListener rightClicked) {
		this();

		this.setDisableLeftIfNoRight(disableLeftIfNoRight);
		this.setId(id);
		this.setPanelLeftIconResId(icon);
		this.setPanelLeftIconHighlightResId(highlightIcon);
		this.setPanelCenterText(text);
		this.setClickedLeft(leftClicked);
		this.setClickedRight(rightClicked);
		this.setPanelRightText(rightText);
		this.setTextColor(textColor);
		this.setBackColor(backColor);
		this.setHighliteTextColor(highliteTextColor);
		this.setHighliteBackColor(highliteBackColor);
	}

	//==============================================================================
	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public boolean isDisableLeftIfNoRight() { return disableLeftIfNoRight; }

	public void setDisableLeftIfNoRight(boolean disableLeftIfNoRight) { this.disableLeftIfNoRight = disableLeftIfNoRight; }
	//==============================================================================

	public int getPanelLeftIconResId() {
		return panelLeftIconResId;
	}

	public int getPanelLeftIconHighlightResId() { return panelLeftIconHighlightResId; }

	public void setPanelLeftIconResId(int panelLeftIconResId) {
		this.panelLeftIconResId = panelLeftIconResId;
	}

	public void setPanelLeftIconHighlightResId(int panelLeftIconHighlightResId) { this.panelLeftIconHighlightResId = panelLeftIconHighlightResId; }

	//==============================================================================
	public String getPanelCenterText() {
		return panelCenterText;
	}

	public void setPanelCenterText(String panelCenterText) {
		this.panelCenterText = panelCenterText;
	}
	//==============================================================================
	public String getPanelRightText() {
		return panelRightText;
	}

	public void setPanelRightText(String panelRightText) {
		this.panelRightText = panelRightText;
	}
	//==============================================================================
	public View.OnClickListener getClickedLeft() {
		return leftClickedListener;
	}

	public void setClickedLeft(View.OnClickListener leftClickedListener) {
		this.leftClickedListener = leftClickedListener;
	}
	//==============================================================================
	public View.OnClickListener getClickedRight() {
		return rightClickedListener;
	}

	public void setClickedRight(View.OnClickListener rightClickedListener) {
		this.rightClickedListener = rightClickedListener;
	}

	//==============================================================================
	//Color Properties
	//==============================================================================
	public int getHighliteBackColor() {
		return highliteBackColor;
	}

	public void setHighliteBackColor(int highliteBackColor) {
		this.highliteBackColor = highliteBackColor;
	}

	public int getHighliteTextColor() {
		return highliteTextColor;
	}

	public void setHighliteTextColor(int highliteTextColor) {
		this.highliteTextColor = highliteTextColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}
}
