/*
 * Maps T_GOSTI rows as a read-only entity, so because of @Immutable Hibernate does not write
 * setter changes back. Each row links eagerly to one S_JEZICI row and one SPTV_VPROGRAMA row and
 * holds plain values. V_DbResync.getSql reads several of these columns straight from the same
 * table: OZN_PRISUTNOSTI to filter rows, SJ_ID to join to MPTV_TV, and RBR, the names and the
 * dates for its output. TPTV_ZAHTJEVI references these rows through GOST_ID.
 */
package hr.selsano.hr.paytv.db.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
@Table (name = "T_GOSTI")
public class T_GOSTI
{
    //@formatter:off

    @Id
    @Column(name = "ID")
    private Long id;

    // V_DbResync.getSql joins this column to MPTV_TV.SJ_ID, which is how a row here is matched to
    // a TV row.
    @Column(name = "SJ_ID")
    private Long sj_id;

    @Column(name = "ZEM_ID")
    private Long zem_id;

    // Both associations are @ManyToOne and so fetched eagerly by JPA default. A null JEZ_ID leaves
    // sjezici null, and the query in V_DbResync then falls back to AppContext's default language.
    @ManyToOne
    @JoinColumn(name = "JEZ_ID")
    private S_JEZICI sjezici;

    // V_DbResync.getSql uses this PTVVPROG_ID to pick the SPTV_VS_VPROG.SIFRA value that it
    // returns as RIGHTS.
    @ManyToOne
    @JoinColumn(name = "PTVVPROG_ID")
    private SPTV_VPROGRAMA sptvVPrograma;

    @Column(name = "GOD_POSLOVNA")
    private String god_poslovna;

    // TPTV_ZAHTJEVI.toString prints this value, and V_DbResync selects it as RBR_GOSTA, its second
    // sort key.
    @Column(name = "RBR")
    private String rbr;

    // OZN_VALJANOSTI and OZN_PRISUTNOSTI are mapped as Strings, not Booleans, and hold whatever
    // code the column stores.
    @Column(name = "OZN_VALJANOSTI")
    private String ozn_valjanosti;

    // V_DbResync.getSql keeps only rows where this equals 'P'. It lists the TVs of an SJ_ID that
    // has no such row in a separate branch.
    @Column(name = "OZN_PRISUTNOSTI")
    private String ozn_prisutnosti;

    @Column(name = "TITULA")
    private String titula;

    @Column(name = "IME")
    private String ime;

    @Column(name = "PREZIME")
    private String prezime;

    // V_DbResync selects DAT_ODLASKA under its own name, while DAT_DOLASKA_U_SJ below comes out
    // under the alias DAT_DOLASKA.
    @Column(name = "DAT_ODLASKA")
    private Date dat_odlaska;

    @Column(name = "DAT_DOLASKA_U_SJ")
    private Date dat_dolaska_u_sj;

    // Boolean columns map to wrapper types, so a null column stays null rather than turning into
    // false.
    @Column(name = "OZN_PLATITELJ")
    private Boolean ozn_platitelj;

    @Column(name = "OZN_PTV1")
    private Boolean ozn_ptv1;

    @Column(name = "OZN_PTV2")
    private Boolean ozn_ptv2;

    @Column(name = "OZN_PTV3")
    private Boolean ozn_ptv3;

    @Column(name = "OZN_VIP")
    private String ozn_vip;

    @Column(name = "SAT_ODJAVE")
    private Date sat_odjave;

    @Column(name = "SAT_ODLASKA")
    private Date sat_odlaska;

    @Column(name = "OZN_BRISANO")
    private Boolean ozn_brisano;

    //@formatter:off

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSj_id() {
        return sj_id;
    }

    public void setSj_id(Long sj_id) {
        this.sj_id = sj_id;
    }

    public Long getZem_id() {
        return zem_id;
    }

    public void setZem_id(Long zem_id) {
        this.zem_id = zem_id;
    }

    public String getGod_poslovna() {
        return god_poslovna;
    }

    public void setGod_poslovna(String god_poslovna) {
        this.god_poslovna = god_poslovna;
    }

    public String getRbr() {
        return rbr;
    }

    public void setRbr(String rbr) {
        this.rbr = rbr;
    }

    public String getOzn_valjanosti() {
        return ozn_valjanosti;
    }

    public void setOzn_valjanosti(String ozn_valjanosti) {
        this.ozn_valjanosti = ozn_valjanosti;
    }

    public String getOzn_prisutnosti() {
        return ozn_prisutnosti;
    }

    public void setOzn_prisutnosti(String ozn_prisutnosti) {
        this.ozn_prisutnosti = ozn_prisutnosti;
    }

    public String getTitula() {
        return titula;
    }

    public void setTitula(String titula) {
        this.titula = titula;
    }

    public String getIme() {
        return ime;
    }

    public void setIme(String ime) {
        this.ime = ime;
    }

    public String getPrezime() {
        return prezime;
    }

    public void setPrezime(String prezime) {
        this.prezime = prezime;
    }

    public Date getDat_odlaska() {
        return dat_odlaska;
    }

    public void setDat_odlaska(Date dat_odlaska) {
        this.dat_odlaska = dat_odlaska;
    }

    public Date getDat_dolaska_u_sj() {
        return dat_dolaska_u_sj;
    }

    public void setDat_dolaska_u_sj(Date dat_dolaska_u_sj) {
        this.dat_dolaska_u_sj = dat_dolaska_u_sj;
    }

    public Boolean getOzn_platitelj() {
        return ozn_platitelj;
    }

    public void setOzn_platitelj(Boolean ozn_platitelj) {
        this.ozn_platitelj = ozn_platitelj;
    }

    public Boolean getOzn_ptv1() {
        return ozn_ptv1;
    }

    public void setOzn_ptv1(Boolean ozn_ptv1) {
        this.ozn_ptv1 = ozn_ptv1;
    }

    public Boolean getOzn_ptv2() {
        return ozn_ptv2;
    }

    public void setOzn_ptv2(Boolean ozn_ptv2) {
        this.ozn_ptv2 = ozn_ptv2;
    }

    public Boolean getOzn_ptv3() {
        return ozn_ptv3;
    }

    public void setOzn_ptv3(Boolean ozn_ptv3) {
        this.ozn_ptv3 = ozn_ptv3;
    }

    public String getOzn_vip() {
        return ozn_vip;
    }

    public void setOzn_vip(String ozn_vip) {
        this.ozn_vip = ozn_vip;
    }

    public Date getSat_odjave() {
        return sat_odjave;
    }

    public void setSat_odjave(Date sat_odjave) {
        this.sat_odjave = sat_odjave;
    }

    public Date getSat_odlaska() {
        return sat_odlaska;
    }

    public void setSat_odlaska(Date sat_odlaska) {
        this.sat_odlaska = sat_odlaska;
    }

    public Boolean getOzn_brisano() {
        return ozn_brisano;
    }

    public void setOzn_brisano(Boolean ozn_brisano) {
        this.ozn_brisano = ozn_brisano;
    }

    //@formatter:on

    public SPTV_VPROGRAMA getSptvVPrograma() {
        return sptvVPrograma;
    }

    public void setSptvVPrograma(final SPTV_VPROGRAMA sptvVPrograma) {
        this.sptvVPrograma = sptvVPrograma;
    }

    public S_JEZICI getSjezici() {
        return sjezici;
    }

    public void setSjezici(final S_JEZICI sjezici) {
        this.sjezici = sjezici;
    }

}
