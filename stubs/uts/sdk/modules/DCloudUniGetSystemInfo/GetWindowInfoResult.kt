// Stand-in for the runtime's getWindowInfo result.
package uts.sdk.modules.DCloudUniGetSystemInfo

class GetWindowInfoResult(val statusBarHeight: Number)
