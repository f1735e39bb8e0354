/*
 * Checked exception that carries an IabResult and uses the result's message as its own; the
 * int-plus-message constructors build that result first.
 */
package co.talnotec.inapp;

public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult r, Exception cause) {
        // r must be non-null, because its message is read before the field is set.
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() {
        return result;
    }
}
