package net.solrivo.alpsmarketnet;

import java.util.Comparator;

import net.solrivo.lib.browser.User;

/**
 * Orders browsers by their installed time, newest first.
 */
public class ValueComparator implements Comparator<User> {

	@Override
	public int compare(User a, User b) {
		return Long.compare(b.getInstalled(), a.getInstalled());
	}
}
