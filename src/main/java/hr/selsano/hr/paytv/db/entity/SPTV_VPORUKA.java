/*
 * Read-only mapping of SPTV_VPORUKA rows, each an ID key with a NAZIV text. Through @Immutable,
 * Hibernate keeps any setter change in memory and never updates the table with it.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "SPTV_VPORUKA")
public class SPTV_VPORUKA
{
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "NAZIV")
    private String naziv;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getNaziv() {
        return naziv;
    }

    public void setNaziv(final String naziv) {
        this.naziv = naziv;
    }

}
