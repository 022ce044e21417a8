// Stand-in for the runtime's getAppBaseInfo result.
package uts.sdk.modules.DCloudUniGetAppBaseInfo

class GetAppBaseInfoResult(val appVersion: String?)
