/*
 * Wraps a list of V_DbResync rows under the single property resync_data, with a no-argument
 * constructor and bean accessors.
 */
package hr.selsano.hr.paytv.db.ords.entity;

import hr.selsano.hr.paytv.db.entity.V_DbResync;

import java.util.List;

public class OrdsDbResync {
    List<V_DbResync> resync_data;

    public OrdsDbResync() {
    }

    public List<V_DbResync> getResync_data() {
        return resync_data;
    }

    public void setResync_data(List<V_DbResync> resync_data) {
        this.resync_data = resync_data;
    }
}
