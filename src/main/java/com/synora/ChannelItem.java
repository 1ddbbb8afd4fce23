/*
 * Holds one channel's id, stream and image URLs, display texts and next-program label, all fixed
 * at construction. It also has a favorite flag that the adapter's favorite button flips. Which
 * constructor builds the item sets the flag's starting value.
 */
package com.synora;

public final class ChannelItem {

	final String description;
	final String id;
	final String imageUrl;
	final String info;
	final String streamUrl;
	final String title;
	final String nextProgram;

	boolean favorite;

	// The byte parameter only selects this overload, which marks the channel as a favorite
	public ChannelItem(String id, String url, String name, String logo,
			String desc, String info, String nextProgram, byte favoriteMarker) {
		this.id = id;
		this.streamUrl = url;
		this.title = name;
		this.imageUrl = logo;
		this.description = desc;
		this.info = info;
		this.nextProgram = nextProgram;

		this.favorite = true;
	}

	public ChannelItem(String id, String url, String name, String logo,
			String desc, String info, String nextProgram) {
		this.id = id;
		this.streamUrl = url;
		this.title = name;
		this.imageUrl = logo;
		this.description = desc;
		this.info = info;
		this.nextProgram = nextProgram;

		this.favorite = false;
	}
}
