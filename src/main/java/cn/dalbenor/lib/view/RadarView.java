package cn.dalbenor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import cn.dalbenor.lib.util.ThreadHelper;

public class RadarView extends FrameLayout {

	public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";
	public volatile boolean _running = false;
	private int _currentAngle = 0;
	private RADAR_DIRECTION direction = RADAR_DIRECTION.CLOCK_WISE;
	public enum RADAR_DIRECTION {CLOCK_WISE,ANTI_CLOCK_WISE}
	private Paint _paint;
	private Matrix _matrix;
	private int _heavyThemeColor = Color.parseColor("#006666");
	private int _lightThemeColor = Color.parseColor("#f8f8f8");
	
	public RadarView(Context context) {
		this(context, null);
	}

	public RadarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	private AttributeSet _attrs;
	public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this._attrs = attrs;
		initView(context, attrs);
	}

    private int dip_to_px(float value) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int)(value * metrics.density + 0.5f);
    }
    
    private int _viewSize_px = 317;
    
	private void initView(Context context, AttributeSet attrs) {
		setBackgroundColor(Color.TRANSPARENT);
		
		_paint = new Paint();
		_paint.setColor(_heavyThemeColor);
		_paint.setAntiAlias(true);
		
		// Centred on the size that onMeasure will give, since no measure pass may have run yet.
		Shader shader = new SweepGradient(_viewSize_px / 2,_viewSize_px / 2,_lightThemeColor,_heavyThemeColor); 
		_paint.setShader(shader); 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The whole canvas is rotated before the circle is drawn, so the sweep gradient appears to
		// turn.
		canvas.concat(_matrix);
		canvas.drawCircle(getMeasuredWidth()/2, getMeasuredHeight()/2, getMeasuredWidth()/2, _paint); 
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored, so the view is always a square of _viewSize_px.
		setMeasuredDimension(_viewSize_px, _viewSize_px);
	}

	public void setDirection(RADAR_DIRECTION direction) {
		this.direction = direction;
	}

	public void setViewSize(int value){
	    this._viewSize_px = dip_to_px(value);
	    // Rebuilds the paint and shader after the size change, and lays the view out again.
	    initView(getContext(), this._attrs);
	    requestLayout();
	}
	
	private volatile Thread _scanThread;

	public void start() {
		// A thread that is no longer the latest one ends at its next check.
		Thread t = _scanThread = new ScanThread(this);
		t.setName("radar");
		// set before starting so the scan loop does not exit immediately
		_running = true;
		t.start();
	}
	
	public void stop(){
		_running = false;
	}

	protected class ScanThread extends Thread {
		private RadarView view;

		ScanThread(RadarView view) {
			this.view = view;
		}

		@Override
		public void run() {
			// stop() takes effect at the next check, and steps already posted still run.
			while (_running && _scanThread == this) {
				// Angle and matrix updates are posted to the UI thread, so only that thread
				// touches _currentAngle and _matrix.
				view.post(new Runnable() {
					@Override
					public void run() {
						_currentAngle += 1;
						_matrix = new Matrix();
						float degree = 0;
						if (direction == RADAR_DIRECTION.CLOCK_WISE) {
							degree = _currentAngle;
						} else {
							degree = -_currentAngle;
						}
						_matrix.preRotate(degree, getMeasuredWidth()/2, getMeasuredHeight()/2);
						view.invalidate();
					}
				});
				// Each pass posts one step of 1 degree and then sleeps 5 ms, so a full turn takes
				// at least about 1.8 s.
				ThreadHelper.sleep(5);
			}
		}
	}
}
