/*
 * Checked database error that extends Throwable, so catch (Exception) does not catch it.
 */
package hr.selsano.hr.paytv.db;

public class DatabaseErrorException extends Throwable {
	public DatabaseErrorException(String message) {
		super(message);
	}
}
