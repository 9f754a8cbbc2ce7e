package kr.co.belvano.web2app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class for wrapping text in Android Views. Given text and a maxWidth,
 * this view will compute one or more text line strings, along with the 
 * expected height of the view given the required number of lines.
 */
public class CustomTextView extends TextView {
    
    /** Object for doing text measurement. */
    private Paint paint;
    /** Maximum number of pixels for wrapping text. */
    private int wrapWidth = 0;
    /** List of strings to be measured for height and rendering. */
    private List<String> wrappedLines = new ArrayList<String>();
    
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /** 
     * Wrap the text to the given width (when positive) and return a height:
     * the given height if non-zero, otherwise the total height of the wrapped
     * lines, plus vertical padding and a small margin.
     */
    private int computeWrappedHeight(String text, int width, int height) {
        paint = getPaint();
        
        // Match paint setup to that in this TextView
        paint.setColor(getTextColors().getDefaultColor());
        paint.setTextSize(getTextSize());
        
        int measuredHeight = height;
        if (width > 0) {            
            // Wrap text to maxWidth, accounting for padding
        	wrapWidth = width - getPaddingLeft() - getPaddingRight();
            
        	wrappedLines.clear();
        	int index;
            do {
                index = paint.breakText(text, true, wrapWidth, null);
                if (index > 0) {
                    wrappedLines.add(text.substring(0, index));
                    text = text.substring(index);
                    if (height == 0) {
                        measuredHeight += getLineHeight();
                    }
                }
            } while (index > 0);
        }
        // Estimate height, accounting for padding
        return (int) (measuredHeight + (getPaddingTop() + getPaddingBottom() + 5.0F));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft();
        float y = getPaddingTop() + getLineHeight();
        for (String line : wrappedLines) {
            canvas.drawText(line, x, y, paint);
            y += getLineHeight();
        }
    }

   @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : 0;
        int wrappedHeight = computeWrappedHeight(getText().toString(), desiredWidth, desiredHeight);
        setMeasuredDimension(desiredWidth, desiredHeight != 0 ? desiredHeight : wrappedHeight);
    }
    
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
            int after) {
        computeWrappedHeight(text.toString(), getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw) {
            computeWrappedHeight(getText().toString(), w, h);
        }
    }
}
