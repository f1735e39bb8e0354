/*
 * Supplies the extra name under which a result object is stored in an Intent.
 */
package app.intent;

public interface KeyProvider {

    String getKey();
}
