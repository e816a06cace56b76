/*
 * Input method service that always asks for its input view to be shown.
 */
package com.brilator.input;

import android.inputmethodservice.InputMethodService;

public class MyInputMethodService extends InputMethodService {

	@Override
	public boolean onEvaluateInputViewShown() {
		
		return true;
	}

	
}
