package com.bribebex.iot

import com.bribebex.iot.base.BaseViewModel

/**
 * 展示界面的ViewModel
 */
class WelcomeViewModel : BaseViewModel()
