/*
 * Delegates to the transfer view model's load and returns its result.
 */
package com.selnenix.vl.courier

import com.selnenix.vl.courier.transfer.CourierTransferViewModel

private fun loadCourierTransfer(vm: CourierTransferViewModel) = vm.load()
