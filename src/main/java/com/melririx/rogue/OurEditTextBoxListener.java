package com.melririx.rogue;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

/**
 * Forwards each user edit of the box to the game as a text message followed by a selection
 * message.
 */
public class OurEditTextBoxListener implements TextWatcher 
{	
	public RogueActivity m_Activity;
	
    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence  s, int start, int before, int count) {
    }

    /**
     * m_Activity must be assigned before the watcher is attached. Edits made while
     * m_bIgnoreEditTextChanges is set produce no messages at all.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
    	// Only report message if we are not in the process of setting the text.
    	if(!m_Activity.m_bIgnoreEditTextChanges)
    	{
    		// Make sure the EditTextBox is not currently in the upper corner.
    		m_Activity.MoveEditTextObjectOffScreen();
        	
    		// Determine if this is a single-line or multi-line EditText.
    		int nInputType = m_Activity.m_EditTextBox.getInputType();
    		// Only the multi-line flag bit decides whether a trailing newline completes the entry.
    		boolean bIsMultiLineInput = 
    				(nInputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    		// Set the messages that we will be sending out.
    		String sSelectionChagedMessage = "onSelectionChanged:" + m_Activity.m_EditTextBox.getSelectionStart() + 
    				"," + m_Activity.m_EditTextBox.getSelectionEnd();
    		// The selection is read before anything is sent, so it reflects the position right
    		// after this edit.
    		String sSoftTextMessage;
    		
    		// If we are single line and the text ends with a newline, send the 
    		// completed text.
    		if(m_Activity.m_EditTextBox.getText().toString().endsWith("\n") && (!bIsMultiLineInput)){
        	
    			// The newline stays in the payload. For example, "abc\n" is sent as
    			// "OnSofttext:abc\n".
    			sSoftTextMessage = "OnSofttext:" + m_Activity.m_EditTextBox.getText().toString();
    		}
    		else
    		{        	
    			// Otherwise send the text as an update.
    			sSoftTextMessage = "OnSofttextUpdate:" + m_Activity.m_EditTextBox.getText().toString();
    		}        	

    		// Suppress onSelectionChanged events while sending so the selection
    		// message goes out directly after our text message.
    		if(m_Activity.m_bIgnoreSelectionChanges){
    			// Someone else already holds the flag, so it is left set and not cleared here.
    			m_Activity.OtherEvent(sSoftTextMessage);
    			
    			m_Activity.OtherEvent(sSelectionChagedMessage);
    		}
    		else{
    			// So send out our messages.
    			m_Activity.m_bIgnoreSelectionChanges = true;	
    			
    			// The flag blocks OurEditTextBox.onSelectionChanged, so no other selection message
    			// can slip in between these two. Only the code that set the flag clears it.
    			m_Activity.OtherEvent(sSoftTextMessage);

    			m_Activity.OtherEvent(sSelectionChagedMessage);
    			
    			// Reset this back to False so other selection changes can go out.
    			m_Activity.m_bIgnoreSelectionChanges = false;
    		}
    	}
    }
}
