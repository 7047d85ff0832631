package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.xrgraphics_lib.R;

/**
  * An editText (android.support.v7.widget.AppCompatEditText)
  * with a customizable typeface and prefix text fixed.
  * The typeface for the text in the editText is set according to the font attribute
  * defined in the resources.
  */

public class TypefacedEditTextPrefix extends TypefacedEditText  {

    private String mPrefix;
    private String mText;

    private int mMaxLength;
    private int mPrefixLength;

    /**
      * Constructor
      * @param context Application context
      * @param attrs AttributeSet
      * @param defStyle Default style
      */
    public TypefacedEditTextPrefix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
      * Constructor
      * @param context Application context
      * @param attrs AttributeSet
      */
    public TypefacedEditTextPrefix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
      * Constructor
      * @param context Application context
      */
    public TypefacedEditTextPrefix(Context context) {
        super(context);
    }

    /**
      * Initialisation of the typefaced editText with prefix
      * @param context
      * @param attrs
      */
    @Override
    protected void init(Context context,AttributeSet attrs) {
        // The typeface is set up by the parent before the prefix settings are read.
        super.init(context, attrs);

        mPrefix = null;
        // Integer.MAX_VALUE means no length limit.
        mMaxLength = Integer.MAX_VALUE;

        TypedArray tyArray =  context.obtainStyledAttributes(attrs, R.styleable.TypefacedEditTextPrefix);

        if (tyArray != null) {
            int c = tyArray.getIndexCount();
            for(int i = 0; i < c; i++){
                int attr = tyArray.getIndex(i);

                if(attr ==  R.styleable.TypefacedEditTextPrefix_prefix) {
                    mPrefix = tyArray.getString(R.styleable.TypefacedEditTextPrefix_prefix);
                } else if(attr ==  R.styleable.TypefacedEditTextPrefix_maxLength) {
                    mMaxLength = tyArray.getInteger(R.styleable.TypefacedEditTextPrefix_maxLength, Integer.MAX_VALUE);
                }
            }
            tyArray.recycle();
        }

        // A missing prefix becomes "". The prefix length is then 0, and the watcher below does
        // nothing.
        mPrefix = (mPrefix == null) ? "" : mPrefix;
        mPrefixLength = mPrefix.length();

        // The XML limit counts only user text, so the prefix is added to it. For example, a
        // 3-character prefix with maxLength 9 gives a limit of 12.
        if(mMaxLength != Integer.MAX_VALUE )
                mMaxLength += mPrefixLength;


        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // With no prefix, the text is left entirely as the user typed it.
                if(charSequence == null || mPrefixLength <= 0)
                        return;
                // When the first character is typed into an empty field, the prefix is put in
                // front of it.
                if(charSequence.length() == 1 && i2 > 0) {
                    mText = charSequence.toString();
                    setText(mPrefix+mText);
                    setSelection(getText().length());
                } else if(charSequence.length() == mPrefixLength && mPrefix.equals(charSequence.toString())) {
                    mText = "";
                    setText(mText);
                    setSelection(getText().length());
                } else if(charSequence.length() > 0 && !charSequence.toString().startsWith(mPrefix)) {
                    setText(mPrefix+mText);
                    setSelection(getText().length());
                } else if(charSequence.length() > mMaxLength) {
                    mText = charSequence.subSequence(mPrefixLength, mMaxLength).toString();
                    setText(mPrefix+mText);
                    setSelection(getText().length());
                } else if(charSequence.length() > mPrefixLength ){
                    mText = charSequence.subSequence(mPrefixLength, getText().length()).toString();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {

        // This keeps mText in step with any programmatic change. A null value is stored as "".
        mText  = text == null ? "" : text.toString();
        super.setText(text, type);
    }

    /**
      * Obtain the prefix of typefaced EditText
      * return  Prefix of the typefaced EditText
      */
    public String getPrefix() {
        return mPrefix;
    }

    /**
      * Obtain the text, either as shown in the view or as stored by this EditText
      * @param fromView true to read the text from the view
      * return String
      */
    public String getText(boolean fromView) {
        // With true, the result is the displayed text including the prefix; with false, it is the
        // stored mText.
        return fromView == true ? getText().toString() : mText;
    }

}
