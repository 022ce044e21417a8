/*
 * Result of a file listing, holding the FileItem entries in list and a required total count.
 */
package uni.UNIED819AC

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GetFilesResult (
                @JsonNotNull
                open var list: UTSArray<FileItem>, 
                @JsonNotNull
                open var total: Number, ) : UTSObject() {}
