/*
 * Shows a modal value picker in one of three formats chosen by mFormatType: 0 for a decimal with
 * one fractional digit, 1 for minutes and seconds, 2 for a bounded integer. Each constructor only
 * stores settings in fields. onCreate later picks the layout by mCurrResolution, wires the buttons
 * and calls initBodyUI, which shows either the two-picker row or the one-picker row and loads
 * their ranges and values. The get*Value methods read the pickers back, so they depend on onCreate
 * having already run.
 */
package org.cocos2dx.cpp.Library;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zemita.sw.zess.scoreboard.R;

import java.lang.reflect.Field;

import org.cocos2dx.cpp.Utils;

public class SettingDialog extends Dialog 
{
	private TextView mTitleView; 

	private Button mLeftButton;
	private Button mRightButton;
	
	private String mTitle;
	
	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;
	
	/**
	 * 1 selects the small layout and 35 dp picker text; 2 selects the large layout and 70 dp text.
	 */
	private int mCurrResolution;
	
	//float value
	private int mLeftVal;//float left value
	private int mRightVal;//float right value
	
	private int mLeftMax;
	private int mRightMax;
	
	private float mFloatVal;
	
	
	
	//Int value
	private int mCurrVal;//int only 
	private int mSingleMin;
	private int mSigleMax;
	
	
	
	//Format Type
	private int mFormatType;
	
	private LinearLayout layoutDouble;//double layout
	private LinearLayout layoutSingle;//single layout
	private ZessNumberPicker left_num;//number picker of left
	private ZessNumberPicker right_num;//number picker of right
	private ZessNumberPicker single_num;//number picker of center
	private ImageView colon;
	private ImageView point;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//translucent background 
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); 
		// A fresh LayoutParams replaces the window's attributes, and FLAG_DIM_BEHIND with 0.8
		// darkens the screen behind the dialog.
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.8f;
		getWindow().setAttributes(lp);
		
		// The content view has to be set here, before the findViewById calls below, so those
		// lookups search the chosen layout.
		if(mCurrResolution == 1){
			setContentView(R.layout.dialog_setting_s);
		}else if(mCurrResolution == 2){
			setContentView(R.layout.dialog_setting_l);			
		}
		
		mTitleView = findViewById(R.id.text_title);
		mLeftButton = findViewById(R.id.btn_left);
		mRightButton = findViewById(R.id.btn_right);
		mTitleView.setText(mTitle);
		
	    //the right button gets a listener only when both listeners are set
		if((mLeftClickListener != null) && (mRightClickListener != null)){
			mLeftButton.setOnClickListener(mLeftClickListener);
			mRightButton.setOnClickListener(mRightClickListener);
		}else if((mLeftClickListener != null) && (mRightClickListener == null)){
			mLeftButton.setOnClickListener(mLeftClickListener);
		}
		
		
	
		initBodyUI();
		
		
	}
	
	private void initBodyUI(){
		layoutDouble = findViewById(R.id.layout_double);
		left_num = findViewById(R.id.left_num);
		right_num = findViewById(R.id.right_num);
		point = findViewById(R.id.point);
		colon = findViewById(R.id.colon);
		
		layoutSingle = findViewById(R.id.layout_single);
		single_num = findViewById(R.id.sigle_num);
		
		// The two-picker row serves both the float and the time format; only the separator
		// differs, a point for 0 and a colon for 1.
		if(mFormatType == 2){//int
			layoutDouble.setVisibility(View.GONE);
			layoutSingle.setVisibility(View.VISIBLE);
			
			setSingleNum();
		}else if(mFormatType == 1){//time
			layoutDouble.setVisibility(View.VISIBLE);
			layoutSingle.setVisibility(View.GONE);
			
			point.setVisibility(View.GONE);
			colon.setVisibility(View.VISIBLE);
			
			setDoubleNum();
		}else if(mFormatType == 0){//float 
			layoutDouble.setVisibility(View.VISIBLE);
			layoutSingle.setVisibility(View.GONE);
			
			point.setVisibility(View.VISIBLE);
			colon.setVisibility(View.GONE);
			
			setDoubleNum();
		}
		
		// Sizes are converted from dp to pixels and passed to ZessNumberPicker.setTextSize, which
		// stores them in its textSize field.
		if(mCurrResolution == 1){
			left_num.setTextSize(Utils.PixelFromDP(getContext(), 35));
			right_num.setTextSize(Utils.PixelFromDP(getContext(), 35));
			single_num.setTextSize(Utils.PixelFromDP(getContext(), 35));
		}else if(mCurrResolution == 2){
			left_num.setTextSize(Utils.PixelFromDP(getContext(), 70));
			right_num.setTextSize(Utils.PixelFromDP(getContext(), 70));
			single_num.setTextSize(Utils.PixelFromDP(getContext(), 70));
		}
		
	}
	
	private void setSingleNum(){
		
		// The bounds are set before the value, so setValue is applied against the new range.
		single_num.setMaxValue(mSigleMax);
		single_num.setMinValue(mSingleMin);
		single_num.setValue(mCurrVal);
		// Wrapping is off for spans under three, e.g. min 1 and max 3 give 2, so the wheel stops
		// at its ends instead of cycling.
		if (mSigleMax - mSingleMin < 3) {
			single_num.setWrapSelectorWheel(false);
		}else{
			single_num.setWrapSelectorWheel(true);
		}
	}
	
	private void setDoubleNum(){

		// Both halves start their range at 0; only the upper bounds come from the constructor.
		left_num.setMaxValue(mLeftMax);
		left_num.setMinValue(0);
		left_num.setValue(mLeftVal);
		left_num.setWrapSelectorWheel(true);	
		

		right_num.setMaxValue(mRightMax);
		right_num.setMinValue(0);
		right_num.setValue(mRightVal);
		right_num.setWrapSelectorWheel(true);	
	}
	
	public float getFloatValue(){
		// Recombines the halves into one decimal: left 3 and right 7 give (30 + 7) / 10f = 3.7.
		return (left_num.getValue()*10 + right_num.getValue())/10f;
	}
	
	public Utils.TIME getTimeValue(){
		// TIME is an inner class of Utils, so creating it needs an enclosing Utils instance.
		Utils.TIME time = new Utils().new TIME();
		
		time.min = left_num.getValue(); 
		time.sec = right_num.getValue();
		
		return time;
	} 
	
	public int getIntValue(){
		return single_num.getValue();
	}

	/**
	 * Sets no format type, so mFormatType stays 0 and the float row is shown with both picker
	 * bounds left at 0.
	 */
	public SettingDialog(Context context, int currResolution, String title, View.OnClickListener leftListener){
		super(context, R.style.DialogAppTheme);
		
		mCurrResolution = currResolution;
		mTitle = title;
		mLeftClickListener = leftListener;
	}
	
	public SettingDialog(Context context, int currResolution, String title, int leftVal, int rightVal,
			int formatType, int leftMax, int rightMax,
			View.OnClickListener leftListener, View.OnClickListener rightListener){
		super(context, R.style.DialogAppTheme);
		mCurrResolution = currResolution;
		mTitle = title;
		mFormatType = formatType;
		
		mLeftVal = leftVal;
		mRightVal = rightVal;
		
		mLeftMax = leftMax;
		mRightMax = rightMax;
		
	
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}
	
	/**
	 * Example: val 12.5 gives v = 125, so the left picker starts at 12 and the right at 5; digits
	 * past the first decimal are cut off by the int cast.
	 */
	public SettingDialog(Context context, int currResolution, String title,
			float val, int formatType, int leftMax, int rightMax,
			View.OnClickListener leftListener, View.OnClickListener rightListener){
		super(context, R.style.DialogAppTheme);
		
		mCurrResolution = currResolution;
		mTitle = title;
		mFormatType = formatType;
		
		mLeftMax = leftMax;
		mRightMax = rightMax;
		
	
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
		
		//split the value into integer part and first decimal digit
		int v = (int)(val*10);
		mLeftVal = v/10;
		mRightVal = v%10;
		
		
	}
	
	/**
	 * Forces format type 2, so only the single picker is shown, bounded by min and max and
	 * starting at val.
	 */
	public SettingDialog(Context context, int currResolution, String title,
			int val, int min, int max, View.OnClickListener leftListener, View.OnClickListener rightListener){
		super(context, R.style.DialogAppTheme);
		
		mCurrResolution = currResolution;
		mTitle = title;
		
		
		mCurrVal = val;
		mFormatType = 2;
		
		mSigleMax = max;
		mSingleMin = min;
	
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}
	/**
	 * Searches only the fields declared directly on ZessNumberPicker for one named
	 * mSelectionDivider. On a match it sets that field to a solid ColorDrawable of the given color
	 * and stops; reflection errors are only printed.
	 */
	private void setDividerColor(ZessNumberPicker picker, int color) {

	    Field[] pickerFields = ZessNumberPicker.class.getDeclaredFields();
	    for (Field pf : pickerFields) {
	        if (pf.getName().equals("mSelectionDivider")) {
	            pf.setAccessible(true);
	            try {
	                ColorDrawable colorDrawable = new ColorDrawable(color);
	                pf.set(picker, colorDrawable);
	            } catch (IllegalArgumentException e) {
	                e.printStackTrace();
	            } catch (Resources.NotFoundException e) {
	                e.printStackTrace();
	            } catch (IllegalAccessException e) {
	                e.printStackTrace();
	            }
	            break;
	        }
	    }
	}
	
}
