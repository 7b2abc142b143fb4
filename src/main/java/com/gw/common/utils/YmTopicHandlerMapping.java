package com.gw.common.utils;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class YmTopicHandlerMapping
{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	@Autowired
	private Map<String, ContentHandler> hashtable;

	public ContentHandler get(String topic)
	{
		// An exact key match wins; otherwise the first key whose pattern covers the topic is used,
		// in map iteration order.
		ContentHandler handler = hashtable.get(topic);
		if (handler == null)
		{
			Iterator<String> iterator = hashtable.keySet().iterator();
			while (iterator.hasNext())
			{
				String item = iterator.next();
				// Accepts 0 or 1: equal, or the stored key's wildcard covers the topic.
				if (compareTopic(item, topic) >= 0)
				{
					handler = hashtable.get(item);
					break;
				}
			}
		}
		return handler;
	}

	// Returns 0 if equal, 1 if srcTopic's wildcard covers destTopic, -1 if destTopic's wildcard covers srcTopic, -2 if no match
	public static int compareTopic(String srcTopic, String destTopic)
	{
		if (srcTopic.equals(destTopic))
		{
			return 0;
		}
		if ("**".equals(srcTopic))
		{
			return 1;
		}
		if ("**".equals(destTopic))
		{
			return -1;
		}
		String[] strs1 = srcTopic.split("\\.");
		String[] strs2 = destTopic.split("\\.");

		int result = -2;
		int cover = 0;
		// Compares segment by segment: a "*" covers its one segment and the comparison goes on, while
		// a "**" or the first unequal pair stops it.
		for(int i=0;i<strs1.length && i<strs2.length;++i)
		{
			String sub1 = strs1[i];
			String sub2 = strs2[i];
			if(sub1.equals(sub2))
			{
				result = 0;
			}
			else if("*".equals(sub1) || "**".equals(sub1))
			{
				result = 1;
			}
			else if("*".equals(sub2) || "**".equals(sub2))
			{
				result = -1;
			}
			else
			{
				result = -2;
			}
			if(result == -2 || result != 0 && ("**".equals(sub1) || "**".equals(sub2)))
			{
				break;
			}
			if(result != 0)
			{
				cover = result;
			}
		}
		if(result == 0)
		{
			// With all shared segments equal or covered by a "*", the longer topic matches only if its
			// next segment is a wildcard, e.g. "a.*" covers "a" with 1.
			if(strs1.length > strs2.length)
			{
				String last = strs1[strs2.length];
				if("*".equals(last) || "**".equals(last))
				{
					result = 1;
				}
				else
				{
					result = -2;
				}
			}
			else if(strs1.length < strs2.length)
			{
				String last = strs2[strs1.length];
				if("*".equals(last) || "**".equals(last))
				{
					result = -1;
				}
				else
				{
					result = -2;
				}
			}
		}
		return result == 0 ? cover : result;
	}
}
