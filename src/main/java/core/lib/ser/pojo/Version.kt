/*
 * Holds a version code and a URL, both set only through the constructor.
 */
package core.lib.ser.pojo

class Version {
    var latest_version_code: Int = 0
    var open_url: String = ""

    constructor(latest_version_code: Int, open_url: String) {
        this.latest_version_code = latest_version_code
        this.open_url = open_url
    }
}
