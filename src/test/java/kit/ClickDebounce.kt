package kit

/**
 * CompatClickListener keeps its last accepted click in a static, which outlives Robolectric's
 * per-test clock reset; tests that click start from a clear debounce.
 */
internal fun resetClickDebounce() = Class.forName("kit.ext.CompatClickListener\$Companion")
    .getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
