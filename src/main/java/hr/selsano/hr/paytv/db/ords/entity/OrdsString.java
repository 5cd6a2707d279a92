/*
 * One-field bean holding a nullable String named value, reached through its getter and setter.
 */
package hr.selsano.hr.paytv.db.ords.entity;

public class OrdsString {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
