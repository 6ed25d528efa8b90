package ar.com.tornelio.tinywebserver.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private int puertoLibre() throws Exception {
		// Port 0 lets the system pick a free port; closing the socket frees it again for the
		// server.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private void guardar(String archivo, String texto) throws Exception {
		// Writes into app-private files, the same storage Main reads its .cfg settings from.
		try (FileOutputStream f = app.openFileOutput(archivo, Context.MODE_PRIVATE)) {
			f.write(texto.getBytes("UTF-8"));
		}
	}

	/** opens Main on the test's folder, types the port, picks the charset and taps start */
	private Main iniciar(String puerto, int charset) throws Exception {
		// Saved before Main is built so that it loads this folder; the served files live in web
		// under the temporary root.
		guardar("ruta.cfg", carpeta.getRoot() + "/web/");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((EditText) main.findViewById(R.id.puerto)).setText(puerto);
		((Spinner) main.findViewById(R.id.charset)).setSelection(charset);
		main.findViewById(R.id.boton).performClick();
		return main;
	}

	private ServiceController<ServicioServer> correr() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ServicioServer.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records startService. Building the service with the same intent and
		// calling startCommand runs onStartCommand, which binds the port.
		return Robolectric.buildService(ServicioServer.class, intent).create().startCommand(0, 1);
	}

	/** returns status, content type and body of a GET to this machine */
	private String get(int puerto, String ruta) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + puerto + ruta).openConnection();
		// HttpURLConnection throws from getInputStream on error statuses, so a 404 body is read
		// from the error stream.
		InputStream cuerpo = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
		// A result looks like "200 text/html; charset=UTF-8 <p>inicio</p>".
		return c.getResponseCode() + " " + c.getContentType() + " " + new String(cuerpo.readAllBytes(), "UTF-8");
	}

	private void escribir(String nombre, String texto) throws Exception {
		File archivo = new File(carpeta.getRoot(), nombre);
		archivo.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(archivo)) {
			f.write(texto.getBytes("UTF-8"));
		}
	}

	@Test
	public void iniciarSirveLaCarpeta() throws Exception {
		// web2 sits beside the served web folder, to check that ".." cannot reach it.
		escribir("web2/fuera.txt", "fuera");
		escribir("web/index.html", "<p>inicio</p>");
		escribir("web/nota ñ.txt", "hola");
		int puerto = puertoLibre();
		Main main = iniciar(String.valueOf(puerto), 0);

		assertEquals(" started", ((TextView) main.findViewById(R.id.estado)).getText().toString());
		assertEquals(" 127.0.0.1", ((TextView) main.findViewById(R.id.ip)).getText().toString());
		assertEquals("stop", ((TextView) main.findViewById(R.id.boton)).getText().toString());
		assertEquals("SI", main.leerArchivo("iniciar.cfg"));
		ServiceController<ServicioServer> servicio = correr();

		assertEquals("200 text/html; charset=UTF-8 <p>inicio</p>", get(puerto, "/index.html"));
		// The space and ñ arrive percent-encoded as UTF-8 and are decoded back to the file name.
		assertEquals("200 text/plain; charset=UTF-8 hola", get(puerto, "/nota%20%C3%B1.txt"));
		// The root is a folder, so its index.html is served.
		assertEquals("200 text/html; charset=UTF-8 <p>inicio</p>", get(puerto, "/"));
		assertTrue(get(puerto, "/falta.txt").startsWith("404 "));
		assertTrue(get(puerto, "/../web2/fuera.txt").startsWith("404 "));
		servicio.destroy();
	}

	@Test
	public void detenerLiberaElPuerto() throws Exception {
		escribir("web/a.txt", "latin");
		int puerto = puertoLibre();
		// Charset index 1 makes text replies ISO-8859-1.
		Main main = iniciar(String.valueOf(puerto), 1);
		ServiceController<ServicioServer> servicio = correr();
		assertEquals("200 text/plain; charset=ISO-8859-1 latin", get(puerto, "/a.txt"));

		// A second tap on the same button stops the server: the status, address and editable port
		// come back, and iniciar.cfg becomes NO.
		main.findViewById(R.id.boton).performClick();
		assertEquals(" stopped", ((TextView) main.findViewById(R.id.estado)).getText().toString());
		assertEquals(" 0.0.0.0", ((TextView) main.findViewById(R.id.ip)).getText().toString());
		assertTrue(main.findViewById(R.id.puerto).isEnabled());
		assertEquals("NO", main.leerArchivo("iniciar.cfg"));
		assertEquals(ServicioServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		servicio.destroy();
		// The port is free only because destroy closes the socket and joins the listener thread.
		assertTrue(GlobalVars.isPortAvailable(puerto));
	}

	@Test
	public void iniciarRechazaPuertoYCarpetaMalos() throws Exception {
		iniciar("0", 0);
		assertEquals("The port must be between 1 and 65535", ShadowToast.getTextOfLatestToast());
		// Just over the highest port.
		iniciar("65536", 0);
		assertEquals("The port must be between 1 and 65535", ShadowToast.getTextOfLatestToast());
		// Too large even for an int, yet it gives the same message.
		iniciar("99999999999", 0);
		assertEquals("The port must be between 1 and 65535", ShadowToast.getTextOfLatestToast());

		try (ServerSocket ocupado = new ServerSocket(0)) {
			// This port is held open here, so Main's availability check fails.
			iniciar(String.valueOf(ocupado.getLocalPort()), 0);
			assertEquals("The port is in use", ShadowToast.getTextOfLatestToast());
		}

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((TextView) main.findViewById(R.id.ruta)).setText(carpeta.getRoot() + "/falta/sub/");
		((EditText) main.findViewById(R.id.puerto)).setText(String.valueOf(puertoLibre()));
		main.findViewById(R.id.boton).performClick();
		assertEquals("The folder does not exist", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts queued a service start.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void alArrancarIniciaSiQuedoIniciado() throws Exception {
		escribir("a.txt", "arranque");
		int puerto = puertoLibre();
		guardar("ruta.cfg", carpeta.getRoot() + "/");
		guardar("puerto.cfg", String.valueOf(puerto));
		guardar("iniciar.cfg", "NO");
		// The boot broadcast starts the server only when iniciar.cfg says SI; idle delivers the
		// broadcast on the main looper.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		guardar("iniciar.cfg", "SI");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<ServicioServer> servicio = correr();
		assertEquals("200 text/plain; charset=UTF-8 arranque", get(puerto, "/a.txt"));
		servicio.destroy();
	}
}
