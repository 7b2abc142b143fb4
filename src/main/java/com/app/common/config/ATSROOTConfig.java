/*
 * Keeps one process-wide PropertiesHelper, filled once at class load from control/ATSConfig.ini
 * under BACKEND_ROOT, or under ./ when that is unset. A failed load is printed, not rethrown.
 */
package com.app.common.config;

import java.io.IOException;

public class ATSROOTConfig {

	private static PropertiesHelper ATSROOT = null;
	static {
		ATSROOT = new PropertiesHelper();
		try {
			ATSROOT.load(PropertiesHelper.getFullPath(PropertiesHelper.getATS_ROOT(), "/control/ATSConfig.ini"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

		PropertiesHelper temp = getATSROOTConfig();
		try {
			System.out
					.println(PropertiesHelper.printParmas(temp.findClientParam("SERVER.AMQIIIServerAdapter")));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static PropertiesHelper getATSROOTConfig() {

		return ATSROOT;
	}

}
