/*
 * Read-only mapping of S_JEZICI rows, each an ID key with an OZNAKA code such as the "en" the
 * tests expect. @Immutable keeps Hibernate from updating the table.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "S_JEZICI")
public class S_JEZICI
{
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "OZNAKA")
    private String oznaka;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getOznaka() {
        return oznaka;
    }

    public void setOznaka(final String oznaka) {
        this.oznaka = oznaka;
    }

}
