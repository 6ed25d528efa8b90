/*
 * Starts the server when its settings file allows it, in response to a broadcast. It reads the
 * first line of iniciar.cfg, and only if that line contains "SI" does it load the path, port and
 * charset from app-private files into GlobalVars, writing defaults for any file that is missing.
 * It then records the Wi-Fi address and starts ServicioServer. GlobalVars.contexto is set first
 * because both file helpers open files through it.
 */
package ar.com.tornelio.tinywebserver.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	// This must come before any leerArchivo or escribirArchivo call, since both open files
    	// through GlobalVars.contexto.
    	GlobalVars.contexto = context;
		
		try
		{
			// A missing iniciar.cfg gives null here, so contains throws; the outer catch swallows
			// it and nothing starts.
			if(leerArchivo("iniciar.cfg").contains("SI")==true)
			{
				try 
				{
					String ValorRuta = leerArchivo("ruta.cfg");
					
					if(ValorRuta==null)
					{
						String valor = Environment.getExternalStorageDirectory().toString();
						
						// Makes sure the stored path ends with a slash, so a directory "/sdcard"
						// is saved as "/sdcard/".
						if(!valor.endsWith("/"))
						{
							valor = valor + "/";
						}
						
						escribirArchivo("ruta.cfg", valor);
						GlobalVars.ruta = valor;
					}
					else
					{
						GlobalVars.ruta = ValorRuta;
					}
				} 
				catch(Exception ex)
				{
				}
				
				try 
				{
					String ValorPuerto = leerArchivo("puerto.cfg");
					
					if(ValorPuerto==null)
					{
						escribirArchivo("puerto.cfg", "8080");
						GlobalVars.puerto = 8080;
					}
					else
					{
						// Non-numeric text makes valueOf throw, and the catch leaves
						// GlobalVars.puerto unchanged.
						GlobalVars.puerto = Integer.valueOf(ValorPuerto);
					}
				} 
				catch(Exception ex)
				{
				}
				
				try 
				{
					String ValorCharset = leerArchivo("charset.cfg");
					
					if(ValorCharset==null)
					{
						escribirArchivo("charset.cfg", "0");
						GlobalVars.charset = 0;
					}
					else
					{
						GlobalVars.charset = Integer.valueOf(ValorCharset);
					}
				} 
				catch(Exception ex)
				{
				}
				
				WifiManager wifiManager = (WifiManager)GlobalVars.contexto.getSystemService(Context.WIFI_SERVICE);
		        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String ip = GlobalVars.intAIp(wifiInfo.getIpAddress());
				
				if (ip.contains("0.0.0.0")==false)
				{
					GlobalVars.ip = ip;
				}
				
				Intent myIntent = new Intent(context, ServicioServer.class);
				context.startService(myIntent); 
			}
		}
		catch(Exception ex)
		{
			
		}
    }
    
    /**
     * Returns only the first line of the file, or null when the file cannot be opened or is empty.
     */
    public String leerArchivo(String archivo)
    {
    	String cadena = null;
    	
		try {
			FileInputStream fIn = GlobalVars.contexto.openFileInput(archivo) ;
			InputStreamReader lector = new InputStreamReader(fIn);
			BufferedReader leerbuffer = new BufferedReader(lector);
			
			cadena = leerbuffer.readLine();
			
			leerbuffer.close();
			
		} catch (IOException ioe) {
		}
		
		return cadena;
	}
    
    /**
     * Replaces the whole file with the text's bytes in the platform default charset; write errors
     * are ignored.
     */
    public void escribirArchivo(String archivo,String cadena)
    {
		try
		{
			FileOutputStream fOut = GlobalVars.contexto.openFileOutput(archivo,Context.MODE_PRIVATE);
			fOut.write(cadena.getBytes());
			fOut.close();
		}
		catch(IOException e)
		{
		}
	}
}
