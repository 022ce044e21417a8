/*
 * Options for listing files: a required path, plus optional time, sort, count and paging values
 * that stay null when not given.
 */
package uni.UNIED819AC

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GetFilesOption (
                @JsonNotNull
                open var path: String, 
                open var time: Number? = null, 
                open var sort: String? = null, 
                open var count: Number? = null, 
                open var pageSize: Number? = null, 
                open var pageIndex: Number? = null, ) : UTSObject() {}
