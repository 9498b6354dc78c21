/*
 * Acts as a () -> AlipayHelper supplier, returning AlipayHelper.getInstance() on each call.
 */
package com.renvoro.timer.utils

import com.renvoro.timer.payment.AlipayHelper

internal object AlipayHelperFactory : () -> AlipayHelper {
    override fun invoke() = AlipayHelper.getInstance()
}
