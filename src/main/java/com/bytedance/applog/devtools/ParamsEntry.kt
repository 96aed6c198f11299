package com.bytedance.applog.devtools

/**
 * entries is only a constructor parameter and is not kept as a property.
 */
internal class ParamsEntry(
    entries: String?,
    var name: String?,
    var type: Int,
    var params: Map<String, ParamMeta>
)
