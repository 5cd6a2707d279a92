/*
 * Bean pairing a pogreska value with a tekst value, with a full constructor, a no-argument
 * constructor and accessors for both.
 */
package hr.selsano.hr.paytv.db.ords.entity;

public class OrdsPtvPog {
    String pogreska;
    String tekst;

    public OrdsPtvPog(String pogreska, String tekst) {
        this.pogreska = pogreska;
        this.tekst = tekst;
    }

    public OrdsPtvPog() {
    }

    public String getPogreska() {
        return pogreska;
    }

    public void setPogreska(String pogreska) {
        this.pogreska = pogreska;
    }

    public String getTekst() {
        return tekst;
    }

    public void setTekst(String tekst) {
        this.tekst = tekst;
    }
}
