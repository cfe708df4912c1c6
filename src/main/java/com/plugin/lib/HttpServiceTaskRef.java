package com.plugin.lib;

/**
 * Posts (url, reg_id, user_id): ties the site's member id to this device.
 */
public class HttpServiceTaskRef extends HttpServiceTask {

	public HttpServiceTaskRef() {
		super("reg_id", "user_id");
	}
}
