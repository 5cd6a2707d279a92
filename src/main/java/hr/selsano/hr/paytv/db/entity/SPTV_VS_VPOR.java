package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Message kind of a system kind: SIFRA is the FIAS record type (GI, GO, GC, XL, XD) sent for a
 * request of that message kind.
 */
@Entity
@Immutable
@Table (name = "SPTV_VS_VPOR")
public class SPTV_VS_VPOR
{
    //@formatter:off
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "SIFRA")
    private String sifra;

    @ManyToOne
    @JoinColumn(name = "PTVVPOR_ID")
    private SPTV_VPORUKA sptvVPoruka;

    @ManyToOne
    @JoinColumn(name = "PTVVS_ID")
    private SPTV_VSUSTAVA sptvVSustava;

    //@formatter:on

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getSifra() {
        return sifra;
    }

    public void setSifra(final String sifra) {
        this.sifra = sifra;
    }

    public SPTV_VPORUKA getSptvVPoruka() {
        return sptvVPoruka;
    }

    public void setSptvVPoruka(final SPTV_VPORUKA sptvVPoruka) {
        this.sptvVPoruka = sptvVPoruka;
    }

    public SPTV_VSUSTAVA getSptvVSustava() {
        return sptvVSustava;
    }

    public void setSptvVSustava(final SPTV_VSUSTAVA sptvVSustava) {
        this.sptvVSustava = sptvVSustava;
    }

}
