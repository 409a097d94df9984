/*
 * Holds a titled group of IMSCustomItem rows and a size limit, as plain data with no behaviour of
 * its own. Each chained constructor fills only what it receives: the three-argument form sets the
 * items, then the title, then the limit. Unset fields keep "", null and 0.
 */
package com.syraren.ims.api.dialog;

import java.util.List;

public class IMSCustomParent {

	/*
	 * Panel title
	 */
	private String panelTitle = "";
	/**
	 * Panel items
	 */
	private List<IMSCustomItem> imsPanelItems = null;
	/**
	 * Stays 0 unless set by the three-argument constructor or setPanelMaxSize.
	 */
	private int panelMaxSize = 0;

	public IMSCustomParent() {
		super();
	}

	public IMSCustomParent(String title) {
		this();
		this.setPanelTitle(title);
	}

	public IMSCustomParent(List<IMSCustomItem> items) {
		this();
		this.setImsPanelItems(items);
	}

	public IMSCustomParent(String title, List<IMSCustomItem> items) {
		this(items);
		this.setPanelTitle(title);
	}

	public IMSCustomParent(String title, List<IMSCustomItem> items, int panelMaxSize) {
		this(title, items);
		this.setPanelMaxSize(panelMaxSize);
	}

	public String getPanelTitle() {
		return panelTitle;
	}

	public void setPanelTitle(String panelTitle) {
		this.panelTitle = panelTitle;
	}

	public List<IMSCustomItem> getImsPanelItems() {
		return imsPanelItems;
	}

	public void setImsPanelItems(List<IMSCustomItem> imsPanelItems) {
		// Null is accepted, and getImsPanelItems then returns null.
		this.imsPanelItems = imsPanelItems;
	}

	public int getPanelMaxSize() {
		return panelMaxSize;
	}

	public void setPanelMaxSize(int btnPanelMaxSize) {
		this.panelMaxSize = btnPanelMaxSize;
	}
}
