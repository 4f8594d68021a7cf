/*
 * Wraps a mutable list of SourceData entries; the constructor stores the list reference itself.
 */
package core.lib.ser.pojo.stripe

import java.util.ArrayList

class Sources {
    var data: ArrayList<SourceData>

    constructor(data: ArrayList<SourceData>) {
        this.data = data
    }
}
