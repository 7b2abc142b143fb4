package com.app.common.utils;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

	/**
	 * False for null, "" and white space only.
	 */
	public static boolean isNotBlank(String str) {
		// commons-lang3 treats any Character.isWhitespace char as blank, e.g. a lone tab.
		return StringUtils.isNotBlank(str);
	}
}
