/*
 * Stand-in for the iFlytek speech SDK (ui.RecognizerDialogListener), which cannot be had here; only
 * the members this app calls.
 */
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * Receives what the dictation dialog recognized, or its error.
 */
public interface RecognizerDialogListener {

	void onResult(RecognizerResult results, boolean isLast);

	void onError(SpeechError error);
}
