/*
 * Empty open ViewModel base with no state, for subclasses to extend.
 */
package com.bribebex.iot.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
