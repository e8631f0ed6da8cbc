package hu.telsator.sztaki.lpds.iaas.util;

import java.util.logging.Logger;

/**
 * The logger shared by the whole IaaS layer.
 */
public class IaaSLogger {
	public static final Logger myLogger = Logger.getLogger("hu.telsator.sztaki.lpds.iaas");
}
