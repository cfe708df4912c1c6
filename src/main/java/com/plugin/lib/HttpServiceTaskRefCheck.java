package com.plugin.lib;

/**
 * Posts to (url) alone: the site answers whether it takes push registrations.
 */
public class HttpServiceTaskRefCheck extends HttpServiceTask {

	public HttpServiceTaskRefCheck() {
		super(new String[0]);
	}
}
