/*
 * Holds one version record with its id, time, number, details and link, all nullable strings.
 */
package com.zenbetix.friend.entity

class VersionInfo{

    var version_id: String? = null
    var version_time: String? = null
    var version_num: String? = null
    var details: String? = null
    var version_link: String? = null

}
