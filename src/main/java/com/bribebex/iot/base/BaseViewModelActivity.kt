/*
 * Base activity that binds a typed ViewModel, permission handling and a fixed page setup sequence
 * together. onCreate first checks the intent through initByIntentData, registers with AppManager,
 * then calls setContentView, setupToolBar, initViews, initListener and setupSubscribers in that
 * order, so each later hook can rely on the views the earlier ones created. Permission and
 * activity results are forwarded to a lazily built PermissionHelper, which is released in
 * onDestroy together with removal from AppManager.
 */
package com.bribebex.iot.base

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bribebex.iot.R
import com.bribebex.iot.utils.AppManager
import com.bribebex.iot.utils.PermissionHelper

/**
 * 包含ViewModel的Activity基类
 */
abstract class BaseViewModelActivity<T : BaseViewModel> : AppCompatActivity() {

    /**
     * 是否第一次展示
     */
    var isFirstShow = false

    /**
     * 当前页面对应的ActivityViewModel
     */
    protected val activityViewModel by lazy {
        // Null when getViewModelClass returns null; otherwise created on first access and scoped
        // to this activity, so repeated reads return the same instance.
        getViewModelClass()?.let {
            ViewModelProvider(this).get(it)
        }
    }

    private val permissionHelper by lazy {
        PermissionHelper(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 状态恢复重建且需要从启动页重新启动时，不再初始化当前页面
        if (savedInstanceState != null && AppStateManager.needRestartFromLaunch){
            Log.d("BaseViewModelActivity", "BaseViewModelActivity prepare start launcher page")
            // The flag is cleared, so only the first restored activity that sees it skips setup;
            // later ones initialize normally.
            AppStateManager.needRestartFromLaunch = false
            return
        }
        // Invalid intent data closes the page before any layout, toolbar or AppManager
        // registration happens.
        if (!initByIntentData()) {
            finish()
            return
        }

        AppManager.addActivity(this)
        setContentView()
        setupToolBar()
        initViews()
        initListener()
        setupSubscribers()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets initByIntentData read the new data through getIntent;
        // without it the original intent would be validated again.
        setIntent(intent)
        if (!initByIntentData()){
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Becomes true on the first resume and is never reset here.
        if (!isFirstShow){
            isFirstShow = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because permissionHelper is lazy, this call constructs it if the page never requested a
        // permission.
        permissionHelper.onDestroy()
        AppManager.removeActivity(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionHelper.onActivityResult(requestCode)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHelper.onRequestPermissionsResult(requestCode,permissions,grantResults)
    }

    fun requestPermission(
        requestCode: Int,
        callBack: ((Int, Boolean) -> Unit)? = null
    ) {
        permissionHelper.requestPermissions(requestCode, callBack)
    }


    /**
     * 加载页面Layout的id
     */
    abstract fun getLayoutId(): Int

    /**
     * 页面初始化时的数据
     *
     * @return true: 传入的数据合法，页面正常展示，false: 传入的数据非法，页面关闭，不再显示
     */
    open fun initByIntentData(): Boolean {
        return true
    }

    /**
     * 页面的viewModel
     */
    abstract fun getViewModelClass(): Class<T>?

    /**
     * 加载view的一些操作
     */
    abstract fun initViews()

    /**
     * 初始化Listener
     */
    open fun initListener() {

    }

    /**
     * 初始化 LiveData 订阅事件
     */
    open fun setupSubscribers() {

    }

    /**
     * 标题栏控件
     */
    protected var toolbar: Toolbar? = null

    /**
     * 设置布局
     */
    open fun setContentView() {
        super.setContentView(getLayoutId())
    }

    /**
     * 初始化标题栏
     */
    open fun setupToolBar() {
        // If the layout has no R.id.toolbar, toolbar stays null and neither the back navigation
        // nor the title is set.
        toolbar = findViewById(R.id.toolbar)
        toolbar?.let {
            it.setNavigationOnClickListener {
                onBackPressed()
            }
            val titleTextView: TextView? = findViewById(R.id.toolbarTitle)
            // The title is empty unless a subclass overrides getPageTitle.
            titleTextView?.text = getPageTitle()
        }
    }

    /**
     * 获取页面标题
     * 子类可以重写此方法来提供自定义标题
     */
    open fun getPageTitle(): String {
        return ""
    }

}
