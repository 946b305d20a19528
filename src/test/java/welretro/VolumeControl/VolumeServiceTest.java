/*
 * Robolectric tests of VolumeControlService's overlay bar: its window for each placement, which
 * stream a touch sets, the ringer mode at volume 0, feedback options, following volume changes
 * made elsewhere, stopping, the boot start, the alarm restart after being killed, and running
 * while overlay windows are refused. Host delivers each queued service start, so every start is
 * followed by runServices. startWith clears the preferences and writes only the given keys, so
 * each case runs from the service's defaults for all others. Audio state is not reset between
 * startWith calls, so later steps of a test see earlier volumes and ringer modes.
 */
package welretro.VolumeControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static welretro.VolumeControl.Host.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.VolumeControlService;
import welretro.CommonCtrl.ZoomView;

@RunWith( RobolectricTestRunner.class )
public class VolumeServiceTest
{
	private final Host m_cHost = new Host();
	private final AudioManager m_cAudio = (AudioManager)app().getSystemService( Context.AUDIO_SERVICE );

	private static int[] displaySize()
	{
		android.view.Display cDisplay = ( (WindowManager)app().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		return new int[] { cDisplay.getWidth(), cDisplay.getHeight() };
	}

	/**
	 * The percentage label is the one overlay window whose class is exactly TextView; null means
	 * it is hidden or was never shown.
	 */
	private static TextView percentLabel()
	{
		for( View cView : windows() )
			if( cView.getClass() == TextView.class )
				return (TextView)cView;
		return null;
	}

	/** Starts the bar with these settings, saved anew as MainWindow saves them. */
	private void startWith( Object... cSettings ) throws Exception
	{
		// Keys and values come in pairs; a Boolean value is stored as a boolean and any other must
		// be an Integer, or the cast throws.
		SharedPreferences.Editor cEditor = prefs().edit().clear();
		for( int n = 0; n < cSettings.length; n += 2 )
			if( cSettings[n + 1] instanceof Boolean )
				cEditor.putBoolean( (String)cSettings[n], (Boolean)cSettings[n + 1] );
			else
				cEditor.putInt( (String)cSettings[n], (Integer)cSettings[n + 1] );
		cEditor.commit();
		m_cHost.start();
	}

	@Test
	public void startButtonShowsTheBar() throws Exception
	{
		// Music at 9 before the start appears as progress 9 on a bar of max 15.
		m_cAudio.setStreamVolume( AudioManager.STREAM_MUSIC, 9, 0 );
		// Gravity 0 is the left edge filling the height: Size 30 becomes the width, Length 100 the
		// whole display height, and the vertical offset 7 the window's y.
		prefs().edit().putInt( "Gravity", 0 ).putInt( "Size", 30 ).putInt( "Length", 100 ).putInt( "Vertical offset", 7 ).commit();
		ActivityController<MainWindow> cScreen = Robolectric.buildActivity( MainWindow.class ).setup();
		cScreen.get().findViewById( R.id.ButtonStart ).performClick();
		m_cHost.runServices();
		ZoomView cBar = bar();
		WindowManager.LayoutParams cLP = (WindowManager.LayoutParams)( (View)cBar.getParent() ).getLayoutParams();
		assertEquals( Gravity.LEFT | Gravity.FILL_VERTICAL, cLP.gravity );
		assertEquals( 30, cLP.width );
		assertEquals( displaySize()[1], cLP.height );
		assertEquals( 7, cLP.y );
		assertEquals( WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, cLP.type );
		assertFalse( cBar.getInverse() );
		assertEquals( 15, cBar.getMax() );
		assertEquals( 9, cBar.getProgress() );
		// With no colour stored, the bar uses 0xC00F528E.
		assertEquals( 0xC00F528E, cBar.getProceedColor() );
		VolumeControlService cService = m_cHost.get( VolumeControlService.class );
		assertNotNull( shadowOf( cService ).getLastForegroundNotification() );
		assertNull( "FakeService stopped once the bar is in the foreground", m_cHost.get( FakeService.class ) );
		// another placement through the screen: the bar is replaced, not added
		( (Spinner)cScreen.get().findViewById( R.id.SpinnerGravity ) ).setSelection( 13 );
		ShadowLooper.idleMainLooper( 100, TimeUnit.MILLISECONDS );
		m_cHost.runServices();
		assertEquals( 1, bars().size() );
		cLP = (WindowManager.LayoutParams)( (View)bar().getParent() ).getLayoutParams();
		assertEquals( Gravity.BOTTOM | Gravity.LEFT, cLP.gravity );
		assertEquals( (int)( displaySize()[0] * 1.5f / 3.0f ), cLP.width );
		assertEquals( 30, cLP.height );
		assertTrue( bar().getInverse() );
		// The new placement reuses the running service and replaces its one bar window.
		assertSame( cService, m_cHost.get( VolumeControlService.class ) );
	}

	@Test
	public void placements() throws Exception
	{
		// Expected gravity for settings 0 to 15; 4 and 7, 9 and 10, and 6 and 13 share a gravity
		// and differ only in whether the bar stands upright.
		int[] cGravity = { Gravity.LEFT | Gravity.FILL_VERTICAL, Gravity.TOP | Gravity.FILL_HORIZONTAL, Gravity.RIGHT | Gravity.FILL_VERTICAL,
			Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, Gravity.TOP | Gravity.LEFT, Gravity.CENTER | Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.TOP | Gravity.RIGHT, Gravity.TOP | Gravity.RIGHT,
			Gravity.RIGHT | Gravity.CENTER_VERTICAL, Gravity.RIGHT | Gravity.BOTTOM, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.RIGHT };
		for( int n = 0; n < 16; n++ )
		{
			startWith( "Gravity", n, "Length", 0, "Size", 25, "Fullscreen", true );
			WindowManager.LayoutParams cLP = (WindowManager.LayoutParams)( (View)bar().getParent() ).getLayoutParams();
			// Settings 0, 2, 4 to 6 and 10 to 12 make an upright bar, whose length runs along the
			// display height.
			boolean bVertical = n == 0 || n == 2 || ( n >= 4 && n <= 6 ) || ( n >= 10 && n <= 12 );
			int nSide = displaySize()[bVertical ? 1 : 0];
			// With Length 0, the four edge bars take half their side and the short bars a sixth of
			// it.
			int nLength = n < 4 ? (int)( nSide * 0.5f ) : (int)( nSide * 0.5f / 3.0f );
			assertEquals( cGravity[n], cLP.gravity );
			assertEquals( bVertical ? 25 : nLength, cLP.width );
			assertEquals( bVertical ? nLength : 25, cLP.height );
			// The right and bottom edge bars, 2 and 3, and every setting from 10 run inverted.
			assertEquals( n == 2 || n == 3 || n >= 10, bar().getInverse() );
			// Fullscreen true adds FLAG_LAYOUT_IN_SCREEN to the window.
			assertTrue( ( cLP.flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN ) != 0 );
		}
		// Sixteen restarts still leave a single bar, as each replaces the last.
		assertEquals( 1, bars().size() );
	}

	@Test
	public void stopRemovesTheBarForGood() throws Exception
	{
		// Opening the settings screen alone starts the bar, and the percentage label is present
		// right after that start.
		ActivityController<MainWindow> cScreen = Robolectric.buildActivity( MainWindow.class ).setup();
		m_cHost.runServices();
		assertNotNull( percentLabel() );
		AudioEffect cEqualizer = ReflectionHelpers.getField( m_cHost.get( VolumeControlService.class ), "m_cEqualizer" );
		// The equalizer exists from the start but is disabled by default.
		assertFalse( cEqualizer.getEnabled() );
		cScreen.get().findViewById( R.id.ButtonStop ).performClick();
		m_cHost.runServices();
		assertTrue( bars().isEmpty() );
		assertNull( percentLabel() );
		assertNull( m_cHost.get( VolumeControlService.class ) );
		// A released AudioEffect throws IllegalStateException, so this shows the stop released the
		// equalizer.
		assertThrows( IllegalStateException.class, cEqualizer::getEnabled );
		assertTrue( shadowOf( app() ).getReceiversForIntent( new Intent( VolumeControlService.VOLUME_CHANGED_ACTION ) ).isEmpty() );
		// No restart alarm stays pending after a stop, unlike the killed service in
		// restartsWhenKilled.
		assertNull( shadowOf( (AlarmManager)app().getSystemService( Context.ALARM_SERVICE ) ).peekNextScheduledAlarm() );
		cScreen.get().finish();
		cScreen.pause().stop().destroy();
		// Unlike leaving after a plain open, leaving the screen after Stop asks for no start.
		assertNull( shadowOf( app() ).getNextStartedService() );
	}

	@Test
	public void touchSetsTheChosenStream() throws Exception
	{
		// Alarm volume has max 7 here, so 10 of 15 sets 7 * 10 / 15 = 4, and the label shows 66%,
		// 10 / 15 with the fraction dropped; music is untouched.
		startWith( "Stream type", AudioManager.STREAM_ALARM );
		touchValue( bar(), 10 );
		assertEquals( 7 * 10 / 15, m_cAudio.getStreamVolume( AudioManager.STREAM_ALARM ) );
		assertEquals( 0, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		assertEquals( "66%", percentLabel().getText().toString() );
		// The label is gone one second after the touch.
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		assertNull( percentLabel() );

		// Stream type -1 sets all of these streams at once, and the top value 15 sets each to its
		// own maximum.
		startWith( "Stream type", -1 );
		touchValue( bar(), 15 );
		for( int nStream : new int[] { 0, 1, 2, 3, 4, 5, 8 } )
			assertEquals( m_cAudio.getStreamMaxVolume( nStream ), m_cAudio.getStreamVolume( nStream ) );

		// Stream type -2 sets the ring volume, 7 * 6 / 15 = 2, while music keeps the 15 of the
		// last step; once music is active the same touch sets music to 6, and in a call it sets
		// the voice-call volume instead.
		startWith( "Stream type", -2 );
		touchValue( bar(), 6 );
		assertEquals( 7 * 6 / 15, m_cAudio.getStreamVolume( AudioManager.STREAM_RING ) );
		assertEquals( 15, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		shadowOf( m_cAudio ).setIsMusicActive( true );
		touchValue( bar(), 6 );
		assertEquals( 6, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
		m_cAudio.setMode( AudioManager.MODE_IN_CALL );
		touchValue( bar(), 3 );
		assertEquals( 7 * 3 / 15, m_cAudio.getStreamVolume( AudioManager.STREAM_VOICE_CALL ) );
		assertEquals( 6, m_cAudio.getStreamVolume( AudioManager.STREAM_MUSIC ) );
	}

	@Test
	public void zeroVolumeSetsTheRingerMode() throws Exception
	{
		// With action 1, ring at 0 switches to vibrate and raising it again restores normal;
		// action 2 switches to silent.
		startWith( "Stream type", AudioManager.STREAM_RING, "Action on 0 volume", 1 );
		touchValue( bar(), 0 );
		assertEquals( 0, m_cAudio.getStreamVolume( AudioManager.STREAM_RING ) );
		assertEquals( AudioManager.RINGER_MODE_VIBRATE, m_cAudio.getRingerMode() );
		touchValue( bar(), 5 );
		assertEquals( AudioManager.RINGER_MODE_NORMAL, m_cAudio.getRingerMode() );

		startWith( "Stream type", -1, "Action on 0 volume", 2 );
		touchValue( bar(), 0 );
		assertEquals( AudioManager.RINGER_MODE_SILENT, m_cAudio.getRingerMode() );

		// music alone never changes the ringer mode
		startWith( "Stream type", AudioManager.STREAM_MUSIC );
		touchValue( bar(), 5 );
		touchValue( bar(), 0 );
		assertEquals( AudioManager.RINGER_MODE_SILENT, m_cAudio.getRingerMode() );
	}

	@Test
	public void feedbackOptions() throws Exception
	{
		// With Show notification no percentage label appears; with Auto hide the bar is drawn at
		// alpha 100, fades to alpha 0 within 5 s, and a touch brings back alpha 100 with colour 0,
		// 255, 224.
		startWith( "Auto hide", true, "Show notification", true );
		touchValue( bar(), 8 );
		assertNull( "the system volume panel is asked for instead", percentLabel() );
		assertEquals( 100, Color.alpha( bar().getProceedColor() ) );
		ShadowLooper.idleMainLooper( 5, TimeUnit.SECONDS );
		assertEquals( 0, Color.alpha( bar().getProceedColor() ) );
		touchValue( bar(), 8 );
		assertEquals( Color.argb( 100, 0, 255, 224 ), bar().getProceedColor() );
	}

	@Test
	public void followsOutsideChanges() throws Exception
	{
		startWith( "Stream type", AudioManager.STREAM_MUSIC );
		// A music change moves a music bar; a ring change leaves it at 5.
		changeOutside( AudioManager.STREAM_MUSIC, 5 );
		assertEquals( 5, bar().getProgress() );
		changeOutside( AudioManager.STREAM_RING, 2 );
		assertEquals( 5, bar().getProgress() );
		// another stream's level is shown on the bar's scale, the music stream's
		startWith( "Stream type", AudioManager.STREAM_RING );
		changeOutside( AudioManager.STREAM_RING, 7 );
		// Ring at 7 is its maximum, so it shows as 15 on the bar's 15-step scale.
		assertEquals( 15, bar().getProgress() );

		startWith( "Stream type", -1 );
		changeOutside( AudioManager.STREAM_ALARM, 1 );
		// Under stream type -1 an alarm change to 1 leaves the bar at 5, the music level set at
		// the start of this test.
		assertEquals( 5, bar().getProgress() );

		// Under -2 the bar follows ring, music only while music plays, and in a call only the
		// voice-call stream, whose maximum shows as 15; a change broadcast with no stream extra
		// leaves the bar where it is.
		startWith( "Stream type", -2 );
		changeOutside( AudioManager.STREAM_RING, 7 );
		assertEquals( 15, bar().getProgress() );
		changeOutside( AudioManager.STREAM_MUSIC, 9 );
		assertEquals( "music moves the bar only while it plays", 15, bar().getProgress() );
		shadowOf( m_cAudio ).setIsMusicActive( true );
		changeOutside( AudioManager.STREAM_MUSIC, 9 );
		assertEquals( 9, bar().getProgress() );
		m_cAudio.setMode( AudioManager.MODE_IN_CALL );
		changeOutside( AudioManager.STREAM_RING, 1 );
		assertEquals( 9, bar().getProgress() );
		int nCallMax = m_cAudio.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL );
		changeOutside( AudioManager.STREAM_VOICE_CALL, nCallMax );
		assertEquals( 15, bar().getProgress() );
		app().sendBroadcast( new Intent( VolumeControlService.VOLUME_CHANGED_ACTION ) );
		ShadowLooper.idleMainLooper();
		assertEquals( 15, bar().getProgress() );
	}

	/**
	 * Changes a volume as another app would, then sends the system's volume-changed broadcast
	 * naming the stream.
	 */
	private void changeOutside( int nStream, int nVolume )
	{
		m_cAudio.setStreamVolume( nStream, nVolume, 0 );
		app().sendBroadcast( new Intent( VolumeControlService.VOLUME_CHANGED_ACTION ).putExtra( VolumeControlService.EXTRA_VOLUME_STREAM_TYPE, nStream ) );
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startsAfterReboot() throws Exception
	{
		// Without Start after reboot the boot broadcast starts nothing; with it, one bar appears.
		app().sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		ShadowLooper.idleMainLooper();
		assertNull( shadowOf( app() ).getNextStartedService() );
		prefs().edit().putBoolean( "Start after reboot", true ).commit();
		app().sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		m_cHost.runServices();
		assertEquals( 1, bars().size() );
	}

	@Test
	public void restartsWhenKilled() throws Exception
	{
		// Destroying the service without a stop schedules an ELAPSED_REALTIME alarm 2000 ms after
		// the kill; firing it starts a new service whose own bar is shown.
		m_cHost.start();
		long lKilled = SystemClock.elapsedRealtime();
		m_cHost.services.remove( VolumeControlService.class ).destroy();
		ShadowAlarmManager cAlarms = shadowOf( (AlarmManager)app().getSystemService( Context.ALARM_SERVICE ) );
		ShadowAlarmManager.ScheduledAlarm cAlarm = cAlarms.peekNextScheduledAlarm();
		assertEquals( AlarmManager.ELAPSED_REALTIME, cAlarm.type );
		assertEquals( lKilled + 2000, cAlarm.triggerAtTime );
		cAlarms.fireAlarm( cAlarm );
		m_cHost.runServices();
		assertTrue( bars().contains( ReflectionHelpers.getField( m_cHost.get( VolumeControlService.class ), "m_cZoomView" ) ) );

		// A null intent, as a system restart of a sticky service gives, makes the service stop
		// itself.
		ServiceController<VolumeControlService> cSticky = Robolectric.buildService( VolumeControlService.class ).create();
		cSticky.get().onStartCommand( null, 0, 1 );
		assertTrue( shadowOf( cSticky.get() ).isStoppedBySelf() );
	}

	/** A device that refuses the overlay windows, as it does while the app lacks the overlay permission. */
	@Implements( value = WindowManagerImpl.class, isInAndroidSdk = false )
	public static class OverlayRefused extends ShadowWindowManagerImpl
	{
		@Implementation
		@Override
		public void addView( View cView, ViewGroup.LayoutParams cParams )
		{
			// Every overlay window is refused with the exception the system throws for a window
			// type it does not permit.
			throw new WindowManager.BadTokenException( "permission denied for window type " + ( (WindowManager.LayoutParams)cParams ).type );
		}
	}

	@Test
	@Config( shadows = OverlayRefused.class )
	public void runsWithoutTheOverlay() throws Exception
	{
		// Two starts, one second apart, with every window refused still leave a running service,
		// and ACTION_STOP then ends it.
		m_cHost.start();
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		m_cHost.start();
		assertNotNull( m_cHost.get( VolumeControlService.class ) );
		app().startService( new Intent( app(), VolumeControlService.class ).setAction( VolumeControlService.ACTION_STOP ) );
		m_cHost.runServices();
		assertNull( m_cHost.get( VolumeControlService.class ) );
	}
}
