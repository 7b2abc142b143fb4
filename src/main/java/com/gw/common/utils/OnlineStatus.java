/*
 * Keeps a per-server count of open connections from connect and disconnect callbacks, and reports
 * a server as online while its count is above zero; updates go through one synchronized method on
 * a Hashtable.
 */
package com.gw.common.utils;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineStatus implements IConnectionListener
{
	private final Hashtable<String, Integer> hashtable = new Hashtable<String, Integer>();
	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public void onConnected(String serverName)
	{
		addCount(serverName, 1);
	}

	@Override
	public void onDisconnected(String serverName)
	{
		addCount(serverName, -1);
	}

	private synchronized void addCount(String serverName, int num)
	{
		Integer count = hashtable.get(serverName);
		if(count == null)
		{
			count = 0;
		}
		count += num;
		// A disconnect with no earlier connect is clamped, so 0 + -1 becomes 0 and a later connect
		// makes the server online again.
		if(count < 0)
		{
			count = 0;
		}
		hashtable.put(serverName, count);
		logger.debug("OnlineStatus: name={},count={}", serverName, count);
	}

	public boolean isOnline(String serverName)
	{
		Integer count = hashtable.get(serverName);
		logger.debug("{}:{}", serverName, count);
		if(count == null)
		{
			return false;
		}
		return count > 0;
	}
}
