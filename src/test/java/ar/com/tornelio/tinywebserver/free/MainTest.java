/*
 * Robolectric tests of Main's screen: the defaults it writes on first start and reloads from its
 * .cfg files, the folder picker dialog, the menu's two dialogs, and the back key's question when a
 * field changed. Each abrir builds a new activity over the same app storage, so files written
 * through one instance are what the next one reads.
 */
package ar.com.tornelio.tinywebserver.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	private Main abrir() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private String texto(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void primeraVezGuardaYMuestraLosValoresPorDefecto() {
		Main main = abrir();
		// The default folder is the external storage root with a trailing slash.
		String raiz = Environment.getExternalStorageDirectory().toString() + "/";

		assertEquals("8080", texto(main, R.id.puerto));
		assertEquals(raiz, texto(main, R.id.ruta));
		assertEquals(" stopped", texto(main, R.id.estado));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.estado)).getCurrentTextColor());
		assertEquals("8080", main.leerArchivo("puerto.cfg"));
		assertEquals("0", main.leerArchivo("charset.cfg"));
		assertEquals(raiz, main.leerArchivo("ruta.cfg"));
		main.escribirArchivo("puerto.cfg", "9090");
		main.escribirArchivo("charset.cfg", "1");
		main.escribirArchivo("ruta.cfg", "/datos/");

		// A fresh activity shows the values just written, so the fields are filled from the files,
		// not from fixed defaults.
		main = abrir();
		assertEquals("9090", texto(main, R.id.puerto));
		assertEquals("/datos/", texto(main, R.id.ruta));
		// Charset 1 selects ISO-8859-1, the same code ServicioServer uses for text replies.
		assertEquals("ISO-8859-1", ((android.widget.Spinner) main.findViewById(R.id.charset)).getSelectedItem());
	}

	@Test
	public void elSelectorListaEntraYEligeLaCarpeta() throws Exception {
		File raiz = carpeta.getRoot();
		new File(raiz, "b/sub").mkdirs();
		new File(raiz, "A").mkdir();
		new File(raiz, "archivo.txt").createNewFile();
		Main main = abrir();
		// Saved, then reopened, so the picker starts on the temporary folder.
		main.escribirArchivo("ruta.cfg", raiz + "/");
		main = abrir();

		main.findViewById(R.id.cambiarruta).performClick();
		Dialog dialogo = ShadowDialog.getLatestDialog();
		ListView lista = (ListView) dialogo.findViewById(R.id.listview);
		// The list holds ".." plus the folders A and b: the plain file is left out, and A comes
		// before b.
		assertEquals(3, lista.getAdapter().getCount());
		String[] esperados = {"..", "A", "b"};
		for (int i = 0; i < 3; i++) {
			TextView etiqueta = (TextView) lista.getAdapter().getView(i, null, lista).findViewById(R.id.grid_item_label);
			assertEquals(esperados[i], etiqueta.getText().toString());
		}

		// Position 2 is b; inside it only ".." and sub remain, so the count drops to 2.
		lista.performItemClick(lista.getAdapter().getView(2, null, lista), 2, 0);
		assertEquals(raiz + "/b", ((TextView) dialogo.findViewById(R.id.tituloruta)).getText().toString());
		assertEquals(2, lista.getAdapter().getCount());
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		// Going up shows the folder without a trailing slash; pressing OK adds one.
		assertEquals(raiz.toString(), ((TextView) dialogo.findViewById(R.id.tituloruta)).getText().toString());
		lista.performItemClick(lista.getAdapter().getView(2, null, lista), 2, 0);

		dialogo.findViewById(R.id.dialogButtonOK).performClick();
		assertEquals(raiz + "/b/", texto(main, R.id.ruta));
		assertFalse(dialogo.isShowing());
	}

	@Test
	public void elMenuAbreLaPoliticaYAcercaDe() {
		Main main = abrir();
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 0 of the popup opens the privacy policy dialog; item 1, used below, opens the about
		// dialog.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		AlertDialog politica = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Privacy policy", shadowOf(politica).getTitle());
		assertTrue(((TextView) ((ViewGroup) shadowOf(politica).getView()).getChildAt(0)).getText().toString().contains("personal data"));

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The hardware menu key opens a new popup rather than reusing the last one.
		assertNotSame(popup, ShadowPopupMenu.getLatestPopupMenu());
		popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
		AlertDialog acercaDe = (AlertDialog) ShadowDialog.getLatestDialog();
		// The about text ends its year range with "20" followed by the current year modulo 100.
		String anos = "2005 - 20" + (Calendar.getInstance().get(Calendar.YEAR) % 100);
		assertTrue(((TextView) shadowOf(acercaDe).getView()).getText().toString().contains(anos));
	}

	@Test
	public void atrasPreguntaSoloSiHuboCambios() {
		Main main = abrir();
		// Nothing changed, so back finishes at once without asking.
		atras(main);
		assertTrue(main.isFinishing());

		main = abrir();
		((EditText) main.findViewById(R.id.puerto)).setText("70000");
		atras(main);
		AlertDialog pregunta = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button checks the fields first. 70000 is outside 1 to 65535, so a toast
		// shows and the activity stays open.
		pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs posted main-looper work, so the toast and the finish become visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("The port must be between 1 and 65535", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		atras(main);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	private void atras(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
