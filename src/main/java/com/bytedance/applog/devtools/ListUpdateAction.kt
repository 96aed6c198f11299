package com.bytedance.applog.devtools

internal class ListUpdateAction(
    val owner: ItemsHolder,
    val items: List<ItemMatcher>,
) : () -> Unit {

    /**
     * The item is refreshed only when its visibility flag actually changes, while the count tip is
     * updated on every call.
     */
    override fun invoke() {
        with(owner.page) {
            val show = items.any { it.matchType() }
            if (shown != show) {
                shown = show
                adaptor?.refreshItem(this)
            }
        }
        owner.page.setTip("${items.size}条")
    }
}
