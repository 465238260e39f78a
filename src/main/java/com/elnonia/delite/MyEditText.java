/*
 * Text field that caps its content at 21 UTF-8 bytes, rolling back to the last accepted text
 * whenever an edit goes over. oldStr tracks that text, updated after each accepted change and on
 * every setText.
 */
package com.elnonia.delite;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class MyEditText extends EditText {
	String oldStr ="";
	 public MyEditText(Context context) {
		super(context);
		
	}  


	    @Override
	    protected void onTextChanged(CharSequence text, int start, int before, int after) {
	      	int charnum = 0;

	    	try {
				// Example: seven CJK characters take 3 bytes each, 21 in all, and are kept; an
				// eighth makes 24 and is undone.
				charnum = text.toString().getBytes("UTF-8").length;
				
				// Reject input longer than 21 UTF-8 bytes by restoring the previous text
				if(charnum > 21){
					// This setText also sets oldStr through the override and re-enters
					// onTextChanged with text that fits, so the rollback stops there.
					this.setText(oldStr);
					this.setSelection(oldStr.length());
					return;
				                          }
               	 
			}  catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			                                      }
	    	
	        super.onTextChanged(text, start, before, after);

	        oldStr = text.toString();
	    }

	    /**
	     * Keeps oldStr equal to text set from code, so a later rollback returns to it.
	     */
	    @Override
	    public void setText(CharSequence text, TextView.BufferType type) {
            
	    		oldStr = text.toString();
	    	
	        super.setText(text, type);

          

	    }

	}
