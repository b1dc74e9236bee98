package com.melririx.rogue;

import android.view.View;

/**
 * Records the box's focus state on the activity and flushes the text to the game when focus
 * leaves.
 */
public class OurEditTextBoxFocusListener implements View.OnFocusChangeListener {

	// A reference to the main Activity.
	public RogueActivity m_Activity;
	
	public OurEditTextBoxFocusListener(){
		m_Activity = null;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// m_Activity must be assigned before the listener is attached, because it is dereferenced
		// without a check.
		RogueActivity.Log_d("[OurEditTextBoxFocusListener.onFocusChange] hasFocus=%b",hasFocus);

		// Set our focus value.
		m_Activity.m_bOurEditTextBoxHasFocus = hasFocus;
		
		// Focus left our EditText box, notify our caller.
		if (!hasFocus){			
			// Upon losing focus, make sure to forward the LostFocus event 
			// to our caller if needed.
			if(!(m_Activity.m_bIgnoreSelectionChanges || m_Activity.m_bIgnoreEditTextChanges)){
				// Nothing is sent while either ignore flag is set. Otherwise the game receives the
				// text, then the selection, then OnSofttextLostFocus, in that order.
				m_Activity.OtherEvent("OnSofttext:" + m_Activity.m_EditTextBox.getText().toString());

				m_Activity.OtherEvent("onSelectionChanged:" + m_Activity.m_EditTextBox.getSelectionStart() + 
						"," + m_Activity.m_EditTextBox.getSelectionEnd());
				
				m_Activity.OtherEvent("OnSofttextLostFocus");
			}
		}
	}
}
