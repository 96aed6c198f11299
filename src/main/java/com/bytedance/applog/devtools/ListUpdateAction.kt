package com.bytedance.applog.devtools

internal class ListUpdateAction(
    val owner: DevToolsPage,
    val items: List<Condition>,
) : () -> Unit {

    /**
     * The item is refreshed only when its visibility flag actually changes, while the count tip is
     * updated on every call.
     */
    override fun invoke() {
        with(owner) {
            val show = items.any { it.isHttpError() }
            if (shown != show) {
                shown = show
                adaptor?.refreshItem(this)
            }
        }
        owner.setTip("${items.size}条")
    }
}
