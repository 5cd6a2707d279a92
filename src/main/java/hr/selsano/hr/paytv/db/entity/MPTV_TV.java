/*
 * Maps MPTV_TV rows as a read-only Hibernate entity, so because of @Immutable any value changed
 * through the setters is not written back on flush. Each row links to one MPTV_SUSTAVI row and
 * carries the SJ_ID and SIFRA values that V_DbResync.getSql joins on and selects.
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
@Table (name = "MPTV_TV")
public class MPTV_TV
{
    //@formatter:off
    @Id
    @Column(name = "ID")
    private Long id;

    // JPA fetches a @ManyToOne eagerly by default, so reading a TV row also reads its MPTV_SUSTAVI
    // row.
    @ManyToOne
    @JoinColumn(name = "PTVSUS_ID")
    private MPTV_SUSTAVI mptvSustavi;

    @Column(name = "SJ_ID")
    private Long sj_id;

    @Column(name = "SIFRA")
    private String sifra;

    //@formatter:on

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getSj_id() {
        return sj_id;
    }

    public void setSj_id(final Long sj_id) {
        this.sj_id = sj_id;
    }

    public MPTV_SUSTAVI getMptvSustavi() {
        return mptvSustavi;
    }

    public void setMptvSustavi(final MPTV_SUSTAVI mptvSustavi) {
        this.mptvSustavi = mptvSustavi;
    }

    public String getSifra() {
        return sifra;
    }

    public void setSifra(final String sifra) {
        this.sifra = sifra;
    }

}
