/*
 * Keeps a process-wide busy flag in a static field, and finds the device's address of the
 * requested family by walking every address of every network interface and returning the first
 * that is not loopback.
 */
package app.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The busy flag a login sets, and this device's IP address.
 */
public class BusyState {

	private static boolean busy = false;

	public static void setBusy(boolean isBusy) {
		busy = isBusy;
	}

	/**
	 * The first address of this device that is not a loopback address: an IPv4 one when useIPv4
	 * is true, otherwise an IPv6 one without its zone. "" when there is none.
	 */
	public static String getIpAddress(boolean useIPv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address.isLoopbackAddress())
						continue;
					String host = address.getHostAddress();
					// A textual IPv6 address always contains a colon and an IPv4 one never does,
					// so this test alone picks the family.
					boolean isIPv4 = host.indexOf(':') < 0;
					if (useIPv4 && isIPv4)
						return host;
					if (!useIPv4 && !isIPv4) {
						// Strips a scope suffix such as fe80::1%wlan0, which gives fe80::1.
						int zone = host.indexOf('%');
						return zone < 0 ? host : host.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while listing interfaces falls through to the empty result.
			e.printStackTrace();
		}
		return "";
	}
}
