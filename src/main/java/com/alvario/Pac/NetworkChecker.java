/*
 * Both checks walk the list from NetworkInterface and answer true at the first interface that is
 * up. isAvailable also counts a loopback interface, while isOnline skips it.
 */
package com.alvario.Pac;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether a network can be reached.
 */
public final class NetworkChecker
{
	private NetworkChecker()
	{
	}

	/**
	 * Whether any network interface is up, the device's own included.
	 */
	public static boolean isAvailable()
	{
		return hasInterfaceUp(true);
	}

	/**
	 * Whether an interface to another machine is up.
	 */
	public static boolean isOnline()
	{
		return hasInterfaceUp(false);
	}

	private static boolean hasInterfaceUp(boolean loopbackCounts)
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// The enumeration can be null when the system reports no interfaces; that counts as no
			// network, as a SocketException does.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && (loopbackCounts || !ni.isLoopback()))
					return true;
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
