/*
 * Maps TPTV_PORUKE rows as a writable entity, unlike the @Immutable mappings beside it, so setter
 * changes on a managed instance are flushed to the table. Its references to other rows, GOST_ID
 * and PTVTV_ID, are held as raw numbers, so loading a row never fetches another table.
 * TPTV_ZAHTJEVI points at these rows through its PTVPOR_ID association.
 */
package hr.selsano.hr.paytv.db.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TPTV_PORUKE")
public class TPTV_PORUKE
{
    /**
     * No generator is declared, so the caller must set the id before persisting a new row.
     */
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "GOST_ID")
    private Long gost_id;

    @Column(name = "DATUM")
    private Date datum;

    @Column(name = "GOD_POSLOVNA")
    private String god_poslovna;

    @Column(name = "RBR")
    private String rbr;

    @Column(name = "TEKST")
    private String tekst;

    @Column(name = "SAT_PRIMITKA")
    private Date sat_primitka;

    @Column(name = "OZN_PRIMATELJA")
    private Integer ozn_primatelja;

    /**
     * This is the raw key of an MPTV_TV row; unlike TPTV_ZAHTJEVI.mptvTv, it is never resolved
     * into an entity.
     */
    @Column(name = "PTVTV_ID")
    private Long ptvtv_id;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getGost_id() {
        return gost_id;
    }

    public void setGost_id(final Long gost_id) {
        this.gost_id = gost_id;
    }

    public Date getDatum() {
        return datum;
    }

    public void setDatum(final Date datum) {
        this.datum = datum;
    }

    public String getGod_poslovna() {
        return god_poslovna;
    }

    public void setGod_poslovna(final String god_poslovna) {
        this.god_poslovna = god_poslovna;
    }

    public String getRbr() {
        return rbr;
    }

    public void setRbr(final String rbr) {
        this.rbr = rbr;
    }

    public String getTekst() {
        return tekst;
    }

    public void setTekst(final String tekst) {
        this.tekst = tekst;
    }

    public Date getSat_primitka() {
        return sat_primitka;
    }

    public void setSat_primitka(final Date sat_primitka) {
        this.sat_primitka = sat_primitka;
    }

    public Integer getOzn_primatelja() {
        return ozn_primatelja;
    }

    public void setOzn_primatelja(final Integer ozn_primatelja) {
        this.ozn_primatelja = ozn_primatelja;
    }

    public Long getPtvtv_id() {
        return ptvtv_id;
    }

    public void setPtvtv_id(final Long ptvtv_id) {
        this.ptvtv_id = ptvtv_id;
    }

    /**
     * Prints every mapped field, with the Date fields in Date.toString form. A null String field
     * still sits inside quotes, so a missing RBR prints as RBR='null', while null numbers and
     * dates print bare as null.
     */
    @Override
    public String toString() {
        return "TPTV_PORUKE{" + "ID=" + id + ", GOST_ID=" + gost_id + ", DATUM=" + datum + ", GOD_POSLOVNA='"
                + god_poslovna + '\'' + ", RBR='" + rbr + '\'' + ", TEKST='" + tekst + '\'' + ", SAT_PRIMITKA="
                + sat_primitka + ", OZN_PRIMATELJA=" + ozn_primatelja + ", PTVTV_ID=" + ptvtv_id + '}';
    }
}
