/*
 * A colour dialog with one seek bar per channel and a preview view whose background follows them.
 * The constructor sets the bars from the given colour's red, green and blue parts and paints the
 * preview once before it attaches itself as listener to all three bars, so each later move
 * repaints the preview from all three. OK builds an opaque colour from the bars and hands it to
 * the listener, so the starting colour's alpha is dropped.
 */
package welretro.VolumeControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

/**
 * Lets the user set a colour by its red, green and blue parts, starting from the given colour.
 * OK hands the opaque colour to the listener; Cancel changes nothing.
 */
public class RGBColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener
{
	public interface OnColorChangedListener
	{
		void colorChanged( int color );
	}

	private SeekBar m_cRed, m_cGreen, m_cBlue;
	private View m_cColor;

	public RGBColorPickerDialog( Context context, final OnColorChangedListener listener, int color )
	{
		super( context );
		View cView = getLayoutInflater().inflate( R.layout.rgbcolorpicker, null );
		m_cColor = cView.findViewById( R.id.ViewColor );
		m_cRed = (SeekBar)cView.findViewById( R.id.SeekBarRed );
		m_cGreen = (SeekBar)cView.findViewById( R.id.SeekBarGreen );
		m_cBlue = (SeekBar)cView.findViewById( R.id.SeekBarBlue );
		m_cRed.setProgress( Color.red( color ) );
		m_cGreen.setProgress( Color.green( color ) );
		m_cBlue.setProgress( Color.blue( color ) );
		// onProgressChanged ignores its arguments and reads all three bars, so this null call
		// paints the starting colour; without it the preview would not show that colour until a
		// bar moved.
		onProgressChanged( null, 0, false );
		m_cRed.setOnSeekBarChangeListener( this );
		m_cGreen.setOnSeekBarChangeListener( this );
		m_cBlue.setOnSeekBarChangeListener( this );
		setView( cView );
		setButton( BUTTON_POSITIVE, context.getString( android.R.string.ok ), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				// Color.rgb always sets alpha 0xFF: bars at 0x10, 0xD3 and 0x30 give 0xFF10D330,
				// and any transparency is left to the caller.
				listener.colorChanged( Color.rgb( m_cRed.getProgress(), m_cGreen.getProgress(), m_cBlue.getProgress() ) );
			}
		} );
		// With a null listener the button only dismisses the dialog, so the bars' values are
		// discarded.
		setButton( BUTTON_NEGATIVE, context.getString( android.R.string.cancel ), (DialogInterface.OnClickListener)null );
	}

	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
	{
		m_cColor.setBackgroundColor( Color.rgb( m_cRed.getProgress(), m_cGreen.getProgress(), m_cBlue.getProgress() ) );
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar )
	{
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar )
	{
	}
}
