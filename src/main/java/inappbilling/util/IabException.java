/*
 * Checked exception that carries an IabResult; its message is the result's toString.
 */
package inappbilling.util;

public class IabException extends Exception {

	private IabResult mResult;

	public IabException(IabResult result) {
		super(result.toString());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
