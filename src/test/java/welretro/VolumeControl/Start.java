package welretro.VolumeControl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: Robolectric is the app's host here. It opens the settings screen as the
 * launcher entry does, runs the services that it starts, and writes a picture of the screen and
 * one of the volume bar window. The README's start command runs it; the test run leaves it out.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w400dp-h1000dp" )
public class Start
{
	@Test
	public void start() throws Exception
	{
		Context cContext = RuntimeEnvironment.getApplication();
		// Robolectric's device starts silent; a device in use has some music volume
		( (AudioManager)cContext.getSystemService( Context.AUDIO_SERVICE ) ).setStreamVolume( AudioManager.STREAM_MUSIC, 10, 0 );
		Activity cActivity = Robolectric.buildActivity( MainWindow.class,
			cContext.getPackageManager().getLaunchIntentForPackage( cContext.getPackageName() ) ).setup().get();
		new Host().runServices();
		// MainWindow redraws its colour swatches 300 ms after it opens
		ShadowLooper.idleMainLooper( 300, TimeUnit.MILLISECONDS );
		save( cActivity.getWindow().getDecorView(), "settings.png" );
		save( (View)Host.bar().getParent(), "volumebar.png" );
	}

	private static void save( View cView, String strName ) throws Exception
	{
		Bitmap cBmp = Bitmap.createBitmap( cView.getWidth(), cView.getHeight(), Bitmap.Config.ARGB_8888 );
		cView.draw( new Canvas( cBmp ) );
		File cFile = new File( "target/start", strName ).getAbsoluteFile();
		cFile.getParentFile().mkdirs();
		try( FileOutputStream cOut = new FileOutputStream( cFile ) )
		{
			cBmp.compress( Bitmap.CompressFormat.PNG, 100, cOut );
		}
		System.out.println( "Picture written: " + cFile );
	}
}
