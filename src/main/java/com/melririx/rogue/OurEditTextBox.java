package com.melririx.rogue;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

// The EditText that the user can use to "type" in text that is forwarded
// to the game.
public class OurEditTextBox extends EditText { 
	
	// A reference to the main Activity.
	public RogueActivity m_Activity = null;
	
	public OurEditTextBox(Context context) {
		super(context);
	}

	public OurEditTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OurEditTextBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Moves the box off screen before any key is handled. m_Activity must already be assigned,
	 * because it is dereferenced here without a check.
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event){

		// Make sure the EditTextBox is not currently in the upper corner.
		m_Activity.MoveEditTextObjectOffScreen();		
		
		// The B button hides the soft keyboard.
		boolean bHandled = false;
		// B is consumed here and never reaches EditText, so it only hides the keyboard and never
		// edits the text.
		if (nKeyCode == KeyEvent.KEYCODE_BUTTON_B){
			m_Activity.HideSoftKeyboard();
			bHandled = true;
		}
		
		if(!bHandled){
			bHandled = super.onKeyDown(nKeyCode,event);
		}

		return(bHandled);
	}
	
	/**
	 * Enter in a single-line box ends the entry. Every other key-up, and Enter in a multi-line
	 * box, goes to EditText.
	 */
	@Override
	public boolean onKeyUp(int nKeyCode, KeyEvent event)
	{	
		// Need to handle the case when the user hits enter if it is a single 
		// line EditText box.
		boolean bHandled = false;
		
		// Determine if this is a multi-line EditText.
		int nInputType = getInputType();
		// Only the multi-line flag bit is tested, so the other input-type bits do not affect the
		// Enter handling.
		boolean bIsMultiLineInput = 
			(nInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;		
		
		if ((nKeyCode == KeyEvent.KEYCODE_ENTER) && (!bIsMultiLineInput)){			
			RogueActivity.Log_d("[OurEditTextBox.onKeyUp] KEYCODE_ENTER");
			
			// The final text goes out first, then the selection, and only then is the keyboard
			// hidden.
			m_Activity.OtherEvent("OnSofttext:" + getText().toString());
			
			m_Activity.OtherEvent("onSelectionChanged:" + 
					m_Activity.m_EditTextBox.getSelectionStart() + "," +
					m_Activity.m_EditTextBox.getSelectionEnd());
			
			m_Activity.HideSoftKeyboard();
		}
		else{
			bHandled = super.onKeyUp(nKeyCode,event);
		}

		return(bHandled);
	}
	
	/**
	 * m_Activity is null until it is assigned after construction, so selection changes that arrive
	 * before then are dropped.
	 */
	@Override
	public void onSelectionChanged (int selStart, int selEnd){
		
		// Only send the event of a selection change if selection changes are not being ignored.
		if (m_Activity != null && !m_Activity.m_bIgnoreSelectionChanges){
			// The message is formatted as "onSelectionChanged:start,end", for example
			// "onSelectionChanged:3,3" for a caret after three characters.
			m_Activity.OtherEvent("onSelectionChanged:" + selStart + "," + selEnd);
		}
	}
	
	// Touch events are ignored.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false consumes no touches, so taps never move the caret or focus here and pass
		// on to the views below.
		return(false);
	}
	
}
