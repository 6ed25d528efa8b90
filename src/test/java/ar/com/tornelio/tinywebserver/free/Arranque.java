/*
 * Main decides whether to start. When it refuses, no service intent is queued and its toast says
 * why. When it accepts, Robolectric only records the intent, so the test builds the service from
 * it and runs onStartCommand itself.
 */
package ar.com.tornelio.tinywebserver.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (see README): opens Main, taps start as a user
 * would and keeps the server running for -Drun.seconds (60 by default). -Druta and -Dpuerto are
 * typed into the fields first, so they are saved as the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		if (System.getProperty("ruta") != null) {
			((TextView) main.findViewById(R.id.ruta)).setText(System.getProperty("ruta"));
		}
		if (System.getProperty("puerto") != null) {
			((EditText) main.findViewById(R.id.puerto)).setText(System.getProperty("puerto"));
		}
		main.findViewById(R.id.boton).performClick();

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (intent == null) {
			System.out.println("Not started: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		ServiceController<ServicioServer> servicio = Robolectric.buildService(ServicioServer.class, intent).create().startCommand(0, 1);
		System.out.println("Serving " + GlobalVars.ruta + " at http://" + GlobalVars.ip + ":" + GlobalVars.puerto + "/");

		// Long.getLong gives 60 when run.seconds is unset or not a number.
		long fin = System.currentTimeMillis() + 1000 * Long.getLong("run.seconds", 60);
		while (System.currentTimeMillis() < fin) {
			// idleFor runs main-looper work such as toasts, while the sleep lets real time pass
			// for the socket threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		main.findViewById(R.id.boton).performClick();
		// The click stops the service through Main; destroy closes the socket and waits for the
		// listener.
		servicio.destroy();
		System.out.println("Stopped");
	}
}
