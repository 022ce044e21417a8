// Stand-in for the runtime's showLoading options.
package uts.sdk.modules.DCloudUniShowLoading

class ShowLoadingOptions(val title: String)
