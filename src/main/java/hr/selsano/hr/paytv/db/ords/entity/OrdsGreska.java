/*
 * Bean with one text property, greska, read and set through plain accessors.
 */
package hr.selsano.hr.paytv.db.ords.entity;

public class OrdsGreska {
    private String greska;

    public String getGreska() {
        return greska;
    }

    public void setGreska(String greska) {
        this.greska = greska;
    }
}
