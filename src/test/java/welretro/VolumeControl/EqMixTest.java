/*
 * Robolectric tests of the equalizer-and-mixer window that a long press on the volume bar opens.
 * On its effects tab the sliders drive the service's Equalizer, BassBoost and Virtualizer; on its
 * mixer tab they set stream volumes; closing writes the effect settings to the preferences, and a
 * stopped and restarted service restores them. The helpers find that window as any overlay window
 * holding linearLayoutEqualizer and read the service's private effect fields by name, so those
 * field names must match VolumeControlService. A last test covers InvokeHelper's matching of
 * arguments to constructors and methods.
 */
package welretro.VolumeControl;

import static org.junit.Assert.*;
import static welretro.VolumeControl.Host.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import welretro.CommonCtrl.InvokeHelper;
import welretro.CommonCtrl.VolumeControlService;
import welretro.CommonCtrl.ZoomView;

@RunWith( RobolectricTestRunner.class )
public class EqMixTest
{
	private final Host m_cHost = new Host();
	private final AudioManager m_cAudio = (AudioManager)app().getSystemService( Context.AUDIO_SERVICE );

	private static List<View> eqMixWindows()
	{
		List<View> cWindows = new ArrayList<>();
		for( View cView : windows() )
			if( cView.findViewById( R.id.linearLayoutEqualizer ) != null )
				cWindows.add( cView );
		return cWindows;
	}

	/**
	 * Reads the field from the running service instance; Host.get gives null once the service is
	 * gone, so this only works between a start and a stop.
	 */
	private <T> T effect( String strField )
	{
		return ReflectionHelpers.getField( m_cHost.get( VolumeControlService.class ), strField );
	}

	/**
	 * Each row of the tab is one child with its own title and value labels, so nBar is the row
	 * index: on the effects tab 0 is bass, 1 virtualizer, then the bands.
	 */
	private static String text( LinearLayout cTab, int nBar, int nId )
	{
		return ( (TextView)cTab.getChildAt( nBar ).findViewById( nId ) ).getText().toString();
	}

	private static ZoomView slider( LinearLayout cTab, int nBar )
	{
		return cTab.getChildAt( nBar ).findViewById( R.id.zoomView );
	}

	private static void click( View cWindow, int nId )
	{
		cWindow.findViewById( nId ).performClick();
		// a frame, so that the new sliders are laid out
		ShadowLooper.idleMainLooper( 20, TimeUnit.MILLISECONDS );
	}

	@Test
	public void equalizerAndMixerWindow() throws Exception
	{
		m_cHost.start();
		Equalizer cEqualizer = effect( "m_cEqualizer" );
		BassBoost cBass = effect( "m_cBass" );
		Virtualizer cVirtualizer = effect( "m_cVirtualizer" );
		// A one-finger move 3001 ms after the press counts as a long press under the default
		// settings and opens the window.
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 5, 3001, 1 );
		View cWindow = eqMixWindows().get( 0 );
		click( cWindow, R.id.textViewEqualizer );
		LinearLayout cTab = cWindow.findViewById( R.id.linearLayoutEqualizer );
		// Seven rows: bass, virtualizer and five bands, from 60 Hz in row 2 to 14000 Hz in row 6.
		assertEquals( 7, cTab.getChildCount() );
		assertEquals( "Bass", text( cTab, 0, R.id.textViewTitle ) );
		assertEquals( "Virtualizer", text( cTab, 1, R.id.textViewTitle ) );
		assertEquals( "60 Hz", text( cTab, 2, R.id.textViewTitle ) );
		assertEquals( "14000 Hz", text( cTab, 6, R.id.textViewTitle ) );
		// A band slider spans 3000 and sits at 1500 for level 0, so progress p gives p - 1500
		// millibels: 900 gives -600, shown as -6 dB.
		assertEquals( 3000, slider( cTab, 3 ).getMax() );
		assertEquals( 1500, slider( cTab, 3 ).getProgress() );
		touchValue( slider( cTab, 3 ), 900 );
		assertEquals( -600, cEqualizer.getBandLevel( (short)1 ) );
		assertEquals( "-6 dB", text( cTab, 3, R.id.textViewValue ) );
		// Bass and virtualizer strengths take the slider value as it is: 400 gives strength 400.
		touchValue( slider( cTab, 0 ), 400 );
		assertEquals( 400, cBass.getRoundedStrength() );
		assertEquals( "400", text( cTab, 0, R.id.textViewValue ) );
		touchValue( slider( cTab, 1 ), 250 );
		assertEquals( 250, cVirtualizer.getRoundedStrength() );
		// The one enable box switches all three effects together.
		click( cWindow, R.id.checkBoxEnable );
		assertTrue( cEqualizer.getEnabled() && cBass.getEnabled() && cVirtualizer.getEnabled() );

		// The mixer reuses the same LinearLayout, again with seven rows; while it shows, the bar
		// is hidden and the enable box's row is gone.
		click( cWindow, R.id.textViewMixer );
		assertEquals( 7, cTab.getChildCount() );
		assertEquals( View.GONE, bar().getVisibility() );
		assertEquals( View.GONE, cWindow.findViewById( R.id.relativeCheckBox ).getVisibility() );
		assertEquals( "Ring", text( cTab, 2, R.id.textViewTitle ) );
		assertEquals( "Voice call", text( cTab, 5, R.id.textViewTitle ) );
		// A mixer slider's value is the stream volume itself: 5 on the Ring row sets ring volume
		// 5.
		touchValue( slider( cTab, 2 ), 5 );
		assertEquals( 5, m_cAudio.getStreamVolume( AudioManager.STREAM_RING ) );
		assertEquals( "5", text( cTab, 2, R.id.textViewValue ) );
		touchValue( slider( cTab, 5 ), 3 );
		assertEquals( 3, m_cAudio.getStreamVolume( AudioManager.STREAM_VOICE_CALL ) );

		// Closing removes the window and brings the bar back; the band level, bass strength and
		// enable flag are then found in the preferences under these keys.
		click( cWindow, R.id.textViewClose );
		assertTrue( eqMixWindows().isEmpty() );
		assertEquals( View.VISIBLE, bar().getVisibility() );
		assertEquals( -600, prefs().getInt( "Band 1 level", 0 ) );
		assertEquals( 400, prefs().getInt( "Bass level", 0 ) );
		assertTrue( prefs().getBoolean( "Equalizer enabled", false ) );

		// stopped and started again: new effects, the saved state restored
		app().startService( new Intent( app(), VolumeControlService.class ).setAction( VolumeControlService.ACTION_STOP ) );
		m_cHost.runServices();
		// The ring volume is changed while the service is stopped, so the 5 read after the restart
		// must come from the saved mixer state.
		m_cAudio.setStreamVolume( AudioManager.STREAM_RING, 1, 0 );
		m_cHost.start();
		Equalizer cRestored = effect( "m_cEqualizer" );
		// The stop released the old effects and the start made new ones, so equal values here come
		// from the preferences.
		assertNotSame( cEqualizer, cRestored );
		assertEquals( -600, cRestored.getBandLevel( (short)1 ) );
		assertTrue( cRestored.getEnabled() );
		assertEquals( 400, ( (BassBoost)effect( "m_cBass" ) ).getRoundedStrength() );
		assertEquals( 250, ( (Virtualizer)effect( "m_cVirtualizer" ) ).getRoundedStrength() );
		assertEquals( 5, m_cAudio.getStreamVolume( AudioManager.STREAM_RING ) );
	}

	@Test
	public void pressRules() throws Exception
	{
		// With Enable EqMix off, the same 3001 ms press opens nothing; music is the chosen stream
		// so the volume checks below read it.
		prefs().edit().putBoolean( "Enable EqMix", false ).putInt( "Stream type", AudioManager.STREAM_MUSIC ).commit();
		m_cHost.start();
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 5, 3001, 1 );
		assertTrue( eqMixWindows().isEmpty() );

		prefs().edit().putBoolean( "Enable EqMix", true ).putBoolean( "Reaction delay", true ).commit();
		m_cHost.start();
		// the bar's top is its max; a touch counts only after the delay of 1 s
		touch( bar(), MotionEvent.ACTION_DOWN, 5, 0, 999, 1 );
		assertEquals( 0, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 0, 1000, 1 );
		// One millisecond later the press counts, and y 0, the bar's top, sets music to its
		// maximum of 15.
		assertEquals( 15, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 0, 3500, 1 );
		// With the delay on, a two-finger hold of 999 ms opens no window, and neither did the
		// one-finger moves before it; 1000 ms with two fingers opens it.
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 0, 999, 2 );
		assertTrue( eqMixWindows().isEmpty() );
		touch( bar(), MotionEvent.ACTION_MOVE, 5, 0, 1000, 2 );
		assertEquals( 1, eqMixWindows().size() );
		// while the long press lasts, the bar does not move, and the window, once closed, stays closed
		click( eqMixWindows().get( 0 ), R.id.textViewClose );
		touch( bar(), MotionEvent.ACTION_MOVE, 5, bar().getHeight(), 5000, 1 );
		assertEquals( 15, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		assertTrue( eqMixWindows().isEmpty() );
		// ACTION_UP ends the long press, so the next press at the bottom, held past the delay,
		// sets the volume to 0.
		touch( bar(), MotionEvent.ACTION_UP, 5, bar().getHeight(), 5000, 1 );
		touch( bar(), MotionEvent.ACTION_DOWN, 5, bar().getHeight(), 1000, 1 );
		assertEquals( 0, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
	}

	@Test
	public void invokeHelperFitsArgumentsOrThrows() throws Exception
	{
		// Two Integers fit the Equalizer constructor's int parameters; setBandLevel returns void,
		// so InvokeMethod gives null, and getBandLevel's short comes back boxed.
		Object cEqualizer = InvokeHelper.CreateObject( "android.media.audiofx.Equalizer", 0, 0 );
		assertNull( InvokeHelper.InvokeMethod( cEqualizer, "setBandLevel", (short)2, (short)-600 ) );
		assertEquals( (short)-600, InvokeHelper.InvokeMethod( cEqualizer, "getBandLevel", (short)2 ) );
		InvokeHelper.InvokeMethod( cEqualizer, "setEnabled", true );
		assertEquals( true, InvokeHelper.InvokeMethod( cEqualizer, "getEnabled" ) );
		// A String cannot be stored in a short array, and a missing argument fails the count
		// check, so no method fits and NoSuchMethodException is thrown.
		assertThrows( NoSuchMethodException.class, () -> InvokeHelper.InvokeMethod( cEqualizer, "getBandLevel", "2" ) );
		assertThrows( NoSuchMethodException.class, () -> InvokeHelper.InvokeMethod( cEqualizer, "getBandLevel" ) );
		assertThrows( NoSuchMethodException.class, () -> InvokeHelper.CreateObject( "android.media.audiofx.Equalizer", "0", 0 ) );
		// The ClassNotFoundException from Class.forName reaches the caller as it is.
		assertThrows( ClassNotFoundException.class, () -> InvokeHelper.CreateObject( "android.media.audiofx.NoEffect" ) );
		// target.getClass() on null throws before any method is searched.
		assertThrows( NullPointerException.class, () -> InvokeHelper.InvokeMethod( null, "setEnabled", true ) );
	}
}
