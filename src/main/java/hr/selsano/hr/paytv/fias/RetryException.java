/*
 * Checked exception that carries only a message string to whoever catches it.
 */
package hr.selsano.hr.paytv.fias;

public class RetryException extends Exception{
    public RetryException(String message) {
        super(message);
    }
}
