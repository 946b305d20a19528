/*
 * Robolectric tests of the settings activity MainWindow, drawn with native graphics so the colour
 * swatches have real pixels to read. Each test opens the screen through the controller's setup and
 * waits 300 ms for the swatches to be redrawn. Settings are read from and written to the "Common"
 * preferences, and each change, colour pick or leaving of the screen is checked to ask FakeService
 * for ACTION_START. nextStart takes that request off the queue of started services, and drain
 * empties the queue beforehand so that only the start caused by the step under test is seen.
 */
package welretro.VolumeControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welretro.VolumeControl.Host.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import com.google.android.gms.ads.AdView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.VolumeControlService;

@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class MainWindowTest
{
	private final ActivityController<MainWindow> m_cController = Robolectric.buildActivity( MainWindow.class );

	private MainWindow open()
	{
		MainWindow cActivity = m_cController.setup().get();
		// the swatches are redrawn 300 ms after opening, once they have their size
		ShadowLooper.idleMainLooper( 300, TimeUnit.MILLISECONDS );
		return cActivity;
	}

	/**
	 * Reads the centre pixel of the bitmap that the swatch ImageView shows.
	 */
	private static int swatch( MainWindow cActivity, int nId )
	{
		Bitmap cBmp = ( (BitmapDrawable)( (ImageView)cActivity.findViewById( nId ) ).getDrawable() ).getBitmap();
		return cBmp.getPixel( cBmp.getWidth() / 2, cBmp.getHeight() / 2 );
	}

	private static int progress( View cParent, int nId )
	{
		return ( (SeekBar)cParent.findViewById( nId ) ).getProgress();
	}

	/**
	 * Each nextStart call removes one queued start; the loop also ends at the first start meant
	 * for another service, leaving the rest of the queue.
	 */
	private static void drain()
	{
		while( nextStart( FakeService.class ) != null );
	}

	@Test
	public void opensWithStoredSettings()
	{
		// The stored colour's alpha 0xC0 is 192 on the transparency bar, while the swatch shows
		// the colour opaque; stream type 2 sits at spinner position 4, as in the table of
		// changeSavesAndRestarts.
		prefs().edit().putInt( "Main color", 0xC00F528E ).putInt( "Stream type", 2 ).putBoolean( "Enable EqMix", false )
			.putInt( "Gravity", 13 ).putInt( "Size", 33 ).putInt( "Horizontal offset", -5 ).putBoolean( "Auto hide", true ).commit();
		MainWindow cActivity = open();
		assertEquals( 192, progress( cActivity.getWindow().getDecorView(), R.id.SeekBarTransparent ) );
		assertEquals( 0xFF0F528E, swatch( cActivity, R.id.ImageViewColor ) );
		assertEquals( 4, ( (Spinner)cActivity.findViewById( R.id.SpinnerStreamType ) ).getSelectedItemPosition() );
		assertEquals( 13, ( (Spinner)cActivity.findViewById( R.id.SpinnerGravity ) ).getSelectedItemPosition() );
		assertEquals( "-5", ( (EditText)cActivity.findViewById( R.id.EditTextXPos ) ).getText().toString() );
		assertTrue( ( (CheckBox)cActivity.findViewById( R.id.CheckBoxAutoHide ) ).isChecked() );
		// Stream 2 is one of the types that show the row for the action on 0 volume.
		assertEquals( View.VISIBLE, cActivity.findViewById( R.id.LinearLayoutActionOn0Volume ).getVisibility() );
		assertEquals( View.GONE, cActivity.findViewById( R.id.linearLayoutEqMixSettings ).getVisibility() );
		// written back as they were, and the bar started with them
		assertEquals( 0xC00F528E, prefs().getInt( "Main color", 0 ) );
		assertEquals( 2, prefs().getInt( "Stream type", 0 ) );
		assertEquals( 13, prefs().getInt( "Gravity", 0 ) );
		assertEquals( -5, prefs().getInt( "Horizontal offset", 0 ) );
		assertEquals( VolumeControlService.ACTION_START, nextStart( FakeService.class ) );
	}

	@Test
	public void opensWithDefaults()
	{
		// With empty preferences the screen shows its defaults and writes them, alpha included,
		// into the preferences, such as background 0x64A6D3F0 shown as the opaque swatch
		// 0xFFA6D3F0, stream type 3 with the 0-volume row hidden, gravity 11, size 20 and length
		// 50.
		MainWindow cActivity = open();
		assertEquals( 0xFF0F528E, swatch( cActivity, R.id.ImageViewColor ) );
		assertEquals( 0xFFA6D3F0, swatch( cActivity, R.id.ImageViewBackgroundColor ) );
		assertEquals( 0xAF, progress( cActivity.getWindow().getDecorView(), R.id.SeekBarActiveTransparent ) );
		assertEquals( View.GONE, cActivity.findViewById( R.id.LinearLayoutActionOn0Volume ).getVisibility() );
		assertEquals( View.VISIBLE, cActivity.findViewById( R.id.linearLayoutEqMixSettings ).getVisibility() );
		assertEquals( 0x64A6D3F0, prefs().getInt( "Background color", 0 ) );
		assertEquals( 0xAFAFAFAF, prefs().getInt( "Inactive color", 0 ) );
		assertEquals( 3, prefs().getInt( "Stream type", 0 ) );
		assertEquals( 11, prefs().getInt( "Gravity", 0 ) );
		assertEquals( 20, prefs().getInt( "Size", 0 ) );
		assertEquals( 50, prefs().getInt( "Length", 0 ) );
		assertTrue( prefs().getBoolean( "Enable EqMix", false ) );
	}

	@Test
	public void changeSavesAndRestarts()
	{
		MainWindow cActivity = open();
		// Each pair is a spinner position and the stream type it stores; only positions 0, 1 and
		// 4, stored as -2, -1 and 2, show the 0-volume row.
		int[][] cStreams = { { 0, -2 }, { 1, -1 }, { 2, 3 }, { 3, 1 }, { 4, 2 }, { 5, 5 }, { 6, 0 }, { 7, 4 }, { 8, 8 } };
		for( int[] cStream : cStreams )
		{
			// Emptied on each pass so that the start checked at the end of the pass is the one
			// this selection caused.
			drain();
			( (Spinner)cActivity.findViewById( R.id.SpinnerStreamType ) ).setSelection( cStream[0] );
			// The idle lets the selection be delivered and saved before the preferences are read.
			ShadowLooper.idleMainLooper( 100, TimeUnit.MILLISECONDS );
			assertEquals( cStream[1], prefs().getInt( "Stream type", 99 ) );
			boolean bAction = cStream[0] == 0 || cStream[0] == 1 || cStream[0] == 4;
			assertEquals( bAction ? View.VISIBLE : View.GONE, cActivity.findViewById( R.id.LinearLayoutActionOn0Volume ).getVisibility() );
			assertEquals( VolumeControlService.ACTION_START, nextStart( FakeService.class ) );
		}
		( (EditText)cActivity.findViewById( R.id.EditTextXPos ) ).setText( "12" );
		( (EditText)cActivity.findViewById( R.id.EditTextYPos ) ).setText( "up" );
		( (SeekBar)cActivity.findViewById( R.id.SeekBarSize ) ).setProgress( 40 );
		// The offsets are saved as soon as the text changes; "up" is not a number, and the
		// vertical offset, written by no step of this test, stays absent.
		assertEquals( 12, prefs().getInt( "Horizontal offset", 0 ) );
		assertFalse( prefs().contains( "Vertical offset" ) );
		assertEquals( 40, prefs().getInt( "Size", 0 ) );
		// Each click flips the stored EqMix flag and hides or shows the EqMix settings with it.
		cActivity.findViewById( R.id.CheckBoxEnableEqMix ).performClick();
		assertFalse( prefs().getBoolean( "Enable EqMix", true ) );
		assertEquals( View.GONE, cActivity.findViewById( R.id.linearLayoutEqMixSettings ).getVisibility() );
		cActivity.findViewById( R.id.CheckBoxEnableEqMix ).performClick();
		assertEquals( View.VISIBLE, cActivity.findViewById( R.id.linearLayoutEqMixSettings ).getVisibility() );
	}

	@Test
	public void pickColour()
	{
		MainWindow cActivity = open();
		// The picker starts from the stored background 0x64A6D3F0, so its bars read 0xA6, 0xD3 and
		// 0xF0.
		cActivity.findViewById( R.id.ImageViewBackgroundColor ).performClick();
		AlertDialog cDialog = (AlertDialog)ShadowDialog.getLatestDialog();
		View cView = cDialog.getWindow().getDecorView();
		assertEquals( 0xA6, progress( cView, R.id.SeekBarRed ) );
		assertEquals( 0xD3, progress( cView, R.id.SeekBarGreen ) );
		assertEquals( 0xF0, progress( cView, R.id.SeekBarBlue ) );
		( (SeekBar)cView.findViewById( R.id.SeekBarRed ) ).setProgress( 0x10 );
		( (SeekBar)cView.findViewById( R.id.SeekBarBlue ) ).setProgress( 0x30 );
		drain();
		cDialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
		// The picker hands back the opaque 0xFF10D330, and the stored value keeps the old alpha
		// 0x64, which the swatch leaves out.
		assertEquals( 0x6410D330, prefs().getInt( "Background color", 0 ) );
		assertEquals( 0xFF10D330, swatch( cActivity, R.id.ImageViewBackgroundColor ) );
		assertEquals( VolumeControlService.ACTION_START, nextStart( FakeService.class ) );
		// cancel keeps the colour
		cActivity.findViewById( R.id.ImageViewBackgroundColor ).performClick();
		cDialog = (AlertDialog)ShadowDialog.getLatestDialog();
		( (SeekBar)cDialog.getWindow().getDecorView().findViewById( R.id.SeekBarGreen ) ).setProgress( 0 );
		cDialog.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals( 0x6410D330, prefs().getInt( "Background color", 0 ) );
	}

	@Test
	public void leavingStartsTheBarAgain()
	{
		MainWindow cActivity = open();
		// Drained after opening so the start checked below is the one that leaving the screen
		// requests.
		drain();
		cActivity.finish();
		m_cController.pause().stop().destroy();
		assertEquals( VolumeControlService.ACTION_START, nextStart( FakeService.class ) );
	}

	@Test
	public void donationMenu()
	{
		MainWindow cActivity = open();
		// Menu items 0 and 1 both open the DonateHTTP address; item 2 opens the market page of the
		// Pro package.
		String[] cTargets = { cActivity.getString( R.string.DonateHTTP ), cActivity.getString( R.string.DonateHTTP ), "market://details?id=welretro.VolumeControlPro" };
		for( int n = 0; n < 3; n++ )
		{
			cActivity.findViewById( R.id.ButtonDonation ).performClick();
			AlertDialog cMenu = (AlertDialog)ShadowDialog.getLatestDialog();
			assertEquals( 3, cMenu.getListView().getAdapter().getCount() );
			shadowOf( cMenu.getListView() ).performItemClick( n );
			Intent cIntent = shadowOf( cActivity ).getNextStartedActivity();
			assertEquals( Intent.ACTION_VIEW, cIntent.getAction() );
			assertEquals( cTargets[n], cIntent.getDataString() );
		}
		// nothing can open it: no crash
		shadowOf( app() ).checkActivities( true );
		cActivity.findViewById( R.id.ButtonDonation ).performClick();
		shadowOf( ( (AlertDialog)ShadowDialog.getLatestDialog() ).getListView() ).performItemClick( 2 );
		assertNull( shadowOf( cActivity ).getNextStartedActivity() );
	}

	@Test
	public void freeBuildShowsAdAndLauncherEntry()
	{
		MainWindow cActivity = open();
		LinearLayout cMain = cActivity.findViewById( R.id.linearLayoutMain );
		// The ad is the last child of the main layout; its mRequest field is set while the screen
		// lives and null after destroy.
		AdView cAd = (AdView)cMain.getChildAt( cMain.getChildCount() - 1 );
		assertNotNull( ReflectionHelpers.getField( cAd, "mRequest" ) );
		assertEquals( View.VISIBLE, cActivity.findViewById( R.id.ButtonDonation ).getVisibility() );
		PackageManager cPM = cActivity.getPackageManager();
		// The free build enables the MainWindowFree launcher entry and disables the MainWindowPro
		// one.
		assertEquals( PackageManager.COMPONENT_ENABLED_STATE_ENABLED, cPM.getComponentEnabledSetting( new ComponentName( cActivity, "welretro.VolumeControl.MainWindowFree" ) ) );
		assertEquals( PackageManager.COMPONENT_ENABLED_STATE_DISABLED, cPM.getComponentEnabledSetting( new ComponentName( cActivity, "welretro.VolumeControl.MainWindowPro" ) ) );
		cActivity.finish();
		m_cController.pause().stop().destroy();
		assertNull( ReflectionHelpers.getField( cAd, "mRequest" ) );
	}
}
