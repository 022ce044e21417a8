/*
 * Holds a file string and a count, both non-null in JSON.
 */
package uni.UNIED819AC

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LatestAudioResult (
	@JsonNotNull
	open var file: String,
	@JsonNotNull
	open var count: Number
) : UTSObject()
