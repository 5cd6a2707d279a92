/*
 * Maps SPTV_VS_VPROG rows as a read-only entity; each row pairs a PTVVS_ID with a PTVVPROG_ID and
 * carries a SIFRA.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table(name = "SPTV_VS_VPROG")
public class SPTV_VS_VPROG
{
    @Id
    @Column(name = "ID")
    private Long id;

    /**
     * Both ids are kept as plain numbers, not associations, so loading a row fetches nothing else.
     */
    @Column(name = "PTVVS_ID")
    private Long ptvvs_id;

    @Column(name = "PTVVPROG_ID")
    private Long ptvvprog_id;

    /**
     * V_DbResync.getSql selects this value as RIGHTS when both ids match; when nothing matches,
     * the query uses 'TM' instead.
     */
    @Column(name = "SIFRA")
    private String sifra;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getPtvvs_id() {
        return ptvvs_id;
    }

    public void setPtvvs_id(final Long ptvvs_id) {
        this.ptvvs_id = ptvvs_id;
    }

    public Long getPtvvprog_id() {
        return ptvvprog_id;
    }

    public void setPtvvprog_id(final Long ptvvprog_id) {
        this.ptvvprog_id = ptvvprog_id;
    }

    public String getSifra() {
        return sifra;
    }

    public void setSifra(final String sifra) {
        this.sifra = sifra;
    }

}
