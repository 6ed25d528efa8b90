/*
 * A started service binds one listening socket and runs an accept loop on its own thread. It hands
 * each connection to a fresh thread, which reads the request line, resolves the path under the
 * served folder, and writes a 200 with the file or a 404. onDestroy closes the socket, which ends
 * the loop, and waits for that thread. Settings come from GlobalVars, read fresh on each request
 * except the port.
 */
package ar.com.tornelio.tinywebserver.free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * while started, answers HTTP requests on GlobalVars.puerto with the files under GlobalVars.ruta;
 * a folder gets its index.html, anything else missing a 404
 */
public class ServicioServer extends Service
{
	private ServerSocket servidor;
	private Thread hilo;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// a second start while running keeps the socket it has
		if(servidor==null)
		{
			try
			{
				// Kept in a final local so the listener thread can capture it; the field is what
				// onDestroy closes.
				final ServerSocket escucha = new ServerSocket(GlobalVars.puerto);
				servidor = escucha;

				hilo = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							while(true)
							{
								// A thread per connection lets accept be called again at once, so
								// one slow client does not hold up the others.
								final Socket cliente = escucha.accept();

								new Thread(new Runnable()
								{
									public void run()
									{
										atender(cliente);
									}
								}).start();
							}
						}
						catch(IOException e)
						{
							// onDestroy closed the socket
						}
					}
				});
				hilo.start();
			}
			catch(IOException e)
			{
			}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// the port is free only once the listening thread has left accept
		try
		{
			// Closing makes the blocked accept throw, which ends the loop. If binding failed,
			// servidor is null and this throws before join, caught below.
			servidor.close();
			hilo.join();
		}
		catch(Exception e)
		{
		}

		super.onDestroy();
	}

	/**
	 * answers one request and closes the connection
	 */
	private void atender(Socket cliente)
	{
		try
		{
			BufferedReader entrada = new BufferedReader(new InputStreamReader(cliente.getInputStream(), "ISO-8859-1"));
			// For "GET /nota%20%C3%B1.txt HTTP/1.1" the second token is the path. A connection
			// that sends nothing gives a null line and is closed without a reply.
			String pedido = entrada.readLine().split(" ")[1];
			String nombre = URLDecoder.decode(pedido.split("\\?")[0], "UTF-8");

			File carpeta = new File(GlobalVars.ruta).getCanonicalFile();
			// Canonical form resolves "..", so "/../web2/fuera.txt" lands outside the folder and
			// fails the parent check below.
			File archivo = new File(carpeta, nombre).getCanonicalFile();

			if(archivo.isDirectory())
			{
				archivo = new File(archivo, "index.html");
			}

			OutputStream salida = cliente.getOutputStream();

			// only files inside the folder are served: one of their parents is the folder
			File padre = archivo;

			while(padre!=null && !padre.equals(carpeta))
			{
				padre = padre.getParentFile();
			}

			if(archivo.isFile() && padre!=null)
			{
				String tipo = URLConnection.guessContentTypeFromName(archivo.getName());

				if(tipo==null)
				{
					tipo = "application/octet-stream";
				}
				else if(tipo.startsWith("text/"))
				{
					tipo = tipo + "; charset=" + (GlobalVars.charset==1 ? "ISO-8859-1" : "UTF-8");
				}

				salida.write(("HTTP/1.1 200 OK\r\nContent-Type: " + tipo + "\r\nContent-Length: " + archivo.length() + "\r\nConnection: close\r\n\r\n").getBytes());

				FileInputStream fIn = new FileInputStream(archivo);
				byte[] buffer = new byte[8192];
				int leidos;

				while((leidos = fIn.read(buffer)) > 0)
				{
					salida.write(buffer, 0, leidos);
				}

				fIn.close();
			}
			else
			{
				salida.write("HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 13\r\nConnection: close\r\n\r\n404 Not Found".getBytes());
			}

			salida.flush();
		}
		catch(Exception ex)
		{
		}

		try
		{
			cliente.close();
		}
		catch(IOException e)
		{
		}
	}
}
