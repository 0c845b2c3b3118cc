package kit.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * 实现 IKitUI 接口的组件都可调用 [createView] 获取到一个 **目前支持** 一个的 [androidx.viewbinding.ViewBinding]/[android.view.View]/layout
 * 的 view 并会去再调用 [initUi] / [initObserver] / [initData] 进行初始化频繁设置
 *
 * 注:
 *  - 由于本接口专注于基于布局的页面(目前不会有基于Compose的页面)，故目前不支持多 ViewBinding (合并联布局) 或后续有起多布局则需要业务方自身到类似管理器管理UI页面
 *
 */
interface IKitUI {

    /**
     * 创建视图必须返回的类型
     *  - [UiType.Binding]: 返回 view 实例, 需要是基于 ViewBinding 绑定的 view
     *  - [UiType.LayoutResId]: 通过 resId 填充的
     *  - [UiType.ViewInstance]: 直接返回的 View 实例
     */
    fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType? = null

    /**
     * 初始化静态控件, 如RecyclerView.setLayoutManager / 添加divider / 基础属性布局状态 等
     */
    fun initUi(savedInstanceState: Bundle?) {}

    /**
     * 绑定 LiveData, 可以设置响应
     */
    fun initObserver() {}

    /**
     * 向页面填充动态数据
     */
    fun initData() {}


    /**
     * 创建当前页面的 View，调用关系
     * [createView] -> [getUiType]
     *
     * @param inflater 填充控件用的
     * @param container 填充控件之后返回当前页面 view 的 root
     * @param savedInstanceState 保存的数据
     */
    fun createView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = when (val uiType = getUiType(inflater, container, savedInstanceState)) {
        is UiType.Binding -> uiType.binding.root
        is UiType.ViewInstance -> uiType.view
        is UiType.LayoutResId -> inflater.inflate(uiType.resId, container, false)
        else -> null
    }

}
