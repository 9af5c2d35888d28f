/*
 * Lets the user pick a widget by URL, fetches that URL's manifest.xml, and loads the HTML widget
 * it describes. onReadyToLoadWidgetContents reads "baseurl" from the instance data. If the value
 * is present, it goes straight to loadManifestFromURL; otherwise the URL prompt asks for one. The
 * download listener posts its outcome through the inherited handler to one of three paths: a
 * failure alert, a not-a-manifest alert, or handleManifestDownloadComplete.
 * handleManifestDownloadComplete stores the manifest name and base URL, and loadHTMLWidget writes
 * "baseurl" back into the instance data, so later loads skip the prompt. An extra menu button with
 * id 6 installs the widget from baseurl.
 */
package com.garvivex.android.chameleon.views.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.widgets.WidgetInstallUtil;
import com.garvivex.android.chameleon.widgets.WidgetInstaller;
import com.garvivex.android.chameleon.widgets.WidgetManifest;
import com.garvivex.android.utils.FileUtils;
import com.garvivex.android.utils.WebUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class MakeAWidgetLayout extends ChameleonHTMLWidgetLayout 
{	
	/**
	 * Static, so it is shared by every instance in the process. It pre-fills the prompt and is
	 * overwritten with each submitted URL, so the next prompt starts from the last URL entered.
	 */
	private static String last_widget_url = "http://launcher.example/widgets/"; 
	/**
	 * Widget root URL: read from instance data, set by the prompt and by a successful manifest
	 * load, and used by install, the "load anyway" choice and the page API. An empty string means
	 * no URL has been chosen yet.
	 */
	private String baseurl = "";
	/**
	 * Stays empty until a manifest loads; after that it replaces the superclass alert title.
	 */
	private String alert_widget_title = "";
	
	public MakeAWidgetLayout(Context context) 
	{
		super(context);
	}
	
	public MakeAWidgetLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public MakeAWidgetLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Created lazily once and then reused, so the contains() check below can find the same object
	 * and never insert it twice.
	 */
	protected WidgetLayoutMenuButton customInstallButton;	
	@Override
	public ArrayList<WidgetLayoutMenuButton> getWidgetMenuButtons()
	{
		ArrayList<WidgetLayoutMenuButton> buttons = super.getWidgetMenuButtons(); 
		
		if (customInstallButton == null)
		{
			// Id 6 must match the check in onWidgetButtonSelected, which routes this button to
			// installCurrentWidget.
			customInstallButton = createMenuButton("Install Widget",R.drawable.widget_menu_button_generic, 6);
		}
		if (buttons.contains(customInstallButton) == false)
			buttons.add(0, customInstallButton);
		
		return buttons; 
	}
	
	@Override
	public void onWidgetButtonSelected(WidgetLayoutMenuButton widgetButton)
	{
		if (widgetButton!= null)
		{
			// A null button is ignored; every id other than 6 goes to the superclass.
			if (widgetButton.getId() == 6)
			{
				installCurrentWidget();
			}
			else
			{
				super.onWidgetButtonSelected(widgetButton); 
			}
		}		
	}
	
	protected void installCurrentWidget()
	{
		if (baseurl!= null)
		{
			Uri baseuri = Uri.parse(baseurl); 
			if (baseuri!= null && baseuri.isAbsolute())
			{
				new WidgetInstaller(getContext(), baseurl, true);
			}
		}
	}
	
	@Override
	public String jsapi_getWidgetBaseURL()
	{
		return baseurl; 
	}    
	
	@Override
    public boolean jsapi_IsDevMode()
    {
		return true; 
    }
	
	@Override 
	public String jsapi_getAlertWidgetTitle()
	{
		// Uses the superclass title until handleManifestDownloadComplete has stored a manifest
		// name.
		String title = super.jsapi_getAlertWidgetTitle();
			
		if (alert_widget_title.contentEquals("") == false)
		{			
			title = alert_widget_title;
		}
		
		return title; 
	}
	
	@Override
	protected boolean useWidgetCache()
	{
		return false; 
	}
		
	 
	/**
	 * Records url twice, in the instance data under "baseurl" (the key onReadyToLoadWidgetContents
	 * reads) and as the override base URL. It then loads the manifest's target page relative to
	 * url. If the JSON update throws, the error is printed and the page still loads.
	 */
	protected void loadHTMLWidget(String url, WidgetManifest manifest)
	{	
	    Log.d("ChameleonDebug.ChameleonHTMLWidgetLayout","ChameleonHTMLWidgetLayout.loadURL:"+url);
	    JSONObject data = getWidgetInstance().getData(); 
	    try
	    {
	    	data.put("baseurl", url); 
	    	getWidgetInstance().setOverrideBaseURL(url);
	    	getWidgetInstance().setData(data); 
	    	 
	    }	    
	    catch(Exception e )
	    {
	    	e.printStackTrace(); 
	    }
	    
	    
		// manifest is non-null here because the only caller passes a manifest that has already
		// been checked as populated.
		String page_path = manifest.getTargetPage(); 
	    
		super.loadHTMLWidget("",url,page_path); 
	    
	}
	
	@Override
	protected void onReadyToLoadWidgetContents()
	{
		// The spinner is hidden again only on the download-failure path; the other paths leave it
		// as it is.
		showLoading(true);
		
		WidgetInstance instance = getWidgetInstance(); 
		
		JSONObject data = instance.getData(); 
		// optString yields "" for a missing key, so a fresh instance falls through to the prompt.
		baseurl = data.optString("baseurl"); 
		
		if (baseurl.contentEquals("") == false) 
		{
			// Check to see if URL is accessible and contains a valid manifest file. 
				
			loadManifestFromURL(baseurl); 
		}
		else
		{
			// Prompt for URL 
			launchURLPrompt();
		}
	}
	
	
	/**
	 * The dialog currently shown. Button clicks close an AlertDialog by themselves, so this
	 * reference is only needed to dismiss it when the keyboard's Done action submits.
	 */
	private AlertDialog current_prompt; 
	
	private void launchURLPrompt() 
	{
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

		alert.setTitle(Resources.getString(getContext(),R.string.make_widget_title));
		alert.setMessage(Resources.getString(getContext(),R.string.make_widget_message));		
		
		// Set an EditText view to get user input 
		final EditText input = new EditText(getContext());
				
		int inputType = InputType.TYPE_TEXT_VARIATION_URI;
		input.setInputType(inputType);
		input.setText(last_widget_url);
		
		input.setMaxLines(1);
		input.setLines(1);
		input.setSingleLine(true);
		
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Moves the cursor after the pre-filled URL so the user can append a path, then
				// toggles the soft keyboard.
				input.setSelection(input.getText().length());
				InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.toggleSoftInput(2,0);
			}
		});
		
		// Done on the keyboard submits like the positive button. Nothing else closes the dialog on
		// this path, so it passes remove=true.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) 
			{
				boolean handled = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String value = input.getText().toString();
					last_widget_url = value;
					baseurl = value;
					loadManifestFromURL(value); 
					closePrompt(input,true);
					handled = true;
				}
				return handled;
			}
		});		
		
		alert.setView(input);
		
		alert.setNegativeButton(Resources.getString(getContext(),R.string.cancel),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Cancelling removes the widget instead of leaving it without a URL.
				requestRemove();
				closePrompt(input,false);
			}
		});
		
		// Launch Documentation Neutral button.
		alert.setNeutralButton(Resources.getString(getContext(),R.string.load_documentation),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Removes the widget and opens the documentation page with an ACTION_VIEW intent.
				String value = DOCUMENTATION_URL; 
				requestRemove();
				Intent doc_intent = new Intent();
				doc_intent.setAction(android.content.Intent.ACTION_VIEW);
				doc_intent.setData(Uri.parse(value));
				getContext().startActivity(doc_intent);
				closePrompt(input,false);
			}
		});

		
		alert.setPositiveButton(Resources.getString(getContext(),R.string.add_widget_instance),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The raw text is stored as baseurl; a trailing slash is added only later, for a
				// manifest that loads successfully.
				String value = input.getText().toString();
				last_widget_url = value;				
				baseurl = value;				
				loadManifestFromURL(value); 
				
				closePrompt(input,false);
			}
		});

		
		// Kept so closePrompt can dismiss it from the Done path.
		current_prompt = alert.show();
	}
		
	/**
	 * Always hides the keyboard using the field's window token and clears current_prompt, but
	 * dismisses the dialog only when remove is true.
	 */
	private void closePrompt(EditText input,boolean remove)
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input.getWindowToken(), 0); 
		
		if (remove == true)
		{
			if (current_prompt!= null)
			{
				current_prompt.dismiss();
			}
		}
		current_prompt = null; 		
	}
	
	
	 
	private static final String DOCUMENTATION_URL = "http://launcher.example/widgets/makeawidget/";
	private static final String DEFAULT_WIDGET_URL = "http://launcher.example/widgets/";
	private void loadManifestFromURL(String url)
	{
		if (url!= null && url.contentEquals("") == false)
		{		
			final String baseUrl = (url.length() > 0 && url.charAt(url.length()-1) != '/') ? url + "/" : url; 
			
			File folder = FileUtils.getTempFolder(getContext());
			File file = new File(folder, "api_dev_manifest.xml"); 
			
			final String pathToFile = file.getAbsolutePath(); 
			
			// Deletes any leftover file first, so an old manifest cannot be parsed as the new one.
			if (FileUtils.fileExists(pathToFile) == true) FileUtils.deleteFile(pathToFile);
			
			WebUtils.Listener download_listener = new WebUtils.Listener()
			{
				@Override
				public void onDownloadError()
				{
					// If handler is null the failure is dropped silently and the spinner stays.
					if (handler!= null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								manifestFailedToDownload();								
							}
						});
					}
				}

				@Override
				public void onDownloadComplete(String pathToFile)
				{
					
					Log.d("ChameleonDebug.ChameleonHTMLWidgetLayout","Manifest was downloaded:"+pathToFile);
					
					// LOAD AND INITIALIZE MANIFEST
					if (FileUtils.fileExists(pathToFile) == true)
					{										
						WidgetManifest manifest = new WidgetManifest(getContext(),true); 
				        
						File manifestFile = new File(pathToFile); 												
						WidgetInstallUtil.parseManifest(manifest, manifestFile);

						// The temp file is removed once parsed, so each call starts without it.
						FileUtils.deleteFile(pathToFile);
						
						// A file that parsed into an unpopulated manifest is treated as "not a
						// widget" rather than as a download failure.
						if (manifest == null || manifest.isPopulated() == false)
						{
							if (handler!= null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										manifestDidntDownload();								
									}
								});
							}
						}
						else
						{
						
							final WidgetManifest manifest_out = manifest;  
							
							if (handler!= null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										Log.d("test","Manifest loaded:"+baseUrl);
										// Passes the slash-normalized URL, so baseurl ends with
										// "/" after a successful load.
										handleManifestDownloadComplete(baseUrl, manifest_out);
									}
								});
							}
							
					         
							
						}
					}
				}
			};
			
			String requested_url = baseUrl +"manifest.xml";

			WebUtils.asyncDownload(requested_url, pathToFile,download_listener);
		}
		else
		{
			manifestDidntDownload(); 
		}
	}
		
	/**
	 * Offers only OK, which removes the widget. It does not touch the spinner.
	 */
	private void manifestDidntDownload()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());


		alert.setTitle(Resources.getString(getContext(),R.string.manifest_load_fail_title));
		alert.setMessage(Resources.getString(getContext(),R.string.manifest_load_fail_message));		
		
		alert.setPositiveButton(Resources.getString(getContext(),R.string.ok),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				requestRemove(); 
				
			}
		});
		alert.show();	
		
		
	}
	
	/**
	 * Hides the spinner, then lets the user remove the widget or load baseurl directly without a
	 * manifest. baseurl here is still the text as typed.
	 */
	private void manifestFailedToDownload()
	{
		showLoading(false);
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());


		alert.setTitle(Resources.getString(getContext(),R.string.manifest_load_fail_title));
		alert.setMessage(Resources.getString(getContext(),R.string.manifest_load_fail_message));		
		
		alert.setNegativeButton("Don't Load URL",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				requestRemove(); 
				
			}
		});
	
		alert.setPositiveButton("Load URL Anyways",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				loadHTMLWidget(baseurl); 
				
			}
		});
		
		alert.show();		
	}
	
	/**
	 * Any exception while loading is printed and also shown to the user as a long toast.
	 */
	private void handleManifestDownloadComplete(String widget_base_url, WidgetManifest manifest)
	{
		try
		{
			Log.d("ChameleonDebug.ChameleonHTMLWidgetLayout","Manifest Name:"+manifest.name);
				
			alert_widget_title = manifest.name; 
			baseurl = widget_base_url; 
			
			loadHTMLWidget(widget_base_url,manifest);
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show(); 
		}
		
	}
}
