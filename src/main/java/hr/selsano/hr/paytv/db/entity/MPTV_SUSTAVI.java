/*
 * Read-only Hibernate mapping of MPTV_SUSTAVI rows. Each row has an ID key, a SIFRA code and the
 * SPTV_VSUSTAVA row named by its PTVVS_ID column. Because of @Immutable, Hibernate never writes
 * setter changes on a loaded row back to the table.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "MPTV_SUSTAVI")
public class MPTV_SUSTAVI
{
    //@formatter:off
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "SIFRA")
    private String sifra;

    // No fetch type is set, so the JPA default for many-to-one applies and the SPTV_VSUSTAVA row
    // is loaded eagerly along with this row.
    @ManyToOne
    @JoinColumn(name = "PTVVS_ID")
    private SPTV_VSUSTAVA sptvVsustava;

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

    public SPTV_VSUSTAVA getSptvVsustava() {
        return sptvVsustava;
    }

    public void setSptvVsustava(final SPTV_VSUSTAVA sptvVsustava) {
        this.sptvVsustava = sptvVsustava;
    }

}
