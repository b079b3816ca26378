/*
 * Shows a single-choice dialog of the labels in Type.str_sizes and reports the chosen
 * Type.int_sizes value to each registered SelectedListener on confirm. ChoiceOnClickListener holds
 * the last clicked row between the list click and the positive button. The preselected row comes
 * from the saved FontSize preference. This class only reads that preference; it never writes the
 * new size back.
 */
package com.sydara.dgwq.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.sydara.dgwq.tool.Type;

import java.util.EventObject;
import java.util.Vector;

public class FontSet {

	private Activity g_content;
	/**
	 * Holds 12 until the first confirm, then the last chosen size.
	 */
	private int selectedFontSize = 12;
	private Vector vectorListeners = new Vector();

	/**
	 * 显示字号选择对话框
	 * @param content
	 */
	public void openFontSet(final Activity content) {
		g_content = content;
		final SharedPreferences sharePre = content.getSharedPreferences("WorkerRight", 0);
		final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
		AlertDialog.Builder b = new AlertDialog.Builder(content).setTitle("选择字体大小")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int selectId = choiceListener.getWhich();
						// Indexes Type.int_sizes by the clicked row; with no click it stays the
						// preselected row.
						selectedFontSize = Type.int_sizes[selectId];
						activateSetFontSizeEvent();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		final int size = sharePre.getInt("FontSize", 0);
		// Row 1 is the default when no size is saved or the saved size matches no entry. For
		// example, a saved size equal to int_sizes[3] preselects row 3.
		int which = 1;
		if (size > 0) {
			for (int i = 0; i < Type.int_sizes.length; i++) {
				if (Type.int_sizes[i] == size) {
					which = i;
					break;
				}
			}
		}
		// Seeding the listener means confirming without clicking returns the preselected row
		// rather than 0.
		choiceListener.which = which;
		b.setSingleChoiceItems(Type.str_sizes, which, choiceListener);

		AlertDialog d = b.create();
		d.show();
	}

	private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		private int which = 0;

		public void onClick(DialogInterface dialogInterface, int which) {
			this.which = which;
		}

		public int getWhich() {
			return which;
		}
	}

	public class SelectedEvent extends EventObject {

		public SelectedEvent(Object source) {
			super(source);
		}
	}

	/**
	* Font Size Changed Listener
	*/
	public synchronized void addMyListener(SelectedListener ml) {
		vectorListeners.addElement(ml);
	}

	public synchronized void removeMyListener(SelectedListener ml) {
		vectorListeners.removeElement(ml);
	}

	protected void activateSetFontSizeEvent() {
		SelectedEvent e = new SelectedEvent(this);
		Vector tempVector = null;
		// The clone is taken under the lock so concurrent add or remove calls cannot change the
		// list during the loop. Listeners also run while the lock is held.
		synchronized (this) {
			tempVector = (Vector) vectorListeners.clone();

			for (int i = 0; i < tempVector.size(); i++) {
				SelectedListener ml = (SelectedListener) tempVector.elementAt(i);
				ml.onSelected(e, selectedFontSize);
			}
		}
	}

	public interface SelectedListener {
		/**
		 * The second argument receives selectedFontSize, the size just chosen.
		 */
		public void onSelected(SelectedEvent se, int previousChoice);
	}

}
