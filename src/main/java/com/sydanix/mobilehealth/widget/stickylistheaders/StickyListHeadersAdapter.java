package com.sydanix.mobilehealth.widget.stickylistheaders;

/**
 * Adapter of a {@link StickyListHeadersListView}: rows with the same header id share one header,
 * built by getHeaderView, which sticks to the top while its rows scroll by.
 */
public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
