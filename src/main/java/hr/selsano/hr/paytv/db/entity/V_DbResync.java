/*
 * Carries one result row of the native query that getSql builds for one MPTV_SUSTAVI system:
 * either a present T_GOSTI row joined to its TV, or a TV with no such row and only SIFRA set. No
 * @Table is declared; each @Column name matches a select alias, and @Immutable keeps Hibernate
 * from writing changes back. ID is 'i#' or 'o#' followed by ROWNUM, for example 'i#1' and 'o#1',
 * so the two branches never repeat an id, which Hibernate needs to keep rows with the same @Id
 * apart. Rows come sorted by SIFRA, then RBR_GOSTA, then SHARE_FLAG.
 */
package hr.selsano.hr.paytv.db.entity;

import hr.selsano.hr.paytv.AppContext;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
public class V_DbResync
        implements Serializable
{
    //@formatter:off
    
    @Id
    private String id;
    
    @Column(name = "SIFRA")
    private String sifra;
    
    /**
     * GOST_ID is null in every row from the second branch, and toString prints those rows as
     * CheckOut.
     */
    @Column(name = "GOST_ID")
    private String gost_id;

    @Column(name = "RBR_GOSTA")
    private String rbr_gosta;

    @Column(name = "IME")
    private String ime;

    @Column(name = "PREZIME")
    private String prezime;

    @Column(name = "TITULA")
    private String titula;

    /**
     * RIGHTS is the SPTV_VS_VPROG.SIFRA of the row whose PTVVPROG_ID matches the T_GOSTI row and
     * whose PTVVS_ID is the system's. With no match it is 'TM', and more than one match makes
     * Oracle reject the scalar subquery.
     */
    @Column(name = "RIGHTS")
    private String rights;

    /**
     * JEZIK is S_JEZICI.OZNAKA or, when there is no language row, AppContext's default language.
     * getSql concatenates that default into the SQL text on every call rather than binding it.
     */
    @Column(name = "JEZIK")
    private String jezik;

    @Column(name = "DAT_DOLASKA")
    private Date dat_dolaska;

    @Column(name = "DAT_ODLASKA")
    private Date dat_odlaska;

    /**
     * The explicit null is the same as the default, and rows from the second branch leave it null.
     */
    @Column(name = "SHARE_FLAG")
    private Boolean share_flag=null;
    
    //@formatter:on

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getSifra() {
        return sifra;
    }

    public void setSifra(final String sifra) {
        this.sifra = sifra;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(final String rights) {
        this.rights = rights;
    }

    public String getGost_id() {
        return gost_id;
    }

    public void setGost_id(final String gost_id) {
        this.gost_id = gost_id;
    }

    public String getRbr_gosta() {
        return rbr_gosta;
    }

    public void setRbr_gosta(final String rbrGosta) {
        rbr_gosta = rbrGosta;
    }

    public String getIme() {
        return ime;
    }

    public void setIme(final String ime) {
        this.ime = ime;
    }

    public String getPrezime() {
        return prezime;
    }

    public void setPrezime(final String prezime) {
        this.prezime = prezime;
    }

    public String getTitula() {
        return titula;
    }

    public void setTitula(final String titula) {
        this.titula = titula;
    }

    public String getJezik() {
        return jezik;
    }

    public void setJezik(final String jezik) {
        this.jezik = jezik;
    }

    public Date getDat_dolaska() {
        return dat_dolaska;
    }

    public void setDat_dolaska(final Date datumDolaska) {
        this.dat_dolaska = datumDolaska;
    }

    public Date getDat_odlaska() {
        return dat_odlaska;
    }

    public void setDat_odlaska(final Date datumOdlaska) {
        this.dat_odlaska = datumOdlaska;
    }

    public Boolean getShare_flag() {
        return share_flag;
    }

    public void setShare_flag(final Boolean shareFlag) {
        this.share_flag = shareFlag;
    }

    //@formatter:off
    public static String getSql()
    {
        // Builds an Oracle UNION ALL of two branches, each restricted by the single bind parameter
        // :P_ID_SUSTAVA, which the caller must set. The first branch joins T_GOSTI rows that have
        // OZN_PRISUTNOSTI = 'P' to the TREC_GOSTI2 row with the same id and to MPTV_TV through
        // SJ_ID. Both branches keep only M_SJ rows with DAT_VALJAN on or before today and
        // DAT_PONISTEN null or after today. The second branch lists the system's MPTV_TV rows
        // whose M_SJ has no such T_GOSTI row and no I_STATUSISJ row for today with any of the
        // listed flag values.
        return "select all 'i#'||rownum ID, " /* List items with guest in prefix 'i#' */
                + "g.id GOST_ID, " /* id gosta s prefiksom 'i' */
                + "t.sifra SIFRA, " /* Šifra TV-a */
                + "nvl ( " + "(select " + "p.sifra " + "from " + "sptv_vs_vprog p, "
                + "sptv_vsustava v " + "where " + "p.ptvvprog_id = g.ptvvprog_id and "
                + "p.ptvvs_id = v.id  and " + "v.id = s.ptvvs_id" + "), 'TM') RIGHTS, " + "g.rbr RBR_GOSTA, "
                + "g.ime IME, " + "g.prezime PREZIME, " + "g.titula TITULA, " + "nvl(j.oznaka,'"
                + AppContext.getContext().getDefaultLanguage() + "') JEZIK , " + "g.dat_dolaska_u_sj DAT_DOLASKA, "
                + "g.dat_odlaska DAT_ODLASKA, g2.share_flag SHARE_FLAG " + "from " + "mptv_tv t, "
                + "mptv_sustavi s, " + "t_gosti g, " + "trec_gosti2 g2, " + "s_jezici j, " + "s_zemlje z, "
                + "m_sj sj " + "where " + "g.ozn_prisutnosti = 'P' and " + "g2.id = g.id and "
                + "j.id(+) = g.jez_id and "
                + "z.id(+) = g.zem_id and " + "t.sj_id(+) = g.sj_id and " + "t.ptvsus_id ="
                + " s.id and " + "sj.id (+) = t.sj_id and " + "sj.dat_valjan <= trunc (sysdate) and "
                + "(sj.dat_ponisten is null or sj.dat_ponisten > trunc (sysdate))" + "and s.id = :P_ID_SUSTAVA " +
                "union all " + "select all 'o#'||rownum ID, " /* List items without a guest with prefix 'o#' */
                + "null GOST_ID, " /* id gosta s prefiksom 'o' */
                + "t.sifra SIFRA, " + "null RIGHTS, " + "null RBR_GOSTA, " + "null IME, " + "null PREZIME, "
                + "null TITULA, " + "null JEZIK , " + "null DAT_DOLASKA, " + "null DAT_ODLASKA, "
                + "null SHARE_FLAG " + "from " + "mptv_tv t, " + "m_sj sj " + "where " + "sj.id = t.sj_id and "
                + "sj.id not" + " in " + "(select " + "sj_id " + "from " + "t_gosti " + "where "
                + "ozn_prisutnosti='P') and " + "sj.dat_valjan <= trunc (sysdate) and "
                + "(sj.dat_ponisten is null or sj.dat_ponisten > trunc (sysdate))and " + "sj.id not in ( "
                + "select " + "sj_id " + "from " + "i_statusisj " + "where " + "datum = trunc (sysdate) and "
                + "(ozn_i = 3 or ozn_r = -1 or ozn_z <> 0 or ozn_u = -1) " + ") and " + "t.ptvsus_id = :P_ID_SUSTAVA"
                + " order by SIFRA,RBR_GOSTA,SHARE_FLAG";

    }

    @Override
    public String toString() {
        // A row without GOST_ID, such as SIFRA 101 from the second branch, prints as CheckOut{
        // SIFRA='101'}. Any other row prints every field except ID under CheckIn.
        if (null == gost_id) return "CheckOut{" +
                " SIFRA='" + sifra + '\'' + '}';

        return "CheckIn{" +
                "SIFRA='" + sifra + '\'' +
                ", GOST_ID='" + gost_id + '\'' +
                ", RBR_GOSTA='" + rbr_gosta + '\'' +
                ", IME='" + ime + '\'' +
                ", PREZIME='" + prezime + '\'' +
                ", TITULA='" + titula + '\'' +
                ", RIGHTS='" + rights + '\'' +
                ", JEZIK='" + jezik + '\'' +
                ", DAT_DOLASKA=" + dat_dolaska +
                ", DAT_ODLASKA=" + dat_odlaska +
                ", SHARE_FLAG='" + share_flag + '\'' +
                '}';
    }
    //@formatter:on
}
