// Stand-in for Huawei's Pvt location record (not served by any registry); PvtListener only names it.
package com.huawei.riemann.location.bean.obs;

public class Pvt {
}
