/*
 * Holds the title of a full-width header row in the channel list; subtitle is always empty.
 */
package com.synora;

public final class SectionHeader {

	final String subtitle;
	final String title;

	public SectionHeader(String title) {
		this.subtitle = "";
		this.title = title;
	}

}
