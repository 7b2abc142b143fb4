/*
 * Static helpers that find this machine's host names and addresses. getHost locates the class's
 * own resource URL and turns either that URL's host or the local host into [name, address] pairs,
 * falling back to a single pair on selected errors. getAddress and getHostName resolve a named or
 * local host, getAllIP lists local IPv4 addresses from the network interfaces, and getIP picks the
 * one with a given prefix. Failures in these four surface as InvalidHostException.
 */
package com.gw.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class HostTools {

	/**
	 * Returns one {hostName, hostAddress} row per address. It returns null when the class URL
	 * cannot be found or when a caught error happens before the fallback values are set; DEBUG
	 * only turns on console tracing.
	 */
	public static String[][] getHost(boolean DEBUG) {
		String[][] hosts = null;
		String fallbackName = null;
		String fallbackAddr = null;
		// Cache fallback host name and address - used for Applets and COM
		try {
			InetAddress[] addresses = null;
			URL url = null;
			Class<?> clazz = HostTools.class;
			String classFile = clazz.getName().replace('.', '/') + ".class";
			if (DEBUG)
				System.out.println("*** DEBUG *** Class file name [" + classFile + "].");
			ClassLoader classloader = clazz.getClassLoader();
			// A null class loader means the bootstrap loader, so the lookup goes through
			// Class.getResource; both paths try the leading-slash name first, then the bare name.
			if (classloader == null) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Loaded via bootstrap class loader.");
				url = clazz.getResource("/" + classFile);
				if (url == null) {
					if (DEBUG)
						System.out.println("*** DEBUG *** Class file URL null when using leading / .");
					url = clazz.getResource(classFile);
				}
			} else {
				url = classloader.getResource("/" + classFile);
				if (url == null) {
					if (DEBUG)
						System.out.println("*** DEBUG *** Class file URL null when using leading / .");
					url = classloader.getResource(classFile);
				}
			}
			if (DEBUG)
				System.out.println("*** DEBUG *** Class file URL [" + url + "].");
			if (url == null) {
				System.out.println("URL is null ");
				return null;
			}
			if (url.getProtocol().equals("jar")) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Class file URL specified jar protocol..");
				// Strips the "jar:" prefix so the inner URL is examined:
				// "jar:file:/app.jar!/x.class" becomes "file:/app.jar!/x.class", whose host is
				// empty, so the local-host branch is taken.
				url = new URL(url.toString().substring(4));
			}
			boolean loadedViaComDll = false;
			if (classloader != null && classloader.getClass().getName().equals("com.ms.vm.loader.DLLClassLoader")) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Loaded via MS COM DLL.");
				loadedViaComDll = true;
			}
			// A non-empty URL host, with no COM DLL loader, means addresses are resolved from that
			// host; otherwise they come from the local host, whose address and name become the
			// fallback pair.
			if (url.getHost().length() > 0 && !loadedViaComDll) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Running as an Applet or via COM.");
				fallbackAddr = url.getHost();
				fallbackName = fallbackAddr;
				if (DEBUG) {
					System.out.println("*** DEBUG *** Fallback Addr set to[" + fallbackAddr + "].");
					System.out.println("*** DEBUG *** Fallback Name set to[" + fallbackName + "].");
				}
				addresses = InetAddress.getAllByName(fallbackName);
			} else {
				if (DEBUG)
					System.out.println("*** DEBUG *** Running as an Application.");
				fallbackAddr = InetAddress.getLocalHost().getHostAddress();
				fallbackName = InetAddress.getLocalHost().getHostName();
				if (DEBUG) {
					System.out.println("*** DEBUG *** Fallback Addr set to[" + fallbackAddr + "].");
					System.out.println("*** DEBUG *** Fallback Name set to[" + fallbackName + "].");
				}
				addresses = InetAddress.getAllByName(fallbackAddr);
			}
			int count = addresses.length;
			if (DEBUG)
				System.out.println("*** DEBUG *** [" + count + "] addresses found.");
			hosts = new String[count][];
			for (int j = 0; j < count; j++) {
				hosts[j] = new String[2];
				String value = addresses[j].getHostAddress();
				if (value == null || value.length() == 0) {
					if (DEBUG)
						System.out.println("*** DEBUG *** Original host address empty or null.");
				}
				// Each address is turned back into a name by a reverse lookup on its text form;
				// when no name is found, InetAddress returns the address text, so both columns can
				// hold the same IP.
				InetAddress resolved = InetAddress.getByName(value);
				value = resolved.getHostName();
				if (value == null || value.length() == 0) {
					if (DEBUG)
						System.out.println("*** DEBUG *** Host name empty or null.");
				}
				hosts[j][0] = value;
				value = resolved.getHostAddress();
				if (value == null || value.length() == 0) {
					if (DEBUG)
						System.out.println("*** DEBUG *** Host address empty or null.");
				}
				hosts[j][1] = value;
			}

		} catch (SecurityException e) {
			if (fallbackAddr != null && fallbackName != null) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Security Exception - using fallback details.");
				hosts = new String[1][2];
				hosts[0][0] = fallbackName;
				hosts[0][1] = fallbackAddr;
			}
		} catch (MalformedURLException e) {
			if (fallbackAddr != null && fallbackName != null) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Unknown Host Exception - using fallback details.");
				hosts = new String[1][2];
				hosts[0][0] = fallbackName;
				hosts[0][1] = fallbackAddr;
			}
		} catch (UnknownHostException e) {
			if (fallbackAddr != null && fallbackName != null) {
				if (DEBUG)
					System.out.println("*** DEBUG *** Unknown Host Exception - using fallback details.");
				hosts = new String[1][2];
				hosts[0][0] = fallbackName;
				hosts[0][1] = fallbackAddr;
			}
		}
		return hosts;
	}

	/**
	 * @param name null or empty, then use the local host name.
	 */
	public static String[] getAddress(String name) throws InvalidHostException {
		// The name is trimmed, and a null or blank name falls back to the local host name, which
		// can itself throw InvalidHostException.
		if (name == null || (name = name.trim()).length() == 0) {
			name = getHostName();
		}
		InetAddress[] addressArr = null;
		try {
			addressArr = InetAddress.getAllByName(name);
		} catch (UnknownHostException e) {
			throw new InvalidHostException(e);
		}
		if (addressArr == null || addressArr.length == 0) {
			throw new InvalidHostException("Can't get the ip for " + name);
		}
		String[] r = new String[addressArr.length];
		for (int i = 0; i < addressArr.length; i++) {
			r[i] = addressArr[i].getHostAddress();
		}
		return r;
	}

	public static String getHostName() throws InvalidHostException {
		InetAddress a = null;
		try {
			a = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			throw new InvalidHostException(e);
		}
		String hostName = a.getHostName();
		// Rejects a host name that contains a space anywhere after its first character.
		if (hostName.indexOf(' ') > 0) {
			throw new InvalidHostException("Contains space character. - " + hostName);
		}
		return hostName;
	}

	public static String getIP(String filter) throws InvalidHostException {
		String[] ips = getAllIP();
		if (ips.length == 0) {
			throw new InvalidHostException("Can't get ip. Maybe no ip is set.");
		}
		List<String> al = new ArrayList<String>();
		for (String ip : ips) {
			if (ip.startsWith(filter)) {
				al.add(ip);
			}
		}
		if (al.size() == 0) {
			throw new InvalidHostException("Can't get the ip for " + filter);
		}
		if (al.size() == 1) {
			return al.get(0);
		}
		throw new InvalidHostException("More than one ip for " + filter);
	}

	/**
	 * Returns all local IPv4 addresses except 127.0.0.1.
	 */
	public static String[] getAllIP() throws InvalidHostException {
		Enumeration<NetworkInterface> allNetInterfaces = null;
		try {
			allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			throw new InvalidHostException(e);
		}
		List<String> all = new ArrayList<String>();
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();
			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress ip = addresses.nextElement();
				if (ip != null && ip instanceof Inet4Address) {
					String ipStr = ip.getHostAddress();
					if (ipStr.equals("127.0.0.1")) {
						continue;
					}
					all.add(ipStr);
				}
			}
		}
		return all.toArray(new String[all.size()]);
	}

	/**
	 * Thrown when host information cannot be obtained.
	 */
	public static class InvalidHostException extends Exception {

		public InvalidHostException(Exception e) {
			super(e);
		}

		public InvalidHostException(String str) {
			super(str);
		}

	}

}
