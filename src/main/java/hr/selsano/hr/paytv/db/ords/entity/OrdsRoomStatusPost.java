/*
 * Bean of soba, vrijeme, status and poruka that Jackson binds by property name. The four-argument
 * constructor fills every field at once, and the empty constructor serves Jackson when it reads a
 * value back.
 */
package hr.selsano.hr.paytv.db.ords.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class OrdsRoomStatusPost {
    String soba;

    /**
     * The quoted 'Z' is written as a fixed letter and not as an offset computed from the Date. The
     * clock time therefore depends only on the time zone of Jackson's formatter.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    Date vrijeme;

    String status;
    String poruka;

    public OrdsRoomStatusPost() {
    }

    public OrdsRoomStatusPost(String soba, Date vrijeme, String status, String poruka) {
        this.soba = soba;
        this.vrijeme = vrijeme;
        this.status = status;
        this.poruka = poruka;
    }

    public String getSoba() {
        return soba;
    }

    public void setSoba(String soba) {
        this.soba = soba;
    }

    public Date getVrijeme() {
        return vrijeme;
    }

    public void setVrijeme(Date vrijeme) {
        this.vrijeme = vrijeme;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPoruka() {
        return poruka;
    }

    public void setPoruka(String poruka) {
        this.poruka = poruka;
    }
}
