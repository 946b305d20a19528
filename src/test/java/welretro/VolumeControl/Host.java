package welretro.VolumeControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import welretro.CommonCtrl.FakeService;
import welretro.CommonCtrl.VolumeControlService;
import welretro.CommonCtrl.ZoomView;

/**
 * Plays the part of Android that Robolectric leaves out: runs each service that startService
 * asked for, one instance a service, and destroys a service that stopped itself. Also what the
 * tests share to look at the app: its preferences, its overlay windows and touches on them.
 */
public class Host
{
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int m_nStartId = 0;

	public void runServices() throws Exception
	{
		Intent cIntent;
		ShadowLooper.idleMainLooper();
		while( ( cIntent = shadowOf( app() ).getNextStartedService() ) != null )
		{
			Class<? extends Service> cClass = Class.forName( cIntent.getComponent().getClassName() ).asSubclass( Service.class );
			ServiceController<? extends Service> cService = services.get( cClass );
			if( cService == null )
				services.put( cClass, cService = Robolectric.buildService( cClass, cIntent ).create() );
			cService.withIntent( cIntent ).startCommand( 0, ++m_nStartId );
			if( shadowOf( cService.get() ).isStoppedBySelf() )
				services.remove( cClass ).destroy();
			ShadowLooper.idleMainLooper();
		}
		// a frame, so that new windows are laid out
		ShadowLooper.idleMainLooper( 20, TimeUnit.MILLISECONDS );
	}

	@SuppressWarnings( "unchecked" )
	public <T extends Service> T get( Class<T> cClass )
	{
		return services.containsKey( cClass ) ? (T)services.get( cClass ).get() : null;
	}

	/** Starts the bar as MainWindow and the receivers do, through FakeService. */
	public void start() throws Exception
	{
		app().startService( new Intent( app(), FakeService.class ).setAction( VolumeControlService.ACTION_START ) );
		runServices();
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs()
	{
		return app().getSharedPreferences( "Common", Context.MODE_PRIVATE );
	}

	/** The action of the next service start that was asked for, or null. */
	public static String nextStart( Class<?> cClass )
	{
		Intent cIntent = shadowOf( app() ).getNextStartedService();
		return cIntent != null && cIntent.getComponent().getClassName().equals( cClass.getName() ) ? cIntent.getAction() : null;
	}

	public static List<View> windows()
	{
		ShadowWindowManagerImpl cWM = Shadow.extract( app().getSystemService( Context.WINDOW_SERVICE ) );
		return cWM.getViews();
	}

	/** The main bars in overlay windows. */
	public static List<ZoomView> bars()
	{
		List<ZoomView> cBars = new ArrayList<>();
		for( View cView : windows() )
			if( cView instanceof FrameLayout && ( (FrameLayout)cView ).getChildAt( 0 ) instanceof ZoomView )
				cBars.add( (ZoomView)( (FrameLayout)cView ).getChildAt( 0 ) );
		return cBars;
	}

	public static ZoomView bar()
	{
		return bars().get( 0 );
	}

	/** A touch of nPointers fingers at (x, y), held for lHeld ms. */
	public static void touch( View cView, int nAction, float x, float y, long lHeld, int nPointers )
	{
		MotionEvent.PointerProperties[] cProps = new MotionEvent.PointerProperties[nPointers];
		MotionEvent.PointerCoords[] cCoords = new MotionEvent.PointerCoords[nPointers];
		for( int n = 0; n < nPointers; n++ )
		{
			cProps[n] = new MotionEvent.PointerProperties();
			cProps[n].id = n;
			cCoords[n] = new MotionEvent.PointerCoords();
			cCoords[n].x = x;
			cCoords[n].y = y;
		}
		cView.dispatchTouchEvent( MotionEvent.obtain( 0, lHeld, nAction, nPointers, cProps, cCoords, 0, 0, 1, 1, 0, 0, 0, 0 ) );
		ShadowLooper.idleMainLooper();
	}

	/** A one-finger touch that sets the bar to nValue of its max. */
	public static void touchValue( ZoomView cBar, int nValue )
	{
		float fY = cBar.getHeight() * ( 1f - ( nValue + 0.5f ) / cBar.getMax() );
		float fX = cBar.getWidth() * ( nValue + 0.5f ) / cBar.getMax();
		touch( cBar, MotionEvent.ACTION_DOWN, fX, fY, 0, 1 );
	}
}
