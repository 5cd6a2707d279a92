/*
 * Read-only entity for lines on the bill of a guest who is present. Each row is either a charge
 * from t_troskovi or an open cash-register receipt from tpka_rnkasa. The two static methods return
 * native Oracle SQL with named parameters. Their columns are aliased ID, DATUM, OPIS, IZNOS and
 * POREDAK to match the mapped fields. Both methods join the two kinds of row with UNION ALL and
 * sort them by POREDAK.
 */
package hr.selsano.hr.paytv.db.entity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.hibernate.annotations.Immutable;

@Entity
@Immutable
public class V_GuestBill implements Serializable {

    /**
     * The queries build the key as 'T_' or 'R_' plus the Oracle rowid, so ids stay unique across
     * the two UNION branches.
     */
    @Id
    @Column(name = "ID")
    private String id;

    @Column(name = "DATUM")
    private Date datum;

    @Column(name = "OPIS")
    private String opis;

    /**
     * Both queries round the amount to two decimals before it reaches this double.
     */
    @Column(name = "IZNOS")
    private double iznos;
    private String poredak;

    public Date getDatum() {
        return datum;
    }

    public void setDatum(Date datum) {
        this.datum = datum;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }

    public double getIznos() {
        return iznos;
    }

    public void setIznos(double iznos) {
        this.iznos = iznos;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPoredak() {
        return poredak;
    }

    public void setPoredak(String poredak) {
        this.poredak = poredak;
    }

    /**
     * Finds guests through the TV: :P_ROOM is matched to mptv_tv.sifra, and guests whose sj_id
     * equals that TV's sj_id and whose ozn_prisutnosti is 'P' are taken. :P_JEZIK_ID is the
     * language used when a guest has no jez_id. A charge's amount is quantity × days × price ×
     * stopa_placanja / 100 × exchange rate. When obr_zdana is -1, days count inclusively: from day
     * 1 to day 3 gives 3 days, and with 0 it gives 2. For example, quantity 2, 3 days, price 10,
     * rate 100 and exchange 1 gives 60. The (+) outer joins keep charges that have no bill, and
     * the NVL defaults let such charges pass the 'REC' and 'RP' filters. Receipts qualify only
     * when they have no rac_id or pkarac_id, their oznaka is 'V' and their payment type has
     * ozn_irn '1'.
     */
    public static String getSqlByTv() {
        return  "SELECT ALL" +
                "    'T_'||tro.rowid ID,"+
                "   tro.dat_poc DATUM,"+
                "    bm_rec6030.ptv_pms_revenu_code (tro.usl_id, NVL(gost.jez_id,:P_JEZIK_ID), tro.ptvtro_id, tro.tcoraz_id) OPIS,"+
                "    ROUND ("+
                "              tro.kol_usluge *"+
                "              DECODE (usl.obr_zdana,"+
                "                      -1, tro.dat_zav - tro.dat_poc + 1,"+
                "                      0, tro.dat_zav - tro.dat_poc"+
                "              ) * tro.cijena_usluge * tro.stopa_placanja / 100 *"+
                "              bm_rec6030.ptv_izn_tecaja_gi (tro.val_id, SYSDATE),"+
                "              2) IZNOS,"+
                "    '1' || usl.ozn_abc || usl.sifra || TO_CHAR (tro.dat_poc, 'RRRRMMDD') POREDAK"+
                "  FROM"+
                "    t_troskovi tro,"+
                "    t_gosti gost,"+
                "    s_usluge usl,"+
                "    t_racuni rac,"+
                "    s_vapldok vapldok,"+
                "    mptv_tv tv"+
                " WHERE tro.usl_id = usl.id"+
                "    AND tro.gostp_id = gost.id"+
                "    AND tro.rac_id = rac.id(+)"+
                "    AND rac.vapldok_id = vapldok.id(+)"+
                "    AND NVL (vapldok.metapl_sifra, 'REC') = 'REC'"+
                "    AND NVL (vapldok.oznaka, 'RP') = 'RP'"+
                "    AND tv.sifra = :P_ROOM"+
                "   AND gost.sj_id = tv.sj_id"+
                "   AND gost.ozn_prisutnosti = 'P'"+
                "  UNION ALL"+
                "  SELECT ALL"+
                "    'R_'||pkarnk.rowid ID,"+
                "   pkarnk.datum DATUM,"+
                "    gmpkas.naziv OPIS,"+
                "    ROUND (izn_placanja , 2) IZNOS ,"+
                "    '2' || TO_CHAR (pkarnk.datum, 'RRRRMMDD') || gmpkas.sifra POREDAK"+
                "  FROM"+
                "    tpka_rnkasa pkarnk,"+
                "    mgmp_kase gmpkas,"+
                "    t_gosti gost,"+
                "    s_vplacanja vpla,"+
                "   mptv_tv tv"+
                " WHERE"+
                "    pkarnk.gostp_id = gost.id"+
                "    AND pkarnk.rac_id IS NULL"+
                "    AND pkarnk.pkarac_id IS NULL"+
                "    AND pkarnk.oznaka = 'V'"+
                "    AND pkarnk.gmpkas_id = gmpkas.id"+
                "    AND tv.sifra = :P_ROOM"+
                "   AND gost.sj_id = tv.sj_id"+
                "   AND gost.ozn_prisutnosti = 'P'"+
                "    AND pkarnk.vpla_id = vpla.id"+
                "    AND vpla.ozn_irn = '1'"+
                " ORDER BY POREDAK";
    }

    /**
     * Same result shape and filters as getSqlByTv, but the guest is chosen by rbr instead of
     * through the TV. :P_GOST is left-padded with zeros to six characters, so "42" matches
     * "000042".
     */
    public static String getSqlByGuest() {
        return  "SELECT ALL" +
                "    'T_'||tro.rowid ID,"+
                "   tro.dat_poc DATUM,"+
                "    bm_rec6030.ptv_pms_revenu_code (tro.usl_id, NVL(gost.jez_id,:P_JEZIK_ID), tro.ptvtro_id, tro.tcoraz_id) OPIS,"+
                "    ROUND ("+
                "              tro.kol_usluge *"+
                "              DECODE (usl.obr_zdana,"+
                "                      -1, tro.dat_zav - tro.dat_poc + 1,"+
                "                      0, tro.dat_zav - tro.dat_poc"+
                "              ) * tro.cijena_usluge * tro.stopa_placanja / 100 *"+
                "              bm_rec6030.ptv_izn_tecaja_gi (tro.val_id, SYSDATE),"+
                "              2) IZNOS,"+
                "    '1' || usl.ozn_abc || usl.sifra || TO_CHAR (tro.dat_poc, 'RRRRMMDD') POREDAK"+
                "  FROM"+
                "    t_troskovi tro,"+
                "    t_gosti gost,"+
                "    s_usluge usl,"+
                "    t_racuni rac,"+
                "    s_vapldok vapldok"+
                "  WHERE tro.usl_id = usl.id"+
                "    AND tro.gostp_id = gost.id"+
                "    AND tro.rac_id = rac.id(+)"+
                "    AND rac.vapldok_id = vapldok.id(+)"+
                "    AND NVL (vapldok.metapl_sifra, 'REC') = 'REC'"+
                "    AND NVL (vapldok.oznaka, 'RP') = 'RP'"+
                "    AND gost.rbr = LPAD(:P_GOST,6,'0')"+
                "   AND gost.ozn_prisutnosti = 'P'"+
                "  UNION ALL"+
                "  SELECT ALL"+
                "   'R_'||pkarnk.rowid ID,"+
                "   pkarnk.datum DATUM,"+
                "   gmpkas.naziv OPIS,"+
                "   ROUND(pkarnk.izn_placanja,2) IZNOS,"+
                "  '2' || TO_CHAR (pkarnk.datum, 'RRRRMMDD') || gmpkas.sifra POREDAK"+
                " FROM"+
                "   tpka_rnkasa pkarnk,"+
                "   mgmp_kase gmpkas,"+
                "   t_gosti gost,"+
                "   s_vplacanja vpla"+
                " WHERE"+
                "   pkarnk.gostp_id = gost.id"+
                "   AND pkarnk.rac_id IS NULL"+
                "   AND pkarnk.pkarac_id IS NULL"+
                "   AND pkarnk.oznaka = 'V'"+
                "   AND pkarnk.gmpkas_id = gmpkas.id"+
                "   AND gost.rbr = LPAD(:P_GOST,6,'0')"+
                "   AND gost.ozn_prisutnosti = 'P'"+
                "   AND pkarnk.vpla_id = vpla.id"+
                "   AND vpla.ozn_irn = '1'"+
                " ORDER BY POREDAK";
    }

    /**
     * The text leaves out poredak.
     */
    @Override
    public String toString() {
        return "GuestBill{" +
                "id=" + id +
                ", datum=" + datum +
                '\'' +
                ", opis='" + opis + '\'' +
                ", iznos=" + iznos +
                '}';
    }
}
