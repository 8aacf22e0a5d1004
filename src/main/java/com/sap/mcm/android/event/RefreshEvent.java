package com.sap.mcm.android.event;

/**
 * Asks the documents view to redraw its list, its action bar or both.
 */
public class RefreshEvent extends Event {
	private boolean refreshListView;
	private boolean refreshActionsBar;

	public RefreshEvent(boolean refreshListView, boolean refreshActionsBar) {
		this.refreshListView = refreshListView;
		this.refreshActionsBar = refreshActionsBar;
	}

	@Override
	public EventType getEventType() {
		return EventType.Refresh;
	}

	public boolean isRefreshListView() {
		return refreshListView;
	}

	public boolean isRefreshActionsBar() {
		return refreshActionsBar;
	}
}
