/*
 * Settings screen for a floating volume indicator. It loads every option from the "Common" shared
 * preferences into the widgets, and any later change to a widget rewrites the whole preference set
 * through SavePrefs and then sends the start action again through StartService. The four colors
 * are kept as opaque RGB in fields, with their alpha held in four seek bars, and SavePrefs
 * recombines them on each save. Stream types are stored as codes and translated to and from
 * spinner positions by two switches that must stay mirror images of each other. The package name
 * decides whether a banner ad or no donation button is shown, and which of two entry components is
 * enabled.
 */
package welretro.VolumeControl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.VolumeControlService;

/**
 * One instance is the listener for every spinner, seek bar, check box, color swatch and button,
 * and the handlers tell sources apart by view id only where behavior differs.
 */
public class MainWindow extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{
	private Spinner m_cGravity;
	private SeekBar m_cSeekBarSize, m_cTransparent, m_cBackgroundTransparent, m_cActiveTransparent, m_cInactiveTransparent, m_cIndicatorLeng;
	private ImageView m_cImageColor, m_cImageBackgroundColor, m_cImageActiveColor, m_cImageInactiveColor;
	private CheckBox m_cRunAfterReboot, m_cCheckAutoHide, m_cCheckNotification, m_cCheckSoundNotification, m_cCheckFullScreen, m_cCheckDelay;
	private Spinner m_cBarType, m_cStreamType, m_c0VolumeAction;
	private EditText m_cXPos, m_cYPos;
	private CheckBox m_cCheckEnableEqMix;
	private Button m_btnDonation;
	private LinearLayout m_cLayoutEqMix;
	private LinearLayout m_cLayoutActionOn0;
	
	/**
	 * After onCreate these four fields hold opaque RGB only; the alpha of each color lives in its
	 * matching seek bar.
	 */
	private int m_nColor = 0;
	private int m_nBGColor = 0;
	/**
	 * These initial values double as the defaults passed to getInt when the active and inactive
	 * colors were never saved.
	 */
	private int m_nSelColor = Color.argb( 0xAF, 0xFF, 0xFF, 0xFF );
	private int m_nBackColor = Color.argb( 0xAF, 0xAF, 0xAF, 0xAF );
	/**
	 * Reset to true on every creation; only the Stop button clears it, which keeps onDestroy from
	 * restarting the indicator.
	 */
	private boolean m_bShowIndicator = true;
	/**
	 * Stays null when the package name contains "DRS" or "Pro", so onDestroy must check it.
	 */
	private AdView adView;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		m_cGravity = (Spinner)findViewById( R.id.SpinnerGravity );
		m_cSeekBarSize = (SeekBar)findViewById( R.id.SeekBarSize );
		m_cImageColor = (ImageView)findViewById(R.id.ImageViewColor);
		m_cImageBackgroundColor = (ImageView)findViewById(R.id.ImageViewBackgroundColor);
		m_cImageActiveColor = (ImageView)findViewById(R.id.ImageViewActiveColor);
		m_cImageInactiveColor = (ImageView)findViewById(R.id.ImageViewInactiveColor);
		m_cRunAfterReboot = (CheckBox)findViewById(R.id.CheckBoxRunAfterReboot);
		m_cTransparent = (SeekBar)findViewById(R.id.SeekBarTransparent);
		m_cBackgroundTransparent = (SeekBar)findViewById(R.id.SeekBarBackgroundTransparent);
		m_cActiveTransparent = (SeekBar)findViewById(R.id.SeekBarActiveTransparent);
		m_cInactiveTransparent = (SeekBar)findViewById(R.id.SeekBarInactiveTransparent);
		m_cCheckAutoHide = (CheckBox)findViewById(R.id.CheckBoxAutoHide);
		m_cBarType = (Spinner)findViewById(R.id.SpinnerType);
		m_cStreamType = (Spinner)findViewById(R.id.SpinnerStreamType);
		m_cCheckNotification = (CheckBox)findViewById( R.id.CheckBoxShowNotification );
		m_cCheckSoundNotification = (CheckBox)findViewById( R.id.CheckBoxNotificationSound );
		m_cXPos = (EditText)findViewById(R.id.EditTextXPos);
		m_cYPos = (EditText)findViewById(R.id.EditTextYPos);
		m_cCheckFullScreen = (CheckBox)findViewById(R.id.CheckBoxFullScreen);
		m_cCheckDelay = (CheckBox)findViewById(R.id.CheckBoxDelay);
		m_btnDonation = (Button)findViewById(R.id.ButtonDonation);
		m_cCheckEnableEqMix = (CheckBox)findViewById(R.id.CheckBoxEnableEqMix);
		m_cLayoutEqMix = (LinearLayout)findViewById(R.id.linearLayoutEqMixSettings);
		m_c0VolumeAction = (Spinner)findViewById(R.id.SpinnerActionOn0);
		m_cLayoutActionOn0 = (LinearLayout)findViewById(R.id.LinearLayoutActionOn0Volume);
		m_cIndicatorLeng = (SeekBar)findViewById(R.id.SeekBarLeng);

		// SavePrefs writes the same keys to this file, so the defaults below apply only to keys
		// absent from it, such as an offset that failed to parse.
		SharedPreferences cPrefs = getSharedPreferences( "Common", MODE_PRIVATE );

		int nSize = cPrefs.getInt( "Size", 20 );
		m_nBGColor = cPrefs.getInt( "Background color", Color.argb( 0x64, 0xA6, 0xD3, 0xF0 ) ); 
		m_nColor = cPrefs.getInt( "Main color", Color.argb( 0xC0, 15, 82, 142 ) );
		m_nSelColor = cPrefs.getInt( "Active color", m_nSelColor );
		m_nBackColor = cPrefs.getInt( "Inactive color", m_nBackColor );
		int nGravity = cPrefs.getInt( "Gravity", 11 );
		int nBarType = cPrefs.getInt( "Bar type", 0 );
		if( nBarType > m_cBarType.getCount() )
			nBarType = 0;
		m_cBarType.setSelection( nBarType );		
		m_cCheckNotification.setChecked( cPrefs.getBoolean( "Show notification", false ) );
		m_cCheckSoundNotification.setChecked( cPrefs.getBoolean( "Sound notification", false ) );
		m_cCheckDelay.setChecked( cPrefs.getBoolean( "Reaction delay", false ) );
		
		m_cRunAfterReboot.setChecked( cPrefs.getBoolean( "Start after reboot", false ) );
		m_cCheckAutoHide.setChecked( cPrefs.getBoolean( "Auto hide", false ) );
		m_cXPos.setText( String.format( "%d", cPrefs.getInt( "Horizontal offset", 0 ) ) );
		m_cYPos.setText( String.format( "%d", cPrefs.getInt( "Vertical offset", 0 ) ) );
		m_cCheckFullScreen.setChecked( cPrefs.getBoolean( "Fullscreen", false ) );		
		m_cCheckEnableEqMix.setChecked( cPrefs.getBoolean( "Enable EqMix", true ) );
		m_cIndicatorLeng.setProgress( cPrefs.getInt( "Length", 50 ) );
		m_c0VolumeAction.setSelection( cPrefs.getInt( "Action on 0 volume", 0 ) );

		// The EqMix panel is collapsed here when unchecked; onCheckedChanged toggles it later.
		if( !m_cCheckEnableEqMix.isChecked() )
			m_cLayoutEqMix.setVisibility( View.GONE );
		
		int nStream = cPrefs.getInt( "Stream type", 3 );
		// The panel shows for the stored values of spinner positions 0, 1 and 4, as in onItemSelected.
		if( nStream != -2 && nStream != -1 && nStream != 2 )
			m_cLayoutActionOn0.setVisibility( View.GONE );
		else
			m_cLayoutActionOn0.setVisibility( View.VISIBLE );

		// map the stored stream type to its spinner position
		switch( nStream )
		{
		case -1:
			m_cStreamType.setSelection( 1 );
			break;
		case 0:
			m_cStreamType.setSelection( 6 );
			break;
		case 1:
			m_cStreamType.setSelection( 3 );
			break;
		case 2:
			m_cStreamType.setSelection( 4 );
			break;
		case 3:
			m_cStreamType.setSelection( 2 );
			break;
		case 4:
			m_cStreamType.setSelection( 7 );
			break;
		case 5:
			m_cStreamType.setSelection( 5 );
			break;
		case 8:
			m_cStreamType.setSelection( 8 );
			break;
		// Any unlisted code, including -2, selects position 0, which SavePrefs stores as -2; a
		// missing key reads as 3, selects position 2, and is written back as 3.
		default:
			m_cStreamType.setSelection( 0 );
		}		
		
		// Split each stored color: its alpha goes to the seek bar, e.g. a main color argb(0xC0,
		// 15, 82, 142) gives progress 192.
		m_cTransparent.setProgress(Color.alpha( m_nColor ) );
		m_cBackgroundTransparent.setProgress(Color.alpha( m_nBGColor ) );
		m_cActiveTransparent.setProgress(Color.alpha( m_nSelColor ) );
		m_cInactiveTransparent.setProgress(Color.alpha( m_nBackColor ) );
		
		// Drop the alpha so the swatches and color pickers work on opaque colors; SavePrefs puts
		// the seek bar alpha back.
		m_nColor = Color.rgb( Color.red( m_nColor ), Color.green( m_nColor ), Color.blue( m_nColor ) );
		m_nBGColor = Color.rgb( Color.red( m_nBGColor ), Color.green( m_nBGColor ), Color.blue( m_nBGColor ) );
		m_nSelColor = Color.rgb( Color.red( m_nSelColor ), Color.green( m_nSelColor ), Color.blue( m_nSelColor ) );
		m_nBackColor = Color.rgb( Color.red( m_nBackColor ), Color.green( m_nBackColor ), Color.blue( m_nBackColor ) );
		
		// These are drawn before layout, when views may still have zero size, so getBitmapForColor
		// falls back to at least 80x40; the delayed runnable below redraws them.
		m_cImageColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nColor ) );
		m_cImageBackgroundColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nBGColor ) );
		m_cImageActiveColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nSelColor ) );
		m_cImageInactiveColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nBackColor ) );
		
		// Values are restored before any listener is attached, so restoring them does not trigger
		// a save per widget.
		m_cGravity.setSelection( nGravity );
		m_cSeekBarSize.setProgress( nSize );
				
		m_cBarType.setOnItemSelectedListener( this );
		m_cGravity.setOnItemSelectedListener( this );
		m_cStreamType.setOnItemSelectedListener( this );
		m_c0VolumeAction.setOnItemSelectedListener( this );
		m_cSeekBarSize.setOnSeekBarChangeListener( this );
		m_cTransparent.setOnSeekBarChangeListener( this );
		m_cBackgroundTransparent.setOnSeekBarChangeListener( this );
		m_cActiveTransparent.setOnSeekBarChangeListener( this );
		m_cInactiveTransparent.setOnSeekBarChangeListener( this );
		m_cImageColor.setOnClickListener( this );
		m_cImageBackgroundColor.setOnClickListener( this );
		m_cImageActiveColor.setOnClickListener( this );
		m_cImageInactiveColor.setOnClickListener( this );
		m_cRunAfterReboot.setOnCheckedChangeListener( this );
		m_cCheckAutoHide.setOnCheckedChangeListener( this );
		m_cCheckNotification.setOnCheckedChangeListener( this );
		m_cCheckSoundNotification.setOnCheckedChangeListener( this );
		m_cCheckFullScreen.setOnCheckedChangeListener( this );
		m_cCheckDelay.setOnCheckedChangeListener( this );
		m_cCheckEnableEqMix.setOnCheckedChangeListener( this );
		m_cIndicatorLeng.setOnSeekBarChangeListener( this );
		
		
		// Start and Stop share onClick with the swatches and the donation button.
		findViewById( R.id.ButtonStart ).setOnClickListener( this );
		findViewById( R.id.ButtonStop ).setOnClickListener( this );
		m_btnDonation.setOnClickListener( this );
		// The donation button gets a context menu, which onClick opens on a plain tap as well.
		m_btnDonation.setOnCreateContextMenuListener( this );
		
		// A package name containing "DRS" or "Pro" hides the donation button and skips the ad;
		// otherwise a banner is appended to the main layout.
		if( getPackageName().indexOf( "DRS" ) >= 0 ||
				getPackageName().indexOf( "Pro" ) >= 0 )
		{
			findViewById( R.id.ButtonDonation ).setVisibility( View.GONE );			
		}
		else
		{
			// Create the adView
		    adView = new AdView(this);
		    adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		    adView.setAdSize(AdSize.BANNER);

		    // Add the AdView to the view hierarchy. The view will have no size
		    // until the ad is loaded.
		    LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutMain);		    
		    layout.addView( adView );

		    // Start loading the ad in the background.
		    adView.loadAd( new AdRequest.Builder().build() );
		}
		
		// Writes the restored state back at once, filling in defaults for missing keys, then sends
		// the start action.
		SavePrefs();
		StartService();
		
		// After 300 ms the views are normally laid out, so each swatch is redrawn at its own real
		// size.
		m_cImageColor.postDelayed( new Runnable()
		{			
			@Override
			public void run()
			{
				m_cImageColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nColor ) );
				m_cImageBackgroundColor.setImageBitmap( getBitmapForColor( m_cImageBackgroundColor, m_nBGColor ) );
				m_cImageActiveColor.setImageBitmap( getBitmapForColor( m_cImageActiveColor, m_nSelColor ) );
				m_cImageInactiveColor.setImageBitmap( getBitmapForColor( m_cImageInactiveColor, m_nBackColor ) );
				
			}
		}, 300 );
		// Runs on every launch, so the enabled entry component always matches the current package
		// name.
		SetAppIcon();
	}
	
	@Override
	public void onDestroy()
	{
		// The ad view is destroyed before the activity itself.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
		
		// isFinishing is false for destroys caused by configuration changes, so saving and
		// restarting happen only when the screen is really closed; after Stop was pressed the
		// indicator stays off.
		if( isFinishing() )
		{
			SavePrefs();
			if( m_bShowIndicator )
				StartService();
		}
	}
	
	/**
	 * Rebuilds the entire preference set from the widgets and fields; every handler calls it
	 * before StartService so the service start follows the committed values.
	 */
	private void SavePrefs()
	{
		SharedPreferences.Editor cPrefs = getSharedPreferences( "Common", MODE_PRIVATE ).edit();
		// Because of the clear, any key not written below disappears from the file.
		cPrefs.clear();
		cPrefs.putInt( "Gravity", m_cGravity.getSelectedItemPosition() );
		cPrefs.putInt( "Size", m_cSeekBarSize.getProgress() );
		// Recombine seek bar alpha with stored RGB, e.g. progress 192 and rgb(15, 82, 142) give
		// argb(192, 15, 82, 142).
		cPrefs.putInt( "Main color", Color.argb( m_cTransparent.getProgress(), Color.red( m_nColor ), Color.green( m_nColor ), Color.blue( m_nColor ) ) );
		cPrefs.putInt( "Background color", Color.argb( m_cBackgroundTransparent.getProgress(), Color.red( m_nBGColor ), Color.green( m_nBGColor ), Color.blue( m_nBGColor ) ) );
		cPrefs.putInt( "Active color", Color.argb( m_cActiveTransparent.getProgress(), Color.red( m_nSelColor ), Color.green( m_nSelColor ), Color.blue( m_nSelColor ) ) );
		cPrefs.putInt( "Inactive color", Color.argb( m_cInactiveTransparent.getProgress(), Color.red( m_nBackColor ), Color.green( m_nBackColor ), Color.blue( m_nBackColor ) ) );
		cPrefs.putBoolean( "Start after reboot", m_cRunAfterReboot.isChecked() );
		cPrefs.putBoolean( "Auto hide", m_cCheckAutoHide.isChecked() );
		cPrefs.putInt( "Bar type", m_cBarType.getSelectedItemPosition() );
		cPrefs.putBoolean( "Show notification", m_cCheckNotification.isChecked() );
		cPrefs.putBoolean( "Sound notification", m_cCheckSoundNotification.isChecked() );
		cPrefs.putBoolean( "Reaction delay", m_cCheckDelay.isChecked() );
		cPrefs.putBoolean( "Enable EqMix", m_cCheckEnableEqMix.isChecked() );
		cPrefs.putInt( "Action on 0 volume", m_c0VolumeAction.getSelectedItemPosition() );
		cPrefs.putInt( "Length", m_cIndicatorLeng.getProgress() );
		
		// map the spinner position to the stored stream type
		switch( m_cStreamType.getSelectedItemPosition() )
		{
		case 0:
			cPrefs.putInt( "Stream type", -2 );
			break;
		case 1:
			cPrefs.putInt( "Stream type", -1 );
			break;
		case 2:
			cPrefs.putInt( "Stream type", 3 );
			break;
		case 3:
			cPrefs.putInt( "Stream type", 1 );
			break;
		case 4:
			cPrefs.putInt( "Stream type", 2 );
			break;
		case 5:
			cPrefs.putInt( "Stream type", 5 );
			break;
		case 6:
			cPrefs.putInt( "Stream type", 0 );
			break;
		case 7:
			cPrefs.putInt( "Stream type", 4 );
			break;	
		case 8:
			cPrefs.putInt("Stream type", 8);
			break;
		default:
			cPrefs.putInt( "Stream type", -2 );
		}
		
		
		
		// Text such as "" or "12a" throws NumberFormatException, which is swallowed; the key is
		// then absent after the clear and the next onCreate shows 0.
		try
		{
			cPrefs.putInt( "Horizontal offset", Integer.valueOf( m_cXPos.getText().toString() ) );
		}
		catch( Exception e )
		{
			
		}
		try
		{
			cPrefs.putInt( "Vertical offset", Integer.valueOf( m_cYPos.getText().toString() ) );
		}
		catch( Exception e )
		{
			
		}
		
		
		cPrefs.putBoolean( "Fullscreen", m_cCheckFullScreen.isChecked() );
		
		// commit writes synchronously, so the values are stored before the following StartService
		// call.
		cPrefs.commit();
	}
	
	/**
	 * Sends ACTION_START to FakeService; any exception from startService is swallowed, so the
	 * caller never sees a failure.
	 */
	private void StartService()
	{
		try
		{
			Intent cIntent = new Intent( this, FakeService.class );
			cIntent.setAction( VolumeControlService.ACTION_START );
			startService( cIntent );
		}
		catch( Exception e )
		{
		}		
	}
	
	/**
	 * Sends ACTION_STOP to VolumeControlService through startService; exceptions are swallowed the
	 * same way.
	 */
	private void StopService()
	{
		try
		{
			Intent cIntent = new Intent( this, VolumeControlService.class );
			cIntent.setAction( VolumeControlService.ACTION_STOP );
			startService( cIntent );
		}
		catch( Exception e )
		{
		}
		
	}

	/**
	 * Fires for all four spinners; only the stream spinner also toggles the zero-volume action
	 * panel.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
			if( parent.getId() == R.id.SpinnerStreamType )
			{
				// Positions 0, 1 and 4 are the ones SavePrefs stores as -2, -1 and 2, matching the
				// check in onCreate.
				if( position != 0 && position != 1 && position != 4 )
					m_cLayoutActionOn0.setVisibility( View.GONE );
				else
					m_cLayoutActionOn0.setVisibility( View.VISIBLE );
			}
		
		// Any spinner change, including a gravity or bar type change, saves everything and
		// restarts.
		SavePrefs();
		StartService();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	@Override
	public void onClick(View v)
	{
		  
		
		switch ( v.getId() )
		{
		case R.id.ImageViewColor:
			// Each picker starts from the current opaque RGB; its callback replaces only the RGB,
			// while the alpha survives because SavePrefs reads it from the seek bar.
			RGBColorPickerDialog cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void colorChanged( int color)
				{
					m_nColor = color;
					m_cImageColor.setImageBitmap( getBitmapForColor( m_cImageColor, m_nColor ) );
					SavePrefs();
					StartService();
				}
			}, m_nColor );
			cDlg.show();
			break;
		case R.id.ImageViewBackgroundColor:
			cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void colorChanged( int color)
				{
					m_nBGColor = color;
					m_cImageBackgroundColor.setImageBitmap( getBitmapForColor( m_cImageBackgroundColor, m_nBGColor ) );
					SavePrefs();
					StartService();
				}
			}, m_nBGColor );
			cDlg.show();
			break;
		case R.id.ImageViewActiveColor:
			cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void colorChanged( int color)
				{
					m_nSelColor = color;
					m_cImageActiveColor.setImageBitmap( getBitmapForColor( m_cImageActiveColor, m_nSelColor ) );
					SavePrefs();
					StartService();
				}
			}, m_nSelColor );
			cDlg.show();
			break;
		case R.id.ImageViewInactiveColor:
			cDlg = new RGBColorPickerDialog( this, new RGBColorPickerDialog.OnColorChangedListener()
			{
				@Override
				public void colorChanged( int color)
				{
					m_nBackColor = color;
					m_cImageInactiveColor.setImageBitmap( getBitmapForColor( m_cImageInactiveColor, m_nBackColor) );
					SavePrefs();
					StartService();
				}
			}, m_nBackColor );
			cDlg.show();
			break;
		// Re-arms the flag so that onDestroy restarts the indicator when the screen closes.
		case R.id.ButtonStart:
			m_bShowIndicator = true;
			SavePrefs();
			StartService();
			break;
		case R.id.ButtonStop:
			// Clearing the flag keeps onDestroy from starting the indicator again after Stop.
			m_bShowIndicator = false;
			SavePrefs();
			StopService();
			break;
		case R.id.ButtonDonation:
			// The tap shows the same menu that a long press would, built by onCreateContextMenu.
			m_btnDonation.showContextMenu();
			break;
		}
	}

	/**
	 * Every step of any seek bar, user drag or not, rewrites all preferences and sends the start
	 * action, so dragging causes many saves.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		SavePrefs();
		StartService();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked)
	{
		// Saving happens first; the EqMix panel visibility is only a display change and does not
		// affect what is stored.
		SavePrefs();
		StartService();
		switch( buttonView.getId() )
		{
		case R.id.CheckBoxEnableEqMix:
			if( isChecked )
				m_cLayoutEqMix.setVisibility( LinearLayout.VISIBLE );
			else
				m_cLayoutEqMix.setVisibility( LinearLayout.GONE );
			break;
		}
	}
	
	/**
	 * Builds a swatch bitmap the size of the given view, filled with nColor as a rounded
	 * rectangle, using the display density for the corner radius.
	 */
	private Bitmap getBitmapForColor( ImageView cView, int nColor )
	{

		DisplayMetrics outMetrics = new DisplayMetrics ();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		// A view not yet laid out gets an 80x40 placeholder image, which can give it a measurable
		// size on the next layout.
		if( cView.getHeight() == 0 || cView.getWidth() == 0 )
		{
			cView.setImageBitmap( Bitmap.createBitmap( 80, 40, Bitmap.Config.ARGB_8888 ) );
		}
		
		// Enforce a minimum of 80 wide and 40 high, so a 0x0 view still yields an 80x40 bitmap.
		int nHeight = Math.max( 40, cView.getHeight() );
		int nWidth = Math.max( 80, cView.getWidth() );
        // Corner radius is 10 dp in pixels, e.g. 20 px at density 2.0.
        float fRadius = 10 * outMetrics.density; 
        Bitmap cBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
        Canvas cCanvas = new Canvas( cBmp );
        // Clear to fully transparent so the corners outside the rounded rectangle show the
        // background.
        cCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );
        
        RectF rcFill = new RectF( 0f, 0f, cBmp.getWidth(), cBmp.getHeight() );
        Paint cPaint = new Paint();
        cPaint.setColor( nColor );
        
        cCanvas.drawRoundRect( rcFill, fRadius, fRadius, cPaint );
        return cBmp;
	}

	/**
	 * Builds the three-item menu shown from the donation button; each item opens a link with
	 * ACTION_VIEW and returns true to mark the click handled.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add( R.string.AdvDonation ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
								    public boolean onMenuItemClick( MenuItem item )
								    {
			    						Intent i = new Intent( Intent.ACTION_VIEW );
								    	Uri u = Uri.parse( getResources().getString( R.string.DonateHTTP ) );
								    	i.setData( u );
								    	try
								    	{
								    		// If no app can handle the link, the exception is
								    		// swallowed and nothing happens.
								    		startActivity( i );
								    	}
								    	catch( Exception fatal)
								    	{}
				    			    	    
								        return true;
								    }
								} );
		menu.add( R.string.PaypalDonation ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
		    public boolean onMenuItemClick( MenuItem item )
		    {
    			Intent i = new Intent( Intent.ACTION_VIEW );
		    	// Uses the same link resource as the first item.
		    	Uri u = Uri.parse( getResources().getString( R.string.DonateHTTP ) );
		    	i.setData( u );
		    	try
		    	{
		    		startActivity( i );
		    	}
		    	catch( Exception fatal)
		    	{}
    			    	    
		        return true;
		    }
		} );
		menu.add( R.string.BuyPro ).setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
			    public boolean onMenuItemClick( MenuItem item )
			    {
	    			Intent i = new Intent( Intent.ACTION_VIEW );
			    	// Opens the store page through a market URI; on a device with no handler the
			    	// failure is swallowed.
			    	Uri u = Uri.parse( "market://details?id=welretro.VolumeControlPro" );
			    	i.setData( u );
			    	try
			    	{
			    		startActivity( i );
			    	}
			    	catch( Exception fatal)
			    	{}
	    			    	    
			        return true;
			    }
			} ); 
	}
	
	/**
	 * Enables exactly one of the two components named after the package, ".MainWindowPro" or
	 * ".MainWindowFree", and disables the other, keeping the process alive through DONT_KILL_APP.
	 */
	protected void SetAppIcon()
	{
		try
		{
			PackageManager cPM = getPackageManager();
			
			String strPN = getPackageName();
			if( strPN.indexOf( "Pro" ) >= 0 )
			{
				cPM.setComponentEnabledSetting
				( 	
					new ComponentName( strPN, strPN + ".MainWindowPro" ), 
				 	PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				 	PackageManager.DONT_KILL_APP 
				);
				cPM.setComponentEnabledSetting
				( 	
					new ComponentName( strPN, strPN + ".MainWindowFree" ), 
				 	PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				 	PackageManager.DONT_KILL_APP 
				);
			}
			else
			{
				cPM.setComponentEnabledSetting
				( 	
					new ComponentName( strPN, strPN + ".MainWindowFree" ), 
				 	PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				 	PackageManager.DONT_KILL_APP 
				);				
				cPM.setComponentEnabledSetting
				( 	
					new ComponentName( strPN, strPN + ".MainWindowPro" ), 
				 	PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				 	PackageManager.DONT_KILL_APP 
				);
			}
		}
		catch( Exception ex )
		{
			// Errors such as a component missing from the manifest are only printed, leaving the
			// component states as they were.
			ex.printStackTrace();
		}
		
		
	}
}
