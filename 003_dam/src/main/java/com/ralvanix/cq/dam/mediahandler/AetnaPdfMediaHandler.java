/*
 * Declares only a class logger, with no methods and no service registration.
 */
package com.ralvanix.cq.dam.mediahandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AetnaPdfMediaHandler {
	
private final static Logger LOG = LoggerFactory.getLogger(AetnaPdfMediaHandler.class);
	
}
