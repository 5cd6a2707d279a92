/*
 * Bean of tekst and datum that Jackson binds by property name, writing datum in the pattern set on
 * it. The empty constructor lets Jackson create the object before it calls the setters.
 */
package hr.selsano.hr.paytv.db.ords.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

public class OrdsGuestMessage {
    String tekst;

    /**
     * 'T' and 'Z' are quoted, so both are fixed letters; the 'Z' is not a zone offset taken from
     * the Date.
     */
    @JsonFormat(pattern="yyyy-MM-dd'T'HH:mm:ss'Z'")
    Date datum;

    public OrdsGuestMessage() {
    }

    public OrdsGuestMessage(String tekst, Date datum) {
        this.tekst = tekst;
        this.datum = datum;
    }

    public String getTekst() {
        return tekst;
    }

    public void setTekst(String tekst) {
        this.tekst = tekst;
    }

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }
}
