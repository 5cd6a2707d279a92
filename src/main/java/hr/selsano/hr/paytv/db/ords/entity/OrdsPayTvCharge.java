/*
 * Bean pairing a room (soba) with a charge amount (iznos) held as a double, with no-argument and
 * full constructors plus accessors.
 */
package hr.selsano.hr.paytv.db.ords.entity;

public class OrdsPayTvCharge {
    String soba;
    double iznos;

    public OrdsPayTvCharge() {
    }

    public OrdsPayTvCharge(String soba, double iznos) {
        this.soba = soba;
        this.iznos = iznos;
    }

    public String getSoba() {
        return soba;
    }

    public void setSoba(String soba) {
        this.soba = soba;
    }

    public double getIznos() {
        return iznos;
    }

    public void setIznos(double iznos) {
        this.iznos = iznos;
    }
}
