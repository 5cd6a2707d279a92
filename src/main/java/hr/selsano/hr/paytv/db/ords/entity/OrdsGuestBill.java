/*
 * Wraps a list of V_GuestBill rows under the single property bill, with a no-argument constructor
 * and bean accessors.
 */
package hr.selsano.hr.paytv.db.ords.entity;

import hr.selsano.hr.paytv.db.entity.V_GuestBill;

import java.util.List;

public class OrdsGuestBill {
    List<V_GuestBill> bill;

    public OrdsGuestBill() {
    }

    public List<V_GuestBill> getBill() {
        return bill;
    }

    public void setBill(List<V_GuestBill> bill) {
        this.bill = bill;
    }
}
