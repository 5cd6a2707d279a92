/*
 * One-field bean holding a nullable Boolean named value, reached through its getter and setter.
 */
package hr.selsano.hr.paytv.db.ords.entity;

public class OrdsBoolean {
    private Boolean value;

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
}
