/*
 * Draws a progress bar whose orientation follows its measured size: taller than wide fills from
 * the bottom, otherwise from the left. It paints either a rounded solid bar or a run of up to
 * twenty growing marks, with remain and proceed gradients that UpdateGradient rebuilds on measure
 * or color change. A one-finger drag sets the value from the touch position and reports it; when
 * enabled, a long hold or a multi-finger touch fires one long-click callback per gesture.
 */
package welretro.CommonCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Отображается в виде вертикального или горизонтального бара, можно задать цвет закрашиваемой и
 * еще не закрашенной части а также диапазон значений.
 */
public class ZoomView extends View
{
	/**
	 * Both callbacks run synchronously from setProgress or onTouchEvent, and onValueChanged fires
	 * on every setProgress call, even when clamping leaves the value as it was.
	 */
	public interface OnZoomViewValueChanged {
		/**
		 * Вызывается в результате вызова setProgress или при касании
		 */
		public void onValueChanged(ZoomView panel, boolean bFromUser);


		/**
		 * Вызывается в результате долгого нажатия на элемент,
		 * Если не задан обработчик, то ничего не происходит
		 */
		public void onLongClicked(ZoomView panel);
	}
	private static final int WIDTH = 10;
	public static final int SOLIDBAR = 0;
	public static final int VOLUMEBAR = 1;
	private static final int REMAIN = Color.argb(128, 49, 49, 49);
	private static final int PROCEED = Color.argb(128, 22, 237, 72);
	private static final float MAXMARKS = 20.0f;
	private int mWidth = WIDTH;
	private int mHeight;
	private int mTypeBar = VOLUMEBAR;
	/**
	 * In volume mode, true anchors the marks to the right edge of a vertical bar or the bottom
	 * edge of a horizontal one; false anchors them to the left or top edge.
	 */
	private boolean m_bInverse = true;
	private int mProgress = 0;
	/**
	 * Upper bound for setProgress and divisor when mapping progress to pixels and touches to
	 * values; changing it does not re-clamp the current progress.
	 */
	private int mMax = 100;
	private int mProceedColor = PROCEED;
	private int mRemainColor = REMAIN;
	private OnZoomViewValueChanged m_iValueChanged = null;
	private Paint m_cPaint = new Paint();
	private LinearGradient m_cGradientProceed = new LinearGradient(0, 0, 1, 1,
			new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientRemain = new LinearGradient(0, 0, 1, 1,
			new int[2], null, Shader.TileMode.REPEAT);
	/**m_bLongClick - признак того, что произошел долгий клик;
	 * пока он установлен, касания не меняют значение,
	 * сбрасывается при отпускании пальца
	 */
	private boolean m_bLongClick = false;
	private boolean m_bLongClickEnable = false;
	/**
	 * m_nReactionDelay - задержка между нажатием и началом реакции бара на касание
	 */
	private long m_nReactionDelay = 0;


	@SuppressWarnings("unused")
	public ZoomView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_cPaint.setStyle(Paint.Style.FILL);
	}


	@SuppressWarnings("unused")
	public ZoomView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_cPaint.setStyle(Paint.Style.FILL);
	}

	@SuppressWarnings("unused")
	public ZoomView(Context context)
	{
		super(context);
		m_cPaint.setStyle(Paint.Style.FILL);
	}

	public void EnableLongClick(boolean bEnable)
	{
		m_bLongClickEnable = bEnable;
	}
	
	@SuppressWarnings("unused")
	public void setReactionDelay(long lDelay)
	{
		m_nReactionDelay = lDelay; 
	}
	
	@SuppressWarnings("unused")
	public long getReactionDelay()
	{
		return m_nReactionDelay;
	}

	public boolean getInverse()
	{
		return m_bInverse;
	}
		
	public synchronized void  setInverse(boolean bInverse)
	{
		if (m_bInverse != bInverse)
		{
			m_bInverse = bInverse;
			invalidate();
		}
	}
	
	@SuppressWarnings("unused")
	public int getBarType()
	{
		return mTypeBar;
	}

	/**
	 * A type other than SOLIDBAR or VOLUMEBAR makes onDraw paint nothing beyond the base View
	 * drawing.
	 */
	public synchronized void setBarType(int nTypeBar)
	{
		if (mTypeBar != nTypeBar)
		{
			mTypeBar = nTypeBar;
			invalidate();
		}
	}
	
	@SuppressWarnings("unused")
	public int getProceedColor()
	{
		return mProceedColor;
	}
	
	/**
	 * Rebuilds both gradients for the current size but does not invalidate, so the new color shows
	 * on the next redraw.
	 */
	public synchronized void setProceedColor(int nColor)
	{
		mProceedColor = nColor;
		UpdateGradient();
	}
	
	@SuppressWarnings("unused")
	public int getRemainColor()
	{
		return mRemainColor;
	}
	
	@SuppressWarnings("unused")
	public synchronized void setRemainColor(int nColor)
	{
		mRemainColor = nColor;
		UpdateGradient();
	}

	public void setOnZoomViewValueChanged(OnZoomViewValueChanged iListener)
	{
		m_iValueChanged = iListener;
	}

	public synchronized int getProgress()
	{
		return mProgress;
	}

	/**
	 * Установка значения извне, не пользователем
	 */
	@SuppressWarnings("unused")
	public synchronized void setProgress(int progress)
	{
		setProgress(progress, false);
	}

	/**
	 * Clamps into 0..mMax and redraws only on a real change, yet always notifies: with mMax 100
	 * and progress already 100, a call with 130 clamps to 100, skips invalidate and still calls
	 * onValueChanged.
	 */
	private synchronized void setProgress(int progress, boolean bFromUser)
	{
		if (progress < 0) progress = 0;
		if (progress > mMax) progress = mMax;

		if (progress != mProgress)
		{
			mProgress = progress;
			refreshProgress();
		}

		if (m_iValueChanged != null)
			m_iValueChanged.onValueChanged(this, bFromUser);
	}

	public synchronized void setMax(int max)
	{
		mMax = max;
	}

	@SuppressWarnings("unused")
	public synchronized int getMax()
	{
		return mMax;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		//Сначала строится фон
		m_cPaint.setShader(m_cGradientRemain);
		Path cClipPath = new Path();
		float all[] = new float[8];
		//Элемент задан вертикально
		if (mWidth < mHeight)
		{
			if (mTypeBar == SOLIDBAR)
			{
				// The bar is 75 percent of the view width, offset by a quarter of that: with
				// mWidth 40 it spans x 7.5 to 37.5, and a radius of half its width rounds both
				// ends fully.
				float fWidth = mWidth * 0.75f;
				RectF rcAll = new RectF(fWidth * 0.25f, 0, 0.25f * fWidth + fWidth, mHeight);
				// Progress 25 of 100 on a 200 px view gives 50, so the fill covers y 150 to 200
				// and the background covers 0 to 150.
				float proceedHeight = (float) mProgress / (float) mMax * mHeight;
				float fRadius = rcAll.width() * 0.5f;
				all[0] = fRadius;
				all[1] = fRadius;
				all[2] = fRadius;
				all[3] = fRadius;
				all[4] = fRadius;
				all[5] = fRadius;
				all[6] = fRadius;
				all[7] = fRadius;
				cClipPath.addRoundRect(rcAll, all, Path.Direction.CW);
				// The clip is not restored, so both rectangles below are cut to the rounded
				// outline.
				canvas.clipPath(cClipPath);
				//рисуем фон
				canvas.drawRect(fWidth * 0.25f, 0, 0.25f * fWidth + fWidth, mHeight	- proceedHeight, m_cPaint);
				//Заливная часть
				m_cPaint.setShader(m_cGradientProceed);
				canvas.drawRect(fWidth * 0.25f, mHeight - proceedHeight, 0.25f
							* fWidth + fWidth, mHeight, m_cPaint);
			}
			//Если выбран режим ограниченного бара
			if (mTypeBar == VOLUMEBAR)
			{
				// With a 200 px height each step is 10 px and each mark 5 px tall; mark width
				// starts at a quarter of mWidth and grows 3.75 percent of mWidth per mark, so the
				// twentieth reaches 96.25 percent.
				float fHeightRect = 0.5f * mHeight / MAXMARKS;
				float fY = mHeight;
				float fDeltaY = mHeight / MAXMARKS;
				float fWidth = mWidth * 0.25f;
				float fDeltaWidth = (mWidth - fWidth) / MAXMARKS;

				// Progress rounds to the nearest whole mark: 37 of 100 gives 0.5 + 7.4 = 7.9, so
				// seven marks are drawn.
				int nEnd = (int) (0.5f + MAXMARKS * ((float) mProgress / (float) mMax));
				//Рисуем фон
				m_cPaint.setShader(m_cGradientRemain);
				// The remain-colored wedge covers only the filled span, from the base width at the
				// bottom edge to one width step beyond the last mark, topped level with that mark;
				// with nEnd 0 it lies below the view.
				Path cPath = new Path();
				RectF rcRound = new RectF();
				rcRound.bottom = mHeight;
				rcRound.top = rcRound.bottom - nEnd * fDeltaY + fHeightRect;
				if (m_bInverse)
				{
					rcRound.right = mWidth;
					rcRound.left = rcRound.right - (nEnd * fDeltaWidth + fWidth);
				}
				else
				{
					rcRound.left = 0;
					rcRound.right = nEnd * fDeltaWidth + fWidth;
				}
				if (m_bInverse)
				{
					cPath.moveTo(mWidth - fWidth, mHeight);
					cPath.lineTo(rcRound.right, mHeight);
				}
				else
				{
					cPath.moveTo(rcRound.left, mHeight);
					cPath.lineTo(fWidth, mHeight);
				}
				cPath.lineTo(rcRound.right, rcRound.top);
				cPath.lineTo(rcRound.left, rcRound.top);
				if (m_bInverse)
				{
					cPath.lineTo(mWidth - fWidth, mHeight);
				}
				else
				{
					cPath.lineTo(rcRound.left, mHeight);
				}
				canvas.drawPath(cPath, m_cPaint);
				//заливная часть
				m_cPaint.setShader(m_cGradientProceed);
				// Each pass moves only the edge away from the anchor; the anchored edge keeps the
				// value set for the wedge, mWidth when inverse or 0 otherwise, so marks stay flush
				// to one side.
				for (int n = 0; n < nEnd; n++)
				{
					rcRound.bottom = fY;
					rcRound.top = fY - fHeightRect;
					if (m_bInverse)
					{
						rcRound.left = rcRound.right - fWidth;
					}
					else
					{
						rcRound.right = fWidth;
					}
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaint);
					fWidth += fDeltaWidth;
					fY -= fDeltaY;
				}
			}
		}//Когда задан горизонтально
		else
		{
			if (mTypeBar == SOLIDBAR)
			{
				float fHeight = mHeight * 0.75f;
				RectF rcAll = new RectF(0, fHeight * 0.25f, mWidth, 0.25f * fHeight + fHeight);
				float fRadius = rcAll.height() * 0.5f;
				all[0] = fRadius;
				all[1] = fRadius;
				all[2] = fRadius;
				all[3] = fRadius;
				all[4] = fRadius;
				all[5] = fRadius;
				all[6] = fRadius;
				all[7] = fRadius;
				cClipPath.addRoundRect(rcAll, all, Path.Direction.CW);
				canvas.clipPath(cClipPath);
				float proceedWidth = (float) mProgress / (float) mMax * mWidth;
				//рисуем фон
				canvas.drawRect(proceedWidth, fHeight * 0.25f, mWidth, 0.25f * fHeight + fHeight, m_cPaint);
				//Заливная часть
				m_cPaint.setShader(m_cGradientProceed);
				canvas.drawRect(0, fHeight * 0.25f, proceedWidth, 0.25f * fHeight + fHeight, m_cPaint);
			}
			//Если выбран режим ограниченного бара
			if (mTypeBar == VOLUMEBAR)
			{
				float fWidth = 0.5f * mWidth / MAXMARKS;
				float fX = 0;
				float fDeltaX = mWidth / MAXMARKS;
				float fHeight = mHeight * 0.25f;
				float fDeltaHeight = (mHeight - fHeight) / MAXMARKS;

				int nEnd = (int) (0.5f + MAXMARKS * ((float) mProgress / (float) mMax));
				//Рисуем фон
				m_cPaint.setShader(m_cGradientRemain);
				Path cPath = new Path();
				RectF rcRound = new RectF();
				rcRound.left = 0;
				// Right end of the last filled mark: with mWidth 200 and nEnd 4 the step is 10 and
				// the mark width 5, so right is 40 - 5 = 35.
				rcRound.right = nEnd * fDeltaX - fWidth;
				if (m_bInverse)
				{
					rcRound.bottom = mHeight;
					rcRound.top = rcRound.bottom - (nEnd * fDeltaHeight + fHeight);
				}
				else
				{
					rcRound.top = 0;
					rcRound.bottom = rcRound.top + fHeight + nEnd * fDeltaHeight;
				}
				if (m_bInverse)
				{
					cPath.moveTo(rcRound.left, rcRound.bottom - fHeight);
					cPath.lineTo(rcRound.left, rcRound.bottom);
				}
				else
				{
					cPath.moveTo(rcRound.left, rcRound.top);
					cPath.lineTo(rcRound.left, rcRound.top + fHeight);
				}
				cPath.lineTo(rcRound.right, rcRound.bottom);
				cPath.lineTo(rcRound.right, rcRound.top);
				if (m_bInverse)
				{
					cPath.lineTo(rcRound.left, rcRound.bottom - fHeight);
				}
				else
				{
					cPath.lineTo(rcRound.left, rcRound.top);
				}
				canvas.drawPath(cPath, m_cPaint);
				//заливная часть
				m_cPaint.setShader(m_cGradientProceed);
				// As vertically, the edge left by the wedge setup, bottom at mHeight when inverse
				// or top at 0 otherwise, stays put while the other edge follows the growing
				// height.
				for (int n = 0; n < nEnd; n++)
				{
					rcRound.left = fX;
					rcRound.right = rcRound.left + fWidth;
					if (m_bInverse)
					{
						rcRound.top = rcRound.bottom - fHeight;
					}
					else
					{
						rcRound.bottom = fHeight;
					}
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaint);
					fHeight += fDeltaHeight;
					fX += fDeltaX;
				}
			}
		}
	}

	/**
	 * Takes the spec sizes whatever their mode, so wrap_content gets all the space offered;
	 * gradients are rebuilt because their span depends on the new size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);

		UpdateGradient();
		setMeasuredDimension(mWidth, mHeight);
	}

	private synchronized void refreshProgress()
	{
		invalidate();
	}
	/**
	 * Касание одним пальцем меняет значение (bFromUser = true), долгое нажатие или мультитач вызывает onLongClicked
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int nValue = -1;
		// Only a single finger that is not lifting, outside a long click and older than the
		// reaction delay changes the value, so releasing never moves the bar.
		if (event.getPointerCount() == 1 && event.getAction() != MotionEvent.ACTION_UP && !m_bLongClick
			&& (event.getEventTime() - event.getDownTime()) >= m_nReactionDelay)
		{
			if (mWidth < mHeight)
			{
				// Values grow upward: mMax 100, height 200 and y 50 give 100 * 150 / 200 = 75;
				// touches beyond the view give out-of-range values that setProgress clamps.
				nValue = getHeight() > 0 ? (int) (mMax * (getHeight() - event
					.getY()) / getHeight()) : -1;
			}
			else
			{
				nValue = getWidth() > 0 ? (int) (mMax * event.getX() / getWidth()) : -1;

			}
			setProgress(nValue, true);
		}
		//проверка длительности клика, свыше трех секунд считается долгий клик
		if (m_bLongClickEnable && !m_bLongClick && ((event.getEventTime() - event.getDownTime()) > 3000 + m_nReactionDelay
			|| (event.getPointerCount() > 1 && (event.getEventTime() - event.getDownTime()) >= m_nReactionDelay)))
		{
			m_bLongClick = true;
			if (m_iValueChanged != null)
				m_iValueChanged.onLongClicked(this);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			m_bLongClick = false;
		return true;
	}

	/**
	 * Each gradient runs across the bar, from the color at a quarter of its alpha through the full
	 * color and back, so alpha 128 gives 32 at the edges; stops are evenly spaced.
	 */
	private void UpdateGradient()
	{
		int clrMinProceed = Color.argb(Color.alpha(mProceedColor) / 4, Color
				.red(mProceedColor), Color.green(mProceedColor), Color
				.blue(mProceedColor));
		int clrMinRemain = Color.argb(Color.alpha(mRemainColor) / 4, Color
				.red(mRemainColor), Color.green(mRemainColor), Color
				.blue(mRemainColor));

		if (mWidth < mHeight)
		{
			m_cGradientProceed = new LinearGradient(0, 0, mWidth, 0,
					new int[] { 
							clrMinProceed,
							mProceedColor,
							clrMinProceed }, null, Shader.TileMode.REPEAT);
			m_cGradientRemain = new LinearGradient(0, 0, mWidth, 0,
					new int[] {
							clrMinRemain, 
							mRemainColor, 
							clrMinRemain }, null, Shader.TileMode.REPEAT);
		}
		else
		{
			m_cGradientProceed = new LinearGradient(0, 0, 0, mHeight,
					new int[] {
							clrMinProceed, 
							mProceedColor, 
							clrMinProceed }, null, Shader.TileMode.REPEAT);
			m_cGradientRemain = new LinearGradient(0, 0, 0, mHeight,
					new int[] {
							clrMinRemain, 
							mRemainColor, 
							clrMinRemain }, null, Shader.TileMode.REPEAT);
		}
	}

}
