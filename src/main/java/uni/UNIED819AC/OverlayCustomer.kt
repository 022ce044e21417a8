package uni.UNIED819AC

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 浮窗显示的联系人信息
open class OverlayCustomer (
	@JsonNotNull
	open var id: Number,
	@JsonNotNull
	open var name: String,
	@JsonNotNull
	open var phone: String,
	@JsonNotNull
	open var status: String,
	@JsonNotNull
	open var place: String,
	@JsonNotNull
	open var remark: String,
	@JsonNotNull
	open var fields: String
) : UTSObject()
