/*
 * Read-only mapping of SPTV_VPROGRAMA rows that carries only their ID key; Hibernate never writes
 * changes to it back.
 */
package hr.selsano.hr.paytv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "SPTV_VPROGRAMA")
public class SPTV_VPROGRAMA
{
    @Id
    @Column(name = "ID")
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

}
