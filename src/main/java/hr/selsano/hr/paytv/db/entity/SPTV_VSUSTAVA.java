/*
 * Read-only mapping of SPTV_VSUSTAVA rows, each an ID key with a SIFRA code. MPTV_SUSTAVI and
 * SPTV_VS_VPOR reach these rows through their PTVVS_ID joins, and Hibernate writes no changes
 * back.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "SPTV_VSUSTAVA")
public class SPTV_VSUSTAVA
{
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "SIFRA")
    private String sifra;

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

}
