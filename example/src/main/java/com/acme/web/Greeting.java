/*
 * Returns a greeting for the given name and logs each name it greets.
 */
package com.acme.web;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Greeting {

	private static final Logger LOG = LoggerFactory.getLogger(Greeting.class);

	public String greet(String name) {
		LOG.info("Greeting {}", name);
		return "Hello, " + name;
	}
}
