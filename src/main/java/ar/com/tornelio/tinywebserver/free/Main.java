/*
 * Runs the settings screen of a small web server: it shows and edits the port, a charset choice
 * and the served folder, saves each one as a one-line private file, and starts or stops the
 * ServicioServer service. onCreate fills the fields through verificarDatos before it attaches the
 * change listeners, so only user edits set huboCambios. Starting and exiting both go through
 * guardarTodo, which checks the port and then writes every setting with guardarTodoTodo. The
 * static GlobalVars fields hold the port, charset, root path, ip and started flag, which this
 * activity fills and reads. The label of the start/stop button also serves as the server state for
 * myClickHandler.
 */
package ar.com.tornelio.tinywebserver.free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Main extends Activity {

	/**
	 * Static, so it refers to the label of the most recently created Main.
	 */
	public static TextView ip;
	private Menu mainMenu;
	private Context context;
	private EditText puerto;
	private Spinner charset;
	private TextView estado;
	private Dialog dialog = null;
	private Activity actividad;
	/**
	 * Path being browsed in the folder dialog. It is kept apart from GlobalVars.ruta until the
	 * dialog's OK button copies it over.
	 */
	private static String ruta;
	private TextView rutaTextView;
	/**
	 * Set by edits to the port, the folder label or the charset, and cleared when the server
	 * starts. clickEnMenuSalir asks about saving only while this is true.
	 */
	private boolean huboCambios=false;
	private boolean spinnerFix=false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);

        GlobalVars.contexto = this;
        actividad = this;

        ip = (TextView)findViewById(R.id.ip);
        puerto = (EditText)findViewById(R.id.puerto);
        estado = (TextView)findViewById(R.id.estado);
        rutaTextView = (TextView)findViewById(R.id.ruta);
        charset = (Spinner)findViewById(R.id.charset);

        // Runs before the watchers below are attached, so filling the fields from saved files does
        // not count as an unsaved change.
        verificarDatos();
        
        // One dialog is built here and reused by every clickEnRuta call.
        dialog = new Dialog(this);
        context = this;

        TextWatcher fieldValidatorTextWatcher = new TextWatcher(){
            
        	public void afterTextChanged(Editable s) { 
            	huboCambios = true;	
            }
        	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {			
			}
        };
        
        // Both fields share one watcher. Any text change marks the settings as dirty, including
        // the folder that the browser's OK button writes into the label.
        puerto.addTextChangedListener(fieldValidatorTextWatcher);
        rutaTextView.addTextChangedListener(fieldValidatorTextWatcher);
        
        charset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first selection event comes from the initial setup, not from the user
				if (spinnerFix == false){
					spinnerFix=true;
				}else{
					huboCambios = true;	
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        // Ad loading errors are swallowed so the screen still opens without an ad.
        try{
        	AdView mAdView = (AdView) findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	mAdView.loadAd(adRequest);
        }catch(NullPointerException e){
        	
        }catch(Exception e){	
        }

    }  
    
	/**
	 * With unsaved changes it asks Yes/No. Yes saves and closes, No closes without saving. With no
	 * changes it closes at once.
	 */
	public void clickEnMenuSalir(){
	    
		if (huboCambios==true){
		    
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    		
	    			switch (which){
	    			
	    				case DialogInterface.BUTTON_POSITIVE:
	    	            	// guardarTodo returns true for a bad port. The activity then stays
	    	            	// open with the error toast instead of finishing.
	    	            	if (guardarTodo()==false){
	    	            		actividad.finish();
	    	            	}
		    	             
	    					break;

	    	        	case DialogInterface.BUTTON_NEGATIVE:
	    	        		actividad.finish();
	    					break;
	    			}
	    		}
	    	};

	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.textoPreguntaEditarAgregar).setPositiveButton(R.string.textoPreguntaSi, dialogClickListener).setNegativeButton(R.string.textoPreguntaNo, dialogClickListener).show();		
	    	
		}else{
			
			this.finish();
			
		}

    }

    /**
     * First sets the stopped look, then switches to the started look and locks the inputs if the
     * server counts as running. Afterwards it loads port, charset and root from their files,
     * writing defaults where a file is missing.
     */
    public void verificarDatos(){

    		Button iniciar = (Button)findViewById(R.id.boton);
    		Button cambiarruta = (Button)findViewById(R.id.cambiarruta);
    		
    		estado.setTextColor(Color.RED);
	    	estado.setText(" " + getResources().getString(R.string.textoEstadoDetenido));
    		
    		// The started look needs both the static flag and a running ServicioServer. If either
    		// is missing, the stopped look set above stays.
    		if (GlobalVars.iniciado==true && isMyServiceRunning()==true){
    		    
    		  	ip.setText(" " + GlobalVars.ip);
    		  	charset.setEnabled(false);
    		    puerto.setEnabled(false);
    			cambiarruta.setEnabled(false);
    			rutaTextView.setEnabled(false);

	    	    rutaTextView.setTextColor(Color.GRAY);
				estado.setText(" " + getResources().getString(R.string.textoEstadoIniciado));
				iniciar.setText(R.string.textoDetenerServidor);
				estado.setTextColor(Color.BLUE);
				
    		}else{
    		    iniciar.setText(R.string.textoIniciarServidor);
    		}

    	   	try{

        		// A null result means the file is missing or empty, so the default is written. If
        		// the content is not a number, Integer.valueOf throws, the catch swallows it, and
        		// both the field and GlobalVars.puerto keep their previous values.
        		String ValorPuerto = leerArchivo("puerto.cfg");

                if (ValorPuerto == null){

               		escribirArchivo("puerto.cfg", "8080");

               		GlobalVars.puerto = 8080;
               		puerto.setText("8080");
               				
               	}else{
               				
               		GlobalVars.puerto = Integer.valueOf(ValorPuerto);
               		puerto.setText(ValorPuerto);
               				
               	}
    	   		
    	    }catch(Exception e){
    	        	
    	   	}
    	   	
    	   	try{

        		String ValorCharset = leerArchivo("charset.cfg");

                if (ValorCharset == null){

               		escribirArchivo("charset.cfg", "0");

               		GlobalVars.charset = 0;
               		charset.setSelection(0);
               				
               	}else{
    
               		GlobalVars.charset = Integer.valueOf(ValorCharset);
               		// The saved text is a spinner position, either 0 or 1 as written by
               		// guardarTodoTodo.
               		charset.setSelection(Integer.valueOf(ValorCharset));
               				
               	}
    	   		
    	    }catch(Exception e){
    	        	
    	   	}
    	   	
    	   	try{

        		String ValorRuta = leerArchivo("ruta.cfg");

                if (ValorRuta == null){
                	
           			// The default root is the external storage directory with a trailing slash
           			// added, so /sdcard becomes /sdcard/.
           			String valor = Environment.getExternalStorageDirectory().toString();

      	    		// Veo si la ruta termina con "/" y si no se la pongo
      	    		if (!valor.endsWith("/")){
      	    			valor=valor + "/";
      	    		}

            		escribirArchivo("ruta.cfg", valor);
                	
                	GlobalVars.ruta = valor;
            		rutaTextView.setText(valor);            		
            				
            	}else{
                	GlobalVars.ruta = ValorRuta;
            		rutaTextView.setText(ValorRuta);               		
               	}
    	   		
    	    }catch(Exception e){
    	        	
    	   	}
    	    
    }
    
    /**
     * Scans the running services for one whose class name equals ServicioServer's.
     */
    private boolean isMyServiceRunning() {
    	ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    		if (ServicioServer.class.getName().equals(service.service.getClassName())) {
    	    		return true;
    		}
    	}
    	return false;
    }

    /**
     * Creates the root folder if it is absent. mkdir makes only the last path level, and a failure
     * is ignored; clickEnIniciarServidor checks afterwards whether the folder exists.
     */
    public void verificarRutaYArchivos(){

 	   if (new File(GlobalVars.ruta).exists()){
    		 
    	}else{
     		
    		try{

    			new File(GlobalVars.ruta).mkdir();

    		}catch(Exception e){
    			
    		}
	    	
    	}

    }

    /**
     * Clears the started flag, restores the stopped look and unlocks the inputs, records NO in
     * iniciar.cfg and stops the service.
     */
    public void clickEnDetenerServidor(){

    	GlobalVars.iniciado = false;

    	TextView estado = (TextView)findViewById(R.id.estado);
		Spinner charset = (Spinner)findViewById(R.id.charset);
    	TextView ip = (TextView)findViewById(R.id.ip);
    	TextView ruta = (TextView)findViewById(R.id.ruta);
    	EditText puerto = (EditText)findViewById(R.id.puerto);
    	Button iniciar = (Button)findViewById(R.id.boton);
    	Button cambiarruta = (Button)findViewById(R.id.cambiarruta);
    	
    	estado.setTextColor(Color.RED);
    	estado.setText(" " + getResources().getString(R.string.textoEstadoDetenido));
    	ip.setText(" 0.0.0.0");
    	charset.setEnabled(true);
    	ruta.setEnabled(true);
    	ruta.setTextColor(Color.BLACK);
    	puerto.setEnabled(true);
    	cambiarruta.setEnabled(true);
    	iniciar.setText(R.string.textoIniciarServidor);
    	
    	escribirArchivo("iniciar.cfg", "NO");

        Intent serviceIntent = new Intent(this, ServicioServer.class );
        stopService(serviceIntent);
        
    }

    /**
     * The order is: save and check the port, check the root folder exists, check the port is free,
     * then show the Wi-Fi address, lock the inputs and start the service. Each failed check shows
     * a toast and leaves the server stopped.
     */
    public void clickEnIniciarServidor(){

    	// Example: with an empty port field, guardarTodo calls guardarTodoTodo. Its parse of ""
    	// fails, so it writes 8080 into the field, which lets the Integer.valueOf below succeed.
    	if (guardarTodo()==false){
    	
    		boolean existe=new File(GlobalVars.ruta).exists();
    		
    		if (existe){
    		
    			if (GlobalVars.isPortAvailable(Integer.valueOf(puerto.getText().toString())) == true){
                    
    				huboCambios = false;

    				try{
    					
                        // Ports below 1024 only produce a warning toast; startup continues.
                        if (GlobalVars.puerto < 1024){
                        	Toast.makeText(getBaseContext(),R.string.textoPuertoInferior,Toast.LENGTH_LONG).show();
                        }
                        
                    	WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                    	String ip = GlobalVars.intAIp(wifiInfo.getIpAddress());

                        TextView ip2 = (TextView)findViewById(R.id.ip);
                        TextView estado = (TextView)findViewById(R.id.estado);
                    	Button iniciar = (Button)findViewById(R.id.boton);
                    	Button cambiarruta = (Button)findViewById(R.id.cambiarruta);

                        estado.setTextColor(Color.BLUE);
                        estado.setText(" " + getResources().getString(R.string.textoEstadoIniciado));

                        if (ip.contains("0.0.0.0")){
                        	
                        	ip2.setText(" 127.0.0.1");
                        	GlobalVars.ip = "127.0.0.1";
                            puerto.setText(Integer.toString(GlobalVars.puerto));

                        }else{
                        	
                        	ip2.setText(" " + ip);
                        	GlobalVars.ip = ip;
                            puerto.setText(Integer.toString(GlobalVars.puerto));
                        	
                        }

                        rutaTextView.setEnabled(false);
    	               	rutaTextView.setTextColor(Color.GRAY);
                    	puerto.setEnabled(false);
                    	charset.setEnabled(false);
                    	cambiarruta.setEnabled(false);
                    	iniciar.setText(R.string.textoDetenerServidor);

	        			// SI is recorded and the button label switched before startService, so the
	        			// next press of the same button runs clickEnDetenerServidor.
	        			escribirArchivo("iniciar.cfg", "SI");
	                    
	                    Intent serviceIntent = new Intent(this, ServicioServer.class );
	                    startService(serviceIntent);

	    		    	huboCambios = false;

    				}catch(Exception e){
                   
    				}
    			
    			}else{
    	    		Toast.makeText(getBaseContext(),R.string.textoPuertoEnUso,Toast.LENGTH_LONG).show();
    			}
    		
    		}else{
	    		Toast.makeText(getBaseContext(),R.string.textoRutaNoExiste,Toast.LENGTH_LONG).show();
	    	}
    	}
    }

    /**
     * Returns true only when the port text is non-empty and outside 1..65535. For example, 70000
     * or abc (left at 0) shows a toast and returns true without saving anything, while an empty
     * field saves with the default.
     */
    public boolean guardarTodo(){

		boolean errorPuerto = false;

		// Determino si el puerto es válido
		if (puerto.getText().length() > 0){

			// A number too long for an int is out of range as well.
			int valorPuerto = 0;
			try{
				valorPuerto = Integer.valueOf(puerto.getText().toString());
			}catch(NumberFormatException e){
			}

			if (valorPuerto>=1 && valorPuerto<=65535){

				guardarTodoTodo();

			}else{
				
				Toast.makeText(this,getResources().getString(R.string.textoPuertoEquivocado),Toast.LENGTH_LONG).show();
				errorPuerto = true;
						
			}
		}else{
			
			guardarTodoTodo();

		}
		
		return errorPuerto;

    }
    
    /**
     * Copies the field values into GlobalVars and their files. A port text that fails to parse,
     * such as an empty one, becomes 8080 in both the field and GlobalVars.puerto.
     */
    public void guardarTodoTodo(){
    	
    	
    	try{

    		GlobalVars.puerto = Integer.valueOf(puerto.getText().toString());

    	}catch(Exception e){
        	try{

        		GlobalVars.puerto = 8080;
            	puerto.setText("8080");
        		
        	}catch(Exception e2){
        		return;
        	}

    	}

        try{

        	try{
                
                escribirArchivo("puerto.cfg", String.valueOf(GlobalVars.puerto));

            }catch(Exception e){
            	
	            escribirArchivo("puerto.cfg", "8080");

            }

        	
        	try{
            	       			        	
            	// Only positions 0 and 1 are written. Any other position leaves charset.cfg and
            	// GlobalVars.charset unchanged.
            	if (charset.getSelectedItemPosition() == 0){
                	
                	escribirArchivo("charset.cfg", "0");
                	GlobalVars.charset = 0;
   	            }
                        				
                if (charset.getSelectedItemPosition() == 1){
                	
                    escribirArchivo("charset.cfg", "1");
                	GlobalVars.charset = 1;
                }

            }catch(Exception e){
            	
                escribirArchivo("charset.cfg", "1");

            }


            // The root is taken from the label as shown; no trailing slash is added here.
            GlobalVars.ruta = rutaTextView.getText().toString();
	            
            GlobalVars.iniciado = true;

            escribirArchivo("ruta.cfg", GlobalVars.ruta);

            // Runs after the path is stored, so the existence check in clickEnIniciarServidor sees
            // any folder created here.
            verificarRutaYArchivos();
       
        }catch(Exception e){
            
        }
        
    }    

    /**
     * Button clicks come here. For the main button, a label equal to the start text means the
     * server is stopped, so the click starts it; any other label stops it.
     */
    public void myClickHandler(View view) {
        switch (view.getId()){
        	case R.id.cambiarruta:
        		clickEnRuta();
       	  		break;      	
        	case R.id.boton:
        		
        		Button iniciar = (Button)findViewById(R.id.boton);
        	
        		if (iniciar.getText().toString().equals(getResources().getString(R.string.textoIniciarServidor))){
        			clickEnIniciarServidor();
        		}else{
        			clickEnDetenerServidor();
        		}

        		break;
        }
    }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		 // Kept so onKeyUp can open the same popup from the hardware menu key.
		 mainMenu = menu;
		 return super.onCreateOptionsMenu(menu);	 
	 }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  boolean result = true;
	
	  switch (item.getItemId()){
	   case R.id.action_settings:
		   
		   View v = findViewById(R.id.action_settings);
		   
           // The popup is anchored to the action bar item view found by id.
           PopupMenu popupMenu = new PopupMenu(this,v);
           popupMenu.inflate(R.menu.popup_menu);
           popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
			
        	   @Override
        	   public boolean onMenuItemClick(MenuItem item) {
                    
        		   // Items are matched by whether their title contains the policy or about string,
        		   // so the popup titles must keep those strings.
        		   if (item.getTitle().toString().contains(getResources().getString(R.string.textoPolitica))==true){
                   		clickEnPolitica();
                   }else if (item.getTitle().toString().contains(getResources().getString(R.string.textoAcercaDe))==true){
                	    clickEnAbout();
                   }

                   return true;
        	   }

           });
           popupMenu.show();

           break;
	
	   default:
	    result = super.onOptionsItemSelected(item);
	    break;
	  }
	  return result;
	 }
	 
	 @Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
		 
		 try{
			 // mainMenu stays null until onCreateOptionsMenu has run, so the check skips the key
			 // until then.
			 if (keyCode == KeyEvent.KEYCODE_MENU && mainMenu != null){
				 mainMenu.performIdentifierAction(R.id.action_settings, 0);
			 }
		 }catch(NullPointerException e){
			 
		 }

		 try{
		 
			 // A repeat count of 0 limits this to the first back press. Returning false after
			 // clickEnMenuSalir keeps the superclass from handling back, so the exit prompt
			 // decides whether to finish.
			 if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0){
				 clickEnMenuSalir();
				 return false;
			 }

		 }catch(NullPointerException e){
			 
		 }
		
		 return super.onKeyUp(keyCode, event);
	 }

    public void clickEnPolitica(){

    	// Shows the policy layout in a dialog whose OK button only closes it.
    	View view = LayoutInflater.from(this).inflate(R.layout.politicas,null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setTitle(getResources().getString(R.string.textoPolitica));
        alertDialog.setView(view);

        alertDialog.setPositiveButton (getResources().getString(R.string.textoAceptar), new DialogInterface.OnClickListener(){
        	
        	public void onClick(DialogInterface dialog, int whichButton){        
        	  
        	}

        });
        
       	alertDialog.show();

    }

	 /**
	  * Replaces the ANOS placeholder with a year span and renders the message as HTML. The text
	  * size matches a default EditText: its pixel size is divided by scaledDensity to get sp, so
	  * 24px at density 1.5 becomes 16sp.
	  */
	 public void clickEnAbout(){
		 
		 String valor = getResources().getString(R.string.textoAcercaDeMensaje);
		 String anos = "";
		 
		 Calendar calendar = Calendar.getInstance(); 
		 // Only the last two digits of the current year are used; values of 5 or less show the
		 // single start year.
		 int anhoActual = calendar.get(Calendar.YEAR) % 100;
		
		 if (anhoActual <= 5){
			 anos = "2005";
		 }else{
			 anos = "2005 - 20" + String.valueOf(anhoActual).trim();
		 }

		 valor = valor.replace("ANOS", anos);

		 TextView msg = new TextView(this);
		 msg.setText(Html.fromHtml(valor));
		 msg.setPadding(10, 20, 10, 25);
		 msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		 float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		 
		 EditText dummy = new EditText(this);
		 float size = dummy.getTextSize() / scaledDensity;
		 msg.setTextSize(size);

		 new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.textoAcercaDe)).setView(msg).setIcon(R.drawable.ic_launcher).setPositiveButton(getResources().getString(R.string.textoAceptar),new DialogInterface.OnClickListener(){    
			public void onClick(DialogInterface dialog, int which){    	
			}
		 }).show();

	 }
	 
	/**
	 * Generic one-button message dialog; the button only closes it.
	 */
	public void mensaje(String message, String title, String positiveButtonText){

		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(positiveButtonText,new DialogInterface.OnClickListener(){    
			public void onClick(DialogInterface dialog, int which){    	
			}
		}).show();		
		
	}

	/**
	 * Returns the first line of a private file, or null if the file is missing or cannot be read.
	 * A file holding 8080 gives "8080", and an empty file also gives null because readLine finds
	 * no line.
	 */
	public String leerArchivo(String archivo){
  	  
    	String s;

      	try{

      		FileInputStream fis = openFileInput(archivo);

      		InputStreamReader in = new InputStreamReader(fis);
      		BufferedReader br = new BufferedReader(in);
      		s = br.readLine();

      		br.close();

      	}catch (IOException e){

      		s = null;

      	}
      	
      	return s;

	}

	/**
	 * MODE_PRIVATE replaces any earlier content. The text is written without a newline, and write
	 * errors are ignored.
	 */
	public void escribirArchivo(String archivo, String texto){
        
        try {
        	
            FileOutputStream fos = openFileOutput(archivo, MODE_PRIVATE);
            
            fos.write(texto.getBytes());
            fos.close();
            
        } catch (IOException e) {
        }		
  
	}

	/**
	 * Opens a folder browser that starts at GlobalVars.ruta if it exists, otherwise at external
	 * storage. Tapping an entry moves into it and reloads the list, and OK stores the browsed
	 * path.
	 */
	public void clickEnRuta(){

		ruta = Environment.getExternalStorageDirectory().getAbsolutePath();

	      File ubicacion = new File(GlobalVars.ruta);
	       
	      if (ubicacion.exists()){
	    	  ruta = ubicacion.toString();
	      }
      			
		try{
		   // requestWindowFeature must come before setContentView. On later calls with the reused
		   // dialog it throws, the catch swallows it, and the content set on the first call stays.
		   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	       dialog.setContentView(R.layout.selector);
    	}catch(Exception e){
    		
    	}
	    	
	    final TextView tituloruta = (TextView) dialog.findViewById(R.id.tituloruta);
	    tituloruta.setText(ruta);
	    
	    final ListView listview = (ListView) dialog.findViewById(R.id.listview);
	    final ListAdapter adaptador = new ImageAdapter(this, getDirectories(ruta));
	    listview.setAdapter(adaptador);
	    
	    listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    	     
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	    	      
	    		TextView nombre = (TextView)view.findViewById(R.id.grid_item_label);        
	    	      	  
	    	    String seleccionado = nombre.getText().toString();
	    	      
	    	    // ".." moves to the parent. getDirectories offers it only when a parent exists, so
	    	    // getParentFile is not null here.
	    	    if (seleccionado.equals("..")){
		        		    	  
	    	    	File nuevaruta = new File(ruta);
	    	    	ruta = nuevaruta.getParentFile().toString();

	    	    }else{

	    	    	// Joins with exactly one slash, so /sdcard/ or /sdcard plus web both become
	    	    	// /sdcard/web.
	    	    	if (ruta.endsWith("/")){
	    	    		ruta=ruta+seleccionado;

	    	    	}else{
	    	    		ruta=ruta+"/"+seleccionado;

	    	    	}

	    	    }
	    	      	  
        	    tituloruta.setText(ruta);
        	    // Each click builds a new adapter for the new path.
        	    listview.setAdapter(new ImageAdapter(context, getDirectories(ruta)));	    	      

	    	}
	    });

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);

        dialogButton.setOnClickListener(new View.OnClickListener(){
        	
    	    	public void onClick(View v){
    				    			    			    				    			    				
    				// Veo si la ruta termina con "/" y si no se la pongo

    				if (ruta.endsWith("/")){
    				}else{
    					// The stored root always ends with a slash, so /sdcard/web is saved as
    					// /sdcard/web/.
    					ruta=ruta+"/";
    				}

    				GlobalVars.ruta = ruta; 
    				
    		  		TextView ruta2 = (TextView)findViewById(R.id.ruta);
    		  		// Setting the label fires the shared watcher and sets huboCambios, so the
    		  		// choice is saved by guardarTodo or offered on exit.
    		  		ruta2.setText(ruta);
    		  		
    				// Close Dialog
    				dialog.cancel();
    				dialog.dismiss();
    				  
    	    	}

        });
	    
        dialog.show();	 	    
	    
	}

	/**
	 * Returns the sorted subfolder names of dir plus "..". A path that is missing or not a folder
	 * gives an empty list with no "..".
	 */
	private List<String> getDirectories(String dir) {
	    	 
		List<String> dirs = new ArrayList<String>();
	    	 
		try{
	      
	      File dirFile = new File(dir);
	      
	      if (!dirFile.exists() || !dirFile.isDirectory()){
	        return dirs;
	      }
	      
	      // listFiles can return null for an unreadable folder. The resulting exception is caught,
	      // leaving only ".." if there is a parent.
	      for (File file : dirFile.listFiles()){
	        if (file.isDirectory()){
	          dirs.add(file.getName());
	        }
	      }
	      
	    }catch (Exception e){
	    	
	    }
	
	    File archivo = new File(dir);
	    
	    // The filesystem root has no parent, so it gets no ".." entry.
	    if (archivo.getParentFile() != null){
	        dirs.add("..");    
	    }
	
	    // Sorting ignores case, so ".." comes first because '.' orders before letters and digits,
	    // and Web sorts next to web.
	    Collections.sort(dirs,new Comparator<String>(){

		        public int compare(String s1, String s2){
			          return s1.compareToIgnoreCase(s2);
			    }

	    });
	      
	    return dirs;

	}
}
