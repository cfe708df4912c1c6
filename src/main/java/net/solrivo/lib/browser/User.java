/*
 * Read-only record of a browser: the activity and name strings and a long installed time. All
 * three are fixed in the constructor, since no setter exists, and ValueComparator sorts on
 * installed.
 */
package net.solrivo.lib.browser;

/**
 * An installed browser: its activity, package and installed time.
 */
public class User {
	private String activity;
	private String name;
	private long installed;

	public User(String activity, String name, long installed) {
		this.activity = activity;
		this.name = name;
		this.installed = installed;
	}

	public String getActivity() {
		return activity;
	}

	public String getName() {
		return name;
	}

	public long getInstalled() {
		return installed;
	}
}
