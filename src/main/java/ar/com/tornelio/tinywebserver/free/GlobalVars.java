/*
 * Static settings and run state shared through class fields instead of being passed.
 * ServicioServer reads puerto only when it starts listening, but reads ruta and charset again on
 * every request, so changing them affects later replies but never the open port.
 */
package ar.com.tornelio.tinywebserver.free;

import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * settings and state shared by Main, AppReceiver and ServicioServer
 */
public class GlobalVars
{
	public static Context contexto;
	public static String ruta;
	public static int puerto;
	/**
	 * 1 selects ISO-8859-1 for text replies; any other value gives UTF-8.
	 */
	public static int charset;
	public static String ip;
	public static boolean iniciado;

	/**
	 * WifiInfo.getIpAddress holds the address little-endian: its lowest byte is the first number
	 */
	public static String intAIp(int ip)
	{
		// For 0x0100007F the bytes from lowest up are 127, 0, 0, 1, giving 127.0.0.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * true when a server socket can be bound on the port now; the socket is closed again at once
	 */
	public static boolean isPortAvailable(int puerto)
	{
		try
		{
			new ServerSocket(puerto).close();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
