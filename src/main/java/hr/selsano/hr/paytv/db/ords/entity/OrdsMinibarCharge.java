/*
 * Bean holding a minibar charge: room (soba), article code (sifra_artikla), quantity (kolicina)
 * and time (vrijeme), with a no-argument constructor, a full constructor and accessors, as a
 * Jackson-mapped structure.
 */
package hr.selsano.hr.paytv.db.ords.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class OrdsMinibarCharge {
    String soba;
    String sifra_artikla;
    int kolicina;

    /**
     * The trailing Z is quoted, so it is written and expected as literal text rather than parsed
     * as a zone offset; the zone applied comes from Jackson's configuration, not from the text.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    Date vrijeme;

    public OrdsMinibarCharge() {
    }

    public OrdsMinibarCharge(String soba, String sifra_artikla, int kolicina, Date vrijeme) {
        this.soba = soba;
        this.sifra_artikla = sifra_artikla;
        this.kolicina = kolicina;
        this.vrijeme = vrijeme;
    }

    public String getSoba() {
        return soba;
    }

    public void setSoba(String soba) {
        this.soba = soba;
    }

    public String getSifra_artikla() {
        return sifra_artikla;
    }

    public void setSifra_artikla(String sifra_artikla) {
        this.sifra_artikla = sifra_artikla;
    }

    public int getKolicina() {
        return kolicina;
    }

    public void setKolicina(int kolicina) {
        this.kolicina = kolicina;
    }

    public Date getVrijeme() {
        return vrijeme;
    }

    public void setVrijeme(Date vrijeme) {
        this.vrijeme = vrijeme;
    }
}
