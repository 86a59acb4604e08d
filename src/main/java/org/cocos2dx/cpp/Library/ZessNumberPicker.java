/*
 * Extends the platform NumberPicker to restyle its built-in text field and selection divider. The
 * constructor tints the divider black, then reads the optional textSize attribute from the
 * ZessNumberPicker styleable into the textSize field. Each addView overload passes the new child
 * to updateView, which gives any EditText child black 35 sp text.
 */
package org.cocos2dx.cpp.Library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.ColorInt;

import com.zemita.sw.zess.scoreboard.R;

import java.lang.reflect.Field;

public class ZessNumberPicker extends NumberPicker{
    //Context
    Context mContext;
    
    //AttributeSet
    AttributeSet mAttrs;
    
    //TextSize
    float textSize = 35.0f;
    
    //Number TypeFace
    Typeface type ;
    
    public ZessNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // divider
        setDividerColor(Color.BLACK);
        
        mContext = context;
        mAttrs = attrs;
        
        TypedArray attrArray = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.ZessNumberPicker, 0, 0);
        
        initByAttributes(attrArray);
        
        attrArray.recycle();
        
    }
    
    @Override
    public void addView(View child) {
    	super.addView(child);
    	
    	// Re-reads the XML attributes on each single-argument add, resetting textSize and
    	// overwriting any value set earlier through setTextSize.
    	TypedArray attrArray = mContext.getTheme().obtainStyledAttributes(mAttrs, R.styleable.ZessNumberPicker, 0, 0); 
    	
    	initByAttributes(attrArray); 
    	
    	attrArray.recycle();
    	
    	updateView(child);
    }
    
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
    	super.addView(child, index, params);
    	
    	updateView(child);
    }
    
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
    	super.addView(child, params);
    	
    	updateView(child);
    }
    
    /**
     * TextView.setTextSize(float) takes scaled pixels, so the text is 35 sp whatever the textSize
     * field holds.
     */
    private void updateView(View child) {
        if(child instanceof EditText){
            ((EditText)child).setTextSize(35);
            ((EditText)child).setTextColor(Color.BLACK);
        }
    }
    
    public void setTextSize(int size){
        this.textSize = size;
    }
    
    public void setDividerColor(@ColorInt int color) {
        try {
            // mSelectionDivider is a private field of the platform NumberPicker reached by
            // reflection; if it is missing or null, the exception is swallowed and the divider
            // keeps its default look.
            Field pf = NumberPicker.class.getDeclaredField("mSelectionDivider");
            pf.setAccessible(true);
            Drawable divider = (Drawable) pf.get(this);
            divider.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            divider.invalidateSelf();
            this.postInvalidate();
        } catch (Exception e) {
        }
    }
    
    /**
     * getDimension returns the attribute converted to pixels, while the 35 fallback is used as it
     * is.
     */
    protected void initByAttributes(TypedArray attrArray) { 
    	// The default 35 is used when the attribute is not set.
    	textSize = attrArray.getDimension(R.styleable.ZessNumberPicker_textSize, 35);
    	
    }

}
