/*
 * Maps TPTV_ZAHTJEVI rows as a writable entity that ties together one SPTV_VPORUKA row, a current
 * and an old MPTV_TV row, one T_GOSTI row and one TPTV_PORUKE row, with a share flag for each of
 * the two TV links. Every association is a @ManyToOne, which JPA fetches eagerly by default, so
 * loading a row also loads all of those rows. toString walks these loaded associations to build a
 * one-line text for the row.
 */
package hr.selsano.hr.paytv.db.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table (name = "TPTV_ZAHTJEVI")
public class TPTV_ZAHTJEVI
{
    //@formatter:off

    @Id
    @Column(name = "ID")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "PTVVPOR_ID")
    private SPTV_VPORUKA sptvVPoruka;

    // Because it is @Transient, this field is never read from or written to the table, so it is
    // null after every load until code sets it.
    @Transient
    private SPTV_VS_VPOR sptvVsVPor;

    @ManyToOne
    @JoinColumn(name = "PTVTV_ID")
    private MPTV_TV mptvTv;

    @ManyToOne
    @JoinColumn(name = "GOST_ID")
    private T_GOSTI gost;

    // This is a second link to MPTV_TV through PTVTV_ID_OLD. It and share_flag_old are mapped and
    // stored independently of mptvTv and share_flag.
    @ManyToOne
    @JoinColumn(name = "PTVTV_ID_OLD")
    private MPTV_TV mptvTvOld;

    @Column(name = "SHARE_FLAG")
    private Boolean share_flag;

    @Column(name = "SHARE_FLAG_OLD")
    private Boolean share_flag_old;

    @ManyToOne
    @JoinColumn(name = "PTVPOR_ID")
    private TPTV_PORUKE tptvPoruke;

    @Column(name = "IZMJENA_DAT")
    private Date izmjena_dat;

    //@formatter:on

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Boolean getShare_flag() {
        return share_flag;
    }

    public void setShare_flag(final Boolean share_flag) {
        this.share_flag = share_flag;
    }

    public Boolean getShare_flag_old() {
        return share_flag_old;
    }

    public void setShare_flag_old(final Boolean share_flag_old) {
        this.share_flag_old = share_flag_old;
    }

    public T_GOSTI getGost() {
        return gost;
    }

    public void setGost(final T_GOSTI gost) {
        this.gost = gost;
    }

    public MPTV_TV getMptvTv() {
        return mptvTv;
    }

    public void setMptvTv(final MPTV_TV mptvTv) {
        this.mptvTv = mptvTv;
    }

    public MPTV_TV getMptvTvOld() {
        return mptvTvOld;
    }

    public void setMptvTvOld(final MPTV_TV mptvTvOld) {
        this.mptvTvOld = mptvTvOld;
    }

    public SPTV_VPORUKA getSptvVPoruka() {
        return sptvVPoruka;
    }

    public void setSptvVPoruka(final SPTV_VPORUKA sptvVPoruka) {
        this.sptvVPoruka = sptvVPoruka;
    }

    public SPTV_VS_VPOR getSptvVsVPor() {
        return sptvVsVPor;
    }

    public void setSptvVsVPor(final SPTV_VS_VPOR sptvVsVPor) {
        this.sptvVsVPor = sptvVsVPor;
    }

    public TPTV_PORUKE getTptvPoruke() {
        return tptvPoruke;
    }

    public void setTptvPoruke(final TPTV_PORUKE tptvPoruke) {
        this.tptvPoruke = tptvPoruke;
    }

    public Date getIzmjena_dat() {
        return izmjena_dat;
    }

    public void setIzmjena_dat(final Date izmjena_dat) {
        this.izmjena_dat = izmjena_dat;
    }

    @Override
    public String toString() {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state; the
        // pattern gives day.month.year followed by a 24-hour hour:minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // These placeholders stay when a reference or the date is null. With all of them null and
        // id 5, the result reads '??? -  ID: 5: PORUKA: ??, TV: ??, GOST: ??'.
        String vPoruka = "??";
        String room = "??";
        String guest = "??";
        String date = "???";

        // A linked row whose name, RBR or SIFRA is null still replaces the placeholder, so that
        // part prints as null.
        if (null != sptvVPoruka) {
            vPoruka = sptvVPoruka.getNaziv();
        }

        if (null != gost) {
            guest = gost.getRbr();
        }

        if (null != mptvTv) {
            room = mptvTv.getSifra();
        }

        if (null != getIzmjena_dat()) {
            date = dateFormat.format(getIzmjena_dat());
        }

        return date + " -  ID: " + id + ": PORUKA: " + vPoruka + ", TV: " + room + ", GOST: " + guest;
    }
}
