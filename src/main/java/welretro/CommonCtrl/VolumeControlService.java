/*
 * Runs a service that shows a volume bar as a system overlay window, turns drags on it into stream
 * volume changes, and keeps it in step with volume-change broadcasts. handleCommand reads the
 * intent action: ACTION_STOP removes the windows, releases the audio effects, unregisters the
 * receiver and marks the stop as requested, while any other action rebuilds the bar through
 * Initialize from the "Common" preferences. A long click on the bar opens a second overlay with
 * bass boost, virtualizer, equalizer and per-stream mixer bars, all reporting to onValueChanged,
 * which tells them apart by their view tag. The effects are created and driven by reflection
 * through InvokeHelper, and their levels and the stream volumes are saved to and restored from the
 * same preferences. If the service is destroyed without a stop command, onDestroy schedules a
 * broadcast two seconds later.
 */
package welretro.CommonCtrl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

import welretro.VolumeControl.R;

public class VolumeControlService extends Service implements ZoomView.OnZoomViewValueChanged,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	// Fields, stored in intent, when service starts
	public static final String ACTION_START = "welretro.StartVolumeService";
	/**
	 * Both are compared case-insensitively in handleCommand; ACTION_START also moves the service
	 * to the foreground.
	 */
	public static final String ACTION_STOP = "welretro.StopVolumeService";

	// Changes volume
	public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	/**
	 * Read by VolumeChangeReceiver; -3 is used as the default for a missing stream extra, and such
	 * broadcasts are ignored.
	 */
	public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";

	// Main layout
	private WindowManager m_cWM = null;
	/**
	 * Overlay root holding the main bar, added to m_cWM in Initialize. Its getParent() is non-null
	 * only while the window is attached, which every removal path checks before calling
	 * removeView.
	 */
	private FrameLayout m_cLayout = null;
	/**
	 * Main volume bar. Its max is set to the music stream's maximum, so its progress is on the
	 * music scale whatever stream mode is configured.
	 */
	private ZoomView m_cZoomView = null;

	// Cached colors and sizes
	private int m_nOrientation = 0;
	/**
	 * Colour of the unfilled part of the main bar; the fade runnable lowers its alpha together
	 * with m_nColor's.
	 */
	private int m_nBGColor = Color.argb(0, 0, 0, 0);
	/**
	 * Colour of the filled part of the bar, also used for the percent label text.
	 */
	private int m_nColor = Color.argb(128, 0, 0, 255);
	/**
	 * When true, each SetVolume call starts the fade runnable, so the bar fades out after every
	 * change.
	 */
	private boolean m_bAutoHide = false;
	/**
	 * Centred percent label in its own overlay window, used only when the system volume UI is off;
	 * null means none exists and the next SetVolume creates one.
	 */
	private TextView m_cPercentTV = null;

	// flags, indicating, that system sounds were brought, or no
	private boolean m_bShowSystemToast = false;
	/**
	 * Taken from preferences and turned into FLAG_SHOW_UI and FLAG_PLAY_SOUND for setStreamVolume;
	 * m_bShowSystemToast also chooses between the system UI and the percent label.
	 */
	private boolean m_bPlaySystemSound = false;

	// Runnable and counter, that modifies transparency of main bar
	private Handler m_cHandler = new Handler();
	/**
	 * Amount subtracted from both colour alphas by the fade runnable; it grows by 5 per 100 ms
	 * tick and is reset to 0 by Initialize and SetVolume.
	 */
	private int m_nAlphaMinus = 0;
	/**
	 * Argument array reused for every reflective setForeground call.
	 */
	private Object[] mSetForegroundArgs = new Object[1];

	// Audio stream manager
	private AudioManager m_cAudioManager = null;

	// Audio effects (through reflection)
	private Object m_cEqualizer = null;
	/**
	 * Like m_cEqualizer, these are created by reflection in Initialize, are null when creation
	 * failed, and are released and nulled only by ACTION_STOP.
	 */
	private Object m_cBass = null;
	private Object m_cVirtualizer = null;

	// These fields are used, if long click performed on bar
	private LinearLayout m_cMainLayout = null;
	/**
	 * m_nSelColor colours the selected tab and the frames and text of the effect bars, and
	 * m_nBackColor the unselected tabs and bar backgrounds; Initialize overwrites both from
	 * preferences.
	 */
	private int m_nSelColor = Color.argb(175, 255, 255, 255);
	private int m_nBackColor = Color.argb(175, 175, 175, 175);
	/**
	 * Root of the effects/mixer overlay: set in ShowEqMixWindow and nulled in HideEqMixWindow, so
	 * onLongClicked uses it to decide whether a window is already open.
	 */
	private View m_cMainEqMixerView = null;
	private TextView m_btnEqualizer = null;
	private TextView m_btnMixer = null;
	private TextView m_btnClose = null;
	/**
	 * Check box that enables all effects, and its row; the row is visible on the equalizer tab and
	 * hidden on the mixer tab.
	 */
	private CheckBox m_cCheckEnable = null;
	private RelativeLayout m_cCheckLayout = null;

	// Stream, volume of wich is regulated by main bar
	private int m_nStream = AudioManager.STREAM_MUSIC;

	// How to behave, if volume is 0
	private int m_nActionOn0Volume = 0;

	// If this variable is true, service was stopped with StopVolumeService
	// reason (destroyed by user). So never recover if killed
	private boolean m_bDestroy = false;

	// This listener receives canges of global volume
	private VolumeChangeReceiver m_cChangeListener = new VolumeChangeReceiver();

	/**
	 * Updates the main bar when a stream volume changes outside the bar, deciding which broadcasts
	 * count by the same stream mode that SetVolume uses to write volumes. In all-streams mode any
	 * change shows the music level. In multiple-streams mode only a change to the stream that the
	 * current audio mode drives counts, and in single-stream mode only the configured stream does.
	 * Levels of streams other than music are converted to the bar's music scale through BarLevel.
	 */
	private class VolumeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If volume changes
			String str = intent.getAction();
			// The receiver is registered only for this action, but the action is still checked; a
			// missing stream extra gives -3 and is skipped.
			if( str != null && str.equalsIgnoreCase(VOLUME_CHANGED_ACTION) ) {
				int nStream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -3);
				if( nStream != -3 ) {
					// The switch is on the configured mode, not on the stream named in the
					// broadcast.
					switch( m_nStream ) {
						// The music level needs no rescaling, since the bar's max is the music
						// stream's max.
						case -1: // All streams
						{
							// Any stream contains same value
							m_cZoomView.setProgress(m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
						}
						break;

						// Mirrors the audio-mode choice in SetVolume so the bar follows the stream
						// it would set; in any other audio mode the bar is left as is.
						case -2: // Multiple streams
						{
							switch( m_cAudioManager.getMode() )
							{
								case AudioManager.MODE_IN_CALL:
								{
									if( nStream == AudioManager.STREAM_VOICE_CALL ){
										// For example, voice call at 3 of 5 on a bar with max 15
										// shows as 9.
										m_cZoomView.setProgress(BarLevel(nStream));
									}
								}
								break;

								case AudioManager.MODE_RINGTONE:
								{
									if( nStream == AudioManager.STREAM_RING ){
										m_cZoomView.setProgress(BarLevel(nStream));
									}
								}
								break;

								case AudioManager.MODE_NORMAL:
								{
									// Music changes update the bar while music is playing, ring
									// changes while it is not.
									if( m_cAudioManager.isMusicActive() ? nStream == AudioManager.STREAM_MUSIC
											: nStream == AudioManager.STREAM_RING ) {
										m_cZoomView.setProgress(BarLevel(nStream));
									}
								}
								break;
							}
						}
						break;

						default: // Single stream
						{
							// Broadcasts for any other stream leave the bar unchanged.
							if( m_nStream == nStream ) {
								m_cZoomView.setProgress(BarLevel(nStream));
							}
						}
						break;
					}
				}
			}
		}
	};

	// This runnable makes bar blend within some seconds
	private Runnable m_cRunnableBlending = new Runnable() {
		@Override
		public void run() {
			// Each tick lowers the alpha by 5 more, clamped at 0; with a main alpha of 100 the bar
			// is gone after 20 ticks, about two seconds.
			m_nAlphaMinus += 5;
			int nAlpha = Math.max(0, Color.alpha(m_nColor)-m_nAlphaMinus);
			m_cZoomView.setProceedColor( Color.argb(
				nAlpha,
				Color.red(m_nColor),
				Color.green(m_nColor),
				Color.blue(m_nColor)));
			// The background fades by the same offset, so a weaker background reaches 0 first and
			// stays there.
			m_cZoomView.setRemainColor(Color.argb(
				Math.max(0, Color.alpha(m_nBGColor)-m_nAlphaMinus),
				Color.red(m_nBGColor),
				Color.green(m_nBGColor),
				Color.blue(m_nBGColor)));
			m_cZoomView.invalidate();
			// Only the main colour's alpha decides when the ticks stop; a background alpha above
			// the main one is left at the difference.
			if( nAlpha == 0 )
			{
				// Force stopping
				m_cHandler.removeCallbacks(m_cRunnableBlending);
			}
			else
			{
				// Continue
				m_cHandler.postDelayed(m_cRunnableBlending, 100);
			}
		}
	};

	// Runnable, that turns off TextView with text indicating percent
	private Runnable m_cRunnablePercentOff = new Runnable() {
		@Override
		public void run() {
			// Nulling the field lets the next SetVolume create and add a fresh label window. A label
			// whose window was refused has no parent and is not removed.
			if( m_cPercentTV != null && m_cPercentTV.getParent() != null ) {
				m_cWM.removeView(m_cPercentTV);
			}
			m_cPercentTV = null;
		}
	};

    /**
     * Parameter lists used by onCreate to look up startForeground(int, Notification),
     * stopForeground(boolean) and setForeground(boolean) by reflection.
     */
    private static final Class<?>[] mSetForegroundSignature = new Class[] {boolean.class};
    private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};

    /**
     * Filled by onCreate: either the startForeground/stopForeground pair or, when that pair is not
     * found, setForeground; the others stay null.
     */
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused across calls to the compat methods.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Invokes the method on this service and discards any exception, including the
     * NullPointerException from a null method, so a failed foreground change goes unreported.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (Exception e) {
        }
	}

    /**
     * Calls startForeground with the id and notification when onCreate found it, otherwise
     * setForeground(true); the id and notification are ignored on that fallback path.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
        	mStartForegroundArgs[0] = Integer.valueOf(id);
        	mStartForegroundArgs[1] = notification;
        	invokeMethod(mStartForeground, mStartForegroundArgs);
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.TRUE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

    /**
     * Counterpart of startForegroundCompat: calls stopForeground(true) when available, logging a
     * failure as a warning, and otherwise setForeground(false); the id is not used on either path.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
        	mStopForegroundArgs[0] = Boolean.TRUE;
            try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (Exception e) {
		        Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
            return;
        }

        // Fall back on the old API.
        mSetForegroundArgs[0] = Boolean.FALSE;
        invokeMethod(mSetForeground, mSetForegroundArgs);
    }

	/**
	 * Looks up the foreground methods once per instance. If both startForeground and
	 * stopForeground are found it returns early and mSetForeground stays null. Otherwise it looks
	 * up setForeground and throws IllegalStateException if that is missing too, which aborts
	 * creation of the service.
	 */
	@Override
	public void onCreate() {
	    try {
	        mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
	        mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
	        return;
	    } catch (Exception e) {
	        // Running on an older platform.
	    	mStopForeground = null;
	        mStartForeground = null;
	    }
	    try {
	        mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
	    } catch (Exception e) {
	        throw new IllegalStateException(
	                "OS doesn't have Service.startForeground OR Service.setForeground!");
	    }
	}

	/**
	 * When the service is destroyed without having handled ACTION_STOP, it sets a one-shot alarm
	 * that sends a broadcast with a fixed action two seconds later on the elapsed-realtime clock.
	 * It also removes this instance's bar and effects window and unregisters the volume receiver.
	 * After a stop command it does nothing, since handleCommand has already cleaned up. m_cWM is
	 * null in an instance that never built its bar, and then only the alarm is set.
	 */
	@Override
	public void onDestroy() {
		Log.e("VolumeControl", "OnDestroy reached");
		// If service destroyed, but no reason was, recover it
		if( m_bDestroy == false ) {
			Log.e("VolumeControl", "OnDestroy reached but never killing service!");

			Intent in = new Intent();
			in.setAction("welretro.VolumeControl.NeverKillVolumeService");
	    	AlarmManager cAM = (AlarmManager)this.getSystemService(ALARM_SERVICE);
	    	cAM.set(
	    		AlarmManager.ELAPSED_REALTIME, 
	    		SystemClock.elapsedRealtime()+2000, 
	    		PendingIntent.getBroadcast(this, 0, in, 0));
			// Nothing stopped this instance, so its windows and receiver go with it; the restart
			// makes its own. The percent label goes on its own a second later.
			if( m_cWM != null ) {
				if( m_cLayout.getParent() != null ) {
					m_cWM.removeView(m_cLayout);
				}
				HideEqMixWindow();
				unregisterReceiver(m_cChangeListener);
			}
		}
	}

	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Entry point on platforms that predate onStartCommand; because onStartCommand is overridden
	 * without calling super, each start is handled only once on newer platforms.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	/**
	 * START_STICKY lets the system recreate the service after a kill and call this with a null
	 * intent, which handleCommand treats as a reason to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
        return START_STICKY;
	}

	/**
	 * This method instantiates all required variables and appends bar to
	 * activity
	 * @param intent
	 * Intent, with messages from main activity
	 */
	public void handleCommand(Intent intent) {
		// A null intent comes from a sticky restart. m_bDestroy stays false here, so onDestroy
		// after stopSelf still sets the delayed broadcast.
		if( intent == null ) {
			Log.e("VolumeControl", "Intent is null,service was restarted. Killing");
			stopSelf();
		} else {
			// Fields, caring in activity must be read from preferences
			String strAction = intent.getAction();
			// Pending fade and label callbacks are removed first, because the label runnable calls
			// m_cWM.removeView and m_cWM is nulled further down.
			if( strAction != null && strAction.equalsIgnoreCase(ACTION_STOP) ) {
				// Terminate service
				m_cHandler.removeCallbacks(m_cRunnableBlending);
				m_cHandler.removeCallbacks(m_cRunnablePercentOff);
				// A window that was refused has no parent and is not removed.
				if( m_cWM != null ) {
					if( m_cLayout.getParent() != null ) {
						m_cWM.removeView(m_cLayout);
					}
					if( m_cPercentTV != null && m_cPercentTV.getParent() != null ) {
						m_cWM.removeView(m_cPercentTV);
					}
				}
				HideEqMixWindow();
				// Each effect is disabled and released in its own try, so one failure does not
				// keep the others; the fields are nulled regardless, and the next Initialize
				// creates new objects.
				try {
					if( m_cEqualizer != null ) {
						InvokeHelper.InvokeMethod(m_cEqualizer, "setEnabled", false);
						InvokeHelper.InvokeMethod(m_cEqualizer, "release");
					}
				} catch (Exception ex) {
				}
				m_cEqualizer = null;
				try {
					if( m_cBass != null ) {
						InvokeHelper.InvokeMethod(m_cBass, "setEnabled", false);
						InvokeHelper.InvokeMethod(m_cBass, "release");
					}
				} catch (Exception ex) {
				}
				m_cBass = null;
				try {
					if( m_cVirtualizer != null ) {
						InvokeHelper.InvokeMethod(m_cVirtualizer, "setEnabled", false);
						InvokeHelper.InvokeMethod(m_cVirtualizer, "release");
					}
				} catch (Exception ex) {
				}
				m_cVirtualizer = null;
				// A null m_cWM makes a later start skip removing the old bar, and m_bDestroy tells
				// onDestroy that this stop was requested.
				m_cWM = null;
				m_bDestroy = true;
				// Unregistering a receiver that is not registered throws, and that is ignored
				// here.
				try {
					unregisterReceiver(m_cChangeListener);
				} catch (Exception ex) {
				}
				stopSelf();
			} else {
				// The previous bar is removed first so that repeated start commands do not stack
				// overlay windows. A bar whose window was refused has no parent and is not removed.
				if( m_cWM != null && m_cLayout.getParent() != null ) {
					m_cWM.removeView(m_cLayout);
				}
				m_cWM = null;
				Initialize();
				// Cleared so that a later destroy without a stop command is recovered in
				// onDestroy.
				m_bDestroy = false;
				// Only ACTION_START moves the service to the foreground; other non-stop actions
				// just rebuild the bar.
				if( strAction != null && strAction.equalsIgnoreCase(ACTION_START) ) {
					// Any other non-stop action only rebuilds the bar. After going foreground, an
					// intent with ACTION_STOP is sent to FakeService, not to this service.
					startForegroundCompat(R.string.app_name, new Notification());
				    Intent cIntent = new Intent(this, FakeService.class);
				    cIntent.setAction(ACTION_STOP);
			     	this.startService(cIntent);
				}
			}
		}
	}

	/**
	 * Rebuilds the main bar from the "Common" preferences: it reads layout, colours and behaviour,
	 * creates a new FrameLayout and ZoomView, sizes and places the overlay by the Gravity value,
	 * and adds it. It then sets the bar to the music range and level, creates any missing effects,
	 * restores the saved effect and stream levels, and closes any effects window, which saves the
	 * state again. Finally it registers the volume receiver. For Length 50 on a 1280-pixel-high
	 * screen, an edge bar is 1280*0.75 = 960 px and a corner or centre bar is 1280*1.0/3, about
	 * 426 px.
	 */
	private void Initialize() {
		// Read values from shared preferences
		SharedPreferences cPrefs = this.getSharedPreferences("Common", MODE_PRIVATE);
		m_nOrientation = cPrefs.getInt("Gravity", 0);
		int nSize = cPrefs.getInt("Size", 12);
		int nBarType = cPrefs.getInt("Bar type", 0);
		m_nBGColor = cPrefs.getInt("Background color", Color.argb(64, 0, 0, 0));
		m_nColor = cPrefs.getInt("Main color", Color.argb(100, 0, 255, 224));
		m_nSelColor = cPrefs.getInt("Active color", m_nSelColor);
		m_nBackColor = cPrefs.getInt("Inactive color", m_nBackColor);
		m_bAutoHide = cPrefs.getBoolean("Auto hide", false);
		m_bShowSystemToast = cPrefs.getBoolean("Show notification", false);
		m_bPlaySystemSound = cPrefs.getBoolean("Sound notification", false);
		int nXPos = cPrefs.getInt("Horizontal offset", 0);
		int nYPos = cPrefs.getInt("Vertical offset", 0);
		boolean bFullScreen = cPrefs.getBoolean("Fullscreen", false);
		m_nStream = cPrefs.getInt("Stream type", -2);
		m_nActionOn0Volume = cPrefs.getInt("Action on 0 volume", 0);
		int nLeng = cPrefs.getInt("Length", 50);
		// Add main layout and main view
		m_cLayout = new FrameLayout(this);
		m_cZoomView = new ZoomView(this);
		m_cZoomView.setOnZoomViewValueChanged(this);
		m_cZoomView.setMax(0xFF);
		m_cZoomView.setProceedColor(m_nColor);
		m_cZoomView.setRemainColor(m_nBGColor);
		m_cZoomView.setBarType(nBarType);
		m_cLayout.addView(m_cZoomView);
		// The bar never takes key focus and takes touches only inside its own bounds, so the
		// window underneath keeps receiving input.
		int nFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Fullscreen lets the window be laid out over the whole screen, including the area under
		// the status bar.
		if( bFullScreen ) {
			nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			nFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		}
		m_cWM = (WindowManager)getSystemService(WINDOW_SERVICE);
		LayoutParams lp = new WindowManager.LayoutParams(
			LayoutParams.WRAP_CONTENT, 
			LayoutParams.WRAP_CONTENT,
			LayoutParams.TYPE_SYSTEM_ERROR, 
			nFlags, 
			PixelFormat.TRANSLUCENT);
		lp.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		Display cDisplay = m_cWM.getDefaultDisplay();
		int nDisplayWidth = cDisplay.getWidth();
		int nDisplayHeight = cDisplay.getHeight();
		// Values 0–3 are edge-filling bars of 50–100% of the screen for Length 0–100, and 4–15 are
		// bars at a corner or centre of one sixth to one half. The right and bottom placements (2,
		// 3, 10–15) set inverse. Any other value keeps WRAP_CONTENT and the default gravity.
		switch( m_nOrientation ) {
			case 0: // Left
			{
				lp.gravity = Gravity.LEFT|Gravity.FILL_VERTICAL;
				lp.height = (int)(nDisplayHeight*(0.5f+0.005f*nLeng));
				lp.width = nSize;
				m_cZoomView.setInverse(false);
			}
			break;

			case 1: // Top
			{
				lp.gravity = Gravity.TOP|Gravity.FILL_HORIZONTAL;
				lp.width = (int)(nDisplayWidth*(0.5f+0.005f*nLeng));
				lp.height = nSize;
				m_cZoomView.setInverse(false);
			}
			break;

			case 2: // Right
			{
				lp.gravity = Gravity.RIGHT|Gravity.FILL_VERTICAL;
				lp.height = (int)(nDisplayHeight*(0.5f+0.005f*nLeng));
				lp.width = nSize;
				m_cZoomView.setInverse(true);
			}
			break;

			case 3: // Bottom
			{
				lp.gravity = Gravity.BOTTOM|Gravity.FILL_HORIZONTAL;
				lp.width = (int)(nDisplayWidth*(0.5f+0.005f*nLeng));
				lp.height = nSize;
				m_cZoomView.setInverse(true);
			}
			break;

			case 4: // Left vertical
			{
				lp.gravity = Gravity.TOP|Gravity.LEFT;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(false);
			}
			break;

			case 5: // Left vertical
			{
				lp.gravity = Gravity.CENTER|Gravity.LEFT;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(false);
			}
			break;

			case 6: // Left vertical
			{
				lp.gravity = Gravity.BOTTOM|Gravity.LEFT;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(false);
			}
			break;

			case 7: // Top horizontal
			{
				lp.gravity = Gravity.TOP|Gravity.LEFT;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(false);
			}
			break;

			case 8: // Top horizontal
			{
				lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(false);
			}
			break;

			case 9: // Top horizontal
			{
				lp.gravity = Gravity.TOP|Gravity.RIGHT;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(false);
			}
			break;

			case 10: // Right vertical
			{
				lp.gravity = Gravity.TOP|Gravity.RIGHT;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(true);
			}
			break;

			case 11: // Right vertical
			{
				lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(true);
			}
			break;

			case 12: // Right vertical
			{
				lp.gravity = Gravity.RIGHT|Gravity.BOTTOM;
				lp.width = nSize;
				lp.height = (int)(nDisplayHeight*(0.5f+0.01f*nLeng)/3.0f);
				m_cZoomView.setInverse(true);
			}
			break;

			case 13: // Bottom horizontal
			{
				lp.gravity = Gravity.BOTTOM|Gravity.LEFT;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(true);
			}
			break;

			case 14: // Bottom horizontal
			{
				lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(true);
			}
			break;

			case 15: // Bottom horizontal
			{
				lp.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				lp.width = (int)(nDisplayWidth*(0.5f+0.01f*nLeng)/3.0f);
				lp.height = nSize;
				m_cZoomView.setInverse(true);
			}
			break;

			default:
			break;
		}
		// With a gravity set, x and y are offsets from the anchored edge.
		lp.x = nXPos;
		lp.y = nYPos;
		// If the window is refused, the exception is ignored and the bar stays without a parent,
		// which every removeView path checks.
		try {
			m_cWM.addView(m_cLayout, lp);
		} catch (Exception ex) {
		}
		// If bar was viewed, refresh it's call-backs and counters
		m_cZoomView.setEnabled(true);
		m_cZoomView.setClickable(true);
		m_nAlphaMinus = 0;
		if( m_cAudioManager == null ) {
			m_cAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		}
		// The bar max is always the music stream's max, even when another stream is driven;
		// BarLevel and SetStreamVolume convert between this scale and each stream's own range.
		m_cZoomView.setMax(m_cAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// Besides drawing the bar, this writes the current music level to the streams chosen by
		// m_nStream; in all-streams mode every listed stream takes the music level, and the
		// percent label may appear.
		SetVolume(m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		
		// Get options for main bar
		m_cZoomView.EnableLongClick(cPrefs.getBoolean("Enable EqMix", true));
		if( cPrefs.getBoolean("Reaction delay", false) ) {
			m_cZoomView.setReactionDelay(1000);
		} else {
			m_cZoomView.setReactionDelay(0);
		}
		try {
			// The effects are created only when missing, so they survive bar rebuilds. The
			// equalizer has its own try, while bass and virtualizer share one, so a bass failure
			// also skips the virtualizer.
			if( m_cEqualizer == null ) {
				m_cEqualizer = InvokeHelper.CreateObject("android.media.audiofx.Equalizer", 0, 0);
			}
		} catch (Exception ex) {
		}
		// Get audio effects, that may be helpefull
		try {
			if( m_cBass == null ) {
				m_cBass = InvokeHelper.CreateObject("android.media.audiofx.BassBoost", 0, 0);
			}
			if( m_cVirtualizer == null ) {
				m_cVirtualizer = InvokeHelper.CreateObject("android.media.audiofx.Virtualizer", 0, 0);
			}
		} catch (Exception ex) {
		}
		// Read last settings of audio effects and stream bars
		ReadEqMixState();
		// Hide additional Audio effects screens
		HideEqMixWindow();
		
		// Register for change volume listener,
		// because volume may be changed outside application
		IntentFilter cFilter = new IntentFilter();
		cFilter.addAction(VOLUME_CHANGED_ACTION);
		// Registered on every Initialize; the stop path and onDestroy unregister it.
		registerReceiver(m_cChangeListener, cFilter);
	}

	/**
	 * Applies a bar value, on the music scale, to the streams picked by m_nStream, then redraws
	 * the bar and restarts the fade. Feedback is either the system volume UI or, when that is off,
	 * the percent label. With all streams, only music gets the UI and sound flags. In
	 * multiple-streams mode the audio mode picks the stream, and an audio mode other than in-call,
	 * ringtone or normal sets nothing. bUseRingMode marks that a ring stream was written, which
	 * enables the zero-volume ringer action.
	 */
	private void SetVolume(int nVolume) {
		if( m_cAudioManager == null ) {
			m_cAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		}
		int nFlag = 0;
		boolean bUseRingMode = false;
		// Three ways to tell about volume regulation
		// OSD, from android
		// toast, create here
		// Play sound, was set in application setings
		if( m_bShowSystemToast ) {
			nFlag |= AudioManager.FLAG_SHOW_UI;
		} else {
			// Disable custom toast over all views
			m_cHandler.removeCallbacks(m_cRunnablePercentOff);
			if( m_cPercentTV == null ) {
				m_cPercentTV = new TextView(this);
				LayoutParams lp = new WindowManager.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_SYSTEM_OVERLAY, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
					PixelFormat.TRANSLUCENT);
				lp.gravity = Gravity.CENTER;
				m_cPercentTV.setTextSize(50);
                m_cPercentTV.setTextColor(m_nColor);
				// If m_cWM is null, the NullPointerException is caught here as well, and the label
				// is never attached.
				try {
					// As with the bar, a refused window is ignored and the label is not shown.
					m_cWM.addView(m_cPercentTV, lp);
				} catch (Exception ex) {
				}
			}
			// For example, 9 with a bar max of 15 shows "60%"; integer division truncates, so 1 of
			// 15 shows "6%".
			m_cPercentTV.setText(String.format("%d%%", nVolume*100/m_cZoomView.getMax()));
			m_cHandler.postDelayed(m_cRunnablePercentOff, 1000);
		}
		if( m_bPlaySystemSound ) {
			nFlag |= AudioManager.FLAG_PLAY_SOUND;
		}
		try {
			if( m_nStream == -1 ) { // All streams
				SetStreamVolume(AudioManager.STREAM_MUSIC, nVolume, nFlag);
				SetStreamVolume(AudioManager.STREAM_ALARM, nVolume, 0);
				SetStreamVolume(AudioManager.STREAM_DTMF, nVolume, 0);
				SetStreamVolume(AudioManager.STREAM_NOTIFICATION, nVolume, 0);
				SetStreamVolume(AudioManager.STREAM_RING, nVolume, 0);
				SetStreamVolume(AudioManager.STREAM_SYSTEM, nVolume, 0);
				SetStreamVolume(AudioManager.STREAM_VOICE_CALL, nVolume, 0);
				bUseRingMode = true;
			} else if( m_nStream == -2 ) {
				switch( m_cAudioManager.getMode() ) {
					case AudioManager.MODE_IN_CALL:
					{
						SetStreamVolume(AudioManager.STREAM_VOICE_CALL, nVolume, nFlag);
					}
					break;
	
					case AudioManager.MODE_RINGTONE:
					{
						SetStreamVolume(AudioManager.STREAM_RING, nVolume, nFlag);
						bUseRingMode = true;
					}
					break;
	
					case AudioManager.MODE_NORMAL:
					{
						if( m_cAudioManager.isMusicActive() ) {
							SetStreamVolume(AudioManager.STREAM_MUSIC, nVolume, nFlag);
						}
						else {
							SetStreamVolume(AudioManager.STREAM_RING, nVolume, nFlag);
							bUseRingMode = true;
						}
					}
					break;

					default:
					break;
				}
			} else {
				SetStreamVolume(m_nStream, nVolume, nFlag);
				bUseRingMode = m_nStream == AudioManager.STREAM_RING;
			}
		} catch (Exception ex) {
		}
		try {
			// Action 1 sets vibrate, 2 sets silent, and any other non-zero value sets normal at
			// volume 0; a non-zero volume always restores the normal ringer mode while an action
			// is set.
			if( bUseRingMode && m_nActionOn0Volume != 0 ) {
				if( nVolume == 0 ) {
					switch( m_nActionOn0Volume ) {
						case 1: {
							m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						}
						break;
						
						case 2: {
							m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						}
						break;

						default: {
							m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						}
						break;
					}
				} else {
					m_cAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
			}
		} catch (Exception ex) {
		}
		m_cZoomView.setProgress(nVolume);
		m_nAlphaMinus = 0;
		m_cHandler.removeCallbacks(m_cRunnableBlending);
		// With m_nAlphaMinus just reset, this only rules out a fully transparent main colour, for
		// which the fade would have nothing to do.
		if( m_nAlphaMinus < Color.alpha(m_nColor) ) {
			if( m_bAutoHide )
				m_cHandler.postDelayed(m_cRunnableBlending, 100);
		}
	}

	/**
	 * The stream's level on the main bar, which has the music stream's max; the inverse of the
	 * scaling in SetStreamVolume.
	 */
	private int BarLevel(int nStream) {
		// Integer division truncates: 4 of 7 on a bar with max 15 gives 60/7 = 8.
		return m_cAudioManager.getStreamVolume(nStream)*m_cZoomView.getMax()/m_cAudioManager.getStreamMaxVolume(nStream);
	}

	/**
	 * Scales a bar value to the stream's own range, capped at that stream's maximum, and sets it;
	 * bar 9 of 15 on a stream with max 7 gives 63/15 = 4. Any exception is printed and swallowed,
	 * so SetVolume continues with the remaining streams.
	 */
	private void SetStreamVolume(int nStream, int nVolume, int nFlag) {
		try {
			int nStreamVolume = Math.min((m_cAudioManager.getStreamMaxVolume(nStream)*nVolume)/m_cZoomView.getMax(), m_cAudioManager.getStreamMaxVolume(nStream));
			m_cAudioManager.setStreamVolume(nStream, nStreamVolume, nFlag);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the effects/mixer overlay as a square window whose side is 80% of the shorter screen
	 * side, so 480x800 gives 384x384. It wires the three tab buttons and the check box to this
	 * service. On SDK 9 (Gingerbread) and later it opens on the equalizer tab; otherwise it hides
	 * that tab and shows the mixer. m_cMainEqMixerView is assigned before addView, so it is
	 * already non-null if the window is refused.
	 */
	private void ShowEqMixWindow() {
		// Get display metrics (if screen is rotated, width and height will exchange)
		Display cDisplay = m_cWM.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		cDisplay.getMetrics(metrics);
		// So, just get minimal value for all we need width and height
		int nFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		int nWidth = (int) Math.min(metrics.widthPixels*0.8f, metrics.heightPixels*0.8f);
		int nHeight = nWidth;
		LayoutParams lp = new WindowManager.LayoutParams(
			nWidth,
			nHeight,
			LayoutParams.TYPE_SYSTEM_ERROR, 
			nFlags, 
			PixelFormat.TRANSLUCENT);
		lp.screenBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		// Create main view
		LayoutInflater cMainLayout = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		m_cMainEqMixerView = cMainLayout.inflate(R.layout.equalizer, null);
		m_cWM.addView(m_cMainEqMixerView, lp);
		m_cMainLayout = (LinearLayout)m_cMainEqMixerView.findViewById(R.id.linearLayoutEqualizer);
		m_btnEqualizer = (TextView)m_cMainEqMixerView.findViewById(R.id.textViewEqualizer);
		m_btnMixer = (TextView)m_cMainEqMixerView.findViewById(R.id.textViewMixer);
		m_btnClose = (TextView)m_cMainEqMixerView.findViewById(R.id.textViewClose);
		m_cCheckEnable = (CheckBox)m_cMainEqMixerView.findViewById(R.id.checkBoxEnable);
		m_cCheckLayout = (RelativeLayout)m_cMainEqMixerView.findViewById(R.id.relativeCheckBox);
		m_btnEqualizer.setOnClickListener(this);
		m_btnMixer.setOnClickListener(this);
		m_btnClose.setOnClickListener(this);
		m_btnClose.setBackgroundColor(m_nBackColor);
		m_cCheckEnable.setOnCheckedChangeListener(this);
		if( GetSDKVersion() >= Build.VERSION_CODES.GINGERBREAD ) {
			CreateAllEqViews(m_cMainLayout);
		} else {
			m_btnEqualizer.setVisibility(View.GONE);
			CreateAllMixViews(m_cMainLayout);
		}
	}

	/**
	 * Closes the effects window and shows the main bar again. removeView failures, such as no
	 * window open or a null m_cWM, are ignored, so Initialize, the stop path and onDestroy can all
	 * call it. It then saves the effect and stream state and clears m_cMainEqMixerView so a long
	 * click can reopen the window.
	 */
	private void HideEqMixWindow() {
		// Remove from main window additional views
		try {
			m_cZoomView.setVisibility(View.VISIBLE);
			m_cWM.removeView(m_cMainEqMixerView);
		} catch (Exception ex) {
		}
		// Do not forget to save state, because next time bar will recreate it
		SaveEqMixState();
		// Reset fields
		m_cMainEqMixerView = null;
	}

	/**
	 * Switches the window to the mixer tab: it highlights Mixer, hides the effects check box row
	 * and adds one bar per stream in a fixed order. It hides the main bar while the mixer is
	 * shown; CreateAllEqViews and HideEqMixWindow make it visible again.
	 */
	private void CreateAllMixViews(LinearLayout cLayout) {
		// Remove all views, reset button colors
		cLayout.removeAllViews();
		m_btnEqualizer.setBackgroundColor(m_nBackColor);
		m_btnMixer.setBackgroundColor(m_nSelColor);
		m_btnClose.setBackgroundColor(m_nBackColor);
		m_btnClose.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
		m_btnMixer.setTextColor(Color.rgb(Color.red(m_nBackColor), Color.green(m_nBackColor), Color.blue(m_nBackColor)));
		m_btnEqualizer.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
		// Create mixer seekers
		m_cCheckLayout.setVisibility(View.GONE);
		AddMixStream(cLayout, AudioManager.STREAM_SYSTEM);
		AddMixStream(cLayout, AudioManager.STREAM_MUSIC);
		AddMixStream(cLayout, AudioManager.STREAM_RING);
		AddMixStream(cLayout, AudioManager.STREAM_NOTIFICATION);
		AddMixStream(cLayout, AudioManager.STREAM_ALARM);
		AddMixStream(cLayout, AudioManager.STREAM_VOICE_CALL);
		AddMixStream(cLayout, AudioManager.STREAM_DTMF);
		m_cZoomView.setVisibility(View.GONE);
	}

	/**
	 * Adds one bar column for a stream, scaled to that stream's own range, unlike the main bar.
	 * onValueChanged reads the negated stream id in the tag. STREAM_VOICE_CALL, id 0, gets tag 0,
	 * which is still treated as a stream there, since only tags above 0 are equalizer bands.
	 */
	private void AddMixStream(LinearLayout cLayout, int nStream) {
		// Create vertical view with margins and colors
		LayoutInflater cLi = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View cParent = cLi.inflate(R.layout.onebar, null);
		final android.widget.LinearLayout.LayoutParams cParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
		cLayout.addView(cParent, cParams);
		TextView cTVTitle = (TextView)cParent.findViewById(R.id.textViewTitle);
		TextView cTVValue = (TextView)cParent.findViewById(R.id.textViewValue);
		cParent.setBackgroundColor(m_nBackColor);
		switch( nStream ) {
			case AudioManager.STREAM_SYSTEM:
			{
				cTVTitle.setText(R.string.System);
			}
			break;

			case AudioManager.STREAM_MUSIC:
			{
				cTVTitle.setText(R.string.Music);
			}
			break;

			case AudioManager.STREAM_RING:
			{
				cTVTitle.setText(R.string.Ring);
			}
			break;

			case AudioManager.STREAM_VOICE_CALL:
			{
				cTVTitle.setText(R.string.VoiceCall);
			}
			break;

			case AudioManager.STREAM_NOTIFICATION:
			{
				cTVTitle.setText(R.string.Notification);
			}
			break;

			case AudioManager.STREAM_ALARM:
			{
				cTVTitle.setText(R.string.Alarm);
			}
			break;

			case AudioManager.STREAM_DTMF:
			{
				cTVTitle.setText(R.string.DTMF);
			}
			break;
		}
		ZoomView cZoomView = (ZoomView)cParent.findViewById(R.id.zoomView);
		// Negative stream value marks a mixer bar
		cZoomView.setTag(-nStream);
		cZoomView.setBarType(ZoomView.SOLIDBAR);
		cZoomView.setMax(m_cAudioManager.getStreamMaxVolume(nStream));
		int nValue = m_cAudioManager.getStreamVolume(nStream);
		cTVValue.setText(String.format("%d", nValue));
		cZoomView.setProgress(nValue);
		cZoomView.setOnZoomViewValueChanged(this);
		cZoomView.setProceedColor(m_nColor);
		cZoomView.setRemainColor(m_nBGColor);
		cParent.findViewById(R.id.linearLayoutLeftMarging).setBackgroundColor(m_nSelColor);
		cParent.findViewById(R.id.linearLayoutRightMarging).setBackgroundColor(m_nSelColor);
		cParent.findViewById(R.id.linearLayoutTopMarging).setBackgroundColor(m_nSelColor);
		cParent.findViewById(R.id.linearLayoutBottomMarging).setBackgroundColor(m_nSelColor);
		cTVTitle.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
		cTVValue.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
	}

	/**
	 * Adds a 0–1000 strength bar when bass boost exists and reports strength support, tagging it
	 * with the effect object itself; a reflection failure is printed.
	 */
	private void AddBassBoost(LinearLayout cLayout) {
		if( m_cBass != null ) {
			try
			{
				if( convBoolean(InvokeHelper.InvokeMethod(m_cBass, "getStrengthSupported")) ) {
					// Create vertical view with margins and colors
					LayoutInflater cLi = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					View cParent = cLi.inflate(R.layout.onebar, null);
					final android.widget.LinearLayout.LayoutParams cParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
					cLayout.addView(cParent, cParams);
					TextView cTVTitle = (TextView)cParent.findViewById(R.id.textViewTitle);
					TextView cTVValue = (TextView)cParent.findViewById(R.id.textViewValue);
					cTVTitle.setText(R.string.Bass);
					ZoomView cZoomView = (ZoomView)cParent.findViewById(R.id.zoomView);
					cZoomView.setTag(m_cBass);
					cZoomView.setBarType(ZoomView.SOLIDBAR);
					cZoomView.setMax(1000);
					short shValue = convShort(InvokeHelper.InvokeMethod(m_cBass, "getRoundedStrength"));
					cTVValue.setText(String.format("%d", shValue));
					cZoomView.setProgress(shValue);
					cZoomView.setOnZoomViewValueChanged(this);
					cZoomView.setProceedColor(m_nColor);
					cZoomView.setRemainColor(m_nBGColor);
					cParent.setBackgroundColor(m_nBackColor);
					cTVTitle.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cTVValue.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cParent.findViewById(R.id.linearLayoutLeftMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutRightMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutTopMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutBottomMarging).setBackgroundColor(m_nSelColor);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same as AddBassBoost for the virtualizer: a 0–1000 bar tagged with the effect object, added
	 * only when strength is supported.
	 */
	private void AddVirtualizer(LinearLayout cLayout) {
		if( m_cVirtualizer != null ) {
			try
			{
				if( convBoolean(InvokeHelper.InvokeMethod(m_cVirtualizer, "getStrengthSupported")) ) {
					// Create vertical view with margins and colors
					LayoutInflater cLi = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
					View cParent = cLi.inflate(R.layout.onebar, null);
					final android.widget.LinearLayout.LayoutParams cParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
					cLayout.addView(cParent, cParams);
					TextView cTVTitle = (TextView)cParent.findViewById(R.id.textViewTitle);
					TextView cTVValue = (TextView)cParent.findViewById(R.id.textViewValue);
					cTVTitle.setText(R.string.Virtualizer);
					ZoomView cZoomView = (ZoomView)cParent.findViewById(R.id.zoomView);
					cZoomView.setTag(m_cVirtualizer);
					cZoomView.setBarType(ZoomView.SOLIDBAR);
					cZoomView.setMax(1000);
					short shValue = convShort(InvokeHelper.InvokeMethod(m_cVirtualizer, "getRoundedStrength"));
					cTVValue.setText(String.format("%d", shValue));
					cZoomView.setProgress(shValue);
					cZoomView.setOnZoomViewValueChanged(this);
					cZoomView.setProceedColor(m_nColor);
					cZoomView.setRemainColor(m_nBGColor);
					cParent.setBackgroundColor(m_nBackColor);
					cTVTitle.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cTVValue.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cParent.findViewById(R.id.linearLayoutLeftMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutRightMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutTopMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutBottomMarging).setBackgroundColor(m_nSelColor);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// If Equalizer is supported by phone, add to view all sliders
	private void CreateAllEqViews(LinearLayout cLayout) {
		// Remove all views, reset button colors
		cLayout.removeAllViews();
		// Made visible again because the mixer tab hides the main bar.
		m_cZoomView.setVisibility(View.VISIBLE);
		m_btnEqualizer.setBackgroundColor(m_nSelColor);
		m_btnMixer.setBackgroundColor(m_nBackColor);
		m_btnClose.setBackgroundColor(m_nBackColor);
		m_btnClose.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
		m_btnMixer.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
		m_btnEqualizer.setTextColor(Color.rgb(Color.red(m_nBackColor), Color.green(m_nBackColor), Color.blue(m_nBackColor)));
		// Add 1. Bass boost
		AddBassBoost(cLayout);
		// Add 2. Virtualizer
		AddVirtualizer(cLayout);
		// Add 3. All equalizer sliders
		if( m_cEqualizer != null ) {
			try
			{
				// Band columns follow the bass and virtualizer columns. The band level range is in
				// millibels; for example, -1500..1500 becomes a bar running from 0 to 3000.
				short nCount = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getNumberOfBands"));
				short[] shArLevels = (short []) InvokeHelper.InvokeMethod(m_cEqualizer, "getBandLevelRange");
				LayoutInflater cInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				for( short n = 0 ; n < nCount ; n++ ) {
					// Create vertical view with margins and colors
					View cParent = cInflater.inflate(R.layout.onebar, null);
					final android.widget.LinearLayout.LayoutParams cParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f);
					cLayout.addView(cParent, cParams);
					TextView cTVTitle = (TextView)cParent.findViewById(R.id.textViewTitle);
					TextView cTVValue = (TextView)cParent.findViewById(R.id.textViewValue);
					// getCenterFreq is in milliHertz, so 0.001 gives Hz: 60000 shows as "60 Hz".
					// The boxed result goes through String.valueOf before parsing.
					cTVTitle.setText(String.format("%.0f Hz", 0.001f*Float.valueOf(String.valueOf(InvokeHelper.InvokeMethod(m_cEqualizer, "getCenterFreq", n)))));
					ZoomView cZoomView = (ZoomView)cParent.findViewById(R.id.zoomView);
					// Positive tag is band number plus one
					cZoomView.setTag(n+1);
					cZoomView.setBarType(ZoomView.SOLIDBAR);
					cZoomView.setMax(shArLevels[1]-shArLevels[0]);
					short shValue = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getBandLevel", n));
					// The text is the level in dB (millibels/100), so -300 shows "-3 dB". The bar
					// then gets the level minus the range minimum: with -1500 as minimum, -300
					// becomes 1200.
					cTVValue.setText(String.format("%.0f dB", 0.01f*shValue));
					shValue -= shArLevels[0];
					cZoomView.setProgress(shValue);
					cZoomView.setOnZoomViewValueChanged(this);
					cZoomView.setProceedColor(m_nColor);
					cZoomView.setRemainColor(m_nBGColor);
					cParent.setBackgroundColor(m_nBackColor);
					cTVTitle.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cTVValue.setTextColor(Color.rgb(Color.red(m_nSelColor), Color.green(m_nSelColor), Color.blue(m_nSelColor)));
					cParent.findViewById(R.id.linearLayoutLeftMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutRightMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutTopMarging).setBackgroundColor(m_nSelColor);
					cParent.findViewById(R.id.linearLayoutBottomMarging).setBackgroundColor(m_nSelColor);
				}
				// Set check box state
				m_cCheckLayout.setVisibility(View.VISIBLE);
				cLayout.findViewById(R.id.linearLayoutLeftMarging).setBackgroundColor(m_nSelColor);
				cLayout.findViewById(R.id.linearLayoutRightMarging).setBackgroundColor(m_nSelColor);
				cLayout.findViewById(R.id.linearLayoutTopMarging).setBackgroundColor(m_nSelColor);
				m_cCheckLayout.setBackgroundColor(m_nBackColor);
				m_cCheckEnable.setTextColor(m_nSelColor);
				// The box shows only the equalizer's enabled state, while toggling it applies to
				// all three effects.
				m_cCheckEnable.setChecked(convBoolean(InvokeHelper.InvokeMethod(m_cEqualizer, "getEnabled"))); 
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Handles user changes on any bar. The main bar restores its full colours, so a faded bar
	 * reappears, and then goes through SetVolume. Other bars are told apart by tag: a BassBoost or
	 * Virtualizer object sets that effect's strength. A positive integer n sets equalizer band n-1
	 * to the progress plus the range minimum, so 1200 with minimum -1500 gives -300 mB, shown as
	 * "-3 dB". Any other integer is a negated stream id, and the raw progress is the new volume.
	 * Changes not marked as from the user are ignored.
	 */
	@Override
	public void onValueChanged(ZoomView cZoomView, boolean bFromUser) {
		if( bFromUser ) {
			if( cZoomView == m_cZoomView ) {
				// Main bar
				m_cZoomView.setProceedColor(m_nColor);
				m_cZoomView.setRemainColor(m_nBGColor);
				SetVolume(m_cZoomView.getProgress());
			} else {
				// All other
				// Get stream, used for these bar
				Object cBass = null;
				Object cVirtualizer = null;
				try {
					Object oTag = cZoomView.getTag();
					Class<?> cClass = oTag.getClass();
					if( cClass.getName().equalsIgnoreCase("android.media.audiofx.BassBoost") ) {
						cBass = oTag;
					}
					if( cClass.getName().equalsIgnoreCase("android.media.audiofx.Virtualizer") ) {
						cVirtualizer = oTag;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					View cParent = (View) cZoomView.getParent();
					TextView cTVValue = (TextView)cParent.findViewById(R.id.textViewValue);
					if( cBass != null ) {
						// Is it bass boost?
						short shValue = (short) cZoomView.getProgress();
						InvokeHelper.InvokeMethod(cBass, "setStrength", shValue);
						cTVValue.setText(String.format("%d", shValue));
					} else 
					if( cVirtualizer != null ) {
						// Maybe it is virtualizer?
						short shValue = (short) cZoomView.getProgress();
						InvokeHelper.InvokeMethod(cVirtualizer, "setStrength", shValue);
						cTVValue.setText(String.format("%d", shValue));
					} else	{
						// Does it equal to negative stream value?
						int nTag = integerFromObject(cZoomView.getTag());
						if( nTag > 0 && m_cEqualizer != null ) {
							// Is it Equalizer
							short nBand = (short) nTag;
							nBand--;
							short[] shArLevels = (short[]) InvokeHelper.InvokeMethod(m_cEqualizer, "getBandLevelRange");
							short shValue = (short) cZoomView.getProgress();
							shValue += shArLevels[0]; 
							InvokeHelper.InvokeMethod(m_cEqualizer, "setBandLevel", nBand, shValue);
							cTVValue.setText(String.format("%.0f dB", 0.01f*shValue));
						} else {
							int nStream = -nTag;
							int nValue = cZoomView.getProgress();
							int nFlag = 0;
							if( m_bShowSystemToast ) {
								nFlag |= AudioManager.FLAG_SHOW_UI;
							}
							if( m_bPlaySystemSound ) {
								nFlag |= AudioManager.FLAG_PLAY_SOUND;
							}
							m_cAudioManager.setStreamVolume(nStream, nValue, nFlag);
							cTVValue.setText(String.format("%d", nValue));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The Equalizer and Mixer buttons rebuild the content of m_cMainLayout; Close goes through
	 * HideEqMixWindow, which also saves state.
	 */
	@Override
	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.textViewEqualizer:
			{
				CreateAllEqViews(m_cMainLayout);
			}
			break;

			case R.id.textViewMixer:
			{
				CreateAllMixViews(m_cMainLayout);
			}
			break;

			case R.id.textViewClose:
			{
				HideEqMixWindow();
			}
			break;
		}
	}

	/**
	 * Opens the effects window only when none is open, so repeated long clicks do not stack
	 * windows.
	 */
	@Override
	public void onLongClicked(ZoomView cZoomView) {
		if( m_cMainEqMixerView == null ) {
			ShowEqMixWindow();
		}
	}

	/**
	 * The single check box enables or disables all three effects together and saves state straight
	 * away; only the equalizer's enabled flag is stored and later restored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch( buttonView.getId() ) {
			case R.id.checkBoxEnable:
			{
				try {
					if( m_cEqualizer != null ) {
						InvokeHelper.InvokeMethod(m_cEqualizer, "setEnabled", isChecked);
					}
					InvokeHelper.InvokeMethod(m_cBass, "setEnabled", isChecked);
					InvokeHelper.InvokeMethod(m_cVirtualizer, "setEnabled", isChecked);
					SaveEqMixState();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Save state of audio effects and stream bars
	 */
	private void SaveEqMixState() {
		try {
			SharedPreferences.Editor cPrefs = this.getSharedPreferences("Common", MODE_PRIVATE).edit();
			if( m_cEqualizer != null ) {
				// Keys are "Band n level" with zero-based band numbers and values in millibels;
				// ReadEqMixState reads the same keys.
				short nBands = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getNumberOfBands"));
				for( short n = 0 ; n < nBands ; ++n ) {
					short shValue = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getBandLevel", n));
					cPrefs.putInt(String.format("Band %d level", n), shValue);
				}
				cPrefs.putBoolean("Equalizer enabled", convBoolean(InvokeHelper.InvokeMethod(m_cEqualizer, "getEnabled")));
			}
			if( m_cBass != null ) {
				short shValue = convShort(InvokeHelper.InvokeMethod(m_cBass, "getRoundedStrength"));
				cPrefs.putInt("Bass level", shValue);
			}
			if( m_cVirtualizer != null ) {
				short shValue = convShort(InvokeHelper.InvokeMethod(m_cVirtualizer, "getRoundedStrength"));
				cPrefs.putInt("Virtualizer level", shValue);
			}
			// Stream levels are stored in each stream's own units under "Stream <id> level".
			// Everything goes into one commit at the end, so an exception anywhere, for example
			// with m_cAudioManager not yet set, writes nothing.
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_SYSTEM), m_cAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_MUSIC), m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_RING), m_cAudioManager.getStreamVolume(AudioManager.STREAM_RING));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_ALARM), m_cAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_NOTIFICATION), m_cAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_VOICE_CALL), m_cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			cPrefs.putInt(String.format("Stream %d level", AudioManager.STREAM_DTMF), m_cAudioManager.getStreamVolume(AudioManager.STREAM_DTMF));
			cPrefs.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies the saved effect and stream levels, using each current value as the default so a
	 * missing key writes back what is already set. Stream volumes are set with no flags, so
	 * restoring shows no UI and plays no sound. The first exception stops the rest of the restore,
	 * and it is printed.
	 */
	private void ReadEqMixState() {
		try {
			SharedPreferences cPrefs = this.getSharedPreferences("Common", MODE_PRIVATE);
			if( m_cEqualizer != null ) {
				short nBands = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getNumberOfBands"));
				for( short n = 0 ; n < nBands ; n++ ) {
					short shValue = convShort(InvokeHelper.InvokeMethod(m_cEqualizer, "getBandLevel", n));
					shValue = (short) cPrefs.getInt(String.format("Band %d level", n), shValue);
					InvokeHelper.InvokeMethod(m_cEqualizer, "setBandLevel", n, shValue);
				}
				boolean bEnable = convBoolean(InvokeHelper.InvokeMethod(m_cEqualizer, "getEnabled"));
				bEnable = cPrefs.getBoolean("Equalizer enabled", bEnable); 
				InvokeHelper.InvokeMethod(m_cEqualizer, "setEnabled", bEnable);
			}
			if( m_cBass != null ) {
				short shValue = convShort(InvokeHelper.InvokeMethod(m_cBass, "getRoundedStrength"));
				shValue = (short) cPrefs.getInt("Bass level", shValue);
				InvokeHelper.InvokeMethod(m_cBass, "setStrength", shValue);
			}
			if( m_cVirtualizer != null ) {
				short shValue = convShort(InvokeHelper.InvokeMethod(m_cVirtualizer, "getRoundedStrength"));
				shValue = (short) cPrefs.getInt("Virtualizer level", shValue);
				InvokeHelper.InvokeMethod(m_cVirtualizer, "setStrength", shValue);
			}
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_SYSTEM), m_cAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_MUSIC), m_cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_RING, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_RING), m_cAudioManager.getStreamVolume(AudioManager.STREAM_RING)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_ALARM), m_cAudioManager.getStreamVolume(AudioManager.STREAM_ALARM)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_NOTIFICATION), m_cAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_VOICE_CALL), m_cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)), 0);
			m_cAudioManager.setStreamVolume(AudioManager.STREAM_DTMF, cPrefs.getInt(String.format("Stream %d level", AudioManager.STREAM_DTMF), m_cAudioManager.getStreamVolume(AudioManager.STREAM_DTMF)), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Utilitary method, converts object to short
	 * using intermediate String class
	 */
	private short convShort(Object o) {
		// Works for any value whose text parses as a short; a null gives "null" and throws
		// NumberFormatException.
		return Short.valueOf(String.valueOf(o));
	}
	
	/**
	 * Ultimate method for getting SDK version on all platforms
	 * @return
	 * SDK Version
	 */
	private int GetSDKVersion() {
		int nVersion = 0;
		try {
			// Read by reflection; if the field is missing the result stays 0, and ShowEqMixWindow
			// then picks the mixer-only layout.
			nVersion = Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (Exception e1) {
		}
		return nVersion;
	}

	/**
	 * Utilitary method, gracefully converts object to boolean
	 * using intermediate String class
	 */
	private boolean convBoolean(Object o) {
		// Boolean.valueOf(String) is true only for "true" in any letter case, so null or any other
		// text gives false rather than throwing.
		return Boolean.valueOf(String.valueOf(o));
	}

	/**
	 * Utilitary method, gracefully converts object to integer
	 * using intermediate String class
	 */
	private int integerFromObject(Object o1) {
		// A tag whose text is not an integer throws NumberFormatException, which onValueChanged
		// catches and prints.
		return Integer.valueOf(String.valueOf(o1));
	}
}
