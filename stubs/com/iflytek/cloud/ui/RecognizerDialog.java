/*
 * Stand-in for the iFlytek speech SDK (ui.RecognizerDialog), which cannot be had here; only the
 * members this app calls. There is no speech engine and no network here: a shown dialog hands its
 * listener the words that the system property "iflytek.speech" gives (as a test or setting speaks
 * them), in the engine's JSON form, or else ends at once with the "no network" error (20001).
 */
package com.iflytek.cloud.ui;

import java.util.HashMap;

import android.app.Dialog;
import android.content.Context;

import org.json.JSONObject;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * The dictation dialog: listens to the microphone and hands the recognized text to its listener.
 */
public class RecognizerDialog extends Dialog {

	/** The engine's error code for "no network". */
	private static final int ERROR_NO_NETWORK = 20001;

	private final InitListener initListener;
	private RecognizerDialogListener listener = null;
	private final HashMap<String, String> parameters = new HashMap<String, String>();

	public RecognizerDialog(Context context, InitListener listener) {
		super(context);
		// onInit is never called here; the iFlytek SDK calls it once its engine has started.
		this.initListener = listener;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets one dictation parameter (language, accent, result type ...); a null value removes it.
	 */
	public boolean setParameter(String key, String value) {
		if (key == null) {
			return false;
		}
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
		return true;
	}

	@Override
	public void show() {
		super.show();
		dismiss();
		String spoken = System.getProperty("iflytek.speech");
		if (listener != null && spoken != null) {
			// All the text comes as one last result inside show(), not in later pieces as it does
			// from the SDK.
			listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(spoken) + "}]}]}"), true);
		} else if (listener != null) {
			listener.onError(new SpeechError(ERROR_NO_NETWORK));
		}
	}
}
