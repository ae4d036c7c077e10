/*
 * Callback contract through which a listener receives each Pvt update.
 */
package app.location;

import com.huawei.riemann.location.bean.obs.Pvt;

public interface PvtListener {
    void onPvtUpdate(Pvt pvt);
}
