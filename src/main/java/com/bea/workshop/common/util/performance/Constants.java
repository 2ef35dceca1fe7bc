/*
 * State codes for a timer; STATE_NAMES is indexed by each code to give its display name.
 */
package com.bea.workshop.common.util.performance;

public interface Constants
{
	public final static int BEGIN         = 0;
	public final static int STARTED       = 1;
	public final static int STOPPED       = 2;
	
	public final static String STATE_NAMES[] =
	{
		"BEGIN",
		"STARTED",
		"STOPPED"
	};

}
