package net.solrivo.service;

import com.plugin.lib.HttpServiceTask;

/**
 * Posts (url, user_id, event_id): the user takes part in the event.
 */
public class HttpServiceTaskEvent extends HttpServiceTask {

	public HttpServiceTaskEvent() {
		super("user_id", "event_id");
	}
}
