/*
 * Lists files under a directory tree for the getFiles and latestAudio actions, optionally keeping
 * only those modified at or after a given time. Both go through listFiles, which walks all
 * subfolders and throws when the path is empty or not a directory.
 */
package uni.UNIED819AC

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject
import java.io.File

open class FileItem (
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var path: String,
	@JsonNotNull
	open var size: Number,
	@JsonNotNull
	open var time: Number
) : UTSObject()

private val audioExtensions = setOf("mp3", "m4a", "amr", "aac", "wav", "ogg", "opus", "3gp", "flac")

// 扫描目录下的文件：按修改时间筛选、排序、分页
open class Scanner {
	fun getFiles(option: GetFilesOption): GetFilesResult {
		val files = listFiles(option.path, option.time)
		// Any sort value other than "asc", including null, means newest first.
		val sorted = if (option.sort == "asc") files.sortedBy { it.lastModified() } else files.sortedByDescending { it.lastModified() }
		val pageSize = option.pageSize?.toInt() ?: 0
		// pageSize above 0 wins over count, and pageIndex starts at 1. Example: with 3 files,
		// pageSize 1 and pageIndex 2 skip one file and return the second.
		val page = if (pageSize > 0) {
			sorted.drop(((option.pageIndex?.toInt() ?: 1) - 1) * pageSize).take(pageSize)
		} else {
			sorted.take(option.count?.toInt() ?: sorted.size)
		}
		val list = UTSArray<FileItem>()
		page.forEach { list.push(FileItem(it.name, it.path, it.length(), it.lastModified())) }
		// total counts every matching file, not just the returned page.
		return GetFilesResult(list, sorted.size)
	}

	// 最新的录音文件路径（没有时为空）及录音文件数
	fun latestAudio(path: String, time: Number?): LatestAudioResult {
		val audio = listFiles(path, time).filter { audioExtensions.contains(it.extension.lowercase()) }
		return LatestAudioResult(audio.maxByOrNull { it.lastModified() }?.path ?: "", audio.size)
	}

	private fun listFiles(path: String, time: Number?): List<File> {
		val dir = File(path)
		if (path == "" || !dir.isDirectory) {
			throw Exception("目录不存在：" + path)
		}
		// time is in milliseconds since the epoch, like lastModified; null keeps all files.
		val since = time?.toLong() ?: 0
		return dir.walk().filter { it.isFile && it.lastModified() >= since }.toList()
	}
}
