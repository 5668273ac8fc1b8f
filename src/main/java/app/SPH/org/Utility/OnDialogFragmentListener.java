/*
 * Receives dialog button results as type, button code and message text.
 */
package app.SPH.org.Utility;

public interface OnDialogFragmentListener {

	abstract void onDialogFragmentClick(int type, int button, String msg);
}
